// Stand-in for Minecraft's TextureManager: textures by id, loaded on first use from the resource
// manager; one that can't be loaded is the blank placeholder (MissingTextureAtlasSprite's role).
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final ResourceManager resources;
    private final Map<ResourceLocation, AbstractTexture> textures = new java.util.concurrent.ConcurrentHashMap<>();

    public TextureManager(ResourceManager resources) { this.resources = resources; }

    public void register(ResourceLocation id, AbstractTexture texture) {
        try {
            texture.load(resources);
        } catch (IOException missing) {
            // A failed load stores a new empty texture here; the game stores
            // MissingTextureAtlasSprite's shared texture.
            texture = new SimpleTexture(id) {
                @Override
                public void load(ResourceManager manager) {}
            };
        }
        textures.put(id, texture);
    }

    /** Loads the texture on the executor, then registers it. */
    public java.util.concurrent.CompletableFuture<Void> preload(ResourceLocation id, java.util.concurrent.Executor executor) {
        return java.util.concurrent.CompletableFuture.runAsync(() -> getTexture(id), executor);
    }

    public void release(ResourceLocation id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) texture.close();
    }

    /** The registered texture, or the fallback when none is registered under the id. */
    public AbstractTexture getTexture(ResourceLocation id, AbstractTexture fallback) { return textures.getOrDefault(id, fallback); }

    public AbstractTexture getTexture(ResourceLocation id) {
        AbstractTexture texture = textures.get(id);
        if (texture == null) {
            register(id, new SimpleTexture(id));
            texture = textures.get(id);
        }
        return texture;
    }
}
