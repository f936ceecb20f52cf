/*
 * Maps a logical gun action state to an animation state overridden by installed modules. Each
 * module's "animation_override.<state>" entry is checked, and an override is accepted only if the
 * gun's animation controller has a channel for it.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Resolves logical gun actions through the active module-tree animation overrides. */
public final class ModuleActionStateResolver {
    public static final String STATE_PREFIX = "animation_override.";

    private ModuleActionStateResolver() {
    }

    public static String resolve(ItemStack stack, String logicalState, GunDefinition definition) {
        List<ModuleTree.Unit> units = stack == null || stack.isEmpty()
                ? List.of() : ModuleTree.read(GunData.modulesTag(stack));
        return resolve(units, logicalState, definition);
    }

    /**
     * Units are scanned in order and the last valid override wins. For example, if units A and B
     * both override "reload" with valid states, B's state is returned. With no valid override, or
     * when the module tree is disabled, the logical state is returned unchanged.
     */
    public static String resolve(List<ModuleTree.Unit> units, String logicalState, GunDefinition definition) {
        if (logicalState == null || logicalState.isBlank() || definition == null
                || definition.moduleTree() == null || !definition.moduleTree().enabled()) return logicalState;
        String resolved = logicalState;
        String key = STATE_PREFIX + logicalState;
        // A null unit list is treated as empty, which yields the logical state.
        for (ModuleTree.Unit unit : units == null ? List.<ModuleTree.Unit>of() : units) {
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module == null) continue;
            String candidate = module.states().get(key);
            if (valid(candidate, definition)) resolved = candidate;
        }
        return resolved;
    }

    public static boolean valid(String state, GunDefinition definition) {
        return state != null && !state.isBlank() && definition != null
                && definition.animationController().channel(state) != null;
    }
}
