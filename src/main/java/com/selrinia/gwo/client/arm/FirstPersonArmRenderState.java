/*
 * Holds the per-frame first-person arm state that BufferedPlayerArmModel.render reads. A frame
 * starts with begin, which resets both arms and rebuilds the modular model only when the arm model
 * or texture changed. record then fills in one side's poses, joint names, indices and render
 * statuses from the arm model. During rendering each ArmState answers, per bone name, whether it
 * owns the bone and which status to draw it with: rigid child parts first, then the layer joint,
 * then the base joint. A bone name matches when it is identical to the joint name, equal after
 * dropping case and non-alphanumerics, or equal plus a trailing run of digits.
 */
package com.selrinia.gwo.client.arm;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.ModularRenderModel;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class FirstPersonArmRenderState {
    private final ArmState left = new ArmState();
    private final ArmState right = new ArmState();
    private ResourceLocation texture;
    private BufferedPlayerArmModel armModel;
    /**
     * Stays EMPTY while no arm model is set.
     */
    private ModularRenderModel modularModel = ModularRenderModel.EMPTY;
    private boolean slim;

    public void begin(ResourceLocation texture, BufferedPlayerArmModel armModel, boolean slim) {
        // The arm model is compared by identity and the texture by value; a null texture equals
        // only a null texture.
        boolean replacedDrawSource = this.armModel != armModel || !Objects.equals(this.texture, texture);
        if (replacedDrawSource) {
            this.texture = texture;
            this.armModel = armModel;
            this.modularModel = armModel == null
                    ? ModularRenderModel.EMPTY
                    : ModularRenderModel.ofArms(armModel.model(), GltfRenderMaterial.of(texture));
        }
        // The slim flag may change every frame without a rebuild, because record reads it on each
        // call.
        this.slim = slim;
        // Both sides turn invisible until record runs for them. Rigid bindings are kept, so
        // configure can skip a rebuild when the same joints come back.
        left.clear();
        right.clear();
    }

    /**
     * Needs a prior begin with a non-null arm model, because the joint lookups below dereference
     * it. Poses are copied into the state's own matrices.
     */
    public void record(boolean rightArm, Matrix4f pose, Matrix4f layerPose) {
        ArmState state = rightArm ? right : left;
        state.visible = true;
        state.pose.set(pose);
        state.layerPose.set(layerPose);
        state.jointName = armModel.jointName(rightArm, slim);
        state.layerJointName = armModel.layerJointName(rightArm, slim);
        state.normalizedJointName = ArmState.normalizeBoneName(state.jointName);
        state.normalizedLayerJointName = ArmState.normalizeBoneName(state.layerJointName);
        state.jointIndex = armModel.jointIndex(rightArm, slim);
        state.layerJointIndex = armModel.layerJointIndex(rightArm, slim);
        // Once recorded, the base status is shown. The layer status is shown only when the skin
        // has a layer joint, meaning its index is not -1.
        state.status.update(state.pose, state.pose, true);
        state.layerStatus.update(state.layerPose, state.layerPose, state.layerJointIndex >= 0);
        // configure rebuilds bindings only when the model or either joint name differs from the
        // last call; update then moves each rigid part with the pose of its owning joint.
        state.rigidParts.configure(armModel.model(), state.jointName, state.layerJointName);
        state.rigidParts.update(state.pose, state.layerPose, state.layerJointIndex >= 0);
    }

    public ResourceLocation texture() { return texture; }

    public GltfModelCache.BakedGltfModel model() {
        return armModel == null ? null : armModel.model();
    }

    public BufferedPlayerArmModel armModel() { return armModel; }
    public ModularRenderModel modularModel() { return modularModel; }

    public ArmState left() { return left; }
    public ArmState right() { return right; }

    /**
     * Unlike begin, this also drops the rigid-part bindings, so the next record rebuilds them.
     */
    public void clear() {
        this.texture = null;
        this.armModel = null;
        this.modularModel = ModularRenderModel.EMPTY;
        left.clear();
        right.clear();
        left.rigidParts.clear();
        right.rigidParts.clear();
    }

    public static final class ArmState {
        private final RigidArmParts rigidParts = new RigidArmParts();
        private final Matrix4f pose = new Matrix4f();
        private final Matrix4f layerPose = new Matrix4f();
        private final RuntimeBoneRenderStatus status =
                new RuntimeBoneRenderStatus("arm");
        private final RuntimeBoneRenderStatus layerStatus =
                new RuntimeBoneRenderStatus("arm_layer");
        private String jointName = "";
        private String layerJointName = "";
        private String normalizedJointName = "";
        private String normalizedLayerJointName = "";
        /**
         * -1 means no joint; for the layer it also turns off layer name matching and layer rigid
         * parts.
         */
        private int jointIndex = -1;
        private int layerJointIndex = -1;
        private boolean visible;

        public Matrix4f pose() { return pose; }
        public Matrix4f layerPose() { return layerPose; }
        public String jointName() { return jointName; }
        public String layerJointName() { return layerJointName; }
        public int jointIndex() { return jointIndex; }
        public int layerJointIndex() { return layerJointIndex; }
        public boolean visible() { return visible; }

        /**
         * Checks in this order: a rigid child bound to this arm, then the base joint name, then
         * the layer joint name when the skin has one.
         */
        public boolean matches(String boneName) {
            return visible
                    && (rigidParts.status(boneName) != null || matchesName(jointName, normalizedJointName, boneName)
                    || (layerJointIndex >= 0 && matchesName(layerJointName, normalizedLayerJointName, boneName)));
        }

        /**
         * Meant to be called after matches returned true; any name that is neither a rigid child
         * nor the layer joint falls back to the base status.
         */
        public RuntimeBoneRenderStatus statusFor(String boneName) {
            RuntimeBoneRenderStatus rigid = rigidParts.status(boneName);
            if (rigid != null) return rigid;
            return layerJointIndex >= 0 && matchesName(layerJointName, normalizedLayerJointName, boneName)
                    ? layerStatus
                    : status;
        }

        private void clear() {
            pose.identity();
            layerPose.identity();
            status.update(pose, pose, false);
            layerStatus.update(layerPose, layerPose, false);
            jointName = "";
            layerJointName = "";
            normalizedJointName = "";
            normalizedLayerJointName = "";
            jointIndex = -1;
            layerJointIndex = -1;
            visible = false;
        }

        private static boolean matchesName(String expected, String normalizedExpected, String actual) {
            // Blank names never match, so a cleared state with empty joint names claims no bone by
            // name.
            if (expected == null || expected.isBlank() || actual == null || actual.isBlank()) {
                return false;
            }
            if (expected.equals(actual)) {
                return true;
            }
            // Example: expected "R_MALE" normalizes to "rmale", and actual "r-male.001" normalizes
            // to "rmale001". They are not equal, but the second is "rmale" plus digits only, so it
            // matches.
            final String normalizedActual = normalizeBoneName(actual);
            return normalizedExpected.equals(normalizedActual)
                    || numericDuplicateOf(normalizedExpected, normalizedActual);
        }

        private static boolean numericDuplicateOf(String expected, String actual) {
            // An equal-length prefix means equal strings, which the caller already tested, so at
            // least one extra character is required.
            if (!actual.startsWith(expected) || actual.length() == expected.length()) {
                return false;
            }
            // Every extra character must be a digit; "rmalelayer" against "rmale" fails on the
            // first letter, which keeps layer joints apart from base joints.
            for (int i = expected.length(); i < actual.length(); i++) {
                if (!Character.isDigit(actual.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Lowercases and keeps only ASCII letters and digits; for example "L_SLIM_LAYER" becomes
         * "lslimlayer".
         */
        private static String normalizeBoneName(String name) {
            final StringBuilder builder = new StringBuilder(name.length());
            for (int i = 0; i < name.length(); i++) {
                char c = Character.toLowerCase(name.charAt(i));
                if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                    builder.append(c);
                }
            }
            return builder.toString();
        }
    }
}
