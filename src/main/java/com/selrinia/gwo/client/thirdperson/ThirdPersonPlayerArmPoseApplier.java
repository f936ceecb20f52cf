package com.selrinia.gwo.client.thirdperson;

import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Poses a player model's arms for the gun in the main hand, from the definition's
 * third_person_pose right_arm / left_arm rotations and the raise progress of
 * ThirdPersonGunPoseStates. Runs after the model's own animation setup (mixin.HumanoidModelMixin),
 * so it decides the final arm angles.
 * <p>
 * The lowered rotations are offsets on the vanilla pose, so walking swing stays while the gun is
 * carried low; the raised rotations are absolute and follow the head, like vanilla's aiming poses.
 * "right_arm" is the arm holding the gun, mirrored onto the left arm for left-handed players.
 * The per-player easing state is a plain HashMap with no locking, like ThirdPersonGunPoseStates,
 * so every call must come from the client main thread, which both renders and ticks.
 */
public final class ThirdPersonPlayerArmPoseApplier {
    /**
     * Ticks the arms take to ease into the gun pose when a posed gun is drawn, and back out when
     * it is put away; the same 4 ticks arm poses blend over by default.
     */
    private static final float ENGAGE_TICKS = 4.0F;
    /**
     * A clock step longer than this (a player seen again after a while, or a reset tick count) is
     * not eased across; the arms go straight to where they should be.
     */
    private static final float MAX_STEP_TICKS = 20.0F;
    private static final Map<UUID, OwnerPose> OWNERS = new HashMap<>();

    private ThirdPersonPlayerArmPoseApplier() {
    }

    /**
     * ageInTicks is the animation clock handed to the model's setup, tick count plus partial tick.
     * Entities that are not players, and players without a posed gun and not easing out of one,
     * are left exactly as the model set them up.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        // A null model or any non-player is left as vanilla posed it.
        if (model == null || !(entity instanceof Player player)) {
            return;
        }
        UUID ownerId = player.getUUID();
        OwnerPose owner = OWNERS.get(ownerId);
        // This must run before applyTo. It reads the model's vanilla angles, which applyTo then
        // overwrites.
        float[] target = target(model, player, ageInTicks);
        if (target == null && owner == null) {
            return;
        }
        if (owner == null) {
            // Starting lastAge at this frame's clock makes the first step 0, so the weight starts
            // at 0.
            owner = new OwnerPose(ageInTicks);
            OWNERS.put(ownerId, owner);
        }
        // When target is null, the weight falls while the remembered pose is still applied. This
        // lets the arms ease out of the last gun pose.
        owner.advance(ageInTicks, target != null);
        if (target != null) {
            owner.remember(target);
        }
        // An owner that has eased fully out is forgotten, so idle players keep no state. One that
        // has just drawn a gun stays at weight 0 for this frame and eases in from the next.
        if (target == null && owner.weight <= 0.0F) {
            OWNERS.remove(ownerId);
            return;
        }
        // This also runs while easing out with no gun in hand, blending from the remembered pose
        // toward this frame's vanilla angles.
        owner.applyTo(model);
    }

    /**
     * Drops all per-player easing; a player still holding a posed gun eases in again from the
     * vanilla pose.
     */
    public static void clear() {
        // Like apply, this must run on the client main thread, because OWNERS is a plain HashMap.
        OWNERS.clear();
    }

    /**
     * Gun-pose angles for model.rightArm then model.leftArm (x, y, z in radians), or null when the
     * main hand holds no gun with an enabled third-person pose.
     */
    private static float[] target(HumanoidModel<?> model, Player player, float ageInTicks) {
        ItemStack stack = player.getMainHandItem();
        GunDefinition definition = posedDefinition(stack);
        if (definition == null) {
            return null;
        }
        GunDefinition.ThirdPersonPoseSettings settings = definition.thirdPersonPose();
        // The clamp keeps the partial tick in 0..1, even when ageInTicks and tickCount drift
        // apart.
        float partialTick = Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F);
        float progress = Math.clamp(progress(player, stack, partialTick), 0.0F, 1.0F);
        boolean leftHanded = player.getMainArm() == HumanoidArm.LEFT;
        // settings.rightArm() always describes the arm holding the gun. For a left-handed player
        // that arm is model.leftArm.
        float[] gunArm = armAngles(leftHanded ? model.leftArm : model.rightArm, settings.rightArm(),
                progress, leftHanded, model.head);
        float[] supportArm = armAngles(leftHanded ? model.rightArm : model.leftArm, settings.leftArm(),
                progress, leftHanded, model.head);
        // The order goes back to model order, so indices 0..2 are always model.rightArm and 3..5
        // model.leftArm, as OwnerPose.applyTo reads them.
        float[] right = leftHanded ? supportArm : gunArm;
        float[] left = leftHanded ? gunArm : supportArm;
        return new float[]{right[0], right[1], right[2], left[0], left[1], left[2]};
    }

    /**
     * The same gate as ThirdPersonGunPoseStates: an enabled pose on a real gun with a content id.
     */
    private static GunDefinition posedDefinition(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ContentWeaponItem)) {
            return null;
        }
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        return definition != null && definition.thirdPersonPose() != null
                && definition.thirdPersonPose().enabled() ? definition : null;
    }

    /**
     * The same progress the third-person gun is drawn with (ThirdPersonGunRenderState), so arms
     * and gun rise together: the local player also counts its own aim, anyone else only the state
     * kept for their gun.
     */
    private static float progress(Player player, ItemStack stack, float partialTick) {
        UUID ownerId = player.getUUID();
        Player localPlayer = Minecraft.getInstance().player;
        UUID localId = localPlayer == null ? null : localPlayer.getUUID();
        boolean localView = ThirdPersonGunRenderState.isLocalOwner(ownerId, localId);
        // Stack progress is keyed by owner and the stack's identity id, so it does not depend on
        // which player is viewing.
        float stackProgress = ThirdPersonGunPoseStates.progress(ownerId, GunData.identityId(stack), partialTick);
        return ThirdPersonGunRenderState.selectPoseProgress(
                ownerId,
                localId,
                stackProgress,
                localView ? ThirdPersonGunPoseStates.progress(localPlayer, partialTick) : 0.0F,
                localView ? GunWeaponStatus.INSTANCE.aimingProgress(partialTick) : 0.0F
        );
    }

    /**
     * Angles are configured in degrees, X, Y, Z. Mirroring for the left hand flips the Y and Z
     * turns but not the head's, which is the same for both sides.
     */
    private static float[] armAngles(ModelPart arm, GunDefinition.ThirdPersonArmPose pose, float progress,
                                     boolean mirrored, ModelPart head) {
        float[] lowered = pose == null ? null : pose.loweredRotation();
        float[] raised = pose == null ? null : pose.raisedRotation();
        float sign = mirrored ? -1.0F : 1.0F;
        // Lowered angles are added to this frame's vanilla angle. A missing lowered pose therefore
        // gives exactly the vanilla arm.
        float lowX = arm.xRot + radians(lowered, 0);
        float lowY = arm.yRot + sign * radians(lowered, 1);
        float lowZ = arm.zRot + sign * radians(lowered, 2);
        // Raised angles ignore the vanilla arm. For example, raised X -90 with head.xRot 0.2 gives
        // -1.571 + 0.2 = -1.371 rad.
        float highX = radians(raised, 0) + head.xRot;
        float highY = sign * radians(raised, 1) + head.yRot;
        // Z does not follow the head.
        float highZ = sign * radians(raised, 2);
        return new float[]{
                lerp(lowX, highX, progress),
                lerp(lowY, highY, progress),
                lerp(lowZ, highZ, progress)
        };
    }

    /**
     * Missing entries count as zero, so a short array cannot throw.
     */
    private static float radians(float[] degrees, int index) {
        return degrees == null || index >= degrees.length ? 0.0F : (float) Math.toRadians(degrees[index]);
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /**
     * Easing of one player between the vanilla arms and the gun pose. The last gun pose is kept so
     * the arms can ease out of it after the gun has left the hand.
     */
    private static final class OwnerPose {
        private final float[] target = new float[6];
        private float weight;
        private float lastAge;

        private OwnerPose(float ageInTicks) {
            this.lastAge = ageInTicks;
        }

        /**
         * Steps by the model clock, so easing is frame-rate independent, pauses with the game, and
         * a second setup in the same frame (a shadow pass) does not advance it.
         */
        private void advance(float ageInTicks, boolean holding) {
            // At 20 ticks per second and 60 fps one frame is about 0.33 ticks. That adds about
            // 0.083 to the weight, so a full ease takes 4 ticks.
            float step = ageInTicks - lastAge;
            lastAge = ageInTicks;
            // A backwards clock, or a gap of more than 20 ticks, snaps the weight straight to its
            // end value instead of easing.
            if (step < 0.0F || step > MAX_STEP_TICKS) {
                weight = holding ? 1.0F : 0.0F;
                return;
            }
            float delta = step / ENGAGE_TICKS;
            // The clamp keeps the weight in 0..1, so apply() can remove an owner as soon as the
            // weight reaches 0.
            weight = Math.clamp(holding ? weight + delta : weight - delta, 0.0F, 1.0F);
        }

        private void remember(float[] angles) {
            // The angles are copied into this owner's own array, so the pose survives after the
            // gun leaves the hand.
            System.arraycopy(angles, 0, target, 0, target.length);
        }

        private void applyTo(HumanoidModel<?> model) {
            apply(model.rightArm, target[0], target[1], target[2], weight);
            apply(model.leftArm, target[3], target[4], target[5], weight);
        }

        private static void apply(ModelPart arm, float x, float y, float z, float weight) {
            // A weight of 1 gives exactly the gun pose, and 0 leaves the vanilla angle untouched.
            arm.xRot = lerp(arm.xRot, x, weight);
            arm.yRot = lerp(arm.yRot, y, weight);
            arm.zRot = lerp(arm.zRot, z, weight);
        }
    }
}
