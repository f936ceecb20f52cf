/*
 * Writes baked glTF triangles into a vanilla vertex buffer on the CPU. Every render overload
 * narrows to the one taking four 0–255 colour channels. Given a texture, it becomes an
 * entityCutoutNoCull render type; with no alpha, 1 is used; a float alpha is converted to an int.
 * That overload asks BufferedGltfModelRenderer to invalidate its batch adjacency, fetches the
 * buffer once, and emits each triangle's corners in a, b, c order through emit.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.GltfModelCache;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * CPU-side vanilla mesh path. Emits the given triangles vertex by vertex into the buffer of a
 * render type, transformed by the current pose.
 */
public final class GltfCpuTriangleRenderer {
    private GltfCpuTriangleRenderer() {}

    public static void render(Iterable<GltfModelCache.Triangle> triangles, ResourceLocation texture,
                              PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        render(triangles, RenderType.entityCutoutNoCull(texture), poseStack, buffers, packedLight, packedOverlay);
    }

    public static void render(Iterable<GltfModelCache.Triangle> triangles, RenderType renderType, PoseStack poseStack,
                              MultiBufferSource buffers, int packedLight, int packedOverlay) {
        render(triangles, renderType, poseStack, buffers, packedLight, packedOverlay, 1F);
    }

    public static void render(Iterable<GltfModelCache.Triangle> triangles, RenderType renderType, PoseStack poseStack,
                              MultiBufferSource buffers, int packedLight, int packedOverlay, float alpha) {
        // Alpha is clamped to 0..1 before scaling and rounding, so 0.5 gives 128 (127.5 rounds
        // up), -0.2 gives 0 and 1.7 gives 255, while RGB stays white.
        render(triangles, renderType, poseStack, buffers, packedLight, packedOverlay,
                255, 255, 255, Math.round(Math.clamp(alpha, 0F, 1F) * 255F));
    }

    public static void render(Iterable<GltfModelCache.Triangle> triangles, RenderType renderType, PoseStack poseStack,
                              MultiBufferSource buffers, int packedLight, int packedOverlay,
                              int red, int green, int blue, int alpha) {
        // Invalidation runs on every call, before the loop, so it also happens when the triangle
        // list is empty.
        BufferedGltfModelRenderer.invalidateBatchAdjacency();
        VertexConsumer consumer = buffers.getBuffer(renderType);
        // The top pose is captured once, so pushes or pops made on the stack while iterating do
        // not affect this call.
        PoseStack.Pose pose = poseStack.last();
        for (GltfModelCache.Triangle triangle : triangles) {
            emit(consumer, pose, triangle.a(), packedLight, packedOverlay, red, green, blue, alpha);
            emit(consumer, pose, triangle.b(), packedLight, packedOverlay, red, green, blue, alpha);
            emit(consumer, pose, triangle.c(), packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    public static void emit(VertexConsumer consumer, PoseStack.Pose pose, GltfModelCache.Vertex vertex,
                            int packedLight, int packedOverlay) {
        // Defaults to an opaque white vertex colour.
        emit(consumer, pose, vertex, packedLight, packedOverlay, 255, 255, 255, 255);
    }

    public static void emit(VertexConsumer consumer, PoseStack.Pose pose, GltfModelCache.Vertex vertex,
                            int packedLight, int packedOverlay,
                            int red, int green, int blue, int alpha) {
        // Position and normal are both transformed by the pose, and the colour channels are passed
        // on as given without clamping.
        consumer.addVertex(pose, vertex.position().x, vertex.position().y, vertex.position().z)
                .setColor(red, green, blue, alpha)
                .setUv(vertex.uv().x, vertex.uv().y)
                .setOverlay(packedOverlay)
                .setLight(packedLight)
                .setNormal(pose, vertex.normal().x, vertex.normal().y, vertex.normal().z);
    }
}
