/*
 * Loads the three crafting clips and the bone rest pivots from the workbench model's JSON once, at
 * class initialization, and gives each bone's position and rotation for a job type at a given
 * time. Keyframes are converted as they load, kept in time-sorted maps and sampled by linear
 * interpolation. time turns a job's age into a clip timestamp that fits a whole number of loops
 * into the job.
 */
package com.selrinia.gwo.workbench;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.world.phys.Vec3;

/** Samples the native Bedrock animations exported from the workbench model. */
public final class WorkbenchAnimations {
    public record Pose(Vec3 position, Vec3 rotation) {
        public static final Pose IDLE = new Pose(Vec3.ZERO, Vec3.ZERO);
    }

    private record Track(NavigableMap<Double, Vec3> positions, NavigableMap<Double, Vec3> rotations) {
    }

    private record Clip(double length, Map<String, Track> bones) {
    }

    private static final Map<String, Clip> CLIPS = load();
    private static final Map<String, Vec3> PIVOTS = pivots();

    /**
     * Negates x for both channels and y for rotations only; positions are scaled by 0.0625, one
     * sixteenth, while rotation degrees keep their scale.
     */
    private static Vec3 vector(JsonArray array, boolean rotationDegrees) {
        return new Vec3(-array.get(0).getAsDouble(), (rotationDegrees ? -1 : 1) * array.get(1).getAsDouble(),
                        array.get(2).getAsDouble())
                .scale(rotationDegrees ? 1 : 0.0625);
    }

    /**
     * Keyframe times arrive as strings and are parsed to doubles so the TreeMap orders them
     * numerically; a bone without the channel gets an empty map, which samples as zero.
     */
    private static NavigableMap<Double, Vec3> keys(JsonObject bone, String channel) {
        TreeMap<Double, Vec3> out = new TreeMap<>();
        if (bone.has(channel)) {
            for (Map.Entry<String, JsonElement> entry : bone.getAsJsonObject(channel).entrySet()) {
                out.put(Double.parseDouble(entry.getKey()), vector(entry.getValue().getAsJsonArray(), channel.equals("rotation")));
            }
        }
        return Collections.unmodifiableNavigableMap(out);
    }

    /**
     * Each of the three types needs its clip and a bones object; if one is missing, a null lookup
     * throws while the class initializes.
     */
    private static Map<String, Clip> load() {
        Map<String, Clip> out = new HashMap<>();
        JsonObject animations = WorkbenchModel.read("gwo_gunsmith_workbench.animation.json")
                .getAsJsonObject("animations");
        for (String type : List.of("ammo", "firearm", "attachment")) {
            JsonObject animation = animations.getAsJsonObject("animation.gwo_gunsmith_workbench.craft_" + type);
            Map<String, Track> bones = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : animation.getAsJsonObject("bones").entrySet()) {
                JsonObject bone = entry.getValue().getAsJsonObject();
                bones.put(entry.getKey(), new Track(keys(bone, "position"), keys(bone, "rotation")));
            }
            out.put(type, new Clip(animation.get("animation_length").getAsDouble(), Map.copyOf(bones)));
        }
        return Map.copyOf(out);
    }

    private static Map<String, Vec3> pivots() {
        Map<String, Vec3> out = new HashMap<>();
        for (JsonElement element : WorkbenchModel.read("gwo_gunsmith_workbench.geo.json")
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            out.put(bone.get("name").getAsString(), vector(bone.getAsJsonArray("pivot"), false));
        }
        return Map.copyOf(out);
    }

    /**
     * Any other value, null included, falls back to ammo, so the result is a key of CLIPS.
     */
    public static String type(String id) {
        return "firearm".equals(id) ? "firearm" : "attachment".equals(id) ? "attachment" : "ammo";
    }

    public static double length(String id) {
        return CLIPS.get(type(id)).length();
    }

    /** Rest-pose pivot, converted from model pixels to blocks. */
    public static Vec3 pivot(String bone) {
        return PIVOTS.getOrDefault(bone, Vec3.ZERO);
    }

    /**
     * Before the first key it returns the first value and after the last key the last value; in
     * between it interpolates. Example: keys 0 → (0,0,0) and 1 → (0,1,0) give (0,0.25,0) at time
     * 0.25.
     */
    private static Vec3 sample(NavigableMap<Double, Vec3> keys, double time) {
        if (keys.isEmpty()) {
            return Vec3.ZERO;
        }
        Map.Entry<Double, Vec3> floor = keys.floorEntry(time);
        Map.Entry<Double, Vec3> ceiling = keys.ceilingEntry(time);
        if (floor == null) {
            return keys.firstEntry().getValue();
        }
        if (ceiling == null || floor.getKey().equals(ceiling.getKey())) {
            return floor.getValue();
        }
        return floor.getValue().lerp(ceiling.getValue(), (time - floor.getKey()) / (ceiling.getKey() - floor.getKey()));
    }

    /**
     * Must stay declared after CLIPS, because static initializers run in textual order and
     * idlePoses reads it.
     */
    private static final Map<String, Map<String, Pose>> IDLE_POSES = idlePoses();

    private static Map<String, Map<String, Pose>> idlePoses() {
        Map<String, Map<String, Pose>> result = new HashMap<>();
        CLIPS.forEach((name, clip) -> {
            Map<String, Pose> poses = new HashMap<>();
            clip.bones().forEach((bone, track) -> poses.put(bone, new Pose(
                    sample(track.positions(), 0), sample(track.rotations(), 0))));
            result.put(name, Map.copyOf(poses));
        });
        return Map.copyOf(result);
    }

    public static Pose pose(String id, String bone, double seconds) {
        // Time zero is answered from the precomputed table instead of sampling.
        if (seconds == 0) {
            return IDLE_POSES.get(type(id)).getOrDefault(bone, Pose.IDLE);
        }
        Clip clip = CLIPS.get(type(id));
        Track track = clip.bones().get(bone);
        if (track == null) {
            return Pose.IDLE;
        }
        // Negative times clamp to the start, and the modulo wraps longer times into the clip, so
        // 3.0 seconds on a 2-second clip samples at 1.0.
        double time = Math.max(0, seconds) % clip.length();
        return new Pose(sample(track.positions(), time), sample(track.rotations(), time));
    }

    /** Real seconds, converted to a loop-stable animation timestamp. */
    public static double time(String id, double age, int recipeTicks) {
        // Job length in seconds at 20 ticks per second, at least one tick. The clip plays
        // round(real / length) times, at least once. Example: 100 ticks is 5 s, and a 2 s clip
        // gives round(2.5) = 3 loops. An age of 2.5 then gives 0.5 × 3 × 2 = 3.0, which pose wraps
        // to 1.0.
        double real = Math.max(1, recipeTicks) / 20.0;
        double length = length(id);
        return Math.clamp(age / real, 0, 1) * Math.max(1, Math.round(real / length)) * length;
    }
}
