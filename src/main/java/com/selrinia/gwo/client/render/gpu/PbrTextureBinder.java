/*
 * Prepares a material's textures for a draw: each present texture is requested from Minecraft's
 * texture manager, the diffuse one is also passed to IrisCompat for PBR preparation, and shader
 * texture slot 0 is set.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.selrinia.gwo.compat.IrisCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public final class PbrTextureBinder {
    private PbrTextureBinder() {}

    public static int bindTrackedMaterial(GltfRenderMaterial material,
                                           ResourceLocation missingTexture) {
        // A null material binds nothing and returns 0; any other material returns 1 after slot 0
        // is set.
        if (material == null) return 0;
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        if (material.diffuse() != null) {
            AbstractTexture texture = textures.getTexture(material.diffuse());
            IrisCompat.preparePreloadedTexturePbr(texture);
        }
        // Normal and specular textures are only fetched here, not bound to any slot.
        if (material.normal() != null) textures.getTexture(material.normal());
        if (material.specular() != null) textures.getTexture(material.specular());
        // Slot 0 gets textureOrDefault for index 0, with missingTexture passed as the default.
        RenderSystem.setShaderTexture(0, material.textureOrDefault(0, missingTexture));
        return 1;
    }
}
