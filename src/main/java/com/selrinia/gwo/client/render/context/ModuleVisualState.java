/*
 * Derives how one gun module is drawn from its definition's key/value states and optic modes:
 * which nodes draw translucent, which are hidden (alpha at or below zero), which meshes belong to
 * the reticle or scope optics, and which bones are lens surfaces. The static of builds an instance
 * in a fixed order: it merges the states, builds the translucent entries, resolves the reticle
 * material, attaches the invisible entries, and then looks up the configured node paths on the
 * model. The result is never mutated after that. Render code then asks it per bone and mesh name
 * through transparent, reticleMeshBone, sightOverlayMeshBone, sightLensBone and the entry
 * predicates.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.TransparentNodeMatcher;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ModuleVisualState {
    /**
     * Returned for a null module; its blank prefixes and nodes make reticleMeshBone, sightLensBone
     * and scopeOpticalNode always false, and its empty lists make transparent always false.
     */
    public static final ModuleVisualState EMPTY = new ModuleVisualState(List.of(), "", "", "", null, 1.0F, "", List.of());
    private final List<TransparentEntry> transparentEntries;
    /**
     * Not final because of assigns it after the constructor runs; the empty default keeps
     * transparent working for instances that never get it set, such as EMPTY.
     */
    private List<TransparentEntry> invisibleEntries = List.of();
    private final String reticleMeshPrefix;
    private final String lensNode;
    private final String lensHideNode;
    private final GltfRenderMaterial reticleMaterial;
    private final float reticleScale;
    private final String scopeOpticalMeshPrefix;
    private final List<String> scopeOpticalNodes;

    private ModuleVisualState(List<TransparentEntry> transparentEntries, String reticleMeshPrefix, String lensNode, String lensHideNode, GltfRenderMaterial reticleMaterial, float reticleScale, String scopeOpticalMeshPrefix, List<String> scopeOpticalNodes) {
        this.transparentEntries = transparentEntries;
        this.reticleMeshPrefix = reticleMeshPrefix == null ? "" : reticleMeshPrefix;
        this.lensNode = lensNode == null ? "" : lensNode;
        this.lensHideNode = lensHideNode == null ? "" : lensHideNode;
        this.reticleMaterial = reticleMaterial;
        this.reticleScale = reticleScale;
        this.scopeOpticalMeshPrefix = scopeOpticalMeshPrefix == null ? "" : scopeOpticalMeshPrefix;
        // Only this list is copied; transparentEntries is kept as passed, so callers pass lists
        // that are already immutable.
        this.scopeOpticalNodes = scopeOpticalNodes == null ? List.of() : List.copyOf(scopeOpticalNodes);
    }

    public static ModuleVisualState of(GunDefinition.ModuleDefinition module, GltfRenderMaterial baseMaterial) {
        return of(module, baseMaterial, null);
    }

    public static ModuleVisualState of(GunDefinition.ModuleDefinition module, GltfRenderMaterial baseMaterial, GltfModelCache.BakedGltfModel model) {
        if (module == null) return EMPTY;
        // Holds the merged states that every key lookup below reads, including the optic_<mode>_
        // aliases that are used for priming.
        Map<String, String> visualStates = combinedOpticalStates(module);
        List<TransparentEntry> transparentEntries = transparentEntries(module.transparentNodes(), baseMaterial, visualStates, model);
        // If no state names them, the reticle prefix is "reticle_" and the lens hide node is
        // "tag_lense_hide"; an empty lens node makes sightLensBone match only the hide node.
        String reticlePrefix = visualStates.getOrDefault("reticle_mesh_prefix", "reticle_");
        String lens = visualStates.getOrDefault("lens_node", "");
        String lensHide = visualStates.getOrDefault("lens_hide_node", "tag_lense_hide");
        ResourceLocation reticleTexture = reticleTexture(module);
        // ResourceLocation.tryParse returns null for a malformed id, so a bad reticle_texture
        // quietly falls back to the base material, just as a missing one does.
        GltfRenderMaterial reticleMaterial = reticleTexture == null ? baseMaterial : GltfRenderMaterial.of(reticleTexture);
        // The emissive strength is applied even when the base material is reused; it stays null
        // only when both the texture and baseMaterial are absent.
        if (reticleMaterial != null) reticleMaterial = reticleMaterial.withEmissiveStrength(reticleEmissiveStrength(module));
        // The scope optical prefix is read from the scope mode's own states first, and only then
        // from the merged map.
        ModuleVisualState state = new ModuleVisualState(transparentEntries, reticlePrefix, lens, lensHide, reticleMaterial, reticleScale(module), magnifiedOpticalState(module, "scope_optical_mesh_prefix", visualStates.getOrDefault("scope_optical_mesh_prefix", "")), scopeOpticalNodes(module, visualStates));
        // Nodes with alpha <= 0 are left out of transparentEntries (so hasTransparentNodes ignores
        // them), but transparent still reports them; each gets the untinted base material and no
        // optical surface.
        state.invisibleEntries = module.transparentNodes().entrySet().stream()
                .filter(entry -> entry.getKey() != null && !entry.getKey().isBlank())
                .filter(entry -> entry.getValue() != null && entry.getValue().alpha() <= 0.0F)
                .map(entry -> TransparentEntry.compiled(List.of(entry.getKey()), baseMaterial, model, false))
                .toList();
        // Must run after the entries are compiled; it calls nodePathMatch on each configured node
        // path and discards what it returns. It does nothing without a model.
        state.primeOpticalNodePlans(visualStates, model);
        return state;
    }

    public boolean hasTransparentNodes() { return !transparentEntries.isEmpty(); }
    public List<TransparentEntry> transparentEntries() { return transparentEntries; }

    /**
     * The invisible entries are checked before the translucent ones; either list matches by
     * compiled mesh name or exact bone name.
     */
    public boolean transparent(String boneName, String meshName) {
        for (TransparentEntry entry : invisibleEntries)
            if (entry.matches(boneName, meshName)) return true;
        for (TransparentEntry entry : transparentEntries)
            if (entry.matches(boneName, meshName)) return true;
        return false;
    }

    /**
     * Walks up the parent chain. For example, bone "dot" with parent "reticle_frame" returns true.
     * The walk stops false at a node with no info or no parent; with a null model only the bone's
     * own name is tested.
     */
    public boolean reticleMeshBone(String boneName, GltfModelCache.BakedGltfModel model) {
        if (reticleMeshPrefix.isBlank() || boneName == null || boneName.isBlank()) return false;
        if (boneName.startsWith(reticleMeshPrefix)) return true;
        String current = boneName;
        while (model != null) {
            GltfModelCache.NodeInfo info = model.nodeInfo(current);
            if (info == null || info.parent() == null || info.parent().isBlank()) return false;
            if (info.parent().startsWith(reticleMeshPrefix)) return true;
            current = info.parent();
        }
        return false;
    }

    public boolean hasReticleMeshConfig() { return !reticleMeshPrefix.isBlank(); }
    public GltfRenderMaterial reticleMaterial() { return reticleMaterial; }
    public float reticleScale() { return reticleScale; }

    public boolean sightOverlayMeshBone(String boneName, GltfModelCache.BakedGltfModel model) {
        return reticleMeshBone(boneName, model) || meshPrefixBone(scopeOpticalMeshPrefix, boneName, model);
    }

    /**
     * Every node name in the entry must be a scope optical node, so an entry with no names, or
     * with one non-optical name, is false.
     */
    public boolean scopeOpticalEntry(TransparentEntry entry) {
        if (entry == null || entry.nodeNames().isEmpty()) return false;
        return entry.nodeNames().stream().allMatch(this::scopeOpticalNode);
    }

    private boolean scopeOpticalNode(String name) {
        if (name == null || name.isBlank()) return false;
        if (!scopeOpticalMeshPrefix.isBlank() && name.startsWith(scopeOpticalMeshPrefix)) return true;
        // A configured node matches itself and its descendants by path: "scope_stencil" matches
        // "scope_stencil/inner" but not "scope_stencil2".
        return scopeOpticalNodes.stream().anyMatch(node -> name.equals(node) || name.startsWith(node + "/"));
    }

    /**
     * Checks the stencil, relief and reflection keys in that order. For each, the scope mode's
     * value is preferred over the merged state, and blank or duplicate values are dropped while
     * first-seen order is kept.
     */
    private static List<String> scopeOpticalNodes(GunDefinition.ModuleDefinition module, Map<String, String> states) {
        if (states == null || states.isEmpty()) return List.of();
        List<String> result = new ArrayList<>();
        for (String key : List.of("scope_stencil_node", "scope_relief_node", "scope_reflection_node")) {
            String value = magnifiedOpticalState(module, key, states.get(key));
            if (value != null && !value.isBlank() && !result.contains(value)) result.add(value);
        }
        return List.copyOf(result);
    }

    /**
     * With optic modes present, the scope mode's value wins unless it is missing or blank, in
     * which case the fallback is returned.
     */
    private static String magnifiedOpticalState(GunDefinition.ModuleDefinition module, String key, String fallback) {
        if (module == null || module.opticModes() == null) return fallback;
        GunDefinition.OpticModeDefinition scope = module.opticModes().scope();
        String value = scope.states().get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    public boolean sightLensBone(String boneName) {
        if (boneName == null || boneName.isBlank()) return false;
        return matchesNodeOrChild(boneName, lensNode) || matchesNodeOrChild(boneName, lensHideNode);
    }

    public boolean sightLensHideBone(String boneName) {
        return boneName != null && !boneName.isBlank() && matchesNodeOrChild(boneName, lensHideNode);
    }

    private static boolean matchesNodeOrChild(String boneName, String nodeName) {
        return nodeName != null && !nodeName.isBlank() && (boneName.equals(nodeName) || boneName.startsWith(nodeName + "/"));
    }

    /**
     * The LinkedHashMap groups nodes by material in order of first appearance, then flattens them
     * into one entry per node, so nodes that share a material end up adjacent. The key may be null
     * when baseMaterial is null.
     */
    private static List<TransparentEntry> transparentEntries(Map<String, GunDefinition.TransparentNodeSettings> nodes, GltfRenderMaterial baseMaterial, Map<String, String> states, GltfModelCache.BakedGltfModel model) {
        if (nodes == null || nodes.isEmpty()) return List.of();
        Map<GltfRenderMaterial, List<String>> grouped = new LinkedHashMap<>();
        for (Map.Entry<String, GunDefinition.TransparentNodeSettings> entry : nodes.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) continue;
            GunDefinition.TransparentNodeSettings settings = entry.getValue();
            // Nodes with zero or negative alpha are skipped here because of builds them separately
            // as invisible entries.
            if (settings == null || settings.alpha() <= 0.0F) continue;
            GltfRenderMaterial material = baseMaterial == null ? null : baseMaterial.forTransparentNode(settings);
            boolean opticalSurface = opticalLensNode(states, entry.getKey());
            // Lens surfaces get specular 0.85 and roughness 0.12 unless the states override them;
            // overrides are clamped to 0.05..8, so "0" becomes 0.05.
            if (opticalSurface && material != null) material = material.withOpticalSurface(
                    boundedFloat(states == null ? null : states.get("lens_specular_strength"), 0.85F),
                    boundedFloat(states == null ? null : states.get("lens_roughness"), 0.12F));
            grouped.computeIfAbsent(material, ignored -> new ArrayList<>()).add(entry.getKey());
        }
        if (grouped.isEmpty()) return List.of();
        List<TransparentEntry> result = new ArrayList<>();
        for (Map.Entry<GltfRenderMaterial, List<String>> entry : grouped.entrySet()) {
            for (String nodeName : entry.getValue())
                result.add(TransparentEntry.compiled(List.of(nodeName), entry.getKey(), model,
                        opticalLensNode(states, nodeName)));
        }
        return List.copyOf(result);
    }

    /**
     * Matches any state key with a lens suffix, including the aliases, so
     * "optic_scope_scope_front_lens_node" = "lens_a" marks both "lens_a" and "lens_a/glass".
     */
    private static boolean opticalLensNode(Map<String, String> states, String nodeName) {
        if (nodeName == null || nodeName.isBlank() || states == null || states.isEmpty()) return false;
        for (Map.Entry<String, String> entry : states.entrySet()) {
            String key = entry.getKey();
            // Only actual lens surfaces should inherit optical/specular settings.
            if (!reflectiveLensStateKey(key)) continue;
            String configured = entry.getValue();
            if (configured != null && (nodeName.equals(configured) || nodeName.startsWith(configured + "/"))) return true;
        }
        return false;
    }

    private static boolean reflectiveLensStateKey(String key) {
        if (key == null || key.isBlank()) return false;
        return key.endsWith("scope_front_lens_node")
                || key.endsWith("scope_rear_lens_node")
                || key.endsWith("lens_normal_node")
                || key.endsWith("lens_far_node");
    }

    public boolean opticalSurfaceEntry(TransparentEntry entry) {
        return entry != null && entry.opticalSurface();
    }

    /**
     * Covers ten fixed lens and scope keys plus every optic_ alias ending in _node or _prefix; the
     * two loops can look up the same path twice.
     */
    private void primeOpticalNodePlans(Map<String, String> states, GltfModelCache.BakedGltfModel model) {
        if (states == null || states.isEmpty() || model == null) return;
        for (String key : List.of("lens_node", "lens_normal_node", "lens_ads_node", "lens_far_node",
                "rear_lens_node", "scope_front_lens_node", "scope_rear_lens_node",
                "scope_stencil_node", "scope_relief_node", "scope_reflection_node")) {
            String value = states.get(key);
            if (value != null && !value.isBlank()) model.nodePathMatch(value);
        }
        for (Map.Entry<String, String> entry : states.entrySet()) {
            if (!entry.getKey().startsWith("optic_")
                    || (!entry.getKey().endsWith("_node") && !entry.getKey().endsWith("_prefix"))) continue;
            String value = entry.getValue();
            if (value != null && !value.isBlank()) model.nodePathMatch(value);
        }
    }

    /**
     * Reads only the default optic mode (or the module states), not the merged map, so a texture
     * set only on holo or scope mode is ignored.
     */
    private static ResourceLocation reticleTexture(GunDefinition.ModuleDefinition module) {
        String value = defaultOpticalState(module, "reticle_texture");
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /**
     * A missing, non-numeric, NaN or infinite value gives 1.5, and negative values clamp to 0, so
     * "-3" gives 0 and "2.5" stays 2.5.
     */
    private static float reticleEmissiveStrength(GunDefinition.ModuleDefinition module) {
        String value = defaultOpticalState(module, "reticle_emissive_strength");
        if (value == null || value.isBlank()) return 1.5F;
        try {
            float parsed = Float.parseFloat(value);
            return Float.isFinite(parsed) ? Math.max(0.0F, parsed) : 1.5F;
        } catch (NumberFormatException ignored) {
            return 1.5F;
        }
    }

    /**
     * Clamped to 0.05..8, so "20" gives 8 and "0" gives 0.05; unparsable or non-finite text gives
     * 1.0.
     */
    private static float reticleScale(GunDefinition.ModuleDefinition module) {
        String value = defaultOpticalState(module, "reticle_scale");
        if (value == null || value.isBlank()) return 1.0F;
        try {
            float parsed = Float.parseFloat(value);
            return Float.isFinite(parsed) ? Math.max(0.05F, Math.min(8.0F, parsed)) : 1.0F;
        } catch (NumberFormatException ignored) {
            return 1.0F;
        }
    }

    /**
     * When optic modes exist, module-level states are not consulted at all, even if the default
     * mode lacks the key.
     */
    private static String defaultOpticalState(GunDefinition.ModuleDefinition module, String key) {
        if (module == null) return null;
        if (module.opticModes() != null) {
            return module.opticModes().mode(module.opticModes().defaultMode()).states().get(key);
        }
        return module.states().get(key);
    }

    /**
     * Precedence: module states are the base, the default mode overrides them, and the holo then
     * scope modes only fill keys that are still missing. Each non-blank node or prefix key from
     * holo and scope is also copied as "optic_<id>_<key>"; for example, scope "lens_node" becomes
     * "optic_scope_lens_node".
     */
    private static Map<String, String> combinedOpticalStates(GunDefinition.ModuleDefinition module) {
        Map<String, String> result = new LinkedHashMap<>(module.states());
        if (module.opticModes() == null) return Map.copyOf(result);
        GunDefinition.OpticModeDefinition defaultMode = module.opticModes().mode(module.opticModes().defaultMode());
        for (Map.Entry<String, String> entry : defaultMode.states().entrySet()) result.put(entry.getKey(), entry.getValue());
        for (GunDefinition.OpticModeDefinition mode : List.of(module.opticModes().holo(), module.opticModes().scope())) {
            for (Map.Entry<String, String> entry : mode.states().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null || value.isBlank()) continue;
                result.putIfAbsent(key, value);
                if (key.endsWith("_node") || key.endsWith("_prefix")) result.put("optic_" + mode.id() + "_" + key, value);
            }
        }
        return Map.copyOf(result);
    }

    private static float boundedFloat(String value, float fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            float parsed = Float.parseFloat(value);
            return Float.isFinite(parsed) ? Math.max(0.05F, Math.min(8.0F, parsed)) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Same parent walk as reticleMeshBone, but with a caller-supplied prefix.
     */
    private static boolean meshPrefixBone(String prefix, String boneName, GltfModelCache.BakedGltfModel model) {
        if (prefix == null || prefix.isBlank() || boneName == null || boneName.isBlank()) return false;
        if (boneName.startsWith(prefix)) return true;
        String current = boneName;
        while (model != null) {
            GltfModelCache.NodeInfo info = model.nodeInfo(current);
            if (info == null || info.parent() == null || info.parent().isBlank()) return false;
            if (info.parent().startsWith(prefix)) return true;
            current = info.parent();
        }
        return false;
    }

    /**
     * material is used when a shader pack is active, and vanillaMaterial holds its
     * forShaderPack(false) form, worked out once here. matchedMeshNames is non-empty only for
     * compiled entries.
     */
    public record TransparentEntry(List<String> nodeNames, GltfRenderMaterial material, GltfRenderMaterial vanillaMaterial, Set<String> matchedMeshNames, boolean compiled, boolean opticalSurface) {
        /**
         * Builds an uncompiled entry that relies on bone equality and path-segment matching, with
         * no optical surface.
         */
        public TransparentEntry(List<String> nodeNames, GltfRenderMaterial material) {
            this(nodeNames, material, material == null ? null : material.forShaderPack(false), Set.of(), false, false);
        }
        private static TransparentEntry compiled(List<String> nodeNames, GltfRenderMaterial material, GltfModelCache.BakedGltfModel model, boolean opticalSurface) {
            // Without a model the entry stays uncompiled, so matches falls back to
            // TransparentNodeMatcher path segments.
            if (model == null) return new TransparentEntry(nodeNames, material, material == null ? null : material.forShaderPack(false), Set.of(), false, opticalSurface);
            LinkedHashSet<String> matched = new LinkedHashSet<>();
            // Stores the union of the mesh names resolved from every node path, in insertion
            // order, before copying.
            for (String nodeName : nodeNames) matched.addAll(model.nodePathMatch(nodeName).meshNames());
            return new TransparentEntry(nodeNames, material, material == null ? null : material.forShaderPack(false), Set.copyOf(matched), true, opticalSurface);
        }

        public GltfRenderMaterial material(boolean shaderPackInUse) {
            return shaderPackInUse ? material : vanillaMaterial;
        }

        /**
         * Tests, in order: membership in the compiled mesh set, exact bone name equality, and
         * then, only for uncompiled entries, a path-segment match on the mesh name.
         */
        public boolean matches(String boneName, String meshName) {
            if (meshName != null && !meshName.isBlank() && matchedMeshNames.contains(meshName)) return true;
            for (String nodeName : nodeNames) {
                if (nodeName == null || nodeName.isBlank()) continue;
                if (boneName != null && !boneName.isBlank() && boneName.equals(nodeName)) return true;
                if (!compiled && TransparentNodeMatcher.matchesPathSegment(meshName, nodeName)) return true;
            }
            return false;
        }
    }
}
