/*
 * Lets nodes that hang below an arm joint follow that joint rigidly. configure finds every node
 * whose nearest ancestor among the eight arm part names is the current base or layer joint, and
 * stores that node's bind-pose offset from the joint. update applies the frame's joint poses to
 * those offsets, and status returns the resulting per-node status by exact node name.
 */
package com.selrinia.gwo.client.arm;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;

final class RigidArmParts {
    private static final Set<String> PARTS = Set.of("L_MALE", "L_SLIM", "L_MALE_LAYER",
            "L_SLIM_LAYER", "R_MALE", "R_SLIM", "R_MALE_LAYER", "R_SLIM_LAYER");
    /**
     * Keyed by exact node name; only configure fills or replaces it.
     */
    private final Map<String, Binding> bindings = new HashMap<>();
    private GltfModelCache.BakedGltfModel model;
    private String baseName = "";
    private String layerName = "";

    void configure(GltfModelCache.BakedGltfModel source, String base, String layer) {
        // The model is compared by identity; with identical inputs the existing bindings stay, so
        // calling this on every record costs only the comparison.
        if (model == source && baseName.equals(base) && layerName.equals(layer)) {
            return;
        }
        model = source;
        baseName = base;
        layerName = layer;
        bindings.clear();
        // No bindings are built for a null model or for one whose jmeRuntime is set.
        if (source == null || source.jmeRuntime() != null) {
            return;
        }
        for (String node : source.nodeNames()) {
            // The arm part nodes themselves are matched by name in ArmState and are not bound
            // here.
            if (PARTS.contains(node)) continue;
            final String owner = owner(source, node);
            // Nodes owned by no part, or by a part other than the current base and layer joints,
            // are skipped.
            if (!base.equals(owner) && !layer.equals(owner)) continue;
            final GltfModelCache.NodeInfo parent = source.nodeInfo(owner);
            final GltfModelCache.NodeInfo child = source.nodeInfo(node);
            // Skips nodes whose owner transform is missing, not finite or nearly singular, since
            // it must be inverted below.
            if (parent == null || child == null
                    || !parent.globalTransform().isFinite()
                    || Math.abs(parent.globalTransform().determinant()) < 1.0E-8F) {
                continue;
            }
            final Matrix4f relative = new Matrix4f(parent.globalTransform())
                    .invert()
                    .mul(child.globalTransform());
            bindings.put(node, new Binding(node, layer.equals(owner), relative));
        }
    }

    private static String owner(GltfModelCache.BakedGltfModel source, String node) {
        final Set<String> visited = new HashSet<>();
        String cursor = node;
        // The visited set stops the walk on a cyclic parent chain; the result is null when no
        // ancestor is an arm part.
        while (cursor != null && visited.add(cursor)) {
            if (PARTS.contains(cursor)) return cursor;
            GltfModelCache.NodeInfo info = source.nodeInfo(cursor);
            cursor = info == null ? null : info.parent();
        }
        return null;
    }

    void update(Matrix4f base, Matrix4f layer, boolean renderLayer) {
        for (Binding binding : bindings.values()) {
            // Example: a child with offset R under the layer joint gets layerPose * R, and one
            // under the base joint gets basePose * R.
            binding.global.set(binding.layer ? layer : base).mul(binding.relative);
            // Base children are always shown; layer children are shown only when renderLayer is
            // true.
            binding.status.update(binding.global, binding.global, !binding.layer || renderLayer);
        }
    }

    RuntimeBoneRenderStatus status(String node) {
        final Binding binding = bindings.get(node);
        return binding == null ? null : binding.status;
    }

    void clear() {
        model = null;
        baseName = "";
        layerName = "";
        bindings.clear();
    }

    private static final class Binding {
        final boolean layer;
        final Matrix4f relative;
        final Matrix4f global = new Matrix4f();
        final RuntimeBoneRenderStatus status;

        Binding(String name, boolean layer, Matrix4f relative) {
            this.layer = layer;
            this.relative = relative;
            this.status = new RuntimeBoneRenderStatus(name);
        }
    }
}
