/*
 * Holds at most one override pose per arm, each naming a holder bone and blend ticks. set writes
 * them and left and right read them. Expiry is checked only on read against wall-clock
 * milliseconds, and an expired pose is dropped for good at that moment.
 */
package com.selrinia.gwo.client.animation;

/**
 * Timed override of the left and right arm holder bones.
 * An expiry of zero means the override does not expire.
 */
public final class RuntimeArmPoseOverride {
    private static OverridePose left;
    private static OverridePose right;

    private RuntimeArmPoseOverride() {}

    /**
     * A duration of zero or less stores expiry 0, so the pose never expires; 1.5 s stores now +
     * 1500 ms. A null or blank holder leaves that arm's current override untouched, so one side
     * can be set alone.
     */
    public static void set(String leftHolder, String rightHolder, float blendTicks,
                           float durationSeconds) {
        long expiresAt = durationSeconds <= 0f ? 0L
                : System.currentTimeMillis() + (long) (durationSeconds * 1000f);
        if (leftHolder != null && !leftHolder.isBlank())
            left = new OverridePose(leftHolder, blendTicks, expiresAt);
        if (rightHolder != null && !rightHolder.isBlank())
            right = new OverridePose(rightHolder, blendTicks, expiresAt);
    }

    public static OverridePose left() {
        left = live(left);
        return left;
    }

    public static OverridePose right() {
        right = live(right);
        return right;
    }

    public static void clear() {
        left = null;
        right = null;
    }

    /**
     * A pose stays live up to and including its expiry millisecond.
     */
    private static OverridePose live(OverridePose pose) {
        if (pose == null || pose.expiresAtMs() == 0L
                || System.currentTimeMillis() <= pose.expiresAtMs()) return pose;
        return null;
    }

    public record OverridePose(String holderBone, float blendTicks, long expiresAtMs) {
    }
}
