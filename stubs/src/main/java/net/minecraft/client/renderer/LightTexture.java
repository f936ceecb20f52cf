// Stand-in for Minecraft's LightTexture: packed light values.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0;

    /** Binds the lightmap for drawing; there is nothing to bind without GL. */
    public void turnOnLightLayer() {}

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
}
