/*
 * Per-weapon configuration for locating and scoping ammo slot nodes. The compact constructor
 * normalizes every field: blank roots fall back to the default marker names, name sets are
 * trimmed, stripped of blanks and made immutable, and a negative expected count becomes zero.
 * `fromStates` builds an instance from a string state map, reading comma-separated node lists and
 * a case-insensitive fill order.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.content.ModuleStateValues;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record AmmoSlotSettings(
    String markerPrefix,
    String magazineInGunRoot,
    Set<String> magazineInGunNodes,
    String magazineInHandRoot,
    Set<String> magazineInHandNodes,
    String chamberRoot,
    Set<String> chamberNodes,
    AmmoSlotSettings.FillOrder fillOrder,
    int expectedSlots
) {
    /**
     * No chamber root and no chamber nodes, so `explicitlyScopesChamber` is false and unmatched
     * markers count as chamber slots.
     */
    public static final AmmoSlotSettings DEFAULT = new AmmoSlotSettings(
        "j_ammo_",
        "j_mag1",
        Set.of(),
        "j_mag2",
        Set.of(),
        "",
        Set.of(),
        FillOrder.ASCENDING,
        0
    );

    public AmmoSlotSettings {
        markerPrefix = normalized(markerPrefix, "j_ammo_");
        magazineInGunRoot = normalized(magazineInGunRoot, "j_mag1");
        magazineInGunNodes = immutableNames(magazineInGunNodes);
        magazineInHandRoot = normalized(magazineInHandRoot, "j_mag2");
        magazineInHandNodes = immutableNames(magazineInHandNodes);
        // Unlike the other roots, a blank chamber root is kept as "", meaning no chamber root.
        chamberRoot = chamberRoot == null ? "" : chamberRoot.trim();
        chamberNodes = immutableNames(chamberNodes);
        fillOrder = fillOrder == null ? FillOrder.ASCENDING : fillOrder;
        expectedSlots = Math.max(0, expectedSlots);
    }

    public static AmmoSlotSettings fromStates(Map<String, String> states) {
        // A null or empty map yields the shared DEFAULT instance.
        if (states == null || states.isEmpty()) return DEFAULT;
        return new AmmoSlotSettings(
            states.getOrDefault("ammo_slot_marker_prefix", DEFAULT.markerPrefix()),
            states.getOrDefault("ammo_slot_magazine_in_gun_root", DEFAULT.magazineInGunRoot()),
            csv(states.get("ammo_slot_magazine_in_gun_nodes")),
            states.getOrDefault("ammo_slot_magazine_in_hand_root", DEFAULT.magazineInHandRoot()),
            csv(states.get("ammo_slot_magazine_in_hand_nodes")),
            states.getOrDefault("ammo_slot_chamber_root", ""),
            csv(states.get("ammo_slot_chamber_nodes")),
            FillOrder.parse(states.get("ammo_slot_fill_order")),
            integer(states.get("ammo_slot_expected_slots"))
        );
    }

    /**
     * When true, AmmoSlotLayout marks markers outside every scope as OTHER instead of CHAMBER.
     */
    public boolean explicitlyScopesChamber() {
        return !chamberRoot.isBlank() || !chamberNodes.isEmpty();
    }

    /**
     * Reads just the in-hand root, with the same blank and null fallback the constructor applies.
     */
    public static String magazineInHandRootFromStates(Map<String, String> states) {
        return states == null
            ? DEFAULT.magazineInHandRoot()
            : normalized(states.get("ammo_slot_magazine_in_hand_root"), DEFAULT.magazineInHandRoot());
    }

    private static String normalized(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    private static Set<String> immutableNames(Iterable<String> names) {
        if (names == null) return Set.of();
        // Drops null and blank names and trims the rest. The final `Set.copyOf` does not keep
        // insertion order.
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String name : names) {
            if (name != null && !name.isBlank()) result.add(name.trim());
        }
        return Set.copyOf(result);
    }

    private static Set<String> csv(String value) {
        if (value == null || value.isBlank()) return Set.of();
        List<String> names = new ArrayList<>();
        // Entries are trimmed later, so " a, ,b" becomes {a, b}.
        for (String entry : value.split(",")) names.add(entry);
        return immutableNames(names);
    }

    private static int integer(String value) {
        // Whatever the parser returns is clamped to zero or more.
        return Math.max(0, ModuleStateValues.integer(value, "ammo_slots", 0));
    }

    public enum FillOrder {
        ASCENDING,
        DESCENDING;

        static FillOrder parse(String value) {
            if (value == null || value.isBlank()) return ASCENDING;
            try {
                // Matches case-insensitively, so "descending" works. Unknown text falls back to
                // ASCENDING.
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return ASCENDING;
            }
        }
    }
}
