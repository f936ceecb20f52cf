package com.selrinia.gwo.content;

/** Registry-backed weapon definition loaded from a gwo content pack. */
public sealed interface WeaponDefinition permits FirearmDefinition, MeleeWeaponDefinition {
    /**
     * Every weapon, firearm or melee, exposes a GunDefinition that the runtime uses.
     */
    GunDefinition runtime();
    default GunDefinition.WeaponType type() { return runtime().weaponType(); }
}
