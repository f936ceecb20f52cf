/*
 * Computes procedural first-person gun motion and applies it to a PoseStack. The motion covers
 * idle breathing, walk bob, landing and strafe inertia, the equip drop, a sprint pose and
 * mouse-driven sway. clientTick advances the inertia spring once per game tick, and update
 * measures real frame time to derive the scale factors and sway target. Each render calls applyPre
 * and then applyPost. applyPre clears every accumulator, applies the "pre" offsets immediately and
 * fills "post" offsets, which finalApplyPost applies and then zeroes, so the post values are
 * consumed by whichever call applies them first.
 */
package com.selrinia.gwo.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class GlobalGunAnimationHandler {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final GlobalGunAnimationHandler INSTANCE = new GlobalGunAnimationHandler();

    /**
     * Static helpers, so their state is shared across every use of the handler.
     */
    private static final MovingInertialHandler MOVING_INERTIAL_HANDLER = new MovingInertialHandler();
    private static final WeaponSwayController WEAPON_SWAY = new WeaponSwayController();
    private static final float PI = (float) Math.PI;
    /**
     * Multiplier for the pre and post offsets; walk bob uses WALK_TRANSLATION_SCALE instead.
     */
    private static final float VIEW_TRANSLATION_SCALE = 0.075F;
    private static final float WALK_TRANSLATION_SCALE = 0.18F;
    /**
     * Pivot point for the sway and movement-roll rotations; the pose is translated here, rotated,
     * then translated back.
     */
    private static final float WEAPON_SWAY_PIVOT_Y = -0.1F;
    private static final float WEAPON_SWAY_PIVOT_Z = -0.48F;

    /**
     * Recoil- and sprint-damped multiplier for walk bob, recomputed each update.
     */
    private float globalScale = 1.0F;
    /**
     * Seconds of idle-cycle time, wrapped back to zero once past 8.377581.
     */
    private float idleTime;
    private float idleScale = 1.0F;
    private float moveInertialScale = 1.0F;
    private long lastUpdateNanos;

    /**
     * "Pre" accumulators, applied in finalApplyPre before weapon sway and cleared by
     * resetAccumulated each frame.
     */
    private float rxPre;
    private float ryPre;
    private float rzPre;
    private float txPre;
    private float tyPre;
    private float tzPre;
    private float walkTxPre;
    private float walkTyPre;

    /**
     * "Post" accumulators, zeroed by finalApplyPost after being applied.
     */
    private float rxPost;
    private float ryPost;
    private float rzPost;
    private float txPost;
    private float tyPost;
    private float tzPost;
    private float modelRollPost;
    private float cantedMovementBlend;
    private float movementRollPre;

    /**
     * NaN means no sprint phase anchor yet; calcSprinting sets it on the first sprinting frame.
     */
    private float sprintingStartSwing = Float.NaN;

    private GlobalGunAnimationHandler() {
    }

    public void clientTick(LocalPlayer player) {
        if (player == null) {
            return;
        }
        // handle must run before the step so the spring sees this tick's acceleration.
        MOVING_INERTIAL_HANDLER.handle(player);
        MOVING_INERTIAL_HANDLER.tick60HzEquivalent();
    }

    public void update(float partialTick, LocalPlayer player, GunDefinition definition, String weaponIdentity) {
        long now = System.nanoTime();
        // The first call seeds the timestamp 1 ms back, so the first delta is 0.001 s instead of
        // the whole time since startup.
        if (lastUpdateNanos == 0L) {
            lastUpdateNanos = now - 1000000L;
        }
        // Nanoseconds to seconds, e.g. 16,666,667 ns gives about 0.0167 s.
        float delta = (now - lastUpdateNanos) / 1_000_000_000.0F;
        lastUpdateNanos = now;

        idleTime += delta;
        if (idleTime > 8.377581F) {
            idleTime = 0.0F;
        }

        // Damps motion just after a shot: 0.05 s gives 0.25, 0.1 s gives 0.5, and 0.2 s or more
        // gives 1.
        globalScale = Mth.clamp(GunWeaponStatus.INSTANCE.secondsFromLastShoot() * 5.0f, 0.25f, 1f);
        if (player != null && player.isSprinting()) {
            globalScale *= 1.2f;
        }
        // The copies are taken before the sprint-progress factor, so inertia and idle keep the
        // sprint boost while only walk bob fades out during sprint.
        moveInertialScale = globalScale;
        idleScale = globalScale;
        globalScale *= (1.0f - GunSprintingHandler.INSTANCE.progress(partialTick));
        if (player != null && definition != null) {
            // Sway follows whichever is further along, normal aim or canted aim.
            WEAPON_SWAY.update(
                    delta,
                    player.getViewYRot(partialTick),
                    player.getViewXRot(partialTick),
                    Math.max(GunWeaponStatus.INSTANCE.aimingProgress(partialTick),
                            RuntimeGunState.cantedAimProgress(partialTick)),
                    definition.weaponSwaySettings(),
                    weaponIdentity
            );
        } else {
            WEAPON_SWAY.reset();
        }
    }

    public void resetWeaponSway() {
        WEAPON_SWAY.reset();
    }

    public void applyPre(PoseStack poseStack, float partialTick, LocalPlayer player, boolean aiming) {
        // The calc methods add with +=, so the accumulators must be cleared first;
        // cantedMovementBlend must be set before calcMoveInertial and calcMoveBob read it.
        resetAccumulated();
        float aimingProgress = GunWeaponStatus.INSTANCE.aimingProgress(partialTick);
        cantedMovementBlend = CantedMovementProfile.blend(RuntimeGunState.cantedAimProgress(partialTick));
        calcIdle(aimingProgress);
        calcMoveInertial(partialTick);
        calcMoveBob(partialTick, player);
        calcEquipTranslate(partialTick);
        finalApplyPre(poseStack, aimingProgress, aiming);
        applyWeaponSway(poseStack);
    }

    public void applyPost(
            PoseStack poseStack,
            float partialTick,
            LocalPlayer player,
            boolean aiming,
            GunDefinition definition,
            float translationCompensation
    ) {
        // Procedural sprint motion runs only when no "sprint" animation channel exists.
        if (RuntimeGunClient.INSTANCE.animations().channel("sprint") == null) {
            calcSprinting(partialTick, player, definition);
        }
        float aimingProgress = GunWeaponStatus.INSTANCE.aimingProgress(partialTick);
        // Rotation and translation both fade to zero at full aim; at exactly full aim
        // finalApplyPost returns early, and the next applyPre clears the leftovers.
        finalApplyPost(poseStack, 1.0f - aimingProgress, 1.0f - aimingProgress, translationCompensation);
    }

    private void applyWeaponSway(PoseStack poseStack) {
        poseStack.translate(
                WEAPON_SWAY.locationX(),
                WEAPON_SWAY.locationY(),
                WEAPON_SWAY.locationZ()
        );
        // Rotates about the pivot: translate to it, rotate, translate back.
        poseStack.translate(0.0f, WEAPON_SWAY_PIVOT_Y, WEAPON_SWAY_PIVOT_Z);
        poseStack.mulPose(new Quaternionf().rotateXYZ(
                WEAPON_SWAY.pitchOffset(),
                WEAPON_SWAY.yawOffset(),
                WEAPON_SWAY.rollOffset()
        ));
        poseStack.translate(0.0f, -WEAPON_SWAY_PIVOT_Y, -WEAPON_SWAY_PIVOT_Z);
    }

    private void calcEquipTranslate(float partialTick) {
        // Skipped while a "hand_action" channel is present.
        if (GunAnimationHandler.INSTANCE.channel("hand_action") != null) {
            return;
        }
        float equipProgress = GunDrawHolsterHandler.INSTANCE.equipProgress(partialTick);
        float trans = 1F - equipProgress;
        // Quadratic drop: at equip progress 0, tyPre falls by 2 (0.15 units after the 0.075
        // scale); at 0.5 it falls by 0.5.
        tyPre -= trans * trans * 2;
    }

    private void calcMoveInertial(float partialTick) {

        // Squaring strengthens the damping: a globalScale of 0.5 gives 0.25.
        float inertiaScale = moveInertialScale * moveInertialScale;
        tyPre -= MOVING_INERTIAL_HANDLER.getYOffset(partialTick) * inertiaScale * 0.5F
                * CantedMovementProfile.verticalScale(cantedMovementBlend);
        // Roll weight runs from 0.35 up to 0.9; at inertiaScale 0.25 it is 0.4875.
        addMovementRoll(-MOVING_INERTIAL_HANDLER.getXOffset(partialTick) * (0.35F + inertiaScale * 0.55F));
    }

    private void calcSprinting(float partialTick, LocalPlayer player, GunDefinition definition) {
        float progress = GunSprintingHandler.INSTANCE.progress(partialTick);
        if (player == null || progress <= 0.0F) {
            // Clearing the anchor makes the next sprint restart its swing phase.
            sprintingStartSwing = Float.NaN;
            return;
        }

        GunDefinition.DisplayTransform sprintingTransform = definition == null ? null : definition.sprintingTransform();
        // Built-in translation and rotation (degrees) when the definition has no sprinting
        // transform.
        float[] translation = sprintingTransform == null
                ? new float[]{-0.16F, -0.12F, 0.20F}
                : sprintingTransform.translation();
        float[] rotation = sprintingTransform == null
                ? new float[]{-11.459F, 31.513F, 20.054F}
                : sprintingTransform.rotation();

        // Smoothstep and ease-in curves: at progress 0.5 they give 0.5 and 0.25, so each axis
        // reaches its target at a different pace.
        float smooth = progress * progress * (3.0F - 2.0F * progress);
        float easeIn = progress * progress;
        txPost += Mth.lerp(smooth, 0.00f, translation[0]);
        tyPost += Mth.lerp(easeIn, 0.00f, translation[1]);
        tzPost += Mth.lerp(easeIn, 0.00f, translation[2]);
        rxPost += Mth.lerp(smooth, 0.00f, (float) Math.toRadians(rotation[0]));
        ryPost += Mth.lerp(easeIn, 0.00f, (float) Math.toRadians(rotation[1]));
        rzPost += Mth.lerp(progress, 0.00f, (float) Math.toRadians(rotation[2]));
        // The per-tick walk increment is capped at 0.25 before interpolating with partialTick.
        float walkSwing = Math.min(player.walkDist - player.walkDistO, 0.25f);
        float walkDist = -(player.walkDist + walkSwing * partialTick) * PI;
        // Anchoring the phase makes walkDist exactly -PI on the first sprint frame, so the swing
        // starts at sin = 0.
        if (Float.isNaN(sprintingStartSwing)) {
            sprintingStartSwing = walkDist + PI;
        }
        walkDist -= sprintingStartSwing;
        // Bob amplitude grows with sprint progress, tripled.
        float bob = Mth.lerp(partialTick, player.oBob, player.bob) * progress * 3.0f;
        float sin = Mth.sin(walkDist) * bob;
        float cos = Mth.cos(walkDist) * bob;
        rxPost -= Math.abs(cos) * 0.5f;
        rxPost += (Mth.sin(walkDist * 2f)) * 0.15f * bob;
        ryPost -= sin * 0.5f;
        tyPost -= Math.abs(Mth.cos(walkDist - 0.10995574F * Math.max(bob, 1f)) * bob);
        tyPost += 0.30f * bob;
        txPost += sin * 1.25f;
    }

    private void calcIdle(float aimingProgress) {
        // Three idle frequencies relative to idleTime: 1.5, 0.75 and 0.75.
        float idle = idleTime * 1.5f;
        // Full aim leaves a quarter of the idle motion.
        float aimFactor = 1.0F - aimingProgress * 0.75F;
        float sin = Mth.sin(idle);
        float cos = Mth.cos(idle * 0.5f);
        rxPre += Mth.sin(idleTime * 0.75f) * 0.005f * idleScale * aimFactor;
        // This yaw goes to the post set, so it is applied with the post rotations.
        ryPost += cos * 0.009f * idleScale * aimFactor;
        txPre -= cos * 0.005f * idleScale * aimFactor;
        tyPre += sin * 0.011f * idleScale * aimFactor;
        tzPre += sin * 0.0015f * idleScale * aimFactor;
    }

    private void calcMoveBob(float partialTick, LocalPlayer player) {
        if (player == null) {
            return;
        }
        // Same walk phase as calcSprinting, without the sprint anchor.
        float walkSwing = Math.min(player.walkDist - player.walkDistO, 0.25f);
        float walkDist = -(player.walkDist + walkSwing * partialTick) * PI;
        // globalScale is zero at full sprint, so this bob vanishes as sprint bob takes over.
        float bob = Mth.lerp(partialTick, player.oBob, player.bob) * globalScale;
        walkTxPre += bob * Mth.sin(walkDist) * 0.07f * CantedMovementProfile.horizontalScale(cantedMovementBlend); //amplitude in X axe
        walkTyPre -= bob * (0.5f - Math.abs((Mth.cos(walkDist - PI * 0.1f)))) * 0.35f
                * CantedMovementProfile.verticalScale(cantedMovementBlend);
        tzPost += (bob * Math.abs(Mth.sin(walkDist - PI * 0.013f)) * 0.014f + bob * 0.18f)
                * CantedMovementProfile.rotationScale(cantedMovementBlend);
        rxPost += (Math.abs(Mth.cos(walkDist - PI * 0.02f * bob)) - Mth.clamp(-walkDist * bob, 0f, 0.3f)) * bob * 0.175f
                * CantedMovementProfile.rotationScale(cantedMovementBlend);
        // The roll runs at twice the step frequency; the sine term is clamped to ±1 after its 1.1
        // gain.
        addMovementRoll(-Mth.clamp(Mth.sin(walkDist * 2) * 1.1f, -1f, 1f) * bob * 0.06f);
    }

    private void addMovementRoll(float roll) {
        // At canted blend 0 the roll stays entirely on the model; at 1 none is left there and
        // CantedMovementProfile decides the view share.
        modelRollPost += roll * (1.0F - cantedMovementBlend);
        movementRollPre += CantedMovementProfile.viewRoll(roll, cantedMovementBlend);
    }

    private void finalApplyPre(PoseStack poseStack, float aimingProgress, boolean aiming) {
        // At full aim, translations drop to 35% and yaw and roll to 65%; rxPre is not scaled.
        float translateAimScale = 1.0f - aimingProgress * 0.65f;
        float rotateAimScale = 1.0f - aimingProgress * 0.35f;
        poseStack.translate(
                txPre * translateAimScale * VIEW_TRANSLATION_SCALE
                        + walkTxPre * translateAimScale * WALK_TRANSLATION_SCALE,
                tyPre * translateAimScale * VIEW_TRANSLATION_SCALE
                        + walkTyPre * translateAimScale * WALK_TRANSLATION_SCALE,
                tzPre * translateAimScale * VIEW_TRANSLATION_SCALE
        );
        poseStack.mulPose(new Quaternionf().rotateXYZ(rxPre, ryPre * rotateAimScale, rzPre * rotateAimScale));
        if (movementRollPre != 0.0F) {
            poseStack.translate(0.0F, WEAPON_SWAY_PIVOT_Y, WEAPON_SWAY_PIVOT_Z);
            poseStack.mulPose(new Quaternionf().rotateZ(movementRollPre));
            poseStack.translate(0.0F, -WEAPON_SWAY_PIVOT_Y, -WEAPON_SWAY_PIVOT_Z);
        }
        // While aiming, post rotations are applied here, weighted by aim progress, with zero
        // translation; this also clears them before applyPost.
        if (aiming) {
            finalApplyPost(poseStack, aimingProgress, 0f, 1f);
        }
    }

    private void finalApplyPost(PoseStack poseStack, float rScale, float tScale, float translationCompensation) {
        // Both scales near zero means nothing to apply, and the accumulators are left for
        // resetAccumulated.
        if (rScale < 1e-5f && tScale < 1e-5f) {
            return;
        }
        float aiming = 1.0f - rScale;
        // With rScale 0.5, aiming is 0.5 and rotScale is 0.85 × 0.5 = 0.425; roll uses the square,
        // about 0.18.
        float rotScale = (1.0f - aiming * 0.3f) * rScale;
        poseStack.translate(
                txPost * tScale * VIEW_TRANSLATION_SCALE * translationCompensation,
                tyPost * tScale * VIEW_TRANSLATION_SCALE * translationCompensation,
                tzPost * tScale * VIEW_TRANSLATION_SCALE * translationCompensation
        );
        poseStack.mulPose(new Quaternionf().rotateXYZ(
                rxPost * rotScale,
                ryPost * rotScale,
                rzPost * rotScale * rotScale
        ));
        if (modelRollPost != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotateXYZ(modelRollPost * rotScale * rotScale, 0.0F, 0.0F));
        }
        //clear part
        rxPost = ryPost = rzPost = 0;
        tzPost = tyPost = txPost = 0;
        modelRollPost = 0.0F;
    }

    /**
     * cantedMovementBlend is not cleared because applyPre recomputes it every frame.
     */
    private void resetAccumulated() {
        rxPre = ryPre = rzPre = 0;
        txPre = tyPre = tzPre = 0;
        movementRollPre = 0.0F;
        walkTyPre = walkTxPre = 0;
        rxPost = ryPost = rzPost = 0;
        txPost = tyPost = tzPost = 0;
        modelRollPost = 0.0F;
    }

    //Inertial handling
    private static final class MovingInertialHandler {
        /**
         * A damped spring turns per-tick changes in vertical and sideways speed into offsets; the
         * raw offsets are multiplied by this scale when read.
         */
        private static final float OFFSET_SCALE = 0.2f;
        private static final float MAX_OFFSET = 0.5f;
        private static final float MIN_OFFSET = -0.3f;
        /**
         * Speeds from the previous tick, used to derive acceleration.
         */
        private float lastPlayerYSpeed;
        private float lastPlayerXSpeed;
        private float yAcceleration;
        private float xAcceleration;
        private float yVelocity;
        private float xVelocity;
        private float yOffset;
        private float xOffset;
        private float previousYOffset;
        private float previousXOffset;
        /**
         * The spring steps only after a nonzero acceleration and stops once every value settles.
         */
        private boolean working;

        private float getYOffset(float partialTick) {
            // Interpolates between ticks, then scales; e.g. a yOffset of 3 gives 0.6, which is
            // clamped to 0.5.
            float offset = Mth.lerp(Mth.clamp(partialTick, 0, 1), previousYOffset, yOffset) * OFFSET_SCALE;
            // Negative offsets are reduced to 80% before clamping to [-0.3, 0.5].
            if (offset < 0) {
                offset *= 0.8f;
            }
            return Mth.clamp(offset, MIN_OFFSET, MAX_OFFSET);
        }

        private float getXOffset(float partialTick) {
            float offset = Mth.lerp(Mth.clamp(partialTick, 0, 1), previousXOffset, xOffset) * OFFSET_SCALE;
            return Mth.clamp(offset, MIN_OFFSET, MAX_OFFSET);
        }

        private void handle(LocalPlayer player) {
            float ySpeed = (float) (player.getY() - player.yOld);
            float xSpeed = sidewaysSpeed(player);
            yAcceleration = ySpeed - lastPlayerYSpeed;
            xAcceleration = xSpeed - lastPlayerXSpeed;
            // Speed decreases count half as much as increases.
            if (yAcceleration < 0) {
                yAcceleration *= 0.5f;
            }
            if (yAcceleration != 0 || xAcceleration != 0) {
                working = true;
            }
            lastPlayerYSpeed = ySpeed;
            lastPlayerXSpeed = xSpeed;
        }

        private static float sidewaysSpeed(LocalPlayer player) {
            Vec3 motion = player.getDeltaMovement();
            float yaw = player.getYRot();
            // (cos yaw, sin yaw) is perpendicular to the facing vector (-sin yaw, cos yaw), so
            // this measures sideways motion only.
            float sideX = (float) Math.cos(Math.toRadians(yaw));
            float sideZ = (float) Math.sin(Math.toRadians(yaw));
            return (float) (motion.x * sideX + motion.z * sideZ);
        }

        private void tick60HzEquivalent() {
            // Offsets are saved for interpolation before three steps, which approximates 60 Hz
            // from a 20 Hz tick.
            previousXOffset = xOffset;
            previousYOffset = yOffset;
            step();
            step();
            step();
        }

        private void step() {
            if (!working) {
                return;
            }
            // Acceleration persists until the next handle call, so it is added in each of the
            // three steps.
            xVelocity += xAcceleration * 0.6f;
            yVelocity += yAcceleration * 0.7f;
            yOffset += yVelocity * 0.15f;
            xOffset += xVelocity * 0.12f;
            // A restoring force pulls each offset to zero; the velocity multipliers, 0.7 vertical
            // and 0.85 sideways, damp it.
            yVelocity -= yOffset * 0.12f;
            xVelocity -= xOffset * 0.12f;
            yVelocity *= 0.7f;
            xVelocity *= 0.85f;
            // Once all six values fall under 1e-5, they snap to zero and the spring sleeps.
            if (Math.abs(yVelocity) < 0.00001f && Math.abs(yOffset) < 0.00001f && Math.abs(yAcceleration) < 0.00001f
                    && Math.abs(xVelocity) < 0.00001f && Math.abs(xOffset) < 0.00001f && Math.abs(xAcceleration) < 0.00001f) {
                yVelocity = 0;
                yOffset = 0;
                yAcceleration = 0;
                xVelocity = 0;
                xOffset = 0;
                xAcceleration = 0;
                working = false;
            }
        }
    }
}
