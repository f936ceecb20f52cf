/*
 * Server-side steps of a per-round reload and of rechambering, all stored on the ItemStack through
 * GunData. plan checks the gun, definition, player and ammo and works out how many rounds could go
 * in. commitOne reruns plan and inserts exactly one round, taking one matching item unless the
 * player is in creative. afterShot marks the chamber empty with a cycle pending and a ready time.
 * completeRechamber clears that state once the ready time is nearly reached, while
 * completeReloadRechamber clears it without waiting.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PerRoundReloadTransaction {
    private PerRoundReloadTransaction() {
    }

    public static Plan plan(ItemStack gun, GunDefinition definition, ServerPlayer player) {
        if (gun == null || gun.isEmpty() || definition == null || player == null || definition.perRoundReload() == null || !definition.perRoundReload().enabled()) {
            return Plan.rejected("per-round reload is not enabled");
        }
        int ammo = GunData.ammo(gun);
        int capacity = GunData.capacity(gun);
        if (ammo >= capacity) {
            return Plan.rejected("the weapon is already full");
        }
        ResourceLocation target = GunAmmoResolver.reloadAmmo(gun, definition);
        if (target == null || AmmoContentRegistry.get(target) == null || !GunAmmoResolver.accepts(gun, definition, target)) {
            return Plan.rejected("the selected ammunition is not compatible");
        }
        ResourceLocation loaded = GunData.loadedAmmoType(gun);
        // A partly loaded gun must keep its loaded ammo type; only an empty gun (ammo 0) may
        // switch to a different type.
        if (ammo > 0 && loaded != null && !loaded.equals(target)) {
            return Plan.rejected("empty the weapon before changing ammunition type");
        }
        // With an infinite reserve, exactly the free space counts as available. Example: capacity
        // 8, ammo 5 and 2 matching rounds gives min(3, 2) = 2 insertions; with 10 rounds it gives
        // 3. A negative reserve is clamped to 0.
        int reserve = GunPlayerModePolicy.hasInfiniteReserve(player) ? capacity - ammo : GunPlayerModePolicy.matchingAmmoCount(player, target);
        int insertions = Math.min(capacity - ammo, Math.max(0, reserve));
        if (insertions <= 0) {
            return Plan.rejected("no selected ammunition is available");
        }
        return new Plan(true, "", target, ammo, capacity, insertions);
    }

    public static Result commitOne(ItemStack gun, GunDefinition definition, ServerPlayer player) {
        // Planning again on every commit rechecks the current gun and inventory before each single
        // round, so insertions from an earlier plan is never relied on here.
        Plan plan = plan(gun, definition, player);
        if (!plan.accepted()) {
            return Result.rejected(plan.message());
        }
        // Creative players insert without consuming. If no matching stack is found, the gun is
        // left unchanged.
        if (!player.isCreative() && !consumeOne(player, plan.ammoId())) {
            return Result.rejected("the selected ammunition changed before insertion");
        }
        // The loaded type is recorded only when the first round goes into an empty gun; later
        // rounds were already checked against it in plan.
        if (plan.ammoBefore() <= 0) {
            GunData.setLoadedAmmoType(gun, plan.ammoId());
        }
        GunData.setAmmo(gun, plan.ammoBefore() + 1);
        return new Result(true, "", GunData.ammo(gun), GunData.chamberLoaded(gun), GunData.cycleRequired(gun));
    }

    public static boolean completeRechamber(ItemStack gun) {
        if (gun == null || gun.isEmpty() || !GunData.cycleRequired(gun)) {
            return false;
        }
        long readyAt = GunData.cycleReadyAtMs(gun);
        // Allows completion up to 75 ms early. Example: readyAt = now + 50 proceeds, while now +
        // 100 returns false. A readyAt of 0 means no timer and proceeds at once.
        if (readyAt > 0L && System.currentTimeMillis() + 75L < readyAt) {
            return false;
        }
        return finishChambering(gun);
    }

    public static boolean completeReloadRechamber(ItemStack gun) {
        if (gun == null || gun.isEmpty()) {
            return false;
        }
        return finishChambering(gun);
    }

    /**
     * The chamber ends loaded only if rounds remain, and the pending cycle is cleared either way;
     * the method always returns true.
     */
    private static boolean finishChambering(ItemStack gun) {
        boolean chambered = GunData.ammo(gun) > 0;
        GunData.setChamberState(gun, chambered, false);
        return true;
    }

    public static void afterShot(ItemStack gun, GunDefinition definition) {
        if (gun == null || gun.isEmpty() || definition == null || definition.cycleAction() == null || !definition.cycleAction().enabled()) {
            return;
        }
        GunData.setChamberState(gun, false, true);
        // The two delays are summed and clamped to at least 1 ms, so the stored ready time is
        // always positive and the timer check in completeRechamber applies. Example: 0 + 0 gives
        // now + 1.
        long delay = definition.cycleAction().rechamberDelayMs() + definition.cycleAction().rechamberCommitMs();
        GunData.setCycleReadyAtMs(gun, System.currentTimeMillis() + Math.max(1L, delay));
    }

    private static boolean consumeOne(ServerPlayer player, ResourceLocation ammoId) {
        // Takes a single item from the first matching stack, in main inventory slot order, then
        // syncs the inventory menu.
        for (ItemStack stack : player.getInventory().items) {
            if (GunPlayerModePolicy.isMatchingAmmo(stack, ammoId)) {
                stack.shrink(1);
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                return true;
            }
        }
        return false;
    }

    /**
     * When accepted, ammoBefore and capacity describe the gun at planning time and insertions is
     * the number of rounds that could still be loaded; rejected plans carry zeros and a null
     * ammoId.
     */
    public record Plan(boolean accepted, String message, ResourceLocation ammoId, int ammoBefore, int capacity, int insertions) {
        private static Plan rejected(String message) {
            return new Plan(false, message == null ? "" : message, null, 0, 0, 0);
        }
    }

    public record Result(boolean accepted, String message, int ammo, boolean chamberLoaded, boolean cycleRequired) {
        private static Result rejected(String message) {
            return new Result(false, message == null ? "" : message, 0, false, false);
        }
    }
}
