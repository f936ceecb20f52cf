/*
 * Draws gun-module glTF meshes on the CPU by transforming vertices through the pose stack and
 * writing them into Minecraft render buffers. renderOpaque emits the visible, non-transparent bone
 * segments with a cutout entity render type. renderTransparentFallback draws each transparent
 * entry translucently, first through WeightedGltfMeshRenderer and then as triangles for the
 * matching node meshes the weighted pass did not take.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.charm.PlayerAvatarSurfaceResolver;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleVisualState;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class ModuleCpuRenderer {
    private ModuleCpuRenderer() {}

    public static boolean renderOpaque(GunDefinition.ModuleDefinition module, GltfModelCache.BakedGltfModel model,
                                       ResourceLocation texture, ModuleVisualState visualState,
                                       GunRenderContext context, ModuleBonePose localBonePose,
                                       BiPredicate<String, String> visible) {
        // Returns false with nothing drawn when there is no bone mesh data, the same result as
        // when no segment has vertices.
        if (model == null || model.boneMeshModel() == null) return false;
        VertexConsumer vc = context.buffers().getBuffer(RenderType.entityCutoutNoCull(texture));
        PoseStack pose = context.poseStack();
        boolean rendered = false;
        for (BoneMeshModel.Segment segment : model.boneMeshModel().renderableSegments()) {
            String boneName = segment.boneName();
            String meshName = segment.meshName();
            if (!visible.test(boneName, meshName)) continue;
            // Segments mapped to a player avatar surface, transparent meshes and sight overlay
            // bones are left out of this pass; the overlay check is made against both the bone
            // name and the mesh name.
            if (PlayerAvatarSurfaceResolver.surface(module, boneName, meshName)
                    != PlayerAvatarSurfaceResolver.Surface.NONE) continue;
            if (visualState != null && (visualState.transparent(boneName, meshName)
                    || visualState.sightOverlayMeshBone(boneName, model)
                    || visualState.sightOverlayMeshBone(meshName, model))) continue;
            BoneModelData bone = model.boneMeshModel().bone(segment.boneId());
            GltfModelCache.NodeInfo nodeInfo = model.nodeInfo(boneName);
            // Matrix fallback order: the supplied local pose, then the node's global transform,
            // then the bind pose, and an identity matrix when the bone id has no data.
            Matrix4f global = localBonePose != null ? localBonePose.global(boneName)
                    : nodeInfo != null ? nodeInfo.globalTransform()
                    : bone == null ? new Matrix4f()
                    : bone.bindGlobal();
            // Each segment gets its own push and pop, so one bone's transform never carries over
            // into the next.
            pose.pushPose();
            pose.mulPose(global);
            PoseStack.Pose last = pose.last();
            for (BoneVertex vertex : segment.vertices()) {
                // Vertex color is fixed to opaque white, so only the texture sets the color; light
                // and overlay come from the context.
                vc.addVertex(last, vertex.x(), vertex.y(), vertex.z())
                        .setColor(255, 255, 255, 255)
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(context.packedOverlay())
                        .setLight(context.packedLight())
                        .setNormal(last, vertex.normalX(), vertex.normalY(), vertex.normalZ());
            }
            pose.popPose();
            // A visible segment with no vertices doesn't count, so the result is true only if at
            // least one vertex was emitted.
            rendered |= !segment.vertices().isEmpty();
        }
        return rendered;
    }

    /**
     * visualState is read without a null check here, so unlike in renderOpaque it must not be
     * null.
     */
    public static void renderTransparentFallback(GunDefinition.ModuleDefinition module,
                                                 GltfModelCache.BakedGltfModel model,
                                                 ModuleVisualState visualState, GunRenderContext context,
                                                 ModuleBonePose localBonePose,
                                                 LensWeight lensWeight, Predicate<String> visible) {
        for (ModuleVisualState.TransparentEntry entry : visualState.transparentEntries()) {
            if (visualState.scopeOpticalEntry(entry)) continue;
            // The material variant depends on whether a shader pack is in use; entries that have
            // no material are skipped.
            GltfRenderMaterial material = entry.material(IrisCompat.isShaderPackInUse());
            if (material == null) continue;
            float weight = lensWeight.weight(entry);
            // Weights at or below 0.001 skip the entry, and the rest scale alpha: alpha 0.8 with
            // weight 0.5 draws at 0.4.
            if (weight <= 0.001F) continue;
            material = material.withAlpha(material.alpha() * weight);
            RenderType type = RenderType.entityTranslucent(material.diffuse());
            // The weighted pass runs first and excludes bones that fail visibility; it is also
            // told whether the current buffered pass is MODIFY_SCREEN.
            boolean weighted = WeightedGltfMeshRenderer.renderMeshes(model, context, material, material.diffuse(),
                    name -> visible.test(name) && entry.matches(name, name),
                    name -> localBonePose != null ? localBonePose.global(name) : model.nodeInfo(name).globalTransform(),
                    (bone, mesh) -> !visible.test(bone),
                    BufferedGltfModelRenderer.renderPass() == GwoRenderPass.MODIFY_SCREEN);
            for (GltfModelCache.NodeMesh nodeMesh : model.nodeMeshes()) {
                if (!visible.test(nodeMesh.nodeName())) continue;
                // When the weighted pass drew, the meshes it deforms are left to it; every other
                // visible node mesh matching the entry is drawn with the scaled alpha.
                if (weighted && WeightedGltfMeshRenderer.deforms(nodeMesh)) continue;
                if (!entry.matches(nodeMesh.nodeName(), nodeMesh.nodeName())) continue;
                GltfCpuTriangleRenderer.render(nodeMesh.triangles(), type, context.poseStack(), context.buffers(),
                        context.packedLight(), context.packedOverlay(), material.alpha());
            }
        }
    }

    @FunctionalInterface
    public interface LensWeight {
        float weight(ModuleVisualState.TransparentEntry entry);
    }
}
