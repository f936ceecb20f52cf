// Stand-in for Minecraft's AbstractTexture: a texture the texture manager holds. No GL texture is
// made here, so the id stays -1.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() { return id; }

    public abstract void load(ResourceManager manager) throws IOException;

    @Override
    public void close() {}
}
