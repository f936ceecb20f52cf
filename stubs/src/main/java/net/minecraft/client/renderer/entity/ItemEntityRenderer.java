// Stand-in for Minecraft's ItemEntityRenderer: draws dropped items.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Draws nothing; the game's renders the dropped stack.
 */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity> {
    public ItemEntityRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public ResourceLocation getTextureLocation(ItemEntity entity) { return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png"); }
}
