/*
 * Turns a gun's animation JSON into immutable settings: animation channels, pose-graph layers,
 * timed animation commands and fire-animation staging. parse reads the four sections one after
 * another and bundles them into Settings. parseEventActions is a separate entry point that reuses
 * the same command-list parser. Frame-based keys are turned into seconds with the given frame
 * rate, which is treated as at least 1. Numeric keys are range-checked by integer and decimal,
 * which throw IllegalArgumentException naming the key, so one bad value aborts the whole parse
 * instead of yielding partial settings.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrinia.gwo.client.runtime.PoseReferenceSpace;
import com.selrinia.gwo.client.runtime.PoseWeightCurve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GunAnimationDefinitionParser {
    private GunAnimationDefinitionParser() {}

    /**
     * Each helper reads its own top-level key from json. An exception in any of them propagates
     * out, so no Settings is built for malformed input.
     */
    static Settings parse(JsonObject json, float animationFps) {
        return new Settings(
                animationController(json, animationFps),
                poseGraphSettings(json),
                animationCommands(json, animationFps),
                fireAnimationSettings(json, animationFps)
        );
    }

    /**
     * Unlike animationCommands, a key's value may be a single string or object as well as an
     * array. Keys whose value yields no commands are left out of the map entirely instead of
     * mapping to an empty list.
     */
    static Map<String, List<GunDefinition.AnimationCommand>> parseEventActions(JsonObject json, float animationFps) {
        JsonObject object = GunJsonValues.object(json, "event_actions");
        Map<String, List<GunDefinition.AnimationCommand>> commands = new HashMap<>();
        object.entrySet().forEach(entry -> {
            List<GunDefinition.AnimationCommand> values = parseAnimationCommandList(entry.getValue(), animationFps);
            if (!values.isEmpty()) {
                commands.put(entry.getKey(), values);
            }
        });
        return Map.copyOf(commands);
    }

    private static GunDefinition.AnimationController animationController(JsonObject json, float animationFps) {
        JsonObject object = GunJsonValues.object(json, "animation_controller");
        JsonObject channelsObject = GunJsonValues.object(object, "channels");
        Map<String, GunDefinition.AnimationChannel> channels = new HashMap<>();
        // Channel entries that are not JSON objects are skipped silently rather than rejected.
        channelsObject.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject channel = entry.getValue().getAsJsonObject();
            String name = entry.getKey();
            // Any of the legacy send_packet_* keys is a hard error rather than being ignored, so
            // stale content fails at load with a message naming the replacement key
            // mechanics.action_commit_ms.<channel>.
            if (channel.has("send_packet_frame") || channel.has("send_packet_time") || channel.has("send_packet_progress")) {
                throw new IllegalArgumentException(
                        "animation_controller.channels." + name
                                + " uses removed send_packet_* timing; move mechanical commit timing to "
                                + "mechanics.action_commit_ms." + name
                );
            }
            // The blend is passed to PoseReferenceSpace.require only when non-blank. An absent or
            // blank blend is stored as the empty string.
            String channelBlend = GunJsonValues.string(channel, "blend", "");
            if (!channelBlend.isBlank()) {
                com.selrinia.gwo.client.runtime.PoseReferenceSpace.require(channelBlend, "animation_controller channel " + name);
            }
            // The clip defaults to the channel's own name. sample_frame takes precedence over
            // sample_time when both are present. clip_end_time defaults to -1, which is also the
            // lowest value the range check allows.
            channels.put(name, new GunDefinition.AnimationChannel(
                    GunJsonValues.string(channel, "clip", name),
                    GunJsonValues.string(channel, "layer", "action"),
                    decimal(channel, "fade_in", 0.0F, 0.0F, 30.0F),
                    decimal(channel, "fade_out", 0.0F, 0.0F, 30.0F),
                    GunJsonValues.booleanValue(channel, "loop", false),
                    GunJsonValues.stringList(channel, "bone_mask", List.of()),
                    GunJsonValues.booleanValue(channel, "lock_fire", false),
                    durationSeconds(channel, animationFps),
                    decimal(channel, "speed", 1.0F, 0.001F, 100.0F),
                    GunJsonValues.booleanValue(channel, "keep_last_frame", false),
                    channel.has("sample_frame") ? frameToSeconds(integer(channel, "sample_frame", 0, 0, 100000), animationFps) : decimal(channel, "sample_time", 0.0F, 0.0F, 3600.0F),
                    stringMap(channel, "state_conditions"),
                    GunJsonValues.booleanValue(channel, "suppress_aim_additive", false),
                    GunJsonValues.booleanValue(channel, "suppress_empty_additive", false),
                    decimal(channel, "clip_start_time", 0.0F, 0.0F, 3600.0F),
                    decimal(channel, "clip_end_time", -1.0F, -1.0F, 3600.0F),
                    GunJsonValues.string(channel, "next_state", ""),
                    channelBlend,
                    GunJsonValues.string(channel, "follow_source_bone", ""),
                    GunJsonValues.stringList(channel, "follow_target_bones", List.of()),
                    GunJsonValues.booleanValue(channel, "preserve_ammo_pose", false),
                    GunJsonValues.string(channel, "recoil_arm_mode", "auto")
            ));
        });
        return new GunDefinition.AnimationController(Map.copyOf(channels));
    }

    /**
     * duration_frame wins over duration when present. For example, 30 frames at 20 fps gives 1.5
     * seconds, and an fps below 1 is divided as 1.
     */
    private static float durationSeconds(JsonObject channel, float animationFps) {
        if (channel.has("duration_frame")) {
            return integer(channel, "duration_frame", 0, 0, 100000) / Math.max(1.0F, animationFps);
        }
        return decimal(channel, "duration", 0.0F, 0.0F, 3600.0F);
    }

    private static Map<String, List<GunDefinition.AnimationCommand>> animationCommands(JsonObject json, float animationFps) {
        JsonObject object = GunJsonValues.object(json, "animation_commands");
        Map<String, List<GunDefinition.AnimationCommand>> commands = new HashMap<>();
        // Non-array values are skipped, unlike event_actions, which also accepts a single command.
        // An array whose elements all parse to nothing is still stored, as an empty list.
        object.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonArray()) {
                return;
            }
            commands.put(entry.getKey(), parseAnimationCommandList(entry.getValue(), animationFps));
        });
        return Map.copyOf(commands);
    }

    /**
     * Null yields an empty list. An array has each element parsed, with null results dropped. Any
     * other element is parsed as one command, giving a list of zero or one.
     */
    private static List<GunDefinition.AnimationCommand> parseAnimationCommandList(JsonElement element, float animationFps) {
        List<GunDefinition.AnimationCommand> values = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return List.of();
        }
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(value -> {
                GunDefinition.AnimationCommand command = parseAnimationCommand(value, animationFps);
                if (command != null) {
                    values.add(command);
                }
            });
            return List.copyOf(values);
        }
        GunDefinition.AnimationCommand command = parseAnimationCommand(element, animationFps);
        return command == null ? List.of() : List.of(command);
    }

    private static GunDefinition.AnimationCommand parseAnimationCommand(JsonElement element, float animationFps) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A bare string or number is treated as command text at time 0. Arrays and other
        // non-object elements return null, and callers drop them.
        if (element.isJsonPrimitive()) {
            return parseCommandString(0.0F, element.getAsString());
        }
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject command = element.getAsJsonObject();
        // frame takes precedence over time. For example, frame 12 at 24 fps gives 0.5 seconds.
        float time = command.has("frame")
                ? frameToSeconds(integer(command, "frame", 0, 0, 100000), animationFps)
                : decimal(command, "time", 0.0F, 0.0F, 3600.0F);
        // A "command" string replaces every structured field. Only the time computed above is kept
        // from the object.
        String raw = GunJsonValues.stringOrNull(command, "command", null);
        if (raw != null) {
            return parseCommandString(time, raw);
        }
        // raw is always null at this point, because a non-null raw has already returned through
        // parseCommandString.
        return new GunDefinition.AnimationCommand(
                time,
                GunJsonValues.string(command, "type", "none"),
                GunJsonValues.stringList(command, "args", List.of()),
                GunJsonValues.stringOrNull(command, "bone", null),
                GunJsonValues.resource(command, "sound"),
                GunJsonValues.stringOrNull(command, "left_holder_bone", null),
                GunJsonValues.stringOrNull(command, "right_holder_bone", null),
                decimal(command, "blend_ticks", 4.0F, 0.0F, 200.0F),
                decimal(command, "duration", 0.0F, 0.0F, 3600.0F),
                raw
        );
    }

    /**
     * A layer may name a layer_profiles entry as its base. An unknown or non-object profile is an
     * error, and if no layers parse at all, two built-in layers are used.
     */
    private static GunDefinition.PoseGraphSettings poseGraphSettings(JsonObject json) {
        JsonObject object = GunJsonValues.object(json, "pose_graph");
        JsonObject profilesObject = GunJsonValues.object(object, "layer_profiles");
        JsonObject layersObject = GunJsonValues.object(object, "layers");
        Map<String, GunDefinition.PoseGraphLayer> parsedLayers = new HashMap<>();
        layersObject.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject authoredLayer = entry.getValue().getAsJsonObject();
            String name = entry.getKey();
            // Working on a deep copy keeps the merge below from changing the source JSON tree.
            JsonObject layer = authoredLayer.deepCopy();
            String profileName = GunJsonValues.string(authoredLayer, "profile", "");
            if (!profileName.isBlank()) {
                if (!profilesObject.has(profileName) || !profilesObject.get(profileName).isJsonObject()) {
                    throw new IllegalArgumentException(
                            "pose_graph.layers." + name + ".profile references unknown layer_profiles entry '"
                                    + profileName + "'"
                    );
                }
                // The profile is the base, and each authored key except "profile" overwrites it.
                // For example, a profile with priority 50 and an authored priority of 80 gives 80.
                layer = profilesObject.getAsJsonObject(profileName).deepCopy();
                for (Map.Entry<String, JsonElement> value : authoredLayer.entrySet()) {
                    if (!"profile".equals(value.getKey())) {
                        layer.add(value.getKey(), value.getValue().deepCopy());
                    }
                }
            }
            // Validation runs on the merged layer, so a blend or weight_curve inherited from a
            // profile is checked the same way as an authored one.
            String blend = GunJsonValues.string(layer, "blend", "override");
            com.selrinia.gwo.client.runtime.PoseReferenceSpace.require(blend, "pose_graph layer " + name);
            String weightCurve = GunJsonValues.string(layer, "weight_curve", "smoothstep");
            com.selrinia.gwo.client.runtime.PoseWeightCurve.require(weightCurve, "pose_graph layer " + name);
            // channel defaults to the layer name and priority must lie in -10000..10000.
            // action_progress_weight needs at least four integers; otherwise it falls back to {0,
            // 0, 1000, 1000}, and any extra entries are ignored.
            parsedLayers.put(name, new GunDefinition.PoseGraphLayer(
                            GunJsonValues.string(layer, "channel", name),
                            GunJsonValues.stringList(layer, "channels", List.of()),
                            blend,
                            integer(layer, "priority", 0, -10000, 10000),
                            GunJsonValues.booleanValue(layer, "enabled", true),
                            GunJsonValues.stringList(layer, "bone_mask", List.of()),
                            GunJsonValues.stringList(layer, "exclude_bone_mask", List.of()),
                            stringMap(layer, "conditions"),
                            intVector(layer, "action_progress_weight", new int[]{0, 0, 1000, 1000}, 4),
                            weightCurve
                    ));
        });
        Map<String, GunDefinition.PoseGraphLayer> layers = Map.copyOf(parsedLayers);
        // The fallback applies whenever nothing parsed, including when every layers entry was a
        // non-object. It gives an override "action" layer at priority 100 covering four action
        // channels, and an additive "recoil" layer at 200.
        if (layers.isEmpty()) {
            layers = Map.of(
                    "action", new GunDefinition.PoseGraphLayer(
                            "action",
                            List.of("reload", "hand_action", "action", "inspect"),
                            "override",
                            100,
                            true,
                            List.of(),
                            List.of(),
                            Map.of(),
                            new int[]{0, 0, 1000, 1000}
                    ),
                    "recoil", new GunDefinition.PoseGraphLayer(
                            "recoil",
                            List.of("recoil"),
                            "additive",
                            200,
                            true,
                            List.of(),
                            List.of(),
                            Map.of(),
                            new int[]{0, 0, 1000, 1000}
                    )
            );
        }
        // default_blend goes through the same reference-space check as the per-layer blends.
        String defaultBlend = GunJsonValues.string(object, "default_blend", "override");
        com.selrinia.gwo.client.runtime.PoseReferenceSpace.require(defaultBlend, "pose_graph.default_blend");
        return new GunDefinition.PoseGraphSettings(
                GunJsonValues.string(object, "base_clip", "idle"),
                defaultBlend,
                layers
        );
    }

    private static GunDefinition.FireAnimationSettings fireAnimationSettings(JsonObject json, float animationFps) {
        JsonObject object = GunJsonValues.object(json, "fire_animation");
        String mode = GunJsonValues.string(object, "mode", "single_clip_staged");
        // fps defaults to animationFps but must still fall in 1..240, so an out-of-range
        // animationFps with no fps key throws here.
        float fps = decimal(object, "fps", animationFps, 1.0F, 240.0F);
        // Each vector is a [start, end] pair that frameVector requires to be in 0..100000 and
        // non-decreasing. Ordering between the three pairs is not checked.
        int[] preFrames = frameVector(object, "pre_frames", new int[]{0, 1}, 2);
        int[] fireFrames = frameVector(object, "fire_frames", new int[]{1, 4}, 2);
        int[] postFrames = frameVector(object, "post_frames", new int[]{4, 7}, 2);
        // fire_frame defaults to the start of fire_frames, which is 1 with the built-in defaults.
        int fireFrame = integer(object, "fire_frame", fireFrames[0], 0, 100000);
        // The three trailing seconds are the pre end, the fire frame and the post start. With the
        // defaults at 30 fps, these give about 0.033, 0.033 and 0.133 seconds.
        return new GunDefinition.FireAnimationSettings(
                mode,
                GunJsonValues.string(object, "clip", "fire"),
                fps,
                preFrames[0],
                preFrames[1],
                fireFrames[0],
                fireFrames[1],
                postFrames[0],
                postFrames[1],
                fireFrame,
                frameToSeconds(preFrames[1], fps),
                frameToSeconds(fireFrame, fps),
                frameToSeconds(postFrames[0], fps)
        );
    }

    /**
     * Parses text of the form type(arg, arg). For example, "play(a, ,b);" gives type "play" and
     * args [a, b]. Every semicolon is removed, including any inside the parentheses. The first '('
     * and last ')' are used, so nested parentheses stay inside the argument text. Without a
     * matching pair, the whole trimmed text becomes the type with no args. The unmodified raw text
     * is kept on the command.
     */
    private static GunDefinition.AnimationCommand parseCommandString(float time, String raw) {
        String command = raw == null ? "" : raw.replace(";", "").trim();
        List<String> args = List.of();
        int left = command.indexOf('(');
        int right = command.lastIndexOf(')');
        String type = command;
        if (left >= 0 && right > left) {
            type = command.substring(0, left).trim();
            String inside = command.substring(left + 1, right).trim();
            if (!inside.isBlank()) {
                List<String> parsed = new ArrayList<>();
                for (String value : inside.split(",")) {
                    String trimmed = value.trim();
                    if (!trimmed.isBlank()) {
                        parsed.add(trimmed);
                    }
                }
                args = List.copyOf(parsed);
            }
        }
        // The blend_ticks value 4 and duration 0 match the defaults used for structured command
        // objects.
        return new GunDefinition.AnimationCommand(time, type, args, null, null, null, null, 4.0F, 0.0F, raw);
    }

    /**
     * An absent key uses the fallback, and the fallback is range-checked too. A present
     * non-numeric value makes Gson's getAsInt throw instead of falling back.
     */
    private static int integer(JsonObject json, String key, int fallback, int min, int max) {
        int value = json.has(key) ? json.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Same contract as integer, but with floats. For example, fade_in 45 exceeds its maximum of 30
     * and throws.
     */
    private static float decimal(JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Only primitive values are kept, converted with getAsString, so true becomes "true" and 2
     * becomes "2". Nested objects and arrays are dropped.
     */
    private static Map<String, String> stringMap(JsonObject json, String key) {
        JsonObject object = GunJsonValues.object(json, key);
        Map<String, String> values = new HashMap<>();
        object.entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive()) {
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
        });
        return Map.copyOf(values);
    }

    /**
     * When the key is absent, not an array, or shorter than expectedSize, the fallback array
     * instance itself is returned, not a copy. Only the first expectedSize elements are read.
     */
    private static int[] intVector(JsonObject json, String key, int[] fallback, int expectedSize) {
        if (!json.has(key) || !json.get(key).isJsonArray()) {
            return fallback;
        }
        JsonArray array = json.getAsJsonArray(key);
        if (array.size() < expectedSize) {
            return fallback;
        }
        int[] result = new int[expectedSize];
        for (int i = 0; i < expectedSize; i++) {
            result[i] = array.get(i).getAsInt();
        }
        return result;
    }

    /**
     * For example, [4, 2] fails the ordering check, while [3, 3] passes because equal neighbours
     * are allowed.
     */
    private static int[] frameVector(JsonObject json, String key, int[] fallback, int expectedSize) {
        int[] result = intVector(json, key, fallback, expectedSize);
        for (int i = 0; i < result.length; i++) {
            if (result[i] < 0 || result[i] > 100000) {
                throw new IllegalArgumentException(key + " frame positions must be between 0 and 100000");
            }
            if (i > 0 && result[i] < result[i - 1]) {
                throw new IllegalArgumentException(key + " frame positions must be ordered");
            }
        }
        return result;
    }

    /**
     * Negative frames clamp to 0 and fps below 1 counts as 1, so the result is never negative.
     */
    private static float frameToSeconds(int frame, float fps) {
        return Math.max(0, frame) / Math.max(1.0F, fps);
    }

    /**
     * Holds the four parsed sections returned by parse, in the order they were read.
     */
    record Settings(
            GunDefinition.AnimationController controller,
            GunDefinition.PoseGraphSettings poseGraph,
            Map<String, List<GunDefinition.AnimationCommand>> commands,
            GunDefinition.FireAnimationSettings fireAnimation
    ) {
    }
}
