// Stand-in for Minecraft's DynamicTexture: a texture drawn in memory; uploading needs GL, so it only keeps the pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    public NativeImage getPixels() { return pixels; }

    public void upload() {}

    @Override
    public void load(ResourceManager manager) {}
}
