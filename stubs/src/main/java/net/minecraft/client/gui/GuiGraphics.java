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

    /**
     * Only runs the drawing; Minecraft flushes the buffers both before and after it.
     */
    public void drawManaged(Runnable drawing) { drawing.run(); }

    public void setColor(float red, float green, float blue, float alpha) {}

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    /**
     * No scissor stack is kept, so a disableScissor without a matching enable goes unnoticed,
     * while Minecraft's stack throws on popping when empty.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    public void flush() { buffers.endBatch(); }

    public void renderItem(net.minecraft.world.item.ItemStack stack, int x, int y) {}

    public void renderTooltip(Font font, net.minecraft.world.item.ItemStack stack, int x, int y) {}

    public void renderComponentTooltip(Font font, java.util.List<net.minecraft.network.chat.Component> lines, int x, int y) {}

    public int drawString(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    public int drawString(Font font, net.minecraft.network.chat.Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, net.minecraft.network.chat.Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) { return x + font.width(text) + (shadow ? 1 : 0); }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
            int textureWidth, int textureHeight) {}
}
