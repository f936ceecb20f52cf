package com.selrinia.gwo.melee;

import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.Map;

/** Combo cursor keyed by weapon identity and action. */
public final class MeleeComboSelector {
    private static final Map<String, Cursor> CURSORS = new HashMap<>();

    private MeleeComboSelector() {
    }

    /** Returns the next attack of the combo and advances its cursor. */
    public static synchronized GunDefinition.MeleeAttack next(String gunIdentityId, String actionId,
                                                              GunDefinition.MeleeCombo combo, long nowMs) {
        if (combo == null || combo.attacks().isEmpty()) return null;
        String key = safe(gunIdentityId) + "\u0000" + safe(actionId);
        Cursor previous = CURSORS.get(key);
        boolean reset = previous == null || nowMs - previous.lastUseMs() > combo.resetMs();
        int index;
        if ("random".equals(combo.mode())) {
            long seed = mix(safe(gunIdentityId).hashCode(), safe(actionId).hashCode(), nowMs);
            index = Math.floorMod((int) seed, combo.attacks().size());
            if (!reset && combo.attacks().size() > 1 && index == previous.index()) {
                index = (index + 1) % combo.attacks().size();
            }
        } else {
            index = reset ? 0 : (previous.index() + 1) % combo.attacks().size();
        }
        CURSORS.put(key, new Cursor(index, nowMs));
        return combo.attacks().get(index);
    }

    public static synchronized void reset(String gunIdentityId) {
        String prefix = safe(gunIdentityId) + "\u0000";
        CURSORS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    public static synchronized void clear() {
        CURSORS.clear();
    }

    private static long mix(long a, long b, long c) {
        long value = a * 0x9e3779b97f4a7c15L ^ b * 0xc2b2ae3d27d4eb4fL ^ c;
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        return value ^ (value >>> 33);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private record Cursor(int index, long lastUseMs) {
    }
}
