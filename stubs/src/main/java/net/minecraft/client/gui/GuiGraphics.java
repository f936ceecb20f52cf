// Stand-in for Minecraft's GuiGraphics: the GUI draw calls. Nothing is drawn here; the pose stack
// is real so callers' transforms nest correctly.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;
    private final MultiBufferSource.BufferSource buffers;

    public GuiGraphics(int width, int height, MultiBufferSource.BufferSource buffers) {
        this.width = width;
        this.height = height;
        this.buffers = buffers;
    }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return buffers; }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void drawManaged(Runnable drawing) { drawing.run(); }

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {}
}
