/*
 * Holds ammunition helpers that depend on whether the player has an infinite reserve, which is
 * true only in creative mode. The helpers compute the shown reserve, count matching ammo items in
 * the main inventory, and clamp magazine counts after a shot or a magazine change.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.item.GunData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Ammunition rules that depend on the player's game mode. */
public final class GunPlayerModePolicy {
    /** Reserve shown to players with an infinite reserve. */
    public static final int CREATIVE_RESERVE_AMMO = 999;

    private GunPlayerModePolicy() {}

    public static boolean hasInfiniteReserve(Player player) {
        return player != null && player.isCreative();
    }

    public static int displayedReserveAmmo(boolean infiniteReserve, int reserveAmmo) {
        // A negative reserve is shown as 0.
        return infiniteReserve ? CREATIVE_RESERVE_AMMO : Math.max(0, reserveAmmo);
    }

    public static boolean isMatchingAmmo(ItemStack stack, ResourceLocation ammoId) {
        return stack != null
                && ammoId != null
                && stack.is(GwoMod.AMMO.get())
                && GunData.matchesContent(stack, ammoId);
    }

    /**
     * Counts the rounds held in matching ammo stacks, saturating at {@link Integer#MAX_VALUE}.
     */
    public static int matchingAmmoCount(Player player, ResourceLocation ammoId) {
        if (player == null || ammoId == null) return 0;
        long count = 0L;
        // Item counts are summed as a `long`, so the multiplication by `roundsPerItem` cannot
        // overflow before saturation. For example, three stacks of 64 items at 10 rounds per item
        // gives 1920. Unregistered ammo counts as one round per item.
        for (ItemStack stack : player.getInventory().items) if (isMatchingAmmo(stack, ammoId)) count += stack.getCount();
        AmmoDefinition definition = AmmoContentRegistry.get(ammoId);
        int roundsPerItem = definition == null ? 1 : definition.roundsPerItem();
        return (int) Math.min(Integer.MAX_VALUE, count * roundsPerItem);
    }

    public static boolean canFire(int actualAmmo) {
        return actualAmmo > 0;
    }

    /**
     * The count is first clamped to the capacity, which is at least 1, and then one round is
     * removed without going below 0. For example, 40 rounds in a 30 capacity gives 29, and 0
     * rounds stays 0.
     */
    public static int ammoAfterShot(int actualAmmo, int magazineCapacity) {
        int capacity = Math.max(1, magazineCapacity);
        return Math.max(0, Math.min(actualAmmo, capacity) - 1);
    }

    /**
     * For example, 40 rounds moved into a 20 capacity leaves 20, and a negative count becomes 0.
     */
    public static int ammoAfterMagazineChange(int actualAmmo, int newCapacity) {
        int capacity = Math.max(1, newCapacity);
        return Math.clamp(actualAmmo, 0, capacity);
    }

    public static boolean requiresAttachmentInventory(boolean infiniteReserve) {
        return !infiniteReserve;
    }
}
