/*
 * Simulates weapon recoil on the client, driven by the current GunWeaponStatus and a RecoilProfile
 * sampled from the active RecoilData at the current aim progress. onShoot turns each shot into a
 * backward impulse on a damped spring that moves the gun model, and into camera pitch and yaw
 * speeds whose size grows with an accumulated heat value. update integrates the spring, decays the
 * camera speeds, cools heat and publishes the spring displacement under a lock. applyTransformPost
 * reads that published displacement, interpolated, to translate and pitch the pose stack. Every
 * method that needs data returns early until setRecoilData has supplied it, and clear or null data
 * switches them off again.
 */
package com.selrinia.gwo.client.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.content.AxisDirection;
import com.selrinia.gwo.content.GunDefinition;

import java.util.SplittableRandom;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public final class RecoilUpdater {
    /**
     * Lowest share of the base vertical kick kept as sustained climb at full heat, used by the
     * two-argument sustainedVerticalSpeed overload.
     */
    private static final float MIN_SUSTAINED_VERTICAL_FRACTION = 0.35f;
    /**
     * Minimum share of the base kick that sustained plus random pitch speed must reach together;
     * see boundedRandomPitchSpeed.
     */
    private static final float MIN_TOTAL_VERTICAL_FRACTION = 0.15f;
    private final SplittableRandom random = new SplittableRandom(System.currentTimeMillis());
    /**
     * Pitch and yaw use separate noise streams whose seeds fall in disjoint ranges (3000 to 3999
     * and 5000 to 5999), so the two can never share a seed.
     */
    private final SmoothRecoilNoise noiseX = new SmoothRecoilNoise(3000 + random.nextLong(1000));
    private final SmoothRecoilNoise noiseY = new SmoothRecoilNoise(5000 + random.nextLong(1000));
    /**
     * Reused by getCameraSpeed, so each caller gets the same object and its contents are
     * overwritten on the next call.
     */
    private final Vector2f cameraSpeed = new Vector2f();
    private RecoilData data;
    /**
     * Volatile because it is written by setRecoilData and updateProfile but read by the
     * render-side getters without taking the lock.
     */
    private volatile GunDefinition.RecoilProfile currentProfile;
    private float noiseTimerX = random.nextFloat() * 200f;
    private float noiseTimerY = random.nextFloat() * 200f;
    private float gunDisplacementZ;
    private float gunVelocityZ;
    private float cameraUpSpeed;
    private float cameraRandomPitchSpeed;
    private float cameraRandomYawSpeed;
    private float cameraShakeRoll;
    /**
     * Kept in 0 to 1: each shot raises it by 1/shotsToStable and updateRecoilHeat lowers it once
     * firing pauses.
     */
    private float heat;
    /**
     * Guards previousRenderZ, currentRenderZ and lastRenderPublishNanos, which publishRenderState
     * writes and renderZ reads.
     */
    private final ReentrantLock renderStateLock = new ReentrantLock();
    private float previousRenderZ;
    private float currentRenderZ;
    /**
     * True while the spring moves back toward rest, which selects the return damping instead of
     * the kick damping.
     */
    private boolean recoilReturning;
    private long lastRenderPublishNanos = System.nanoTime();
    public void setRecoilData(RecoilData newData) {
        if (newData == null) { clear(); return; }
        // The same definition instance keeps the current motion and heat; only a different
        // definition resets them and re-randomises the noise offsets.
        if (data != null && data.definition() == newData.definition()) return;
        data = newData;
        currentProfile = newData.profile(0f);
        noiseTimerX = random.nextFloat() * 200f;
        noiseTimerY = random.nextFloat() * 200f;
        clearMotion();
    }
    public void onShoot() {
        if (data == null) { return; }
        var status = GunWeaponStatus.INSTANCE;
        var profile = updateProfile(effectiveAimProgress(status));
        float dynamic = status.playerDynamicFactor();
        // Control, stability and impulse are floored at 0.1, so the reciprocals below never exceed
        // 10 and never divide by zero.
        float control = Math.max(0.1f, status.recoilControl() * dynamic);
        float stability = Math.max(0.1f, status.stability() * dynamic);
        float impulseValue = Math.max(0.1f, status.impulse());
        float controlFactor = 1f / control;
        float stabilityFactor = 1f / stability;
        // Noise time advances with the gap between shots, capped at 1 s and scaled by 22; a 0.1 s
        // gap moves it 2.2 units, so consecutive shots sample different noise cells.
        float delta = Math.min(status.secondsFromLastShoot(), 1f) * 22f;
        noiseTimerX += delta; noiseTimerY += delta;
        // Always negative, so the impulse points backward whatever the profile's sign.
        float signedImpulseZ = -Math.abs(profile.impulseZ()) * impulseValue;
        float modelImpulseZ = modelBackImpulse(signedImpulseZ, profile.modelBack());
        float lever = profile.leverArmY() * controlFactor;
        // Heat scales the torque from 0.6 at zero heat to 1.0 at full heat, with a further plus or
        // minus 10% random jitter.
        float torqueImpulsePitch = lever * signedImpulseZ * profile.modelRotate() * (0.6f + heat * 0.4f) * randomRange(0.9f, 1.1f);
        // Spread runs from randomStart at zero heat to 1 at full heat, is divided by stability and
        // grows with the square root of impulse; an impulse of 4 doubles it.
        float dynamicRandom = Mth.lerp(heat, profile.randomStart(), 1f) * stabilityFactor * (float) Math.sqrt(impulseValue);
        float randPitch = (noiseX.sample(noiseTimerX) + randomRange(-0.25f, 0.25f)) * profile.randomPitch() * dynamicRandom * profile.randomXChangeRate();
        float randYawDir = noiseY.sample(noiseTimerY) + randomRange(-0.25f, 0.25f);
        float randYaw = randYawDir * profile.randomYaw() * dynamicRandom * profile.randomYChangeRate();
        // Upward random pitch reaches the camera at only 70%, while downward pitch passes through
        // unchanged.
        float randPitchCamera = randPitch > 0f ? randPitch * 0.7f : randPitch;
        gunVelocityZ += modelImpulseZ;
        float cameraImpact = cameraImpact(profile, signedImpulseZ, torqueImpulsePitch);
        applyCameraImpulse(cameraImpact, randPitchCamera * profile.cameraRandomScale(), randYaw * profile.cameraRandomScale(), controlFactor, profile);
        // Roll magnitude is fixed for each shot and replaced rather than added; only its sign
        // follows the yaw noise direction.
        cameraShakeRoll = (randYawDir > 0f ? 0.0002f : -0.0002f) * profile.cameraShakeRoll();
    }
    public void update(float deltaSeconds) {
        if (data == null) { return; }
        var status = GunWeaponStatus.INSTANCE;
        var profile = updateProfile(effectiveAimProgress(status));
        float dynamic = status.playerDynamicFactor();
        // The phase is chosen from the state before integration, so a reversal of velocity
        // switches the damping from the next step on.
        recoilReturning = recoilBackDampingPhase(recoilReturning, gunDisplacementZ, gunVelocityZ);
        float damping = recoilReturning ? profile.springDampingReturn() : profile.springDampingKick();
        // Semi-implicit step: stiffness is applied first, then velocity is divided by (1 +
        // damping·dt), which keeps large damping values from overshooting.
        gunVelocityZ = (gunVelocityZ - profile.springStiffness() * gunDisplacementZ * deltaSeconds) / (1f + damping * deltaSeconds);
        gunDisplacementZ += gunVelocityZ * deltaSeconds;
        updateRecoilHeat(status.fireIntervalSeconds(), Math.max(0.1f, status.recoilControl() * dynamic), profile.heatRecovery());
        // Published after integration, so the render side always sees this tick's displacement.
        publishRenderState();
    }

    public void applyTransformPost(PoseStack poseStack) {
        if (data == null) { return; }
        var def = data.definition();
        // Use the profile sampled by the most recent update or shot.
        var profile = currentProfile;
        if (profile == null) { return; }
        // A non-positive scale turns off both the translation and the pitch rotation.
        if (profile.rootTranslationScale() <= 0f) { return; }
        float displacement = renderZ();
        var backOffset = modelBackOffset(def, displacement * profile.rootTranslationScale());
        poseStack.translate(backOffset.x, backOffset.y, backOffset.z);
        if (profile.modelPitchDegrees() > 0f) {
            var axis = modelPitchAxis(def);
            // The axis is zero when forward is parallel to up, and in that case the rotation is
            // skipped.
            if (axis.lengthSquared() > 0f) {
                poseStack.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(modelPitchDegrees(profile, displacement)), axis));
            }
        }
    }
    /**
     * Pitch is sustained climb plus random pitch; yaw comes only from the random part.
     */
    public Vector2f getCameraSpeed() { return cameraSpeed.set(cameraUpSpeed + cameraRandomPitchSpeed, cameraRandomYawSpeed); }
    public float getCamShakeZ(float timeSinceShot) {
        if (timeSinceShot >= 1f || data == null) { return 0f; }
        var profile = currentProfile;
        if (profile == null) { return 0f; }
        float scale = profile.cameraShakeScale();
        // The result is the shot's roll times the profile scale times sin(40t + phase), shrinking
        // by a factor of e every 0.25 s; the check above makes it zero from one second on.
        return dampedOscillation(timeSinceShot, cameraShakeRoll * scale, 40f, 0.25f, 0.7853982f);
    }
    public float getRecoilHeat() { return heat; }

    public float cameraControlSpeed() {
        var profile = currentProfile;
        return profile == null ? 1f : profile.cameraControlSpeed();
    }
    public void clear() { data = null; currentProfile = null; clearMotion(); }

    private GunDefinition.RecoilProfile updateProfile(float aimingProgress) {
        var profile = data.profile(aimingProgress);
        currentProfile = profile;
        return profile;
    }
    /**
     * Canted aiming counts as aiming, and whichever of the two progress values is higher wins.
     */
    private static float effectiveAimProgress(GunWeaponStatus status) {
        return Math.max(status.aimingProgress(), RuntimeGunState.cantedAimProgress());
    }

    private void clearMotion() {
        gunVelocityZ = 0f; gunDisplacementZ = 0f; recoilReturning = false;
        cameraShakeRoll = 0f; cameraRandomYawSpeed = 0f;
        cameraRandomPitchSpeed = 0f; cameraUpSpeed = 0f; heat = 0f;
        currentRenderZ = 0f; previousRenderZ = 0f;
        // Resetting the timestamp restarts renderZ's interpolation from a displacement of zero.
        lastRenderPublishNanos = System.nanoTime();
    }

    private void publishRenderState() {
        renderStateLock.lock();
        try {
            previousRenderZ = currentRenderZ;
            currentRenderZ = gunDisplacementZ;
            lastRenderPublishNanos = System.nanoTime();
        } finally {
            renderStateLock.unlock();
        }
    }

    private float renderZ() {
        // Interpolates over 10 ms after each publish: 5 ms later alpha is 0.5, halfway between the
        // last two values, and from 10 ms on it holds at the latest one.
        float alpha = (System.nanoTime() - lastRenderPublishNanos) / (10f * 1_000_000f);
        alpha = Mth.clamp(alpha, 0f, 1f);
        renderStateLock.lock();
        try {
            return Mth.lerp(alpha, previousRenderZ, currentRenderZ);
        } finally {
            renderStateLock.unlock();
        }
    }

    private void updateRecoilHeat(float fireInterval, float control, float recovery) {
        // Higher control means stronger decay: control 1 keeps 0.95 of the speed per update,
        // control 2 keeps 0.6, and control 0.1 is capped at 0.97.
        float friction = Mth.clamp(-0.35f * (control - 1f) + 0.95f, 0.25f, 0.97f);
        cameraUpSpeed *= friction; cameraRandomPitchSpeed *= friction; cameraRandomYawSpeed *= friction;
        if (Math.abs(cameraUpSpeed) < 0.001f) cameraUpSpeed = 0f;
        if (Math.abs(cameraRandomPitchSpeed) < 0.001f) cameraRandomPitchSpeed = 0f;
        if (Math.abs(cameraRandomYawSpeed) < 0.001f) cameraRandomYawSpeed = 0f;
        // Heat cools only once the gap since the last shot exceeds the fire interval plus 0.05 s,
        // and then by at least 0.1 per update.
        if (GunWeaponStatus.INSTANCE.secondsFromLastShoot() > fireInterval + 0.05f) {
            heat = Math.max(0f, heat - Math.max(0.1f, recovery * control));
        }
    }

    private void applyCameraImpulse(float base, float randomPitch, float randomYaw, float controlFactor, GunDefinition.RecoilProfile profile) {
        float stableDuration = profile.stableShots();
        // For example, 10 stable shots at control 2 (controlFactor 0.5) gives 5 shots, so heat
        // rises by 0.2 per shot.
        float shotsToStable = Mth.clamp(stableDuration * controlFactor, 1.5f, 25f);
        // Firing within 0.25 s of a jump halves the heat factor, which ramps back to full by 0.5
        // s.
        float jumpFactor = Mth.clamp(GunWeaponStatus.INSTANCE.secondsFromLastJump() * 2f, 0.5f, 1f);
        heat = Math.min(1f, heat + (1f / shotsToStable));
        float heatFactor = (float) Math.pow(heat, 0.75) * (1f - profile.defaultStable()) * jumpFactor;
        // Sustained climb is replaced on every shot, while random pitch and yaw accumulate on top
        // of their decaying values.
        cameraUpSpeed = sustainedVerticalSpeed(base, heatFactor, profile.sustainedVerticalFraction());
        cameraRandomPitchSpeed = boundedRandomPitchSpeed(base, cameraUpSpeed, cameraRandomPitchSpeed + (randomPitch * heatFactor));
        cameraRandomYawSpeed += (randomYaw * heatFactor);
    }

    static float sustainedVerticalSpeed(float base, float heatFactor) {
        return sustainedVerticalSpeed(base, heatFactor, MIN_SUSTAINED_VERTICAL_FRACTION);
    }

    static float sustainedVerticalSpeed(float base, float heatFactor, float minimumFraction) {
        float positiveBase = Math.max(0f, base);
        float heat = Mth.clamp(heatFactor, 0f, 1f);
        // A negative base gives 0. For example, base 2 at heat 0.5 with fraction 0.35 gives 2 ×
        // lerp(0.5, 1, 0.35) = 1.35.
        return positiveBase * Mth.lerp(heat, 1f, Mth.clamp(minimumFraction, 0f, 1f));
    }

    static float boundedRandomPitchSpeed(float base, float sustainedSpeed, float accumulatedRandomSpeed) {
        float minimumTotal = Math.max(0f, base) * MIN_TOTAL_VERTICAL_FRACTION;
        // For example, base 2 needs a total of at least 0.3; with sustained speed 0.7, random
        // pitch is floored at −0.4.
        return Math.max(accumulatedRandomSpeed, minimumTotal - sustainedSpeed);
    }

    static float modelPitchDegrees(GunDefinition.RecoilProfile profile, float displacement) {
        // Full pitch is reached at an estimated peak displacement (impulse × modelBack /
        // √stiffness × 0.55, stiffness below 1 counted as 1), and the angle ramps linearly up to
        // it; negative displacement gives 0 degrees.
        float scale = Math.max(0.001f,
                Math.abs(profile.impulseZ()) * profile.modelBack()
                        / (float) Math.sqrt(Math.max(1f, profile.springStiffness())) * 0.55f);
        return profile.modelPitchDegrees() * Mth.clamp(displacement / scale, 0f, 1f);
    }

    static Vector3f modelPitchAxis(GunDefinition definition) {
        var forward = definition.modelForwardAxis();
        var up = definition.coordinateSystem() == GunDefinition.CoordinateSystem.BLENDER
                ? new Vector3f(0f, 0f, 1f) : new Vector3f(0f, 1f, 0f);
        // Forward crossed with up; for forward +X and Y-up this gives (0, 0, 1).
        var axis = new Vector3f(forward.x(), forward.y(), forward.z()).cross(up);
        return axis.lengthSquared() > 0f ? axis.normalize() : axis;
    }

    static Vector3f modelBackOffset(GunDefinition definition, float back) {
        // A null definition falls back to +X, and the offset points opposite the forward axis.
        var axis = definition == null ? AxisDirection.POSITIVE_X : definition.modelForwardAxis();
        return new Vector3f(-axis.x() * back, -axis.y() * back, -axis.z() * back);
    }

    /**
     * Stops all motion and drops heat but keeps the recoil data and profile.
     */
    public void cancelMotionForAction() { clearMotion(); }

    static float recoilSpringDamping(GunDefinition.RecoilProfile profile, float displacement, float velocity) {
        // Starting from returning = false, the ambiguous near-rest cases resolve to kick damping.
        return recoilBackDampingPhase(false, displacement, velocity)
                ? profile.springDampingReturn()
                : profile.springDampingKick();
    }

    static float cameraImpact(GunDefinition.RecoilProfile profile, float signedImpulseZ, float torqueImpulsePitch) {
        // For example, torque −0.2, signed impulse −1, direct scale 0.5 and impact scale 1 give
        // −(−0.2 − 0.5) = 0.7.
        return -profile.cameraImpactScale()
                * (torqueImpulsePitch + signedImpulseZ * profile.cameraDirectImpulseScale());
    }

    static float modelBackImpulse(float signedImpulseZ, float modelBack) {
        return Math.abs(signedImpulseZ) * modelBack;
    }

    static boolean recoilBackDampingPhase(boolean returning, float displacement, float velocity) {
        final float epsilon = 1.0E-5f;
        if (Math.abs(displacement) <= epsilon) {
            // At rest with no velocity the phase resets to kick; with a tiny value on only one
            // side the previous phase is kept.
            return Math.abs(velocity) <= epsilon ? false : returning;
        }
        if (Math.abs(velocity) <= epsilon) {
            return returning;
        }
        // Returning exactly when displacement and velocity have opposite signs, that is, while
        // heading back toward zero.
        return displacement * velocity < 0f;
    }
    private static float dampedOscillation(float time, float amplitude, float omega, float damping, float phase) {
        return (float) (amplitude * Math.exp(-time / Math.max(0.001f, damping)) * Math.sin(omega * time + phase));
    }
    private float randomRange(float min, float max) { return min + random.nextFloat() * (max - min); }
}
