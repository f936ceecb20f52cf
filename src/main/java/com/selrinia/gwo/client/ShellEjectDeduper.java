/*
 * Suppresses duplicate shell ejections. A shot request records its wall-clock time and game tick,
 * and at most one request per tick is let through. An animation-driven ejection is allowed only
 * when no committed shot is pending and the last request is older than the window.
 */
package com.selrinia.gwo.client;

final class ShellEjectDeduper {
    private static final long NO_TICK = Long.MIN_VALUE;

    private final long shotWindowMs;
    private long lastShotRequestMs = NO_TICK;
    private long lastShotGameTime = NO_TICK;

    ShellEjectDeduper(long shotWindowMs) {
        this.shotWindowMs = Math.max(0L, shotWindowMs);
    }

    boolean allowShotRequest(long gameTime) {
        return gameTime == NO_TICK || gameTime != lastShotGameTime;
    }

    void onShotRequested(long nowMs, long gameTime) {
        this.lastShotRequestMs = nowMs;
        this.lastShotGameTime = gameTime;
    }

    /**
     * Records the time but no tick, so the next allowShotRequest with a real tick is never
     * blocked.
     */
    void onShotRequested(long nowMs) {
        onShotRequested(nowMs, NO_TICK);
    }

    boolean allowAnimationEject(long nowMs, int pendingCommittedShots) {
        if (pendingCommittedShots > 0) {
            return false;
        }
        if (lastShotRequestMs == NO_TICK) {
            return true;
        }
        // The comparison is strict: with a 100 ms window and a request at 1000, 1100 is refused
        // and 1101 is allowed.
        return nowMs - lastShotRequestMs > shotWindowMs;
    }

    void clear() {
        this.lastShotRequestMs = NO_TICK;
        this.lastShotGameTime = NO_TICK;
    }
}
