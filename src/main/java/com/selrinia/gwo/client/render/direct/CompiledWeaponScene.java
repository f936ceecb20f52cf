/*
 * Compiles a receiver model and an ordered list of module nodes into one flat, index-addressed
 * weapon scene. compile walks the nodes once through a private Builder. The Builder appends each
 * model's bones to a shared bone table, gives each model one opaque draw plus zero or more
 * transparent draws, interns materials into a deduplicated table, and records special draws keyed
 * on kind, model, bone slot and name. build then freezes the lists into arrays and groups the
 * draws into batches. Descriptors refer to one another only by index into these arrays, with -1
 * meaning none.
 */
package com.selrinia.gwo.client.render.direct;

import com.selrinia.gwo.client.DeformableModuleRenderer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.render.context.GunRenderObject;
import com.selrinia.gwo.client.render.context.GunRenderObject.RenderObjectIdentity;
import com.selrinia.gwo.client.render.context.GunVisualState;
import com.selrinia.gwo.client.render.context.ModularRenderModel;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderNode;
import com.selrinia.gwo.client.render.context.ModuleVisualState;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.render.gpu.PbrBindingPolicy;
import com.selrinia.gwo.client.render.gpu.TransparencyPolicy;
import com.selrinia.gwo.client.render.gpu.WeightedGltfMeshRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static com.selrinia.gwo.client.render.context.GunRenderObject.EMPTY_IDENTITY;

/** Flat first-person weapon description: models, materials, draws, batches, bones and special draws. */
public final class CompiledWeaponScene {
    /**
     * Shared result for a missing or empty receiver. It has no models, so empty() is true, and
     * every table is a zero-length array.
     */
    public static final CompiledWeaponScene EMPTY = new CompiledWeaponScene(GunRenderObject.EMPTY_IDENTITY,
            new ModelDescriptor[0], new MaterialDescriptor[0], new DrawDescriptor[0], new DrawDescriptor[0],
            new DrawBatchDescriptor[0], new DrawBatchDescriptor[0], new BoneSlot[0],
            new SpecialDrawDescriptor[0], false);

    public enum SourceKind { RECEIVER, MODULE, ARMS }
    public enum DrawPass { OPAQUE, TRANSPARENT }
    public enum SpecialKind {
        ARMS, LASER, MUZZLE_FLASH, RETICLE, OPTICAL_LENS, SCOPE_STENCIL, PLAYER_AVATAR,
        PLAYER_NAMEPLATE, CHARM
    }

    /** Raster state of a material, without resource identity. */
    public record RasterStateKey(
            boolean transparent,
            boolean depthWrite,
            boolean depthTest,
            boolean doubleSided
    ) {
        /**
         * A null material maps to an opaque, depth-writing, depth-tested, single-sided state,
         * which is also what a null entry in the material table gets.
         */
        public static RasterStateKey of(GltfRenderMaterial material) {
            if (material == null) return new RasterStateKey(false, true, true, false);
            return new RasterStateKey(
                    TransparencyPolicy.isTransparent(material),
                    material.depthWrite(),
                    material.depthTest(),
                    material.doubleSided());
        }
    }

    /**
     * Entry in the scene's material table. index is its position in materials(), and vanilla holds
     * the authored material's forShaderPack(false) form, or null when authored is null.
     */
    public record MaterialDescriptor(
            int index,
            GltfRenderMaterial authored,
            GltfRenderMaterial vanilla,
            RasterStateKey rasterState
    ) {
        /**
         * Picks between the authored and vanilla forms by delegating to PbrBindingPolicy with the
         * shader-pack flag the caller passes.
         */
        public GltfRenderMaterial routed(boolean shaderPack) {
            return PbrBindingPolicy.route(authored, vanilla, shaderPack);
        }
    }

    /**
     * One compiled model. boneBase and boneCount give its contiguous range in the scene-wide bone
     * table. parentModelIndex and parentBoneIndex are -1 for the receiver, which compile always
     * places at model 0.
     */
    public record ModelDescriptor(
            int index,
            SourceKind source,
            String nodeId,
            int parentModelIndex,
            int parentBoneIndex,
            int boneBase,
            int boneCount,
            int meshCount,
            GltfModelCache.BakedGltfModel model,
            ModularRenderModel modularModel
    ) {}

    /**
     * Draws a subset of one model's meshes. index is its position in its own pass array, so opaque
     * and transparent draws are numbered from zero independently.
     */
    public record DrawDescriptor(
            int index,
            DrawPass pass,
            int modelIndex,
            int materialIndex,
            int boneBase,
            int boneCount,
            List<String> nodeNames,
            Set<String> matchedMeshNames,
            boolean opticalSurface
    ) {
        /**
         * Null collections become empty, and the stored copies are immutable, so later edits to
         * the caller's collections don't reach the draw. List.copyOf and Set.copyOf throw on null
         * elements.
         */
        public DrawDescriptor {
            nodeNames = nodeNames == null ? List.of() : List.copyOf(nodeNames);
            matchedMeshNames = matchedMeshNames == null ? Set.of() : Set.copyOf(matchedMeshNames);
        }
    }

    /**
     * A group of draws in one pass that share a material. drawIndices point into that pass's draw
     * array.
     */
    public record DrawBatchDescriptor(DrawPass pass, int materialIndex, int[] drawIndices) {
        public DrawBatchDescriptor {
            // Cloned here and again in the accessor below, so neither the builder nor a caller can
            // change a batch's indices after construction.
            drawIndices = drawIndices == null ? new int[0] : drawIndices.clone();
        }

        @Override
        public int[] drawIndices() {
            return drawIndices.clone();
        }
    }

    /** Global slot in the scene-wide bone table. */
    public record BoneSlot(int index, int modelIndex, int localIndex, String name) {
        /**
         * index equals the slot's position in boneSlots(), and localIndex is its position in the
         * owning model's own bone list. A null name is stored as the empty string.
         */
        public BoneSlot {
            name = name == null ? "" : name;
        }
    }

    /**
     * A draw handled outside the opaque and transparent passes. modelIndex and boneSlot are -1
     * when it belongs to no model or no bone, as with the three global entries added last.
     */
    public record SpecialDrawDescriptor(
            int index,
            SpecialKind kind,
            int modelIndex,
            int boneSlot,
            String nodeName
    ) {
        public SpecialDrawDescriptor {
            nodeName = nodeName == null ? "" : nodeName;
        }
    }

    private final RenderObjectIdentity identity;
    private final ModelDescriptor[] models;
    private final MaterialDescriptor[] materials;
    private final DrawDescriptor[] opaqueDraws;
    private final DrawDescriptor[] transparentDraws;
    private final DrawBatchDescriptor[] opaqueBatches;
    private final DrawBatchDescriptor[] transparentBatches;
    private final BoneSlot[] boneSlots;
    private final SpecialDrawDescriptor[] specialDraws;
    private final boolean shaderPackRoute;
    /**
     * Each thread lazily gets its own FirstPersonFrameData bound to this scene, so frame data
     * built on one thread is not seen by another.
     */
    private final ThreadLocal<FirstPersonFrameData> frameData;

    private CompiledWeaponScene(RenderObjectIdentity identity,
                                ModelDescriptor[] models,
                                MaterialDescriptor[] materials,
                                DrawDescriptor[] opaqueDraws,
                                DrawDescriptor[] transparentDraws,
                                DrawBatchDescriptor[] opaqueBatches,
                                DrawBatchDescriptor[] transparentBatches,
                                BoneSlot[] boneSlots,
                                SpecialDrawDescriptor[] specialDraws,
                                boolean shaderPackRoute) {
        this.identity = identity == null ? EMPTY_IDENTITY : identity;
        // The arrays are stored as given, and the accessors below return them as they are, so
        // writing into a returned array changes the scene for every user.
        this.models = models;
        this.materials = materials;
        this.opaqueDraws = opaqueDraws;
        this.transparentDraws = transparentDraws;
        this.opaqueBatches = opaqueBatches;
        this.transparentBatches = transparentBatches;
        this.boneSlots = boneSlots;
        this.specialDraws = specialDraws;
        this.shaderPackRoute = shaderPackRoute;
        this.frameData = ThreadLocal.withInitial(() -> new FirstPersonFrameData(this));
    }

    /**
     * Returns EMPTY when the receiver is null or empty. Otherwise the receiver becomes model 0,
     * each usable module node is added in list order, and the global specials come last.
     */
    public static CompiledWeaponScene compile(RenderObjectIdentity identity,
                                              ModularRenderModel receiver,
                                              List<ModuleRenderNode> moduleNodes) {
        if (receiver == null || receiver.empty()) return EMPTY;
        Builder builder = new Builder(identity);
        builder.addModel(SourceKind.RECEIVER, "receiver", -1, -1, receiver, receiver.material(),
                receiver.gunVisualState(), null);
        // Maps node ids to model indices so each module can find its parent. A parent id that is
        // unseen, skipped or null falls back to the receiver, model 0, so parents must come before
        // their children in moduleNodes to be attached to them.
        Map<String, Integer> modelByNode = new LinkedHashMap<>();
        modelByNode.put("receiver", 0);
        if (moduleNodes != null) {
            for (ModuleRenderNode node : moduleNodes) {
                // A node without an instance, or whose model is null or empty, gets no model index
                // and no entry in modelByNode, so its children attach to the receiver.
                if (node == null || node.instance() == null) continue;
                ModuleRenderInstance instance = node.instance();
                ModularRenderModel model = instance.modularModel();
                if (model == null || model.empty()) continue;
                int parentModel = modelByNode.getOrDefault(node.parentNodeId(), 0);
                int modelIndex = builder.addModel(SourceKind.MODULE, node.nodeId(), parentModel,
                        node.parentBoneIndex(), model, instance.material(), null, instance.visualState());
                // A repeated node id overwrites the earlier mapping, so later children bind to the
                // most recent model with that id.
                modelByNode.put(node.nodeId(), modelIndex);
            }
        }
        // Runs after all models, so the three global specials always sit at the end of the special
        // list.
        builder.addGlobalSpecials();
        return builder.build();
    }

    public RenderObjectIdentity identity() { return identity; }
    public ModelDescriptor[] models() { return models; }
    public MaterialDescriptor[] materials() { return materials; }
    public DrawDescriptor[] opaqueDraws() { return opaqueDraws; }
    public DrawDescriptor[] transparentDraws() { return transparentDraws; }
    public DrawBatchDescriptor[] opaqueBatches() { return opaqueBatches; }
    public DrawBatchDescriptor[] transparentBatches() { return transparentBatches; }
    public BoneSlot[] boneSlots() { return boneSlots; }
    public SpecialDrawDescriptor[] specialDraws() { return specialDraws; }
    public boolean shaderPackRoute() { return shaderPackRoute; }
    /**
     * Returns the calling thread's frame data, creating it on first use.
     */
    public FirstPersonFrameData frameData() { return frameData.get(); }
    public boolean empty() { return models.length == 0; }
    /**
     * True when the scene has exactly the expected number of models. A negative expectation counts
     * as zero, so it matches only an empty scene.
     */
    public boolean coversModelCount(int expected) { return models.length == Math.max(0, expected); }

    /**
     * Accumulates the scene in list form. Each add appends at the current list size, so every
     * descriptor's index equals its position in its list.
     */
    private static final class Builder {
        private final RenderObjectIdentity identity;
        private final boolean shaderPack;
        private final List<ModelDescriptor> models = new ArrayList<>();
        private final List<MaterialDescriptor> materials = new ArrayList<>();
        /**
         * Interning map from material to table index. Lookups use the material's equals and
         * hashCode, and LinkedHashMap accepts a null material as a key.
         */
        private final Map<GltfRenderMaterial, Integer> materialIndices = new LinkedHashMap<>();
        private final List<DrawDescriptor> opaque = new ArrayList<>();
        private final List<DrawDescriptor> transparent = new ArrayList<>();
        private final List<BoneSlot> bones = new ArrayList<>();
        private final List<SpecialDrawDescriptor> specials = new ArrayList<>();
        /**
         * Keys already emitted by addSpecial, used to drop duplicate special draws.
         */
        private final Set<String> specialKeys = new LinkedHashSet<>();

        private Builder(RenderObjectIdentity identity) {
            this.identity = identity == null ? EMPTY_IDENTITY : identity;
            // Shader-pack routing is on only when the identity's state is exactly the string
            // shader:on. Any other value, or null, turns it off.
            this.shaderPack = "shader:on".equals(this.identity.shaderPackState());
        }

        private int addModel(SourceKind source,
                             String nodeId,
                             int parentModelIndex,
                             int parentBoneIndex,
                             ModularRenderModel model,
                             GltfRenderMaterial baseMaterial,
                             GunVisualState gunVisual,
                             ModuleVisualState moduleVisual) {
            // The model index and bone base are read before anything is appended, so the new
            // model's bones start at the current end of the shared table. For example, a receiver
            // with 3 bones takes slots 0 to 2, and a following module with 2 bones gets boneBase 3
            // and slots 3 and 4.
            int modelIndex = models.size();
            int boneBase = bones.size();
            List<String> boneNames = model.boneIndex().names();
            for (int i = 0; i < boneNames.size(); i++) {
                bones.add(new BoneSlot(bones.size(), modelIndex, i, boneNames.get(i)));
            }
            ModelDescriptor descriptor = new ModelDescriptor(modelIndex, source, nodeId,
                    parentModelIndex, parentBoneIndex, boneBase, boneNames.size(),
                    model.meshBuffers().size(), model.model(), model);
            models.add(descriptor);
            // The base material is interned before any of this model's transparent materials, so
            // on first sight it gets the lower table index.
            int baseIndex = materialIndex(baseMaterial);
            Set<String> opaqueMeshes = opaqueMeshNames(model, gunVisual, moduleVisual);
            if (source == SourceKind.RECEIVER) {
                // Deforming receiver meshes are left out of the opaque draw.
                Set<String> deformable =
                        WeightedGltfMeshRenderer.deformingMeshes(model.model());
                opaqueMeshes = opaqueMeshes.stream()
                        .filter(name -> !deformable.contains(name))
                        .collect(java.util.stream.Collectors.toUnmodifiableSet());
            }
            if (source == SourceKind.MODULE) {
                // Deformable module meshes are left out of the opaque draw.
                Set<String> deformable =
                        DeformableModuleRenderer.meshes(model.model());
                opaqueMeshes = opaqueMeshes.stream()
                        .filter(name -> !deformable.contains(name))
                        .collect(java.util.stream.Collectors.toUnmodifiableSet());
            }
            // Exactly one opaque draw is added per model, even when no mesh survives the filters.
            // So opaque draw i always belongs to model i and carries that model's full bone range.
            opaque.add(new DrawDescriptor(opaque.size(), DrawPass.OPAQUE, modelIndex, baseIndex,
                    boneBase, boneNames.size(), List.of(), opaqueMeshes, false));
            if (gunVisual != null) {
                // Gun visual entries, which compile passes only for the receiver, become
                // transparent draws of their rigid meshes only. Meshes the weighted renderer
                // deforms are dropped, and an entry left with no meshes yields no draw.
                for (GunVisualState.TransparentEntry entry : gunVisual.transparentEntries()) {
                    Set<String> rigidMeshes = entry.matchedMeshNames().stream()
                            .filter(name -> !WeightedGltfMeshRenderer.deforms(model.model(), name))
                            .collect(java.util.stream.Collectors.toUnmodifiableSet());
                    if (!rigidMeshes.isEmpty()) {
                        addTransparent(descriptor, entry.material(true), entry.nodeNames(),
                                rigidMeshes, false);
                    }
                }
            }
            if (moduleVisual != null) {
                for (ModuleVisualState.TransparentEntry entry : moduleVisual.transparentEntries()) {
                    // A scope optical entry produces one SCOPE_STENCIL special per node name
                    // instead of a transparent draw. A node name that is not a bone of this model
                    // gets bone slot -1.
                    if (moduleVisual.scopeOpticalEntry(entry)) {
                        for (String name : entry.nodeNames()) {
                            addSpecial(SpecialKind.SCOPE_STENCIL, modelIndex,
                                    globalBoneSlot(descriptor, name), name);
                        }
                        continue;
                    }
                    Set<String> rigidMeshes = entry.matchedMeshNames().stream()
                            .filter(name -> !WeightedGltfMeshRenderer.deforms(model.model(), name))
                            .collect(java.util.stream.Collectors.toUnmodifiableSet());
                    // Unlike gun entries, module entries carry the visual state's optical-surface
                    // flag into the draw.
                    if (!rigidMeshes.isEmpty()) {
                        addTransparent(descriptor, entry.material(true), entry.nodeNames(),
                                rigidMeshes, moduleVisual.opticalSurfaceEntry(entry));
                    }
                }
                // The reticle special is keyed on the module's node id with no bone slot, so it is
                // recorded once per module, apart from any reticle specials that come from bone or
                // mesh names.
                if (moduleVisual.hasReticleMeshConfig()) {
                    addSpecial(SpecialKind.RETICLE, modelIndex, -1, nodeId);
                }
            }
            // Name-based specials are added after this model's explicit specials, so they follow
            // them in the special list.
            compileNamedSpecials(descriptor);
            return modelIndex;
        }

        /**
         * Collects the mesh names the opaque draw should cover and returns them as an immutable
         * set. The set is empty when the model has no bone-mesh data.
         */
        private static Set<String> opaqueMeshNames(ModularRenderModel model,
                                                   GunVisualState gunVisual,
                                                   ModuleVisualState moduleVisual) {
            if (model == null || model.model() == null || model.model().boneMeshModel() == null) return Set.of();
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (BoneMeshModel.Segment segment : model.model().boneMeshModel().renderableSegments()) {
                String boneName = segment.boneName();
                String meshName = segment.meshName();
                // A segment is left out when either visual state marks it transparent, or when its
                // bone name or mesh name counts as a sight overlay bone of this model.
                if ((gunVisual != null && gunVisual.transparent(boneName, meshName))
                        || (moduleVisual != null && (moduleVisual.transparent(boneName, meshName)
                        || moduleVisual.sightOverlayMeshBone(boneName, model.model())
                        || moduleVisual.sightOverlayMeshBone(meshName, model.model())))) {
                    continue;
                }
                String boneLower = boneName == null ? "" : boneName.toLowerCase(Locale.ROOT);
                String meshLower = meshName == null ? "" : meshName.toLowerCase(Locale.ROOT);
                // Player avatar and nameplate segments are kept out of the opaque draw but still
                // reach the special list through compileNamedSpecials. The names are lowercased
                // first because specialKind matches lowercase substrings.
                if (specialKind(boneLower) == SpecialKind.PLAYER_AVATAR
                        || specialKind(boneLower) == SpecialKind.PLAYER_NAMEPLATE
                        || specialKind(meshLower) == SpecialKind.PLAYER_AVATAR
                        || specialKind(meshLower) == SpecialKind.PLAYER_NAMEPLATE) {
                    continue;
                }
                // BoneMeshModel names an unnamed mesh "", so no null is added here.
                names.add(meshName);
            }
            return Set.copyOf(names);
        }

        private void addTransparent(ModelDescriptor model,
                                    GltfRenderMaterial material,
                                    List<String> nodeNames,
                                    Set<String> meshNames,
                                    boolean opticalSurface) {
            // The transparent draw shares the owning model's full bone range and is numbered by
            // its position in the transparent list.
            int materialIndex = materialIndex(material);
            transparent.add(new DrawDescriptor(transparent.size(), DrawPass.TRANSPARENT,
                    model.index(), materialIndex, model.boneBase(), model.boneCount(),
                    nodeNames, meshNames, opticalSurface));
        }

        /**
         * Returns the existing index for an equal material, otherwise appends a new descriptor.
         * For example, base material A, then transparent B, then A again yield indices 0, 1 and 0.
         */
        private int materialIndex(GltfRenderMaterial material) {
            Integer existing = materialIndices.get(material);
            if (existing != null) return existing;
            int index = materials.size();
            GltfRenderMaterial vanilla = material == null ? null : material.forShaderPack(false);
            materials.add(new MaterialDescriptor(index, material, vanilla, RasterStateKey.of(material)));
            materialIndices.put(material, index);
            return index;
        }

        /**
         * Scans bone names, then renderable mesh names, for special-kind keywords. Bone matches
         * carry their global bone slot and mesh matches carry -1, so a bone and a mesh with the
         * same name give two distinct specials.
         */
        private void compileNamedSpecials(ModelDescriptor descriptor) {
            for (String boneName : descriptor.modularModel().boneIndex().names()) {
                SpecialKind kind = specialKind(normalizeName(boneName));
                if (kind != null) addSpecial(kind, descriptor.index(), globalBoneSlot(descriptor, boneName), boneName);
            }
            // The bone scan above uses the modular model's bone index, so it runs even when the
            // baked model or its bone-mesh data is null.
            if (descriptor.model() == null || descriptor.model().boneMeshModel() == null) return;
            for (BoneMeshModel.Segment segment : descriptor.model().boneMeshModel().renderableSegments()) {
                String meshName = segment.meshName();
                SpecialKind meshKind = specialKind(normalizeName(meshName));
                if (meshKind != null) addSpecial(meshKind, descriptor.index(), -1, meshName);
            }
        }

        private static String normalizeName(String name) {
            return name == null ? "" : name.toLowerCase(Locale.ROOT);
        }

        /**
         * Classifies a lowercase name by substring, and the first matching test wins. For example,
         * scope_lens_reticle is RETICLE because reticle is tested before lens, and laser_lens is
         * OPTICAL_LENS because lens is tested before laser. The name must not be null; callers
         * pass normalizeName output or already-lowercased strings.
         */
        private static SpecialKind specialKind(String name) {
            if (name.contains("nameplate")) return SpecialKind.PLAYER_NAMEPLATE;
            if (name.contains("avatar_head") || name.contains("player_head")) return SpecialKind.PLAYER_AVATAR;
            if (name.contains("reticle")) return SpecialKind.RETICLE;
            if (name.contains("stencil") || name.contains("scope_optical")) return SpecialKind.SCOPE_STENCIL;
            if (name.contains("lens") || name.contains("lense")) return SpecialKind.OPTICAL_LENS;
            if (name.contains("laser")) return SpecialKind.LASER;
            if (name.equals("tag_flash") || name.contains("muzzle")) return SpecialKind.MUZZLE_FLASH;
            if (name.contains("charm") || name.contains("cosmetic")) return SpecialKind.CHARM;
            return null;
        }

        /**
         * Maps a bone name to its scene-wide slot by adding the model's bone base to the name's
         * local index. For example, local 1 in a model with base 3 gives slot 4; an unknown name
         * gives -1.
         */
        private int globalBoneSlot(ModelDescriptor model, String boneName) {
            int local = model.modularModel().boneIndex().indexOf(boneName);
            return local < 0 ? -1 : model.boneBase() + local;
        }

        private void addSpecial(SpecialKind kind, int modelIndex, int boneSlot, String nodeName) {
            // Two specials are duplicates only when kind, model, bone slot and name all match. A
            // duplicate is dropped silently, and the first entry keeps its index.
            String key = kind + "|" + modelIndex + "|" + boneSlot + "|" + nodeName;
            if (!specialKeys.add(key)) return;
            specials.add(new SpecialDrawDescriptor(specials.size(), kind, modelIndex, boneSlot, nodeName));
        }

        private void addGlobalSpecials() {
            // Global specials belong to no model or bone, so both indices are -1.
            addSpecial(SpecialKind.ARMS, -1, -1, "arms");
            addSpecial(SpecialKind.LASER, -1, -1, "first_person_laser");
            addSpecial(SpecialKind.MUZZLE_FLASH, -1, -1, "first_person_muzzle_flash");
        }

        /**
         * The draw arrays are built first so the batches index the same arrays the scene stores.
         */
        private CompiledWeaponScene build() {
            DrawDescriptor[] opaqueDraws = opaque.toArray(DrawDescriptor[]::new);
            DrawDescriptor[] transparentDraws = transparent.toArray(DrawDescriptor[]::new);
            return new CompiledWeaponScene(identity, models.toArray(ModelDescriptor[]::new),
                    materials.toArray(MaterialDescriptor[]::new), opaqueDraws, transparentDraws,
                    compileBatches(DrawPass.OPAQUE, opaqueDraws),
                    compileBatches(DrawPass.TRANSPARENT, transparentDraws),
                    bones.toArray(BoneSlot[]::new), specials.toArray(SpecialDrawDescriptor[]::new),
                    shaderPack);
        }
    }

    /**
     * Transparent draws get one batch each, in draw order, and are never merged by material.
     * Opaque draws are grouped by material, with batches ordered by each material's first draw and
     * draws kept in order inside a batch. For example, opaque draws 0, 1 and 2 with materials 0, 1
     * and 0 give batches {material 0: draws 0, 2} and {material 1: draw 1}.
     */
    static DrawBatchDescriptor[] compileBatches(DrawPass pass, DrawDescriptor[] draws) {
        if (draws == null || draws.length == 0) return new DrawBatchDescriptor[0];
        if (pass == DrawPass.TRANSPARENT) {
            DrawBatchDescriptor[] result = new DrawBatchDescriptor[draws.length];
            for (int i = 0; i < draws.length; i++) {
                result[i] = new DrawBatchDescriptor(pass, draws[i].materialIndex(),
                        new int[] { draws[i].index() });
            }
            return result;
        }
        // LinkedHashMap keeps materials in first-seen order, which fixes the batch order for a
        // given draw array.
        Map<Integer, List<Integer>> grouped = new LinkedHashMap<>();
        for (DrawDescriptor draw : draws) {
            grouped.computeIfAbsent(draw.materialIndex(), ignored -> new ArrayList<>())
                    .add(draw.index());
        }
        DrawBatchDescriptor[] result = new DrawBatchDescriptor[grouped.size()];
        int batch = 0;
        for (Map.Entry<Integer, List<Integer>> entry : grouped.entrySet()) {
            int[] indices = new int[entry.getValue().size()];
            for (int i = 0; i < indices.length; i++) indices[i] = entry.getValue().get(i);
            result[batch++] = new DrawBatchDescriptor(pass, entry.getKey(), indices);
        }
        return result;
    }
}
