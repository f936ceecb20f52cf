/*
 * Draws the glTF model configured for a bullet's ammo type, and tells the bullet renderer whether
 * such a model exists and whether the camera distance allows drawing it. resolve reads the ammo
 * definition, builds a material and caches the result per ammo id, including null for ammo without
 * a usable model, so misses are not looked up again until clear. render scales by the model
 * settings and switches the buffered glTF renderer to the world-item pass for the draw, restoring
 * the previous pass afterwards. If the buffered renderer reports that nothing was drawn, it emits
 * the model's triangles through a vanilla cutout render type instead.
 */
package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.entity.projectile.BulletEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class ProjectileModelRenderer {

    /**
     * In first person, models closer than 1.5 blocks to the camera are not drawn.
     */
    static final float FIRST_PERSON_MIN_DISTANCE = 1.5f;
    /**
     * Beyond 32 blocks no model is drawn in any view.
     */
    static final float MAX_RENDER_DISTANCE = 32.0f;
    private static final Map<ResourceLocation, Visual> CACHE = new HashMap<>();

    private ProjectileModelRenderer() {
    }

    public static void clear() {
        CACHE.clear();
    }

    public static boolean hasRenderableModel(BulletEntity bullet) {
        return bullet != null && resolve(bullet.getAmmoId()) != null;
    }

    /**
     * NaN and infinite distances fail. First person at 1.0 gives false, third person at 1.0 gives
     * true, and any view at 40 gives false.
     */
    public static boolean shouldRender(boolean firstPerson, float cameraDistance) {
        return Float.isFinite(cameraDistance) && cameraDistance <= MAX_RENDER_DISTANCE
                && (!firstPerson || cameraDistance >= FIRST_PERSON_MIN_DISTANCE);
    }

    public static boolean render(BulletEntity bullet, boolean firstPerson, float cameraDistance, PoseStack poseStack,
                                 MultiBufferSource buffers, int packedLight) {
        // Repeating the check means a direct call still respects the distance limits without
        // shouldRender being called first.
        if (!shouldRender(firstPerson, cameraDistance)) {
            return false;
        }
        Visual visual = resolve(bullet.getAmmoId());
        if (visual == null) {
            return false;
        }
        poseStack.pushPose();
        float scale = visual.settings().scale();
        poseStack.scale(scale, scale, scale);
        // The material variant is chosen on each call from whether a shader pack is active.
        GltfRenderMaterial material = visual.material().forShaderPack(IrisCompat.isShaderPackInUse());
        GwoRenderPass previousPass = BufferedGltfModelRenderer.renderPass();
        // The pass is only switched when it differs, and the finally block restores it even if
        // drawing throws.
        boolean changedPass = previousPass != GwoRenderPass.WORLD_ITEM;
        if (changedPass) {
            BufferedGltfModelRenderer.setRenderPass(GwoRenderPass.WORLD_ITEM);
        }
        boolean rendered;
        // The "projectile" draw-source scope is closed by try-with-resources when the draw ends.
        try (BufferedGltfModelRenderer.DrawSourceScope ignored = BufferedGltfModelRenderer.drawSource("projectile")) {
            // For bone meshes each bone gets a copy of its node's global transform, or identity
            // when the node is unknown, and every bone is accepted.
            if (visual.model().boneMeshModel() != null) {
                rendered = BufferedGltfModelRenderer.renderBoneMatrices(
                        visual.model(), material, poseStack.last().pose(), packedLight,
                        boneName -> {
                            GltfModelCache.NodeInfo node = visual.model().nodeInfo(boneName);
                            return node == null ? new Matrix4f() : new Matrix4f(node.globalTransform());
                        },
                        boneName -> true);
            } else {
                // Without bones every bone gets identity and every part is drawn; the cast picks
                // which overload of render is called.
                rendered = BufferedGltfModelRenderer.render(
                        visual.model(), material, poseStack.last().pose(), packedLight,
                        (BufferedGltfModelRenderer.BoneMatrixProvider) boneName -> new Matrix4f(), part -> true);
            }
        } finally {
            if (changedPass) {
                BufferedGltfModelRenderer.setRenderPass(previousPass);
            }
        }
        // After the fallback the result is always true, so render returns false only for a failed
        // distance check or a missing visual.
        if (!rendered) {
            renderFallback(visual.model(), material, poseStack, buffers, packedLight);
            rendered = true;
        }
        poseStack.popPose();
        return rendered;
    }

    private static Visual resolve(ResourceLocation ammoId) {
        if (ammoId == null) {
            return null;
        }
        // containsKey is needed because null is cached for ammo without a model, and get alone
        // cannot tell that apart from a miss.
        if (CACHE.containsKey(ammoId)) {
            return CACHE.get(ammoId);
        }
        AmmoDefinition ammo = AmmoContentRegistry.get(ammoId);
        // Settings are null when the ammo is unknown or has no model block.
        AmmoDefinition.ModelSettings settings = ammo == null || ammo.models() == null
                ? null : ammo.models().projectile();
        if (settings == null || !settings.renderable()) {
            CACHE.put(ammoId, null);
            return null;
        }
        GltfModelCache.BakedGltfModel model = GltfModelCache.get(settings.model());
        // An empty or missing baked model is cached as null, just like a non-renderable setting.
        if (model == null || model.isEmpty()) {
            CACHE.put(ammoId, null);
            return null;
        }
        GltfRenderMaterial material = new GltfRenderMaterial(
                settings.texture(),
                settings.normal(),
                settings.specular(),
                settings.roughness(),
                settings.metallic(),
                settings.emissive(),
                settings.specularStrength(),
                settings.roughnessValue(),
                settings.metallicValue(),
                settings.emissiveStrength());
        Visual visual = new Visual(model, settings, material);
        CACHE.put(ammoId, visual);
        return visual;
    }

    private static void renderFallback(GltfModelCache.BakedGltfModel model, GltfRenderMaterial material,
                                       PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        // The fallback uses only the diffuse texture, with a cutout render type that has no
        // culling.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(material.diffuse()));
        PoseStack.Pose pose = poseStack.last();
        // Each triangle emits its three vertices in the order a, b, c.
        for (GltfModelCache.Triangle triangle : model.triangles()) {
            emit(consumer, pose, triangle.a(), packedLight);
            emit(consumer, pose, triangle.b(), packedLight);
            emit(consumer, pose, triangle.c(), packedLight);
        }
    }

    private static void emit(VertexConsumer consumer, PoseStack.Pose pose, GltfModelCache.Vertex vertex, int light) {
        // Vertices get opaque white colour, no overlay and the caller's packed light; position and
        // normal go through the current pose.
        consumer.addVertex(pose, vertex.position().x, vertex.position().y, vertex.position().z)
                .setColor(255, 255, 255, 255)
                .setUv(vertex.uv().x, vertex.uv().y)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, vertex.normal().x, vertex.normal().y, vertex.normal().z);
    }

    private record Visual(GltfModelCache.BakedGltfModel model, AmmoDefinition.ModelSettings settings,
                          GltfRenderMaterial material) {
    }
}
