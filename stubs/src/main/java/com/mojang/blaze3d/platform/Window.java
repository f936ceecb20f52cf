// Stand-in for Minecraft's Window: the game window's size (no window is opened here).
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /**
     * Fixed at 2 here, unlike the game's settable scale.
     */
    public double getGuiScale() { return 2.0; }

    public int getGuiScaledWidth() { return width / 2; }

    public int getGuiScaledHeight() { return height / 2; }
}
