/*
 * Brings a player's inventory in line with a change to a weapon's module list. diff counts, per
 * module id, the non-root units needing a real item in the before and after lists, and returns how
 * many were added or removed. prepare then plans, without writing, which slots give up attachment
 * items and which free slots receive items for removed modules. Only when the whole plan fits does
 * apply shrink and set those slots and sync the menu. Players whose mode policy needs no
 * attachment inventory skip all of this.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Applies module-tree changes as one inventory transaction.
 */
public final class RefitInventoryTransaction {
    private RefitInventoryTransaction() {
    }

    /**
     * All checks happen in prepare before any slot is written, so a rejected Result leaves the
     * inventory untouched.
     */
    public static Result apply(ServerPlayer player, ResourceLocation contentId, Map<String, GunDefinition.ModuleDefinition> definitions,
                               List<ModuleTree.Unit> before, List<ModuleTree.Unit> after) {
        if (player == null || contentId == null) {
            return Result.rejected("missing player or gun content id");
        }
        if (!GunPlayerModePolicy.requiresAttachmentInventory(player.isCreative())) {
            return Result.allowed();
        }
        Delta delta = diff(definitions, before, after);
        if (delta.empty()) {
            return Result.allowed();
        }
        Plan plan = prepare(player.getInventory(), contentId, definitions, delta);
        if (!plan.allowed()) {
            return Result.rejected(plan.message());
        }
        Inventory inventory = player.getInventory();
        // Shrinking runs before setting returned items because a returned item may go into a slot
        // whose whole stack is being consumed; in the other order the new item would be shrunk.
        plan.consumedBySlot().forEach((slot, count) -> inventory.items.get(slot).shrink(count));
        plan.returnedBySlot().forEach((slot, returned) -> inventory.items.set(slot, returned));
        inventory.setChanged();
        player.inventoryMenu.broadcastChanges();
        return Result.allowed();
    }

    /**
     * Example: before holds A, A, B and after holds A, C, giving removed {A: 1, B: 1} and added
     * {C: 1}. TreeMap keeps module ids sorted, so prepare handles them in the same order every
     * time.
     */
    public static Delta diff(Map<String, GunDefinition.ModuleDefinition> definitions,
                             List<ModuleTree.Unit> before, List<ModuleTree.Unit> after) {
        Map<String, Integer> oldCounts = itemModuleCounts(definitions, before);
        Map<String, Integer> newCounts = itemModuleCounts(definitions, after);
        Map<String, Integer> added = new TreeMap<>();
        Map<String, Integer> removed = new TreeMap<>();
        Set<String> moduleIds = new TreeSet<>();
        moduleIds.addAll(oldCounts.keySet());
        moduleIds.addAll(newCounts.keySet());
        for (String moduleId : moduleIds) {
            int change = newCounts.getOrDefault(moduleId, 0) - oldCounts.getOrDefault(moduleId, 0);
            if (change > 0) {
                added.put(moduleId, change);
            }
            if (change < 0) {
                removed.put(moduleId, -change);
            }
        }
        return new Delta(Map.copyOf(added), Map.copyOf(removed));
    }

    /**
     * Modules that are installed by default or embedded have no inventory item; a null definition
     * also counts as not needing one.
     */
    public static boolean requiresInventoryItem(GunDefinition.ModuleDefinition module) {
        return module != null && !module.defaultInstalled() && !module.embedded();
    }

    private static Map<String, Integer> itemModuleCounts(Map<String, GunDefinition.ModuleDefinition> definitions,
                                                        List<ModuleTree.Unit> units) {
        Map<String, Integer> counts = new TreeMap<>();
        if (definitions == null || units == null) {
            return counts;
        }
        for (ModuleTree.Unit unit : units) {
            // Root units, those with a null or blank parent, are never counted, and neither are
            // units whose moduleId has no definition.
            if (unit == null || unit.parentId() == null || unit.parentId().isBlank()) {
                continue;
            }
            GunDefinition.ModuleDefinition module = definitions.get(unit.moduleId());
            if (requiresInventoryItem(module)) {
                counts.merge(module.id(), 1, Integer::sum);
            }
        }
        return counts;
    }

    private static Plan prepare(Inventory inventory, ResourceLocation contentId,
                                Map<String, GunDefinition.ModuleDefinition> definitions, Delta delta) {
        Map<Integer, Integer> consumed = new LinkedHashMap<>();
        // Consumption fills greedily from the lowest slot. The consumed map reserves items per
        // slot, so two added modules that match the same stack cannot claim the same items.
        // Example: a stack of 3 serving two modules that each need 2 leaves only 1 for the second,
        // which is rejected.
        for (Map.Entry<String, Integer> entry : delta.added().entrySet()) {
            int remaining = entry.getValue();
            GunDefinition.ModuleDefinition targetModule = definitions.get(entry.getKey());
            for (int slot = 0; slot < inventory.items.size() && remaining > 0; slot++) {
                ItemStack stack = inventory.items.get(slot);
                if (!matchesAttachment(stack, contentId, targetModule)) {
                    continue;
                }
                int reserved = consumed.getOrDefault(slot, 0);
                int available = Math.max(0, stack.getCount() - reserved);
                int take = Math.min(available, remaining);
                if (take > 0) {
                    consumed.put(slot, reserved + take);
                    remaining -= take;
                }
            }
            // The first module that cannot be fully supplied rejects the whole plan, labelled by
            // its display name or, without a definition, by its id.
            if (remaining > 0) {
                GunDefinition.ModuleDefinition module = definitions.get(entry.getKey());
                String label = module == null ? entry.getKey() : module.displayName();
                return Plan.rejected("missing required attachment: " + label);
            }
        }

        // A slot counts as free when it is empty or when all its items are reserved for
        // consumption, because apply shrinks such a slot to nothing before placing returned items.
        boolean[] occupied = new boolean[inventory.items.size()];
        for (int slot = 0; slot < inventory.items.size(); slot++) {
            ItemStack stack = inventory.items.get(slot);
            int remaining = stack.getCount() - consumed.getOrDefault(slot, 0);
            occupied[slot] = !stack.isEmpty() && remaining > 0;
        }
        Map<Integer, ItemStack> returned = new LinkedHashMap<>();
        List<String> returnedModuleIds = new ArrayList<>();
        // Removed counts are expanded into one entry per item, since each returned attachment is a
        // new single stack that needs its own slot.
        delta.removed().forEach((moduleId, count) -> {
            for (int i = 0; i < count; i++) {
                returnedModuleIds.add(moduleId);
            }
        });
        for (String moduleId : returnedModuleIds) {
            int freeSlot = -1;
            for (int slot = 0; slot < occupied.length; slot++) {
                if (!occupied[slot]) {
                    freeSlot = slot;
                    break;
                }
            }
            // Running out of free slots rejects the whole plan, including any consumption already
            // planned.
            if (freeSlot < 0) {
                return Plan.rejected("inventory has no space for removed attachments");
            }
            GunDefinition.ModuleDefinition module = definitions.get(moduleId);
            if (module != null) {
                ItemStack component = new ItemStack(GwoMod.ATTACHMENT.get());
                GunData.initializeAttachmentItem(component, contentId, module);
                returned.put(freeSlot, component);
                occupied[freeSlot] = true;
            }
        }
        return new Plan(true, "", Map.copyOf(consumed), Map.copyOf(returned));
    }

    /**
     * A stack matches only if it is the attachment item and GunData links it to this gun's content
     * id and this module.
     */
    private static boolean matchesAttachment(ItemStack stack, ResourceLocation contentId, GunDefinition.ModuleDefinition module) {
        return stack != null && !stack.isEmpty()
                && stack.is(GwoMod.ATTACHMENT.get())
                && GunData.matchesAttachment(stack, contentId, module);
    }

    public record Delta(Map<String, Integer> added, Map<String, Integer> removed) {
        public boolean empty() {
            return added.isEmpty() && removed.isEmpty();
        }
    }

    public record Result(boolean accepted, String message) {
        private static Result allowed() {
            return new Result(true, "");
        }

        private static Result rejected(String message) {
            return new Result(false, message == null ? "" : message);
        }
    }

    /**
     * The slot maps are keyed by index into inventory.items and hold how many items to take, or
     * which new stack to place.
     */
    private record Plan(boolean allowed, String message,
                        Map<Integer, Integer> consumedBySlot,
                        Map<Integer, ItemStack> returnedBySlot) {
        private static Plan rejected(String message) {
            return new Plan(false, message, Map.of(), Map.of());
        }
    }
}
