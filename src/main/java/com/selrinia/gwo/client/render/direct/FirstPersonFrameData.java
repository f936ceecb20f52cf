/*
 * Holds one weapon's per-frame render inputs in arrays sized once from a CompiledWeaponScene and
 * reused across frames: root matrices, a bone palette indexed by global slot, visibility flags,
 * transparent alphas, per-model palette bases, cartridge transforms, module pose data and arm
 * bones. begin resets the per-frame parts and bumps frameSerial. Callers then fill slots through
 * the setters and call finishVisibility, so visibilityGeneration advances only when some bone's
 * visibility flipped. Indexed setters ignore out-of-range indices, and indexed getters return
 * null, false, 0 or 1 instead of throwing. Matrices live in preallocated Matrix4f instances that
 * getters return by reference.
 */
package com.selrinia.gwo.client.render.direct;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.arm.FirstPersonArmRenderState;
import com.selrinia.gwo.client.render.ammo.AmmoCartridgeBatchModel;
import com.selrinia.gwo.client.render.context.ModularRenderModel;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;
import com.selrinia.gwo.client.runtime.VisualAmmoState;

import java.util.Arrays;
import java.util.Set;

import org.joml.Matrix4f;

public final class FirstPersonFrameData {
    /**
     * Fixed at construction; every array length below comes from its models, boneSlots or
     * transparentDraws counts.
     */
    private final CompiledWeaponScene scene;

    private final Matrix4f weaponRootMatrix = new Matrix4f();

    /**
     * One matrix per scene model; begin does not reset these, so a model not set this frame keeps
     * its previous root.
     */
    private final Matrix4f[] modelRootMatrices;

    /*
     * Contiguous, semantically local palette.
     */
    private final Matrix4f[] localBonePalette;
    /**
     * Not reset by begin, so setBone compares against last frame's value; that comparison is what
     * lets visibilityGeneration count changes. Every flag starts false.
     */
    private final boolean[] visibility;
    private final float[] transparentAlpha;
    /**
     * Not cleared by begin; each entry holds the last base set for that model.
     */
    private final int[] modelPaletteBase;

    private final CartridgeFrameData[] cartridges;
    private final Object[] modulePoseData;
    /**
     * Separates "resolved to null" from "not resolved yet": setModulePoseData marks an entry
     * resolved even when the value is null.
     */
    private final boolean[] modulePoseResolved;
    private final ArmFrameData arms = new ArmFrameData();

    /**
     * Stays Long.MIN_VALUE until the first begin stores the caller's generation.
     */
    private long poseGeneration = Long.MIN_VALUE;
    private long frameSerial;
    private long visibilityGeneration;
    private boolean visibilityChanged;
    private int packedLight;
    private VisualAmmoState visualAmmo = VisualAmmoState.empty();
    private Set<String> occupiedSlots = Set.of();
    private float aimProgress;

    FirstPersonFrameData(CompiledWeaponScene scene) {
        // A null scene falls back to CompiledWeaponScene.EMPTY so every array can be sized without
        // null checks.
        this.scene = scene == null ? CompiledWeaponScene.EMPTY : scene;
        this.modelRootMatrices = matrices(this.scene.models().length);
        this.localBonePalette = matrices(this.scene.boneSlots().length);
        this.visibility = new boolean[this.scene.boneSlots().length];
        this.transparentAlpha = new float[this.scene.transparentDraws().length];
        this.modelPaletteBase = new int[this.scene.models().length];
        this.cartridges = new CartridgeFrameData[this.scene.models().length];
        this.modulePoseData = new Object[this.scene.models().length];
        this.modulePoseResolved = new boolean[this.scene.models().length];
        // One holder per model, created once and reused; begin only clears them.
        for (int i = 0; i < this.cartridges.length; i++) {
            this.cartridges[i] = new CartridgeFrameData();
        }
    }

    public void begin(
            Matrix4f weaponRoot,
            long poseGeneration,
            int packedLight,
            VisualAmmoState visualAmmo,
            Set<String> occupiedSlots,
            float aimProgress
    ) {
        // A null root is treated as identity.
        if (weaponRoot == null) {
            weaponRootMatrix.identity();
        } else {
            weaponRootMatrix.set(weaponRoot);
        }
        this.poseGeneration = poseGeneration;
        this.packedLight = packedLight;
        this.visualAmmo = visualAmmo == null ? VisualAmmoState.empty() : visualAmmo;
        this.occupiedSlots = occupiedSlots == null ? Set.of() : occupiedSlots;
        // Clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        this.aimProgress = Math.clamp(aimProgress, 0.0F, 1.0F);
        // frameSerial counts begin calls on this instance, while poseGeneration is whatever the
        // caller passes; the two are independent.
        this.frameSerial++;
        // The change flag is per frame, but the visibility array it compares against is not.
        this.visibilityChanged = false;
        // Draws not given an alpha this frame render fully opaque.
        Arrays.fill(this.transparentAlpha, 1.0F);
        for (CartridgeFrameData cartridge : this.cartridges) {
            cartridge.clear();
        }
        // Clearing both arrays keeps last frame's module pose from being read as resolved in this
        // frame.
        Arrays.fill(this.modulePoseData, null);
        Arrays.fill(this.modulePoseResolved, false);
    }

    public void setModelRoot(int modelIndex, Matrix4f matrix) {
        if (modelIndex < 0 || modelIndex >= this.modelRootMatrices.length) {
            return;
        }
        if (matrix == null) {
            this.modelRootMatrices[modelIndex].identity();
        } else {
            this.modelRootMatrices[modelIndex].set(matrix);
        }
    }

    /**
     * A null matrix stores identity. The change flag is raised only on a real flip: false to true
     * sets it, while true to true does not.
     */
    public void setBone(int globalSlot, Matrix4f localMatrix, boolean visible) {
        if (globalSlot < 0 || globalSlot >= this.localBonePalette.length) {
            return;
        }
        if (localMatrix == null) {
            this.localBonePalette[globalSlot].identity();
        } else {
            this.localBonePalette[globalSlot].set(localMatrix);
        }
        if (this.visibility[globalSlot] != visible) {
            this.visibility[globalSlot] = visible;
            this.visibilityChanged = true;
        }
    }

    /**
     * Call after all setBone calls for the frame; the generation advances by one per call if any
     * slot flipped, however many slots did.
     */
    public void finishVisibility() {
        if (this.visibilityChanged) {
            this.visibilityGeneration++;
        }
    }

    public long visibilityGeneration() {
        return this.visibilityGeneration;
    }

    public CompiledWeaponScene scene() {
        return this.scene;
    }

    public Matrix4f weaponRootMatrix() {
        return this.weaponRootMatrix;
    }

    public Matrix4f modelRootMatrix(int modelIndex) {
        return modelIndex >= 0 && modelIndex < this.modelRootMatrices.length
                ? this.modelRootMatrices[modelIndex]
                : null;
    }

    public Matrix4f localBoneMatrix(int globalSlot) {
        return globalSlot >= 0 && globalSlot < this.localBonePalette.length
                ? this.localBonePalette[globalSlot]
                : null;
    }

    public boolean visible(int globalSlot) {
        return globalSlot >= 0 && globalSlot < this.visibility.length
                && this.visibility[globalSlot];
    }

    public void setTransparentAlpha(int drawIndex, float alpha) {
        if (drawIndex < 0 || drawIndex >= this.transparentAlpha.length) {
            return;
        }
        // Clamped to 0..1 like aimProgress.
        this.transparentAlpha[drawIndex] = Math.clamp(alpha, 0.0F, 1.0F);
    }

    public float transparentAlpha(int drawIndex) {
        return drawIndex >= 0 && drawIndex < this.transparentAlpha.length
                ? this.transparentAlpha[drawIndex]
                : 1.0F;
    }

    public long poseGeneration() {
        return this.poseGeneration;
    }

    public long frameSerial() {
        return this.frameSerial;
    }

    public void setModelPaletteBase(int modelIndex, int base) {
        if (modelIndex < 0 || modelIndex >= this.modelPaletteBase.length) {
            return;
        }
        this.modelPaletteBase[modelIndex] = base;
    }

    public int modelPaletteBase(int modelIndex) {
        return modelIndex >= 0 && modelIndex < this.modelPaletteBase.length
                ? this.modelPaletteBase[modelIndex]
                : 0;
    }

    public int packedLight() {
        return this.packedLight;
    }

    public VisualAmmoState visualAmmo() {
        return this.visualAmmo;
    }

    public Set<String> occupiedSlots() {
        return this.occupiedSlots;
    }

    public float aimProgress() {
        return this.aimProgress;
    }

    public void setModulePoseData(int modelIndex, Object value) {
        if (modelIndex < 0 || modelIndex >= this.modulePoseData.length) return;
        this.modulePoseData[modelIndex] = value;
        this.modulePoseResolved[modelIndex] = true;
    }

    public Object modulePoseData(int modelIndex) {
        return modelIndex >= 0 && modelIndex < this.modulePoseData.length
                ? this.modulePoseData[modelIndex]
                : null;
    }

    public boolean modulePoseResolved(int modelIndex) {
        return modelIndex >= 0 && modelIndex < this.modulePoseResolved.length
                && this.modulePoseResolved[modelIndex];
    }

    /**
     * Arm data is not reset by begin, so it persists until the next setArms.
     */
    public void setArms(FirstPersonArmRenderState state, boolean shaderPack) {
        this.arms.update(state, shaderPack);
    }

    public ArmFrameData arms() {
        return this.arms;
    }

    public CartridgeFrameData cartridge(int modelIndex) {
        return modelIndex >= 0 && modelIndex < this.cartridges.length
                ? this.cartridges[modelIndex]
                : null;
    }

    public CartridgeFrameData[] cartridges() {
        return this.cartridges;
    }

    /**
     * A negative count yields an empty array; each slot gets its own identity Matrix4f so writes
     * never alias.
     */
    private static Matrix4f[] matrices(int count) {
        Matrix4f[] matrices = new Matrix4f[Math.max(0, count)];
        for (int i = 0; i < matrices.length; i++) {
            matrices[i] = new Matrix4f();
        }
        return matrices;
    }

    /**
     * Bone palette for the arm model, indexed by local bone number from modularModel's boneIndex
     * rather than by scene slot.
     */
    public static final class ArmFrameData {
        private GltfModelCache.BakedGltfModel model;
        private ModularRenderModel modularModel = ModularRenderModel.EMPTY;
        private GltfRenderMaterial material;

        private Matrix4f[] bonePalette = new Matrix4f[0];
        private boolean[] visibility = new boolean[0];
        private int paletteBase;

        private void update(
                FirstPersonArmRenderState state,
                boolean shaderPack
        ) {
            // A missing state or model, or an empty modular model, clears the arm data so
            // present() reports false.
            if (state == null || state.model() == null || state.modularModel().empty()) {
                clear();
                return;
            }

            // Compared by reference: the palette and visibility arrays are reallocated only when
            // the baked model instance changes, and modularModel is replaced only then too.
            if (this.model != state.model()) {
                this.model = state.model();
                this.modularModel = state.modularModel();
                this.bonePalette = matrices(this.modularModel.boneIndex().size());
                this.visibility = new boolean[this.bonePalette.length];
            }

            // Re-picked on every update because shaderPack can differ between frames with the same
            // model.
            this.material = this.modularModel.material(shaderPack);

            FirstPersonArmRenderState.ArmState left = state.left();
            FirstPersonArmRenderState.ArmState right = state.right();

            for (int localBone = 0; localBone < this.bonePalette.length; localBone++) {
                String name = this.modularModel.boneIndex().name(localBone);

                RuntimeBoneRenderStatus status;

                // Left is checked first, so a bone matched by both visible arms takes the left
                // arm's status; a hidden arm's bones go to the other arm or to none.
                if (left.visible() && left.matches(name)) {
                    status = left.statusFor(name);
                } else if (right.visible() && right.matches(name)) {
                    status = right.statusFor(name);
                } else {
                    status = null;
                }

                if (status == null) {
                    // Bones neither arm claims get identity and stay hidden.
                    this.bonePalette[localBone].identity();
                    this.visibility[localBone] = false;
                } else {
                    this.bonePalette[localBone].set(status.global());
                    this.visibility[localBone] = status.visible();
                }
            }
        }

        /**
         * Keeps the arrays allocated; nulling model makes the next update with any model
         * reallocate, since null never equals a model reference.
         */
        private void clear() {
            this.model = null;
            this.modularModel = ModularRenderModel.EMPTY;
            this.material = null;
            Arrays.fill(this.visibility, false);
        }

        public boolean present() {
            return this.model != null && !this.modularModel.empty() && this.material != null;
        }

        public GltfModelCache.BakedGltfModel model() {
            return this.model;
        }

        public ModularRenderModel modularModel() {
            return this.modularModel;
        }

        public GltfRenderMaterial material() {
            return this.material;
        }

        public Matrix4f boneMatrix(int index) {
            return index >= 0 && index < this.bonePalette.length
                    ? this.bonePalette[index]
                    : null;
        }

        public boolean visible(int index) {
            return index >= 0 && index < this.visibility.length
                    && this.visibility[index];
        }

        public int paletteBase() {
            return this.paletteBase;
        }

        public void setPaletteBase(int paletteBase) {
            // Negative bases are clamped, so -4 is stored as 0.
            this.paletteBase = Math.max(0, paletteBase);
        }
    }

    /**
     * Instance transforms for one model's cartridge batch, filled through add after configure and
     * cleared by begin.
     */
    public static final class CartridgeFrameData {
        private AmmoCartridgeBatchModel batch;

        /*
         * Contiguous DIRECT transforms for every draw instance in the batch.
         */
        private Matrix4f[] transforms = new Matrix4f[0];
        private int count;
        private int paletteBase;

        /**
         * The transforms array only grows: after capacity 12, configuring capacity 8 keeps the 12
         * matrices and just resets count to 0.
         */
        public void configure(AmmoCartridgeBatchModel next) {
            this.batch = next;
            this.count = 0;
            int capacity = next == null ? 0 : next.capacity();
            if (this.transforms.length < capacity) {
                this.transforms = matrices(capacity);
            }
        }

        public void add(Matrix4f transform) {
            // Adds past the batch capacity, or with no batch configured, are dropped silently.
            if (this.batch == null || transform == null || this.count >= this.batch.capacity()) {
                return;
            }
            // The batch writes into the preallocated slot, and count advances after that slot is
            // chosen.
            this.batch.copyDirectTransform(transform, this.transforms[this.count++]);
        }

        public void add(Matrix4f root, Matrix4f marker) {
            if (this.batch == null
                    || root == null
                    || marker == null
                    || this.count >= this.batch.capacity()) {
                return;
            }

            // JOML's mul post-multiplies, so the slot ends up as root times marker.
            Matrix4f destination = this.transforms[this.count++]
                    .set(root)
                    .mul(marker);

            // The same matrix is passed as source and destination, so the batch transforms the
            // product in place.
            this.batch.copyDirectTransform(destination, destination);
        }

        /**
         * Leaves the transforms array allocated so later frames reuse it without allocating.
         */
        private void clear() {
            this.batch = null;
            this.count = 0;
            this.paletteBase = 0;
        }

        public boolean present() {
            // Needs a valid batch and at least one added transform; configure alone is not enough.
            return this.batch != null && this.batch.valid() && this.count > 0;
        }

        public AmmoCartridgeBatchModel batch() {
            return this.batch;
        }

        public Matrix4f transform(int index) {
            // Bounded by count, not the array length, so stale matrices from earlier frames are
            // never returned.
            return index >= 0 && index < this.count ? this.transforms[index] : null;
        }

        public int count() {
            return this.count;
        }

        public int paletteBase() {
            return this.paletteBase;
        }

        public void setPaletteBase(int paletteBase) {
            this.paletteBase = Math.max(0, paletteBase);
        }
    }
}
