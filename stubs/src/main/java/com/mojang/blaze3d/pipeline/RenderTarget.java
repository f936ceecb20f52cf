// Stand-in for Minecraft's RenderTarget: a framebuffer's size; binding does nothing without GL.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int frameBufferId = -1;
    private final float[] clearColor = new float[4];
    private boolean stencil;

    public void bindWrite(boolean setViewport) {}

    public void unbindWrite() {}

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    public void clear(boolean checkError) {}

    /**
     * Always -1 here, whereas the game's RenderTarget returns the GL id of its colour texture.
     */
    public int getColorTextureId() { return -1; }

    public int getDepthTextureId() { return -1; }

    public void destroyBuffers() {}

    public void setFilterMode(int mode) {}

    public void enableStencil() { stencil = true; }

    public boolean isStencilEnabled() { return stencil; }
}
