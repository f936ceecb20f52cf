/*
 * Turns a gun definition's transparent-node map into a list of entries, each pairing node names
 * with the material derived for them. It also answers whether a bone or mesh falls under any
 * entry. The factory drops blank names and settings with alpha at or below zero, then groups the
 * remaining names by the material the base material produces for them. Each group is compiled
 * against the baked model when one is given. A compiled entry matches by precomputed mesh names or
 * exact bone name; an uncompiled entry also matches mesh names by path segment.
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

/**
 * Per-gun visual policy: the transparent node entries and their materials,
 * resolved from the gun definition.
 */
public final class GunVisualState {
    /**
     * Returned when the definition or base material is missing; with no entries, transparent
     * always answers false.
     */
    public static final GunVisualState EMPTY = new GunVisualState(java.util.List.of());

    private final List<TransparentEntry> transparentEntries;

    private GunVisualState(List<TransparentEntry> transparentEntries) {
        this.transparentEntries = transparentEntries;
    }

    /**
     * Passes no model, so every entry stays uncompiled and relies on path-segment matching at
     * query time.
     */
    public static GunVisualState of(GunDefinition definition,
                                    GltfRenderMaterial baseMaterial) {
        return of(definition, baseMaterial, null);
    }

    /**
     * When a model is given, every configured path is compiled once into
     * concrete mesh names; without one, entries fall back to path matching.
     */
    public static GunVisualState of(GunDefinition definition,
                                    GltfRenderMaterial baseMaterial,
                                    GltfModelCache.BakedGltfModel model) {
        if (definition == null || baseMaterial == null) return EMPTY;
        return new GunVisualState(transparentEntries(
                definition.transparentNodes(), baseMaterial, model));
    }

    public boolean hasTransparentNodes() {
        return !transparentEntries.isEmpty();
    }

    public List<TransparentEntry> transparentEntries() {
        return transparentEntries;
    }

    /**
     * Returns on the first entry that claims the bone or mesh, so entry order affects only how
     * long the scan takes, not the answer.
     */
    public boolean transparent(String boneName, String meshName) {
        for (TransparentEntry entry : transparentEntries) {
            if (entry.matches(boneName, meshName)) return true;
        }
        return false;
    }

    private static List<TransparentEntry> transparentEntries(
            Map<String, GunDefinition.TransparentNodeSettings> nodes,
            GltfRenderMaterial baseMaterial,
            GltfModelCache.BakedGltfModel model) {
        if (nodes == null || nodes.isEmpty()) return List.of();
        // Nodes with equal material settings share one entry.
        Map<GltfRenderMaterial, List<String>> grouped = new LinkedHashMap<>();
        // Because grouped is a LinkedHashMap, entries come out in the order each distinct material
        // key is first met while iterating nodes.
        for (var entry : nodes.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) continue;
            GunDefinition.TransparentNodeSettings settings = entry.getValue();
            // A node with alpha 0 or below is dropped entirely, so no entry will ever match it.
            if (settings == null || settings.alpha() <= 0.0F) continue;
            GltfRenderMaterial material = baseMaterial.forTransparentNode(settings);
            grouped.computeIfAbsent(material, ignored -> new ArrayList<>())
                    .add(entry.getKey());
        }
        // When every node was skipped, the empty list makes hasTransparentNodes report false.
        if (grouped.isEmpty()) return List.of();
        return grouped.entrySet().stream()
                .map(entry -> TransparentEntry.compiled(
                        List.copyOf(entry.getValue()), entry.getKey(), model))
                .toList();
    }

    /**
     * matchedMeshNames is filled only for compiled entries; vanillaMaterial is the material's
     * forShaderPack(false) variant, or null when material is null.
     */
    public record TransparentEntry(List<String> nodeNames, GltfRenderMaterial material,
            GltfRenderMaterial vanillaMaterial, Set<String> matchedMeshNames,
            boolean compiled) {
        /**
         * Builds an uncompiled entry with an empty mesh set, so matching depends on bone names and
         * path segments alone.
         */
        public TransparentEntry(List<String> nodeNames, GltfRenderMaterial material) {
            this(nodeNames, material, material == null
                    ? null : material.forShaderPack(false), Set.of(), false);
        }

        private static TransparentEntry compiled(List<String> nodeNames,
                GltfRenderMaterial material, GltfModelCache.BakedGltfModel model) {
            // With no model there is nothing to resolve against, so the entry stays uncompiled.
            if (model == null) return new TransparentEntry(nodeNames, material);
            var meshes = new LinkedHashSet<String>();
            for (String nodeName : nodeNames) {
                // The LinkedHashSet removes duplicates when two configured paths resolve to the
                // same mesh.
                meshes.addAll(model.nodePathMatch(nodeName).meshNames());
            }
            return new TransparentEntry(nodeNames, material,
                    material == null ? null : material.forShaderPack(false),
                    Set.copyOf(meshes), true);
        }

        /** Material for the shader-pack route or the vanilla route. */
        public GltfRenderMaterial material(boolean shaderPackInUse) {
            return shaderPackInUse ? material : vanillaMaterial;
        }

        public boolean matches(String boneName, String meshName) {
            // The precomputed mesh set is checked first; for uncompiled entries it is empty, so
            // this check never succeeds.
            if (meshName != null && !meshName.isBlank() && matchedMeshNames.contains(meshName)) {
                return true;
            }
            for (String nodeName : nodeNames) {
                if (nodeName == null || nodeName.isBlank()) continue;
                // An exact bone-name match applies to both compiled and uncompiled entries.
                if (boneName != null && !boneName.isBlank() && boneName.equals(nodeName)) {
                    return true;
                }
                // Compiled entries already hold the matched mesh names; path
                // matching is only used for uncompiled entries.
                if (!compiled && TransparentNodeMatcher.matchesPathSegment(meshName, nodeName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
