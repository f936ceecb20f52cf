/*
 * Reads the aim reference and canted aim blocks of a gun definition into one Settings record, and
 * passes per-module optic mode parsing on to the module state parser. The canted aim numbers go
 * through private readers that return a fallback for a missing key and throw
 * IllegalArgumentException naming the key when a value breaks its rule.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GunOpticsDefinitionParser {
    private GunOpticsDefinitionParser() {}

    static Settings parse(JsonObject json) {
        return new Settings(aimReferenceSettings(json), cantedAimSettings(json));
    }

    static GunDefinition.OpticModes parseModuleModes(JsonObject module) {
        return GunModuleStateParser.parseOpticModes(module);
    }

    private static GunDefinition.AimReferenceSettings aimReferenceSettings(JsonObject json) {
        JsonObject object = GunJsonValues.object(json, "aim_reference");
        return new GunDefinition.AimReferenceSettings(
            GunJsonValues.booleanValue(object, "enabled", true),
            GunJsonValues.string(object, "align_node", "tag_align_gun"),
            GunJsonValues.string(object, "focus_node", "tag_weapon_focus"));
    }

    private static GunDefinition.CantedAimSettings cantedAimSettings(JsonObject json) {
        JsonObject object = GunJsonValues.object(json, "canted_aim");
        // Canted aim is off by default, with pose and pivot both on tag_ads and a rotation
        // fallback of {-42, 0, 0}.
        return new GunDefinition.CantedAimSettings(
            GunJsonValues.booleanValue(object, "enabled", false),
            GunJsonValues.string(object, "pose_node", "tag_ads"),
            GunJsonValues.string(object, "pivot_node", "tag_ads"),
            vector(object, "translation", new float[] {0.0f, 0.0f, 0.0f}),
            vector(object, "rotation", new float[] {-42.0f, 0.0f, 0.0f}),
            decimal(object, "response", 18.0f, 0.1f, 100.0f),
            decimal(object, "damping", 1.0f, 0.05f, 4.0f),
            decimal(object, "fov_multiplier", 1.0f, 0.1f, 4.0f));
    }

    /**
     * A present value must convert with getAsFloat and lie within min..max inclusive; for example,
     * response 0.05 fails against 0.1..100.
     */
    private static float decimal(JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    // Accepts either a three-element array or an object with x, y and z fields
    private static float[] vector(JsonObject json, String key, float[] fallback) {
        if (!json.has(key)) {
            return fallback;
        }
        JsonElement element = json.get(key);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // Arrays must have exactly three elements, and array entries are not range-checked.
            if (array.size() != 3) {
                throw new IllegalArgumentException(key + " must contain exactly 3 numbers");
            }
            return new float[] {
                array.get(0).getAsFloat(),
                array.get(1).getAsFloat(),
                array.get(2).getAsFloat()
            };
        }
        // The object form fills missing axes from the fallback, so rotation {y: 5} becomes {-42,
        // 5, 0} for canted aim.
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            return new float[] {
                decimal(object, "x", fallback[0], -Float.MAX_VALUE, Float.MAX_VALUE),
                decimal(object, "y", fallback[1], -Float.MAX_VALUE, Float.MAX_VALUE),
                decimal(object, "z", fallback[2], -Float.MAX_VALUE, Float.MAX_VALUE)
            };
        }
        throw new IllegalArgumentException(key + " must be either [x, y, z] or {x, y, z}");
    }

    /**
     * Groups both settings so that parse can return them from a single call.
     */
    record Settings(GunDefinition.AimReferenceSettings aimReference, GunDefinition.CantedAimSettings cantedAim) {}
}
