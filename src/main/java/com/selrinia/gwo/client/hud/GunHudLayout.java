/*
 * A record holding where the weapon panel goes and how much it is scaled. Its position is computed
 * from the HudViewport size and scale, measured back from the bottom-right corner.
 */
package com.selrinia.gwo.client.hud;

/**
 * Resolution-independent placement of the weapon panel in the bottom-right corner.
 */
record GunHudLayout(float x, float y, float scale) {
    private static final float PANEL_WIDTH = 178f;
    private static final float PANEL_HEIGHT = 62f;
    private static final float RIGHT_MARGIN = 28f;
    private static final float BOTTOM_MARGIN = 26f;

    /**
     * Subtracts the scaled panel size plus margin, so the panel's right edge ends 28 scaled units
     * from the viewport edge and its bottom edge 26 scaled units up.
     */
    static GunHudLayout forWindow(int screenWidth, int screenHeight, double guiScale) {
        HudViewport viewport = HudViewport.forWindow(screenWidth, screenHeight, guiScale);
        float scale = viewport.scale();
        return new GunHudLayout(
            viewport.width() - (PANEL_WIDTH + RIGHT_MARGIN) * scale,
            viewport.height() - (PANEL_HEIGHT + BOTTOM_MARGIN) * scale,
            scale
        );
    }
}
