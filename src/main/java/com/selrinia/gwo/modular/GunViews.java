/*
 * Returns the stack item's `IGunView` when it is a `ContentWeaponItem`, otherwise null.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.item.ContentWeaponItem;

import net.minecraft.world.item.ItemStack;

public final class GunViews {
    private GunViews() {}

    public static IGunView view(ItemStack stack) {
        return stack.getItem() instanceof ContentWeaponItem gun ? gun.getModule() : null;
    }
}
