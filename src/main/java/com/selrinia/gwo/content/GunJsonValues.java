package com.selrinia.gwo.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/**
 * Shared typed readers for weapon definition JSON. Ranges are inclusive and also apply to the
 * fallback, so an out-of-range default fails even when the key is missing.
 */
final class GunJsonValues {
    private GunJsonValues() {}

    /** A missing key or a non-object value gives an empty object, never null. */
    static JsonObject object(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonObject()
                ? json.getAsJsonObject(key) : new JsonObject();
    }

    static String string(JsonObject json, String key, String fallback) {
        // A JSON null, array or object gives the fallback, as a missing key does.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    /** A blank value, or a blank fallback, becomes null. */
    static String stringOrNull(JsonObject json, String key, String fallback) {
        String value = string(json, key, fallback);
        return value == null || value.isBlank() ? null : value;
    }

    static String requiredString(JsonObject json, String key) {
        String value = string(json, key, null);
        if (value == null || value.isBlank()) throw new IllegalArgumentException(key + " is required");
        return value;
    }

    static int integer(JsonObject json, String key, int fallback, int min, int max) {
        // A string that is not a number throws NumberFormatException here, before the range check.
        int value = json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /** NaN and infinities are refused, since a comparison against NaN is always false. */
    static float decimal(JsonObject json, String key, float fallback, float min, float max) {
        // A string such as "NaN" parses to NaN here and is then refused by the check below.
        float value = json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsFloat() : fallback;
        if (!Float.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    static boolean booleanValue(JsonObject json, String key, boolean fallback) {
        // Gson reads a non-boolean primitive as Boolean.parseBoolean of its text, so "yes" or 1
        // gives false rather than failing.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsBoolean() : fallback;
    }

    /** Null when the key is missing or its value is no valid id, as AmmoDefinition reads ids. */
    static ResourceLocation resource(JsonObject json, String key) {
        String value = stringOrNull(json, key, null);
        // The value is trimmed, so " gwo:smoke " parses. An invalid id gives null rather than
        // throwing.
        return value == null ? null : ResourceLocation.tryParse(value.trim());
    }

    /** The valid ids of a list; entries that are no valid id are skipped. */
    static List<ResourceLocation> resourceList(JsonObject json, String key) {
        List<ResourceLocation> values = new ArrayList<>();
        for (String value : stringList(json, key, List.of())) {
            ResourceLocation id = ResourceLocation.tryParse(value.trim());
            if (id != null) values.add(id);
        }
        // The copy is immutable.
        return List.copyOf(values);
    }

    /** Accepts an array of strings or a single string. */
    static List<String> stringList(JsonObject json, String key, List<String> fallback) {
        if (!json.has(key)) return fallback;
        JsonElement element = json.get(key);
        // A single string, or a single number or boolean as its text, becomes a one-element list.
        if (element.isJsonPrimitive()) return List.of(element.getAsString());
        if (!element.isJsonArray()) throw new IllegalArgumentException(key + " must be a list of strings");
        List<String> values = new ArrayList<>();
        // A nested array, object or null entry throws here rather than being skipped.
        for (JsonElement entry : element.getAsJsonArray()) values.add(entry.getAsString());
        return List.copyOf(values);
    }

    /** Accepts [x, y, z] or {x, y, z}; a missing axis of the object form takes the fallback's. */
    static float[] vector(JsonObject json, String key, float[] fallback) {
        // The fallback array itself is returned, not a copy, so callers get the same array.
        if (!json.has(key)) return fallback;
        JsonElement element = json.get(key);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (array.size() != 3) throw new IllegalArgumentException(key + " must contain exactly 3 numbers");
            return new float[] {array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
        }
        if (element.isJsonObject()) {
            // The object form reads fallback[0..2], so it needs a fallback of at least three
            // entries. The array form never reads it.
            JsonObject object = element.getAsJsonObject();
            return new float[] {
                decimal(object, "x", fallback[0], -Float.MAX_VALUE, Float.MAX_VALUE),
                decimal(object, "y", fallback[1], -Float.MAX_VALUE, Float.MAX_VALUE),
                decimal(object, "z", fallback[2], -Float.MAX_VALUE, Float.MAX_VALUE)};
        }
        throw new IllegalArgumentException(key + " must be either [x, y, z] or {x, y, z}");
    }

    /** A name-to-number object in file order; empty when the key is missing. */
    static Map<String, Float> floatMap(JsonObject json, String key) {
        Map<String, Float> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object(json, key).entrySet()) {
            // A string that is not a number throws NumberFormatException. A nested object or array
            // throws too.
            float value = entry.getValue().getAsFloat();
            if (!Float.isFinite(value)) throw new IllegalArgumentException(key + "." + entry.getKey() + " must be finite");
            values.put(entry.getKey(), value);
        }
        return Collections.unmodifiableMap(values);
    }

    /** #RRGGBB (fully opaque) or #AARRGGBB; null when the key is missing. */
    static Integer packedColorOrNull(JsonObject json, String key) {
        // A JSON null, array or object counts as missing, as does an absent key.
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) return null;
        String value = json.get(key).getAsString().trim();
        if (value.startsWith("#")) value = value.substring(1);
        try {
            // Six digits get full alpha, so "#FF8000" gives 0xFFFF8000.
            if (value.length() == 6) return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            // Eight digits can exceed the int range, such as "FF000000", so they are parsed as a
            // long and cut to 32 bits, giving 0xFF000000.
            if (value.length() == 8) return (int) Long.parseLong(value, 16);
        } catch (NumberFormatException ignored) {
        }
        // Any other length or non-hex digit reaches this line, including a value that was only
        // "#".
        throw new IllegalArgumentException(key + " must be #RRGGBB or #AARRGGBB");
    }
}
