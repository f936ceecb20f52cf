/*
 * Memoizes the in-hand magazine hide check across calls that share one owner object, which serves
 * as the frame key. When a different owner arrives, every used entry is cleared and the count
 * restarts at zero. Entries are found by identity of the states map and the model. Each entry
 * holds the magazine root and a per-bone subtree map, and remembers the visibility answer for the
 * last view, action and clip seen. Cleared entries are kept and reused rather than reallocated.
 */
package com.selrinia.gwo.client.render.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-frame memoization for the in-hand magazine check. For each states/model
 * pair it caches the magazine root, per-bone subtree membership and the
 * visibility result for the last action; beyond 64 pairs it falls back to the
 * uncached check.
 */
final class MagazineVisibilityFrameCache {
    /**
     * Compared with !=, so a distinct owner object starts a new frame even if it would compare
     * equal.
     */
    private Object frame;
    /**
     * Count of entries in use this frame; list slots at or beyond it are cleared spares kept for
     * reuse.
     */
    private int used;
    private final ArrayList<Entry> entries = new ArrayList<>();

    boolean shouldHide(Object owner, Map<String, String> slotStates, Object model,
                       String boneName, boolean firstPersonView,
                       String firstPersonAction, String actualAnimation,
                       java.util.function.Function<String, String> parentResolver) {
        // Same early exit as the uncached check, so states without the key never take an entry.
        if (slotStates == null || !slotStates.containsKey(
                MagazineInHandVisibility.VISIBLE_ACTIONS_KEY) || boneName == null
                || boneName.isBlank()) return false;
        if (frame != owner) {
            frame = owner;
            for (int index = 0; index < used; index++) entries.get(index).clear();
            used = 0;
        }
        Entry entry = null;
        for (int index = 0; index < used; index++) {
            Entry candidate = entries.get(index);
            // Identity comparison: a new map with the same contents gets its own entry.
            if (candidate.states == slotStates && candidate.model == model) {
                entry = candidate;
                break;
            }
        }
        if (entry == null) {
            // At 64 pairs nothing is evicted; each further new pair in this frame takes the
            // uncached path on every call.
            if (used == 64) {
                return MagazineInHandVisibility.shouldHide(slotStates, boneName, firstPersonView,
                        firstPersonAction, actualAnimation, parentResolver);
            }
            if (used == entries.size()) entries.add(new Entry());
            entry = entries.get(used++);
            entry.states = slotStates;
            entry.model = model;
            entry.root = MagazineInHandVisibility.magazineRoot(slotStates);
        }
        // Subtree answers are keyed by bone name only, so the parentResolver passed on the first
        // query for a bone decides the stored answer for the rest of the frame.
        Boolean belongsToMagazine = entry.subtree.get(boneName);
        if (belongsToMagazine == null) {
            belongsToMagazine = MagazineInHandVisibility.inSubtree(
                    boneName, entry.root, parentResolver);
            entry.subtree.put(boneName, belongsToMagazine);
        }
        if (!belongsToMagazine) return false;
        // Recomputed whenever view, action or clip differs from the last call for this pair, so
        // alternating between two actions recomputes every time.
        if (entry.visible == null || entry.firstPerson != firstPersonView
                || !java.util.Objects.equals(entry.firstPersonAction, firstPersonAction)
                || !java.util.Objects.equals(entry.actualAnimation, actualAnimation)) {
            entry.visible = MagazineInHandVisibility.visibleForConfiguredAction(
                    slotStates, firstPersonView, firstPersonAction, actualAnimation);
            entry.firstPerson = firstPersonView;
            entry.firstPersonAction = firstPersonAction;
            entry.actualAnimation = actualAnimation;
        }
        return !entry.visible;
    }

    private static final class Entry {
        Map<String, String> states;
        Object model;
        String root;
        String firstPersonAction;
        String actualAnimation;
        boolean firstPerson;
        Boolean visible;
        final HashMap<String, Boolean> subtree = new HashMap<>();

        /**
         * Drops references so a spare entry does not keep the old maps and models reachable;
         * firstPerson is left as is because a null visible forces a recompute anyway.
         */
        void clear() {
            states = null;
            model = null;
            root = null;
            firstPersonAction = null;
            actualAnimation = null;
            visible = null;
            subtree.clear();
        }
    }
}
