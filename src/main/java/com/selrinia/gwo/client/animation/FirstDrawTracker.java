/*
 * Remembers which trimmed, non-blank identities have already played their first draw. shouldPlay
 * stays true for an identity until markPlayed records it, and clear forgets every identity.
 */
package com.selrinia.gwo.client.animation;

import java.util.HashSet;
import java.util.Set;

public final class FirstDrawTracker {
	private final Set<String> playedIdentities = new HashSet<>();

	public boolean shouldPlay(String identityId) {
		String identity = normalize(identityId);
		return !identity.isEmpty() && !playedIdentities.contains(identity);
	}

	public void markPlayed(String identityId) {
		String identity = normalize(identityId);
		if (!identity.isEmpty()) {
			playedIdentities.add(identity);
		}
	}

	public void clear() {
		playedIdentities.clear();
	}

	int size() {
		return playedIdentities.size();
	}

	private static String normalize(String identityId) {
		// Null and blank ids normalize to the empty string, so they are never tracked and never
		// play.
		return identityId == null ? "" : identityId.trim();
	}
}
