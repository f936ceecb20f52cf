/*
 * Plain item that returns false from both the enchantability check and the repair-material check,
 * whatever stack or candidate is passed.
 */
package com.selrinia.gwo.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Item that can be neither enchanted nor repaired. */
public class NoRepairNoEnchantmentItem extends Item {
    public NoRepairNoEnchantmentItem(Properties properties) { super(properties); }

    @Override
    public boolean isEnchantable(ItemStack stack) { return false; }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) { return false; }
}
