/*
 * Draws magazine meshes whose vertices are shared between a follower joint and at least one other
 * joint, bending them with the current bone pose. meshes() scans each skinned node mesh once per
 * baked model and caches the names of the meshes that qualify. render() applies a distance and
 * invisibility gate, then tries WeightedMagazineGpuRenderer first. If that declines, render()
 * builds per-joint matrices, skins each vertex on the CPU and writes each triangle into an entity
 * cutout buffer. The GPU renderer also calls meshes() to pick what it uploads, so both paths cover
 * the same meshes.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleVisibilityPolicy;
import com.selrinia.gwo.client.render.context.ModuleVisualState;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfCpuTriangleRenderer;
import com.selrinia.gwo.client.render.gpu.WeightedMagazineGpuRenderer;
import com.selrinia.gwo.client.thirdperson.ThirdPersonRenderOwner;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DeformableMagazineRenderer {
    /**
     * Weak keys let a cached name set go once its baked model is no longer referenced elsewhere;
     * each value is an immutable copy.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Set<String>> MESHES = new WeakHashMap<>();

    private DeformableMagazineRenderer() {
    }

    /**
     * Null gives an empty set; meshes without a skin never qualify, and the result is computed
     * once per model and then reused.
     */
    public static Set<String> meshes(GltfModelCache.BakedGltfModel model) {
        if (model == null) return Set.of();
        return MESHES.computeIfAbsent(model, current -> {
            Set<String> meshes = new HashSet<>();
            for (GltfModelCache.NodeMesh mesh : current.nodeMeshes()) {
                GltfModelCache.Skin skin = current.skin(mesh.skinIndex());
                if (skin == null) continue;
                for (GltfModelCache.Triangle triangle : mesh.triangles()) {
                    if (!springVertex(triangle.a(), skin) && !springVertex(triangle.b(), skin)
                            && !springVertex(triangle.c(), skin)) continue;
                    meshes.add(mesh.nodeName());
                    // One qualifying triangle is enough to include the mesh, so the rest of its
                    // triangles are not scanned.
                    break;
                }
            }
            return Set.copyOf(meshes);
        });
    }

    /**
     * A vertex counts only with more than one joint above weight 0.00001, one of them named
     * j_mag_follower or j_follower; e.g. weights {0.7, 0.3} on the follower and a body joint give
     * true, weight 1.0 on the follower alone gives false. Out-of-range joint indices are ignored.
     */
    private static boolean springVertex(GltfModelCache.Vertex vertex, GltfModelCache.Skin skin) {
        int influences = 0;
        boolean spring = false;
        for (int index = 0; index < vertex.weights().length; index++) {
            int joint = vertex.joints()[index];
            if (vertex.weights()[index] <= 0.000_01F || joint < 0 || joint >= skin.joints().size()) continue;
            influences++;
            String name = skin.joints().get(joint);
            spring |= name.equals("j_mag_follower") || name.equals("j_follower");
        }
        return influences > 1 && spring;
    }

    /**
     * First person always shows the detail, as does a missing third-person owner; otherwise the
     * owner's squared distance to the camera decides.
     */
    public static boolean detailVisible(GunRenderContext context) {
        if (context.firstPerson()) return true;
        LivingEntity entity = ThirdPersonRenderOwner.currentEntity();
        if (entity == null) return true;
        Minecraft minecraft = Minecraft.getInstance();
        double distance = entity.distanceToSqr(minecraft.gameRenderer.getMainCamera().getPosition());
        return detailVisible(false, distance, entity.isInvisible());
    }

    /**
     * 256 is 16 squared, so a non-invisible entity 15 units away (225) is drawn and one 17 away
     * (289) is not; an invisible entity is hidden at any distance outside first person.
     */
    static boolean detailVisible(boolean firstPerson, double distanceSquared, boolean invisible) {
        return firstPerson || (!invisible && distanceSquared <= 256.0);
    }

    public static void render(ModuleRenderInstance instance, GunRenderContext context,
                              ModuleBonePose pose, boolean modifyModule) {
        if (!detailVisible(context)) return;
        GltfModelCache.BakedGltfModel model = instance.model();
        GunDefinition.ModuleDefinition module = instance.module();
        Set<String> meshes = meshes(model);
        if (meshes.isEmpty()) return;
        // A true result means the GPU path has drawn; false falls through to CPU skinning into the
        // shared buffers.
        if (WeightedMagazineGpuRenderer.render(instance, context, pose, modifyModule)) return;
        RenderType renderType = RenderType.entityCutoutNoCull(module.texture());
        // Invalidated before writing and again after flushing, so the batched renderer's adjacency
        // tracking does not span the triangles written here.
        BufferedGltfModelRenderer.invalidateBatchAdjacency();
        VertexConsumer consumer = context.buffers().getBuffer(renderType);
        for (GltfModelCache.NodeMesh mesh : model.nodeMeshes()) {
            if (!meshes.contains(mesh.nodeName())) continue;
            if (ModuleVisibilityPolicy.hideInModifyScreen(modifyModule, module, mesh.nodeName(), model)) continue;
            ModuleVisualState visualState = instance.visualState();
            // A mesh reported transparent by the visual state is skipped as a whole.
            if (visualState != null && visualState.transparent(mesh.nodeName(), mesh.nodeName())) continue;
            GltfModelCache.Skin skin = model.skin(mesh.skinIndex());
            if (skin == null) continue;
            // One skinning matrix per skin joint: the joint's global transform (from the pose, or
            // the model's stored transform when the pose is null) times its inverse bind matrix.
            Matrix4f[] matrices = new Matrix4f[skin.joints().size()];
            boolean[] hidden = new boolean[matrices.length];
            for (int index = 0; index < matrices.length; index++) {
                String joint = skin.joints().get(index);
                Matrix4f global = pose == null ? model.nodeInfo(joint).globalTransform() : pose.global(joint);
                matrices[index] = new Matrix4f(global).mul(skin.inverseBindMatrices().get(index));
                hidden[index] = ModuleVisibilityPolicy.hideMagazineInHand(module, context, joint, model)
                        || ModuleVisibilityPolicy.hideInModifyScreen(modifyModule, module, joint, model);
            }
            // Keyed by identity, so a vertex object shared by several triangles is skinned once
            // per mesh.
            Map<GltfModelCache.Vertex, GltfModelCache.Vertex> cache = new IdentityHashMap<>();
            for (GltfModelCache.Triangle triangle : mesh.triangles()) {
                // A triangle is dropped if any corner has real weight on a joint hidden in hand or
                // in the modify screen.
                if (hidden(triangle.a(), hidden) || hidden(triangle.b(), hidden)
                        || hidden(triangle.c(), hidden)) continue;
                GltfModelCache.Vertex a = cache.computeIfAbsent(triangle.a(), vertex -> skin(vertex, matrices));
                GltfModelCache.Vertex b = cache.computeIfAbsent(triangle.b(), vertex -> skin(vertex, matrices));
                GltfModelCache.Vertex c = cache.computeIfAbsent(triangle.c(), vertex -> skin(vertex, matrices));
                emitTriangleAsQuad(consumer, context.poseStack().last(), a, b, c,
                        context.packedLight(), context.packedOverlay());
            }
        }
        // Only an immediate BufferSource is flushed here; other buffer sources keep the triangles
        // until their owner ends the batch.
        if (context.buffers() instanceof MultiBufferSource.BufferSource source) source.endBatch(renderType);
        BufferedGltfModelRenderer.invalidateBatchAdjacency();
    }

    // Repeats the last vertex so a triangle fills one quad of the entity buffer.
    static void emitTriangleAsQuad(VertexConsumer consumer, PoseStack.Pose pose,
                                   GltfModelCache.Vertex a, GltfModelCache.Vertex b,
                                   GltfModelCache.Vertex c, int packedLight,
                                   int packedOverlay) {
        GltfCpuTriangleRenderer.emit(consumer, pose, a, packedLight, packedOverlay);
        GltfCpuTriangleRenderer.emit(consumer, pose, b, packedLight, packedOverlay);
        GltfCpuTriangleRenderer.emit(consumer, pose, c, packedLight, packedOverlay);
        GltfCpuTriangleRenderer.emit(consumer, pose, c, packedLight, packedOverlay);
    }

    /**
     * True when any joint above weight 0.00001 and inside the array is flagged hidden;
     * out-of-range indices are ignored.
     */
    private static boolean hidden(GltfModelCache.Vertex vertex, boolean[] hidden) {
        for (int index = 0; index < vertex.weights().length; index++) {
            if (vertex.weights()[index] > 0.000_01F
                    && vertex.joints()[index] >= 0 && vertex.joints()[index] < hidden.length
                    && hidden[vertex.joints()[index]]) return true;
        }
        return false;
    }

    /**
     * Blends each joint's transformed position and normal (through its normal matrix) by weight,
     * then divides by the total so weights need not sum to one; weights 1 and 1 mapping to (0,0,0)
     * and (2,0,0) give (1,0,0). With no usable weight the input vertex is returned unchanged.
     */
    static GltfModelCache.Vertex skin(GltfModelCache.Vertex vertex, Matrix4f[] matrices) {
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        float totalWeight = 0.0F;
        for (int index = 0; index < vertex.weights().length; index++) {
            float weight = vertex.weights()[index];
            int joint = vertex.joints()[index];
            if (weight <= 0.0F || joint < 0 || joint >= matrices.length) continue;
            // The position is copied first because transformPosition writes its result into the
            // vector it is given.
            position.fma(weight, matrices[joint].transformPosition(new Vector3f(vertex.position())));
            Matrix3f inverseTranspose = matrices[joint].normal(new Matrix3f());
            normal.fma(weight, inverseTranspose.transform(new Vector3f(vertex.normal())));
            totalWeight += weight;
        }
        if (totalWeight <= 0.0F) return vertex;
        position.div(totalWeight);
        // A near-zero blended normal falls back to the unskinned normal instead of being
        // normalized.
        if (normal.lengthSquared() > 0.000_000_000_001F) normal.normalize();
        else normal.set(vertex.normal());
        return new GltfModelCache.Vertex(position, vertex.localPosition(), normal, vertex.uv(),
                vertex.joints(), vertex.weights(), vertex.dominantJoint());
    }
}
