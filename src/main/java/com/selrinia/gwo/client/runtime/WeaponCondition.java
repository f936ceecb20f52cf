/*
 * Checks animation condition maps before use and throws IllegalArgumentException naming the owner
 * on the first bad entry. Keys are trimmed and lowercased, must be in KEYS or start with
 * "module.", and module keys pass with any value. A value may be "*", "!", or a "|"-separated list
 * of choices, each optionally negated with "!". Boolean keys take true or false, numeric keys a
 * number with an optional comparison, enum keys one listed value, and the remaining known keys any
 * non-blank text.
 */
package com.selrinia.gwo.client.runtime;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Strict validator for animation instruction conditions.
 *
 * <p>The key set is closed: unknown keys outside the {@code module.} namespace
 * fail validation.</p>
 */
public final class WeaponCondition {
    private static final Set<String> BOOLEAN_KEYS = Set.of("empty", "last_round", "aiming", "charged",
            "chamber_loaded", "cycle_required", "per_round", "moving", "crouching", "airborne", "sprinting",
            "super_sprinting", "alt", "nvg", "first_draw");
    private static final Set<String> NUMERIC_KEYS = Set.of("ammo", "capacity", "hand");
    private static final Map<String, Set<String>> ENUM_VALUES = Map.of(
            "fire_mode", Set.of("semi", "burst", "auto", "charge"),
            "target_fire_mode", Set.of("semi", "burst", "auto", "charge"),
            "pose", Set.of("stand", "move", "crouch", "air"),
            "melee_result", Set.of("miss", "hit", "fatal"));
    /**
     * Keys here without an entry in the sets above, such as requested_state or magazine, accept
     * any non-blank choice.
     */
    private static final Set<String> KEYS = Set.of("ammo", "capacity", "empty", "last_round", "aiming", "charged",
            "chamber_loaded", "cycle_required", "per_round", "fire_mode", "requested_state", "selected_state",
            "base_state", "target_fire_mode", "moving", "crouching", "airborne", "sprinting", "super_sprinting",
            "pose", "alt", "nvg", "first_draw", "hand", "magazine", "melee_result");

    private WeaponCondition() {
    }

    public static void validate(Map<String, String> conditions, String owner) {
        if (conditions == null) {
            return;
        }
        for (Map.Entry<String, String> entry : conditions.entrySet()) {
            String raw = entry.getKey();
            // A null key becomes "", which is not in KEYS and fails; the message quotes the raw
            // key.
            String key = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            String path = owner == null ? "animation condition" : owner;
            if (!KEYS.contains(key) && !key.startsWith("module.")) {
                throw new IllegalArgumentException(path + " uses unknown condition key '" + raw + "'");
            }
            if (key.startsWith("module.")) {
                continue;
            }
            validateValue(key, entry.getValue(), path);
        }
    }

    private static void validateValue(String key, String expression, String owner) {
        // Values are compared trimmed and lowercased, so " Auto " is read as "auto"; the error
        // message still shows the original text.
        String value = expression == null ? "" : expression.trim().toLowerCase(Locale.ROOT);
        if (value.isBlank()) {
            throw new IllegalArgumentException(owner + " condition '" + key + "' has a blank value");
        }
        if ("*".equals(value) || "!".equals(value)) {
            return;
        }
        // Each alternative is checked on its own, so "semi|burst" is valid for fire_mode but
        // "semi|full" fails on "full".
        for (String rawChoice : value.split("\\|")) {
            String choice = rawChoice.trim();
            // A leading "!" negation is stripped, but "!=" is kept for the numeric parser: "!true"
            // checks "true", and "!=3" reaches the numeric branch intact.
            if (choice.startsWith("!") && !choice.startsWith("!=")) {
                choice = choice.substring(1);
            }
            if (BOOLEAN_KEYS.contains(key)) {
                if (!"true".equals(choice) && !"false".equals(choice)) {
                    throw invalid(owner, key, expression, "expected true or false");
                }
            } else if (NUMERIC_KEYS.contains(key)) {
                // The operator is removed before parsing, with ">=" and "<=" tried ahead of ">"
                // and "<": ">= 2" leaves "2" and parses, while "<=x" fails.
                String numeric = choice.replaceFirst("^(>=|<=|>|<|==|!=)", "").trim();
                try {
                    Double.parseDouble(numeric);
                } catch (NumberFormatException error) {
                    throw invalid(owner, key, expression, "expected a number or numeric comparison");
                }
            } else if (ENUM_VALUES.containsKey(key) && !ENUM_VALUES.get(key).contains(choice)) {
                throw invalid(owner, key, expression, "expected one of " + ENUM_VALUES.get(key));
            }
        }
    }

    private static IllegalArgumentException invalid(String owner, String key, String expression, String expected) {
        return new IllegalArgumentException(owner + " condition '" + key + "' has invalid value '" + expression
                + "': " + expected);
    }
}
