/*
 * One-shot or repeatable readiness gate that opens a fixed delay after it is created.
 */
package com.selrinia.gwo.network;

final class FirePreparationClock {
    private final long readyAt;
    private final boolean perTrigger;
    private boolean committed;

    FirePreparationClock(long now, long delayMs, boolean perTrigger) {
        // The delay is clamped to 0–60000 ms before it is added to now.
        this.readyAt = now + Math.clamp(delayMs, 0L, 60_000L);
        this.perTrigger = perTrigger;
    }

    boolean ready(long now) {
        // After commit, a clock that is not per-trigger stays closed, while a per-trigger one is
        // ready again whenever now has reached readyAt.
        return now >= readyAt && (!committed || perTrigger);
    }

    boolean committed() {
        return committed;
    }

    long readyAt() {
        return readyAt;
    }

    void commit() {
        committed = true;
    }
}
