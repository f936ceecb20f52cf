package com.selrinia.gwo.client;

/**
 * Trigger state for a fire cadence: whether the trigger is held, whether a
 * burst is latched, and whether the first shot is still pending.
 */
final class FireTriggerState {
    /**
     * The fields are volatile so they can be read across threads, but updates across several
     * fields are not atomic.
     */
    private volatile boolean held;
    private volatile boolean burst;
    private volatile boolean firstShot;

    boolean active() {
        return held || burst || firstShot;
    }

    boolean burstLatched() {
        return burst;
    }

    boolean firstShotPending() {
        return firstShot;
    }

    void start(boolean latchBurst) {
        held = true;
        // start never clears an existing burst latch; only stop does.
        if (latchBurst) burst = true;
    }

    void latchFirstShot() {
        firstShot = true;
    }

    void completeFirstShot() {
        firstShot = false;
    }

    /**
     * @return true if the first shot was still pending at release
     */
    boolean release() {
        held = false;
        // Releasing keeps a pending first shot, so a quick tap still fires once.
        return firstShot;
    }

    void stop() {
        held = false;
        burst = false;
        firstShot = false;
    }
}
