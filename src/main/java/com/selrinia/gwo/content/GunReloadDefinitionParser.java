/*
 * Reads the reload sections of a gun's JSON definition into one immutable Settings record: the
 * bone names used during magazine swaps, timed reload phases for each state, animation commands
 * for each state and phase, and two PerRoundReloadSettings values. Frame counts become seconds or
 * milliseconds using the animationFps passed in. Every numeric field goes through integer or
 * decimal, which throw IllegalArgumentException when a value is out of range, so one bad number
 * fails the whole parse. Map entries of the wrong JSON shape are skipped instead. Both settings
 * values read the same "reload_system" object, and for type "tube_per_round" the cycle-action
 * value is the per-round configuration built a second time.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GunReloadDefinitionParser {
    private GunReloadDefinitionParser() {
    }

    /**
     * magazineSize matters only to the two settings values, where a tube reload must add up to it
     * exactly.
     */
    static Settings parse(JsonObject root, float animationFps, int magazineSize) {
        return new Settings(
                reloadBones(root),
                reloadPhases(root, animationFps),
                reloadPhaseRules(root),
                perRoundReloadSettings(root, animationFps, magazineSize),
                cycleActionSettings(root, animationFps, magazineSize));
    }

    private static GunDefinition.ReloadBones reloadBones(JsonObject root) {
        JsonObject value = GunJsonValues.object(root, "reload_bones");
        return new GunDefinition.ReloadBones(
                GunJsonValues.string(value, "magazine_in_gun", "magazine_in_gun"),
                GunJsonValues.string(value, "magazine_hand_old", "magazine_hand_old"),
                GunJsonValues.string(value, "magazine_hand_new", "magazine_hand_new"));
    }

    /**
     * Each key of "reload_phases" maps to an array of phase objects. A phase's time comes from
     * "frame" converted to seconds when that key is present; otherwise "time" is read directly in
     * seconds. For example, frame 30 at 24 fps gives 1.25 s, and a "time" beside a "frame" is
     * ignored.
     */
    private static Map<String, List<GunDefinition.ReloadPhase>> reloadPhases(JsonObject root, float animationFps) {
        JsonObject value = GunJsonValues.object(root, "reload_phases");
        Map<String, List<GunDefinition.ReloadPhase>> map = new HashMap<>();
        value.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonArray()) {
                return;
            }
            List<GunDefinition.ReloadPhase> phases = new ArrayList<>();
            entry.getValue().getAsJsonArray().forEach(element -> {
                if (!element.isJsonObject()) {
                    return;
                }
                JsonObject phase = element.getAsJsonObject();
                phases.add(new GunDefinition.ReloadPhase(
                        GunJsonValues.string(phase, "name", "start"),
                        phase.has("frame")
                                ? frameToSeconds(integer(phase, "frame", 0, 0, 100_000), animationFps)
                                : decimal(phase, "time", 0F, 0F, 3_600F)));
            });
            // Sorting lets consumers walk phases in time order; List.sort is stable, so phases
            // with equal times keep their file order.
            phases.sort(Comparator.comparingDouble(GunDefinition.ReloadPhase::time));
            map.put(entry.getKey(), List.copyOf(phases));
        });
        return Map.copyOf(map);
    }

    /**
     * Builds a two-level map from state name to phase name to the commands run in that phase,
     * skipping any value at either level that is not the expected object or array.
     */
    private static Map<String, Map<String, List<GunDefinition.AnimationCommand>>> reloadPhaseRules(JsonObject root) {
        JsonObject value = GunJsonValues.object(root, "reload_phase_rules");
        Map<String, Map<String, List<GunDefinition.AnimationCommand>>> states = new HashMap<>();
        value.entrySet().forEach(stateEntry -> {
            if (!stateEntry.getValue().isJsonObject()) {
                return;
            }
            Map<String, List<GunDefinition.AnimationCommand>> phases = new HashMap<>();
            stateEntry.getValue().getAsJsonObject().entrySet().forEach(phaseEntry -> {
                if (!phaseEntry.getValue().isJsonArray()) {
                    return;
                }
                List<GunDefinition.AnimationCommand> commands = new ArrayList<>();
                phaseEntry.getValue().getAsJsonArray().forEach(element -> {
                    if (!element.isJsonObject()) {
                        return;
                    }
                    JsonObject command = element.getAsJsonObject();
                    // blend_ticks defaults to 4 and is limited to 0..200, duration to 0..3600. The
                    // leading 0F and trailing null are the same for every command built here.
                    commands.add(new GunDefinition.AnimationCommand(
                            0F,
                            GunJsonValues.string(command, "type", "none"),
                            GunJsonValues.stringList(command, "args", List.of()),
                            GunJsonValues.stringOrNull(command, "bone", null),
                            GunJsonValues.resource(command, "sound"),
                            GunJsonValues.stringOrNull(command, "left_holder_bone", null),
                            GunJsonValues.stringOrNull(command, "right_holder_bone", null),
                            decimal(command, "blend_ticks", 4F, 0F, 200F),
                            decimal(command, "duration", 0F, 0F, 3_600F),
                            null));
                });
                phases.put(phaseEntry.getKey(), List.copyOf(commands));
            });
            states.put(stateEntry.getKey(), Map.copyOf(phases));
        });
        return Map.copyOf(states);
    }

    private static GunDefinition.PerRoundReloadSettings perRoundReloadSettings(JsonObject root, float animationFps, int magazineSize) {
        JsonObject settings = GunJsonValues.object(root, "reload_system");
        // The type is trimmed and lower-cased, so " Tube_Per_Round " matches; every other type,
        // including the default "magazine", gives the disabled settings.
        String type = GunJsonValues.string(settings, "type", "magazine").trim().toLowerCase(Locale.ROOT);
        if (!"tube_per_round".equals(type)) {
            return GunDefinition.PerRoundReloadSettings.disabled();
        }
        int chamberCapacity = integer(settings, "chamber_capacity", 1, 0, 16);
        // The default fills the magazine apart from the chamber, with a floor of 1: magazineSize 7
        // and chamber 1 give a tube of 6.
        int defaultTubeCapacity = Math.max(1, magazineSize - chamberCapacity);
        int tubeCapacity = integer(settings, "tube_capacity", defaultTubeCapacity, 1, 1000);
        // The sum is checked even for values taken from defaults: magazineSize 1 with the default
        // chamber 1 gives tube 1 by the floor, 1 + 1 = 2, and the parse throws.
        if (tubeCapacity + chamberCapacity != magazineSize) {
            throw new IllegalArgumentException("reload_system tube_capacity + chamber_capacity must equal magazine_size");
        }

        JsonObject clips = GunJsonValues.object(settings, "clips");
        JsonObject events = GunJsonValues.object(settings, "events");
        JsonObject lengths = GunJsonValues.object(settings, "frame_lengths");

        Map<String, String> clipNames = new HashMap<>();
        // Each required clip key gets its name from "clips", falling back to a fixed animation
        // name; a key missing from the switch falls back to the key itself.
        for (String key : GunDefinition.PerRoundReloadSettings.REQUIRED_CLIPS) {
            String fallback = switch (key) {
                case "start" -> "reload_start";
                case "insert" -> "reload_loop";
                case "end" -> "reload_end";
                case "end_rechamber" -> "reload_end_rechamber";
                case "empty_chamber_start" -> "reload_empty_chamber_start";
                case "empty_start" -> "reload_empty_start";
                case "empty_chamber_end" -> "reload_empty_chamber_end";
                case "rechamber" -> "fire_rechamber";
                default -> key;
            };
            clipNames.put(key, GunJsonValues.string(clips, key, fallback));
        }

        // Frame lengths have a minimum of 1, so no clip can have zero length.
        Map<String, Integer> clipLengths = new HashMap<>();
        clipLengths.put("start", integer(lengths, "start", 27, 1, 100_000));
        clipLengths.put("insert", integer(lengths, "insert", 22, 1, 100_000));
        clipLengths.put("end", integer(lengths, "end", 19, 1, 100_000));
        clipLengths.put("end_rechamber", integer(lengths, "end_rechamber", 32, 1, 100_000));
        clipLengths.put("empty_chamber_start", integer(lengths, "empty_chamber_start", 53, 1, 100_000));
        clipLengths.put("empty_start", integer(lengths, "empty_start", 27, 1, 100_000));
        clipLengths.put("empty_chamber_end", integer(lengths, "empty_chamber_end", 16, 1, 100_000));
        clipLengths.put("rechamber", integer(lengths, "rechamber", 21, 1, 100_000));

        // The three start commit frames default to insert_commit_frame, so setting that one value
        // moves all four unless each is overridden.
        int insertCommitFrame = integer(events, "insert_commit_frame", 14, 0, 100_000);
        int startCommitFrame = integer(events, "start_commit_frame", insertCommitFrame, 0, 100_000);
        int emptyChamberStartCommitFrame = integer(events, "empty_chamber_start_commit_frame", insertCommitFrame, 0, 100_000);
        int emptyStartCommitFrame = integer(events, "empty_start_commit_frame", insertCommitFrame, 0, 100_000);
        int rechamberEjectFrame = integer(events, "rechamber_eject_frame", 2, 0, 100_000);
        int rechamberCommitFrame = integer(events, "rechamber_commit_frame", 10, 0, 100_000);
        // Each event is passed both as a frame and in milliseconds; at 20 fps insert commit frame
        // 14 becomes 0.7 s, which is 700 ms. The shell pose clip defaults to a name built from the
        // tube capacity, such as "shell_additive_6".
        return new GunDefinition.PerRoundReloadSettings(
                true,
                tubeCapacity,
                chamberCapacity,
                Map.copyOf(clipNames),
                Map.copyOf(clipLengths),
                animationFps,
                integer(settings, "rechamber_delay_ms", 0, 0, 100_000),
                integer(events, "insert_sound_frame", 10, 0, 100_000),
                insertCommitFrame,
                startCommitFrame,
                emptyChamberStartCommitFrame,
                emptyStartCommitFrame,
                rechamberEjectFrame,
                rechamberCommitFrame,
                frameToMilliseconds(insertCommitFrame, animationFps),
                frameToMilliseconds(startCommitFrame, animationFps),
                frameToMilliseconds(emptyChamberStartCommitFrame, animationFps),
                frameToMilliseconds(emptyStartCommitFrame, animationFps),
                frameToMilliseconds(rechamberEjectFrame, animationFps),
                frameToMilliseconds(rechamberCommitFrame, animationFps),
                GunJsonValues.string(settings, "shell_pose_clip", "shell_additive_" + tubeCapacity));
    }

    /**
     * Describes the rechamber cycle played after a shot for guns that do not load round by round,
     * reusing the per-round settings type with only the rechamber fields filled.
     */
    private static GunDefinition.PerRoundReloadSettings cycleActionSettings(
            JsonObject root,
            float animationFps,
            int magazineSize) {
        JsonObject reloadSystem = GunJsonValues.object(root, "reload_system");
        String type = GunJsonValues.string(reloadSystem, "type", "magazine")
                .trim()
                .toLowerCase(Locale.ROOT);
        // A tube reload already carries its own rechamber data, so the per-round settings are
        // returned again here.
        if ("tube_per_round".equals(type)) {
            return perRoundReloadSettings(root, animationFps, magazineSize);
        }
        JsonObject cycle = GunJsonValues.object(reloadSystem, "cycle_after_shot");
        if (!GunJsonValues.booleanValue(cycle, "enabled", false)) {
            return GunDefinition.PerRoundReloadSettings.disabled();
        }
        JsonObject events = GunJsonValues.object(cycle, "events");
        // commit_frame defaults to the clip's frame length, so without events the round commits at
        // the end of the clip.
        int frameLength = integer(cycle, "frame_length", 1, 1, 100_000);
        int ejectFrame = integer(events, "eject_frame", 0, 0, 100_000);
        int commitFrame = integer(events, "commit_frame", frameLength, 0, 100_000);
        // Times can be given directly in milliseconds; otherwise they are derived from the frames,
        // e.g. commit frame 12 at 24 fps rounds to 500 ms. The derived default is range-checked
        // like an explicit value.
        int ejectMs = integer(events, "eject_ms", Math.max(0, Math.round(ejectFrame * 1000F / animationFps)), 0, 100_000);
        int commitMs = integer(events, "commit_ms", Math.max(0, Math.round(commitFrame * 1000F / animationFps)), 0, 100_000);
        // Capacities are 0, the only clip is "rechamber", and the fields for tube loading are 0 or
        // an empty string.
        return new GunDefinition.PerRoundReloadSettings(
                true,
                0,
                0,
                Map.of("rechamber", GunJsonValues.string(cycle, "clip", "fire_rechamber")),
                Map.of("rechamber", frameLength),
                animationFps,
                integer(cycle, "delay_ms", 0, 0, 100_000),
                0,
                0,
                0,
                0,
                0,
                ejectFrame,
                commitFrame,
                0,
                0,
                0,
                0,
                ejectMs,
                commitMs,
                "");
    }

    /**
     * The fallback is range-checked too, so a default outside min..max throws just as a bad JSON
     * value does; the message names the key and both bounds.
     */
    private static int integer(JsonObject object, String key, int fallback, int min, int max) {
        int value = object.has(key) ? object.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    private static float decimal(JsonObject object, String key, float fallback, float min, float max) {
        float value = object.has(key) ? object.get(key).getAsFloat() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Negative frames count as 0 and fps below 1 counts as 1, so the division never uses zero or a
     * negative rate.
     */
    private static float frameToSeconds(int frame, float fps) {
        return Math.max(0, frame) / Math.max(1F, fps);
    }

    /**
     * Rounds to the nearest millisecond; frame 1 at 60 fps is 16.67 ms and becomes 17.
     */
    private static int frameToMilliseconds(int frame, float animationFps) {
        return Math.max(0, Math.round(frameToSeconds(frame, animationFps) * 1000F));
    }

    /**
     * Immutable result of parse, holding each section produced by the methods above.
     */
    record Settings(
            GunDefinition.ReloadBones bones,
            Map<String, List<GunDefinition.ReloadPhase>> phases,
            Map<String, Map<String, List<GunDefinition.AnimationCommand>>> phaseRules,
            GunDefinition.PerRoundReloadSettings perRound,
            GunDefinition.PerRoundReloadSettings cycleAction) {
    }
}
