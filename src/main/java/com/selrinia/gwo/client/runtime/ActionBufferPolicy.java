/*
 * Maps each catalogued action to a buffering policy: a time window in milliseconds and a maximum
 * number of queued requests. The table is built once into a shared immutable map when the class
 * loads. forAction falls back to a one-millisecond, zero-queue policy for null or unlisted
 * actions, so callers always get a non-null Policy.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;

import java.util.EnumMap;
import java.util.Map;

public final class ActionBufferPolicy {
    /**
     * Fallback policy: a one-millisecond window and no queued requests.
     */
    private static final Policy NONE = new Policy(1L, 0);
    private static final Map<ActionCatalog, Policy> POLICIES = policies();

    private ActionBufferPolicy() {
    }

    /**
     * Null is checked first because the immutable map built by Map.copyOf throws on a null key
     * instead of returning the default.
     */
    public static Policy forAction(ActionCatalog action) {
        if (action == null) {
            return NONE;
        }
        return POLICIES.getOrDefault(action, NONE);
    }

    private static Map<ActionCatalog, Policy> policies() {
        EnumMap<ActionCatalog, Policy> values = new EnumMap<>(ActionCatalog.class);
        values.put(ActionCatalog.DRAW, new Policy(350L, 1));
        values.put(ActionCatalog.DRAW_FIRST, new Policy(350L, 1));
        values.put(ActionCatalog.DRAW_QUICK, new Policy(220L, 1));
        values.put(ActionCatalog.HOLSTER, new Policy(350L, 1));
        values.put(ActionCatalog.HOLSTER_QUICK, new Policy(220L, 1));
        values.put(ActionCatalog.HOLSTER_CANCEL, new Policy(180L, 1));
        values.put(ActionCatalog.HOLSTER_GROUND, new Policy(350L, 1));
        values.put(ActionCatalog.FIRE, new Policy(180L, 1));
        values.put(ActionCatalog.DRY_FIRE, new Policy(180L, 1));
        values.put(ActionCatalog.RELOAD, new Policy(420L, 1));
        values.put(ActionCatalog.FAST_RELOAD, new Policy(320L, 1));
        values.put(ActionCatalog.RECHAMBER, new Policy(250L, 1));
        values.put(ActionCatalog.INSPECT, new Policy(250L, 1));
        values.put(ActionCatalog.MELEE, new Policy(220L, 1));
        values.put(ActionCatalog.MELEE_HEAVY, new Policy(260L, 1));
        values.put(ActionCatalog.MELEE_SPRINT, new Policy(220L, 1));
        values.put(ActionCatalog.SWITCH_FIRE_MODE, new Policy(300L, 1));
        values.put(ActionCatalog.WEAPON_ALT_MODE, new Policy(300L, 1));
        values.put(ActionCatalog.CHARGE, new Policy(180L, 1));
        // Map.copyOf freezes the EnumMap, so the static table cannot be changed after class
        // loading.
        return Map.copyOf(values);
    }

    public record Policy(long windowMs, int maxQueued) {
        public Policy {
            // Windows are clamped to 1..2000 ms and queue depth to 0..4, so Policy(5000L, 9)
            // becomes (2000, 4), and NONE's window stays positive.
            windowMs = Math.clamp(windowMs, 1L, 2_000L);
            maxQueued = Math.clamp(maxQueued, 0, 4);
        }
    }
}
