// Stand-in for Minecraft's Font: text measuring with a fixed 6-unit advance per character (the
// default font's common glyph width); drawing draws nothing here and returns the end position.
package net.minecraft.client.gui;

import java.util.function.Function;

import org.joml.Matrix4f;

import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final Function<ResourceLocation, FontSet> fonts;
    private final StringSplitter splitter = new StringSplitter(this::width);

    /**
     * The filterFishyGlyphs flag is ignored, and fonts is kept but never read; Minecraft uses the
     * flag to skip glyphs whose size looks wrong.
     */
    public Font(Function<ResourceLocation, FontSet> fonts, boolean filterFishyGlyphs) { this.fonts = fonts; }

    /**
     * Formatting codes count as characters here, so "§cHi" is 4 × 6 = 24 wide, while Minecraft
     * gives the code no width.
     */
    public int width(String text) { return text == null ? 0 : text.length() * 6; }

    public int width(FormattedText text) { return width(text.getString()); }

    public int width(FormattedCharSequence text) { return width(text.text()); }

    public String plainSubstrByWidth(String text, int width) { return plainSubstrByWidth(text, width, false); }

    public String plainSubstrByWidth(String text, int width, boolean fromEnd) {
        int chars = Math.min(text.length(), Math.max(0, width / 6));
        return fromEnd ? text.substring(text.length() - chars) : text.substring(0, chars);
    }

    public StringSplitter getSplitter() { return splitter; }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light, boolean bidirectional) {
        // The bidirectional flag is ignored; Minecraft reorders right-to-left text when it is set.
        return drawInBatch(text, x, y, color, shadow, matrix, buffers, mode, background, light);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, light);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.text(), x, y, color, shadow, matrix, buffers, mode, background, light);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
