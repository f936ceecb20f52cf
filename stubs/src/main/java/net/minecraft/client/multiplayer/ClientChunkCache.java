// Stand-in for Minecraft's ClientChunkCache: the chunks the client holds.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
    /** Every chunk within the world is loaded in this stand-in's single level. */
    public boolean hasChunk(int x, int z) { return true; }
}
