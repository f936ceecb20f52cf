/*
 * Draws a whole texture as a size-by-size square at (x, y) under the current GuiGraphics pose,
 * darkened by a grey vertex tint. The value b goes into the red, green and blue vertex colour with
 * alpha fixed at 1, so b = 1 keeps the texture's colours and b = 0.5 halves each channel.
 */
package com.selrinia.gwo.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class HudTintedIcon {
    private HudTintedIcon() {
    }

    static void draw(GuiGraphics graphics, ResourceLocation texture, int x, int y, int size, float b) {
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        Matrix4f pose = graphics.pose().last().pose();
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Vertices run top-left, bottom-left, bottom-right, top-right, with UV (0,0) at the
        // top-left corner of the texture.
        builder.addVertex(pose, x, y, 0.0F).setUv(0.0F, 0.0F).setColor(b, b, b, 1.0F);
        builder.addVertex(pose, x, y + size, 0.0F).setUv(0.0F, 1.0F).setColor(b, b, b, 1.0F);
        builder.addVertex(pose, x + size, y + size, 0.0F).setUv(1.0F, 1.0F).setColor(b, b, b, 1.0F);
        builder.addVertex(pose, x + size, y, 0.0F).setUv(1.0F, 0.0F).setColor(b, b, b, 1.0F);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }
}
