/*
 * Tracks the active sight key across frames and returns an eased 0 to 1 weight for blending into a
 * newly selected scoped pose. A key change while fully aimed restarts progress at 0, and each
 * later aimed call advances it by elapsed time over the transition length. The first key and
 * unaimed frames snap progress to 1.
 */
package com.selrinia.gwo.client.render;

/** Smooths the camera switch between scoped poses. */
public final class SightPoseTransition {
    private static final float SWITCH_SPEED = 8.0F;
    private static final float DEFAULT_TRANSITION_SECONDS = 0.125F;
    private static final float AIMED_THRESHOLD = 0.99F;
    private static final float MAX_DELTA_SECONDS = 0.05F;

    private String key = "";
    private float switchProgress = 1.0F;
    private long lastNanos;
    private boolean initialized;

    public float updateSwitchWeight(String nextKey, float aimProgress, long nowNanos) {
        return updateSwitchWeight(
                nextKey,
                aimProgress,
                DEFAULT_TRANSITION_SECONDS,
                nowNanos);
    }

    public float updateSwitchWeight(String nextKey,
                                    float aimProgress,
                                    float transitionSeconds,
                                    long nowNanos) {
        String normalizedKey = nextKey == null ? "" : nextKey;
        boolean keyChanged = !normalizedKey.equals(this.key);
        boolean fullyAimed = aimProgress >= AIMED_THRESHOLD;

        if (keyChanged) {
            this.key = normalizedKey;
            this.lastNanos = nowNanos;
            // The first key ever seen starts at 1, so no blend plays when no earlier pose exists.
            this.switchProgress = this.initialized && fullyAimed ? 0.0F : 1.0F;
            this.initialized = true;
            return easeOutCubic(this.switchProgress);
        }

        if (!fullyAimed) {
            this.switchProgress = 1.0F;
            this.lastNanos = nowNanos;
            return easeOutCubic(this.switchProgress);
        }

        // A lastNanos of 0 means no prior timestamp. Each delta is capped at 0.05 s so a stall
        // cannot jump the blend. With the default 0.125 s, a 16 ms frame adds 0.128, so progress
        // reaches 1 in about eight frames.
        float deltaSeconds = this.lastNanos == 0L
                ? 0.0F
                : Math.min((nowNanos - this.lastNanos) / 1_000_000_000.0F, MAX_DELTA_SECONDS);
        this.lastNanos = nowNanos;
        float duration = Math.clamp(transitionSeconds, 0.01F, 2.0F);
        this.switchProgress = Math.min(1.0F, this.switchProgress + deltaSeconds / duration);
        return easeOutCubic(this.switchProgress);
    }

    private static float easeOutCubic(float value) {
        float clamped = Math.clamp(value, 0.0F, 1.0F);
        float remaining = 1.0F - clamped;
        // For example, progress 0.5 gives 1 − 0.125 = 0.875.
        return 1.0F - remaining * remaining * remaining;
    }
}
