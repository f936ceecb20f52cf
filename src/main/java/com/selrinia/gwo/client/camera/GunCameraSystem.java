/*
 * Static entry point for the client gun camera, with shared static state. tick stores the held
 * gun's definition; when recoil is disabled it also clears both recoil handlers and restores mouse
 * sensitivity. advanceFrame turns render-frame timestamps into fixed 10 ms recoil steps, and each
 * step updates RecoilHandler and then RecoilCameraHandler. Render hooks add model recoil and
 * camera roll to a PoseStack only when recoil is enabled. Aim zoom and sensitivity come from
 * GunWeaponStatus. updateAimSensitivity saves the player's sensitivity once, and
 * restoreSensitivity writes it back and forgets it.
 */
package com.selrinia.gwo.client.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class GunCameraSystem {
    /**
     * Must match RECOIL_STEP_NANOS: 10,000,000 ns is 0.01 s, the delta each fixed step passes to
     * the handlers.
     */
    private static final float RECOIL_STEP_SECONDS = 0.01f;
    private static final long RECOIL_STEP_NANOS = 10_000_000L;
    /**
     * A cap of 10 catch-up steps means at most 100 ms of recoil is simulated in one frame.
     */
    private static final RecoilFrameStepper RECOIL_STEPPER = new RecoilFrameStepper(RECOIL_STEP_NANOS, 10);

    /**
     * Null means sensitivity is not overridden; otherwise it holds the player's value from before
     * aiming began.
     */
    private static Double baseSensitivity;
    /**
     * Written by tick and read by advanceFrame, so each frame steps recoil for the definition from
     * the latest tick.
     */
    private static GunDefinition activeDefinition;

    private GunCameraSystem() {
    }

    public static void onShoot(GunDefinition definition) {
        if (definition == null || !definition.recoilSettings().enabled()) {
            return;
        }
        RecoilHandler.INSTANCE.onShoot(definition);
    }

    public static void tick(GunDefinition definition) {
        // This is stored before the enabled check, so a disabled definition makes advanceFrame
        // pass active=false, which resets the stepper.
        activeDefinition = definition;
        if (definition == null || !definition.recoilSettings().enabled()) {
            RecoilHandler.INSTANCE.clear();
            RecoilCameraHandler.INSTANCE.clear();
            restoreSensitivity();
            return;
        }
        RecoilHandler.INSTANCE.setDefinition(definition);
    }

    public static void advanceFrame(long nowNanos) {
        GunDefinition definition = activeDefinition;
        boolean active = definition != null && definition.recoilSettings().enabled();
        RECOIL_STEPPER.advance(nowNanos, active, GunCameraSystem::fixedRecoilStep);
    }

    private static void fixedRecoilStep() {
        // RecoilHandler runs first because RecoilCameraHandler.update reads its camera speed, so
        // both use the same step's value.
        RecoilHandler.INSTANCE.update(RECOIL_STEP_SECONDS);
        RecoilCameraHandler.INSTANCE.update(RECOIL_STEP_SECONDS);
    }

    public static void applyShake(GunCameraAnimationHandler handler) {
    }

    public static void applyBobbingView(PoseStack poseStack, GunDefinition definition) {
        if (definition == null || !definition.recoilSettings().enabled()) {
            return;
        }
        RecoilCameraHandler.INSTANCE.onBobbingView(poseStack);
    }

    public static void applyModelRecoil(PoseStack poseStack, GunDefinition definition) {
        if (definition == null || !definition.recoilSettings().enabled()) {
            return;
        }
        RecoilHandler.INSTANCE.applyTransformPost(poseStack);
    }

    public static float modelFov(GunDefinition definition, float baseFov) {
        return definition != null && definition.cameraSettings().enabled()
            ? definition.cameraSettings().modelFov()
            : baseFov;
    }

    public static float aimZoom(GunDefinition definition) {
        if (definition == null || !definition.cameraSettings().enabled()) {
            return 1.0f;
        }
        GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        // Canted aim shown while not optic aiming uses the iron-sight zoom, even if a scope or
        // sight zoom is set.
        if (!status.isOpticAiming() && RuntimeGunState.cantedAimVisible()) {
            return ironSightZoom(definition.cameraSettings().aimFovMultiplier());
        }
        if (status.isUsingScope()) {
            return status.scopeRate();
        }
        if (status.sightZoom() > 1.0f) {
            return status.sightZoom();
        }
        return ironSightZoom(definition.cameraSettings().aimFovMultiplier());
    }

    static float ironSightZoom(float multiplier) {
        // A multiplier of 0.5 gives a zoom of 2.0; values of 0, below 0, 1 or above all give 1.0,
        // meaning no zoom.
        return multiplier > 0.0f && multiplier < 1.0f ? 1.0f / multiplier : 1.0f;
    }

    public static float renderedAimProgress(float partialTick) {
        return GunWeaponStatus.INSTANCE.aimingProgress(partialTick);
    }

    public static void updateAimSensitivity(GunDefinition definition) {
        Minecraft minecraft = Minecraft.getInstance();
        GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        float aim = status.opticAimProgress(1.0f);
        // Optic aim progress at or below 0.0001 counts as not aiming and hands sensitivity back to
        // the player.
        if (aim <= 0.0001f || definition == null || !definition.cameraSettings().enabled()) {
            restoreSensitivity();
            return;
        }
        // The base is captured only once, so later calls during the same aim do not mistake the
        // already scaled value for the base.
        if (baseSensitivity == null) {
            baseSensitivity = minecraft.options.sensitivity().get();
        }
        // Smoothstep easing: aim 0.25 gives 0.15625, aim 0.5 gives 0.5, and aim 1 gives 1.
        float smooth = aim * aim * (3.0f - 2.0f * aim);
        // With a scope, sensitivity scales by the inverse of the scope rate, so a rate of 4 gives
        // 0.25.
        float target = status.isUsingScope()
            ? 1.0f / status.scopeRate()
            : definition.cameraSettings().aimSensitivityMultiplier();
        // Base 0.5, smooth 0.5 and target 0.25 give a lerp of 0.625, so the written sensitivity is
        // 0.3125.
        minecraft.options.sensitivity().set(baseSensitivity * Mth.lerp(smooth, 1.0f, target));
    }

    /**
     * Resets recoil state and the stepper but leaves sensitivity alone; restoreSensitivity handles
     * that.
     */
    public static void clear() {
        RecoilHandler.INSTANCE.clear();
        RecoilCameraHandler.INSTANCE.clear();
        RECOIL_STEPPER.reset();
        activeDefinition = null;
    }

    public static float recoilHeat() {
        return RecoilHandler.INSTANCE.recoilHeat();
    }

    public static void cancelModelRecoilForAction() {
        RecoilHandler.INSTANCE.cancelMotionForAction();
    }

    public static void restoreSensitivity() {
        if (baseSensitivity != null) {
            // Clearing the saved value after writing it lets the next aim capture a fresh base.
            Minecraft.getInstance().options.sensitivity().set(baseSensitivity);
            baseSensitivity = null;
        }
    }
}
