package com.selrinia.gwo.item;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Fire mode stored on an individual gun stack. */
public enum FireMode {
    SEMI("semi"),
    BURST("burst"),
    AUTO("auto"),
    CHARGE("charge");

    private final String translationKey;

    FireMode(String translationKey) {
        this.translationKey = translationKey;
    }

    /** Cycles to the next mode in declaration order, wrapping around. */
    public FireMode next() {
        // Order of declaration defines the cycle, so reordering constants changes cycling, e.g.
        // CHARGE wraps to SEMI.
        FireMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    public Component displayName() {
        // Keys take the form fire_mode.gwo.<name>, e.g. fire_mode.gwo.burst.
        return Component.translatable("fire_mode.gwo." + translationKey);
    }

    /** Parses a mode name case-insensitively; unknown names throw. */
    public static FireMode parse(String value) {
        // Root locale keeps upper-casing stable regardless of the default locale.
        return FireMode.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
