// Stand-in for Minecraft 1.21.1: BlockEntityRendererProvider.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider {
}
