package com.selrinia.gwo.client.hud;

/**
 * Pure scaling policy for the 2D gun HUD. 1080p at Minecraft GUI scale 2 is
 * the design size; other window sizes scale the contents to fit.
 */
public record HudViewport(float width, float height, float scale) {
    /**
     * The contents are scaled so the design size of 1920x1080 at GUI scale 2 fits the window. For
     * example, a 1280x720 window at GUI scale 3 gives fit 0.667, target 1.333 and scale 0.444.
     */
    public static HudViewport forWindow(int windowWidth, int windowHeight, double guiScale) {
        // The window size is clamped to at least 1 so the width and height divisions never hit
        // zero.
        float w = Math.max(1, windowWidth);
        float h = Math.max(1, windowHeight);
        // A GUI scale that is non-finite or not positive falls back to 1.
        float mcScale = Double.isFinite(guiScale) && guiScale > 0 ? (float) guiScale : 1.0F;
        float fit = Math.min(w / 1920.0F, h / 1080.0F);
        float target = fit * 2.0F;
        return new HudViewport(w / mcScale, h / mcScale, target / mcScale);
    }
}
