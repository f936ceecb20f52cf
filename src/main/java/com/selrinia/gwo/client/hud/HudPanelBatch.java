/*
 * Collects up to 32 filled rectangles and 16 scaled text strings during a frame and replays them
 * inside one GuiGraphics.drawManaged call. Callers start with begin, add shapes with fill and
 * text, then call draw. draw submits rectangles first so text lands on top, and it always resets
 * the batch afterwards, even when drawing throws.
 */
package com.selrinia.gwo.client.hud;

import java.util.Arrays;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Fixed-capacity capture of HUD rectangles and text. The plain Minecraft draw
 * methods remain the renderer; everything captured is submitted under one
 * managed GuiGraphics operation.
 */
final class HudPanelBatch {
    /**
     * Flat array with five ints per rectangle: x0, y0, x1, y1, color. Rectangle n starts at index
     * n * 5.
     */
    private final int[] rectangles = new int[32 * 5];
    private final String[] texts = new String[16];
    /**
     * Four ints per text entry: x, y, color and a shadow flag stored as 1 or 0. The texts and
     * scales arrays share the same entry index.
     */
    private final int[] textData = new int[16 * 4];
    private final float[] scales = new float[16];
    private int rectCount;
    private int textCount;

    void begin() {
        rectCount = 0;
        textCount = 0;
    }

    void fill(GuiGraphics ignored, int x0, int y0, int x1, int y1, int color) {
        // The capacity check runs before the count is advanced, so a rejected call leaves earlier
        // captures intact.
        if (rectCount >= 32) throw new IllegalStateException("HUD rectangle capacity exceeded");
        int i = rectCount++ * 5;
        rectangles[i] = x0; rectangles[i + 1] = y0;
        rectangles[i + 2] = x1; rectangles[i + 3] = y1;
        rectangles[i + 4] = color;
    }

    void text(String text, int x, int y, float scale, int color, boolean shadow) {
        if (textCount >= 16) throw new IllegalStateException("HUD text capacity exceeded");
        int i = textCount * 4;
        texts[textCount] = text; scales[textCount++] = scale;
        textData[i] = x; textData[i + 1] = y;
        textData[i + 2] = color; textData[i + 3] = shadow ? 1 : 0;
    }

    void draw(GuiGraphics graphics, Font font) {
        try {
            graphics.drawManaged(() -> {
                for (int n = 0; n < rectCount; n++) {
                    int i = n * 5;
                    graphics.fill(rectangles[i], rectangles[i + 1],
                            rectangles[i + 2], rectangles[i + 3], rectangles[i + 4]);
                }
                for (int n = 0; n < textCount; n++) {
                    int i = n * 4;
                    graphics.pose().pushPose();
                    try {
                        // Translating before scaling keeps the anchor at (x, y) while only the
                        // glyph size changes. At scale 0.5 the string still starts at (x, y) but
                        // is half as large.
                        graphics.pose().translate(textData[i], textData[i + 1], 0.0F);
                        graphics.pose().scale(scales[n], scales[n], 1.0F);
                        graphics.drawString(font, texts[n], 0, 0, textData[i + 2],
                                textData[i + 3] != 0);
                    } finally {
                        graphics.pose().popPose();
                    }
                }
            });
        } catch (RuntimeException | Error failure) {
            graphics.drawManaged(() -> {
                // Submit an empty managed operation before rethrowing.
            });
            throw failure;
        } finally {
            // Clearing the used string slots drops references to this frame's text, and begin
            // resets both counts for the next frame.
            Arrays.fill(texts, 0, textCount, null);
            begin();
        }
    }
}
