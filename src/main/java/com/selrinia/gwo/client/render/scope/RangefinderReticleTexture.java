package com.selrinia.gwo.client.render.scope;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The rangefinder reading drawn as a 256x256 reticle texture: red pixel-font text centred on a
 * transparent background. The texture is made and registered on first use and redrawn only when
 * the text changes; it must be used on the render thread.
 */
final class RangefinderReticleTexture {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("gwo", "dynamic/rangefinder_reticle");
    private static final int SIZE = 256;
    /** Text may use this much of the width, leaving a margin on both sides. */
    private static final int MAX_TEXT_WIDTH = 240;
    private static final int MAX_SCALE = 4;
    private static final int GLYPH_WIDTH = 5;
    private static final int GLYPH_HEIGHT = 7;
    /** One blank column between glyphs. */
    private static final int ADVANCE = GLYPH_WIDTH + 1;
    /** 0xFFFF3030, the rangefinder screen colour, in NativeImage's ABGR order. */
    private static final int COLOR = 0xFF3030FF;

    /** 5x7 glyphs, one string per row, '#' for a lit pixel; characters without a glyph stay blank. */
    private static final Map<Character, String[]> GLYPHS = Map.ofEntries(
            Map.entry('0', new String[]{".###.", "#...#", "#..##", "#.#.#", "##..#", "#...#", ".###."}),
            Map.entry('1', new String[]{"..#..", ".##..", "..#..", "..#..", "..#..", "..#..", "#####"}),
            Map.entry('2', new String[]{".###.", "#...#", "....#", "..##.", ".#...", "#...#", "#####"}),
            Map.entry('3', new String[]{".###.", "#...#", "....#", "..##.", "....#", "#...#", ".###."}),
            Map.entry('4', new String[]{"...##", "..#.#", ".#..#", "#...#", "#####", "....#", "....#"}),
            Map.entry('5', new String[]{"#####", "#....", "####.", "....#", "....#", "#...#", ".###."}),
            Map.entry('6', new String[]{"..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###."}),
            Map.entry('7', new String[]{"#####", "#...#", "....#", "...#.", "..#..", "..#..", "..#.."}),
            Map.entry('8', new String[]{".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."}),
            Map.entry('9', new String[]{".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##.."}),
            Map.entry('L', new String[]{"#....", "#....", "#....", "#....", "#....", "#....", "#####"}),
            Map.entry('m', new String[]{".....", ".....", "##.#.", "#.#.#", "#.#.#", "#...#", "#...#"}),
            Map.entry('-', new String[]{".....", ".....", ".....", "#####", ".....", ".....", "....."}),
            Map.entry('.', new String[]{".....", ".....", ".....", ".....", ".....", ".....", "#...."}));

    private static NativeImage image;
    private static DynamicTexture texture;
    private static String shownText;
    /** Bounds of the pixels last drawn, cleared before the next text is drawn. */
    private static int drawnX;
    private static int drawnY;
    private static int drawnWidth;
    private static int drawnHeight;

    private RangefinderReticleTexture() {
    }

    /** Shows the text on the reticle texture and returns the texture's id. */
    static ResourceLocation update(String text) {
        // A null reading is drawn as an empty one, which leaves the texture fully transparent.
        String safeText = text == null ? "" : text;
        // On the first call shownText is still null and safeText never is, so the first call
        // always draws and uploads.
        if (texture == null) {
            image = new NativeImage(SIZE, SIZE, true);
            texture = new DynamicTexture(image);
            Minecraft.getInstance().getTextureManager().register(ID, texture);
        } else if (safeText.equals(shownText)) {
            return ID;
        }
        // Only the last text's bounds are cleared, not the whole 256x256 image. Skipping this
        // would leave old pixels showing around shorter text.
        clearDrawn();
        draw(safeText);
        // The pixels only reach the GPU here, so the upload must follow draw().
        texture.upload();
        // This is recorded only after a successful draw and upload, so the next call compares
        // against what is really shown.
        shownText = safeText;
        return ID;
    }

    private static void clearDrawn() {
        for (int y = drawnY; y < drawnY + drawnHeight; y++) {
            for (int x = drawnX; x < drawnX + drawnWidth; x++) {
                image.setPixelRGBA(x, y, 0);
            }
        }
        drawnWidth = 0;
        drawnHeight = 0;
    }

    /**
     * Picks the largest whole scale up to 4 that fits the text, e.g. 4 for "L 1234 m" (47 pixels
     * wide, so 188 scaled), and centres it; text too long even at scale 1 is cut at the edges.
     */
    private static void draw(String text) {
        // Nothing is drawn. clearDrawn has already zeroed the bounds, so the next clear does
        // nothing.
        if (text.isEmpty()) return;
        // No trailing blank column is counted. For one character the width is 6 - 1 = 5, so scale
        // is min(4, 240 / 5) = 4.
        int width = text.length() * ADVANCE - 1;
        // Integer division gives 0 once the width is over 240 pixels (41 or more characters). The
        // max() keeps the scale at 1.
        int scale = Math.max(1, Math.min(MAX_SCALE, MAX_TEXT_WIDTH / width));
        // This goes negative when the text is wider than 256 pixels (43 or more characters at
        // scale 1). The text then hangs off both edges.
        int left = (SIZE - width * scale) / 2;
        int top = (SIZE - GLYPH_HEIGHT * scale) / 2;
        // The cleared bounds are clamped to the image, because clearDrawn writes pixels without
        // checking.
        drawnX = Math.max(0, left);
        drawnY = top;
        drawnWidth = Math.min(SIZE, left + width * scale) - drawnX;
        drawnHeight = GLYPH_HEIGHT * scale;
        for (int index = 0; index < text.length(); index++) {
            String[] glyph = GLYPHS.get(text.charAt(index));
            if (glyph == null) continue;
            // The blank column between glyphs is scaled too. At scale 4, each character starts 24
            // pixels after the one before.
            int glyphLeft = left + index * ADVANCE * scale;
            for (int row = 0; row < GLYPH_HEIGHT; row++) {
                for (int column = 0; column < GLYPH_WIDTH; column++) {
                    if (glyph[row].charAt(column) == '#') {
                        fill(glyphLeft + column * scale, top + row * scale, scale);
                    }
                }
            }
        }
    }

    /** Fills one scaled font pixel, skipping the parts outside the image. */
    private static void fill(int x, int y, int scale) {
        // Only pixels inside the image are written, so text that is cut at the edges never writes
        // outside the image.
        for (int py = Math.max(0, y); py < Math.min(SIZE, y + scale); py++) {
            for (int px = Math.max(0, x); px < Math.min(SIZE, x + scale); px++) {
                image.setPixelRGBA(px, py, COLOR);
            }
        }
    }
}
