/*
 * Reads the ammo, ballistics and inaccuracy sections of a gun's JSON into the three settings
 * records bundled by Settings. Every numeric field goes through integer or decimal. These
 * substitute a fixed default when the key is absent and throw IllegalArgumentException when a
 * present value falls outside its range, so bad content fails the whole definition instead of
 * being clamped.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Parses the ammo, ballistics and inaccuracy blocks of a
 * {@link GunDefinition}.
 */
final class GunAmmoDefinitionParser {
    private GunAmmoDefinitionParser() {
    }

    static Settings parse(JsonObject json) {
        return new Settings(ammoSettings(json), ballisticSettings(json), inaccuracySettings(json));
    }

    private static GunDefinition.AmmoSettings ammoSettings(JsonObject json) {
        JsonObject object = GunJsonValues.object(json, "ammo");
        ResourceLocation defaultAmmo = GunJsonValues.resource(object, "default");
        List<ResourceLocation> accepted = GunJsonValues.resourceList(object, "accepted");
        List<ResourceLocation> acceptedFamilies = GunJsonValues.resourceList(object, "accepted_families");
        // The default ammo is always accepted, placed first.
        if (defaultAmmo != null && !accepted.contains(defaultAmmo)) {
            List<ResourceLocation> expanded = new ArrayList<>(accepted);
            expanded.addFirst(defaultAmmo);
            accepted = List.copyOf(expanded);
        }
        return new GunDefinition.AmmoSettings(defaultAmmo, accepted, acceptedFamilies);
    }

    private static GunDefinition.BallisticSettings ballisticSettings(JsonObject json) {
        JsonObject ballistics = GunJsonValues.object(json, "ballistics");
        JsonObject penetration = GunJsonValues.object(ballistics, "penetration");
        JsonObject body = GunJsonValues.object(ballistics, "body_damage");
        // Starting at -1 lets the first curve point sit at distance 0.
        float previousCurveDistance = -1.0F;
        List<GunDefinition.DamageCurvePoint> damageCurve = new ArrayList<>();
        // A missing or non-array damage_curve is ignored, and non-object entries inside it are
        // skipped.
        if (ballistics.has("damage_curve") && ballistics.get("damage_curve").isJsonArray()) {
            for (JsonElement element : ballistics.getAsJsonArray("damage_curve")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject point = element.getAsJsonObject();
                float distance = decimal(point, "distance", 0.0F, 0.0F, 4096.0F);
                // Distances 0, 20, 20 fail on the third point, because equal distances are
                // rejected as well as decreasing ones.
                if (distance <= previousCurveDistance) {
                    throw new IllegalArgumentException("ballistics.damage_curve distances must be strictly increasing");
                }
                Map<String, Float> locations = new HashMap<>();
                JsonObject locationObject = GunJsonValues.object(point, "location_multipliers");
                // Only these five body locations are read. Other keys are ignored, and absent ones
                // are left out of the map rather than set to 1.
                for (String key : List.of("head", "chest", "abdomen", "arms", "legs")) {
                    if (locationObject.has(key)) {
                        locations.put(key, decimal(locationObject, key, 1.0F, 0.0F, 100.0F));
                    }
                }
                damageCurve.add(new GunDefinition.DamageCurvePoint(distance,
                        decimal(point, "multiplier", 1.0F, 0.0F, 100.0F), locations));
                previousCurveDistance = distance;
            }
        }
        // Without usable points, the curve is a single point at distance 0 with multiplier 1.
        if (damageCurve.isEmpty()) {
            damageCurve = List.of(new GunDefinition.DamageCurvePoint(0.0F, 1.0F));
        } else {
            // Copied so that the stored curve cannot be changed through the working list.
            damageCurve = List.copyOf(damageCurve);
        }
        // Every default shown lies inside its range, so only values actually present can trigger a
        // range error.
        return new GunDefinition.BallisticSettings(
                decimal(ballistics, "muzzle_velocity", 500.0F, 1.0F, 4000.0F),
                decimal(ballistics, "gravity", 9.8F, 0.0F, 200.0F),
                decimal(ballistics, "drag", 0.015F, 0.0F, 100.0F),
                decimal(ballistics, "water_drag", 0.6F, 0.0F, 100.0F),
                decimal(ballistics, "life_seconds", 2.5F, 0.05F, 60.0F),
                decimal(ballistics, "hitbox_inflation", 0.12F, 0.0F, 1.0F),
                decimal(ballistics, "headshot_multiplier", 1.5F, 1.0F, 20.0F),
                decimal(ballistics, "headshot_height_fraction", 0.25F, 0.01F, 0.75F),
                new GunDefinition.BodyDamageSettings(
                        decimal(body, "chest", 1.0F, 0.0F, 20.0F),
                        decimal(body, "abdomen", 0.9F, 0.0F, 20.0F),
                        decimal(body, "arms", 0.75F, 0.0F, 20.0F),
                        decimal(body, "legs", 0.7F, 0.0F, 20.0F)
                ),
                damageCurve,
                new GunDefinition.EntityPenetrationSettings(
                        integer(penetration, "max_entity_hits", 1, 1, 16),
                        decimal(penetration, "speed_retention", 0.72F, 0.01F, 1.0F),
                        decimal(penetration, "damage_retention", 0.70F, 0.01F, 1.0F)
                )
        );
    }

    private static GunDefinition.InaccuracySettings inaccuracySettings(JsonObject json) {
        JsonObject inaccuracy = GunJsonValues.object(json, "inaccuracy");
        // Defaults run from 5.75 for move down to 0.15 for aim, and each value is limited to 0
        // through 100.
        return new GunDefinition.InaccuracySettings(
                decimal(inaccuracy, "stand", 5.0F, 0.0F, 100.0F),
                decimal(inaccuracy, "move", 5.75F, 0.0F, 100.0F),
                decimal(inaccuracy, "sneak", 3.5F, 0.0F, 100.0F),
                decimal(inaccuracy, "lie", 2.5F, 0.0F, 100.0F),
                decimal(inaccuracy, "aim", 0.150F, 0.0F, 100.0F)
        );
    }

    private static int integer(JsonObject json, String key, int fallback,
                               int min, int max) {
        // An out-of-range value throws with only the bare key in the message, for example
        // "max_entity_hits must be between 1 and 16".
        int value = json.has(key) ? json.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between "
                    + min + " and " + max);
        }
        return value;
    }

    private static float decimal(JsonObject json, String key, float fallback,
                                 float min, float max) {
        // Messages name only the key, so a range error on chest may come from body_damage or from
        // a curve point's location multipliers.
        float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between "
                    + min + " and " + max);
        }
        return value;
    }

    /** Grouped parse results. */
    record Settings(GunDefinition.AmmoSettings ammo,
                    GunDefinition.BallisticSettings ballistics,
                    GunDefinition.InaccuracySettings inaccuracy) {
    }
}
