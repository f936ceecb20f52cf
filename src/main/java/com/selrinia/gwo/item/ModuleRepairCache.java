package com.selrinia.gwo.item;

import java.util.WeakHashMap;

import net.minecraft.nbt.ListTag;

/**
 * Remembers, per stack instance, the definition, root and module list last seen for it.
 *
 * <p>Keyed weakly by the stack, so an entry matches only while the definition is the same
 * instance and the root and module list are equal.</p>
 */
final class ModuleRepairCache {
    /**
     * Keys are compared by identity of the stack object, so an equal but distinct stack misses.
     */
    private final WeakHashMap<Object, Entry> entries = new WeakHashMap<>();

    boolean matches(Object stack, Object definition, String itemId, ListTag modules) {
        Entry cached = entries.get(stack);
        // Definition is compared by reference; root and module list by equals.
        return cached != null && cached.definition == definition
                && cached.itemId.equals(itemId)
                && cached.modules.equals(modules);
    }

    void remember(Object stack, Object definition, String itemId, ListTag modules) {
        // Weak keys drop entries with their stack; the size bound is a fallback.
        if (entries.size() >= 256) entries.clear();
        // The list is copied so later changes to the stack's tag cannot alter the remembered
        // state.
        entries.put(stack, new Entry(definition, itemId, modules.copy()));
    }

    private record Entry(Object definition, String itemId, ListTag modules) {
    }
}
