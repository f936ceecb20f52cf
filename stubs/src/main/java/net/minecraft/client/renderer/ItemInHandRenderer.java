// Stand-in for Minecraft 1.21.1: ItemInHandRenderer.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
