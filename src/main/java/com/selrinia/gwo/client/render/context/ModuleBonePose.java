package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.sight.HybridSightBoneTransform;

import java.util.Map;

import org.joml.Matrix4f;

/**
 * Read-only view over either a JME full-model pose or a standalone glTF
 * fallback, with an optional hybrid sight rotation and physics overrides.
 */
public record ModuleBonePose(
        GltfModelCache.BakedGltfModel model,
        JmeBonePoseSampler sampler,
        Matrix4f anchorCorrection,
        String hybridBone,
        String hybridAxis,
        float hybridRadians,
        Map<String, Matrix4f> physicsGlobals) {
    /** Global transform of the bone; physics globals take precedence. */
    public Matrix4f global(String name) {
        return globalInto(name, new Matrix4f());
    }

    /**
     * Variant that writes the result into the caller's matrix and returns it.
     * Descendants of the hybrid bone are rotated around that bone's pivot.
     */
    public Matrix4f globalInto(String name, Matrix4f out) {
        Matrix4f physics = physicsGlobals == null ? null : physicsGlobals.get(name);
        // A physics override replaces the whole transform, including any hybrid rotation.
        if (physics != null) return out.set(physics);
        Matrix4f base = baseGlobalInto(name, out);
        // Near-zero angles and bones outside the hybrid subtree skip the pivot lookup.
        if (Math.abs(hybridRadians) <= 1.0e-6F || !hybridDescendant(name)) return base;
        Matrix4f pivot = baseGlobalInto(hybridBone, new Matrix4f());
        // A degenerate pivot cannot be rotated around, so the unrotated transform is returned.
        if (Math.abs(pivot.determinant()) <= 1.0e-8F) return base;
        return out.set(HybridSightBoneTransform.rotateAroundPivot(
                pivot, base, hybridAxis, hybridRadians));
    }

    /** Global transform with the marker correction applied. */
    public Matrix4f markerGlobal(String name) {
        return JmeBonePoseSampler.correctMarkerMatrix(global(name));
    }

    private Matrix4f baseGlobalInto(String name, Matrix4f out) {
        // The JME sampler takes priority; anchorCorrection is applied in front of the sampled
        // global. Unknown bones fall back to the glTF node, then to identity.
        if (sampler != null && sampler.hasBone(name)) {
            return out.set(anchorCorrection).mul(sampler.global(name));
        }
        GltfModelCache.NodeInfo info = model == null ? null : model.nodeInfo(name);
        return info == null ? out.identity() : out.set(info.globalTransform());
    }

    private boolean hybridDescendant(String name) {
        if (hybridBone == null || hybridBone.isBlank() || name == null || name.isBlank()) return false;
        // Includes the hybrid bone itself; the walk has no step bound, so it relies on the node
        // parents forming no cycle.
        for (String current = name; current != null && !current.isBlank();) {
            if (hybridBone.equals(current)) return true;
            GltfModelCache.NodeInfo info = model == null ? null : model.nodeInfo(current);
            current = info == null ? null : info.parent();
        }
        return false;
    }
}
