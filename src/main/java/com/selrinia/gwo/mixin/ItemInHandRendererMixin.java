/*
 * Adds a main-hand ItemStack field to ItemInHandRenderer and exposes it through
 * DualHandItemAccessor. The field is null until the setter is first called.
 */
package com.selrinia.gwo.mixin;

import com.selrinia.gwo.client.accessor.DualHandItemAccessor;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemInHandRenderer.class)
public class ItemInHandRendererMixin implements DualHandItemAccessor {
    private ItemStack mainHandItem;

    @Override public ItemStack gwo$getMainHandItem() { return this.mainHandItem; }
    @Override public void gwo$setMainHandItem(ItemStack stack) { this.mainHandItem = stack; }
}
