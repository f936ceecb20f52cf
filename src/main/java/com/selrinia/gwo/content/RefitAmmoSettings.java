/*
 * Reads the optional ammo_preview.translation vector for the refit ammo preview, defaulting to (0,
 * 80, 0) and rejecting non-finite components.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonObject;

/** Optional ammo-preview display settings. */
public record RefitAmmoSettings(float x, float y, float z) {
    public static final RefitAmmoSettings DEFAULT = new RefitAmmoSettings(0F, 80F, 0F);

    public static RefitAmmoSettings parse(JsonObject display) {
        // An absent ammo_preview returns the shared DEFAULT without reading further.
        if (!display.has("ammo_preview")) return DEFAULT;
        JsonObject preview = display.getAsJsonObject("ammo_preview");
        float[] v = GunDisplayDefinitionParser.vector(preview, "translation", new float[]{0F, 80F, 0F});
        for (float value : v) if (!Float.isFinite(value)) throw new IllegalArgumentException("ammo_preview.translation must be finite");
        return new RefitAmmoSettings(v[0], v[1], v[2]);
    }
}
