/*
 * Reads the visual sections of a gun's JSON definition into GunDefinition value records: HUD icon,
 * skeleton bone names, transparent nodes, animation and slot-driven bone visibility, camera,
 * weapon sway and arm poses. Each field is handed to the GunJsonValues helpers with its key,
 * default and allowed range. Each method reads its own named sub-object of the root, so the
 * methods do not depend on one another and can be called in any order. Map results are returned as
 * unmodifiable copies, and entries whose value isn't a JSON object are skipped. Sway and
 * coordinate-axis checks throw IllegalArgumentException on conflicting values.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

final class GunVisualDefinitionParser {
    /**
     * Only static helpers live here, so instances are blocked.
     */
    private GunVisualDefinitionParser() {
    }

    static ResourceLocation hudWeaponIcon(JsonObject root) {
        return GunJsonValues.resource(GunJsonValues.object(root, "hud"), "weapon_icon");
    }

    /**
     * Every bone name is read with a default, e.g. an absent muzzle_bone is given "tag_flash" as
     * its fallback.
     */
    static GunDefinition.SkeletonSettings skeletonSettings(JsonObject root) {
        JsonObject skeleton = GunJsonValues.object(root, "skeleton");
        return new GunDefinition.SkeletonSettings(
            GunJsonValues.string(skeleton, "root_bone", "root"),
            GunJsonValues.string(skeleton, "camera_bone", "tag_view"),
            GunJsonValues.string(skeleton, "muzzle_bone", "tag_flash"),
            GunJsonValues.string(skeleton, "brass_bone", "tag_brass"),
            GunJsonValues.string(skeleton, "shell_bone", "shellEffect"),
            GunJsonValues.string(skeleton, "left_hand_bone", "sprint_lefthand_bone"),
            GunJsonValues.string(skeleton, "right_hand_bone", "sprint_righthand_bone")
        );
    }

    /**
     * One TransparentNodeSettings is built per key of transparent_nodes, keyed by node name. Alpha
     * has a default of 0.3 within 0..1, and emissive_strength has a default of 1 within 0..16.
     * Texture and emissive are read with no default.
     */
    static Map<String, GunDefinition.TransparentNodeSettings> transparentNodes(JsonObject root) {
        JsonObject transparentRoot = GunJsonValues.object(root, "transparent_nodes");
        Map<String, GunDefinition.TransparentNodeSettings> result = new HashMap<>();
        transparentRoot.entrySet().forEach(entry -> {
            // Non-object entries, such as a bare number, are ignored rather than reported.
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject transparent = entry.getValue().getAsJsonObject();
            result.put(entry.getKey(), new GunDefinition.TransparentNodeSettings(
                GunJsonValues.decimal(transparent, "alpha", 0.3F, 0.0F, 1.0F),
                GunJsonValues.booleanValue(transparent, "depth_write", false),
                GunJsonValues.booleanValue(transparent, "depth_test", true),
                GunJsonValues.booleanValue(transparent, "double_sided", true),
                GunJsonValues.resource(transparent, "texture"),
                GunJsonValues.resource(transparent, "emissive"),
                GunJsonValues.decimal(transparent, "emissive_strength", 1.0F, 0.0F, 16.0F)
            ));
        });
        // Map.copyOf gives an unmodifiable map, so callers cannot change the parsed node table.
        return Map.copyOf(result);
    }

    /**
     * Bones starting with "j_ammo_" are hidden by default, and the same prefix is the default
     * ammo_bone_prefix, with ammo numbering starting at 1. Distances and edge limits are capped at
     * 10,000, and max_edge_stretch has a floor of 1 rather than 0.
     */
    static GunDefinition.AnimationVisibility animationVisibility(JsonObject root) {
        JsonObject visibility = GunJsonValues.object(root, "animation_visibility");
        return new GunDefinition.AnimationVisibility(
            GunJsonValues.booleanValue(visibility, "enabled", true),
            GunJsonValues.stringList(visibility, "hide_bone_prefixes", List.of("j_ammo_")),
            GunJsonValues.stringList(visibility, "hide_bones", List.of()),
            GunJsonValues.stringList(visibility, "first_person_only_bones", List.of()),
            GunJsonValues.decimal(visibility, "hide_bone_move_distance", 12.0F, 0.0F, 10_000.0F),
            GunJsonValues.decimal(visibility, "hide_position_distance", 16.0F, 0.0F, 10_000.0F),
            GunJsonValues.decimal(visibility, "max_triangle_edge", 2.5F, 0.0F, 10_000.0F),
            GunJsonValues.decimal(visibility, "max_edge_stretch", 8.0F, 1.0F, 10_000.0F),
            GunJsonValues.string(visibility, "ammo_bone_prefix", "j_ammo_"),
            GunJsonValues.integer(visibility, "ammo_bone_start_index", 1, 0, 10_000),
            GunJsonValues.booleanValue(visibility, "rigid_bone_rendering", true),
            GunJsonValues.booleanValue(visibility, "skip_mixed_bone_triangles", true),
            GunJsonValues.booleanValue(visibility, "scale_hidden_bones_to_zero", true)
        );
    }

    /**
     * Two per-slot tables are merged into one GunBoneSlotVisibility per slot name, holding
     * show/hide lists for the empty slot and for the occupied slot.
     */
    static GunDefinition.GunBoneVisibility gunBoneVisibility(JsonObject root) {
        JsonObject visibility = GunJsonValues.object(root, "gun_bone_visibility");
        Map<String, GunDefinition.GunBoneSlotVisibility> rules = new HashMap<>();
        JsonObject empty = GunJsonValues.object(visibility, "when_slot_empty");
        JsonObject occupied = GunJsonValues.object(visibility, "when_slot_occupied");
        // This pass must run first, because it fills only the empty-slot lists and leaves the
        // occupied lists empty.
        empty.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject rule = entry.getValue().getAsJsonObject();
            rules.put(entry.getKey(), new GunDefinition.GunBoneSlotVisibility(
                GunJsonValues.stringList(rule, "show", List.of()),
                GunJsonValues.stringList(rule, "hide", List.of()),
                List.of(),
                List.of()
            ));
        });
        occupied.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject rule = entry.getValue().getAsJsonObject();
            // Reusing the earlier entry keeps its empty-slot lists; running the passes in the
            // other order would let the empty pass replace whole records and lose the occupied
            // lists. For example, a slot "muzzle" listed only under when_slot_occupied ends up
            // with empty lists for both empty-slot fields.
            GunDefinition.GunBoneSlotVisibility current = rules.get(entry.getKey());
            rules.put(entry.getKey(), new GunDefinition.GunBoneSlotVisibility(
                current == null ? List.of() : current.emptyShow(),
                current == null ? List.of() : current.emptyHide(),
                GunJsonValues.stringList(rule, "show", List.of()),
                GunJsonValues.stringList(rule, "hide", List.of())
            ));
        });
        return new GunDefinition.GunBoneVisibility(GunJsonValues.booleanValue(visibility, "enabled", true), Map.copyOf(rules));
    }

    static GunDefinition.CameraSettings cameraSettings(JsonObject root) {
        JsonObject camera = GunJsonValues.object(root, "camera");
        return new GunDefinition.CameraSettings(
            GunJsonValues.booleanValue(camera, "enabled", true),
            GunJsonValues.decimal(camera, "model_fov", 70.0F, 1.0F, 179.0F),
            GunJsonValues.decimal(camera, "aim_fov_multiplier", 1.0F, 0.01F, 4.0F),
            GunJsonValues.decimal(camera, "aim_sensitivity_multiplier", 0.72F, 0.01F, 4.0F),
            GunJsonValues.decimal(camera, "aim_transition_speed", 2.0F, 0.01F, 20.0F),
            GunJsonValues.decimal(camera, "camera_position_scale", 0.0F, 0.0F, 1_000.0F),
            GunJsonValues.decimal(camera, "camera_position_max", 16.0F, 0.0F, 1_000.0F)
        );
    }

    /**
     * Hip and ADS profiles share the same keys but have different default profiles, so a key
     * missing under "ads" takes the ADS default, not the hip value.
     */
    static GunDefinition.WeaponSwaySettings weaponSwaySettings(JsonObject root) {
        JsonObject sway = GunJsonValues.object(root, "weapon_sway");
        return new GunDefinition.WeaponSwaySettings(
            GunJsonValues.booleanValue(sway, "enabled", true),
            weaponSwayProfile(GunJsonValues.object(sway, "hip"), defaultHipWeaponSwayProfile()),
            weaponSwayProfile(GunJsonValues.object(sway, "ads"), defaultAdsWeaponSwayProfile())
        );
    }

    /**
     * Each key falls back to the matching field of defaults, so a partial profile overrides only
     * the keys it names.
     */
    static GunDefinition.WeaponSwayProfile weaponSwayProfile(JsonObject root, GunDefinition.WeaponSwayProfile defaults) {
        float deadzone = GunJsonValues.decimal(root, "deadzone", defaults.deadzoneDegrees(), 0.0F, 10.0F);
        float maxAngle = GunJsonValues.decimal(root, "max_angle", defaults.maxAngleDegrees(), 0.01F, 45.0F);
        // The check runs on the values the helper returns, defaults included. For example, a hip
        // profile with deadzone 6 and no max_angle gets the default 5.5, which is below 6, so it
        // throws.
        if (maxAngle < deadzone) {
            throw new IllegalArgumentException("weapon_sway max_angle must be greater than or equal to deadzone");
        }
        return new GunDefinition.WeaponSwayProfile(
            GunJsonValues.decimal(root, "input_gain", defaults.inputGain(), 0.0F, 100.0F),
            deadzone,
            maxAngle,
            GunJsonValues.decimal(root, "stiffness", defaults.stiffness(), 0.0F, 500.0F),
            GunJsonValues.decimal(root, "damping", defaults.damping(), 0.0F, 100.0F),
            GunJsonValues.decimal(root, "edge_damping", defaults.edgeDamping(), 0.0F, 100.0F),
            GunJsonValues.decimal(root, "location_gain", defaults.locationGain(), 0.0F, 2.0F),
            GunJsonValues.decimal(root, "roll_gain", defaults.rollGain(), 0.0F, 2.0F)
        );
    }

    /**
     * Arguments follow the constructor order used in weaponSwayProfile: input gain 9, deadzone
     * 0.18, max angle 5.5, stiffness 64, damping 15, edge damping 8, location gain 0.09, roll gain
     * 0.45.
     */
    static GunDefinition.WeaponSwayProfile defaultHipWeaponSwayProfile() {
        return new GunDefinition.WeaponSwayProfile(9.0F, 0.18F, 5.5F, 64.0F, 15.0F, 8.0F, 0.09F, 0.45F);
    }

    /**
     * Compared with hip, these have lower gain (4), a narrower deadzone-to-max-angle span (0.06 to
     * 1.2), and stiffer, more damped motion (80 and 18).
     */
    static GunDefinition.WeaponSwayProfile defaultAdsWeaponSwayProfile() {
        return new GunDefinition.WeaponSwayProfile(4.0F, 0.06F, 1.2F, 80.0F, 18.0F, 10.0F, 0.06F, 0.35F);
    }

    /**
     * Holder bones default to "LEFT_ARM" and "RIGHT_ARM"; the per-pose entries come from
     * arms.poses through armPoses.
     */
    static GunDefinition.ArmSettings armSettings(JsonObject root) {
        JsonObject arms = GunJsonValues.object(root, "arms");
        return new GunDefinition.ArmSettings(
            GunJsonValues.booleanValue(arms, "enabled", true),
            GunJsonValues.resource(arms, "model"),
            GunJsonValues.string(arms, "left_holder_bone", "LEFT_ARM"),
            GunJsonValues.string(arms, "right_holder_bone", "RIGHT_ARM"),
            armPoses(arms)
        );
    }

    /**
     * Each pose's bone names are read with null as their fallback, so a pose can leave bones
     * unset. blend_ticks defaults to 4 within 0..200.
     */
    static Map<String, GunDefinition.ArmPose> armPoses(JsonObject root) {
        JsonObject poses = GunJsonValues.object(root, "poses");
        Map<String, GunDefinition.ArmPose> result = new HashMap<>();
        poses.entrySet().forEach(entry -> {
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject pose = entry.getValue().getAsJsonObject();
            result.put(entry.getKey(), new GunDefinition.ArmPose(
                GunJsonValues.stringOrNull(pose, "left_holder_bone", null),
                GunJsonValues.stringOrNull(pose, "right_holder_bone", null),
                GunJsonValues.stringOrNull(pose, "left_action_follow_bone", null),
                GunJsonValues.stringOrNull(pose, "right_action_follow_bone", null),
                GunJsonValues.decimal(pose, "blend_ticks", 4.0F, 0.0F, 200.0F)
            ));
        });
        return Map.copyOf(result);
    }

    /**
     * Only two combinations are rejected; any other coordinate system is not checked here.
     */
    static void validateCoordinateAxes(
        GunDefinition.CoordinateSystem coordinateSystem,
        AxisDirection modelForwardAxis
    ) {
        // blender_gun accepts exactly +x, so for example -x throws.
        if (
            coordinateSystem == GunDefinition.CoordinateSystem.BLENDER_GUN &&
            modelForwardAxis != AxisDirection.POSITIVE_X
        ) {
            throw new IllegalArgumentException("coordinate_system blender_gun requires model_forward_axis +x");
        }
        // blender rejects only vertical axes, leaving ±x and ±y as the error message lists.
        if (
            coordinateSystem == GunDefinition.CoordinateSystem.BLENDER &&
            modelForwardAxis.vertical()
        ) {
            throw new IllegalArgumentException(
                "coordinate_system blender requires a horizontal model_forward_axis (+x, -x, +y, or -y)"
            );
        }
    }
}
