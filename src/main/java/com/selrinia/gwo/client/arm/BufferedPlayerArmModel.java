/*
 * Wraps a baked glTF model as a first-person arm drawing source, with one shared instance per
 * model. Joint and pose queries go through a left and a right Arm. Each Arm picks one of four
 * ArmParts (male or slim, base or layer) and passes the call to the IndependentArmHandlerModel for
 * the same model. render draws the whole model through BufferedGltfModelRenderer and, for each
 * bone, asks which per-arm render status to use. Bones that no recorded arm claims get a hidden
 * status.
 */
package com.selrinia.gwo.client.arm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class BufferedPlayerArmModel {
    /**
     * Keyed by the baked model instance: get builds an entry once and reuses it until clear
     * empties the map. The handler models have their own cache, which
     * IndependentArmHandlerModel.clear empties separately.
     */
    private static final Map<GltfModelCache.BakedGltfModel, BufferedPlayerArmModel> CACHE = new HashMap<>();
    /**
     * A newly built JOML matrix is the identity, so the hidden status carries identity transforms.
     */
    private static final Matrix4f HIDDEN = new Matrix4f();

    private final GltfModelCache.BakedGltfModel model;
    private final Arm left;
    private final Arm right;
    /**
     * Shared fallback status for every bone that neither arm state claims; this class sets it only
     * in the constructor.
     */
    private final RuntimeBoneRenderStatus hiddenStatus = new RuntimeBoneRenderStatus("__hidden_arm__");

    private BufferedPlayerArmModel(GltfModelCache.BakedGltfModel model, IndependentArmHandlerModel handler) {
        this.model = model;
        this.left = new Arm(handler, false);
        this.right = new Arm(handler, true);
        // The third argument is false here, the same value ArmState.clear passes for an arm that
        // was not recorded this frame.
        this.hiddenStatus.update(HIDDEN, HIDDEN, false);
    }

    public static BufferedPlayerArmModel get(GltfModelCache.BakedGltfModel model) {
        // The handler is fetched with the same key, so both caches end up holding entries for the
        // same model.
        return CACHE.computeIfAbsent(model, key -> new BufferedPlayerArmModel(
                key,
                IndependentArmHandlerModel.get(key)
        ));
    }

    public static void clear() {
        CACHE.clear();
    }

    public GltfModelCache.BakedGltfModel model() {
        return model;
    }

    public boolean has(boolean rightArm) {
        return arm(rightArm).has();
    }

    public boolean hasTransparentPass() {
        return false;
    }

    /**
     * Index and name come from the handler's skin scan; a joint the skin lacks gives -1.
     */
    public int jointIndex(boolean rightArm, boolean slim) {
        return arm(rightArm).basePart(slim).jointIndex();
    }

    /**
     * Gives -1 when the skin has no layer joint for this side and build;
     * FirstPersonArmRenderState.record uses that to switch the layer status off.
     */
    public int layerJointIndex(boolean rightArm, boolean slim) {
        return arm(rightArm).layerPart(slim).jointIndex();
    }

    public String jointName(boolean rightArm, boolean slim) {
        return arm(rightArm).basePart(slim).jointName();
    }

    public String layerJointName(boolean rightArm, boolean slim) {
        return arm(rightArm).layerPart(slim).jointName();
    }

    /**
     * Writes the result into target and returns it; IndependentArmHandlerModel.pose decides the
     * fallbacks when bind data is missing.
     */
    public Matrix4f pose(boolean rightArm, boolean slim, Matrix4f holderPose, Matrix4f sourceHolderBind, Matrix4f target) {
        return arm(rightArm).basePart(slim).pose(holderPose, sourceHolderBind, target);
    }

    public Matrix4f layerPose(boolean rightArm, boolean slim, Matrix4f holderPose, Matrix4f sourceHolderBind, Matrix4f target) {
        return arm(rightArm).layerPart(slim).pose(holderPose, sourceHolderBind, target);
    }

    public boolean render(ResourceLocation texture,
                          FirstPersonArmRenderState.ArmState leftState,
                          FirstPersonArmRenderState.ArmState rightState,
                          PoseStack poseStack,
                          int packedLight) {
        // The draw-source scope is labelled "arms" and closes when the block exits, including when
        // renderBoneModel throws.
        try (var ignored = BufferedGltfModelRenderer.drawSource("arms")) {
            // Returns what renderBoneModel reports; the status lookup runs by bone name during the
            // draw, and every bone passes the second predicate.
            return BufferedGltfModelRenderer.renderBoneModel(
                    model,
                    texture,
                    poseStack.last().pose(),
                    packedLight,
                    boneName -> statusFor(boneName, leftState, rightState),
                    boneName -> true
            );
        }
    }

    /**
     * Left is checked first, so a bone that both arm states match takes the left status. A state
     * only matches while visible, that is after record ran for that side since the last begin.
     */
    private RuntimeBoneRenderStatus statusFor(String boneName,
                                              FirstPersonArmRenderState.ArmState leftState,
                                              FirstPersonArmRenderState.ArmState rightState) {
        if (leftState.visible() && leftState.matches(boneName)) {
            return leftState.statusFor(boneName);
        }
        if (rightState.visible() && rightState.matches(boneName)) {
            return rightState.statusFor(boneName);
        }
        return hiddenStatus;
    }

    private Arm arm(boolean rightArm) {
        return rightArm ? right : left;
    }

    /**
     * Holds the four parts of one side and returns the slim or the male part according to the slim
     * flag.
     */
    private static final class Arm {
        private final IndependentArmHandlerModel handler;
        private final boolean rightArm;
        private final ArmPart male;
        private final ArmPart slim;
        private final ArmPart maleLayer;
        private final ArmPart slimLayer;

        private Arm(IndependentArmHandlerModel handler, boolean rightArm) {
            this.handler = handler;
            this.rightArm = rightArm;
            this.male = new ArmPart(handler, rightArm, false, false);
            this.slim = new ArmPart(handler, rightArm, true, false);
            this.maleLayer = new ArmPart(handler, rightArm, false, true);
            this.slimLayer = new ArmPart(handler, rightArm, true, true);
        }

        private boolean has() {
            return handler.has(rightArm);
        }

        private ArmPart basePart(boolean slim) {
            return slim ? this.slim : male;
        }

        private ArmPart layerPart(boolean slim) {
            return slim ? slimLayer : maleLayer;
        }
    }

    /**
     * Holds no pose data of its own: the two flags fixed at construction decide which handler
     * method each call goes to.
     */
    private static final class ArmPart {
        private final IndependentArmHandlerModel handler;
        private final boolean rightArm;
        private final boolean slim;
        private final boolean layer;

        private ArmPart(IndependentArmHandlerModel handler, boolean rightArm, boolean slim, boolean layer) {
            this.handler = handler;
            this.rightArm = rightArm;
            this.slim = slim;
            this.layer = layer;
        }

        private int jointIndex() {
            return this.layer ? handler.layerJointIndex(rightArm, slim) : handler.jointIndex(rightArm, slim);
        }

        private String jointName() {
            return this.layer ? handler.layerJointName(rightArm, slim) : handler.jointName(rightArm, slim);
        }

        private Matrix4f pose(Matrix4f holderPose, Matrix4f sourceHolderBind, Matrix4f target) {
            return this.layer
                    ? handler.layerPose(rightArm, slim, holderPose, sourceHolderBind, target)
                    : handler.pose(rightArm, slim, holderPose, sourceHolderBind, target);
        }
    }
}
