/*
 * Holds camera presets for the refit preview: a transition time, plus raw JSON overrides keyed by
 * slot name and by module. parse checks each override at load time. resolve builds a slot's camera
 * by starting from a built-in preset for the slot and weapon category, then layering the slot
 * override and then the module override on top.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Data-driven camera presets for the refit preview. */
public record RefitCameraSettings(int transitionMs, Map<String, JsonObject> parts, Map<String, JsonObject> modules) {
    public static final RefitCameraSettings DEFAULT = new RefitCameraSettings(200, Map.of(), Map.of());

    public RefitCameraSettings {
        // Deep copies plus Map.copyOf detach the record from the caller's JSON and make the maps
        // unmodifiable; a null value fails.
        parts = copy(parts); modules = copy(modules);
    }

    private static Map<String, JsonObject> copy(Map<String, JsonObject> input) {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        input.forEach((key, value) -> result.put(key, value.deepCopy()));
        return Map.copyOf(result);
    }

    public static RefitCameraSettings parse(JsonObject display) {
        if (!display.has("preview_camera")) return DEFAULT;
        JsonObject json = display.getAsJsonObject("preview_camera");
        int duration = json.has("transition_ms") ? json.get("transition_ms").getAsInt() : 200;
        if (duration < 0 || duration > 2_000) throw new IllegalArgumentException("transition_ms must be 0..2000");
        return new RefitCameraSettings(duration, entries(json, "parts"), entries(json, "modules"));
    }

    private static Map<String, JsonObject> entries(JsonObject json, String key) {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        if (json.has(key)) json.getAsJsonObject(key).entrySet().forEach(entry -> {
            // Validate each preset at load time.
            JsonObject preset = entry.getValue().getAsJsonObject();
            // The overlay result is discarded; the call only makes a bad zoom, rotation or offset
            // throw now instead of inside resolve. The raw JSON is kept because it is later
            // layered over a slot-specific base rather than DEFAULT.
            Preset.DEFAULT.overlay(preset);
            result.put(entry.getKey(), preset);
        });
        return result;
    }

    /**
     * Later layers win field by field. For example, slot "stock" in category "pistol" starts at
     * pitch 8, yaw -38 and zoom 1.45 × 1.1 = 1.595; a parts.stock entry with zoom 2 then gives
     * zoom 2 while pitch and yaw stay.
     */
    public Preset resolve(String category, String slot, String module) {
        Preset preset = Preset.forSlot(category, slot);
        if (parts.containsKey(slot)) preset = preset.overlay(parts.get(slot));
        if (modules.containsKey(module)) preset = preset.overlay(modules.get(module));
        return preset;
    }

    public record Preset(String anchorNode, float pitch, float yaw, float roll, float zoom, float offsetX,
                         float offsetY, float offsetZ, boolean followNodeRotation) {
        static final Preset DEFAULT = new Preset("", 0F, 0F, 0F, 1.4F, 0F, 0F, 0F, false);
        /**
         * Unknown slots keep pitch 0, yaw 0 and zoom 1.4, and the category then scales zoom:
         * "magazine" on "sniper_rifle" gives 1.58 × 0.9 = 1.422. Anchor, roll and offsets always
         * start empty or zero.
         */
        static Preset forSlot(String category, String slot) {
            float pitch = 0F, yaw = 0F, zoom = 1.4F;
            switch (slot) {
                case "stock" -> { pitch = 8F; yaw = -38F; zoom = 1.45F; }
                case "barrel", "muzzle" -> { pitch = -4F; yaw = 35F; zoom = 1.45F; }
                case "magazine", "ammo" -> { pitch = 34F; zoom = 1.58F; }
                case "rear_grip" -> { pitch = 24F; yaw = -18F; zoom = 1.55F; }
                case "handguard", "underbarrel", "grip" -> { pitch = 20F; yaw = 25F; zoom = 1.5F; }
                case "sight" -> { pitch = -28F; zoom = 1.55F; }
                case "laser" -> zoom = 1.55F;
                case "cosmetic" -> { pitch = 10F; yaw = -25F; zoom = 1.7F; }
                default -> { }
            }
            if ("pistol".equals(category)) zoom *= 1.1F;
            if ("light_machine_gun".equals(category) || "sniper_rifle".equals(category)) zoom *= 0.9F;
            return new Preset("", pitch, yaw, 0F, zoom, 0F, 0F, 0F, false);
        }

        /**
         * Each field present in json replaces the current value and the others carry over;
         * rotation x, y and z map to pitch, yaw and roll. Zoom is range-checked even when it is
         * inherited.
         */
        Preset overlay(JsonObject json) {
            float[] rotation = vector(json, "rotation", new float[]{pitch, yaw, roll});
            float[] offset = vector(json, "offset", new float[]{offsetX, offsetY, offsetZ});
            float scale = json.has("zoom") ? number(json, "zoom", zoom) : zoom;
            if (scale < 0.1F || scale > 8F) throw new IllegalArgumentException("preview camera zoom must be 0.1..8");
            return new Preset(json.has("anchor_node") ? json.get("anchor_node").getAsString() : anchorNode,
                rotation[0], rotation[1], rotation[2], scale, offset[0], offset[1], offset[2],
                json.has("follow_node_rotation") ? json.get("follow_node_rotation").getAsBoolean() : followNodeRotation);
        }

        private static float number(JsonObject json, String key, float fallback) {
            float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
            if (!Float.isFinite(value)) throw new IllegalArgumentException("preview camera " + key + " must be finite");
            return value;
        }

        /**
         * The object form lets any of x, y or z be left out, keeping that component's fallback,
         * while the array form needs all three. Any other JSON type makes getAsJsonArray throw.
         */
        private static float[] vector(JsonObject json, String key, float[] fallback) {
            if (!json.has(key)) return fallback;
            JsonElement value = json.get(key);
            if (value.isJsonObject()) {
                JsonObject object = value.getAsJsonObject();
                return new float[]{number(object, "x", fallback[0]), number(object, "y", fallback[1]),
                    number(object, "z", fallback[2])};
            }
            JsonArray array = value.getAsJsonArray();
            if (array.size() != 3) throw new IllegalArgumentException("preview camera " + key + " requires 3 numbers");
            float[] result = new float[3];
            for (int i = 0; i < 3; i++) {
                result[i] = array.get(i).getAsFloat();
                if (!Float.isFinite(result[i])) throw new IllegalArgumentException("preview camera " + key + " must be finite");
            }
            return result;
        }
    }
}
