/*
 * Loads the texture as usual, then makes every pixel whose colour bytes are all zero fully
 * transparent, leaving other pixels untouched, so the emissive layer shows only its coloured
 * pixels.
 */
package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * 把该材质中纯黑像素设为全透明，使得仅带有颜色的像素能发光。
 */
final class TrainingTargetEmissionTexture extends SimpleTexture {

    TrainingTargetEmissionTexture(ResourceLocation location) {
        super(location);
    }

    @Override
    protected TextureImage getTextureImage(ResourceManager resourceManager) {
        TextureImage image = super.getTextureImage(resourceManager);
        try {
            NativeImage nativeImage = image.getImage();
            for (int y = 0; y < nativeImage.getHeight(); y++) {
                for (int x = 0; x < nativeImage.getWidth(); x++) {
                    int pixel = nativeImage.getPixelRGBA(x, y);
                    // The mask drops the alpha byte, so a black pixel of any opacity matches and
                    // is replaced with 0, which also clears its alpha.
                    if ((pixel & 0x00FFFFFF) == 0) {
                        nativeImage.setPixelRGBA(x, y, 0);
                    }
                }
            }
        } catch (IOException ignored) {
            // Return the image unchanged when it cannot be read.
        }
        return image;
    }
}
