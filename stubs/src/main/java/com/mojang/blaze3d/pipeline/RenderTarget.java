// Stand-in for Minecraft's RenderTarget: a framebuffer's size; binding does nothing without GL.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {}
}
