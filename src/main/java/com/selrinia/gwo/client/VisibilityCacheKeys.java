/*
 * Interns cache-key strings so that repeated lookups return the same String instance instead of
 * concatenating each time. Entries are never removed, so each map grows with every distinct bone
 * name or slot hash seen.
 */
package com.selrinia.gwo.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Builds prefixed visibility cache keys once per bone name and reuses them. */
final class VisibilityCacheKeys {
    private static final Map<String, String> ANIMATION = new ConcurrentHashMap<>();
    private static final Map<String, String> SLOT_STATE = new ConcurrentHashMap<>();
    private static final Map<Integer, Map<String, String>> SLOT = new ConcurrentHashMap<>();

    private VisibilityCacheKeys() {}

    static String animation(String boneName) {
        return ANIMATION.computeIfAbsent(boneName, name -> "animation:" + name);
    }

    static String slotState(String boneName) {
        return SLOT_STATE.computeIfAbsent(boneName, name -> "slot-state:" + name);
    }

    /**
     * Keys are cached first by slot hash and then by bone name, e.g. hash 7 with bone mag gives
     * slot:7:mag.
     */
    static String slot(int occupiedSlotsHash, String boneName) {
        return SLOT.computeIfAbsent(occupiedSlotsHash, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(boneName, name -> "slot:" + occupiedSlotsHash + ":" + name);
    }
}
