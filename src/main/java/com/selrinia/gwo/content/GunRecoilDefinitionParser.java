/*
 * Reads the recoil block into RecoilSettings with separate hip and ADS profiles. Each profile
 * starts from a built-in default and scales selected components by the vertical, horizontal,
 * model_back, randomness and recovery multipliers. These all default to 1.0, so an empty profile
 * reproduces its default. Private integer and decimal readers return the fallback for a missing
 * key and throw IllegalArgumentException when a value leaves its inclusive range.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonObject;

final class GunRecoilDefinitionParser {
    private GunRecoilDefinitionParser() {}

    static GunDefinition.RecoilSettings parse(JsonObject json) {
        JsonObject object = GunJsonValues.object(json, "recoil");
        float blendStart = decimal(object, "blend_start", 0.15f, 0.0f, 1.0f);
        float blendEnd = decimal(object, "blend_end", 0.95f, 0.0f, 1.0f);
        // The blend window must not be empty: the defaults 0.15 to 0.95 are valid, while equal
        // start and end throw.
        if (blendEnd <= blendStart) {
            throw new IllegalArgumentException("recoil.blend_end must be greater than recoil.blend_start");
        }
        String blendCurve = GunJsonValues.string(object, "blend_curve", "smoothstep").trim().toLowerCase();
        if (!blendCurve.equals("smoothstep") && !blendCurve.equals("linear")) {
            throw new IllegalArgumentException("recoil.blend_curve must be smoothstep or linear");
        }
        // An absent recovery_delay_ms gives -1, which no valid value 0..5000 can equal;
        // recovery_duration_ms defaults to 0.
        return new GunDefinition.RecoilSettings(
            GunJsonValues.booleanValue(object, "enabled", true),
            GunJsonValues.booleanValue(object, "auto_recovery", true),
            blendStart,
            blendEnd,
            blendCurve,
            object.has("recovery_delay_ms") ? integer(object, "recovery_delay_ms", 100, 0, 5000) : -1,
            integer(object, "recovery_duration_ms", 0, 0, 5000),
            recoilProfile(GunJsonValues.object(object, "hip"), defaultHipRecoilProfile()),
            recoilProfile(GunJsonValues.object(object, "ads"), defaultAdsRecoilProfile()));
    }

    private static GunDefinition.RecoilProfile recoilProfile(JsonObject object,
                                                             GunDefinition.RecoilProfile fallback) {
        float vertical = decimal(object, "vertical", 1.0f, 0.0f, 10.0f);
        float horizontal = decimal(object, "horizontal", 1.0f, 0.0f, 10.0f);
        float modelBack = decimal(object, "model_back", 1.0f, 0.0f, 10.0f);
        float randomness = decimal(object, "randomness", 1.0f, 0.0f, 10.0f);
        float recovery = decimal(object, "recovery", 1.0f, 0.1f, 4.0f);
        // Spring stiffness scales with the square of recovery, while damping and the other
        // recovery terms scale linearly; recovery 2 turns the hip stiffness of 1000 into 4000 and
        // its kick damping of 33.75 into 67.5.
        float recoverySquared = recovery * recovery;
        // Random pitch uses both vertical and randomness, so vertical 0.5 with randomness 1 halves
        // the hip value 48.53 to 24.265; components that are not scaled keep the fallback value.
        return new GunDefinition.RecoilProfile(
            fallback.impulseZ(),
            fallback.leverArmY() * vertical,
            fallback.randomPitch() * vertical * randomness,
            fallback.randomYaw() * horizontal * randomness,
            fallback.randomStart(),
            fallback.randomXChangeRate(),
            fallback.randomYChangeRate(),
            fallback.modelBack() * modelBack,
            fallback.modelRotate(),
            fallback.rootTranslationScale(),
            fallback.springStiffness() * recoverySquared,
            fallback.springDampingKick() * recovery,
            fallback.springDampingReturn() * recovery,
            fallback.cameraImpactScale(),
            fallback.cameraDirectImpulseScale() * vertical,
            fallback.cameraRandomScale(),
            fallback.cameraShakeRoll() * randomness,
            fallback.cameraShakeScale(),
            fallback.cameraControlSpeed() * recovery,
            fallback.heatRecovery() * recovery,
            fallback.stableShots(),
            fallback.defaultStable(),
            decimal(object, "model_pitch_degrees", 0.0f, 0.0f, 5.0f),
            decimal(object, "sustained_vertical_fraction", 0.35f, 0.0f, 1.0f));
    }

    /**
     * Arguments follow RecoilProfile's component order as recoilProfile reads it; the last two are
     * not carried over, because recoilProfile reads those components from JSON with the same
     * defaults, 0.0 and 0.35.
     */
    private static GunDefinition.RecoilProfile defaultHipRecoilProfile() {
        return new GunDefinition.RecoilProfile(
            19.8f, 1.72f, 48.53f, 13.63f, 0.20f, 0.50f, 0.50f, 1.50f,
            0.50f, 0.25f, 1000.0f, 33.75f, 67.5f, 0.0088f,
            0.6f, 0.001f, 115.0f, 1.0f, 0.8f, 0.082f, 10.0f, 0.0f, 0.0f, 0.35f);
    }

    private static GunDefinition.RecoilProfile defaultAdsRecoilProfile() {
        return new GunDefinition.RecoilProfile(
            19.8f, 0.172f, 5.1f, 2.05f, 0.20f, 0.50f, 0.50f, 0.9f,
            0.50f, 0.25f, 2000.0f, 42.19f, 84.38f, 0.0150f,
            1.00f, 0.051f, 115.0f, 1.0f, 0.8f, 0.082f, 10.0f, 0.0f, 0.0f, 0.35f);
    }

    /**
     * Out-of-range values throw with only the key in the message, not the full recoil path.
     */
    private static int integer(JsonObject json, String key, int fallback, int min, int max) {
        int value = json.has(key) ? json.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    private static float decimal(JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }
}
