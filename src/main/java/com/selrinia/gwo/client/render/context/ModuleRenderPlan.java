/*
 * Turns a gun definition and a client snapshot of its module tree into an immutable plan of
 * renderable module instances, each with its own material, visual state and compiled model. Units
 * with no usable module or model are dropped, and so is every unit that a parent module's
 * "hide_bones" rule hides. The rest are indexed three ways: by node id, by position in a list, and
 * by the marker or node names their models contain. They are also arranged into a render graph
 * whose node order follows the tree. At query time, module poses are found by walking up parent
 * anchors to a caller-supplied root marker resolver, and marker matrices are then composed on top
 * of those poses. Both are memoized in one lazily built per-resolver cache, which close()
 * discards.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ModuleRenderPlan {
    /**
     * Shared plan for a missing definition, a missing snapshot or a disabled module tree. It holds
     * no instances, an empty graph and an empty marker index.
     */
    public static final ModuleRenderPlan EMPTY =
            new ModuleRenderPlan(null, null, "", Map.of(), ModuleRenderGraph.EMPTY, Map.of());

    private final GunDefinition definition;
    private final ResourceLocation fallbackTexture;
    private final String rootNodeId;
    /**
     * Keyed by unit node id in snapshot order. The list, index map and per-index arrays below all
     * follow this same iteration order.
     */
    private final Map<String, ModuleRenderInstance> instancesByNode;
    private final List<ModuleRenderInstance> instances;
    /**
     * Node id to position in instances, so that queries by id can use the array-based pose cache.
     */
    private final Map<String, Integer> instanceIndices;
    /**
     * Index of each instance's parent within instances, or -1 when the parent is the root node or
     * is not in the plan.
     */
    private final int[] parentInstanceIndices;
    /**
     * Precomputed local transform per instance (translate, then rotate, then scale), so poses do
     * not rebuild it on every query.
     */
    private final Matrix4f[] moduleTransforms;
    /**
     * Inverse global matrix of the module model's "model_anchor_node", or null when none is set or
     * the node cannot be inverted.
     */
    private final Matrix4f[] modelAnchorInverses;
    private final ModuleRenderGraph graph;
    private final Map<String, List<String>> markerNodesByName;
    /**
     * Memoized poses and markers for the most recent root marker resolver. It is rebuilt when a
     * different resolver object is passed, or after close().
     */
    private transient GraphFrameCache graphFrameCache;

    private ModuleRenderPlan(GunDefinition definition,
                             ResourceLocation fallbackTexture,
                             String rootNodeId,
                             Map<String, ModuleRenderInstance> instancesByNode,
                             ModuleRenderGraph graph,
                             Map<String, List<String>> markerNodesByName) {
        this.definition = definition;
        this.fallbackTexture = fallbackTexture;
        this.rootNodeId = rootNodeId == null ? "" : rootNodeId;
        this.instancesByNode = instancesByNode;
        // The list copy fixes the instance order. Every index-based array below is filled in this
        // order.
        this.instances = List.copyOf(instancesByNode.values());
        LinkedHashMap<String, Integer> indices = new LinkedHashMap<>();
        for (int index = 0; index < instances.size(); index++) {
            indices.put(instances.get(index).unit().nodeId(), index);
        }
        this.instanceIndices = Collections.unmodifiableMap(indices);
        this.parentInstanceIndices = new int[instances.size()];
        this.moduleTransforms = new Matrix4f[instances.size()];
        this.modelAnchorInverses = new Matrix4f[instances.size()];
        // Pre-filled with -1 so any parent that is missing from the plan reads as "no parent
        // instance".
        Arrays.fill(parentInstanceIndices, -1);
        for (int index = 0; index < instances.size(); index++) {
            ModuleRenderInstance instance = instances.get(index);
            parentInstanceIndices[index] = indices.getOrDefault(instance.unit().parentId(), -1);
            moduleTransforms[index] = moduleTransformMatrix(instance.module());
            // The state value names a node in the module's own model. Its global matrix is later
            // undone, so that this node, rather than the model origin, sits on the parent anchor.
            String anchors = instance.module().states().getOrDefault("model_anchor_node", "");
            Matrix4f raw = anchors.isBlank() ? null : instance.modularModel().compiledModel().nodeGlobal(anchors);
            // A determinant at or below 1e-8 in magnitude is treated as singular, and the
            // correction is skipped instead of inverting into non-finite values.
            modelAnchorInverses[index] = raw != null && Math.abs(raw.determinant()) > 1.0e-8F ? new Matrix4f(raw).invert() : null;
        }
        this.graph = graph == null ? ModuleRenderGraph.EMPTY : graph;
        this.markerNodesByName = markerNodesByName == null ? Map.of() : markerNodesByName;
    }

    /**
     * Resolves models through the global glTF model cache. The overload below lets another
     * resolver be supplied in place of the cache.
     */
    public static ModuleRenderPlan build(GunDefinition definition, ClientModuleTreeCache.Snapshot snapshot, ResourceLocation fallbackTexture) {
        return build(definition, snapshot, fallbackTexture, GltfModelCache::get);
    }

    static ModuleRenderPlan build(GunDefinition definition,
                                 ClientModuleTreeCache.Snapshot snapshot,
                                 ResourceLocation fallbackTexture,
                                 Function<ResourceLocation, GltfModelCache.BakedGltfModel> modelResolver) {
        // Any of these three conditions yields the shared EMPTY plan, never null.
        if (definition == null || snapshot == null || !definition.moduleTree().enabled()) {
            return EMPTY;
        }
        // The gun-level material is the base that each module's material inherits from when the
        // module shares the gun's texture.
        GltfRenderMaterial gunMaterial = GunRenderObject.material(definition, fallbackTexture);
        Map<String, ModuleRenderInstance> instances = new LinkedHashMap<>();
        // Units are visited in snapshot order, which becomes the instance order. A repeated node
        // id replaces the earlier instance's value but keeps the earlier map position.
        for (ModuleTree.Unit unit : snapshot.units()) {
            if (unit == null || unit.nodeId() == null || unit.nodeId().isBlank()) {
                continue;
            }
            // A unit is kept only when its module id is defined, the module has a model, and the
            // model resolves to a non-empty baked model. Anything else is silently skipped.
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module == null || module.model() == null) {
                continue;
            }
            GltfModelCache.BakedGltfModel model = modelResolver.apply(module.model());
            if (model == null || model.isEmpty()) {
                continue;
            }
            GltfRenderMaterial material = moduleMaterial(module, gunMaterial);
            ResourceLocation texture = material.diffuse();
            ModuleVisualState visualState = ModuleVisualState.of(module, material, model);
            ModularRenderModel modularModel = ModularRenderModel.ofModule(model, material, visualState);
            instances.put(unit.nodeId(), new ModuleRenderInstance(unit, module, model, modularModel.compiledModel(), modularModel, texture, material, visualState));
        }
        // Hidden nodes are collected first and removed afterwards, so each check walks the full,
        // unpruned parent chain.
        HashSet<String> hiddenNodes = new HashSet<>();
        for (Map.Entry<String, ModuleRenderInstance> entry : instances.entrySet()) {
            if (hiddenByParentSocket(entry.getValue(), instances)) {
                hiddenNodes.add(entry.getKey());
            }
        }
        instances.keySet().removeAll(hiddenNodes);
        // Graph and marker index are built from the pruned, read-only map, so hidden modules never
        // become render nodes or marker owners.
        Map<String, ModuleRenderInstance> immutableInstances = Collections.unmodifiableMap(new LinkedHashMap<>(instances));
        ModuleRenderGraph graph = buildGraph(snapshot, immutableInstances);
        Map<String, List<String>> markerNodes = buildMarkerNodeIndex(immutableInstances);
        return new ModuleRenderPlan(definition, fallbackTexture, snapshot.rootNodeId(), immutableInstances, graph, markerNodes);
    }

    /**
     * Walks from the instance up through its ancestors. At each step it asks whether the child's
     * socket anchor is hidden by its parent's "hide_bones" rule. Because the walk continues
     * upward, a module under a hidden module is hidden too. For example, with scope on rail and
     * rail on a hidden socket of the receiver, the scope is removed as well.
     */
    private static boolean hiddenByParentSocket(ModuleRenderInstance instance, Map<String, ModuleRenderInstance> instances) {
        if (instance == null || instance.unit() == null || instances == null || instances.isEmpty()) {
            return false;
        }
        HashSet<String> visited = new HashSet<>();
        ModuleRenderInstance current = instance;
        while (current != null && current.unit() != null) {
            String parentId = current.unit().parentId();
            // Returns false at a missing parent id, and also when a parent id repeats, so a cyclic
            // chain ends instead of looping.
            if (parentId == null || parentId.isBlank() || !visited.add(parentId)) {
                return false;
            }
            ModuleRenderInstance parent = instances.get(parentId);
            if (parent == null) {
                return false;
            }
            // The unit's own anchor takes precedence. The module's default anchor is used only
            // when the unit gives none.
            String anchor = current.unit().anchorNode();
            if ((anchor == null || anchor.isBlank()) && current.module() != null) {
                anchor = current.module().anchorNode();
            }
            if (matchesHiddenSocket(parent, anchor)) {
                return true;
            }
            current = parent;
        }
        return false;
    }

    /**
     * "hide_bones" is a list separated by commas, semicolons or whitespace. "rail_top; grip
     * laser" yields three rules, and any one rule matching hides the anchor.
     */
    private static boolean matchesHiddenSocket(ModuleRenderInstance parent, String anchor) {
        if (parent == null || parent.module() == null || anchor == null || anchor.isBlank()) {
            return false;
        }
        String configured = parent.module().states().getOrDefault("hide_bones", "");
        if (configured.isBlank()) {
            return false;
        }
        for (String rule : configured.split("[,;\\s]+")) {
            if (!rule.isBlank() && boneMatchesRule(anchor, rule, parent.model())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A rule matches three ways: the bone name equals it, the bone name lies under it as a path
     * (rule "rail" matches "rail/front"), or any ancestor of the bone in the parent model's node
     * hierarchy equals it.
     */
    private static boolean boneMatchesRule(String boneName, String rule, GltfModelCache.BakedGltfModel model) {
        if (boneName == null || rule == null || rule.isBlank()) {
            return false;
        }
        if (boneName.equals(rule) || boneName.startsWith(rule + "/")) {
            return true;
        }
        String current = boneName;
        // Climbs parent links in the model's node info until a parent equals the rule, or until
        // the parent is absent or blank. With no model, only the name checks above apply.
        while (model != null) {
            GltfModelCache.NodeInfo info = model.nodeInfo(current);
            if (info == null || info.parent() == null || info.parent().isBlank()) {
                return false;
            }
            if (info.parent().equals(rule)) {
                return true;
            }
            current = info.parent();
        }
        return false;
    }

    /**
     * Builds a module's material from its own maps, falling back to the gun material only when the
     * two share the same diffuse texture.
     */
    private static GltfRenderMaterial moduleMaterial(GunDefinition.ModuleDefinition module, GltfRenderMaterial gunMaterial) {
        // True when the module has no texture or uses exactly the gun's diffuse. Only then do the
        // gun's other maps line up with its UVs and get inherited.
        boolean sharedGunAtlas = module.texture() == null || Objects.equals(module.texture(), gunMaterial.diffuse());
        ResourceLocation diffuse = module.texture() == null ? gunMaterial.diffuse() : module.texture();
        ResourceLocation normal = module.normal() != null ? module.normal() : (sharedGunAtlas ? gunMaterial.normal() : null);
        ResourceLocation specular = module.specular() != null ? module.specular() : (sharedGunAtlas ? gunMaterial.specular() : null);
        ResourceLocation roughness = sharedGunAtlas ? gunMaterial.roughness() : null;
        ResourceLocation metallic = sharedGunAtlas ? gunMaterial.metallic() : null;
        ResourceLocation emissive = module.emissive() != null ? module.emissive() : (sharedGunAtlas ? gunMaterial.emissive() : null);
        // A module with its own separate texture gets fixed defaults: specular 0.35, roughness
        // 0.55, metallic 0. It has no roughness or metallic maps, since the module cannot supply
        // those.
        float specularStrength = sharedGunAtlas ? gunMaterial.specularStrength() : 0.35F;
        float roughnessValue = sharedGunAtlas ? gunMaterial.roughnessValue() : 0.55F;
        float metallicValue = sharedGunAtlas ? gunMaterial.metallicValue() : 0.0F;
        // An explicit module emissive map brings the module's own strength. Otherwise the gun's
        // strength is used on a shared atlas, and the module's strength when not shared.
        float emissiveStrength = module.emissive() != null ? module.emissiveStrength() : (sharedGunAtlas ? gunMaterial.emissiveStrength() : module.emissiveStrength());
        return new GltfRenderMaterial(diffuse, normal, specular, roughness, metallic, emissive, specularStrength, roughnessValue, metallicValue, emissiveStrength);
    }

    /**
     * Maps every marker name and every compiled node name to the node ids whose models contain it,
     * listed in instance order. Preferred-owner lookup and root-level anchor search depend on this
     * order.
     */
    private static Map<String, List<String>> buildMarkerNodeIndex(Map<String, ModuleRenderInstance> instances) {
        if (instances == null || instances.isEmpty()) {
            return Map.of();
        }
        Map<String, List<String>> mutable = new LinkedHashMap<>();
        for (ModuleRenderInstance instance : instances.values()) {
            if (instance == null || instance.unit() == null || instance.modularModel() == null) {
                continue;
            }
            String nodeId = instance.unit().nodeId();
            if (nodeId == null || nodeId.isBlank()) {
                continue;
            }
            for (String marker : instance.modularModel().markerIndex().markers().keySet()) {
                addMarkerOwner(mutable, marker, nodeId);
            }
            // Plain node names are indexed too, so a module can anchor to any named node of
            // another module, not only to declared markers.
            for (String marker : instance.modularModel().compiledModel().nodeNames()) {
                addMarkerOwner(mutable, marker, nodeId);
            }
        }
        // Each owner list is copied into an immutable list, and the map is wrapped, so the
        // finished index cannot change.
        Map<String, List<String>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : mutable.entrySet()) {
            immutable.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * Skips blank input and keeps each node id at most once per marker. A model whose marker index
     * and node list share a name adds its node id only once.
     */
    private static void addMarkerOwner(Map<String, List<String>> mutable, String marker, String nodeId) {
        if (marker == null || marker.isBlank() || nodeId == null || nodeId.isBlank()) {
            return;
        }
        List<String> nodeIds = mutable.computeIfAbsent(marker, ignored -> new ArrayList<>());
        if (!nodeIds.contains(nodeId)) {
            nodeIds.add(nodeId);
        }
    }

    /**
     * Builds nodes top-down from the snapshot root's children. A second pass then builds every
     * remaining instance, so modules whose parent was dropped still get a node.
     */
    private static ModuleRenderGraph buildGraph(ClientModuleTreeCache.Snapshot snapshot, Map<String, ModuleRenderInstance> instances) {
        if (snapshot == null || instances.isEmpty()) {
            return ModuleRenderGraph.EMPTY;
        }
        Map<String, ModuleRenderNode> nodes = new LinkedHashMap<>();
        Map<String, List<ModuleRenderNode>> mutableChildren = new LinkedHashMap<>();
        List<ModuleRenderNode> roots = new ArrayList<>();
        // Roots are the children of the snapshot root that survived as instances. A dropped child
        // contributes no root here.
        for (ModuleTree.Unit child : snapshot.children(snapshot.rootNodeId())) {
            ModuleRenderNode root = buildNode(child.nodeId(), snapshot, instances, nodes, mutableChildren);
            if (root != null) {
                roots.add(root);
            }
        }
        // buildNode returns the memoized node for ids already built, so this pass only adds
        // instances that were unreachable from the roots.
        for (ModuleRenderInstance instance : instances.values()) {
            buildNode(instance.unit().nodeId(), snapshot, instances, nodes, mutableChildren);
        }
        // Render order is depth-first from each root, then every unreached instance in instance
        // order. The visited set keeps each node at most once.
        List<ModuleRenderNode> renderNodes = new ArrayList<>();
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (ModuleRenderNode root : roots) {
            root.dfsTravel(node -> {
                if (visited.add(node.nodeId())) {
                    renderNodes.add(node);
                }
            });
        }
        for (ModuleRenderInstance instance : instances.values()) {
            ModuleRenderNode node = nodes.get(instance.unit().nodeId());
            if (node != null && visited.add(node.nodeId())) {
                renderNodes.add(node);
            }
        }
        return new ModuleRenderGraph(roots, renderNodes, Collections.unmodifiableMap(new LinkedHashMap<>(mutableChildren)));
    }

    /**
     * Memoized recursive construction: a node is created only for an id with an instance, and its
     * children are the snapshot children that themselves produced nodes.
     */
    private static ModuleRenderNode buildNode(String nodeId,
                                              ClientModuleTreeCache.Snapshot snapshot,
                                              Map<String, ModuleRenderInstance> instances,
                                              Map<String, ModuleRenderNode> nodes,
                                              Map<String, List<ModuleRenderNode>> childrenByNode) {
        if (nodeId == null || nodeId.isBlank()) {
            return null;
        }
        // Memo hit. Ensures a subtree already built from a root is reused rather than duplicated
        // by the second pass in buildGraph.
        ModuleRenderNode cached = nodes.get(nodeId);
        if (cached != null) {
            return cached;
        }
        // Returns null for an id without an instance, and does so before looking at its snapshot
        // children. Those children are then reached only by the second pass in buildGraph.
        ModuleRenderInstance instance = instances.get(nodeId);
        if (instance == null) {
            return null;
        }
        List<ModuleRenderNode> children = new ArrayList<>();
        for (ModuleTree.Unit child : snapshot.children(nodeId)) {
            ModuleRenderNode childNode = buildNode(child.nodeId(), snapshot, instances, nodes, childrenByNode);
            if (childNode != null) {
                children.add(childNode);
            }
        }
        List<ModuleRenderNode> immutableChildren = List.copyOf(children);
        String parentNodeId = instance.unit().parentId() == null ? "" : instance.unit().parentId();
        int parentBoneIndex = parentBoneIndex(instance, instances);
        ModuleRenderNode node = new ModuleRenderNode(
                instance,
                parentNodeId,
                parentBoneIndex,
                moduleTransformMatrix(instance.module()),
                immutableChildren);
        // Recorded only after all children are built, together with the immutable child list
        // exposed through children().
        nodes.put(nodeId, node);
        childrenByNode.put(nodeId, immutableChildren);
        return node;
    }

    /**
     * Finds where the instance attaches on its parent. Returns the anchor's position in the
     * parent's marker index, or else its bone index, or -1 when there is no parent in the plan, no
     * anchor, or no match.
     */
    private static int parentBoneIndex(ModuleRenderInstance instance, Map<String, ModuleRenderInstance> instances) {
        if (instance == null || instance.unit() == null) {
            return -1;
        }
        String parentId = instance.unit().parentId();
        if (parentId == null || parentId.isBlank()) {
            return -1;
        }
        ModuleRenderInstance parent = instances.get(parentId);
        if (parent == null || parent.modularModel() == null) {
            return -1;
        }
        String anchor = instance.unit().anchorNode();
        if (anchor == null || anchor.isBlank()) {
            anchor = instance.module() == null ? "" : instance.module().anchorNode();
        }
        if (anchor == null || anchor.isBlank()) {
            return -1;
        }
        int index = parent.modularModel().markerIndex().indexOf(anchor);
        if (index >= 0) {
            return index;
        }
        return parent.modularModel().boneIndex().indexOf(anchor);
    }

    /**
     * Identity check on the definition and equality on the fallback texture. The snapshot is not
     * compared, so callers must rebuild the plan when the tree itself changes.
     */
    public boolean matches(GunDefinition nextDefinition, ResourceLocation nextFallbackTexture) {
        return this.definition == nextDefinition && Objects.equals(this.fallbackTexture, nextFallbackTexture);
    }

    public ModuleRenderInstance instance(ModuleTree.Unit unit) {
        return unit == null || unit.nodeId() == null || unit.nodeId().isBlank() ? null : instancesByNode.get(unit.nodeId());
    }

    public ModuleRenderInstance instance(String nodeId) {
        return nodeId == null || nodeId.isBlank() ? null : instancesByNode.get(nodeId);
    }

    /**
     * Out-of-range indices, including the -1 from instanceIndex, give null. This lets lookups
     * chain as instance(instanceIndex(id)).
     */
    public ModuleRenderInstance instance(int index) {
        return index >= 0 && index < instances.size() ? instances.get(index) : null;
    }

    public int instanceIndex(String nodeId) {
        return nodeId == null || nodeId.isBlank() ? -1 : instanceIndices.getOrDefault(nodeId, -1);
    }

    public List<ModuleRenderInstance> instances() {
        return instances;
    }

    public List<ModuleRenderNode> roots() {
        return graph.roots();
    }

    public List<ModuleRenderNode> renderNodes() {
        return graph.renderNodes();
    }

    public List<ModuleRenderNode> opaqueRenderNodes() {
        return graph.opaqueNodes();
    }

    public List<ModuleRenderNode> transparentRenderNodes() {
        return graph.transparentNodes();
    }

    public ModuleRenderGraph graph() {
        return graph;
    }

    /**
     * Picks which owning module should supply a marker name. Preferences are tried in argument
     * order, each against the slot name or type of every owner, ignoring case. With no match, the
     * first owner in instance order wins. Example: owners [receiver, muzzle_1] with argument
     * "muzzle" return muzzle_1 when its slot is "muzzle".
     */
    public String preferredMarkerNode(String boneName, String ... preferredSlotsOrTypes) {
        if (boneName == null || boneName.isBlank()) {
            return null;
        }
        List<String> owners = markerNodesByName.getOrDefault(boneName, List.of());
        if (owners.isEmpty()) {
            return null;
        }
        if (preferredSlotsOrTypes != null) {
            for (String preferred : preferredSlotsOrTypes) {
                if (preferred == null || preferred.isBlank()) {
                    continue;
                }
                for (String nodeId : owners) {
                    ModuleRenderInstance instance = instancesByNode.get(nodeId);
                    if (instance == null || instance.unit() == null) {
                        continue;
                    }
                    if (preferred.equalsIgnoreCase(instance.unit().slotName()) || preferred.equalsIgnoreCase(instance.unit().type())) {
                        return nodeId;
                    }
                }
            }
        }
        return owners.getFirst();
    }

    public List<ModuleRenderNode> children(String nodeId) {
        return nodeId == null || nodeId.isBlank() ? List.of() : graph.children(nodeId);
    }

    /**
     * Resolution order: the root resolver (the main gun) first, then the preferred module, then
     * every module in instance order. Returns null when none has the bone.
     */
    public ResolvedMarker resolveMarker(String boneName, String preferredNodeId, boolean markerSpace, Function<String, Matrix4f> rootMarkerResolver) {
        if (boneName == null || boneName.isBlank()) {
            return null;
        }
        if (rootMarkerResolver != null) {
            Matrix4f rootMarker = rootMarkerResolver.apply(boneName);
            if (rootMarker != null) {
                // Root results have no unit or module, mainGun true and bone index -1. The matrix
                // is copied so the caller may change it.
                return new ResolvedMarker(boneName, null, null, new Matrix4f(rootMarker), true, -1);
            }
        }
        GraphFrameCache cache = graphFrameCache(rootMarkerResolver);
        if (preferredNodeId != null && !preferredNodeId.isBlank()) {
            ResolvedMarker preferred = resolveModuleMarker(cache, preferredNodeId, boneName, markerSpace);
            if (preferred != null) {
                return preferred;
            }
        }
        for (ModuleRenderInstance instance : instances) {
            ResolvedMarker resolved = resolveModuleMarker(cache, instance.unit().nodeId(), boneName, markerSpace);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Same as resolveMarker, but modules come first and the root resolver is only the final
     * fallback.
     */
    public ResolvedMarker resolveMarkerModuleFirst(String boneName, String preferredNodeId, boolean markerSpace, Function<String, Matrix4f> rootMarkerResolver) {
        if (boneName == null || boneName.isBlank()) {
            return null;
        }
        GraphFrameCache cache = graphFrameCache(rootMarkerResolver);
        if (preferredNodeId != null && !preferredNodeId.isBlank()) {
            ResolvedMarker preferred = resolveModuleMarker(cache, preferredNodeId, boneName, markerSpace);
            if (preferred != null) {
                return preferred;
            }
        }
        for (ModuleRenderInstance instance : instances) {
            ResolvedMarker resolved = resolveModuleMarker(cache, instance.unit().nodeId(), boneName, markerSpace);
            if (resolved != null) {
                return resolved;
            }
        }
        if (rootMarkerResolver != null) {
            Matrix4f rootMarker = rootMarkerResolver.apply(boneName);
            if (rootMarker != null) {
                return new ResolvedMarker(boneName, null, null, new Matrix4f(rootMarker), true, -1);
            }
        }
        return null;
    }

    /**
     * Never returns a root-resolved marker for the bone itself. The resolver is still used to
     * place module poses, since their anchors chain up to root markers.
     */
    public ResolvedMarker resolveModuleMarkerOnly(String boneName, String preferredNodeId, boolean markerSpace, Function<String, Matrix4f> rootMarkerResolver) {
        if (boneName == null || boneName.isBlank()) {
            return null;
        }
        GraphFrameCache cache = graphFrameCache(rootMarkerResolver);
        if (preferredNodeId != null && !preferredNodeId.isBlank()) {
            ResolvedMarker preferred = resolveModuleMarker(cache, preferredNodeId, boneName, markerSpace);
            if (preferred != null) {
                return preferred;
            }
        }
        for (ModuleRenderInstance instance : instances) {
            ResolvedMarker resolved = resolveModuleMarker(cache, instance.unit().nodeId(), boneName, markerSpace);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Unlike resolveNodePoseMatrix, this returns its own copy of the pose together with the unit
     * and module.
     */
    public ResolvedNodePose resolveNodePose(String nodeId, Function<String, Matrix4f> rootMarkerResolver) {
        if (nodeId == null || nodeId.isBlank()) {
            return null;
        }
        int index = instanceIndex(nodeId);
        ModuleRenderInstance instance = instance(index);
        if (instance == null) {
            return null;
        }
        Matrix4f pose = resolveNodePoseMatrix(index, rootMarkerResolver);
        return pose == null ? null : new ResolvedNodePose(instance.unit(), instance.module(), new Matrix4f(pose));
    }

    /**
     * Returns the cache's own pose matrix, not a copy. A caller that changes it alters later
     * results until the cache is rebuilt.
     */
    public Matrix4f resolveNodePoseMatrix(int instanceIndex, Function<String, Matrix4f> rootMarkerResolver) {
        if (instanceIndex < 0 || instanceIndex >= instances.size()) {
            return null;
        }
        return modulePose(graphFrameCache(rootMarkerResolver), instanceIndex);
    }

    /**
     * The cache is tied to the resolver by reference. A resolver object that differs from the
     * cached one, even if it behaves the same, starts a fresh cache and throws away all memoized
     * poses and markers.
     */
    private GraphFrameCache graphFrameCache(Function<String, Matrix4f> rootMarkerResolver) {
        if (graphFrameCache != null && graphFrameCache.rootMarkerResolver == rootMarkerResolver) {
            return graphFrameCache;
        }
        graphFrameCache = new GraphFrameCache(rootMarkerResolver, instances.size());
        return graphFrameCache;
    }

    /**
     * Resolves one bone of one module into gun space as modulePose × local marker matrix. Hits and
     * misses are both memoized per node, bone and markerSpace flag.
     */
    private ResolvedMarker resolveModuleMarker(GraphFrameCache cache, String nodeId, String boneName, boolean markerSpace) {
        if (nodeId == null || nodeId.isBlank()) {
            return null;
        }
        MarkerKey key = new MarkerKey(nodeId, boneName, markerSpace);
        ResolvedMarker cached = cache.resolvedMarkers.get(key);
        if (cached != null) {
            // Callers always get a copy, so the cached matrix cannot be changed through a returned
            // marker.
            return cached.copy();
        }
        // Negative cache: a miss recorded earlier in this cache is not recomputed.
        if (cache.missingMarkers.containsKey(key)) {
            return null;
        }
        int instanceIndex = instanceIndex(nodeId);
        ModuleRenderInstance instance = instance(instanceIndex);
        if (instance == null || instance.modularModel() == null || instance.modularModel().empty()) {
            cache.missingMarkers.put(key, Boolean.TRUE);
            return null;
        }
        // The bone must appear either in the module's marker index or as a marker of its compiled
        // model. Otherwise it is a miss for this node.
        if (instance.modularModel().markerIndex().indexOf(boneName) < 0
                && !instance.modularModel().compiledModel().hasMarker(boneName)) {
            cache.missingMarkers.put(key, Boolean.TRUE);
            return null;
        }
        Matrix4f local = instance.modularModel().compiledModel().markerMatrix(boneName, markerSpace);
        if (local == null) {
            cache.missingMarkers.put(key, Boolean.TRUE);
            return null;
        }
        // A module whose pose cannot be placed, for example one with no resolvable anchor, yields
        // no markers either.
        Matrix4f modulePose = modulePose(cache, instanceIndex);
        if (modulePose == null) {
            cache.missingMarkers.put(key, Boolean.TRUE);
            return null;
        }
        // Prefers the marker index position, then the bone index. The result may stay -1.
        int boneIndex = instance.modularModel().markerIndex().indexOf(boneName);
        if (boneIndex < 0) {
            boneIndex = instance.modularModel().boneIndex().indexOf(boneName);
        }
        ResolvedMarker resolved = new ResolvedMarker(
                boneName,
                instance.unit(),
                instance.module(),
                new Matrix4f(modulePose).mul(local),
                false,
                boneIndex);
        cache.resolvedMarkers.put(key, resolved);
        return resolved.copy();
    }

    /**
     * Memoized pose of a module in gun space: parent anchor pose × module transform × inverse
     * model anchor. For example, a parent anchor at y = 0.2 combined with a module translation of
     * (0, 0.05, 0) places the module origin at y = 0.25, before the anchor correction.
     */
    private Matrix4f modulePose(GraphFrameCache cache, int instanceIndex) {
        if (instanceIndex < 0 || instanceIndex >= instances.size()) {
            return null;
        }
        // The resolved and missing flags are separate, so a pose that legitimately resolved is
        // never mistaken for a failure.
        if (cache.modulePoseResolved[instanceIndex]) {
            return cache.modulePoses[instanceIndex];
        }
        if (cache.modulePoseMissing[instanceIndex]) {
            return null;
        }
        ModuleRenderInstance instance = instances.get(instanceIndex);
        // Marked missing while in progress, so a cyclic anchor chain ends instead of recursing.
        cache.modulePoseMissing[instanceIndex] = true;
        Matrix4f parentPose = parentPose(cache, instanceIndex, instance);
        if (parentPose == null) {
            cache.modulePoseMissing[instanceIndex] = true;
            return null;
        }
        // The in-progress mark is cleared only once the parent pose is known.
        cache.modulePoseMissing[instanceIndex] = false;
        // Written into the cache's preallocated matrix, which is overwritten in place instead of
        // being allocated on each query.
        Matrix4f result = cache.modulePoses[instanceIndex].set(parentPose).mul(moduleTransforms[instanceIndex]);
        Matrix4f modelAnchorInverse = modelAnchorInverses[instanceIndex];
        if (modelAnchorInverse != null) {
            result.mul(modelAnchorInverse);
        }
        cache.modulePoseResolved[instanceIndex] = true;
        return result;
    }

    /**
     * Finds the frame a module is attached to. Units at top level use the root resolver, then
     * other installed modules. Child units use the parent module's pose and the matching anchor
     * marker.
     */
    private Matrix4f parentPose(GraphFrameCache cache, int instanceIndex, ModuleRenderInstance instance) {
        ModuleTree.Unit unit = instance.unit();
        // Unlike the helpers above, this assumes the unit's anchor is non-null. The module's
        // anchor is used when the unit's is blank.
        String anchor = unit.anchorNode().isBlank() ? instance.module().anchorNode() : unit.anchorNode();
        String parentId = unit.parentId();
        // A unit with no parent, or parented to the snapshot root, hangs directly off the gun.
        if (parentId == null || parentId.isBlank() || parentId.equals(rootNodeId)) {
            Matrix4f rootAnchor = cache.rootMarkerResolver == null ? null : cache.rootMarkerResolver.apply(anchor);
            if (rootAnchor != null) {
                return rootAnchor;
            }
            // The root resolver lacks the anchor, so another installed module that owns a marker
            // or node of that name supplies it.
            return installedModuleAnchor(cache, instance, anchor);
        }
        // -1 here means the parent was dropped or hidden. The module then has no pose.
        int parentIndex = parentInstanceIndices[instanceIndex];
        ModuleRenderInstance parent = instance(parentIndex);
        if (parent == null) {
            return null;
        }
        // Parents flagged "follow_gun_animation" place their children on the gun's animated bone
        // of the same anchor name, without going through the parent's own pose. When the resolver
        // lacks the bone, the normal parent path is used.
        if (followsGunAnimation(parent.module()) && cache.rootMarkerResolver != null) {
            Matrix4f animatedAnchor = cache.rootMarkerResolver.apply(anchor);
            if (animatedAnchor != null) {
                return animatedAnchor;
            }
        }
        Matrix4f parentPose = modulePose(cache, parentIndex);
        if (parentPose == null) {
            return null;
        }
        // Composes the parent's pose with its static global marker matrix for the anchor. An
        // anchor missing from the parent model gives null.
        Matrix4f parentAnchor = parent.modularModel().compiledModel().markerGlobal(anchor);
        return parentAnchor == null ? null : new Matrix4f(parentPose).mul(parentAnchor);
    }

    /**
     * Reads the module state "follow_gun_animation". Only a value that Boolean.parseBoolean
     * accepts as true, in any case, counts as on.
     */
    private static boolean followsGunAnimation(GunDefinition.ModuleDefinition module) {
        return module != null && Boolean.parseBoolean(module.states().getOrDefault("follow_gun_animation", "false"));
    }

    /**
     * Searches owners of the anchor name in instance order, skipping the module itself, and
     * returns a copy of the first one that resolves in marker space. Cycles between modules end
     * through the in-progress marking in modulePose.
     */
    private Matrix4f installedModuleAnchor(GraphFrameCache cache, ModuleRenderInstance current, String anchor) {
        if (anchor == null || anchor.isBlank()) {
            return null;
        }
        for (String nodeId : markerNodesByName.getOrDefault(anchor, List.of())) {
            if (nodeId.equals(current.unit().nodeId())) {
                continue;
            }
            ResolvedMarker marker = resolveModuleMarker(cache, nodeId, anchor, true);
            if (marker != null) {
                return new Matrix4f(marker.matrix());
            }
        }
        return null;
    }

    public int entryCount() {
        return instancesByNode.size();
    }

    public boolean empty() {
        return instancesByNode.isEmpty();
    }

    /**
     * Discards memoized poses and markers. The next query rebuilds the cache from scratch.
     */
    public void close() {
        graphFrameCache = null;
    }

    /**
     * A missing transform is the identity. Otherwise the result is translation, then an XYZ Euler
     * rotation given in degrees, then uniform scale. Example: rotation (0, 90, 0) turns the module
     * a quarter turn about Y after it has been moved.
     */
    private static Matrix4f moduleTransformMatrix(GunDefinition.ModuleDefinition module) {
        GunDefinition.ModuleTransform transform = module == null ? null : module.transform();
        if (transform == null) {
            return new Matrix4f();
        }
        float[] translation = transform.translation();
        float[] rotation = transform.rotation();
        float scale = transform.scale();
        return new Matrix4f()
                .translate(translation[0], translation[1], translation[2])
                .rotate(new Quaternionf().rotationXYZ(
                        (float) Math.toRadians(rotation[0]),
                        (float) Math.toRadians(rotation[1]),
                        (float) Math.toRadians(rotation[2])))
                .scale(scale);
    }

    /**
     * Cache key. Resolving the same bone with the markerSpace flag on and off gives separate
     * entries.
     */
    private record MarkerKey(String nodeId, String boneName, boolean markerSpace) {
    }

    /**
     * Per-resolver memo. Arrays are indexed like instances, and the two maps hold marker hits and
     * misses.
     */
    private static final class GraphFrameCache {
        private final Function<String, Matrix4f> rootMarkerResolver;
        /**
         * Identity matrices allocated once per cache and overwritten in place by modulePose.
         */
        private final Matrix4f[] modulePoses;
        private final boolean[] modulePoseResolved;
        /**
         * Set while a pose is being computed and left set when it fails. Both cases make later
         * lookups return null at once.
         */
        private final boolean[] modulePoseMissing;
        private final Map<MarkerKey, ResolvedMarker> resolvedMarkers = new LinkedHashMap<>();
        private final Map<MarkerKey, Boolean> missingMarkers = new LinkedHashMap<>();

        private GraphFrameCache(Function<String, Matrix4f> rootMarkerResolver, int instanceCount) {
            this.rootMarkerResolver = rootMarkerResolver;
            this.modulePoses = new Matrix4f[Math.max(0, instanceCount)];
            for (int index = 0; index < modulePoses.length; index++) {
                this.modulePoses[index] = new Matrix4f();
            }
            this.modulePoseResolved = new boolean[modulePoses.length];
            this.modulePoseMissing = new boolean[modulePoses.length];
        }
    }

    public record ResolvedNodePose(ModuleTree.Unit unit, GunDefinition.ModuleDefinition module, Matrix4f matrix) {
    }

    /**
     * mainGun is true only for markers that came from the root resolver. Those have null unit and
     * module and bone index -1.
     */
    public record ResolvedMarker(String boneName, ModuleTree.Unit unit, GunDefinition.ModuleDefinition module, Matrix4f matrix,
                                  boolean mainGun, int boneIndex) {
        /**
         * Copies only the matrix. The unit and module are shared references.
         */
        private ResolvedMarker copy() {
            return new ResolvedMarker(boneName, unit, module, new Matrix4f(matrix), mainGun, boneIndex);
        }
    }
}
