// Stand-in for Minecraft's ResourceManager: the merged view of the loaded packs.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
