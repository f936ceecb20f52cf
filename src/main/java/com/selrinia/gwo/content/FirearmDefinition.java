/*
 * Firearm content wrapper whose constructor rejects null or melee runtime data. fromJson forces
 * weapon_type to firearm before delegating to GunDefinition parsing.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonObject;

/**
 * Firearm content family. Definitions that declare a melee weapon are
 * rejected.
 */
public record FirearmDefinition(GunDefinition runtime) implements WeaponDefinition {
    public FirearmDefinition {
        if (runtime == null || runtime.isMeleeWeapon()) {
            throw new IllegalArgumentException("firearm definition must contain firearm runtime data");
        }
    }

    public static FirearmDefinition fromJson(com.google.gson.JsonObject source) {
        // Copied so that adding weapon_type never changes the caller's object.
        com.google.gson.JsonObject json = source.deepCopy();
        // Any declared type other than firearm, compared ignoring case, is rejected rather than
        // overwritten.
        if (json.has("weapon_type")
                && !"firearm".equalsIgnoreCase(json.get("weapon_type").getAsString())) {
            throw new IllegalArgumentException("weapons/firearms cannot declare a melee weapon");
        }
        json.addProperty("weapon_type", "firearm");
        return new FirearmDefinition(GunDefinition.fromJson(json));
    }
}
