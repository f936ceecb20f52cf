/*
 * Keeps one shell model per glTF model id, and one per model-and-bone pair for link parts. Up to
 * twenty shell poses with their materials are batched until renderInstances draws and resets them.
 * Each draw tries the first-person direct renderer while its guard is active, or the buffered glTF
 * renderer while it is not. If the chosen path declines or there is no bone mesh, the draw writes
 * triangles into an entityCutoutNoCull buffer. Whole models take bone transforms from the glTF
 * node hierarchy, while parts use identity for every bone. Both caches keep their entries until
 * clear().
 */
package com.selrinia.gwo.client.render.fx.bulletshell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.direct.DirectRendererGuard;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.render.gpu.GwoFirstPersonDirectRenderer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Cached readable glTF model for bullet shells, plus short immediate-mode instance buffers.
 */
public final class BulletShellModel {
    /**
     * Capacity of one batch; addInstance silently drops poses beyond this until renderInstances
     * empties the batch.
     */
    private static final int MAX_INSTANCES = 20;
    /**
     * Shared identity matrix handed out by nodeMatrix and by the part bone providers, so receivers
     * must not modify it.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();
    private static final BufferedGltfModelRenderer.BoneNameVisibility ALL_BONES_VISIBLE =
            boneName -> true;
    /**
     * Models are cached even when loading fails, so a missing model keeps reporting invalid until
     * clear() runs.
     */
    private static final Map<ResourceLocation, BulletShellModel> CACHE = new HashMap<>();
    /**
     * PartKey is a record, so lookups with an equal model id and bone name share one entry.
     */
    private static final Map<PartKey, BulletShellModel> PART_CACHE = new HashMap<>();

    private final ResourceLocation modelId;
    private final GltfModelCache.BakedGltfModel model;
    private final BoneMeshModel part;
    /**
     * The pose matrices are allocated once in the constructor and overwritten in place, so filling
     * a batch allocates no matrices.
     */
    private final Matrix4f[] instancePoses = new Matrix4f[MAX_INSTANCES];
    private final GltfRenderMaterial[] instanceMaterials =
            new GltfRenderMaterial[MAX_INSTANCES];
    /**
     * Reused scratch stack for the immediate-mode fallbacks; only its top entry is overwritten per
     * draw.
     */
    private final PoseStack fallbackPose = new PoseStack();
    private final BufferedGltfModelRenderer.BoneNameMatrixProvider nodeMatrixProvider =
            this::nodeMatrix;
    /**
     * Number of filled slots in instancePoses and instanceMaterials, from 0 to MAX_INSTANCES.
     */
    private int instanceCount;

    private BulletShellModel(ResourceLocation modelId) {
        this(modelId, null);
    }

    /**
     * With a bone, part holds only that bone's mesh data. A bone absent from the model, or a model
     * without a bone mesh, yields a BoneMeshModel with no bones instead of null, so valid() then
     * depends on that model's isEmpty.
     */
    private BulletShellModel(ResourceLocation modelId, String bone) {
        this.modelId = modelId;
        model = GltfModelCache.get(modelId);
        BoneModelData source = bone == null || model == null || model.boneMeshModel() == null
                ? null
                : model.boneMeshModel().bone(bone);
        part = bone == null
                ? null
                : source == null
                ? new BoneMeshModel(null, List.of())
                : new BoneMeshModel(source, List.of(source));
        for (int i = 0; i < instancePoses.length; i++) instancePoses[i] = new Matrix4f();
    }

    public static BulletShellModel get(ResourceLocation model) {
        if (model == null) return null;
        return CACHE.computeIfAbsent(model, BulletShellModel::new);
    }

    public static void clear() {
        CACHE.clear();
        PART_CACHE.clear();
    }

    /**
     * A null model or a null or blank bone name returns null rather than caching a part with no
     * bone.
     */
    public static BulletShellModel get(ResourceLocation model, String bone) {
        if (model == null || bone == null || bone.isBlank()) return null;
        return PART_CACHE.computeIfAbsent(
                new PartKey(model, bone),
                key -> new BulletShellModel(key.model(), key.bone())
        );
    }

    private record PartKey(ResourceLocation model, String bone) {}

    public ResourceLocation modelId() {
        return modelId;
    }

    /**
     * False when the glTF failed to load or is empty, or when a requested part is empty. Every
     * draw path checks this first.
     */
    public boolean valid() {
        return model != null && !model.isEmpty() && (part == null || !part.isEmpty());
    }

    /**
     * Copies the pose into a preallocated slot, so the caller may reuse its matrix. Instances are
     * dropped without notice when invalid, without a diffuse texture, or beyond the twenty slots.
     */
    public void addInstance(Matrix4f pose, GltfRenderMaterial material) {
        if (!valid() || pose == null || material == null || material.diffuse() == null
                || instanceCount >= instancePoses.length) {
            return;
        }
        instancePoses[instanceCount].set(pose);
        instanceMaterials[instanceCount] = material;
        instanceCount++;
    }

    /**
     * Draws the batched instances in insertion order. The finally block resets the batch and
     * releases material references even if a draw throws, so no stale instances carry over.
     */
    public void renderInstances(MultiBufferSource buffers, int packedLight) {
        if (instanceCount == 0) return;
        try {
            for (int i = 0; i < instanceCount; i++) {
                render(instancePoses[i], buffers, instanceMaterials[i], packedLight);
            }
        } finally {
            for (int i = 0; i < instanceCount; i++) instanceMaterials[i] = null;
            instanceCount = 0;
        }
    }

    private void render(Matrix4f objectToView,
                        MultiBufferSource buffers,
                        GltfRenderMaterial material,
                        int packedLight) {
        if (!valid() || material == null || material.diffuse() == null) return;

        if (part != null) {
            renderPart(objectToView, buffers, material, packedLight);
            return;
        }

        // The direct path runs only while DirectRendererGuard is active. If it returns false, the
        // buffered branch, which needs the guard inactive, is skipped and the immediate fallback
        // runs.
        if (model.boneMeshModel() != null && DirectRendererGuard.active()
                && GwoFirstPersonDirectRenderer.renderDetachedModel(
                this,
                model.boneMeshModel(),
                material,
                objectToView,
                this::nodeMatrix,
                packedLight)) {
            return;
        }

        if (model.boneMeshModel() != null && !DirectRendererGuard.active()) {
            // The scope labels the buffered draw as "shell" and is closed by try-with-resources
            // whether or not the renderer accepts the model.
            try (BufferedGltfModelRenderer.DrawSourceScope ignored =
                         BufferedGltfModelRenderer.drawSource("shell")) {
                if (BufferedGltfModelRenderer.renderBoneMatrices(
                        model,
                        material,
                        objectToView,
                        packedLight,
                        nodeMatrixProvider,
                        ALL_BONES_VISIBLE
                )) {
                    return;
                }
            }
        }

        // Immediate fallback: every triangle of the baked model is written with objectToView as
        // the pose, using entityCutoutNoCull so both faces show.
        VertexConsumer buffer = buffers.getBuffer(
                RenderType.entityCutoutNoCull(material.diffuse())
        );
        fallbackPose.last().pose().set(objectToView);
        PoseStack.Pose leaf = fallbackPose.last();
        for (GltfModelCache.Triangle triangle : model.triangles()) {
            emit(buffer, leaf, triangle.a(), packedLight);
            emit(buffer, leaf, triangle.b(), packedLight);
            emit(buffer, leaf, triangle.c(), packedLight);
        }
    }

    /**
     * Gives the node's global transform, or the shared identity when the model has no node by that
     * name.
     */
    private Matrix4f nodeMatrix(String boneName) {
        GltfModelCache.NodeInfo node = model.nodeInfo(boneName);
        return node == null ? IDENTITY : node.globalTransform();
    }

    /**
     * Follows the same order as render, but every bone matrix is identity, so part vertices are
     * placed by objectToView alone. The buffered path accepts every bone and is given an explicit
     * entityCutoutNoCull render type.
     */
    private void renderPart(Matrix4f objectToView,
                            MultiBufferSource buffers,
                            GltfRenderMaterial material,
                            int packedLight) {
        if (DirectRendererGuard.active() && GwoFirstPersonDirectRenderer.renderDetachedModel(
                this,
                part,
                material,
                objectToView,
                ignoredBone -> IDENTITY,
                packedLight)) {
            return;
        }
        if (!DirectRendererGuard.active() && BufferedGltfModelRenderer.renderBoneMeshModel(
                this,
                part,
                material,
                objectToView,
                packedLight,
                ignoredBone -> IDENTITY,
                (name, bone) -> true,
                RenderType.entityCutoutNoCull(material.diffuse())
        )) {
            return;
        }

        VertexConsumer buffer = buffers.getBuffer(
                RenderType.entityCutoutNoCull(material.diffuse())
        );
        fallbackPose.last().pose().set(objectToView);
        // Derives the normal matrix from objectToView so that setNormal rotates vertex normals
        // with the same rotation as the positions.
        objectToView.normal(fallbackPose.last().normal());
        for (BoneMeshModel.Segment segment : part.renderableSegments()) {
            for (BoneVertex vertex : segment.vertices()) {
                buffer.addVertex(fallbackPose.last(), vertex.x(), vertex.y(), vertex.z())
                        .setColor(255, 255, 255, 255)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(
                                fallbackPose.last(),
                                vertex.normalX(),
                                vertex.normalY(),
                                vertex.normalZ()
                        );
            }
        }
    }

    /**
     * Writes one vertex in opaque white with no overlay and the batch's packed light. Position and
     * normal are transformed by the given pose.
     */
    private static void emit(VertexConsumer buffer,
                             PoseStack.Pose pose,
                             GltfModelCache.Vertex vertex,
                             int packedLight) {
        buffer.addVertex(
                        pose,
                        vertex.position().x,
                        vertex.position().y,
                        vertex.position().z
                )
                .setColor(255, 255, 255, 255)
                .setUv(vertex.uv().x, vertex.uv().y)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(
                        pose,
                        vertex.normal().x,
                        vertex.normal().y,
                        vertex.normal().z
                );
    }
}
