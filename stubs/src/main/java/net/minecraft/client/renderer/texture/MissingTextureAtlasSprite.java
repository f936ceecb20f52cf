// Stand-in for Minecraft's MissingTextureAtlasSprite: the placeholder shown for a texture that can't be loaded.
package net.minecraft.client.renderer.texture;

import net.minecraft.server.packs.resources.ResourceManager;

public class MissingTextureAtlasSprite {
    private static final AbstractTexture TEXTURE = new AbstractTexture() {
        @Override
        public void load(ResourceManager manager) {}
    };

    public static AbstractTexture getTexture() { return TEXTURE; }
}
