/*
 * Reads the display section of a gun's JSON definition into a Settings record holding the display
 * transforms, the third-person pose and the offhand stow settings. parse builds a skeleton-aware
 * fallback for each view and hands it to displayTransform, which overlays on that fallback only
 * the fields the JSON object provides. Numbers pass through decimal and integer, which throw
 * IllegalArgumentException naming the key when a value falls outside its range, so one bad value
 * fails the whole parse. vector is package-visible and accepts either a three-element array or an
 * x/y/z object.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class GunDisplayDefinitionParser {
    private GunDisplayDefinitionParser() {
    }

    static Settings parse(JsonObject root, GunDefinition.SkeletonSettings skeleton) {
        // First person anchors to the literal node name tag_camera and takes the skeleton's camera
        // bone as its camera node, while ground and modify_screen anchor to the skeleton's root
        // bone.
        GunDefinition.DisplayTransform firstPerson = displayTransform(root, "first_person",
                new GunDefinition.DisplayTransform(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F}, 1.0F,
                        "tag_camera", skeleton.cameraBone(), false));
        GunDefinition.DisplayTransform ground = displayTransform(root, "ground",
                new GunDefinition.DisplayTransform(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F}, 1.0F,
                        skeleton.rootBone(), null, false));
        GunDefinition.DisplayTransform modifyScreen = displayTransform(root, "modify_screen",
                new GunDefinition.DisplayTransform(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F}, 1.0F,
                        skeleton.rootBone(), null, false));
        // Sprinting is the only view with a non-identity default: a small offset and tilt apply
        // even when the JSON omits the key, with no anchor or camera node.
        GunDefinition.DisplayTransform sprinting = displayTransform(root, "sprinting",
                new GunDefinition.DisplayTransform(new float[]{-0.16F, -0.12F, 0.2F},
                        new float[]{-11.459F, 31.513F, 20.054F}, 1.0F, null, null, false));
        // fixed has a null fallback, so Settings.fixed stays null unless the JSON supplies a fixed
        // object.
        return new Settings(firstPerson, ground, displayTransform(root, "fixed", null), modifyScreen, sprinting,
                thirdPersonPoseSettings(root), offhandStowedSettings(root));
    }

    private static GunDefinition.DisplayTransform displayTransform(JsonObject root, String key,
            GunDefinition.DisplayTransform fallback) {
        // A missing key or a non-object value, such as an array, yields the fallback itself rather
        // than an error.
        if (!root.has(key) || !root.get(key).isJsonObject()) return fallback;
        JsonObject object = root.getAsJsonObject(key);
        // Each field falls back to the matching fallback field, or to zero vectors, scale 1, no
        // nodes and false when the fallback is null; for example {"scale": 2} under ground keeps
        // the root-bone anchor and changes only the scale. Refit camera and ammo settings are
        // parsed only for the modify_screen key, and every other view, including the third-person
        // gun poses, gets the DEFAULT instances.
        return new GunDefinition.DisplayTransform(vector(object, "translation", fallback == null ? new float[]{0.0F, 0.0F, 0.0F} : fallback.translation()), vector(object, "rotation", fallback == null ? new float[]{0.0F, 0.0F, 0.0F} : fallback.rotation()), decimal(object, "scale", fallback == null ? 1.0F : fallback.scale(), 0.001F, 1000.0F), stringOrNull(object, "anchor_node", fallback == null ? null : fallback.anchorNode()), stringOrNull(object, "camera_node", fallback == null ? null : fallback.cameraNode()), GunJsonValues.booleanValue(object, "use_camera_transform", fallback != null && fallback.useCameraTransform()), key.equals("modify_screen") ? RefitCameraSettings.parse(object) : RefitCameraSettings.DEFAULT, key.equals("modify_screen") ? RefitAmmoSettings.parse(object) : RefitAmmoSettings.DEFAULT);
    }

    private static GunDefinition.ThirdPersonPoseSettings thirdPersonPoseSettings(JsonObject root) {
        JsonObject pose = GunJsonValues.object(root, "third_person_pose");
        // One identity transform is the fallback for both the lowered and raised gun poses, so an
        // omitted raised pose falls back to this identity, not to a parsed lowered value.
        GunDefinition.DisplayTransform loweredFallback = new GunDefinition.DisplayTransform(new float[]{0.0F, 0.0F, 0.0F}, new float[]{0.0F, 0.0F, 0.0F}, 1.0F, null, null, false);
        JsonObject gun = GunJsonValues.object(pose, "gun");
        // Speeds must lie between 0.001 and 1, hold ticks between 0 and 200 and the sprint weight
        // between 0 and 1; the pose stays disabled unless enabled is set true.
        return new GunDefinition.ThirdPersonPoseSettings(GunJsonValues.booleanValue(pose, "enabled", false), decimal(pose, "raise_speed", 0.22F, 0.001F, 1.0F), decimal(pose, "lower_speed", 0.16F, 0.001F, 1.0F), integer(pose, "shoot_hold_ticks", 60, 0, 200), decimal(pose, "sprint_lower_weight", 1.0F, 0.0F, 1.0F), thirdPersonArmPose(pose, "right_arm"), thirdPersonArmPose(pose, "left_arm"), new GunDefinition.ThirdPersonGunPose(displayTransform(gun, "lowered", loweredFallback), displayTransform(gun, "raised", loweredFallback)));
    }

    private static GunDefinition.ThirdPersonArmPose thirdPersonArmPose(JsonObject root, String key) {
        JsonObject object = GunJsonValues.object(root, key);
        return new GunDefinition.ThirdPersonArmPose(vector(object, "lowered_rotation", new float[]{0.0F, 0.0F, 0.0F}), vector(object, "raised_rotation", new float[]{0.0F, 0.0F, 0.0F}));
    }

    private static GunDefinition.OffhandStowedSettings offhandStowedSettings(JsonObject root) {
        JsonObject object = GunJsonValues.object(root, "offhand_stowed");
        // Unlike the third-person pose, the offhand stow is on by default and has its own non-zero
        // translation and rotation defaults; model_roll accepts up to one full turn either way.
        return new GunDefinition.OffhandStowedSettings(GunJsonValues.booleanValue(object, "enabled", true), vector(object, "translation", new float[]{0.0F, 0.38F, 0.16F}), vector(object, "rotation", new float[]{0.0F, 0.0F, 50.0F}), decimal(object, "model_roll", 0.0F, -360.0F, 360.0F), decimal(object, "scale", 1.0F, 0.001F, 16.0F), decimal(object, "max_render_distance", 48.0F, 0.0F, 256.0F), GunJsonValues.booleanValue(object, "cast_shadow", true));
    }

    private static String stringOrNull(JsonObject root, String key, String fallback) {
        String value = root.has(key) ? root.get(key).getAsString() : fallback;
        // Blank strings, whether from the JSON or from the fallback, become null, so callers need
        // only a null check.
        return value == null || value.isBlank() ? null : value;
    }

    private static int integer(JsonObject root, String key, int fallback, int minimum, int maximum) {
        int value = root.has(key) ? root.get(key).getAsInt() : fallback;
        // Bounds are inclusive, and a value outside them throws with the key and range in the
        // message; for example shoot_hold_ticks 250 reports a range of 0 to 200.
        if (value < minimum || value > maximum) throw new IllegalArgumentException(key + " must be between " + minimum + " and " + maximum);
        return value;
    }

    private static float decimal(JsonObject root, String key, float fallback, float minimum, float maximum) {
        float value = root.has(key) ? root.get(key).getAsFloat() : fallback;
        // This is the same inclusive check as integer, so a display transform scale of 0 fails
        // because its minimum is 0.001.
        if (value < minimum || value > maximum) throw new IllegalArgumentException(key + " must be between " + minimum + " and " + maximum);
        return value;
    }

    static float[] vector(JsonObject root, String key, float[] fallback) {
        // When the key is absent, the caller's fallback array is returned as is, not copied.
        if (!root.has(key)) return fallback;
        JsonElement element = root.get(key);
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            // The array form must have exactly three entries; [1, 2] throws rather than being
            // padded.
            if (array.size() != 3) throw new IllegalArgumentException(key + " must contain exactly 3 numbers");
            return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // In the object form each missing axis keeps the fallback's component, so {"x": 1}
            // over the fallback [0, 0.38, 0.16] gives [1, 0.38, 0.16], which means the fallback
            // must hold three values. These bounds span the whole float range.
            return new float[]{decimal(object, "x", fallback[0], -Float.MAX_VALUE, Float.MAX_VALUE), decimal(object, "y", fallback[1], -Float.MAX_VALUE, Float.MAX_VALUE), decimal(object, "z", fallback[2], -Float.MAX_VALUE, Float.MAX_VALUE)};
        }
        throw new IllegalArgumentException(key + " must be either [x, y, z] or {x, y, z}");
    }

    /**
     * Parsed display configuration; fixed may be null, while every other component is always set
     * by parse.
     */
    record Settings(GunDefinition.DisplayTransform firstPerson, GunDefinition.DisplayTransform ground,
            GunDefinition.DisplayTransform fixed,
            GunDefinition.DisplayTransform modifyScreen, GunDefinition.DisplayTransform sprinting,
            GunDefinition.ThirdPersonPoseSettings thirdPerson,
            GunDefinition.OffhandStowedSettings offhandStowed) {
    }
}
