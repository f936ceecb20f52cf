package com.selrinia.gwo.client;

/**
 * Decision rules for aim transitions between hip, optical ADS and canted ADS poses.
 */
final class AimTransitionLifecycle {
    private AimTransitionLifecycle() {
    }

    static boolean shouldDispatch(
            boolean aimingRequested,
            boolean previousAnimationAim,
            boolean aimTransitionMissing,
            boolean transientActionEnded,
            boolean transientActionActive) {
        // A change between aimed and not aimed always dispatches. While aiming, it re-dispatches
        // only when no transient action is running and the aim transition is missing or an action
        // just ended.
        if (aimingRequested != previousAnimationAim) return true;
        return aimingRequested && !transientActionActive
                && (aimTransitionMissing || transientActionEnded);
    }

    /**
     * Reports a direct {@code aim -> canted_aim} or {@code canted_aim -> aim} handoff edge
     * between optical ADS and canted ADS.
     */
    static boolean directCantedHandoff(
            boolean wasOpticAiming,
            boolean wasCantedAiming,
            boolean isOpticAiming,
            boolean isCantedAiming) {
        // Leaving canted aim for optical aim counts whatever the other flags are. Leaving optical
        // aim counts only when canted aiming is on and optical aiming is off.
        return wasOpticAiming && isCantedAiming && !isOpticAiming
                || wasCantedAiming && isOpticAiming;
    }

    /**
     * True for a direct handoff edge, or for optical aiming driven by a programmatic ADS depth.
     */
    static boolean ownsProgrammaticCantedHandoff(
            boolean isOpticAiming,
            boolean directHandoffEdge,
            boolean aimActionWasRequested) {
        return directHandoffEdge || isOpticAiming && aimActionWasRequested;
    }

    /**
     * Canted ADS uses its own base pose unless optical ADS is active.
     */
    static boolean usesIndependentCantedAdsBase(boolean cantedAdsLifecycle, boolean opticAdsActive) {
        return cantedAdsLifecycle && !opticAdsActive;
    }

    /**
     * Live canted calibration only applies while the spring has not settled.
     */
    static boolean usesLiveCantedCalibrationTarget(
            boolean independentCantedAdsBase,
            boolean springSettledForRelease) {
        return independentCantedAdsBase && !springSettledForRelease;
    }

    /**
     * The dynamic pose is invalidated when a transient action ends, or when the animation
     * structure changed while no transient action is running.
     */
    static boolean shouldInvalidateDynamicPose(
            boolean transientActionEnded,
            boolean animationStructureChanged,
            boolean transientActionActive) {
        return transientActionEnded
                || animationStructureChanged && !transientActionActive;
    }
}
