/*
 * Normalises attachment slot and anchor names. Names are trimmed and lower-cased, and the known
 * aliases are folded into the cosmetic slot. A slot and an anchor are then taken from explicit
 * configuration or, failing that, from a cosmetic type.
 */
package com.selrinia.gwo.content;

import java.util.Locale;

public final class AttachmentSlot {
    public static final String COSMETIC = "cosmetic";
    public static final String COSMETIC_ANCHOR = "tag_cosmetic";

    private AttachmentSlot() {
    }

    public static String canonical(String value) {
        // Null becomes empty text; " Charms " becomes "charms" and then maps to "cosmetic".
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "charm", "charms", "cosmetics", "weapon_charm", "weapon_charm_slot" -> COSMETIC;
            default -> normalized;
        };
    }

    public static String canonicalOrNull(String value) {
        String canonical = canonical(value);
        return canonical.isBlank() ? null : canonical;
    }

    public static String defaultSlot(String type, String configuredSlot) {
        String slot = canonicalOrNull(configuredSlot);
        if (slot != null) {
            return slot;
        }
        // With no configured slot, only a cosmetic type or one of its aliases gets a default; any
        // other type gets null.
        return COSMETIC.equals(canonical(type)) ? COSMETIC : null;
    }

    public static String defaultAnchor(String type, String slot, String configuredAnchor) {
        if (configuredAnchor != null && !configuredAnchor.isBlank()) {
            // A configured anchor is only trimmed; it is not lower-cased or alias-mapped.
            return configuredAnchor.trim();
        }
        return COSMETIC.equals(canonical(slot)) || COSMETIC.equals(canonical(type))
                ? COSMETIC_ANCHOR : null;
    }
}
