/*
 * Skins glTF mesh triangles on the CPU and writes them into a vertex buffer.
 * renderSkinnedTriangles builds one visibility context per call, drops triangles by rigid, bone
 * and animation rules, skins each corner through skinnedVertex and emits the three vertices. Joint
 * matrices come from jointMatrix, which caches them in a map created once per
 * renderSkinnedTriangles call, so each joint is sampled at most once per mesh draw.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunSlotVisibilityState;
import com.selrinia.gwo.client.render.gpu.GltfCpuTriangleRenderer;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

final class GunCpuSkinRenderer {
    private GunCpuSkinRenderer() {
    }

    static void renderSkinnedTriangles(ClientModuleTreeCache.Snapshot snapshot, int ammo,
            GltfModelCache.NodeMesh nodeMesh, GltfModelCache.BakedGltfModel model, GunDefinition definition,
            GltfModelCache.Skin skin, AnimationPose pose, JmeBonePoseSampler sampler,
            ItemDisplayContext displayContext, Map<String, Boolean> hiddenBoneCache,
            PoseStack poseStack, MultiBufferSource buffer,
            int light, int overlay, RenderType renderType, ReloadMagazineVisual reloadMagazine) {
        VertexConsumer vertices = buffer.getBuffer(renderType);
        PoseStack.Pose entry = poseStack.last();
        Matrix4f meshGlobal = new Matrix4f(nodeMesh.globalTransform());
        // A separate copy is inverted, because invert works in place and meshGlobal must stay the
        // forward transform used at the end of skinning.
        Matrix4f inverseMeshGlobal = new Matrix4f(meshGlobal).invert();
        GunDefinition.AnimationVisibility animationVisibility = definition.animationVisibility();
        GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                animationVisibility,
                definition.gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(snapshot),
                GunSlotVisibilityState.of(definition.gunBoneVisibility(), GunBoneVisibilityPolicy.occupiedSlots(snapshot)),
                model,
                skin,
                ammo,
                pose,
                sampler,
                hiddenBoneCache,
                GunDisplayContext.isFirstPerson(displayContext),
                reloadMagazine);
        // Keyed by skin joint index and shared by every vertex of this draw.
        Map<Integer, Matrix4f> jointMatrices = new HashMap<>();
        for (GltfModelCache.Triangle triangle : nodeMesh.triangles()) {
            if (GunBoneVisibilityPolicy.mixedRigidTriangle(animationVisibility, triangle)) {
                continue;
            }
            // With scaleHiddenBonesToZero set, bone-hidden triangles are kept here and are instead
            // collapsed by the sampler scaling their bones to zero.
            if (GunBoneVisibilityPolicy.hiddenByBoneRule(triangle, visibility)
                    && !animationVisibility.scaleHiddenBonesToZero()) {
                continue;
            }
            GltfModelCache.Vertex skinnedA = skinnedVertex(triangle.a(), meshGlobal, inverseMeshGlobal, skin, visibility, jointMatrices);
            GltfModelCache.Vertex skinnedB = skinnedVertex(triangle.b(), meshGlobal, inverseMeshGlobal, skin, visibility, jointMatrices);
            GltfModelCache.Vertex skinnedC = skinnedVertex(triangle.c(), meshGlobal, inverseMeshGlobal, skin, visibility, jointMatrices);
            // This test runs after skinning because it inspects the skinned corner positions.
            if (GunBoneVisibilityPolicy.hiddenByAnimation(animationVisibility, triangle, skinnedA, skinnedB, skinnedC)) {
                continue;
            }
            // Corners go out in a, b, c order, which keeps the triangle's winding.
            GltfCpuTriangleRenderer.emit(vertices, entry, skinnedA, light, overlay);
            GltfCpuTriangleRenderer.emit(vertices, entry, skinnedB, light, overlay);
            GltfCpuTriangleRenderer.emit(vertices, entry, skinnedC, light, overlay);
        }
    }

    static GltfModelCache.Vertex skinnedVertex(GltfModelCache.Vertex vertex, Matrix4f meshGlobal,
            Matrix4f inverseMeshGlobal, GltfModelCache.Skin skin, GunBoneVisibilityPolicy.VisibilityContext visibility,
            Map<Integer, Matrix4f> jointMatrices) {
        Vector3f skinned = new Vector3f();
        float totalWeight = 0.0f;
        // At most four influences are read per vertex; zero or negative weights are skipped.
        for (int index = 0; index < 4; index++) {
            float weight = vertex.weights()[index];
            if (weight <= 0.0f) {
                continue;
            }
            int jointIndex = vertex.joints()[index];
            // Joint indices outside either the joint list or the inverse bind list are ignored, so
            // a skin with fewer bind matrices than joints cannot index past its end.
            if (jointIndex < 0 || jointIndex >= skin.joints().size() || jointIndex >= skin.inverseBindMatrices().size()) {
                continue;
            }
            Vector3f influence = new Vector3f(vertex.localPosition());
            jointMatrix(jointIndex, inverseMeshGlobal, skin, visibility, jointMatrices).transformPosition(influence);
            skinned.fma(weight, influence);
            totalWeight += weight;
        }
        // With no usable influence, the input vertex is returned as is, without the mesh global
        // transform applied.
        if (totalWeight <= 0.0f) {
            return vertex;
        }
        // Weights are renormalized when their sum is off by more than 0.001, for example 0.6 and
        // 0.2 sum to 0.8 and become effective weights 0.75 and 0.25.
        if (Math.abs(totalWeight - 1.0f) > 0.001f) {
            skinned.div(totalWeight);
        }
        // The weighted sum is in mesh-local space, so the mesh global transform moves it into
        // model space.
        meshGlobal.transformPosition(skinned);
        // Only the position changes; the normal and all other attributes are carried over
        // unskinned.
        return new GltfModelCache.Vertex(skinned, vertex.localPosition(), vertex.normal(), vertex.uv(), vertex.joints(), vertex.weights(), vertex.dominantJoint());
    }

    private static Matrix4f jointMatrix(int jointIndex, Matrix4f inverseMeshGlobal,
            GltfModelCache.Skin skin, GunBoneVisibilityPolicy.VisibilityContext visibility,
            Map<Integer, Matrix4f> jointMatrices) {
        // The product inverseMeshGlobal times the joint's sampled global times its inverse bind
        // matrix maps a bind-pose mesh-local position to its posed mesh-local position. The
        // predicate lets the sampler scale bones chosen by the visibility policy to zero.
        return jointMatrices.computeIfAbsent(jointIndex, index -> {
            String jointName = skin.joints().get(index);
            return new Matrix4f(inverseMeshGlobal)
                    .mul(visibility.sampler().global(jointName,
                            candidate -> GunBoneVisibilityPolicy.shouldScaleBoneToZero(candidate, visibility)))
                    .mul(skin.inverseBindMatrices().get(index));
        });
    }
}
