/*
 * Counts how many visible, non-ammo attachment slots hold a user-visible, non-default module, and
 * reports that against the number of visible slots as capacity. calculate first normalizes the
 * visible slot names. It then collects the slots that offer at least one replaceable module, and
 * finally marks which of those slots appear in the install list. Every slot name is passed through
 * AttachmentSlot.canonical before any comparison, so differently written names for one slot meet
 * on a single key.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.content.AttachmentSlot;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RefitModProgress {
    private RefitModProgress() {
    }

    static Progress calculate(Map<String, GunDefinition.ModuleDefinition> modules, List<ModuleTree.Unit> install,
                              List<String> visibleSlots) {
        // Missing or empty inputs give 0 of 0 instead of a partial count.
        if (modules == null || modules.isEmpty() || visibleSlots == null || visibleSlots.isEmpty()) {
            return new Progress(0, 0);
        }
        Set<String> visible = normalizedSlots(visibleSlots);
        // Capacity counts every visible slot, including slots with no replaceable module, so 4
        // visible slots with 2 modified give 2 of 4.
        int capacity = visible.size();
        Set<String> replaceable = new HashSet<>();
        for (GunDefinition.ModuleDefinition module : modules.values()) {
            if (!RefitModuleVisibility.userVisible(module)) {
                continue;
            }
            String slot = canonicalSlot(module.slot());
            // Only slots that offer a non-default, user-visible module can count as modified, and
            // blank slot names are skipped.
            if (!slot.isBlank() && visible.contains(slot) && !module.defaultInstalled()) {
                replaceable.add(slot);
            }
        }
        Set<String> installed = new HashSet<>();
        if (install != null) {
            for (ModuleTree.Unit unit : install) {
                GunDefinition.ModuleDefinition module = modules.get(unit.moduleId());
                // modules.get returns null for an unknown id, and userVisible is false for null,
                // so defaultInstalled is only reached for a real module.
                if (!RefitModuleVisibility.userVisible(module) || module.defaultInstalled()) {
                    continue;
                }
                String slot = canonicalSlot(module.slot());
                if (replaceable.contains(slot)) {
                    // Sets deduplicate, so two modules in one slot still count as one.
                    installed.add(slot);
                }
            }
        }
        // The min keeps installed from ever exceeding capacity.
        return new Progress(Math.min(installed.size(), capacity), capacity);
    }

    private static Set<String> normalizedSlots(List<String> slots) {
        Set<String> out = new HashSet<>();
        for (String slot : slots) {
            String canonical = canonicalSlot(slot);
            // The ammo slot is left out of capacity, which also keeps it out of the installed
            // count.
            if (!canonical.isBlank() && !"ammo".equals(canonical)) {
                out.add(canonical);
            }
        }
        return out;
    }

    private static String canonicalSlot(String slot) {
        return AttachmentSlot.canonical(slot);
    }

    record Progress(int installed, int capacity) {
    }
}
