/*
 * Parses one ammunition JSON object into an immutable record tree: a top-level AmmoDefinition with
 * nested ballistic, tracer and per-part model settings. Small readers fetch each key with a
 * default and a range check. Missing keys fall back to their defaults, while out-of-range,
 * non-finite or malformed values throw IllegalArgumentException naming the key. A missing or
 * non-object section becomes an empty object, so every nested field then takes its default.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record AmmoDefinition(ResourceLocation id, Component displayName,
                             ResourceLocation family,
                             int modelData, int maxStackSize, int roundsPerItem, float damageMultiplier,
                             float velocityMultiplier, float rangeMultiplier, float inaccuracyMultiplier,
                             float armorPenetration, BallisticModifiers ballistics, TracerSettings tracer,
                             String inspectionModule, VisualModels models) {
    public static AmmoDefinition fromJson(ResourceLocation id, JsonObject json) {
        if (id == null) {
            throw new IllegalArgumentException("ammo id is required");
        }
        // The display name defaults to the id string and is used only as fallback text for the
        // translation key built below.
        String displayName = string(json, "display_name", id.toString());
        // An absent or unparseable family makes the ammo its own family.
        ResourceLocation family = resource(json, "family", id);
        return new AmmoDefinition(
                id,
                Component.translatableWithFallback("item." + id.getNamespace() + "." + id.getPath(), displayName),
                family,
                integer(json, "icon_model_data", 0, 0, Integer.MAX_VALUE),
                integer(json, "max_stack_size", 64, 1, 64),
                integer(json, "rounds_per_item", 1, 1, 1024),
                decimal(json, "damage_multiplier", 1.0F, 0.01F, 100.0F),
                decimal(json, "velocity_multiplier", 1.0F, 0.01F, 100.0F),
                decimal(json, "range_multiplier", 1.0F, 0.01F, 100.0F),
                decimal(json, "inaccuracy_multiplier", 1.0F, 0.01F, 100.0F),
                decimal(json, "armor_penetration", 0.0F, 0.0F, 1.0F),
                ballisticModifiers(json),
                tracerSettings(json),
                string(json, "inspection_module", "").trim(),
                visualModels(json));
    }

    public record VisualModels(ModelSettings cartridge, ModelSettings casing, ModelSettings projectile) {
        /**
         * Shorthand for content without a projectile model; that part is left null.
         */
        public VisualModels(ModelSettings cartridge, ModelSettings casing) {
            this(cartridge, casing, null);
        }
    }

    private static BallisticModifiers ballisticModifiers(JsonObject json) {
        // An absent ballistics section gives all defaults: multipliers of 1.0 and zero entity
        // hits.
        JsonObject object = object(json, "ballistics");
        return new BallisticModifiers(
                decimal(object, "gravity_multiplier", 1.0F, 0.0F, 100.0F),
                decimal(object, "drag_multiplier", 1.0F, 0.0F, 100.0F),
                decimal(object, "water_drag_multiplier", 1.0F, 0.0F, 100.0F),
                decimal(object, "headshot_multiplier", 1.0F, 0.0F, 20.0F),
                integer(object, "max_entity_hits", 0, 0, 16),
                decimal(object, "speed_retention_multiplier", 1.0F, 0.01F, 10.0F),
                decimal(object, "damage_retention_multiplier", 1.0F, 0.01F, 10.0F));
    }

    private static TracerSettings tracerSettings(JsonObject json) {
        JsonObject object = object(json, "tracer");
        return new TracerSettings(
                integer(object, "count_interval", 0, -1, 127),
                packedColor(object, "color", 0xFFFFEBA0),
                decimal(object, "size_multiplier", 1.0F, 0.01F, 100.0F),
                decimal(object, "length_multiplier", 1.0F, 0.0F, 100.0F));
    }

    private static VisualModels visualModels(JsonObject json) {
        JsonObject models = object(json, "models");
        return new VisualModels(model(models, "cartridge"), model(models, "casing"), model(models, "projectile"));
    }

    private static JsonObject object(JsonObject json, String key) {
        // A null parent, an absent key and a non-object value all give a fresh empty object, so
        // callers never need a null check.
        return json != null && json.has(key) && json.get(key).isJsonObject()
                ? json.getAsJsonObject(key) : new JsonObject();
    }

    public record ModelSettings(ResourceLocation model, ResourceLocation texture,
                         ResourceLocation normal, ResourceLocation specular, ResourceLocation roughness,
                         ResourceLocation metallic, ResourceLocation emissive, float specularStrength,
                         float roughnessValue, float metallicValue, float emissiveStrength, float scale) {
        /**
         * A part is drawable only with both a model and a texture; the extra maps and strengths
         * are optional.
         */
        public boolean renderable() {
            return model != null && texture != null;
        }
    }

    public record BallisticModifiers(float gravityMultiplier, float dragMultiplier,
                                     float waterDragMultiplier, float headshotMultiplier, int maxEntityHits,
                                     float speedRetentionMultiplier, float damageRetentionMultiplier) {
    }

    public record TracerSettings(int countInterval, int color, float sizeMultiplier, float lengthMultiplier) {
    }

    static ModelSettings model(JsonObject parent, String key) {
        JsonObject json = object(parent, key);
        ResourceLocation model = resource(json, "model", null);
        ResourceLocation texture = resource(json, "texture", null);
        // Returns null only when the section is missing or empty; a section with other keys but no
        // model or texture still yields settings whose renderable() is false.
        if (model == null && texture == null && json.entrySet().isEmpty()) {
            return null;
        }
        return new ModelSettings(model, texture,
                resource(json, "normal", null),
                resource(json, "specular", null),
                resource(json, "roughness", null),
                resource(json, "metallic", null),
                resource(json, "emissive", null),
                decimal(json, "specular_strength", 0.35F, 0.0F, 16.0F),
                decimal(json, "roughness_value", 0.45F, 0.02F, 1.0F),
                decimal(json, "metallic_value", 0.8F, 0.0F, 1.0F),
                decimal(json, "emissive_strength", 0.0F, 0.0F, 16.0F),
                decimal(json, "scale", 1.0F, 0.001F, 1000.0F));
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
    }

    private static ResourceLocation resource(JsonObject json, String key, ResourceLocation fallback) {
        // tryParse returns null for an invalid id, which then falls to the fallback, so a typo is
        // ignored rather than rejected.
        ResourceLocation value = json.has(key) && json.get(key).isJsonPrimitive()
                ? ResourceLocation.tryParse(json.get(key).getAsString()) : null;
        return value == null ? fallback : value;
    }

    private static int integer(JsonObject json, String key, int fallback, int min, int max) {
        // The bounds also apply to the fallback, so every default passed in must lie inside its
        // own range.
        int value = json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    private static float decimal(JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsFloat() : fallback;
        // isFinite is needed because NaN fails every comparison and would pass the range test
        // alone; it also rejects infinities.
        if (!Float.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    private static int packedColor(JsonObject json, String key, int fallback) {
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            return fallback;
        }
        String value = json.get(key).getAsString().trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            if (value.length() == 6) {
                // Six hex digits are forced opaque: "#336699" becomes 0xFF336699.
                return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            }
            if (value.length() == 8) {
                // Eight digits are parsed as a long because values such as 80FF0000 exceed the int
                // range; the cast keeps the bit pattern, giving the int 0x80FF0000.
                return (int) Long.parseLong(value, 16);
            }
        } catch (NumberFormatException ignored) {
        }
        // Reached for any other length and for non-hex text, including an empty string after the
        // "#" is stripped.
        throw new IllegalArgumentException(key + " must be #RRGGBB or #AARRGGBB");
    }
}
