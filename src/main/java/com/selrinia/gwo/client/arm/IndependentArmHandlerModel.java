/*
 * Finds, once per baked model, the skin joints that make up each first-person arm, and turns a
 * held arm's pose into a pose for those joints. Each side looks for the first skinned mesh whose
 * skin lists its male, slim and holder joints and records their indices. From the inverse bind
 * matrices it precomputes each part's bind transform and its bind offset from the holder. pose and
 * layerPose combine a caller's animated holder pose with those stored matrices. They retarget
 * through the holder's source bind when it is usable and otherwise apply the stored offset,
 * writing into a caller-supplied target matrix.
 */
package com.selrinia.gwo.client.arm;

import com.selrinia.gwo.client.GltfModelCache;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

public final class IndependentArmHandlerModel {
    /**
     * Keyed by model instance; entries keep their precomputed matrices until clear empties the
     * map.
     */
    private static final Map<GltfModelCache.BakedGltfModel, IndependentArmHandlerModel> CACHE = new HashMap<>();

    private final GltfModelCache.BakedGltfModel model;
    private final Arm left;
    private final Arm right;

    private IndependentArmHandlerModel(GltfModelCache.BakedGltfModel model) {
        this.model = model;
        this.left = new Arm(false, model);
        this.right = new Arm(true, model);
    }

    public static IndependentArmHandlerModel get(GltfModelCache.BakedGltfModel model) {
        return CACHE.computeIfAbsent(model, IndependentArmHandlerModel::new);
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

    public int jointIndex(boolean rightArm, boolean slim) {
        return arm(rightArm).jointIndex(slim);
    }

    public int layerJointIndex(boolean rightArm, boolean slim) {
        return arm(rightArm).layerJointIndex(slim);
    }

    public String jointName(boolean rightArm, boolean slim) {
        return arm(rightArm).jointName(slim);
    }

    public String layerJointName(boolean rightArm, boolean slim) {
        return arm(rightArm).layerJointName(slim);
    }

    public Matrix4f pose(boolean rightArm, boolean slim, Matrix4f holderPose, Matrix4f sourceHolderBind, Matrix4f target) {
        Arm arm = arm(rightArm);
        // slim picks the slim or the male joint of that side; layerPose below differs only in
        // which stored matrices it passes.
        return pose(arm, arm.relative(slim), arm.bind(slim), holderPose, sourceHolderBind, target);
    }

    public Matrix4f layerPose(boolean rightArm, boolean slim, Matrix4f holderPose, Matrix4f sourceHolderBind, Matrix4f target) {
        Arm arm = arm(rightArm);
        return pose(arm, arm.layerRelative(slim), arm.layerBind(slim), holderPose, sourceHolderBind, target);
    }

    private static Matrix4f pose(Arm arm,
                                 Matrix4f relativeBind,
                                 Matrix4f destinationBind,
                                 Matrix4f holderPose,
                                 Matrix4f sourceHolderBind,
                                 Matrix4f target) {
        // When no skin qualified, or this part has no matrix (for example an absent layer joint),
        // the pose collapses to the identity.
        if (relativeBind == null || arm.skin() == null) {
            return target.identity();
        }
        // Falls back when the source bind is missing, not finite or nearly singular, meaning its
        // absolute determinant is below 1e-8, because retargeting must invert it. A missing or
        // non-finite destination bind also falls back.
        if (sourceHolderBind == null || destinationBind == null
                || !sourceHolderBind.isFinite() || !destinationBind.isFinite()
                || !(Math.abs(sourceHolderBind.determinant()) >= 1.0E-8F)) {
            // Places the part at its bind offset from the holder; with an identity holder pose the
            // result is exactly relativeBind.
            return target.set(holderPose).mul(relativeBind);
        }
        return retargetSkinPose(holderPose, sourceHolderBind, destinationBind, target);
    }

    /**
     * Computes animatedSourcePose * inverse(sourceBind) * destinationBind into target: the source
     * bind is taken off the animated pose and the destination joint's bind is applied. When
     * sourceBind equals destinationBind the result is the animated pose itself. The inverse goes
     * into a new matrix, so sourceBind is not modified.
     */
    static Matrix4f retargetSkinPose(Matrix4f animatedSourcePose,
                                            Matrix4f sourceBind,
                                            Matrix4f destinationBind,
                                            Matrix4f target) {
        return target.set(animatedSourcePose)
                .mul(new Matrix4f(sourceBind).invert())
                .mul(destinationBind);
    }

    private Arm arm(boolean rightArm) {
        return rightArm ? right : left;
    }

    /**
     * All data is fixed at construction; indices are -1 and matrices null when the skin or joint
     * is missing.
     */
    private static final class Arm {
        private final String maleName;
        private final String slimName;
        private final String maleLayerName;
        private final String slimLayerName;
        private final GltfModelCache.Skin skin;
        private final int maleIndex;
        private final int slimIndex;
        private final int maleLayerIndex;
        private final int slimLayerIndex;
        private final Matrix4f maleRelative;
        private final Matrix4f slimRelative;
        private final Matrix4f maleLayerRelative;
        private final Matrix4f slimLayerRelative;
        private final Matrix4f maleBind;
        private final Matrix4f slimBind;
        private final Matrix4f maleLayerBind;
        private final Matrix4f slimLayerBind;

        private Arm(boolean right, GltfModelCache.BakedGltfModel model) {
            // These names are compared exactly with the skin's joint names, without the
            // normalization ArmState applies.
            this.maleName = right ? "R_MALE" : "L_MALE";
            this.slimName = right ? "R_SLIM" : "L_SLIM";
            this.maleLayerName = right ? "R_MALE_LAYER" : "L_MALE_LAYER";
            this.slimLayerName = right ? "R_SLIM_LAYER" : "L_SLIM_LAYER";
            final String holderName = right ? "RIGHT_ARM" : "LEFT_ARM";
            GltfModelCache.Skin foundSkin = null;
            int foundMale = -1;
            int foundSlim = -1;
            int foundMaleLayer = -1;
            int foundSlimLayer = -1;
            int foundHolder = -1;
            // Takes the first mesh whose skin has the male, slim and holder joints; layer joints
            // are optional and stay -1 when absent. Meshes without a skin index, or whose skin
            // lookup gives null, are skipped.
            for (GltfModelCache.NodeMesh nodeMesh : model.nodeMeshes()) {
                if (nodeMesh.skinIndex() < 0) continue;
                GltfModelCache.Skin candidate = model.skin(nodeMesh.skinIndex());
                if (candidate == null) continue;
                final int male = jointIndex(candidate, maleName);
                final int slim = jointIndex(candidate, slimName);
                final int holder = jointIndex(candidate, holderName);
                if (male < 0 || slim < 0 || holder < 0) continue;
                foundSkin = candidate;
                foundMale = male;
                foundSlim = slim;
                foundMaleLayer = jointIndex(candidate, maleLayerName);
                foundSlimLayer = jointIndex(candidate, slimLayerName);
                foundHolder = holder;
                break;
            }
            this.skin = foundSkin;
            this.maleIndex = foundMale;
            this.slimIndex = foundSlim;
            this.maleLayerIndex = foundMaleLayer;
            this.slimLayerIndex = foundSlimLayer;
            // Relative offsets need the holder index, which is set only together with the skin, so
            // all four are null when no skin qualified.
            this.maleRelative = relativeBind(foundSkin, foundHolder, foundMale);
            this.slimRelative = relativeBind(foundSkin, foundHolder, foundSlim);
            this.maleLayerRelative = relativeBind(foundSkin, foundHolder, foundMaleLayer);
            this.slimLayerRelative = relativeBind(foundSkin, foundHolder, foundSlimLayer);
            this.maleBind = bind(foundSkin, foundMale);
            this.slimBind = bind(foundSkin, foundSlim);
            this.maleLayerBind = bind(foundSkin, foundMaleLayer);
            this.slimLayerBind = bind(foundSkin, foundSlimLayer);
        }

        private boolean has() {
            // The holder joint is not checked here because the scan only accepts a skin that
            // contains it.
            return skin != null && maleIndex >= 0 && slimIndex >= 0;
        }

        private GltfModelCache.Skin skin() { return skin; }
        private int jointIndex(boolean slim) { return slim ? slimIndex : maleIndex; }
        private int layerJointIndex(boolean slim) { return slim ? slimLayerIndex : maleLayerIndex; }
        private String jointName(boolean slim) { return slim ? slimName : maleName; }
        private String layerJointName(boolean slim) { return slim ? slimLayerName : maleLayerName; }
        private Matrix4f relative(boolean slim) { return slim ? slimRelative : maleRelative; }
        private Matrix4f layerRelative(boolean slim) { return slim ? slimLayerRelative : maleLayerRelative; }
        private Matrix4f bind(boolean slim) { return slim ? slimBind : maleBind; }
        private Matrix4f layerBind(boolean slim) { return slim ? slimLayerBind : maleLayerBind; }

        /**
         * Linear search that returns the first equal name, or -1.
         */
        private static int jointIndex(GltfModelCache.Skin skin, String jointName) {
            for (int i = 0; i < skin.joints().size(); i++) {
                if (jointName.equals(skin.joints().get(i))) return i;
            }
            return -1;
        }

        /**
         * Returns null for a missing index, or for an index past the end of the inverse bind list,
         * which can be shorter than the joint list.
         */
        private static Matrix4f relativeBind(GltfModelCache.Skin skin, int holderIndex, int partIndex) {
            if (skin == null || holderIndex < 0 || partIndex < 0
                    || holderIndex >= skin.inverseBindMatrices().size()
                    || partIndex >= skin.inverseBindMatrices().size()) {
                return null;
            }
            // Inverting an inverse bind matrix gives the joint's global transform in bind pose.
            final Matrix4f holderGlobal = new Matrix4f(skin.inverseBindMatrices().get(holderIndex)).invert();
            final Matrix4f partGlobal = new Matrix4f(skin.inverseBindMatrices().get(partIndex)).invert();
            // invert changes holderGlobal in place back to the holder's inverse bind. The result
            // is therefore holderInverseBind * partGlobal, the part's bind transform expressed in
            // the holder's bind space.
            return holderGlobal.invert().mul(partGlobal);
        }

        private static Matrix4f bind(GltfModelCache.Skin skin, int partIndex) {
            if (skin == null || partIndex < 0 || partIndex >= skin.inverseBindMatrices().size()) {
                return null;
            }
            // The stored matrix is copied before inverting, so the skin's own list is left
            // unchanged.
            return new Matrix4f(skin.inverseBindMatrices().get(partIndex)).invert();
        }
    }
}
