/*
 * Wraps a baked glTF model with precomputed lookups: filtered node names, a bone index table over
 * them, copied global transforms per node, and flags for whether JME runtime and bone mesh data
 * exist. of builds it from the baked model. nodeGlobal answers from the stored transforms first
 * and falls back to a translation built from the model's anchor. markerGlobal passes that result
 * through JmeBonePoseSampler.correctMarkerMatrix. Ammo slot layouts are scanned lazily, once per
 * settings value, and kept in a concurrent map.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CompiledGltfRenderModel {
    public static final CompiledGltfRenderModel EMPTY = new CompiledGltfRenderModel(
            null, BoneIndexTable.EMPTY, Set.of(), Map.of(), false, false);

    private final GltfModelCache.BakedGltfModel model;
    private final BoneIndexTable boneIndex;
    private final Set<String> nodeNames;
    private final Map<String, Matrix4f> nodeGlobals;
    private final boolean jmeRuntime;
    private final boolean boneMeshModel;
    /**
     * Keyed by settings value through equals and hashCode; ConcurrentHashMap lets different
     * threads look up layouts without external locking.
     */
    private final Map<AmmoSlotSettings, AmmoSlotLayout> ammoSlotLayouts = new ConcurrentHashMap<>();

    private CompiledGltfRenderModel(
            GltfModelCache.BakedGltfModel model,
            BoneIndexTable boneIndex,
            Set<String> nodeNames,
            Map<String, Matrix4f> nodeGlobals,
            boolean jmeRuntime,
            boolean boneMeshModel
    ) {
        this.model = model;
        this.boneIndex = boneIndex == null ? BoneIndexTable.EMPTY : boneIndex;
        // A LinkedHashSet copy keeps the given order, drops duplicates and detaches the stored set
        // from the caller's set.
        this.nodeNames = nodeNames == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(nodeNames));
        this.nodeGlobals = copyMatrices(nodeGlobals);
        this.jmeRuntime = jmeRuntime;
        this.boneMeshModel = boneMeshModel;
    }

    public static CompiledGltfRenderModel of(GltfModelCache.BakedGltfModel model) {
        if (model == null || model.isEmpty()) {
            return EMPTY;
        }
        // Duplicates collapse to their first occurrence, so bone indices in the table follow the
        // model's node order.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String name : model.nodeNames()) {
            if (name != null && !name.isBlank()) {
                names.add(name);
            }
        }
        Map<String, Matrix4f> globals = new LinkedHashMap<>();
        for (String name : names) {
            GltfModelCache.NodeInfo info = model.nodeInfo(name);
            // Nodes without a global transform get no entry here and are resolved later through
            // the anchor fallback in nodeGlobal.
            if (info != null && info.globalTransform() != null) {
                globals.put(name, new Matrix4f(info.globalTransform()));
            }
        }
        return new CompiledGltfRenderModel(
                model,
                BoneIndexTable.from(names),
                names,
                globals,
                model.jmeRuntime() != null,
                model.boneMeshModel() != null
        );
    }

    private static Map<String, Matrix4f> copyMatrices(Map<String, Matrix4f> matrices) {
        if (matrices == null || matrices.isEmpty()) {
            return Map.of();
        }
        Map<String, Matrix4f> copy = new LinkedHashMap<>();
        matrices.forEach((name, matrix) -> {
            if (name != null && !name.isBlank() && matrix != null) {
                copy.put(name, new Matrix4f(matrix));
            }
        });
        return Collections.unmodifiableMap(copy);
    }

    public GltfModelCache.BakedGltfModel model() {
        return model;
    }

    public BoneIndexTable boneIndex() {
        return boneIndex;
    }

    public Set<String> nodeNames() {
        return nodeNames;
    }

    public boolean hasBone(String boneName) {
        // This checks the bone table built from node names, while hasMarker can also be true for a
        // name known only through an anchor.
        return boneName != null && !boneName.isBlank() && boneIndex.indexOf(boneName) >= 0;
    }

    public boolean hasMarker(String boneName) {
        return nodeGlobal(boneName) != null;
    }

    public Matrix4f nodeGlobal(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return null;
        }
        Matrix4f matrix = nodeGlobals.get(boneName);
        if (matrix != null) {
            // A fresh copy is returned so callers can transform it without changing the stored
            // matrix.
            return new Matrix4f(matrix);
        }
        if (model == null) {
            return null;
        }
        Vector3f anchor = model.anchor(boneName);
        // The fallback carries position only: an anchor of (0, 1, 2) gives a pure translation with
        // identity rotation and scale.
        return anchor == null ? null : new Matrix4f().translation(anchor);
    }

    public Matrix4f markerGlobal(String boneName) {
        Matrix4f matrix = nodeGlobal(boneName);
        return matrix == null ? null : JmeBonePoseSampler.correctMarkerMatrix(matrix);
    }

    public Matrix4f markerMatrix(String boneName, boolean markerSpace) {
        return markerSpace ? markerGlobal(boneName) : nodeGlobal(boneName);
    }

    public boolean jmeRuntime() {
        return jmeRuntime;
    }

    public boolean boneMeshModel() {
        return boneMeshModel;
    }

    public AmmoSlotLayout ammoSlotLayout(AmmoSlotSettings settings) {
        AmmoSlotSettings resolved = settings == null ? AmmoSlotSettings.DEFAULT : settings;
        // Null settings are mapped to DEFAULT first, so they share one cached layout; the scan
        // resolves bone names through this model's bone table.
        return ammoSlotLayouts.computeIfAbsent(resolved, ignored -> AmmoSlotLayout.scan(
                model,
                resolved,
                boneIndex::indexOf
        ));
    }

    public boolean empty() {
        // Because && binds tighter than ||, this is true when there is no model, or when there are
        // no node names and neither JME runtime nor bone mesh data.
        return model == null || nodeNames.isEmpty() && !jmeRuntime && !boneMeshModel;
    }
}
