/*
 * Bundles what a renderer needs for one baked model in one role. It holds the compiled model and
 * its bone index, a marker index, one RuntimeBoneRenderStatus per bone, a copy of the model's node
 * meshes, the base material with its derived material state, and the gun, module and
 * slot-visibility policies. Each factory picks a Kind, fills the policies that apply and uses
 * EMPTY for the rest. A null model yields the shared EMPTY instance. All derived tables are built
 * in the constructor, so the accessors only return stored values. Transparency queries combine the
 * gun and module policies, and opaque is their negation.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.render.gpu.RenderMaterialState;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;

import java.util.List;

/**
 * Immutable render contract built from a {@link CompiledGltfRenderModel} plus
 * context-specific material and visual state.
 */
public final class ModularRenderModel {
    /**
     * EMPTY also stands in when a null kind reaches the constructor.
     */
    public enum Kind {EMPTY, GUN, MODULE, ARMS, FX_PREVIEW}
    /**
     * No model and no material; its bone index and statuses come from
     * CompiledGltfRenderModel.EMPTY.
     */
    public static final ModularRenderModel EMPTY = new ModularRenderModel(Kind.EMPTY,
            null, CompiledGltfRenderModel.EMPTY, null, GunVisualState.EMPTY,
            ModuleVisualState.EMPTY, GunSlotVisibilityState.EMPTY);

    private final Kind kind;
    private final GltfModelCache.BakedGltfModel model;
    private final CompiledGltfRenderModel compiledModel;
    private final BoneIndexTable boneIndex;
    private final RenderMarkerIndex markerIndex;
    /**
     * Indexed by bone id, with the same length as the bone index; boneStatuses() hands out this
     * same array.
     */
    private final RuntimeBoneRenderStatus[] boneStatuses;
    private final List<GltfModelCache.NodeMesh> meshBuffers;
    private final GltfRenderMaterial material;
    private final RenderMaterialState materialState;
    private final List<GltfRenderMaterial> materials;
    private final GunVisualState gunVisualState;
    private final ModuleVisualState moduleVisualState;
    private final GunSlotVisibilityState visibilityState;

    private ModularRenderModel(Kind kind, GltfModelCache.BakedGltfModel model,
                               CompiledGltfRenderModel compiledModel,
                               GltfRenderMaterial material,
                               GunVisualState gunVisualState,
                               ModuleVisualState moduleVisualState,
                               GunSlotVisibilityState visibilityState) {
        this.kind = kind == null ? Kind.EMPTY : kind;
        this.model = model;
        this.compiledModel = compiledModel == null ? CompiledGltfRenderModel.EMPTY : compiledModel;
        // compiledModel is normalised first, so boneIndex, markerIndex and the statuses below are
        // always derived from a non-null compiled model.
        boneIndex = this.compiledModel.boneIndex();
        markerIndex = RenderMarkerIndex.from(boneIndex);
        boneStatuses = createBoneStatuses(boneIndex);
        // A copy taken at construction, so later changes to the model's own list are not seen;
        // List.copyOf throws on a null element.
        meshBuffers = model == null ? List.of() : List.copyOf(model.nodeMeshes());
        this.material = material;
        materialState = RenderMaterialState.of(material);
        // Holds zero or one material.
        materials = material == null ? List.of() : List.of(material);
        // Null policies become EMPTY so the query methods below never need null checks.
        this.gunVisualState = gunVisualState == null ? GunVisualState.EMPTY : gunVisualState;
        this.moduleVisualState = moduleVisualState == null ? ModuleVisualState.EMPTY : moduleVisualState;
        this.visibilityState = visibilityState == null ? GunSlotVisibilityState.EMPTY : visibilityState;
    }

    public static ModularRenderModel of(GltfModelCache.BakedGltfModel model,
                                        GltfRenderMaterial material) {
        // A gun with no transparent nodes and no slot rules.
        return ofGun(model, material, GunVisualState.EMPTY, GunSlotVisibilityState.EMPTY);
    }

    /** Prepare the render contract for a gun. */
    public static ModularRenderModel ofGun(GltfModelCache.BakedGltfModel model,
                                           GltfRenderMaterial material,
                                           GunVisualState gunState,
                                           GunSlotVisibilityState visibilityState) {
        // A null model returns the shared EMPTY, whose kind is EMPTY rather than GUN.
        if (model == null) return EMPTY;
        return new ModularRenderModel(Kind.GUN, model,
                CompiledGltfRenderModel.of(model),
                material, gunState, ModuleVisualState.EMPTY, visibilityState);
    }

    public static ModularRenderModel ofModule(GltfModelCache.BakedGltfModel model,
                                              GltfRenderMaterial material,
                                              ModuleVisualState moduleState) {
        if (model == null) return EMPTY;
        return new ModularRenderModel(Kind.MODULE, model,
                CompiledGltfRenderModel.of(model),
                material, GunVisualState.EMPTY, moduleState, GunSlotVisibilityState.EMPTY);
    }

    /** Render contract for the player arms. */
    public static ModularRenderModel ofArms(GltfModelCache.BakedGltfModel model,
                                            GltfRenderMaterial material) {
        if (model == null) return EMPTY;
        return new ModularRenderModel(Kind.ARMS, model,
                CompiledGltfRenderModel.of(model),
                material, GunVisualState.EMPTY, ModuleVisualState.EMPTY,
                GunSlotVisibilityState.EMPTY);
    }

    /** Render contract for an FX preview model. */
    public static ModularRenderModel ofFxPreview(GltfModelCache.BakedGltfModel model,
                                                 GltfRenderMaterial material) {
        if (model == null) return EMPTY;
        return new ModularRenderModel(Kind.FX_PREVIEW, model,
                CompiledGltfRenderModel.of(model),
                material, GunVisualState.EMPTY, ModuleVisualState.EMPTY,
                GunSlotVisibilityState.EMPTY);
    }

    public Kind kind() { return kind; }
    public boolean empty() { return compiledModel.empty(); }
    public GltfModelCache.BakedGltfModel model() { return model; }
    public CompiledGltfRenderModel compiledModel() { return compiledModel; }

    public BoneIndexTable boneIndex() { return boneIndex; }

    /** Marker index built from the bone index. */
    public RenderMarkerIndex markerIndex() {
        return markerIndex;
    }

    /** One render status per bone index. */
    public RuntimeBoneRenderStatus[] boneStatuses() {
        return boneStatuses;
    }

    /** Return the status for a bone index, or {@code null} when out of range. */
    public RuntimeBoneRenderStatus boneStatus(int boneId) {
        // Any id outside 0 to length-1, including a negative one, yields null instead of throwing.
        return boneId >= 0 && boneId < boneStatuses.length ? boneStatuses[boneId] : null;
    }

    /** Look up the status by bone name. */
    public RuntimeBoneRenderStatus boneStatus(String boneName) {
        // The name goes through the bone index and then the same range check, so an index the
        // array cannot hold gives null.
        return boneStatus(boneIndex.indexOf(boneName));
    }

    public int boneStatusCount() {
        return boneStatuses.length;
    }

    public List<GltfModelCache.NodeMesh> meshBuffers() { return meshBuffers; }

    public GltfRenderMaterial material() { return material; }

    /** Material for the shader-pack route or the vanilla route. */
    public GltfRenderMaterial material(boolean shaderPackInUse) { return materialState.material(shaderPackInUse); }
    public RenderMaterialState materialState() { return materialState; }

    public List<GltfRenderMaterial> materials() { return materials; }

    /** Gun material policy, or {@link GunVisualState#EMPTY}. */
    public GunVisualState gunVisualState() {
        return gunVisualState;
    }

    /** Attached-module material policy, or {@link ModuleVisualState#EMPTY}. */
    public ModuleVisualState moduleVisualState() {
        return moduleVisualState;
    }

    /** Slot visibility rules, or {@link GunSlotVisibilityState#EMPTY}. */
    public GunSlotVisibilityState visibilityState() {
        return visibilityState;
    }

    public boolean hasTransparentNodes() {
        // True when either the gun or the module policy has entries; each factory leaves at least
        // one of the two as EMPTY.
        return gunVisualState.hasTransparentNodes() || moduleVisualState.hasTransparentNodes();
    }

    public boolean transparent(String boneName, String meshName) {
        // A bone or mesh counts as transparent if either policy claims it.
        return gunVisualState.transparent(boneName, meshName)
                || moduleVisualState.transparent(boneName, meshName);
    }

    public boolean opaque(String boneName, String meshName) {
        // The exact complement of transparent, so no bone and mesh pair is ever both.
        return !transparent(boneName, meshName);
    }

    public java.util.List<GunVisualState.TransparentEntry> gunTransparentEntries() {
        return gunVisualState.transparentEntries();
    }

    private static RuntimeBoneRenderStatus[] createBoneStatuses(BoneIndexTable boneIndex) {
        // A null or empty index gives a zero-length array, so boneStatusCount is 0 and boneStatus
        // returns null for every id.
        if (boneIndex == null || boneIndex.empty()) return new RuntimeBoneRenderStatus[0];
        RuntimeBoneRenderStatus[] statuses = new RuntimeBoneRenderStatus[boneIndex.size()];
        for (int i = 0; i < statuses.length; i++) {
            // Each status is seeded with the name at its index, so statuses[i] and
            // boneIndex.name(i) describe the same bone.
            statuses[i] = new RuntimeBoneRenderStatus(boneIndex.name(i));
        }
        return statuses;
    }
}
