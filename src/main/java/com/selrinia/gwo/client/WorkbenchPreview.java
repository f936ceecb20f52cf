/*
 * Draws the 3D result preview on the workbench screen, clipped to the given box. Firearms go
 * through the gun renderer with an orbit camera. Attachments and ammo have their model and texture
 * looked up once per selected result, then are framed by their bounding box and drawn as
 * triangles. yaw, pitch and zoom come from mouse input through drag and zoom, and both paths share
 * them.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.CreativeContentIndex;
import com.selrinia.gwo.workbench.WorkbenchRecipe;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

final class WorkbenchPreview {
    private final GltfGunRenderer gun = new GltfGunRenderer();
    /**
     * Orbit angles are in degrees and zoom is a factor; both are applied on top of the default
     * view.
     */
    private float yaw;
    private float pitch;
    private float zoom = 1f;
    private final WorkbenchPreviewCamera camera = new WorkbenchPreviewCamera();
    /**
     * The result id that model, texture, center and extent were last prepared for; prepare does
     * nothing while it stays the same.
     */
    private ResourceLocation selected;
    private ResourceLocation texture;
    private GltfModelCache.BakedGltfModel model;
    /**
     * The bounding-box centre and diagonal of the prepared model, used to centre it and fit it to
     * the box.
     */
    private Vector3f center = new Vector3f();
    private float extent = 1f;

    void reset() {
        resetView();
        selected = null;
        // Clearing selected forces the next render to look the model up again.
        model = null;
        camera.reset();
    }

    void resetView() {
        yaw = 0f;
        pitch = 0f;
        zoom = 1f;
    }

    void zoom(double amount) {
        // Each unit of scroll multiplies zoom by 1.12, e.g. from 1 to 1.12, clamped between 0.35
        // and 3.
        zoom = Math.clamp(zoom * (float) Math.pow(1.12, amount), .35f, 3f);
    }

    void drag(double dx, double dy) {
        yaw += (float) dx * .7f;
        // Yaw turns 0.7 degrees per unit and is unbounded, while pitch turns 0.5 degrees per unit
        // and stays within 70 degrees either way.
        pitch = Math.clamp(pitch + (float) dy * .5f, -70f, 70f);
    }

    private void prepare(WorkbenchRecipe r) {
        if (r.resultId().equals(selected)) {
            return;
        }
        // The id is recorded before the lookup, so a result with no model or texture is not
        // retried until another recipe is selected.
        selected = r.resultId();
        ResourceLocation path = null;
        texture = null;
        // The old model and texture are cleared first, so a failed lookup draws nothing instead of
        // the previous item.
        model = null;
        // Attachments are matched by comparing their global id string with the string form of the
        // result id.
        if (r.resultType().equals("attachment")) {
            CreativeContentIndex.AttachmentEntry e = CreativeContentIndex.current()
                    .attachments()
                    .stream()
                    .filter(a -> a.globalId().equals(r.resultId().toString()))
                    .findFirst()
                    .orElse(null);
            if (e != null) {
                path = e.module().model();
                texture = e.module().texture();
            }
        } else if (r.resultType().equals("ammo")) {
            AmmoDefinition d = AmmoContentRegistry.get(r.resultId());
            if (d != null && d.models() != null && d.models().cartridge() != null) {
                path = d.models().cartridge().model();
                texture = d.models().cartridge().texture();
            }
        }
        // Both a model and a texture are required, or the preview stays empty.
        if (path == null || texture == null) {
            return;
        }
        model = GltfModelCache.get(path);
        if (model == null || model.isEmpty()) {
            return;
        }
        // The box starts inverted so that the first vertex sets both corners.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (GltfModelCache.Triangle t : model.triangles()) {
            for (GltfModelCache.Vertex v : List.of(t.a(), t.b(), t.c())) {
                min.min(v.position());
                max.max(v.position());
            }
        }
        center = new Vector3f(min).add(max).mul(.5f);
        // The extent is the box diagonal, floored so that a single-point model still gives a
        // positive size.
        extent = Math.max(0.0001f, max.distance(min));
    }

    void render(GuiGraphics g, ItemStack stack, WorkbenchRecipe recipe, int x, int y, int w, int h, float dt) {
        // Pending GUI draws are flushed before the scissor is enabled, so they aren't clipped to
        // the preview box.
        g.flush();
        g.enableScissor(x, y, x + w, y + h);
        PoseStack pose = g.pose();
        pose.pushPose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        try {
            pose.translate(x + w * .5f, y + h * .5f, 180f);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            if (recipe.resultType().equals("firearm")) {
                camera.begin(pose, w, h, yaw, pitch, zoom);
                gun.renderWorkbenchScreen(
                        stack,
                        pose,
                        buffers,
                        LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY,
                        dt,
                        camera::apply
                );
            } else {
                prepare(recipe);
                if (model != null && !model.isEmpty() && texture != null) {
                    float s = WorkbenchPreviewCamera.fitScale(w, h, extent) * zoom;
                    // The negative y scale turns the model upright, because GUI y grows downward.
                    pose.scale(s, -s, s);
                    // Fixed tilts of 15 and 25 degrees give a three-quarter view, which pitch and
                    // yaw offset.
                    pose.mulPose(Axis.XP.rotationDegrees(15f + pitch));
                    pose.mulPose(Axis.YP.rotationDegrees(25f + yaw));
                    // Translating by minus the centre last makes scaling and rotation pivot on the
                    // model's centre.
                    pose.translate(-center.x, -center.y, -center.z);
                    IrisCompat.preparePreloadedTexturePbr(Minecraft.getInstance().getTextureManager().getTexture(texture));
                    VertexConsumer v = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
                    // The render type draws quads, so each triangle repeats its last vertex.
                    for (GltfModelCache.Triangle t : model.triangles()) {
                        vertex(v, pose.last(), t.a());
                        vertex(v, pose.last(), t.b());
                        vertex(v, pose.last(), t.c());
                        vertex(v, pose.last(), t.c());
                    }
                }
            }
            // Batches are drawn while the scissor is still on, before finally disables it, so the
            // geometry is clipped.
            buffers.endBatch();
        } finally {
            // The finally block restores the pose, blending, depth test and scissor even if
            // drawing throws.
            pose.popPose();
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            g.disableScissor();
        }
    }

    /**
     * Emits one full-bright, untinted vertex with no overlay, passing its position and normal
     * through the current pose.
     */
    private static void vertex(VertexConsumer out, PoseStack.Pose pose, GltfModelCache.Vertex v) {
        Vector3f p = v.position();
        Vector3f n = v.normal();
        out.addVertex(pose, p.x, p.y, p.z)
                .setColor(255, 255, 255, 255)
                .setUv(v.uv().x, v.uv().y)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, n.x, n.y, n.z);
    }
}
