/*
 * Sends GLTF modules that have deforming meshes to the weighted GPU renderer and offers CPU
 * helpers for linear blend skinning and triangle emission. render does nothing for modules without
 * deforming meshes, otherwise passes the visibility computed by the module renderer.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.gpu.GltfCpuTriangleRenderer;
import com.selrinia.gwo.client.render.gpu.WeightedGltfMeshRenderer;
import com.selrinia.gwo.client.render.gpu.WeightedModuleGpuRenderer;

import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Bridge for weighted GLTF modules: rendering goes through
 * {@link WeightedModuleGpuRenderer}, with CPU skinning and quad emission helpers.
 */
public final class DeformableModuleRenderer {
    private DeformableModuleRenderer() {}

    /**
     * A null model yields an empty set, so render skips it.
     */
    public static Set<String> meshes(GltfModelCache.BakedGltfModel model) {
        return model == null ? Set.of() : WeightedGltfMeshRenderer.deformingMeshes(model);
    }

    public static void render(
            ModuleRenderInstance instance, GunRenderContext context,
            ModuleBonePose pose, boolean modifyScreen
    ) {
        if (meshes(instance.model()).isEmpty()) return;
        WeightedModuleGpuRenderer.render(instance, context, pose, modifyScreen,
                GunModuleRenderer.weightedVisibility(instance, context, pose, modifyScreen));
    }

    /**
     * Emits four vertices, a, b, c and c, sharing one pose, light and overlay.
     */
    static void emitTriangleAsQuad(
            VertexConsumer consumer, PoseStack.Pose pose,
            GltfModelCache.Vertex a, GltfModelCache.Vertex b, GltfModelCache.Vertex c,
            int packedLight, int packedOverlay
    ) {
        GltfCpuTriangleRenderer.emit(consumer, pose, a, packedLight, packedOverlay);
        GltfCpuTriangleRenderer.emit(consumer, pose, b, packedLight, packedOverlay);
        GltfCpuTriangleRenderer.emit(consumer, pose, c, packedLight, packedOverlay);
        // Repeat the last vertex so the triangle fills a quad.
        GltfCpuTriangleRenderer.emit(consumer, pose, c, packedLight, packedOverlay);
    }

    /**
     * Position is the weight-sum of joint-transformed positions divided by the total weight:
     * weights 2 and 2 moving a point to (1,0,0) and (3,0,0) give (8,0,0) / 4 = (2,0,0). The normal
     * is normalized instead of divided; near-zero results fall back to the input normal.
     */
    public static GltfModelCache.Vertex skin(GltfModelCache.Vertex vertex, Matrix4f[] matrices) {
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        float total = 0.0F;
        // Blend position and normal with the same joint matrices, weighted per
        // influence; invalid joints and non-positive weights are skipped.
        for (int i = 0; i < vertex.weights().length; i++) {
            float weight = vertex.weights()[i];
            int joint = vertex.joints()[i];
            if (weight <= 0.0F || joint < 0 || joint >= matrices.length) continue;
            // transformPosition writes into its argument, so a copy keeps the cached vertex
            // unchanged.
            position.fma(weight, matrices[joint].transformPosition(new Vector3f(vertex.position())));
            // The joint's normal matrix, the inverse transpose of its upper 3x3, keeps normals
            // correct under non-uniform scale.
            Matrix3f normals = matrices[joint].normal(new Matrix3f());
            normal.fma(weight, normals.transform(new Vector3f(vertex.normal())));
            total += weight;
        }
        // With no usable influence the same vertex object is returned untouched.
        if (total <= 0.0F) return vertex;
        position.div(total);
        if (normal.lengthSquared() > 1.0E-12F) normal.normalize();
        else normal.set(vertex.normal());
        // Only position and normal change; local position, UVs, joints, weights and dominant joint
        // are carried over.
        return new GltfModelCache.Vertex(position, vertex.localPosition(), normal,
                vertex.uv(), vertex.joints(), vertex.weights(), vertex.dominantJoint());
    }
}
