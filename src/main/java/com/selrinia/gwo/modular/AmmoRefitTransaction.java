/*
 * Changes which ammunition a gun uses, either by only recording a selected type for future shots
 * or by reloading, which unloads rounds of another type and tops up from the player's inventory. A
 * reload runs in phases: checks against the content registry and the gun's resolver, a pure
 * round-count plan, a per-slot inventory plan built on copied stacks, and finally a commit that
 * writes the touched slots back and updates the gun's ammo count and loaded type. A rejection
 * before the commit leaves the inventory and gun data unchanged. Round counts are converted to
 * items using each ammunition definition's rounds per item.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Applies ammunition swaps/reloads without losing the current magazine when
 * the target ammunition is unavailable.
 */
public final class AmmoRefitTransaction {
    /**
     * Static-only holder; never instantiated.
     */
    private AmmoRefitTransaction() {
    }

    /**
     * Changes the qualified ammunition assigned to future shots. Existing
     * loaded rounds keep their own type; only the selected type is changed.
     *
     * @param player player whose configuration is being changed
     * @param gun weapon stack
     * @param definition resolved effective definition
     * @param targetAmmoId selected ammunition content id
     * @param effectiveCapacity effective modded magazine capacity for preserving rounds
     * @return transaction outcome
     */
    public static Result apply(ServerPlayer player, ItemStack gun, GunDefinition definition,
                               ResourceLocation targetAmmoId, int effectiveCapacity) {
        if (player == null || gun == null || gun.isEmpty() || definition == null || targetAmmoId == null) {
            return Result.rejected("missing player, gun, definition, or ammunition id");
        }
        AmmoDefinition targetDefinition = AmmoContentRegistry.get(targetAmmoId);
        if (targetDefinition == null
                || !GunAmmoResolver.accepts(gun, definition, targetAmmoId)) {
            return Result.rejected("the selected ammunition is not compatible with this weapon configuration");
        }

        // Capacity is floored at 1 so the clamp range is never inverted; a capacity of 0 with 5
        // stored rounds clamps to 1.
        int currentLoaded = Math.clamp(GunData.ammo(gun), 0, Math.max(1, effectiveCapacity));
        ResourceLocation currentAmmoId = GunData.loadedAmmoType(gun);
        ResourceLocation previousSelected = GunData.selectedAmmoType(gun);
        boolean sameSelection = targetAmmoId.equals(previousSelected);
        if (!player.isCreative()) {
            // Survival players may select a type they have none of in the inventory only if the
            // gun already holds rounds of that exact type; creative players skip both checks.
            boolean residualRoundsAvailable = currentLoaded > 0 && targetAmmoId.equals(currentAmmoId);
            if (!residualRoundsAvailable
                    && matchingAmmoCount(player.getInventory(), targetAmmoId) <= 0) {
                return Result.rejected("no selected ammunition is available in the inventory");
            }
        }
        // Only the selection is written, so the ammo count, loaded type and inventory stay as they
        // are; the result reports the clamped current count, no returned rounds, and changed only
        // when the selection differs.
        GunData.setSelectedAmmoType(gun, targetAmmoId);
        return Result.allowed(currentLoaded, 0, !sameSelection);
    }

    public static Result exchangeForReload(ServerPlayer player, ItemStack gun, GunDefinition definition,
                                           ResourceLocation targetAmmoId, int effectiveCapacity) {
        if (player == null || gun == null || gun.isEmpty() || definition == null || targetAmmoId == null) {
            return Result.rejected("missing player, gun, definition, or ammunition id");
        }
        AmmoDefinition targetDefinition = AmmoContentRegistry.get(targetAmmoId);
        if (targetDefinition == null
                || !GunAmmoResolver.accepts(gun, definition, targetAmmoId)) {
            return Result.rejected("the selected ammunition is not compatible with this weapon configuration");
        }

        int safeCapacity = Math.max(1, effectiveCapacity);
        int currentLoaded = Math.clamp(GunData.ammo(gun), 0, safeCapacity);
        ResourceLocation currentAmmoId = GunData.loadedAmmoType(gun);
        // An empty gun, or one already loaded with the target type, is treated as a top-up, so
        // nothing is unloaded.
        boolean changingType = currentLoaded > 0 && !targetAmmoId.equals(currentAmmoId);
        if (changingType) {
            AmmoDefinition currentDefinition = currentAmmoId == null ? null : AmmoContentRegistry.get(currentAmmoId);
            // Returning rounds needs the loaded type's rounds per item, so an unknown or null
            // loaded type blocks a swap instead of discarding those rounds.
            if (currentDefinition == null) {
                return Result.rejected("the loaded ammunition type is missing from the content pack");
            }
        }

        // Creative fills to capacity with the target type without consuming items and without
        // returning rounds of a previous type.
        if (player.isCreative()) {
            GunData.setAmmo(gun, safeCapacity);
            GunData.setLoadedAmmoType(gun, targetAmmoId);
            return Result.allowed(safeCapacity, 0, true);
        }

        Inventory inventory = player.getInventory();
        int available = matchingAmmoCount(inventory, targetAmmoId);
        // Creative was handled above, so the plan runs in survival mode; availability is counted
        // in rounds, not items.
        Plan plan = plan(false, changingType, currentLoaded, safeCapacity, available);
        if (!plan.accepted()) {
            return Result.rejected(plan.message());
        }
        // Consumed rounds round up to whole items and returned rounds round down: with 10 rounds
        // per item, consuming 15 rounds takes 2 items and returning 15 gives back 1 item.
        int consumedItems = itemsForRounds(plan.consumedAmmo(), targetDefinition.roundsPerItem());
        AmmoDefinition currentDefinition = AmmoContentRegistry.get(currentAmmoId);
        // When the type is unchanged the plan returns 0 rounds, so no items go back.
        int returnedItems = currentDefinition == null
                ? 0
                : plan.returnedAmmo() / currentDefinition.roundsPerItem();
        InventoryPlan inventoryPlan = prepareInventory(
                inventory,
                targetAmmoId,
                consumedItems,
                currentAmmoId,
                returnedItems
        );
        if (!inventoryPlan.accepted()) {
            return Result.rejected(inventoryPlan.message());
        }
        // The array contents are copied first. Until this commit point no
        // inventory stack or gun NBT value has changed.
        for (int slot : inventoryPlan.touchedSlots()) {
            // Only touched slots are replaced; every other slot keeps its live stack.
            inventory.items.set(slot, inventoryPlan.items().get(slot));
        }
        // The inventory is marked changed and the menu broadcast before the gun data is written,
        // after all slots are committed.
        inventory.setChanged();
        player.inventoryMenu.broadcastChanges();
        GunData.setAmmo(gun, plan.loadedAmmo());
        GunData.setLoadedAmmoType(gun, targetAmmoId);
        // The reported returned amount is whole items times rounds per item, so 15 unloaded rounds
        // at 10 per item report 10.
        return Result.allowed(plan.loadedAmmo(),
                currentDefinition == null ? 0 : returnedItems * currentDefinition.roundsPerItem(), true);
    }

    /** @return pure reload result before an inventory item is consumed */
    public static Plan plan(boolean creative, boolean changingType,
                     int currentLoaded, int effectiveCapacity, int targetAvailable) {
        // Capacity and current count are normalised as in the callers, and negative availability
        // counts as none.
        int safeCapacity = Math.max(1, effectiveCapacity);
        int safeCurrent = Math.clamp(currentLoaded, 0, safeCapacity);
        if (creative) {
            return Plan.allowed(safeCapacity, 0, 0);
        }
        int safeAvailable = Math.max(0, targetAvailable);
        // Availability is checked before fullness, so a full gun with no matching ammo is rejected
        // as having none.
        if (safeAvailable <= 0) {
            return Plan.rejected("no selected ammunition is available in the inventory");
        }
        if (changingType) {
            // A swap unloads every current round and reloads only from inventory: capacity 30, 12
            // loaded and 20 available give loaded 20, returned 12, consumed 20.
            int loaded = Math.min(safeCapacity, safeAvailable);
            return Plan.allowed(loaded, safeCurrent, loaded);
        }
        // A top-up adds to the current rounds: capacity 30, 12 loaded and 50 available give loaded
        // 30 and consumed 18; a result no higher than the current count means the gun is already
        // full.
        int loaded = Math.min(safeCapacity, safeCurrent + safeAvailable);
        if (loaded <= safeCurrent) {
            return Plan.rejected("the weapon is already full");
        }
        return Plan.allowed(loaded, 0, loaded - safeCurrent);
    }

    /**
     * Counts rounds rather than physical item stacks. Content ammunition can
     * declare multiple rounds per item.
     */
    private static int matchingAmmoCount(Inventory inventory, ResourceLocation ammoId) {
        // Summed as a long and capped at Integer.MAX_VALUE so large inventories or large rounds
        // per item cannot overflow; an unknown type counts one round per item.
        long count = 0L;
        for (ItemStack stack : inventory.items) {
            if (GunPlayerModePolicy.isMatchingAmmo(stack, ammoId)) {
                count += stack.getCount();
            }
        }
        AmmoDefinition definition = AmmoContentRegistry.get(ammoId);
        int roundsPerItem = definition == null
                ? 1
                : definition.roundsPerItem();
        return (int) Math.min(Integer.MAX_VALUE, count * roundsPerItem);
    }

    /**
     * Converts a desired round count to the smallest physical item count.
     */
    static int itemsForRounds(int rounds, int roundsPerItem) {
        if (rounds <= 0) {
            return 0;
        }
        // Ceiling division: 25 rounds at 10 per item gives 1 + 24 / 10 = 3 items; rounds per item
        // below 1 is treated as 1.
        return 1 + (rounds - 1) / Math.max(1, roundsPerItem);
    }

    /**
     * Builds an inventory mutation plan on copied stacks. No live stack is changed
     * here, so a capacity or compatibility failure cannot drop rounds.
     */
    private static InventoryPlan prepareInventory(Inventory inventory, ResourceLocation targetAmmoId,
                                                  int targetCount, ResourceLocation returnedAmmoId,
                                                  int returnedCount) {
        List<ItemStack> items = new ArrayList<>(inventory.items.size());
        for (ItemStack stack : inventory.items) {
            items.add(stack.copy());
        }
        Set<Integer> touched = new HashSet<>();
        // Target items are taken from the lowest slots first; a slot emptied here can later
        // receive returned ammunition in the same plan.
        int remaining = targetCount;
        for (int slot = 0; slot < items.size() && remaining > 0; slot++) {
            ItemStack stack = items.get(slot);
            if (GunPlayerModePolicy.isMatchingAmmo(stack, targetAmmoId)) {
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
                touched.add(slot);
            }
        }
        // Fewer matching items than planned means the inventory no longer matches the earlier
        // round count.
        if (remaining > 0) {
            return InventoryPlan.rejected("the selected ammunition changed before the refit was applied");
        }
        if (returnedCount > 0) {
            AmmoDefinition returnedDefinition = AmmoContentRegistry.get(returnedAmmoId);
            // The caller passes a positive returned count only when the returned definition
            // exists, which this block relies on for its stack size and display data; the one-item
            // prototype is built only to read the item's stack limit.
            ItemStack prototype = ammoStack(returnedAmmoId, returnedDefinition, 1);
            int toReturn = returnedCount;
            // A content item's declared maximum must not exceed the Minecraft
            // prototype's hard limit. Matching stacks are filled first, then
            // fresh stacks are created in empty slots.
            int maxStackSize = Math.min(returnedDefinition.maxStackSize(), prototype.getMaxStackSize());
            for (int slot = 0; slot < items.size() && toReturn > 0; slot++) {
                ItemStack stack = items.get(slot);
                if (GunPlayerModePolicy.isMatchingAmmo(stack, returnedAmmoId)) {
                    // Room is floored at 0 so a stack already over the limit takes nothing.
                    int inserted = Math.min(toReturn, Math.max(0, maxStackSize - stack.getCount()));
                    if (inserted > 0) {
                        stack.grow(inserted);
                        toReturn -= inserted;
                        touched.add(slot);
                    }
                }
            }
            // Each empty slot receives at most one full stack tagged with the returned type.
            for (int slot = 0; slot < items.size() && toReturn > 0; slot++) {
                if (items.get(slot).isEmpty()) {
                    int inserted = Math.min(toReturn, maxStackSize);
                    items.set(slot, ammoStack(returnedAmmoId, returnedDefinition, inserted));
                    toReturn -= inserted;
                    touched.add(slot);
                }
            }
            if (toReturn > 0) {
                return InventoryPlan.rejected("inventory has no space for the unloaded ammunition");
            }
        }
        // The plan holds unmodifiable copies of the working list and slot set.
        return new InventoryPlan(true, "", List.copyOf(items), Set.copyOf(touched));
    }

    private static ItemStack ammoStack(ResourceLocation ammoId, AmmoDefinition definition, int count) {
        // Count is floored at 1, and the stack is tagged with the ammunition id, display name and
        // model data.
        ItemStack stack = new ItemStack(GwoMod.AMMO.get(), Math.max(1, count));
        GunData.initializeContentItem(stack, ammoId, definition.displayName().getString(), definition.modelData());
        return stack;
    }

    /** Pure ammunition-transfer plan used before touching inventory/gun state. */
    public record Plan(boolean accepted, String message, int loadedAmmo,
                       int returnedAmmo, int consumedAmmo) {
        /**
         * loadedAmmo is the final count, returnedAmmo the rounds unloaded, and consumedAmmo the
         * rounds to take from inventory.
         */
        private static Plan allowed(int loadedAmmo, int returnedAmmo, int consumedAmmo) {
            return new Plan(true, "", loadedAmmo, returnedAmmo, consumedAmmo);
        }

        private static Plan rejected(String message) {
            // A rejection zeroes every amount and never carries a null message.
            return new Plan(false, message == null ? "" : message, 0, 0, 0);
        }
    }

    /** Result containing final state after loaded ammunition mutation. */
    public record Result(boolean accepted, String message, int loadedAmmo,
                         int returnedAmmo, boolean changed) {
        /**
         * For a reload, returnedAmmo counts rounds given back as whole items, not the planned
         * unloaded rounds.
         */
        private static Result allowed(int loadedAmmo, int returnedAmmo, boolean changed) {
            return new Result(true, "", loadedAmmo, returnedAmmo, changed);
        }

        private static Result rejected(String message) {
            return new Result(false, message == null ? "" : message, 0, 0, false);
        }
    }

    /** Internal immutable inventory mutation plan. */
    private record InventoryPlan(boolean accepted, String message,
                                 List<ItemStack> items, Set<Integer> touchedSlots) {
        /**
         * A rejected plan holds no items or touched slots, so nothing can be committed from it.
         */
        private static InventoryPlan rejected(String message) {
            return new InventoryPlan(false, message, List.of(), Set.of());
        }
    }
}
