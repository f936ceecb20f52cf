/*
 * Reads weapon timing and melee blocks from a gun's JSON definition into immutable settings
 * records, throwing IllegalArgumentException on legacy keys and on out-of-range or inconsistent
 * values. mechanicsSettings has to run first, because meleeSettings takes its result and reads the
 * melee impact time from the mechanics action commit delays. meleeSettings reads the melee block
 * and hands combo parsing to meleeCombos and readMeleeCombo, which fill a map keyed by action id.
 * fireModes separately turns a string array into FireMode values.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrinia.gwo.item.FireMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GunMechanicsDefinitionParser {
    private GunMechanicsDefinitionParser() {}

    static GunDefinition.MechanicsSettings mechanicsSettings(JsonObject json) {
        // Any of these legacy top-level timing keys fails the whole definition instead of being
        // ignored, so an old file cannot quietly run with default timing.
        for (String removed : List.of(
            "rpm", "shot_cooldown_ms", "automatic_interval_ms", "shot_cooldown_ticks", "automatic_interval_ticks")) {
            if (json.has(removed)) {
                throw new IllegalArgumentException(
                    "Top-level " + removed + " was removed; move weapon timing to mechanics");
            }
        }
        JsonObject mechanics = GunJsonValues.object(json, "mechanics");
        // rpm defaults to 850 within 1..3000, and the fallback for the fire interval is derived
        // from it.
        int rpm = GunJsonValues.integer(mechanics, "rpm", 850, 1, 3000);
        int interval = GunJsonValues.integer(
            mechanics, "fire_interval_ms", Math.max(1, Math.round(60_000.0f / rpm)), 1, 5000);
        // The interval is checked against the one implied by rpm, with one millisecond of slack
        // either way: rpm 850 gives 60000 / 850 = 70.59, rounded to 71, so intervals 70 to 72 pass
        // and 69 throws.
        int expected = Math.max(1, Math.round(60_000.0f / rpm));
        if (Math.abs(interval - expected) > 1) {
            throw new IllegalArgumentException("mechanics.fire_interval_ms " + interval
                + " does not match mechanics.rpm " + rpm + " (expected about " + expected + " ms)");
        }
        JsonObject commits = GunJsonValues.object(mechanics, "action_commit_ms");
        Map<String, Integer> actionCommitMs = new HashMap<>();
        // Every entry must be a JSON number from 0 to 60000; strings, objects or out-of-range
        // values throw with the offending key in the message.
        commits.entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isNumber()) {
                int value = entry.getValue().getAsInt();
                if (value < 0 || value > 60_000) {
                    throw new IllegalArgumentException("mechanics.action_commit_ms." + entry.getKey()
                        + " must be between 0 and 60000 ms");
                }
                actionCommitMs.put(entry.getKey(), value);
            } else {
                throw new IllegalArgumentException("mechanics.action_commit_ms." + entry.getKey()
                    + " must be an integer number of milliseconds");
            }
        });
        // Map.copyOf keeps the record from being changed through the local map.
        return new GunDefinition.MechanicsSettings(rpm, interval, Map.copyOf(actionCommitMs));
    }

    /**
     * Returns a new list that is empty when the key is absent; each element must be a string that
     * FireMode.parse accepts, kept in array order with duplicates.
     */
    static List<FireMode> fireModes(JsonObject json, String key) {
        List<FireMode> modes = new ArrayList<>();
        if (!json.has(key)) {
            return modes;
        }
        json.getAsJsonArray(key).forEach(element -> {
            String value = element.getAsString();
            modes.add(FireMode.parse(value));
        });
        return modes;
    }

    static GunDefinition.MeleeSettings meleeSettings(JsonObject json, GunDefinition.MechanicsSettings mechanics) {
        JsonObject object = GunJsonValues.object(json, "melee");
        // Legacy melee timing keys throw, so the impact moment has a single source, the mechanics
        // commit delay.
        if (object.has("impact_frame") || object.has("impact_time")) {
            throw new IllegalArgumentException(
                "melee.impact_frame and melee.impact_time were removed; use mechanics.action_commit_ms.melee");
        }
        // Impact time in seconds comes from the melee action commit delay, with 233 ms passed as
        // the fallback (0.233 s).
        float impactTime = mechanics.commitDelayMs("melee", 233) / 1000.0f;
        float duration = GunJsonValues.decimal(object, "duration", 1.3f, 0.05f, 60.0f);
        // chain_open defaults to the full duration and must then satisfy impactTime <= chainOpen
        // <= duration; for example, duration 1.3 with chain_open 0.2 fails because 0.2 is before
        // the 0.233 s default impact.
        float chainOpenTime = GunJsonValues.decimal(object, "chain_open", duration, 0.0f, 60.0f);
        if (chainOpenTime < impactTime) {
            throw new IllegalArgumentException("melee.chain_open must be at or after the melee impact time ("
                + impactTime + " seconds)");
        }
        if (chainOpenTime > duration) {
            throw new IllegalArgumentException("melee.chain_open must not exceed melee.duration");
        }
        return new GunDefinition.MeleeSettings(
            GunJsonValues.booleanValue(object, "enabled", false),
            GunJsonValues.decimal(object, "damage", 2.0f, 0.0f, 1000.0f),
            GunJsonValues.decimal(object, "range", 2.0f, 0.1f, 32.0f),
            GunJsonValues.decimal(object, "angle", 30.0f, 0.1f, 180.0f),
            GunJsonValues.decimal(object, "knockback", 0.5f, 0.0f, 16.0f),
            impactTime,
            chainOpenTime,
            duration,
            meleeCombos(object));
    }

    /**
     * Only the three fixed combo keys are read, and each is stored under its action id, so the
     * immutable result has at most three entries; other keys in combos are ignored.
     */
    static Map<String, GunDefinition.MeleeCombo> meleeCombos(JsonObject melee) {
        JsonObject combos = GunJsonValues.object(melee, "combos");
        Map<String, GunDefinition.MeleeCombo> result = new HashMap<>();
        readMeleeCombo(combos, "primary", "melee", result);
        readMeleeCombo(combos, "heavy", "melee_heavy", result);
        readMeleeCombo(combos, "sprint", "melee_sprint", result);
        return Map.copyOf(result);
    }

    static void readMeleeCombo(JsonObject combos,
                                       String key,
                                       String actionId,
                                       Map<String, GunDefinition.MeleeCombo> target) {
        // A missing or non-object combo is skipped without error, but a combo object with no
        // usable attacks array throws below.
        if (!combos.has(key) || !combos.get(key).isJsonObject()) {
            return;
        }
        JsonObject object = combos.getAsJsonObject(key);
        String mode = GunJsonValues.string(object, "mode", "ordered").trim().toLowerCase(Locale.ROOT);
        if (!mode.equals("ordered") && !mode.equals("random")) {
            throw new IllegalArgumentException("melee.combos." + key + ".mode must be ordered or random");
        }
        long resetMs = GunJsonValues.integer(object, "reset_ms", 700, 0, 60_000);
        List<GunDefinition.MeleeAttack> attacks = new ArrayList<>();
        if (object.has("attacks") && object.get("attacks").isJsonArray()) {
            int index = 0;
            for (JsonElement element : object.getAsJsonArray("attacks")) {
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException("melee.combos." + key + ".attacks[" + index + "] must be an object");
                }
                JsonObject attack = element.getAsJsonObject();
                String animation = GunJsonValues.requiredString(attack, "animation");
                int durationMs = GunJsonValues.integer(attack, "duration_ms", 650, 1, 60_000);
                // Each bound depends on the attack's own duration, so commit <= chain open <=
                // duration always holds; with defaults an attack lasts 650 ms, commits at 190 ms
                // and opens the chain at 650 ms, which are stored as 0.65, 0.19 and 0.65 seconds.
                int commitMs = GunJsonValues.integer(attack, "commit_ms", 190, 0, durationMs);
                int chainOpenMs = GunJsonValues.integer(attack, "chain_open_ms", durationMs, commitMs, durationMs);
                attacks.add(new GunDefinition.MeleeAttack(
                    animation,
                    durationMs / 1000f,
                    commitMs / 1000f,
                    chainOpenMs / 1000f,
                    GunJsonValues.decimal(attack, "damage_multiplier", 1.0f, 0.0f, 100.0f),
                    GunJsonValues.decimal(attack, "range_multiplier", 1.0f, 0.01f, 16.0f),
                    GunJsonValues.decimal(attack, "angle_multiplier", 1.0f, 0.01f, 16.0f),
                    GunJsonValues.decimal(attack, "knockback_multiplier", 1.0f, 0.0f, 16.0f)));
                // index is used only to name the failing element in error messages.
                index++;
            }
        }
        if (attacks.isEmpty()) {
            throw new IllegalArgumentException("melee.combos." + key + ".attacks cannot be empty");
        }
        target.put(actionId, new GunDefinition.MeleeCombo(mode, resetMs, attacks));
    }

}
