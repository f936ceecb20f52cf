/*
 * Flattens a gun definition's JSON into a map of string keys to string values, and separately
 * builds typed optic-mode definitions for sights that switch between a reflex mode and a magnified
 * mode. parse seeds the map from the raw "states" object. It then runs one reader per JSON block,
 * and each reader writes into the same mutable HashMap, so a later write replaces any earlier
 * value under the same key. Numbers are clamped into fixed ranges and written back with
 * Float.toString or Integer.toString, and arrays become comma-joined strings. Structural errors in
 * the optic block, or a sight.hybrid key, raise IllegalArgumentException instead of being clamped.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods. Each entry point takes the whole gun JSON object and returns an
 * immutable map or a record, and no state is kept between calls.
 */
final class GunModuleStateParser {
    /**
     * Whitelist of the keys an entry under sight.optic.modes may carry besides type and zoom;
     * parseOpticMode throws on any other key. The scope-prefixed keys are allowed in both the holo
     * and the scope mode. Many of these names match keys that parseSight copies from a plain sight
     * block.
     */
    private static final Set<String> OPTIC_MODE_FIELDS = Set.of(
            "reticle_node", "reticle_plane_node", "reticle_depth_node", "rear_lens_node", "lens_node",
            "lens_normal_node", "lens_ads_node", "lens_far_node", "lens_hide_node",
            "lens_ads_blend_start", "lens_ads_blend_end", "lens_specular_strength", "lens_roughness",
            "reticle_texture", "reticle_mesh_prefix", "reticle_scale", "reticle_virtual_depth",
            "reticle_fixed_screen_size", "reticle_emissive_strength", "reticle_glow_strength",
            "reticle_glow_scale", "parallax_strength", "reticle_stabilization", "reticle_response",
            "reticle_edge_fade", "reticle_ads_threshold", "scope_optical_mesh_prefix", "scope_stencil_node",
            "scope_relief_node", "scope_reflection_node", "scope_front_lens_node", "scope_rear_lens_node",
            "scope_reflection_texture", "scope_reflection_alpha", "scope_reflection_grazing_strength",
            "scope_eye_relief_strength", "scope_eye_relief_start", "scope_eye_box_scale",
            "scope_blackout_alpha", "scope_ads_blend_start", "scope_ads_blend_end",
            "scope_reticle_fade_start", "scope_reticle_fade_end", "scope_reticle_rotation_follow",
            "scope_reticle_focal_plane", "scope_distortion", "scope_chromatic_aberration",
            "scope_edge_blur", "scope_edge_darkening", "scope_brightness", "scope_contrast",
            "scope_saturation", "scope_tint_red", "scope_tint_green", "scope_tint_blue",
            "scope_muzzle_flash_bloom");

    /**
     * Private, so the class is reachable only through its static methods.
     */
    private GunModuleStateParser() {
    }

    /**
     * Builds the flat state map. The result is an unmodifiable copy, so callers cannot add keys
     * after parsing.
     */
    static Map<String, String> parse(JsonObject json) {
        JsonObject states = GunJsonValues.object(json, "states");
        Map<String, String> values = new HashMap<>();
        // Only primitive entries are copied, and getAsString turns a number or boolean into text,
        // e.g. 3 becomes "3" and true becomes "true". Nested objects and arrays under "states" are
        // dropped without an error.
        states.entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive()) {
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
        });
        // The section readers run in this fixed order and share one map. A key computed by a
        // section, such as reticle_node from the sight block, therefore overrides the same key
        // given raw under "states". Between two sections that write the same key, the later one
        // wins.
        parseSight(json, values);
        parseLaser(json, values);
        parseMuzzleFlash(json, values);
        parseMuzzleSmoke(json, values);
        parseSoundEvents(json, values);
        parseAmmo(json, values);
        parseAmmoSlots(json, values);
        parseCharmPhysics(json, values);
        parsePlayerAvatar(json, values);
        // Map.copyOf freezes the result.
        return Map.copyOf(values);
    }

    /**
     * Writes nothing when the player_avatar block has no entries. Otherwise enabled and
     * name_emissive are always written, both defaulting to true. The name, uuid, node lists and
     * scale are written only when their keys are present.
     */
    private static void parsePlayerAvatar(JsonObject json, Map<String, String> states) {
        JsonObject avatar = GunJsonValues.object(json, "player_avatar");
        if (avatar.entrySet().isEmpty()) {
            return;
        }
        states.put("player_avatar_enabled", Boolean.toString(booleanValue(avatar, "enabled", true)));
        copyString(avatar, states, "player_name", "player_avatar_name");
        copyString(avatar, states, "player_uuid", "player_avatar_uuid");
        copyStringArray(avatar, states, "head_nodes", "player_avatar_head_nodes");
        copyStringArray(avatar, states, "name_nodes", "player_avatar_name_nodes");
        // name_scale is clamped to 0.1..4.0, so 10 is stored as "4.0". A present but non-primitive
        // value falls back to "1.0".
        if (avatar.has("name_scale")) {
            states.put("player_avatar_name_scale",
                    Float.toString(decimal(avatar, "name_scale", 1.0f, 0.1f, 4.0f)));
        }
        states.put("player_avatar_name_emissive", Boolean.toString(booleanValue(avatar, "name_emissive", true)));
    }

    /**
     * Builds the two-mode optic definition from sight.optic, or returns null when that object has
     * no entries, so callers must treat null as a sight without mode switching. Checks run in this
     * order: both modes and the switch block are non-empty, default_mode is holo or scope, the
     * scope mode parses as magnified, and a flip layout has a non-blank flip bone.
     */
    static GunDefinition.OpticModes parseOpticModes(JsonObject json) {
        JsonObject sight = GunJsonValues.object(json, "sight");
        JsonObject optic = GunJsonValues.object(sight, "optic");
        if (optic.entrySet().isEmpty()) {
            return null;
        }
        JsonObject modes = GunJsonValues.object(optic, "modes");
        JsonObject holo = GunJsonValues.object(modes, "holo");
        JsonObject scope = GunJsonValues.object(modes, "scope");
        JsonObject switching = GunJsonValues.object(optic, "switch");
        if (holo.entrySet().isEmpty() || scope.entrySet().isEmpty()) {
            throw new IllegalArgumentException("sight.optic.modes must define complete holo and scope modes");
        }
        if (switching.entrySet().isEmpty()) {
            throw new IllegalArgumentException("sight.optic.switch is required");
        }
        // default_mode is trimmed and lower-cased before the check, so " Scope " is accepted and
        // stored as "scope". A missing value defaults to "holo".
        String defaultMode = stringValue(optic, "default_mode", "holo").trim().toLowerCase(Locale.ROOT);
        if (!"holo".equals(defaultMode) && !"scope".equals(defaultMode)) {
            throw new IllegalArgumentException("sight.optic.default_mode must be holo or scope");
        }
        // parseOpticMode validates each mode on its own. The holo mode may be of any type, but the
        // check below requires the scope mode to be MAGNIFIED.
        GunDefinition.OpticModeDefinition holoMode = parseOpticMode(holo, "holo");
        GunDefinition.OpticModeDefinition scopeMode = parseOpticMode(scope, "scope");
        if (scopeMode.type() != GunDefinition.OpticModeType.MAGNIFIED) {
            throw new IllegalArgumentException("sight.optic.modes.scope.type must be magnified");
        }
        // OpticLayout.parse receives the JSON path for its error text. The default "flip" means
        // the flip_bone check below applies unless another layout is named.
        GunDefinition.OpticLayout layout = GunDefinition.OpticLayout.parse(
                stringValue(switching, "layout", "flip"), "sight.optic.switch.layout");
        // flip_bone has a non-blank default, so the check fails only when the JSON gives a blank
        // string such as "" or "  " and the layout is flip.
        String flipBone = stringValue(switching, "flip_bone", "j_hybrid_scope");
        if (layout == GunDefinition.OpticLayout.FLIP && flipBone.isBlank()) {
            throw new IllegalArgumentException("sight.optic.switch.flip_bone is required for flip optics");
        }
        // Switch settings are clamped, not rejected: flip_degrees to -360..360, the three
        // transition times to 0.01..2 seconds, and optical_commit_weight to 0.5..1. For example, a
        // transition_seconds of 0 becomes 0.01. The flip axis is normalised through
        // AxisDirection.parse and stored as its id.
        return new GunDefinition.OpticModes(defaultMode, holoMode, scopeMode,
                new GunDefinition.OpticSwitchDefinition(
                        layout, flipBone,
                        AxisDirection.parse(stringValue(switching, "flip_axis", "+x"),
                                "sight.optic.switch.flip_axis").id(),
                        decimal(switching, "flip_degrees", 90.0f, -360.0f, 360.0f),
                        decimal(switching, "transition_seconds", 0.2f, 0.01f, 2.0f),
                        decimal(switching, "fov_transition_seconds", 0.24f, 0.01f, 2.0f),
                        decimal(switching, "view_transition_seconds", 0.2f, 0.01f, 2.0f),
                        decimal(switching, "optical_commit_weight", 0.95f, 0.5f, 1.0f),
                        parseCurve(stringValue(switching, "curve", "ease_out_cubic"))));
    }

    /**
     * Validates one mode object and collects its optical fields. id is "holo" or "scope"; it
     * becomes the mode id and also appears in error paths such as
     * sight.optic.modes.scope.lens_node.
     */
    private static GunDefinition.OpticModeDefinition parseOpticMode(JsonObject object, String id) {
        String path = "sight.optic.modes." + id;
        // The default type depends on the mode: "reflex" for holo and "magnified" for scope. A
        // scope mode that omits type therefore still passes the magnified check in
        // parseOpticModes.
        GunDefinition.OpticModeType type = GunDefinition.OpticModeType.parse(
                stringValue(object, "type", "holo".equals(id) ? "reflex" : "magnified"), path + ".type");
        // zoom is clamped to 1..64, so a holo zoom of 0.5 is stored as 1.0.
        float zoom = decimal(object, "zoom", 1.0f, 1.0f, 64.0f);
        Map<String, String> values = new HashMap<>();
        // Every remaining key must be on the whitelist and hold a primitive. An unknown key, or an
        // array or object value, throws instead of being skipped as the section readers used by
        // parse would do. Values are kept as raw text, with no range clamping.
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            if ("type".equals(key) || "zoom".equals(key)) {
                continue;
            }
            if (!OPTIC_MODE_FIELDS.contains(key)) {
                throw new IllegalArgumentException(path + "." + key + " is not a supported optical field");
            }
            if (!entry.getValue().isJsonPrimitive()) {
                throw new IllegalArgumentException(path + "." + key + " must be a primitive value");
            }
            values.put(key, entry.getValue().getAsString());
        }
        // Every mode needs non-blank reticle_node, lens_node and reticle_texture values.
        // getOrDefault with "" makes a missing key fail the same isBlank test as "  ".
        for (String required : List.of("reticle_node", "lens_node", "reticle_texture")) {
            if (values.getOrDefault(required, "").isBlank()) {
                throw new IllegalArgumentException(path + "." + required + " is required");
            }
        }
        // Magnified modes also need a scope_stencil_node, checked the same way.
        if (type == GunDefinition.OpticModeType.MAGNIFIED
                && values.getOrDefault("scope_stencil_node", "").isBlank()) {
            throw new IllegalArgumentException(path + ".scope_stencil_node is required for magnified optics");
        }
        // The field map is frozen with Map.copyOf before it goes into the record.
        return new GunDefinition.OpticModeDefinition(id, type, zoom, Map.copyOf(values));
    }

    /**
     * Trims and lower-cases the curve name, then accepts only the four listed curves. "Linear "
     * returns "linear", while null, which becomes "", or any other name throws.
     */
    private static String parseCurve(String value) {
        String curve = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!Set.of("linear", "smoothstep", "ease_in_out_cubic", "ease_out_cubic").contains(curve)) {
            throw new IllegalArgumentException(
                    "sight.optic.switch.curve must be linear, smoothstep, ease_in_out_cubic or ease_out_cubic");
        }
        return curve;
    }

    /**
     * Runs the same ammo_slots reader that parse uses, for callers that need only those keys.
     */
    static Map<String, String> parseAmmoSlotStates(JsonObject json) {
        Map<String, String> states = new HashMap<>();
        parseAmmoSlots(json, states);
        return Map.copyOf(states);
    }

    /**
     * Reads a separate top-level charm_collision block into the charm_physics_* key names that
     * parseCharmPhysics uses for collision. It returns an empty map when the block has no entries.
     * anchor_bone is written only when the key is present, and as "" if its value is not
     * primitive.
     */
    static Map<String, String> parseCharmCollisionStates(JsonObject json) {
        JsonObject collision = GunJsonValues.object(json, "charm_collision");
        if (collision.entrySet().isEmpty()) {
            return Map.of();
        }
        Map<String, String> states = new HashMap<>();
        if (collision.has("anchor_bone")) {
            states.put("charm_physics_collision_anchor_bone", stringValue(collision, "anchor_bone", ""));
        }
        copyDecimalArray(collision, states, "collision_radii", "charm_physics_collision_radii");
        parseColliders(collision, states);
        return Map.copyOf(states);
    }

    /**
     * When the charm_physics block has entries, every scalar setting is written: its default when
     * absent, otherwise the clamped value. For example, constraint_iterations 20 becomes "8" and
     * velocity_damping 1.5 becomes "0.99". Bones, collision_radii, colliders and probes are
     * written only when given as arrays.
     */
    private static void parseCharmPhysics(JsonObject json, Map<String, String> states) {
        JsonObject physics = GunJsonValues.object(json, "charm_physics");
        if (physics.entrySet().isEmpty()) {
            return;
        }
        states.put("charm_physics_enabled", Boolean.toString(booleanValue(physics, "enabled", true)));
        states.put("charm_physics_root_bone", stringValue(physics, "root_bone", "tag_cosmetic"));
        copyStringArray(physics, states, "bones", "charm_physics_bones");
        states.put("charm_physics_gravity", Float.toString(decimal(physics, "gravity", 1.0f, 0.0f, 8.0f)));
        states.put("charm_physics_velocity_damping",
                Float.toString(decimal(physics, "velocity_damping", 0.10f, 0.0f, 0.99f)));
        states.put("charm_physics_linear_inertia",
                Float.toString(decimal(physics, "linear_inertia", 0.75f, 0.0f, 1.0f)));
        states.put("charm_physics_angular_inertia",
                Float.toString(decimal(physics, "angular_inertia", 0.85f, 0.0f, 1.0f)));
        states.put("charm_physics_constraint_iterations",
                Integer.toString(integer(physics, "constraint_iterations", 3, 1, 8)));
        states.put("charm_physics_max_angle", Float.toString(decimal(physics, "max_angle", 58.0f, 1.0f, 179.0f)));
        // Float.toString prints very small values in scientific notation, so the default 0.000002
        // is stored as "2.0E-6" and the bend default 0.0005 as "5.0E-4". Readers of these keys
        // must accept that form.
        states.put("charm_physics_distance_compliance",
                Float.toString(decimal(physics, "distance_compliance", 0.000002f, 0.0f, 1.0f)));
        states.put("charm_physics_bend_compliance",
                Float.toString(decimal(physics, "bend_compliance", 0.0005f, 0.0f, 1.0f)));
        states.put("charm_physics_terminal_mass",
                Float.toString(decimal(physics, "terminal_mass", 2.5f, 0.1f, 100.0f)));
        states.put("charm_physics_collision_friction",
                Float.toString(decimal(physics, "collision_friction", 0.45f, 0.0f, 1.0f)));
        states.put("charm_physics_collision_restitution",
                Float.toString(decimal(physics, "collision_restitution", 0.05f, 0.0f, 1.0f)));
        states.put("charm_physics_first_person",
                Boolean.toString(booleanValue(physics, "first_person", true)));
        states.put("charm_physics_third_person",
                Boolean.toString(booleanValue(physics, "third_person", true)));
        states.put("charm_physics_stowed",
                Boolean.toString(booleanValue(physics, "stowed", true)));
        states.put("charm_physics_max_render_distance",
                Float.toString(decimal(physics, "max_render_distance", 32.0f, 1.0f, 256.0f)));
        states.put("charm_physics_reset_distance",
                Float.toString(decimal(physics, "reset_distance", 1.5f, 0.1f, 64.0f)));
        copyDecimalArray(physics, states, "collision_radii", "charm_physics_collision_radii");
        // Unlike anchor_bone in charm_collision, this key is always written here, as "" when
        // collision_anchor_bone is absent.
        states.put("charm_physics_collision_anchor_bone",
                stringValue(physics, "collision_anchor_bone", ""));
        parseColliders(physics, states);
        // The probe counter advances only for object entries. In [probeA, 5, probeB], the second
        // probe gets index 1 and charm_physics_probe_count is "2". The count key exists only when
        // collision_probes is an array.
        if (physics.has("collision_probes") && physics.get("collision_probes").isJsonArray()) {
            int index = 0;
            for (var value : physics.getAsJsonArray("collision_probes")) {
                if (!value.isJsonObject()) {
                    continue;
                }
                JsonObject probe = value.getAsJsonObject();
                String prefix = "charm_physics_probe_" + index + "_";
                // Each probe always gets a bone key and a radius key, with defaults "" and 0.1 and
                // the radius clamped to 0.001..64. It gets an offset key only when offset is an
                // array.
                states.put(prefix + "bone", stringValue(probe, "bone", ""));
                copyDecimalArray(probe, states, "offset", prefix + "offset");
                states.put(prefix + "radius", Float.toString(decimal(probe, "radius", 0.1f, 0.001f, 64.0f)));
                index++;
            }
            states.put("charm_physics_probe_count", Integer.toString(index));
        }
    }

    /**
     * Shared by parseCharmPhysics and parseCharmCollisionStates. Writes numbered
     * charm_physics_collider_N_* keys and charm_physics_collider_count, numbering only object
     * entries as the probes do.
     */
    private static void parseColliders(JsonObject physics, Map<String, String> states) {
        if (physics.has("colliders") && physics.get("colliders").isJsonArray()) {
            int index = 0;
            for (var value : physics.getAsJsonArray("colliders")) {
                if (!value.isJsonObject()) {
                    continue;
                }
                JsonObject collider = value.getAsJsonObject();
                String prefix = "charm_physics_collider_" + index + "_";
                // type defaults to "sphere". Each vector field is copied only when it is an array,
                // and radius only when it is primitive, so a collider without a radius gets no
                // radius key rather than a default.
                states.put(prefix + "type", stringValue(collider, "type", "sphere"));
                copyDecimalArray(collider, states, "center", prefix + "center");
                copyDecimalArray(collider, states, "point", prefix + "point");
                copyDecimalArray(collider, states, "normal", prefix + "normal");
                copyDecimalArray(collider, states, "from", prefix + "from");
                copyDecimalArray(collider, states, "to", prefix + "to");
                copyDecimalArray(collider, states, "min", prefix + "min");
                copyDecimalArray(collider, states, "max", prefix + "max");
                if (collider.has("radius") && collider.get("radius").isJsonPrimitive()) {
                    states.put(prefix + "radius",
                            Float.toString(decimal(collider, "radius", 0.1f, 0.001f, 64.0f)));
                }
                index++;
            }
            states.put("charm_physics_collider_count", Integer.toString(index));
        }
    }

    /**
     * Turns a JSON array into comma-joined Float.toString values and keeps only numeric
     * primitives, so [1, "x", 2.5] becomes "1.0,2.5". An empty or fully non-numeric array stores
     * "" instead of leaving the key absent.
     */
    private static void copyDecimalArray(JsonObject source, Map<String, String> target,
                                         String sourceKey, String targetKey) {
        if (source.has(sourceKey) && source.get(sourceKey).isJsonArray()) {
            List<String> values = new ArrayList<>();
            source.getAsJsonArray(sourceKey).forEach(value -> {
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    values.add(Float.toString(value.getAsFloat()));
                }
            });
            target.put(targetKey, String.join(",", values));
        }
    }

    /**
     * Copies the ammo_slots node names and node lists verbatim when they are present.
     */
    private static void parseAmmoSlots(JsonObject json, Map<String, String> states) {
        JsonObject slots = GunJsonValues.object(json, "ammo_slots");
        if (slots.entrySet().isEmpty()) {
            return;
        }
        copyString(slots, states, "marker_prefix", "ammo_slot_marker_prefix");
        copyString(slots, states, "magazine_in_gun_root", "ammo_slot_magazine_in_gun_root");
        copyStringArray(slots, states, "magazine_in_gun_nodes", "ammo_slot_magazine_in_gun_nodes");
        copyString(slots, states, "magazine_in_hand_root", "ammo_slot_magazine_in_hand_root");
        copyStringArray(slots, states, "magazine_in_hand_nodes", "ammo_slot_magazine_in_hand_nodes");
        copyString(slots, states, "magazine_in_hand_visible_actions", "magazine_in_hand_visible_actions");
        copyString(slots, states, "chamber_root", "ammo_slot_chamber_root");
        copyStringArray(slots, states, "chamber_nodes", "ammo_slot_chamber_nodes");
        copyString(slots, states, "fill_order", "ammo_slot_fill_order");
        // expected_slots is floored at 0 with no upper bound, so -3 becomes "0". A primitive that
        // is not a number, such as "many", makes Gson's getAsInt throw NumberFormatException
        // instead of being skipped.
        if (slots.has("expected_slots") && slots.get("expected_slots").isJsonPrimitive()) {
            states.put("ammo_slot_expected_slots",
                    Integer.toString(Math.max(0, slots.get("expected_slots").getAsInt())));
        }
    }

    /**
     * The top-level ammo_family is read before the empty-block return, so it is kept even without
     * an ammo block. When ammo.family is also given, the copy below replaces it.
     */
    private static void parseAmmo(JsonObject json, Map<String, String> states) {
        copyString(json, states, "ammo_family");
        JsonObject ammo = GunJsonValues.object(json, "ammo");
        if (ammo.entrySet().isEmpty()) {
            return;
        }
        copyString(ammo, states, "family", "ammo_family");
        copyString(ammo, states, "default", "default_ammo");
        copyStringArray(ammo, states, "accepted", "accepted_ammo");
        copyStringArray(ammo, states, "accepted_families", "accepted_ammo_families");
    }

    /**
     * Copies a primitive's text under a new key name. An absent or non-primitive value leaves the
     * target untouched, so any earlier value under targetKey survives.
     */
    private static void copyString(JsonObject source, Map<String, String> target,
                                   String sourceKey, String targetKey) {
        if (source.has(sourceKey) && source.get(sourceKey).isJsonPrimitive()) {
            target.put(targetKey, source.get(sourceKey).getAsString());
        }
    }

    /**
     * Works like copyDecimalArray but keeps any primitive as text, so ["a", 2, true] becomes
     * "a,2,true". Nulls, arrays and objects inside the array are skipped, and an empty array
     * stores "".
     */
    private static void copyStringArray(JsonObject source, Map<String, String> target,
                                        String sourceKey, String targetKey) {
        if (source.has(sourceKey) && source.get(sourceKey).isJsonArray()) {
            List<String> values = new ArrayList<>();
            source.getAsJsonArray(sourceKey).forEach(value -> {
                if (value.isJsonPrimitive()) {
                    values.add(value.getAsString());
                }
            });
            target.put(targetKey, String.join(",", values));
        }
    }

    /**
     * When the laser block has entries, every key is written with its default or its clamped
     * value. Both axis values go through AxisDirection.parse, which gets the JSON path for its
     * errors, and are stored as its id. The colour is copied as given.
     */
    private static void parseLaser(JsonObject json, Map<String, String> states) {
        JsonObject laser = GunJsonValues.object(json, "laser");
        if (laser.entrySet().isEmpty()) {
            return;
        }
        states.put("laser_enabled", Boolean.toString(booleanValue(laser, "enabled", true)));
        states.put("laser_emitter_node", stringValue(laser, "emitter_node", "tag_laser"));
        states.put("laser_color", stringValue(laser, "color", "#ff2020"));
        states.put("laser_forward_axis",
                AxisDirection.parse(stringValue(laser, "forward_axis", "+x"), "laser.forward_axis").id());
        states.put("laser_range", Float.toString(decimal(laser, "range", 64.0f, 0.5f, 256.0f)));
        states.put("laser_zero_distance", Float.toString(decimal(laser, "zero_distance", 25.0f, 0.0f, 256.0f)));
        states.put("laser_zero_reference_node", stringValue(laser, "zero_reference_node", "tag_flash"));
        states.put("laser_zero_reference_axis",
                AxisDirection.parse(stringValue(laser, "zero_reference_axis", "+x"), "laser.zero_reference_axis").id());
        // A beam_width below 0.0005 is raised to that floor, so 0 is stored as "5.0E-4".
        states.put("laser_beam_width", Float.toString(decimal(laser, "beam_width", 0.006f, 0.0005f, 0.1f)));
        states.put("laser_beam_alpha", Float.toString(decimal(laser, "beam_alpha", 0.28f, 0.0f, 1.0f)));
        states.put("laser_dot_size", Float.toString(decimal(laser, "dot_size", 0.018f, 0.002f, 0.25f)));
        states.put("laser_dot_alpha", Float.toString(decimal(laser, "dot_alpha", 0.95f, 0.0f, 1.0f)));
        states.put("laser_first_person", Boolean.toString(booleanValue(laser, "first_person", true)));
        states.put("laser_third_person", Boolean.toString(booleanValue(laser, "third_person", true)));
    }

    /**
     * Rejects the sight.hybrid key and always writes use_as_sight and default_sight. Every other
     * optical key is copied only when present, with numbers clamped per key. Two node names
     * receive built-in defaults, described below.
     */
    private static void parseSight(JsonObject json, Map<String, String> states) {
        JsonObject sight = GunJsonValues.object(json, "sight");
        if (sight.entrySet().isEmpty()) {
            return;
        }
        // The key's presence alone throws, whatever its value, even null.
        if (sight.has("hybrid")) {
            throw new IllegalArgumentException("sight.hybrid has been removed; use sight.optic");
        }
        states.put("use_as_sight", Boolean.toString(booleanValue(sight, "enabled", true)));
        states.put("default_sight", Boolean.toString(booleanValue(sight, "default", false)));
        // A key that is present but not primitive makes decimal return its fallback, which is then
        // written, so "zoom": {} stores "1.0".
        if (sight.has("zoom")) {
            states.put("sight_zoom", Float.toString(decimal(sight, "zoom", 1f, 1f, 64f)));
        }
        if (sight.has("scope_rate")) {
            states.put("scope_rate", Float.toString(decimal(sight, "scope_rate", 1f, 1f, 64f)));
        }
        if (sight.has("ads_z_compensation")) {
            states.put("ads_z_compensation",
                    Float.toString(decimal(sight, "ads_z_compensation", 1f, 0.1f, 32f)));
        }
        // The default reticle node is written only when enabled is present and true. With enabled
        // absent, use_as_sight is "true" but no reticle_node default is added.
        if (sight.has("reticle_node") && sight.get("reticle_node").isJsonPrimitive()) {
            states.put("reticle_node", sight.get("reticle_node").getAsString());
        } else if (sight.has("enabled") && sight.get("enabled").getAsBoolean()) {
            states.put("reticle_node", "tag_reticle_attach");
        }
        if (sight.has("lens_node") && sight.get("lens_node").isJsonPrimitive()) {
            states.put("lens_node", sight.get("lens_node").getAsString());
        }
        copyString(sight, states, "lens_normal_node");
        copyString(sight, states, "lens_ads_node");
        copyString(sight, states, "lens_far_node");
        if (sight.has("lens_ads_blend_start")) {
            states.put("lens_ads_blend_start", Float.toString(decimal(sight, "lens_ads_blend_start", 0.70f, 0f, 1f)));
        }
        if (sight.has("lens_ads_blend_end")) {
            states.put("lens_ads_blend_end", Float.toString(decimal(sight, "lens_ads_blend_end", 0.95f, 0f, 1f)));
        }
        // The default hide node follows the same rule: enabled must be present and true.
        if (sight.has("lens_hide_node") && sight.get("lens_hide_node").isJsonPrimitive()) {
            states.put("lens_hide_node", sight.get("lens_hide_node").getAsString());
        } else if (sight.has("enabled") && sight.get("enabled").getAsBoolean()) {
            states.put("lens_hide_node", "tag_lense_hide");
        }
        if (sight.has("reticle_mesh_prefix") && sight.get("reticle_mesh_prefix").isJsonPrimitive()) {
            states.put("reticle_mesh_prefix", sight.get("reticle_mesh_prefix").getAsString());
        }
        if (sight.has("reticle_texture") && sight.get("reticle_texture").isJsonPrimitive()) {
            states.put("reticle_texture", sight.get("reticle_texture").getAsString());
        }
        if (sight.has("reticle_emissive_strength")) {
            states.put("reticle_emissive_strength",
                    Float.toString(decimal(sight, "reticle_emissive_strength", 1.5f, 0f, 16f)));
        }
        if (sight.has("reticle_glow_strength")) {
            states.put("reticle_glow_strength",
                    Float.toString(decimal(sight, "reticle_glow_strength", 0f, 0f, 4f)));
        }
        if (sight.has("reticle_glow_scale")) {
            states.put("reticle_glow_scale",
                    Float.toString(decimal(sight, "reticle_glow_scale", 1.8f, 1f, 4f)));
        }
        if (sight.has("reticle_scale")) {
            states.put("reticle_scale", Float.toString(decimal(sight, "reticle_scale", 1f, 0.05f, 8f)));
        }
        if (sight.has("reticle_virtual_depth")) {
            states.put("reticle_virtual_depth",
                    Float.toString(decimal(sight, "reticle_virtual_depth", 1f, 0.01f, 64f)));
        }
        if (sight.has("reticle_depth_node") && sight.get("reticle_depth_node").isJsonPrimitive()) {
            states.put("reticle_depth_node", sight.get("reticle_depth_node").getAsString());
        }
        if (sight.has("reticle_plane_node") && sight.get("reticle_plane_node").isJsonPrimitive()) {
            states.put("reticle_plane_node", sight.get("reticle_plane_node").getAsString());
        }
        if (sight.has("rear_lens_node") && sight.get("rear_lens_node").isJsonPrimitive()) {
            states.put("rear_lens_node", sight.get("rear_lens_node").getAsString());
        }
        if (sight.has("projected_reticle")) {
            states.put("projected_reticle",
                    Boolean.toString(booleanValue(sight, "projected_reticle", false)));
        }
        if (sight.has("parallax_strength")) {
            states.put("parallax_strength",
                    Float.toString(decimal(sight, "parallax_strength", 1f, 0f, 2f)));
        }
        if (sight.has("reticle_edge_fade")) {
            states.put("reticle_edge_fade",
                    Float.toString(decimal(sight, "reticle_edge_fade", 0.25f, 0.01f, 1f)));
        }
        if (sight.has("reticle_stabilization")) {
            states.put("reticle_stabilization",
                    Float.toString(decimal(sight, "reticle_stabilization", 0.68f, 0f, 1f)));
        }
        if (sight.has("reticle_response")) {
            states.put("reticle_response",
                    Float.toString(decimal(sight, "reticle_response", 18f, 1f, 60f)));
        }
        if (sight.has("lens_specular_strength")) {
            states.put("lens_specular_strength",
                    Float.toString(decimal(sight, "lens_specular_strength", 0.85f, 0f, 4f)));
        }
        if (sight.has("lens_roughness")) {
            states.put("lens_roughness",
                    Float.toString(decimal(sight, "lens_roughness", 0.12f, 0.01f, 1f)));
        }
        if (sight.has("reticle_ads_threshold")) {
            states.put("reticle_ads_threshold",
                    Float.toString(decimal(sight, "reticle_ads_threshold", 0.90f, 0f, 1f)));
        }
        copyString(sight, states, "scope_optical_mesh_prefix");
        copyString(sight, states, "scope_stencil_node");
        copyString(sight, states, "scope_relief_node");
        copyString(sight, states, "scope_reflection_node");
        copyString(sight, states, "scope_front_lens_node");
        copyString(sight, states, "scope_rear_lens_node");
        copyString(sight, states, "scope_reflection_texture");
        if (sight.has("scope_reflection_alpha")) {
            states.put("scope_reflection_alpha",
                    Float.toString(decimal(sight, "scope_reflection_alpha", 0.35f, 0f, 1f)));
        }
        if (sight.has("scope_eye_relief_strength")) {
            states.put("scope_eye_relief_strength",
                    Float.toString(decimal(sight, "scope_eye_relief_strength", 1.00f, 0f, 4f)));
        }
        if (sight.has("scope_eye_relief_start")) {
            states.put("scope_eye_relief_start",
                    Float.toString(decimal(sight, "scope_eye_relief_start", 0.18f, 0f, 1f)));
        }
        if (sight.has("scope_eye_box_scale")) {
            states.put("scope_eye_box_scale",
                    Float.toString(decimal(sight, "scope_eye_box_scale", 1.05f, 0.25f, 3f)));
        }
        if (sight.has("scope_blackout_alpha")) {
            states.put("scope_blackout_alpha",
                    Float.toString(decimal(sight, "scope_blackout_alpha", 1.0f, 0f, 1f)));
        }
        if (sight.has("scope_ads_blend_start")) {
            states.put("scope_ads_blend_start",
                    Float.toString(decimal(sight, "scope_ads_blend_start", 0.55f, 0f, 1f)));
        }
        if (sight.has("scope_ads_blend_end")) {
            states.put("scope_ads_blend_end",
                    Float.toString(decimal(sight, "scope_ads_blend_end", 0.92f, 0f, 1f)));
        }
        if (sight.has("scope_reticle_fade_start")) {
            states.put("scope_reticle_fade_start",
                    Float.toString(decimal(sight, "scope_reticle_fade_start", 0.72f, 0f, 1f)));
        }
        if (sight.has("scope_reticle_fade_end")) {
            states.put("scope_reticle_fade_end",
                    Float.toString(decimal(sight, "scope_reticle_fade_end", 0.94f, 0f, 1f)));
        }
        if (sight.has("scope_reticle_rotation_follow")) {
            states.put("scope_reticle_rotation_follow",
                    Float.toString(decimal(sight, "scope_reticle_rotation_follow", 0.35f, 0f, 1f)));
        }
        if (sight.has("scope_reflection_grazing_strength")) {
            states.put("scope_reflection_grazing_strength",
                    Float.toString(decimal(sight, "scope_reflection_grazing_strength", 0.75f, 0f, 4f)));
        }
        copyString(sight, states, "scope_reticle_focal_plane");
        // These post-processing keys share a lower bound of 0, and the two switches give each key
        // its fallback and ceiling. scope_distortion caps at 0.5, chromatic aberration and edge
        // blur at 4, and every other key at 2, so a scope_distortion of 0.9 is stored as "0.5".
        // Absent keys are skipped, so the fallback applies only when a key holds a non-primitive
        // value.
        for (String key : List.of("scope_distortion", "scope_chromatic_aberration",
                "scope_edge_blur", "scope_edge_darkening", "scope_brightness",
                "scope_contrast", "scope_saturation", "scope_tint_red",
                "scope_tint_green", "scope_tint_blue", "scope_muzzle_flash_bloom")) {
            if (!sight.has(key)) {
                continue;
            }
            float fallback = switch (key) {
                case "scope_distortion" -> 0.075f;
                case "scope_chromatic_aberration", "scope_edge_blur" -> 0.80f;
                case "scope_edge_darkening" -> 0.12f;
                case "scope_muzzle_flash_bloom" -> 0.18f;
                case "scope_brightness", "scope_saturation", "scope_tint_red",
                     "scope_tint_green", "scope_tint_blue" -> 0.96f;
                case "scope_contrast" -> 1.04f;
                default -> 1.0f;
            };
            float maximum = switch (key) {
                case "scope_distortion" -> 0.5f;
                case "scope_chromatic_aberration", "scope_edge_blur" -> 4.0f;
                default -> 2.0f;
            };
            states.put(key, Float.toString(decimal(sight, key, fallback, 0f, maximum)));
        }
        parseReticlePreview(sight, states);
        // sight_type is copied verbatim; no set of allowed values is enforced here.
        if (sight.has("type") && sight.get("type").isJsonPrimitive()) {
            states.put("sight_type", sight.get("type").getAsString());
        }
    }

    /**
     * When reticle_preview has entries, all seven keys are written. The crop values come from the
     * nested crop object and default to origin 0,0 with a 256 by 256 size. Every crop and texture
     * value is capped at 16384, and sizes are at least 1. display_scale is clamped to 0.1..1.0, so
     * 2.0 becomes "1.0".
     */
    private static void parseReticlePreview(JsonObject sight, Map<String, String> states) {
        JsonObject preview = GunJsonValues.object(sight, "reticle_preview");
        if (preview.entrySet().isEmpty()) {
            return;
        }
        JsonObject crop = GunJsonValues.object(preview, "crop");
        states.put("reticle_preview_scale",
                Float.toString(decimal(preview, "display_scale", 1.0f, 0.1f, 1.0f)));
        states.put("reticle_preview_u", Integer.toString(integer(crop, "u", 0, 0, 16_384)));
        states.put("reticle_preview_v", Integer.toString(integer(crop, "v", 0, 0, 16_384)));
        states.put("reticle_preview_width", Integer.toString(integer(crop, "width", 256, 1, 16_384)));
        states.put("reticle_preview_height", Integer.toString(integer(crop, "height", 256, 1, 16_384)));
        states.put("reticle_preview_texture_width",
                Integer.toString(integer(preview, "texture_width", 256, 1, 16_384)));
        states.put("reticle_preview_texture_height",
                Integer.toString(integer(preview, "texture_height", 256, 1, 16_384)));
    }

    /**
     * Numeric muzzle-flash settings are clamped and always written. Sprite-sheet settings are
     * copied raw under "muzzle_flash_" plus the JSON key, only when they are primitives and with
     * no range check, so flame_fps becomes muzzle_flash_flame_fps.
     */
    private static void parseMuzzleFlash(JsonObject json, Map<String, String> states) {
        JsonObject muzzleFlash = GunJsonValues.object(json, "muzzle_flash");
        if (muzzleFlash.entrySet().isEmpty()) {
            return;
        }
        // scale defaults to 2.0, unlike flame_scale's 1.0, and both are clamped to 0.001..1000.
        float scale = decimal(muzzleFlash, "scale", 2.0f, 0.001f, 1000.0f);
        states.put("muzzle_flash_override", Boolean.toString(booleanValue(muzzleFlash, "override", true)));
        states.put("muzzle_flash_enabled", Boolean.toString(booleanValue(muzzleFlash, "enabled", true)));
        states.put("muzzle_flash_flame_particles",
                Integer.toString(integer(muzzleFlash, "flame_particles", 4, 0, 64)));
        states.put("muzzle_flash_flame_speed",
                Float.toString(decimal(muzzleFlash, "flame_speed", 0.075f, 0f, 10f)));
        states.put("muzzle_flash_scale", Float.toString(scale));
        states.put("muzzle_flash_flame_scale",
                Float.toString(decimal(muzzleFlash, "flame_scale", 1.0f, 0.001f, 1000.0f)));
        states.put("muzzle_flash_flame_alpha",
                Float.toString(decimal(muzzleFlash, "flame_alpha", 0.9f, 0f, 1f)));
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_front_texture");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_side_texture");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_columns");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_rows");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_frames");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_fps");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_duration_ms");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_front_scale");
        copyMuzzleVisualState(muzzleFlash, states, "muzzle_flash", "flame_side_scale");
    }

    /**
     * Follows the muzzle-flash layout, except that raw keys are renamed by swapping their leading
     * "smoke_" for "muzzle_smoke_". smoke_puff_fps becomes muzzle_smoke_puff_fps and smoke_drag
     * becomes muzzle_smoke_drag.
     */
    private static void parseMuzzleSmoke(JsonObject json, Map<String, String> states) {
        JsonObject muzzleSmoke = GunJsonValues.object(json, "muzzle_smoke");
        if (muzzleSmoke.entrySet().isEmpty()) {
            return;
        }
        states.put("muzzle_smoke_override", Boolean.toString(booleanValue(muzzleSmoke, "override", true)));
        states.put("muzzle_smoke_enabled", Boolean.toString(booleanValue(muzzleSmoke, "enabled", true)));
        // The JSON key smoke_particles is stored as muzzle_smoke_particles. spread, which has no
        // smoke_ prefix, is stored as muzzle_smoke_spread.
        states.put("muzzle_smoke_particles",
                Integer.toString(integer(muzzleSmoke, "smoke_particles", 3, 0, 64)));
        states.put("muzzle_smoke_speed",
                Float.toString(decimal(muzzleSmoke, "smoke_speed", 0.028f, 0f, 10f)));
        states.put("muzzle_smoke_spread",
                Float.toString(decimal(muzzleSmoke, "spread", 0.018f, 0f, 10f)));
        states.put("muzzle_smoke_scale",
                Float.toString(decimal(muzzleSmoke, "smoke_scale", 1.0f, 0.001f, 1000.0f)));
        states.put("muzzle_smoke_alpha",
                Float.toString(decimal(muzzleSmoke, "smoke_alpha", 1.0f, 0f, 1f)));
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_puff_texture");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_puff_columns");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_puff_rows");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_puff_frames");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_puff_fps");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_puff_duration_ms");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_texture");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_columns");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_rows");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_frames");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_fps");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_duration_ms");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_density_per_shot");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_max_density");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_sustained_shots");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_render_scale");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_max_particles_first_person");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_drag");
        copyMuzzleSmokeVisualState(muzzleSmoke, states, "smoke_buoyancy");
    }

    /**
     * The key is written as prefix, an underscore, then key; with prefix "muzzle_flash",
     * flame_rows becomes muzzle_flash_flame_rows.
     */
    private static void copyMuzzleVisualState(JsonObject source, Map<String, String> states,
                                              String prefix, String key) {
        if (source.has(key) && source.get(key).isJsonPrimitive()) {
            states.put(prefix + "_" + key, source.get(key).getAsString());
        }
    }

    /**
     * Precondition: key must begin with "smoke_", because its first six characters are dropped
     * without a check. Every caller here passes such a key.
     */
    private static void copyMuzzleSmokeVisualState(JsonObject source, Map<String, String> states,
                                                   String key) {
        if (source.has(key) && source.get(key).isJsonPrimitive()) {
            states.put("muzzle_smoke_" + key.substring("smoke_".length()),
                    source.get(key).getAsString());
        }
    }

    /**
     * Each of the nine sound event names is copied with a "_sound" suffix when it holds a
     * primitive. There is no empty-block shortcut, because every key is checked on its own. Values
     * stay as plain text.
     */
    private static void parseSoundEvents(JsonObject json, Map<String, String> states) {
        JsonObject sounds = GunJsonValues.object(json, "sound_events");
        if (sounds.has("fire") && sounds.get("fire").isJsonPrimitive()) {
            states.put("fire_sound", sounds.get("fire").getAsString());
        }
        if (sounds.has("fire_ads") && sounds.get("fire_ads").isJsonPrimitive()) {
            states.put("fire_ads_sound", sounds.get("fire_ads").getAsString());
        }
        if (sounds.has("fire_auto") && sounds.get("fire_auto").isJsonPrimitive()) {
            states.put("fire_auto_sound", sounds.get("fire_auto").getAsString());
        }
        if (sounds.has("fire_auto_ads") && sounds.get("fire_auto_ads").isJsonPrimitive()) {
            states.put("fire_auto_ads_sound", sounds.get("fire_auto_ads").getAsString());
        }
        if (sounds.has("fire_last") && sounds.get("fire_last").isJsonPrimitive()) {
            states.put("fire_last_sound", sounds.get("fire_last").getAsString());
        }
        if (sounds.has("fire_last_ads") && sounds.get("fire_last_ads").isJsonPrimitive()) {
            states.put("fire_last_ads_sound", sounds.get("fire_last_ads").getAsString());
        }
        if (sounds.has("fire_interrupt") && sounds.get("fire_interrupt").isJsonPrimitive()) {
            states.put("fire_interrupt_sound", sounds.get("fire_interrupt").getAsString());
        }
        if (sounds.has("dry_fire") && sounds.get("dry_fire").isJsonPrimitive()) {
            states.put("dry_fire_sound", sounds.get("dry_fire").getAsString());
        }
        if (sounds.has("dry_fire_ads") && sounds.get("dry_fire_ads").isJsonPrimitive()) {
            states.put("dry_fire_ads_sound", sounds.get("dry_fire_ads").getAsString());
        }
    }

    /**
     * Variant of copyString in which the JSON key is also the state key.
     */
    private static void copyString(JsonObject source, Map<String, String> destination, String key) {
        if (source.has(key) && source.get(key).isJsonPrimitive()) {
            destination.put(key, source.get(key).getAsString());
        }
    }

    /**
     * Returns the primitive's text, so the number 7 gives "7". A missing, null or non-primitive
     * value gives the fallback.
     */
    private static String stringValue(JsonObject json, String key, String fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString() : fallback;
    }

    /**
     * Gson's getAsBoolean parses string primitives, so "TRUE" counts as true. Any other text, or a
     * number such as 1, gives false rather than an error.
     */
    private static boolean booleanValue(JsonObject json, String key, boolean fallback) {
        return json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsBoolean() : fallback;
    }

    /**
     * Reads the value, then clamps it into min..max, and the fallback is clamped too. For example,
     * integer(crop, "width", 256, 1, 16384) with width 0 returns 1. A non-numeric primitive makes
     * getAsInt throw NumberFormatException.
     */
    private static int integer(JsonObject json, String key, int fallback, int min, int max) {
        int value = json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsInt() : fallback;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Float counterpart of integer, clamping with min(max, value) and then max(min, ...). With min
     * 0.1 and max 4, a value of 9 becomes 4 and -2 becomes 0.1.
     */
    private static float decimal(JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsFloat() : fallback;
        return Math.max(min, Math.min(max, value));
    }
}
