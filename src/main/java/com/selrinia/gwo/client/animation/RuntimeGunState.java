/*
 * Holds shared static aiming state: an ADS pose limit clamped to 0..1, a sticky force-exit flag, a
 * canted-aim spring advanced by tickCantedAim, and two optic handoff flags. The setters bump
 * structuralGeneration only when a stored value really changes, so a reader can compare the
 * counter with a cached copy to notice changes; tickCantedAim never bumps it. clear restores the
 * defaults and bumps the counter only if one of the values it checks was not at its default.
 */
package com.selrinia.gwo.client.animation;

import net.minecraft.util.Mth;

public final class RuntimeGunState {
    private static float adsPoseLimit = 1f;
    private static boolean forceExitAds;
    private static float cantedAimProgress;
    private static float lastCantedAimProgress;
    private static float cantedAimVelocity;
    private static boolean cantedAimTarget;
    private static boolean programmaticOpticAdsDepth;
    private static boolean preservedOpticAdsBase;
    /**
     * Counter that is never reset; it rises by one on each effective change of pose limit,
     * force-exit or handoff flags, and on a clear that found non-default state.
     */
    private static long structuralGeneration;

    private RuntimeGunState() {
    }

    public static void setAdsPoseLimit(float value) {
        // Clamps before comparing, so calling with 1.5 while the limit is already 1 stores 1 again
        // and leaves the generation alone.
        float next = Math.max(0F, Math.min(1F, value));
        if (Float.compare(adsPoseLimit, next) != 0) {
            adsPoseLimit = next;
            structuralGeneration++;
        }
    }

    public static float adsPoseLimit() {
        return adsPoseLimit;
    }

    public static void exitAds() {
        // Only the first call after a clear bumps the generation; the flag then stays set until
        // clear.
        if (!forceExitAds) {
            forceExitAds = true;
            structuralGeneration++;
        }
    }

    public static boolean forceExitAds() {
        return forceExitAds;
    }

    public static void tickCantedAim(boolean target, float response, float damping) {
        // Saved before stepping so cantedAimPoseProgress can interpolate between the previous and
        // the new value.
        lastCantedAimProgress = cantedAimProgress;
        if (cantedAimTarget != target) {
            cantedAimTarget = target;
        }

        // Implicit Euler step of a damped spring driving the progress toward the target.
        float omega = Math.max(0.1F, response);
        float zeta = Math.max(0.05F, damping);
        // Fixed step, so each call advances the spring by 0.05 s whatever the real elapsed time.
        float dt = 0.05F;
        float targetValue = target ? 1.0F : 0.0F;
        float dampingTerm = 1.0F + 2.0F * dt * zeta * omega;
        float omegaSquared = omega * omega;
        float dtOmegaSquared = dt * omegaSquared;
        float dtSquaredOmegaSquared = dt * dtOmegaSquared;
        // Example with omega 10 and zeta 1: dampingTerm is 2, dtOmegaSquared is 5 and
        // dtSquaredOmegaSquared is 0.25, so from rest at 0 toward 1 the next progress is 0.25/2.25
        // ≈ 0.111 and the velocity is 5/2.25 ≈ 2.22.
        float inverse = 1.0F / (dampingTerm + dtSquaredOmegaSquared);
        float next = (dampingTerm * cantedAimProgress + dt * cantedAimVelocity + dtSquaredOmegaSquared * targetValue) * inverse;
        float velocity = (cantedAimVelocity + dtOmegaSquared * (targetValue - cantedAimProgress)) * inverse;
        // Snapping to the exact target is what lets cantedAimSettled see exactly 1 and 0.
        if (Math.abs(targetValue - next) < 0.0001F && Math.abs(velocity) < 0.0001F) {
            next = targetValue;
            velocity = 0.0F;
        }
        // Stored progress may overshoot into -0.12..1.12; cantedAimProgress clamps it to 0..1,
        // while cantedAimPoseProgress keeps the overshoot.
        cantedAimProgress = Math.clamp(next, -0.12F, 1.12F);
        cantedAimVelocity = velocity;
    }

    public static boolean cantedAimTarget() {
        return cantedAimTarget;
    }

    /**
     * True only once two calls in a row have ended exactly at 1 with zero velocity while the
     * target is on.
     */
    public static boolean cantedAimSettled() {
        return cantedAimTarget
                && cantedAimProgress == 1F
                && lastCantedAimProgress == 1F
                && cantedAimVelocity == 0F;
    }

    /**
     * Stays true during the return toward 0 until progress falls within 0.0001 of it, and turns
     * true as soon as the target is set.
     */
    public static boolean cantedAimVisible() {
        return Math.abs(cantedAimProgress) > 0.0001F
                || cantedAimTarget;
    }

    public static float cantedAimProgress() {
        return Math.clamp(cantedAimProgress, 0F, 1F);
    }

    public static float cantedAimProgress(float partialTick) {
        return Math.clamp(cantedAimPoseProgress(partialTick), 0F, 1F);
    }

    public static float cantedAimPoseProgress(float partialTick) {
        // partialTick is clamped to 0..1, so the result lies between the previous and the current
        // stored progress.
        return Mth.lerp(Math.clamp(partialTick, 0F, 1F), lastCantedAimProgress, cantedAimProgress);
    }

    public static void setCantedOpticHandoff(boolean programmaticDepth, boolean preservedBase) {
        if (programmaticOpticAdsDepth != programmaticDepth || preservedOpticAdsBase != preservedBase) {
            programmaticOpticAdsDepth = programmaticDepth;
            preservedOpticAdsBase = preservedBase;
            structuralGeneration++;
        }
    }

    public static boolean programmaticOpticAdsDepth() {
        return programmaticOpticAdsDepth;
    }

    public static boolean preservedOpticAdsBase() {
        return preservedOpticAdsBase;
    }

    public static void clear() {
        // Velocity and the previous progress are not part of this check, but they are still reset
        // below.
        if (Float.compare(adsPoseLimit, 1F) != 0
                || forceExitAds
                || cantedAimProgress != 0F
                || cantedAimTarget
                || programmaticOpticAdsDepth
                || preservedOpticAdsBase) {
            structuralGeneration++;
        }
        adsPoseLimit = 1F;
        forceExitAds = false;
        cantedAimProgress = 0F;
        lastCantedAimProgress = 0F;
        cantedAimVelocity = 0F;
        cantedAimTarget = false;
        programmaticOpticAdsDepth = false;
        preservedOpticAdsBase = false;
    }

    public static long structuralGeneration() {
        return structuralGeneration;
    }
}
