/*
 * Static lookup from a FireMode to its single shared handler, filled once when the class loads.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.item.FireMode;

import java.util.EnumMap;
import java.util.Map;

public final class GwoFireModes {
    private static final Map<FireMode, IGwoFireMode> MODES = new EnumMap<>(FireMode.class);

    static {
        register(new SemiFireMode());
        register(new BurstFireMode());
        register(new AutoFireMode());
        register(new ChargeFireMode());
    }

    private GwoFireModes() {
    }

    private static void register(IGwoFireMode mode) {
        MODES.put(mode.mode(), mode);
    }

    public static IGwoFireMode get(FireMode mode) {
        // A mode with no registered handler, null included, falls back to the semi handler.
        return MODES.getOrDefault(mode, MODES.get(FireMode.SEMI));
    }
}
