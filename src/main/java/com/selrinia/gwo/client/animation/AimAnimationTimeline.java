/*
 * Maps aim progress to clip time for the ads_up and ads_down transitions and turns a clip length
 * in seconds into per-tick progress.
 */
package com.selrinia.gwo.client.animation;

public final class AimAnimationTimeline {
    private AimAnimationTimeline() {
    }

    public static float progressPerTick(float durationSeconds, float channelSpeed) {
        // Twenty ticks per second, at least one tick: 0.5 s at speed 1 gives 0.1 progress per
        // tick.
        float durationTicks = Math.max(1.0F, durationSeconds * 20.0F);
        return Math.max(0.001F, channelSpeed) / durationTicks;
    }

    public static float sampleTime(String stateName, float aimProgress, float duration, float fallbackTime) {
        if (!isTransition(stateName) || duration <= 0.0F) {
            return fallbackTime;
        }
        float progress = Math.clamp(aimProgress, 0.0F, 1.0F);
        return ("ads_down".equals(stateName) ? 1.0F - progress : progress) * duration;
    }

    public static boolean isTransition(String stateName) {
        return "ads_up".equals(stateName) || "ads_down".equals(stateName);
    }
}
