/*
 * Turns a raw progress value into a smooth 0..1 weight, then uses that weight to shrink
 * horizontal, vertical and rotational motion by fixed shares and to fade in a small, capped view
 * roll.
 */
package com.selrinia.gwo.client.animation;

final class CantedMovementProfile {
    private static final float HORIZONTAL_REDUCTION = 0.45F;
    private static final float VERTICAL_REDUCTION = 0.35F;
    private static final float ROTATION_REDUCTION = 0.75F;
    private static final float VIEW_ROLL_SHARE = 0.30F;
    // 0.35 degrees in radians
    private static final float VIEW_ROLL_LIMIT = 0.006108652F;

    private CantedMovementProfile() {
    }

    static float blend(float render) {
        float progress = Math.clamp(render, 0.0F, 1.0F);
        // Smoothstep curve: progress 0.5 gives 0.5, and progress 0.25 gives 0.0625 * 2.5 =
        // 0.15625.
        return progress * progress * (3.0F - 2.0F * progress);
    }

    static float horizontalScale(float blend) {
        return 1.0F - HORIZONTAL_REDUCTION * blend;
    }

    static float verticalScale(float blend) {
        return 1.0F - VERTICAL_REDUCTION * blend;
    }

    static float rotationScale(float blend) {
        return 1.0F - ROTATION_REDUCTION * blend;
    }

    static float viewRoll(float authoredRoll, float blend) {
        // The roll is 30% of the authored roll, capped at about 0.006 radians either way.
        float limited = Math.clamp(authoredRoll * VIEW_ROLL_SHARE, -VIEW_ROLL_LIMIT, VIEW_ROLL_LIMIT);
        return limited * blend;
    }
}
