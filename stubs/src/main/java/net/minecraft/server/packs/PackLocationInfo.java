// Stand-in for Minecraft's PackLocationInfo: where a pack comes from.
package net.minecraft.server.packs;

public class PackLocationInfo {
}
