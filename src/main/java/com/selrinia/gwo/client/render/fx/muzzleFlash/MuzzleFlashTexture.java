/*
 * Draws one frame of a muzzle flash from an atlas whose cells are a quarter of the texture on each
 * side: the frame index picks the column, and three rows hold three views of that frame. The
 * public render call checks the index and takes one vertex consumer from the render type built in
 * the constructor. It then emits up to three quads, each from a transformed copy of the caller's
 * pose, so the pose passed in is left unchanged.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selrinia.gwo.client.render.GwoRenderTypes;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class MuzzleFlashTexture {

    private static final float QUAD_SIZE = 0.25f;
    /**
     * Default alpha passed on by the four-argument render overload.
     */
    private static final float BASE_ALPHA = 0.9f;

    private final RenderType renderType;
    /**
     * Number of usable frames; render ignores any index outside 0 to count − 1.
     */
    private final int count;

    public MuzzleFlashTexture(final ResourceLocation texture, final int count) {
        this.count = count;
        this.renderType = GwoRenderTypes.getMuzzleFlash(texture);
    }

    public int getCount() {
        return this.count;
    }

    public void render(final int index, final PoseStack.Pose pose,
            final MultiBufferSource buffer, final boolean firstPerson) {
        render(index, pose, buffer, firstPerson, BASE_ALPHA);
    }

    public void render(final int index, final PoseStack.Pose pose,
            final MultiBufferSource buffer, final boolean firstPerson, final float alpha) {
        if (index < 0 || index >= this.count) {
            return;
        }

        final var vertex = buffer.getBuffer(this.renderType);

        // Draw order depends on the view: in third person the unrotated row-0 quad goes first, in
        // first person it goes last. The two rotated quads, rows 2 and 1, are always drawn and sit
        // half a unit back along z.
        if (!firstPerson) {
            draw(pose, 0, 0f, 0f, 0f, vertex, index, alpha);
        }
        draw(pose, 2, (float) (Math.PI / 2), 0f, -0.5f, vertex, index, alpha);
        draw(pose, 1, (float) (Math.PI / 2), (float) (-Math.PI / 2), -0.5f, vertex, index, alpha);
        if (firstPerson) {
            draw(pose, 0, 0f, 0f, 0f, vertex, index, alpha);
        }
    }

    private static void draw(final PoseStack.Pose pose, final int type, final float xRot, final float yRot, final float zTrans,
            final VertexConsumer vertex, final int index, final float alpha) {
        // Works on a copy so one draw's translate and rotate never carry into the next, and
        // translating before rotating moves along the unrotated z axis.
        final var pos = pose.copy();
        if (zTrans != 0f) {
            pos.pose().translate(0f, 0f, zTrans);
        }
        if (xRot != 0f || yRot != 0f) {
            pos.pose().rotate(new Quaternionf().rotateXYZ(xRot, yRot, 0f));
        }
        final float[] uv = uv(index, type);
        if (uv != null) {
            drawQuad(vertex, pos.pose(), uv[0], uv[1], uv[2], uv[3], alpha);
        }
    }

    /**
     * Each type picks a row and the index picks a column; e.g. index 2, type 1 gives u 0.5 to 0.75
     * and v 0.25 to 0.5. Any other type gives null, and draw then skips the quad.
     */
    private static float[] uv(final int index, final int type) {
        return switch (type) {
            case 0 -> new float[]{QUAD_SIZE * index, 0f, QUAD_SIZE * (index + 1), QUAD_SIZE};
            case 1 -> new float[]{QUAD_SIZE * index, QUAD_SIZE, QUAD_SIZE * (index + 1), 2f * QUAD_SIZE};
            case 2 -> new float[]{QUAD_SIZE * index, 2f * QUAD_SIZE, QUAD_SIZE * (index + 1), 3f * QUAD_SIZE};
            default -> null;
        };
    }

    private static void drawQuad(final VertexConsumer vertex, final Matrix4f pose,
            final float u1, final float v1, final float u2, final float v2, final float alpha) {
        // UVs run u2 to u1 left to right, so the frame is drawn mirrored horizontally; full
        // block and sky light keeps the flash bright in the dark.
        vertex.addVertex(pose, -0.5f, 0.5f, 0f).setColor(1f, 1f, 1f, alpha).setUv(u2, v2).setLight(LightTexture.FULL_BRIGHT)
                .setOverlay(OverlayTexture.NO_OVERLAY);
        vertex.addVertex(pose, 0.5f, 0.5f, 0f).setColor(1f, 1f, 1f, alpha).setUv(u1, v2).setLight(LightTexture.FULL_BRIGHT)
                .setOverlay(OverlayTexture.NO_OVERLAY);
        vertex.addVertex(pose, 0.5f, -0.5f, 0f).setColor(1f, 1f, 1f, alpha).setUv(u1, v1).setLight(LightTexture.FULL_BRIGHT)
                .setOverlay(OverlayTexture.NO_OVERLAY);
        vertex.addVertex(pose, -0.5f, -0.5f, 0f).setColor(1f, 1f, 1f, alpha).setUv(u2, v1).setLight(LightTexture.FULL_BRIGHT)
                .setOverlay(OverlayTexture.NO_OVERLAY);
    }
}
