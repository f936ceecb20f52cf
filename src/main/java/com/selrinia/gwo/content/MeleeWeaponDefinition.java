/*
 * Builds a melee weapon definition from JSON by forcing weapon_type to "melee" before parsing, and
 * rejects runtime data that isn't melee.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonObject;

public record MeleeWeaponDefinition(GunDefinition runtime) implements WeaponDefinition {
    public MeleeWeaponDefinition {
        if (runtime == null || !runtime.isMeleeWeapon()) {
            throw new IllegalArgumentException("melee definition must contain melee runtime data");
        }
    }

    public static MeleeWeaponDefinition fromJson(JsonObject source) {
        // Copying keeps the caller's JSON unchanged when weapon_type is overwritten below; any
        // case of "melee" is accepted.
        JsonObject canonical = source.deepCopy();
        if (canonical.has("weapon_type") && !"melee".equalsIgnoreCase(canonical.get("weapon_type").getAsString())) {
            throw new IllegalArgumentException("weapons/melee cannot declare a firearm");
        }
        canonical.addProperty("weapon_type", "melee");
        return new MeleeWeaponDefinition(GunDefinition.fromJson(canonical));
    }
}
