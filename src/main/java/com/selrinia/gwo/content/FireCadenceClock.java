/*
 * Computes when the next shot may fire, keeping late shots on the original interval grid instead
 * of letting them drift.
 */
package com.selrinia.gwo.content;

/** Pure deadline math for fire cadence; late dispatches skip the missed slots. */
public final class FireCadenceClock {
    private FireCadenceClock() {
    }

    public static long nextDeadline(long previousDeadlineMs, long dispatchedAtMs, long intervalMs) {
        if (intervalMs <= 0L) {
            return 0L;
        }
        if (previousDeadlineMs <= 0L || dispatchedAtMs < previousDeadlineMs) {
            return dispatchedAtMs + intervalMs;
        }
        long latenessMs = dispatchedAtMs - previousDeadlineMs;
        long missedSlots = latenessMs / intervalMs;
        // Example: deadline 1000, interval 100, dispatched at 1250 misses two slots and yields
        // 1300.
        return previousDeadlineMs + (missedSlots + 1L) * intervalMs;
    }
}
