/*
 * Tracks the last frame time and a nanosecond backlog. advance runs the callback once for each
 * whole step and keeps the remainder for later. An inactive call or reset drops both, so the next
 * active call only sets a new baseline.
 */
package com.selrinia.gwo.client.camera;

/**
 * Converts irregular render frames into a bounded fixed-rate recoil simulation.
 */
final class RecoilFrameStepper {
    private final long stepNanos;
    private final int maxCatchUpSteps;

    /**
     * Long.MIN_VALUE marks that no baseline frame time exists yet.
     */
    private long lastFrameNanos = Long.MIN_VALUE;
    private long accumulatedNanos;

    RecoilFrameStepper(long stepNanos, int maxCatchUpSteps) {
        if (stepNanos <= 0L) {
            throw new IllegalArgumentException("stepNanos must be positive");
        }
        if (maxCatchUpSteps <= 0) {
            throw new IllegalArgumentException("maxCatchUpSteps must be positive");
        }
        this.stepNanos = stepNanos;
        this.maxCatchUpSteps = maxCatchUpSteps;
    }

    int advance(long nowNanos, boolean active, Runnable fixedStep) {
        if (!active) {
            reset();
            return 0;
        }
        if (lastFrameNanos == Long.MIN_VALUE) {
            lastFrameNanos = nowNanos;
            return 0;
        }

        long elapsed = nowNanos - lastFrameNanos;
        lastFrameNanos = nowNanos;
        // If the clock goes backwards, the backlog is dropped rather than carried into the next
        // step.
        if (elapsed < 0L) {
            accumulatedNanos = 0L;
            return 0;
        }

        long maximumBacklog = stepNanos * maxCatchUpSteps;
        // Both the new interval and the total backlog are capped; the sub-step remainder carries over.
        accumulatedNanos = Math.min(maximumBacklog, accumulatedNanos + Math.min(elapsed, maximumBacklog));

        // With 10 ms steps and a cap of 10: 25 ms elapsed runs 2 steps and carries 5 ms; 500 ms
        // elapsed is capped at 100 ms and runs 10 steps.
        int runnableSteps = (int) Math.min(maxCatchUpSteps, accumulatedNanos / stepNanos);
        for (int step = 0; step < runnableSteps; step++) {
            fixedStep.run();
        }
        accumulatedNanos -= runnableSteps * stepNanos;
        return runnableSteps;
    }

    void reset() {
        lastFrameNanos = Long.MIN_VALUE;
        accumulatedNanos = 0L;
    }
}
