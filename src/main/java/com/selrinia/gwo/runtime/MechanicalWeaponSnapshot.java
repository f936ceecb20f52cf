/*
 * Holds a weapon's mechanical state in a record whose compact constructor clamps every input, so
 * capacity, mode, modify id and remaining time are never negative and ammo ids are never null.
 */
package com.selrinia.gwo.runtime;

/** Immutable mechanical state of a weapon, with values clamped to valid ranges. */
public record MechanicalWeaponSnapshot(
        int ammo,
        int capacity,
        String loadedAmmoId,
        String selectedAmmoId,
        int fireModeOrdinal,
        int modifyId,
        boolean chamberLoaded,
        boolean cycleRequired,
        long cycleReadyRemainingMs) {
    public MechanicalWeaponSnapshot {
        // Ammo is floored at -1 rather than 0; e.g. -5 becomes -1.
        ammo = Math.max(-1, ammo);
        capacity = Math.max(0, capacity);
        loadedAmmoId = loadedAmmoId == null ? "" : loadedAmmoId;
        selectedAmmoId = selectedAmmoId == null ? "" : selectedAmmoId;
        fireModeOrdinal = Math.max(0, fireModeOrdinal);
        modifyId = Math.max(0, modifyId);
        cycleReadyRemainingMs = Math.max(0L, cycleReadyRemainingMs);
    }
}
