/*
 * request is called with the hovered token and the current time; null and blank map to "working",
 * which applies at once and cancels any pending target. A different token restarts the dwell
 * clock, and reset returns to the "working" state with nothing pending.
 */
package com.selrinia.gwo.client.gui;

/**
 * Dwell timer for hover previews.
 *
 * <p>The active preview changes only after the same target has remained hovered for the
 * configured dwell duration.</p>
 */
final class RefitHoverPreviewDelay {
	enum Decision {
		KEEP,
		WAIT,
		APPLY
	}

	/**
	 * Negative delays become 0, which applies a new token on its first request.
	 */
	private final long delayMs;
	private String activeToken = "working";
	private String pendingToken = "";
	private long pendingSinceMs;

	RefitHoverPreviewDelay(long delayMs) {
		this.delayMs = Math.max(0L, delayMs);
	}

	Decision request(String requestedToken, long nowMs) {
		String token = requestedToken == null || requestedToken.isBlank() ? "working" : requestedToken;
		if ("working".equals(token)) {
			pendingToken = "";
			if ("working".equals(activeToken)) {
				return Decision.KEEP;
			}
			activeToken = "working";
			return Decision.APPLY;
		}
		if (token.equals(activeToken)) {
			pendingToken = "";
			return Decision.KEEP;
		}
		if (!token.equals(pendingToken)) {
			pendingToken = token;
			pendingSinceMs = nowMs;
			return delayMs == 0L ? activatePending() : Decision.WAIT;
		}
		// E.g. with a 300 ms delay and a token first seen at 1000, requests return WAIT until 1300
		// and APPLY from then on.
		if (nowMs - pendingSinceMs < delayMs) {
			return Decision.WAIT;
		}
		return activatePending();
	}

	void reset() {
		activeToken = "working";
		pendingToken = "";
		pendingSinceMs = 0L;
	}

	private Decision activatePending() {
		activeToken = pendingToken;
		pendingToken = "";
		return Decision.APPLY;
	}
}
