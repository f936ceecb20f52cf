/*
 * Converts between a fixed 960 by 540 design space and screen coordinates. create picks one
 * uniform scale that fits the whole design inside the screen and centers it; the mapping methods
 * apply or invert that scale and offset. For example, a 481 by 270 screen gives scale 0.5, offsetX
 * 0.5 and offsetY 0.
 */
package com.selrinia.gwo.client.gui;

/** Maps the Refit Screen's fixed design space onto any Minecraft GUI scale. */
final class RefitUiTransform {
    static final int DESIGN_WIDTH = 960;
    static final int DESIGN_HEIGHT = 540;

    private final float scale;
    private final float offsetX;
    private final float offsetY;

    private RefitUiTransform(float scale, float offsetX, float offsetY) {
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    static RefitUiTransform create(int screenWidth, int screenHeight) {
        // Clamping to 1 keeps the scale above zero, so toDesignX and toDesignY never divide by
        // zero.
        int width = Math.max(1, screenWidth);
        int height = Math.max(1, screenHeight);
        // Fit (not cover) the whole design. All GUI coordinates are multiplied by this one scale.
        float scale = Math.min(width / (float) DESIGN_WIDTH, height / (float) DESIGN_HEIGHT);
        float scaledWidth = DESIGN_WIDTH * scale;
        float scaledHeight = DESIGN_HEIGHT * scale;
        // Center the design and align the offsets to GUI half-pixels.
        float offsetX = snapHalfPixel((width - scaledWidth) * 0.5F);
        float offsetY = snapHalfPixel((height - scaledHeight) * 0.5F);
        // Offsets are clamped at 0 because a tiny negative gap from float rounding would floor to
        // -0.5.
        return new RefitUiTransform(scale, Math.max(0F, offsetX), Math.max(0F, offsetY));
    }

    private static float snapHalfPixel(float value) {
        return (float) Math.floor(value * 2.0F) * 0.5F;
    }

    float scale() {
        return scale;
    }

    float offsetX() {
        return offsetX;
    }

    float offsetY() {
        return offsetY;
    }

    double toDesignX(double screenX) {
        return (screenX - offsetX) / scale;
    }

    double toDesignY(double screenY) {
        return (screenY - offsetY) / scale;
    }

    double toScreenX(double designX) {
        return offsetX + designX * scale;
    }

    double toScreenY(double designY) {
        return offsetY + designY * scale;
    }

    boolean containsScreenPoint(double screenX, double screenY) {
        double localX = toDesignX(screenX);
        double localY = toDesignY(screenY);
        // The bounds are half-open, so design x 960 or design y 540 counts as outside.
        return localX >= 0 && localX < DESIGN_WIDTH
                && localY >= 0 && localY < DESIGN_HEIGHT;
    }
}
