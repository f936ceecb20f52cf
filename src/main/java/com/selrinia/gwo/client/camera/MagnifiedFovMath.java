package com.selrinia.gwo.client.camera;

public final class MagnifiedFovMath {
    private MagnifiedFovMath() {
    }

    /**
     * Animates the base aim FOV toward the configured aim FOV.
     */
    public static double stableAimBase(double vanillaFov, double configuredFov, float aimProgress) {
        // Non-finite values, or values of 1 degree or less, fall back to the vanilla FOV
        // unchanged.
        if (!Double.isFinite(vanillaFov) || !Double.isFinite(configuredFov) || vanillaFov <= 1.0 || configuredFov <= 1.0) {
            return vanillaFov;
        }
        // Smoothstep easing. Progress 0.25 becomes 0.15625, so the FOV moves slowly at both ends.
        double progress = Math.clamp(aimProgress, 0.0F, 1.0F);
        progress = progress * progress * (3.0 - 2.0 * progress);
        return vanillaFov + (configuredFov - vanillaFov) * progress;
    }

    /**
     * Blends the movement FOV modifier toward neutral as aiming progresses.
     */
    public static float stableMovementModifier(float movementModifier, float aimProgress) {
        float progress = Math.clamp(aimProgress, 0.0F, 1.0F);
        progress = progress * progress * (3.0F - 2.0F * progress);
        // At full aim the modifier becomes 1, which removes the movement FOV change while aiming.
        return movementModifier + (1.0F - movementModifier) * progress;
    }

    /**
     * Converts the base sight FOV to perspective linear magnification.
     */
    public static double fovDegrees(double baseFovDegrees, float magnification, float aimProgress) {
        double safeBaseFov = Math.clamp(baseFovDegrees, 1.0, 179.0);
        double progress = Math.clamp(aimProgress, 0.0F, 1.0F);
        progress = progress * progress * (3.0 - 2.0 * progress);
        return fovFromWeight(safeBaseFov, magnification, progress);
    }

    /**
     * Calculates FOV for an explicit perspective-linear weight, clamped to the range zero to one.
     */
    public static double fovFromWeight(double baseFovDegrees, double magnification, double weight) {
        double safeBaseFov = Math.clamp(baseFovDegrees, 1.0, 179.0);
        // Magnification below 1 is treated as 1, so this never widens the view.
        double safeZoom = Math.max(1.0, magnification);
        double effectiveZoom = 1.0 + (safeZoom - 1.0) * Math.clamp(weight, 0.0, 1.0);
        // Scales the tangent of the half-angle, not the angle itself. For example, 70 degrees at
        // 2x zoom gives about 38.6 degrees.
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(safeBaseFov) * 0.5) / effectiveZoom));
    }
}
