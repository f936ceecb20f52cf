package com.selrinia.gwo.client.accessor;

import net.minecraft.world.item.ItemStack;

/**
 * Mixin接口 - 双手物品支持
 */
public interface DualHandItemAccessor {
    /**
     * 获取主手物品
     */
    ItemStack gwo$getMainHandItem();

    /**
     * 设置主手物品
     */
    void gwo$setMainHandItem(ItemStack stack);
}
