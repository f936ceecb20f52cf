package com.selrinia.gwo.client.arm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.RuntimeArmPoseOverride;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Records and draws the local player's first-person arms from a gun's arm rig. The arms hang from
 * holder bones of the gun (LEFT_ARM / RIGHT_ARM by default) and are drawn with the player's own
 * skin, slim or wide.
 * <p>
 * A holder is resolved per arm, in this order: a runtime arm command (arm_pose, c_left_arm,
 * c_right_arm), the definition's arm pose for the running action, the module the arm holds, and
 * finally the definition's holder bone. A change of holder blends over the ticks of the pose that
 * is entered or left, whichever is longer.
 */
public final class FirstPersonPlayerArmRenderer {
    /**
     * Module states naming the bone of an installed module that a hand holds, for example a
     * foregrip that takes the left hand.
     */
    private static final String LEFT_HOLDER_STATE = "left_holder_bone";
    private static final String RIGHT_HOLDER_STATE = "right_holder_bone";
    /**
     * Root-node states naming the installed node each hand holds; the root node itself means "the
     * gun's own holder".
     */
    private static final String LEFT_HOLD_NODE_STATE = "left_arm_hold";
    private static final String RIGHT_HOLD_NODE_STATE = "right_arm_hold";
    /**
     * Blend used when a hand moves onto or off a module, the same default the arm pose parser
     * gives blend_ticks.
     */
    private static final float MODULE_BLEND_TICKS = 4.0F;
    /**
     * At 20 ticks per second, the 4-tick module blend lasts 0.2 s.
     */
    private static final float SECONDS_PER_TICK = 0.05F;
    /**
     * Blend state per render state. The key is held weakly, so a dropped render graph takes its
     * blend state with it. Render thread only.
     */
    private static final Map<FirstPersonArmRenderState, ArmBlend> BLENDS = new WeakHashMap<>();

    private FirstPersonPlayerArmRenderer() {
    }

    /**
     * Resolves the model, marker and bone matrices of a gun, all in the gun model's space.
     */
    @FunctionalInterface
    public interface MarkerResolver {
        Matrix4f resolve(String boneName, String preferredNodeId, boolean markerSpace);
    }

    /**
     * Holder bones declared by installed modules through left_holder_bone / right_holder_bone. A
     * side is null when no module declares it; when several do, the last unit in tree order wins.
     */
    public record HolderOverride(ModuleHolder left, ModuleHolder right) {
        public static final HolderOverride EMPTY = new HolderOverride(null, null);

        ModuleHolder side(boolean rightArm) {
            return rightArm ? right : left;
        }
    }

    public record ModuleHolder(String nodeId, String boneName) {
    }

    /**
     * Reads only the module tree's structure, so the result can be cached per definition and
     * snapshot signature. The root unit is the gun itself and never counts as a holder module.
     */
    public static HolderOverride resolveModuleHolderOverride(GunDefinition definition,
                                                             ClientModuleTreeCache.Snapshot snapshot) {
        if (definition == null || definition.moduleTree() == null || snapshot == null) {
            return HolderOverride.EMPTY;
        }
        Map<String, GunDefinition.ModuleDefinition> modules = definition.moduleTree().modules();
        ModuleHolder left = null;
        ModuleHolder right = null;
        for (ModuleTree.Unit unit : snapshot.units()) {
            // The root unit is the gun itself, so its states never make it a holder module.
            if (unit == null || blank(unit.nodeId()) || unit.nodeId().equals(snapshot.rootNodeId())) {
                continue;
            }
            GunDefinition.ModuleDefinition module = modules.get(unit.moduleId());
            if (module == null || module.states() == null) {
                continue;
            }
            String leftBone = module.states().get(LEFT_HOLDER_STATE);
            String rightBone = module.states().get(RIGHT_HOLDER_STATE);
            // Each later unit overwrites the earlier one, so the last unit in tree order wins.
            if (!blank(leftBone)) left = new ModuleHolder(unit.nodeId(), leftBone);
            if (!blank(rightBone)) right = new ModuleHolder(unit.nodeId(), rightBone);
        }
        // When no module declares either side, the shared EMPTY instance is returned.
        return left == null && right == null ? HolderOverride.EMPTY : new HolderOverride(left, right);
    }

    /**
     * Fills the state for this frame. Returns whether at least one arm was recorded; when none is,
     * the state is left without an arm model, so nothing of the previous frame is drawn.
     */
    public static boolean record(FirstPersonArmRenderState state,
                                 ItemStack stack,
                                 GunDefinition definition,
                                 GltfModelCache.BakedGltfModel model,
                                 GunAnimationCache.AnimationSet animationSet,
                                 RuntimeAnimationSnapshot animationSnapshot,
                                 PoseUpdate poseUpdate,
                                 JmeBonePoseSampler sampler,
                                 ItemDisplayContext displayContext,
                                 ClientModuleTreeCache.Snapshot moduleSnapshot,
                                 HolderOverride holderOverride,
                                 MarkerResolver markerResolver) {
        if (state == null) return false;
        // Arms belong to the first-person view only; previews and world items never draw them.
        if (definition == null || model == null || model.isEmpty() || sampler == null
                || !GunDisplayContext.isFirstPerson(displayContext)
                || definition.armSettings() == null || !definition.armSettings().enabled()) {
            return hide(state);
        }
        GunDefinition.ArmSettings arms = definition.armSettings();
        // Without its own model, the arms section describes arms stored in the gun's file.
        boolean embedded = arms.model() == null;
        GltfModelCache.BakedGltfModel armModel = armModel(definition);
        LocalSkin skin = localSkin();
        if (armModel == null || skin == null) {
            return hide(state);
        }
        BufferedPlayerArmModel rig = BufferedPlayerArmModel.get(armModel);
        // A rig with neither arm gives nothing to draw, so the state is cleared rather than left
        // with the previous frame's arms.
        if (!rig.has(false) && !rig.has(true)) {
            return hide(state);
        }
        state.begin(skin.texture(), rig, skin.slim());

        ArmContext context = new ArmContext(stack, definition, arms, animationSet, animationSnapshot, poseUpdate,
                sampler, moduleSnapshot, holderOverride == null ? HolderOverride.EMPTY : holderOverride,
                markerResolver);
        // Blend state is created on first use and then kept while the render state is alive.
        ArmBlend blend = BLENDS.computeIfAbsent(state, ignored -> new ArmBlend());
        // Both arms share one timestamp, so their fades advance by the same step.
        long now = System.nanoTime();
        boolean recorded = false;
        // Side 0 is the left arm and side 1 is the right arm.
        for (int side = 0; side < 2; side++) {
            boolean rightArm = side == 1;
            SideBlend sideBlend = blend.side(rightArm);
            if (!rig.has(rightArm)) {
                // Clearing the fade stops a rig that regains this arm from fading in out of a pose
                // drawn long ago.
                sideBlend.reset();
                continue;
            }
            String baseHolder = rightArm ? arms.rightHolderBone() : arms.leftHolderBone();
            // For an arm rig embedded in the gun file, the gun's own holder bind is the bind the
            // arm parts were placed around. A separate rig is attached through its own holder
            // joint instead, so one rig can serve guns of any shape.
            Matrix4f sourceHolderBind = embedded ? rootBind(sampler, baseHolder) : null;
            Holder holder = holder(context, rightArm);
            Matrix4f holderPose = holderPose(context, holder, baseHolder);
            // A holder that cannot be resolved this frame falls back to the gun's own holder bone.
            // If that bone is missing too, the arm is hidden below and its fade is cleared.
            if (holderPose == null && !holder.isBase(baseHolder)) {
                holder = Holder.base(baseHolder);
                holderPose = holderPose(context, holder, baseHolder);
            }
            if (holderPose == null) {
                sideBlend.reset();
                continue;
            }
            // New matrices are made each frame because the fade overwrites them in place.
            Matrix4f pose = rig.pose(rightArm, skin.slim(), holderPose, sourceHolderBind, new Matrix4f());
            Matrix4f layerPose = rig.layerPose(rightArm, skin.slim(), holderPose, sourceHolderBind, new Matrix4f());
            sideBlend.apply(holder, pose, layerPose, now);
            state.record(rightArm, pose, layerPose);
            recorded = true;
        }
        if (!recorded) {
            return hide(state);
        }
        return true;
    }

    /**
     * Records both arms of an arm rig hanging from already resolved holder matrices, for
     * animations that are not a gun's (the armor plate). A null holder pose leaves that arm
     * hidden; a null bind attaches the arm through the rig's own holder joint.
     */
    public static boolean recordArms(FirstPersonArmRenderState state,
                                     GltfModelCache.BakedGltfModel armModel,
                                     Matrix4f leftHolderPose,
                                     Matrix4f leftHolderBind,
                                     Matrix4f rightHolderPose,
                                     Matrix4f rightHolderBind) {
        if (state == null) return false;
        LocalSkin skin = localSkin();
        if (armModel == null || armModel.isEmpty() || skin == null) {
            return hide(state);
        }
        BufferedPlayerArmModel rig = BufferedPlayerArmModel.get(armModel);
        state.begin(skin.texture(), rig, skin.slim());
        boolean recorded = false;
        for (int side = 0; side < 2; side++) {
            boolean rightArm = side == 1;
            Matrix4f holderPose = rightArm ? rightHolderPose : leftHolderPose;
            Matrix4f holderBind = rightArm ? rightHolderBind : leftHolderBind;
            if (holderPose == null || !rig.has(rightArm)) continue;
            state.record(rightArm,
                    rig.pose(rightArm, skin.slim(), holderPose, holderBind, new Matrix4f()),
                    rig.layerPose(rightArm, skin.slim(), holderPose, holderBind, new Matrix4f()));
            recorded = true;
        }
        // hide always returns false, so the result is false exactly when no arm was recorded, and
        // hide runs only then. Unlike record, this path never fades.
        return recorded || hide(state);
    }

    /**
     * Draws what record() left in the state, in the space of the pose stack's top, which must be
     * the gun model's root. The arms go through the buffered glTF renderer, which draws directly,
     * so the buffer source and overlay are not used.
     */
    public static void renderRecorded(FirstPersonArmRenderState state,
                                      PoseStack poseStack,
                                      MultiBufferSource buffers,
                                      int light,
                                      int overlay) {
        if (state == null || poseStack == null) return;
        BufferedPlayerArmModel armModel = state.armModel();
        ResourceLocation texture = state.texture();
        // With neither arm visible there is nothing to draw, even when a model is set.
        if (armModel == null || texture == null || (!state.left().visible() && !state.right().visible())) {
            return;
        }
        armModel.render(texture, state.left(), state.right(), poseStack, light);
    }

    /**
     * The rig comes from the arms section's model when it names one. Without it, a gun marked
     * first_person_arms carries the arms in its own file; the gun itself is loaded with those
     * meshes filtered out, so the unfiltered load of the same file serves as the rig. Loading is
     * never waited for: a rig that is not ready yet is simply not drawn this frame.
     */
    private static GltfModelCache.BakedGltfModel armModel(GunDefinition definition) {
        ResourceLocation location = definition.armSettings().model();
        if (location == null) {
            // A gun without its own arm model and not marked first_person_arms has no rig.
            location = definition.firstPersonArms() ? definition.gltfModel() : null;
        }
        if (location == null) return null;
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(location);
        return model == null || model.isEmpty() ? null : model;
    }

    /**
     * Clears the arm model so neither arm is drawn, and always returns false for the caller to
     * pass on.
     */
    private static boolean hide(FirstPersonArmRenderState state) {
        // Calls begin only when something is left to clear, so hiding an already empty state does
        // no work.
        if (state.armModel() != null || state.left().visible() || state.right().visible()) {
            state.begin(null, null, false);
        }
        ArmBlend blend = BLENDS.get(state);
        if (blend != null) {
            blend.left.reset();
            blend.right.reset();
        }
        return false;
    }

    private static Holder holder(ArmContext context, boolean rightArm) {
        String baseHolder = rightArm ? context.arms.rightHolderBone() : context.arms.leftHolderBone();
        // An animation command outranks everything, since it was placed on the timeline to move
        // the hand right now.
        RuntimeArmPoseOverride.OverridePose command = rightArm
                ? RuntimeArmPoseOverride.right() : RuntimeArmPoseOverride.left();
        if (command != null && !blank(command.holderBone())) {
            // A command attaches to a gun bone by name, with no node. A bone only a module carries
            // is still found through the marker resolver.
            return Holder.attach(command.holderBone(), null, command.blendTicks());
        }
        RuntimeAnimationSnapshot.ActionLayer action = runningAction(context);
        GunDefinition.ArmPose actionPose = action == null ? null : armPose(context.arms, action);
        if (actionPose != null) {
            String follow = rightArm ? actionPose.rightActionFollowBone() : actionPose.leftActionFollowBone();
            String hold = rightArm ? actionPose.rightHolderBone() : actionPose.leftHolderBone();
            // A follow bone wins over a holder bone when an arm pose declares both.
            if (!blank(follow)) return Holder.follow(follow, actionPose.blendTicks());
            if (!blank(hold)) return Holder.attach(hold, null, actionPose.blendTicks());
        }
        // A hand on a module lets go while the action moves the gun's own holder, so authored
        // reload or inspect motion of the hand is not pinned to the grip.
        if (action == null || !animatesHolder(context.animationSet, action, baseHolder)) {
            ModuleHolder module = moduleHolder(context, rightArm, baseHolder);
            if (module != null) {
                return Holder.attach(module.boneName(), module.nodeId(), MODULE_BLEND_TICKS);
            }
        }
        return Holder.base(baseHolder);
    }

    /**
     * The node chosen in the root's left_arm_hold / right_arm_hold wins over the modules' own
     * declarations. Such a node holds the hand at its module's declared holder bone, or at a bone
     * named like the gun's holder.
     */
    private static ModuleHolder moduleHolder(ArmContext context, boolean rightArm, String baseHolder) {
        String chosenNode = chosenHoldNode(context, rightArm);
        if (chosenNode != null) {
            ModuleTree.Unit unit = context.moduleSnapshot.unit(chosenNode);
            GunDefinition.ModuleDefinition module = unit == null || context.definition.moduleTree() == null
                    ? null : context.definition.moduleTree().modules().get(unit.moduleId());
            String bone = module == null || module.states() == null
                    ? null : module.states().get(rightArm ? RIGHT_HOLDER_STATE : LEFT_HOLDER_STATE);
            // The chosen node holds the hand even when its module declares no holder bone. In that
            // case a bone with the gun holder's name is looked up on that node.
            return new ModuleHolder(chosenNode, blank(bone) ? baseHolder : bone);
        }
        return context.holderOverride.side(rightArm);
    }

    /**
     * Reads the root state straight from the stack's live data without copying it. Only an
     * installed node other than the root counts.
     */
    private static String chosenHoldNode(ArmContext context, boolean rightArm) {
        if (context.stack == null || context.stack.isEmpty() || context.moduleSnapshot == null) return null;
        String rootNodeId = context.moduleSnapshot.rootNodeId();
        if (blank(rootNodeId)) return null;
        String nodeId = context.stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe()
                .getCompound("gwo_states")
                .getCompound(rootNodeId)
                .getString(rightArm ? RIGHT_HOLD_NODE_STATE : LEFT_HOLD_NODE_STATE);
        // The chosen node must be installed in the current snapshot. A stale id left in the
        // stack's data is ignored.
        if (blank(nodeId) || nodeId.equals(rootNodeId) || context.moduleSnapshot.unit(nodeId) == null) {
            return null;
        }
        return nodeId;
    }

    /**
     * The action counts while it still carries weight in this frame's pose; the frame's pose
     * update is preferred over the snapshot because it holds the ramped weight.
     */
    private static RuntimeAnimationSnapshot.ActionLayer runningAction(ArmContext context) {
        RuntimeAnimationSnapshot snapshot = context.animationSnapshot;
        if (snapshot == null || !snapshot.hasAction()) return null;
        // An action that is fading out and has reached zero weight no longer picks the arm pose or
        // releases the module grip.
        float weight = context.poseUpdate != null ? context.poseUpdate.actionWeight() : snapshot.actionLayer().weight();
        return weight > 0.0F ? snapshot.actionLayer() : null;
    }

    /**
     * Arm poses are keyed by action state first, then by clip name.
     */
    private static GunDefinition.ArmPose armPose(GunDefinition.ArmSettings arms,
                                                 RuntimeAnimationSnapshot.ActionLayer action) {
        if (arms.poses() == null || arms.poses().isEmpty()) return null;
        GunDefinition.ArmPose pose = action.stateName() == null ? null : arms.poses().get(action.stateName());
        // The clip name is used only when the state name is null or has no pose.
        return pose != null || action.clipName() == null ? pose : arms.poses().get(action.clipName());
    }

    private static boolean animatesHolder(GunAnimationCache.AnimationSet animationSet,
                                          RuntimeAnimationSnapshot.ActionLayer action,
                                          String holderBone) {
        if (animationSet == null || blank(holderBone)) return false;
        GunAnimationCache.Clip clip = animationSet.exactClip(action.clipName());
        GunAnimationCache.BoneAnimation bone = clip == null ? null : clip.bones().get(holderBone);
        // A bone track that does not change over time does not move the holder, so it is treated
        // like no track.
        return bone != null && bone.timeVarying();
    }

    /**
     * Attaching places the rig's holder on the resolved bone or marker. Following keeps the hand
     * where the gun's holder rests and adds the followed bone's motion away from its own bind, for
     * a hand riding a bolt or charging handle.
     */
    private static Matrix4f holderPose(ArmContext context, Holder holder, String baseHolder) {
        if (holder.follow()) {
            Matrix4f followed = rootBone(context.sampler, holder.bone());
            Matrix4f followedBind = rootBind(context.sampler, holder.bone());
            Matrix4f holderBind = rootBind(context.sampler, baseHolder);
            // The comparison is written negated so that a NaN determinant is also rejected. A bind
            // at or near zero determinant has no usable inverse, and the arm then falls back to
            // the base holder.
            if (followed == null || followedBind == null || holderBind == null
                    || !(Math.abs(followedBind.determinant()) >= 1.0E-8F)) {
                return null;
            }
            // Computes followed × inverse(followedBind) × holderBind. The followed bone's motion
            // away from its bind is applied on top of the gun holder's bind. While the followed
            // bone rests at its bind, the result is exactly holderBind.
            return followed.mul(followedBind.invert()).mul(holderBind);
        }
        if (holder.nodeId() != null) {
            Matrix4f marker = context.markerResolver == null
                    ? null : context.markerResolver.resolve(holder.bone(), holder.nodeId(), false);
            // The node's marker is preferred. Without one, the gun's own bone with the same name
            // is used.
            return marker != null ? new Matrix4f(marker) : rootBone(context.sampler, holder.bone());
        }
        // The gun's own bone comes first; a bone only a module carries is looked up after it.
        Matrix4f bone = rootBone(context.sampler, holder.bone());
        if (bone == null && context.markerResolver != null) {
            Matrix4f marker = context.markerResolver.resolve(holder.bone(), null, false);
            bone = marker == null ? null : new Matrix4f(marker);
        }
        return bone;
    }

    private static Matrix4f rootBone(JmeBonePoseSampler sampler, String boneName) {
        if (blank(boneName)) return null;
        Matrix4f matrix = RenderGraphMarkerResolver.rootBone(sampler, boneName, false);
        // A non-finite bone matrix is treated as a missing bone.
        return matrix == null || !matrix.isFinite() ? null : matrix;
    }

    private static Matrix4f rootBind(JmeBonePoseSampler sampler, String boneName) {
        if (sampler == null || blank(boneName) || !sampler.hasBone(boneName)) return null;
        Matrix4f bind = sampler.bindGlobal(boneName);
        // The bind is copied, so inverting it in holderPose does not write into the sampler's
        // bind.
        return bind == null || !bind.isFinite() ? null : new Matrix4f(bind);
    }

    /**
     * The local player's skin, or null without a player.
     */
    private static LocalSkin localSkin() {
        AbstractClientPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        PlayerSkin skin = player.getSkin();
        if (skin == null || skin.texture() == null) return null;
        // Any skin model other than SLIM draws the wide arms.
        return new LocalSkin(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private record LocalSkin(ResourceLocation texture, boolean slim) {
    }

    private record ArmContext(ItemStack stack,
                              GunDefinition definition,
                              GunDefinition.ArmSettings arms,
                              GunAnimationCache.AnimationSet animationSet,
                              RuntimeAnimationSnapshot animationSnapshot,
                              PoseUpdate poseUpdate,
                              JmeBonePoseSampler sampler,
                              ClientModuleTreeCache.Snapshot moduleSnapshot,
                              HolderOverride holderOverride,
                              MarkerResolver markerResolver) {
    }

    /**
     * What one hand holds this frame. Two holders are the same pose when bone, node and mode
     * match; blend ticks do not take part.
     */
    private record Holder(String bone, String nodeId, boolean follow, float blendTicks) {
        static Holder attach(String bone, String nodeId, float blendTicks) {
            return new Holder(bone, nodeId, false, blendTicks);
        }

        static Holder follow(String bone, float blendTicks) {
            return new Holder(bone, null, true, blendTicks);
        }

        /**
         * The definition's own holder has no blend of its own; a move back to it uses the blend
         * of the pose being left.
         */
        static Holder base(String bone) {
            // Zero ticks means a move to the base holder fades for the blend length of the holder
            // being left.
            return new Holder(bone, null, false, 0.0F);
        }

        boolean isBase(String baseHolder) {
            // Only an attach with no node and exactly the definition's bone name counts as the
            // base holder. A follow of that same bone does not.
            return !follow && nodeId == null && bone != null && bone.equals(baseHolder);
        }

        boolean samePose(Holder other) {
            // Blend ticks are left out of the comparison, so a change of blend length alone does
            // not restart a fade.
            return other != null && follow == other.follow
                    && Objects.equals(bone, other.bone)
                    && Objects.equals(nodeId, other.nodeId);
        }
    }

    private static final class ArmBlend {
        private final SideBlend left = new SideBlend();
        private final SideBlend right = new SideBlend();

        private SideBlend side(boolean rightArm) {
            return rightArm ? right : left;
        }
    }

    /**
     * Cross-fade of one arm between holders. The fade starts from what was last drawn, so a change
     * in the middle of a fade continues from the current position instead of jumping.
     */
    private static final class SideBlend {
        private final Matrix4f fromPose = new Matrix4f();
        private final Matrix4f fromLayer = new Matrix4f();
        private final Matrix4f lastPose = new Matrix4f();
        private final Matrix4f lastLayer = new Matrix4f();
        private Holder holder;
        private boolean hasLast;
        private long startNanos;
        private float durationSeconds;

        private void apply(Holder next, Matrix4f pose, Matrix4f layerPose, long now) {
            // A fade starts only when the pose really changes and something was drawn before. The
            // first frame after a reset jumps straight to the new holder, with nothing stale to
            // fade from.
            if (hasLast && holder != null && !holder.samePose(next)) {
                // The fade lasts as long as the longer of the two holders' blends, with negative
                // ticks counted as zero. Leaving a module (4 ticks) for the base holder (0 ticks)
                // gives 4 × 0.05 = 0.2 s. Moving between two holders that both have 0 ticks
                // switches at once.
                float ticks = Math.max(Math.max(0.0F, next.blendTicks()), Math.max(0.0F, holder.blendTicks()));
                durationSeconds = ticks * SECONDS_PER_TICK;
                startNanos = now;
                // The start is the last drawn pose, which may itself be part of a fade, so a
                // change in the middle of a fade continues from where the hand is.
                fromPose.set(lastPose);
                fromLayer.set(lastLayer);
            }
            holder = next;
            float elapsed = (now - startNanos) / 1.0E9F;
            if (hasLast && durationSeconds > 0.0F && elapsed < durationSeconds) {
                // Clamped because elapsed can come out negative if a later call passes an earlier
                // timestamp. Smoothstep then maps t = 0.25 to 0.15625 and t = 0.5 to 0.5.
                float t = Math.clamp(elapsed / durationSeconds, 0.0F, 1.0F);
                // Smoothstep eases the hand out of the old holder and into the new one.
                float eased = t * t * (3.0F - 2.0F * t);
                // Writes the blended result back into pose and layerPose. These are the same
                // matrices the caller records next, so the state receives the faded pose.
                interpolate(fromPose, pose, eased, pose);
                interpolate(fromLayer, layerPose, eased, layerPose);
            } else {
                // When a fade ends, its duration is set back to zero. Later frames then skip the
                // blend until the next change, even though startNanos still holds the old start
                // time.
                durationSeconds = 0.0F;
            }
            // Keeps the blended pose rather than the target pose. This is what makes a fade that
            // is cut short restart from the drawn position.
            lastPose.set(pose);
            lastLayer.set(layerPose);
            hasLast = true;
        }

        private void reset() {
            holder = null;
            hasLast = false;
            durationSeconds = 0.0F;
        }

        /**
         * Interpolates translation, rotation and scale apart, so the arm swings rather than
         * shears on its way. Writes into target, which may be the same matrix as to.
         */
        private static void interpolate(Matrix4f from, Matrix4f to, float t, Matrix4f target) {
            Vector3f translation = from.getTranslation(new Vector3f()).lerp(to.getTranslation(new Vector3f()), t);
            Vector3f scale = from.getScale(new Vector3f()).lerp(to.getScale(new Vector3f()), t);
            // Normalized rotations keep a scaled matrix from producing a non-unit quaternion,
            // which slerp needs.
            Quaternionf rotation = from.getNormalizedRotation(new Quaternionf())
                    .slerp(to.getNormalizedRotation(new Quaternionf()), t);
            // All reads of to happen above this line, so target may be the same matrix as to.
            target.translationRotateScale(translation, rotation, scale);
        }
    }
}
