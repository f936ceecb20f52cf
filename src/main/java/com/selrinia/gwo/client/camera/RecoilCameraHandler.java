/*
 * Kicks the local player's pitch and yaw by the recoil camera speed on each fixed step and, with
 * auto recovery on, eases the kick back. Each update first measures how the player's rotation
 * changed since the last write and treats that as mouse input. Mouse movement against the kick
 * pays down the amount owed. After the recovery delay, a fraction of the owed amount is subtracted
 * from the step's delta. The rotation is then written, and the result is stored as the next
 * baseline. onBobbingView separately adds recoil roll to the view pose.
 */
package com.selrinia.gwo.client.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector2f;

public final class RecoilCameraHandler {
    public static final RecoilCameraHandler INSTANCE = new RecoilCameraHandler();

    /**
     * Converts RecoilHandler camera speed into the change in player rotation for one step.
     */
    private static final float SCALE = 1.22f;
    /**
     * Bounds for the recovery delay derived from the fire interval when the gun sets none.
     */
    private static final float MIN_RECOVERY_DELAY_SECONDS = 0.1f;
    private static final float MAX_RECOVERY_DELAY_SECONDS = 0.12f;

    /**
     * Pitch kick still owed back; recovery or opposing mouse movement reduces it.
     */
    private float pitchToRecovery;
    /**
     * Running pitch total that decays with recovery; while it is non-zero, pitch recovery keeps
     * running even after the owed pitch is cleared.
     */
    private float pitchTotal;
    private float yawToRecovery;
    /**
     * Rotation right after the last write, used to tell mouse input apart from recoil.
     */
    private float lastPlayerXRot;
    private float lastPlayerYRot;
    /**
     * While true, the next update only records the baseline rotation.
     */
    private boolean firstFrame = true;

    private RecoilCameraHandler() {
    }

    public void update(float deltaSeconds) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Without a player, the baseline must be read again once one exists.
            firstFrame = true;
            return;
        }
        if (firstFrame) {
            // The first step applies no recoil, so an old baseline is never read as a large mouse
            // movement.
            lastPlayerXRot = player.getXRot();
            lastPlayerYRot = player.getYRot();
            firstFrame = false;
            return;
        }

        float mouseDeltaX = player.getXRot() - lastPlayerXRot;
        float mouseDeltaY = player.getYRot() - lastPlayerYRot;
        Vector2f speed = RecoilHandler.INSTANCE.cameraSpeed();
        // The pitch speed is negated because in Minecraft a negative X rotation looks up.
        float recoilPitchDelta = minecraftPitchDelta(speed.x);
        float recoilYawDelta = speed.y * SCALE;

        boolean autoRecovery = autoRecovery();
        if (autoRecovery) {
            pitchToRecovery += recoilPitchDelta;
            pitchTotal += recoilPitchDelta;
            yawToRecovery += recoilYawDelta;
        } else {
            // With auto recovery off, the owed amounts are zeroed every step and the kick stays.
            pitchToRecovery = 0.0f;
            pitchTotal = 0.0f;
            yawToRecovery = 0.0f;
        }
        // When the mouse moves against the owed pitch, it pays the debt down; overshooting past
        // zero clears the debt rather than flipping it. For example, owed -3 with mouse +5 gives
        // +2, the sign flips, so the debt becomes 0.
        if (autoRecovery && pitchToRecovery != 0.0f && Math.signum(mouseDeltaX) != Math.signum(pitchToRecovery)) {
            float old = pitchToRecovery;
            pitchToRecovery += mouseDeltaX;
            if (Math.signum(pitchToRecovery) != Math.signum(old)) {
                pitchToRecovery = 0.0f;
            }
        }
        if (autoRecovery && yawToRecovery != 0.0f && Math.signum(mouseDeltaY) != Math.signum(yawToRecovery)) {
            float old = yawToRecovery;
            yawToRecovery += mouseDeltaY;
            if (Math.signum(yawToRecovery) != Math.signum(old)) {
                yawToRecovery = 0.0f;
            }
        }

        RecoveryTiming timing = recoveryTiming();
        // Recovery begins only once the time since the last shot passes the delay.
        if (autoRecovery && (pitchToRecovery != 0.0f || pitchTotal != 0.0f)
            && recoveryReady(GunWeaponStatus.INSTANCE.secondsFromLastShoot(), timing.delaySeconds())) {
            float recoverySpeed = recoveryFactor(
                RecoilHandler.INSTANCE.cameraControlSpeed(),
                deltaSeconds,
                GunWeaponStatus.INSTANCE.secondsFromLastShoot(),
                timing
            );
            float recovery = pitchToRecovery * recoverySpeed;
            pitchToRecovery -= recovery;
            // Recovery is taken from this step's delta, so the kick and its recovery combine into
            // one rotation write.
            recoilPitchDelta -= recovery;
            pitchTotal -= pitchTotal * recoverySpeed;
        }
        if (autoRecovery && yawToRecovery != 0.0f
            && recoveryReady(GunWeaponStatus.INSTANCE.secondsFromLastShoot(), timing.delaySeconds())) {
            float recovery = yawToRecovery * recoveryFactor(
                1.0f,
                deltaSeconds,
                GunWeaponStatus.INSTANCE.secondsFromLastShoot(),
                timing
            );
            yawToRecovery -= recovery;
            recoilYawDelta -= recovery;
        }

        player.setXRot(player.getXRot() + recoilPitchDelta);
        player.setYRot(player.getYRot() + recoilYawDelta);
        // The baseline is read after the write, so the recoil just applied is not counted as mouse
        // input on the next step.
        lastPlayerXRot = player.getXRot();
        lastPlayerYRot = player.getYRot();
    }

    public void onBobbingView(PoseStack poseStack) {
        float damped = RecoilHandler.INSTANCE.cameraShakeRoll(GunWeaponStatus.INSTANCE.secondsFromLastShoot());
        if (damped != 0.0f) {
            // The damped roll is applied about the Z axis in radians.
            poseStack.mulPose(Axis.ZP.rotation(damped));
        }
    }

    public void clear() {
        pitchToRecovery = 0.0f;
        pitchTotal = 0.0f;
        yawToRecovery = 0.0f;
        // The last rotations are kept, but firstFrame forces a fresh baseline before any recoil is
        // applied again.
        firstFrame = true;
    }

    static float minecraftPitchDelta(float cameraPitchSpeed) {
        return -cameraPitchSpeed * SCALE;
    }

    private static boolean autoRecovery() {
        GunDefinition definition = RecoilHandler.INSTANCE.activeDefinition();
        // With no definition, auto recovery defaults to on.
        return definition == null || definition.recoilSettings().autoRecovery();
    }

    private static RecoveryTiming recoveryTiming() {
        GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        GunDefinition definition = RecoilHandler.INSTANCE.activeDefinition();
        if (definition == null) {
            // With no definition, the duration is 0, so recoveryFactor returns only the regular
            // rate.
            return new RecoveryTiming(recoveryDelaySeconds(status.fireIntervalSeconds()), 0.0f);
        }
        GunDefinition.RecoilSettings settings = definition.recoilSettings();
        // A negative delay setting means the delay is derived from the fire interval instead.
        float delay = settings.recoveryDelayMs() >= 0
            ? settings.recoveryDelayMs() / 1000.0f
            : recoveryDelaySeconds(status.fireIntervalSeconds());
        return new RecoveryTiming(delay, settings.recoveryDurationMs() / 1000.0f);
    }

    static float recoveryDelaySeconds(float fireIntervalSeconds) {
        // A 0.1 s interval gives 0.105 s; 0.05 s gives 0.055, clamped up to 0.1; 0.5 s clamps down
        // to 0.12.
        return Math.clamp(
            fireIntervalSeconds + 0.005f,
            MIN_RECOVERY_DELAY_SECONDS,
            MAX_RECOVERY_DELAY_SECONDS
        );
    }

    static boolean recoveryReady(float secondsFromLastShoot, float delaySeconds) {
        return secondsFromLastShoot > delaySeconds;
    }

    static float recoveryFactor(
        float controlSpeed,
        float deltaSeconds,
        float secondsFromLastShoot,
        RecoveryTiming timing
    ) {
        // This equals 4 × controlSpeed × deltaSeconds; at 0.01 s and a speed of 1, it recovers 4%
        // of the owed amount per step.
        float regular = Math.min(0.2f * controlSpeed * deltaSeconds * 20.0f, 1.0f);
        if (timing.durationSeconds() <= 0.0f) {
            return regular;
        }
        // When the recovery window ends within this step, the factor is 1, so everything owed
        // returns at once.
        float remaining = timing.delaySeconds() + timing.durationSeconds() - secondsFromLastShoot;
        if (remaining <= deltaSeconds) {
            return 1.0f;
        }
        // Sharing the owed amount over the time left finishes the window on time, and the regular
        // rate acts as a floor. For example, delay 0.1, duration 0.2, 0.2 s after the shot and dt
        // 0.01 give max(0.04, 0.1) = 0.1.
        return Math.max(regular, Math.min(deltaSeconds / remaining, 1.0f));
    }

    record RecoveryTiming(float delaySeconds, float durationSeconds) {
    }
}
