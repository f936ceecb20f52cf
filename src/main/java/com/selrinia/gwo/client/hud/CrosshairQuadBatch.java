/*
 * Batches textured quads that all use one crosshair texture into a single draw. begin binds the
 * position-texture shader and the texture and opens a QUADS buffer, quad appends one rectangle,
 * and end builds and draws the buffer. Calls must run begin, then quad, then end, because the
 * shader and texture are set only in begin.
 */
package com.selrinia.gwo.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Small POSITION_TEX quad batch for crosshair textures. */
final class CrosshairQuadBatch {

    static BufferBuilder begin(ResourceLocation texture) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture);
        return Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
    }

    /**
     * Vertices go top-left, bottom-left, bottom-right, top-right with the full 0..1 UV range, so
     * the whole texture is stretched over the rectangle.
     */
    static void quad(VertexConsumer out, Matrix4f pose, int x, int y, int width, int height) {
        out.addVertex(pose, x, y, 0.0f).setUv(0.0f, 0.0f);
        out.addVertex(pose, x, y + height, 0.0f).setUv(0.0f, 1.0f);
        out.addVertex(pose, x + width, y + height, 0.0f).setUv(1.0f, 1.0f);
        out.addVertex(pose, x + width, y, 0.0f).setUv(1.0f, 0.0f);
    }

    static void end(BufferBuilder buffer) {
        BufferUploader.drawWithShader(buffer.buildOrThrow());
    }
}
