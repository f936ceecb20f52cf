/*
 * Simulates weapon sway from camera movement. Each update turns the change in yaw and pitch since
 * the last call into a 2D angular target, relaxes the part outside a deadzone back in, and drives
 * the pitch and yaw offsets toward it with a damped spring, followed by a location offset derived
 * from them. Integration runs in substeps of at most 1/240 s. A new weapon identity, missing or
 * disabled settings, or a large jump in time or angle resets the state; after a full reset the
 * first call only records the view. Callers read the results through the accessors after update.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.content.GunDefinition;

import java.util.Objects;

final class WeaponSwayController {
    /**
     * Frame time is capped at 0.05 s for integration; above RESET_DELTA_SECONDS the motion is
     * reset instead.
     */
    private static final float MAX_DELTA_SECONDS = 0.05F;
    private static final float RESET_DELTA_SECONDS = 0.1F;
    private static final float MAX_SUBSTEP_SECONDS = 1F / 240F;
    private static final float PITCH_INPUT_RATIO = 0.82F;
    private static final float DEPTH_LOCATION_RATIO = 0.12F;
    private static final float LATERAL_LOCATION_RATIO = 0.16F;
    private static final float INPUT_DELTA_SCALE = 0.04F;

    /**
     * Compared with the identity passed to update; a different value restarts the simulation.
     */
    private String weaponIdentity;
    private boolean hasViewSample;
    /**
     * Last view angles used to form per-call deltas; valid only while hasViewSample is true.
     */
    private float previousYawDegrees;
    private float previousPitchDegrees;
    private float pitchOffset;
    private float yawOffset;
    private float pitchVelocity;
    private float yawVelocity;
    /**
     * Target offset in radians, pushed by view input and kept inside a circle whose radius is the
     * profile's maxAngleDegrees.
     */
    private float targetPitch;
    private float targetYaw;
    private float locationX;
    private float locationY;
    private float locationZ;
    private float locationVelocityX;
    private float locationVelocityY;
    private float locationVelocityZ;
    private float rollOffset;

    void update(float deltaSeconds, float yawDegrees, float pitchDegrees, float aimingProgress,
                GunDefinition.WeaponSwaySettings settings, String identity) {
        if (settings == null || !settings.enabled() || identity == null || identity.isBlank()) {
            reset();
            return;
        }
        if (!Objects.equals(weaponIdentity, identity)) {
            reset();
            weaponIdentity = identity;
        }
        if (!hasViewSample) {
            captureView(yawDegrees, pitchDegrees);
            return;
        }

        // Yaw is wrapped so crossing the ±180 seam gives a small delta (179 to -179 yields +2);
        // pitch is used unwrapped.
        float yawDelta = wrapDegrees(yawDegrees - previousYawDegrees);
        float pitchDelta = pitchDegrees - previousPitchDegrees;
        // The view is recorded before the time checks, so a rejected call does not turn into a
        // large delta on the next one.
        captureView(yawDegrees, pitchDegrees);
        if (!Float.isFinite(deltaSeconds) || deltaSeconds <= 0F) {
            return;
        }
        // A jump over 45 degrees or more than 0.1 s of elapsed time zeroes all motion but keeps
        // the identity and the view sample.
        if (deltaSeconds > RESET_DELTA_SECONDS
                || Math.abs(yawDelta) > 45F
                || Math.abs(pitchDelta) > 45F) {
            resetDynamics();
            return;
        }

        float dt = Math.min(deltaSeconds, MAX_DELTA_SECONDS);
        GunDefinition.WeaponSwayProfile profile = settings.profile(aimingProgress);
        // The view delta is applied once per update, before substepping, so it is not scaled by
        // frame time.
        applyViewDelta((float) Math.toRadians(pitchDelta), (float) Math.toRadians(yawDelta), profile);

        // Example: dt 0.016 gives ceil(3.84) = 4 substeps of 0.004 s each.
        int steps = Math.max(1, (int) Math.ceil(dt / MAX_SUBSTEP_SECONDS));
        float step = dt / steps;
        for (int i = 0; i < steps; i++) {
            recoverTarget(step, profile);
            integrateRotation(step, profile);
            integrateLocation(step, profile);
        }

        // Roll follows the yaw offset with opposite sign, taken after the last substep.
        rollOffset = -yawOffset * profile.rollGain();
    }

    private void applyViewDelta(float pitchDelta, float yawDelta, GunDefinition.WeaponSwayProfile profile) {
        float maxAngle = (float) Math.toRadians(profile.maxAngleDegrees());
        float radius = length(targetPitch, targetYaw);
        // edgeRatio runs from 0 at the center to 1 at or beyond the limit; a max angle near zero
        // sets it to 0.
        float edgeRatio = maxAngle <= 0.000001F ? 0F : clamp(radius / maxAngle, 0F, 1F);
        // Example: edgeDamping 3 at edgeRatio 0.5 gives 1/(1 + 0.75) ≈ 0.57, so input weakens as
        // the target nears the edge.
        float inputResistance = 1F / (1F + profile.edgeDamping() * edgeRatio * edgeRatio);
        float inputScale = profile.inputGain() * INPUT_DELTA_SCALE * inputResistance;

        // The target moves against the view motion, and pitch gets 0.82 of the yaw scale.
        targetPitch -= pitchDelta * inputScale * PITCH_INPUT_RATIO;
        targetYaw -= yawDelta * inputScale;

        float targetRadius = length(targetPitch, targetYaw);
        // Scales radially back onto the limit circle, keeping the direction.
        if (targetRadius > maxAngle && targetRadius > 0.0000001F) {
            float scale = maxAngle / targetRadius;
            targetPitch *= scale;
            targetYaw *= scale;
        }
    }

    private void recoverTarget(float dt, GunDefinition.WeaponSwayProfile profile) {
        float radius = length(targetPitch, targetYaw);
        // The deadzone is never larger than the max angle.
        float deadzone = Math.min(
                (float) Math.toRadians(profile.maxAngleDegrees()),
                (float) Math.toRadians(profile.deadzoneDegrees())
        );
        // Targets inside the deadzone stay where they are, so small offsets are not pulled back to
        // the center.
        if (radius <= deadzone || radius <= 0.0000001F) {
            return;
        }

        // Exponentially decay the part of the target that lies outside the deadzone.
        float returnRate = Math.max(0.5F, profile.damping() * 0.22F);
        // Example: damping 10 gives a returnRate of 2.2, so over a 0.004 s substep the excess
        // shrinks by exp(-0.0088) ≈ 0.991.
        float remainingExcess = (radius - deadzone) * (float) Math.exp(-returnRate * dt);
        float scale = (deadzone + remainingExcess) / radius;
        targetPitch *= scale;
        targetYaw *= scale;
    }

    private void integrateRotation(float dt, GunDefinition.WeaponSwayProfile profile) {
        float radius = length(pitchOffset, yawOffset);
        float maxAngle = (float) Math.toRadians(profile.maxAngleDegrees());
        float edgeRatio = maxAngle <= 0.000001F ? 0F : clamp(radius / maxAngle, 0F, 1F);
        // Damping grows with the square of the edge ratio, slowing the offset more as it nears the
        // limit.
        float damping = profile.damping() + profile.edgeDamping() * edgeRatio * edgeRatio;
        float pitchAcceleration = (targetPitch - pitchOffset) * profile.stiffness() - pitchVelocity * damping;
        float yawAcceleration = (targetYaw - yawOffset) * profile.stiffness() - yawVelocity * damping;

        // Velocity is updated first and the new velocity then moves the offset.
        pitchVelocity += pitchAcceleration * dt;
        yawVelocity += yawAcceleration * dt;
        pitchOffset += pitchVelocity * dt;
        yawOffset += yawVelocity * dt;
        clampRotation(maxAngle);
    }

    private void clampRotation(float maxAngle) {
        float updatedRadius = length(pitchOffset, yawOffset);
        // The negated comparisons also return early when the radius is NaN.
        if (!(updatedRadius > maxAngle) || !(updatedRadius > 0.0000001F)) {
            return;
        }

        // Project back onto the limit circle and drop the outward velocity component.
        float nx = pitchOffset / updatedRadius;
        float ny = yawOffset / updatedRadius;
        pitchOffset = nx * maxAngle;
        yawOffset = ny * maxAngle;
        // Only outward motion is removed; inward and sideways velocity is kept, so the offset can
        // slide along the limit or move back inside it.
        float outwardVelocity = pitchVelocity * nx + yawVelocity * ny;
        if (outwardVelocity > 0F) {
            pitchVelocity -= nx * outwardVelocity;
            yawVelocity -= ny * outwardVelocity;
        }
    }

    private void integrateLocation(float dt, GunDefinition.WeaponSwayProfile profile) {
        // Location targets come from the current rotation offsets: x from yaw, y from negated
        // pitch, and z pulled negative by the offset radius.
        float targetX = yawOffset * profile.locationGain() * LATERAL_LOCATION_RATIO;
        float targetY = -pitchOffset * profile.locationGain() * LATERAL_LOCATION_RATIO;
        float targetZ = -length(pitchOffset, yawOffset) * profile.locationGain() * DEPTH_LOCATION_RATIO;
        float stiffness = profile.stiffness();
        float damping = profile.damping();

        // Same spring and update order as the rotation, but without edge damping or clamping.
        locationVelocityX += ((targetX - locationX) * stiffness - locationVelocityX * damping) * dt;
        locationVelocityY += ((targetY - locationY) * stiffness - locationVelocityY * damping) * dt;
        locationVelocityZ += ((targetZ - locationZ) * stiffness - locationVelocityZ * damping) * dt;
        locationX += locationVelocityX * dt;
        locationY += locationVelocityY * dt;
        locationZ += locationVelocityZ * dt;
    }

    /**
     * Full reset; the next update only records the view.
     */
    void reset() {
        weaponIdentity = null;
        hasViewSample = false;
        previousYawDegrees = 0F;
        previousPitchDegrees = 0F;
        resetDynamics();
    }

    /**
     * Keeps the identity and the view sample, so sway resumes from rest on the next call.
     */
    private void resetDynamics() {
        pitchOffset = 0F;
        yawOffset = 0F;
        pitchVelocity = 0F;
        yawVelocity = 0F;
        targetPitch = 0F;
        targetYaw = 0F;
        locationX = 0F;
        locationY = 0F;
        locationZ = 0F;
        locationVelocityX = 0F;
        locationVelocityY = 0F;
        locationVelocityZ = 0F;
        rollOffset = 0F;
    }

    private void captureView(float yawDegrees, float pitchDegrees) {
        previousYawDegrees = yawDegrees;
        previousPitchDegrees = pitchDegrees;
        hasViewSample = true;
    }

    float pitchOffset() {
        return pitchOffset;
    }

    float yawOffset() {
        return yawOffset;
    }

    float rollOffset() {
        return rollOffset;
    }

    float locationX() {
        return locationX;
    }

    float locationY() {
        return locationY;
    }

    float locationZ() {
        return locationZ;
    }

    float offsetRadius() {
        return length(pitchOffset, yawOffset);
    }

    float targetRadius() {
        return length(targetPitch, targetYaw);
    }

    private static float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    private static float wrapDegrees(float degrees) {
        // Java's % keeps the sign of the dividend, so the value lies in -360..360 before being
        // folded into -180 up to but not including 180; for example, 350 becomes -10.
        float wrapped = degrees % 360F;
        if (wrapped >= 180F) {
            wrapped -= 360F;
        }
        if (wrapped < -180F) {
            wrapped += 360F;
        }
        return wrapped;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
