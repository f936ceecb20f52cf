/*
 * Turns the effect sections of a gun's JSON definition into GunDefinition settings records for
 * sound events, ejected shells and links, muzzle flash and smoke, and bullet tracers. Each entry
 * point reads its own section through GunJsonValues and supplies a default and an allowed range
 * for each value. The link effect reuses shellEffectSettings for its motion by wrapping its JSON
 * under a shell_effect key. muzzleEffectSettings builds its visuals through muzzleVisualSettings,
 * which gathers the flash layers, light and distance tiers. Lists and maps are copied into
 * unmodifiable collections before they are stored.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

final class GunEffectDefinitionParser {
    private GunEffectDefinitionParser() {
    }

    static GunDefinition.SoundEventSettings soundEventSettings(JsonObject root) {
        JsonObject events = GunJsonValues.object(root, "sound_events");
        Map<ResourceLocation, ResourceLocation> remote = new HashMap<>();
        // Both the keys and the values of remote_overrides are parsed as resource locations, so
        // each entry maps a sound id key to the id given as its value; an id that
        // ResourceLocation.parse rejects makes the whole call fail.
        GunJsonValues.object(events, "remote_overrides").entrySet().forEach(entry -> remote.put(ResourceLocation.parse(entry.getKey()), ResourceLocation.parse(entry.getValue().getAsString())));
        // Map.copyOf stores an unmodifiable snapshot of the overrides.
        return new GunDefinition.SoundEventSettings(GunJsonValues.resource(events, "fire"), GunJsonValues.resource(events, "fire_ads"), GunJsonValues.resource(events, "fire_auto"), GunJsonValues.resource(events, "fire_auto_ads"), GunJsonValues.resource(events, "fire_last"), GunJsonValues.resource(events, "fire_last_ads"), GunJsonValues.resource(events, "fire_interrupt"), GunJsonValues.resource(events, "dry_fire"), GunJsonValues.resource(events, "dry_fire_ads"), Map.copyOf(remote));
    }

    static GunDefinition.ShellEffectSettings shellEffectSettings(JsonObject root) {
        JsonObject shell = GunJsonValues.object(root, "shell_effect");
        // Shell ejection is on by default, and every number is read against its own range; for
        // example life_seconds defaults to 0.5 and may run from 0.05 to 30, and velocity defaults
        // to 6 along x.
        return new GunDefinition.ShellEffectSettings(GunJsonValues.booleanValue(shell, "enabled", true), GunJsonValues.booleanValue(shell, "eject_on_fire", true), GunJsonValues.stringOrNull(shell, "anchor_bone", null), GunJsonValues.decimal(shell, "life_seconds", 0.5F, 0.05F, 30.0F), GunJsonValues.vector(shell, "velocity", new float[]{6.0F, 0.0F, 0.0F}), GunJsonValues.decimal(shell, "gravity", 18.0F, 0.0F, 1000.0F), GunJsonValues.decimal(shell, "front", 15.0F, -360.0F, 360.0F), GunJsonValues.decimal(shell, "up", 25.0F, -360.0F, 360.0F), GunJsonValues.decimal(shell, "up_random_deg", 20.0F, 0.0F, 360.0F), GunJsonValues.decimal(shell, "front_random_deg", 5.0F, 0.0F, 360.0F), GunJsonValues.decimal(shell, "shell_velocity", 6.0F, 0.0F, 1000.0F), GunJsonValues.decimal(shell, "velocity_random", 0.2F, 0.0F, 10.0F), GunJsonValues.decimal(shell, "rotate_pitch_random_offset", 10.0F, 0.0F, 3600.0F), GunJsonValues.decimal(shell, "rotate_yaw_random_offset", 90.0F, 0.0F, 3600.0F), GunJsonValues.decimal(shell, "rotate_yaw_speed", 3600.0F, -10000.0F, 10000.0F), GunJsonValues.decimal(shell, "rotate_yaw_speed_random", 0.25F, 0.0F, 10.0F), GunJsonValues.decimal(shell, "rotate_pitch_speed", 360.0F, -10000.0F, 10000.0F), GunJsonValues.decimal(shell, "rotate_pitch_speed_random", 0.8F, 0.0F, 10.0F));
    }

    static GunDefinition.LinkEffectSettings linkEffectSettings(JsonObject root) {
        JsonObject link = GunJsonValues.object(root, "link_effect");
        // Returns null, meaning no link effect, when the section is empty or enabled is explicitly
        // false; past this point, missing required fields throw instead of falling back.
        if (link.entrySet().isEmpty() || !GunJsonValues.booleanValue(link, "enabled", true)) return null;
        String sourceBone = GunJsonValues.stringOrNull(link, "source_bone", null);
        // The ejected link reuses the gun's own model and material properties
        JsonObject modelJson = new JsonObject();
        // The gun's top-level material keys are deep-copied, so the built object shares no
        // elements with the gun JSON.
        for (String key : java.util.List.of("texture", "normal", "specular", "roughness", "metallic", "emissive", "specular_strength", "roughness_value", "metallic_value", "emissive_strength")) {
            if (root.has(key)) modelJson.add(key, root.get(key).deepCopy());
        }
        // The gun's gltf_model value is stored under the key model in the copy.
        if (root.has("gltf_model")) modelJson.add("model", root.get("gltf_model").deepCopy());
        JsonObject resources = new JsonObject();
        resources.add("appearance", modelJson);
        // AmmoDefinition.model takes a parent object and a key, so the copy is nested under
        // appearance to reuse that reader.
        AmmoDefinition.ModelSettings model = AmmoDefinition.model(resources, "appearance");
        // The link needs a renderable model, a non-blank source_bone and an anchor_bone;
        // anchor_bone is read again by shellEffectSettings and serves as the default
        // direction_anchor_bone.
        if (model == null || !model.renderable() || sourceBone == null || sourceBone.isBlank() || GunJsonValues.stringOrNull(link, "anchor_bone", null) == null) throw new IllegalArgumentException("link_effect requires source_bone, anchor_bone and a renderable gun model");
        // Motion settings share the shell effect format
        JsonObject wrapper = new JsonObject();
        // Wrapping the link object under shell_effect lets shellEffectSettings read its motion
        // keys with the same defaults and ranges as shells; the link object itself is added, not a
        // copy.
        wrapper.add("shell_effect", link);
        return new GunDefinition.LinkEffectSettings(shellEffectSettings(wrapper), model, GunJsonValues.vector(link, "translation", new float[]{0.0F, 0.0F, 0.0F}), sourceBone, GunJsonValues.stringOrNull(link, "direction_anchor_bone", GunJsonValues.stringOrNull(link, "anchor_bone", null)));
    }

    static GunDefinition.MuzzleEffectSettings muzzleEffectSettings(JsonObject root) {
        JsonObject muzzle = GunJsonValues.object(root, "muzzle_flash");
        JsonObject smoke = GunJsonValues.object(root, "muzzle_smoke");
        boolean flame = GunJsonValues.booleanValue(muzzle, "enabled", true);
        boolean smokeEnabled = GunJsonValues.booleanValue(smoke, "enabled", true);
        // Flame values come from muzzle_flash and smoke values from muzzle_smoke; the overall flag
        // is true when either one is enabled, and both default to enabled.
        return new GunDefinition.MuzzleEffectSettings(flame || smokeEnabled, flame, smokeEnabled, GunJsonValues.integer(muzzle, "flame_particles", 4, 0, 64), GunJsonValues.integer(smoke, "smoke_particles", 3, 0, 64), GunJsonValues.decimal(muzzle, "flame_speed", 0.075F, 0.0F, 10.0F), GunJsonValues.decimal(smoke, "smoke_speed", 0.028F, 0.0F, 10.0F), GunJsonValues.decimal(smoke, "spread", 0.018F, 0.0F, 10.0F), GunJsonValues.decimal(muzzle, "scale", 2.0F, 0.001F, 1000.0F), GunJsonValues.decimal(muzzle, "flame_scale", 1.0F, 0.001F, 1000.0F), GunJsonValues.decimal(smoke, "smoke_scale", 1.0F, 0.001F, 1000.0F), GunJsonValues.decimal(muzzle, "flame_alpha", 0.9F, 0.0F, 1.0F), GunJsonValues.decimal(smoke, "smoke_alpha", 1.0F, 0.0F, 1.0F), muzzleVisualSettings(muzzle, smoke));
    }

    /**
     * Collects sprite-sheet layouts, timing and smoke motion values, then the layered flash, the
     * light and the distance tiers, all from the two muzzle sections.
     */
    static GunDefinition.MuzzleVisualSettings muzzleVisualSettings(JsonObject muzzle, JsonObject smoke) {
        return new GunDefinition.MuzzleVisualSettings(GunJsonValues.resource(muzzle, "flame_front_texture"), GunJsonValues.resource(muzzle, "flame_side_texture"), GunJsonValues.integer(muzzle, "flame_columns", 4, 1, 64), GunJsonValues.integer(muzzle, "flame_rows", 2, 1, 64), GunJsonValues.integer(muzzle, "flame_frames", 8, 1, 4096), GunJsonValues.decimal(muzzle, "flame_fps", 160.0F, 1.0F, 1000.0F), GunJsonValues.integer(muzzle, "flame_duration_ms", 50, 1, 2000), GunJsonValues.decimal(muzzle, "flame_front_scale", 1.0F, 0.001F, 100.0F), GunJsonValues.decimal(muzzle, "flame_side_scale", 1.0F, 0.001F, 100.0F), GunJsonValues.resource(smoke, "smoke_puff_texture"), GunJsonValues.integer(smoke, "smoke_puff_columns", 4, 1, 64), GunJsonValues.integer(smoke, "smoke_puff_rows", 4, 1, 64), GunJsonValues.integer(smoke, "smoke_puff_frames", 16, 1, 4096), GunJsonValues.decimal(smoke, "smoke_puff_fps", 45.0F, 1.0F, 1000.0F), GunJsonValues.integer(smoke, "smoke_puff_duration_ms", 360, 1, 5000), GunJsonValues.resource(smoke, "smoke_sustained_texture"), GunJsonValues.integer(smoke, "smoke_sustained_columns", 8, 1, 64), GunJsonValues.integer(smoke, "smoke_sustained_rows", 8, 1, 64), GunJsonValues.integer(smoke, "smoke_sustained_frames", 64, 1, 4096), GunJsonValues.decimal(smoke, "smoke_sustained_fps", 75.0F, 1.0F, 1000.0F), GunJsonValues.integer(smoke, "smoke_sustained_duration_ms", 820, 1, 5000), GunJsonValues.decimal(smoke, "smoke_density_per_shot", 0.28F, 0.001F, 10.0F), GunJsonValues.decimal(smoke, "smoke_max_density", 1.0F, 0.001F, 10.0F), GunJsonValues.integer(smoke, "smoke_sustained_shots", 3, 1, 100), GunJsonValues.decimal(smoke, "smoke_render_scale", 3.5F, 0.001F, 100.0F), GunJsonValues.integer(smoke, "smoke_max_particles_first_person", 8, 1, 32), GunJsonValues.decimal(smoke, "smoke_drag", 2.8F, 0.0F, 20.0F), GunJsonValues.decimal(smoke, "smoke_buoyancy", 0.16F, 0.0F, 4.0F), muzzleFlashLayers(muzzle), muzzleFlashLight(muzzle), muzzleFlashLod(muzzle));
    }

    static java.util.List<GunDefinition.MuzzleFlashLayer> muzzleFlashLayers(JsonObject muzzle) {
        // A missing or non-array layers value yields an empty list, not an error.
        if (!muzzle.has("layers") || !muzzle.get("layers").isJsonArray()) return java.util.List.of();
        java.util.List<GunDefinition.MuzzleFlashLayer> layers = new java.util.ArrayList<>();
        // A one-element array acts as a counter the lambda can change. It advances only for layers
        // that are kept, so skipped elements leave no gaps in default names such as layer_0 and
        // layer_1.
        int[] index = {0};
        muzzle.getAsJsonArray("layers").forEach(element -> {
            if (!element.isJsonObject()) return;
            JsonObject layer = element.getAsJsonObject();
            ResourceLocation texture = GunJsonValues.resource(layer, "texture");
            GunDefinition.MuzzleFlashLayerType type = GunDefinition.MuzzleFlashLayerType.parse(GunJsonValues.string(layer, "type", "front"));
            // Only energy pulse layers may be drawn without a texture
            if (texture == null && type != GunDefinition.MuzzleFlashLayerType.ENERGY_PULSE) return;
            int ordinal = index[0]++;
            // Defaults depend on type: a front layer gets one plane, random roll and LOD tier 0,
            // while every other type gets two planes, no random roll and tier 1. A missing color
            // is stored as -1.
            layers.add(new GunDefinition.MuzzleFlashLayer(GunJsonValues.string(layer, "name", "layer_" + ordinal), type, texture, GunJsonValues.integer(layer, "columns", 1, 1, 64), GunJsonValues.integer(layer, "rows", 1, 1, 64), GunJsonValues.integer(layer, "frames", 1, 1, 4096), GunJsonValues.decimal(layer, "fps", 120.0F, 1.0F, 1000.0F), GunJsonValues.integer(layer, "start_ms", 0, 0, 2000), GunJsonValues.integer(layer, "duration_ms", 60, 1, 2000), GunJsonValues.decimal(layer, "width", 1.0F, 0.001F, 100.0F), GunJsonValues.decimal(layer, "length", 1.0F, 0.001F, 100.0F), GunJsonValues.decimal(layer, "offset", 0.0F, -100.0F, 100.0F), GunJsonValues.integer(layer, "planes", type == GunDefinition.MuzzleFlashLayerType.FRONT ? 1 : 2, 1, 6), GunJsonValues.booleanValue(layer, "random_roll", type == GunDefinition.MuzzleFlashLayerType.FRONT), GunJsonValues.booleanValue(layer, "frame_blend", true), GunJsonValues.booleanValue(layer, "random_frame", false), GunJsonValues.decimal(layer, "chance", 1.0F, 0.0F, 1.0F), GunJsonValues.decimal(layer, "alpha", 1.0F, 0.0F, 1.0F), GunJsonValues.integer(layer, "lod_tier", type == GunDefinition.MuzzleFlashLayerType.FRONT ? 0 : 1, 0, 2), GunJsonValues.packedColorOrNull(layer, "color") == null ? -1 : GunJsonValues.packedColorOrNull(layer, "color").intValue()));
        });
        // The returned list is unmodifiable.
        return java.util.List.copyOf(layers);
    }

    /**
     * The light defaults to intensity 2.5, radius 4.5 and a duration of 100 ms.
     */
    static GunDefinition.MuzzleFlashLight muzzleFlashLight(JsonObject muzzle) {
        JsonObject light = GunJsonValues.object(muzzle, "light");
        return new GunDefinition.MuzzleFlashLight(GunJsonValues.decimal(light, "intensity", 2.5F, 0.0F, 20.0F), GunJsonValues.decimal(light, "radius", 4.5F, 0.0F, 32.0F), GunJsonValues.integer(light, "duration_ms", 100, 1, 1000));
    }

    static GunDefinition.MuzzleFlashLod muzzleFlashLod(JsonObject muzzle) {
        JsonObject lod = GunJsonValues.object(muzzle, "lod");
        float full = GunJsonValues.decimal(lod, "full_distance", 12.0F, 0.0F, 256.0F);
        // Each tier's lower bound is the previous tier's distance, which keeps the three distances
        // non-decreasing; with full_distance 40, the default medium of 32 falls below the minimum
        // passed in.
        float medium = GunJsonValues.decimal(lod, "medium_distance", 32.0F, full, 512.0F);
        return new GunDefinition.MuzzleFlashLod(full, medium, GunJsonValues.decimal(lod, "max_distance", 64.0F, medium, 1024.0F));
    }

    static GunDefinition.TracerEffectSettings tracerEffectSettings(JsonObject root) {
        JsonObject tracer = GunJsonValues.object(root, "bullet_tracer");
        // The tracer color is passed on as read and may be null, unlike layer colors, which use
        // -1.
        return new GunDefinition.TracerEffectSettings(GunJsonValues.booleanValue(tracer, "enabled", true), GunJsonValues.decimal(tracer, "size_multiplier", 1.0F, 0.01F, 100.0F), GunJsonValues.decimal(tracer, "length_multiplier", 1.0F, 0.0F, 100.0F), GunJsonValues.packedColorOrNull(tracer, "color"));
    }

}
