/*
 * Chooses the animation phase keys for a per-round reload from the gun's state at the start. An
 * empty magazine loads straight into the chamber; otherwise the end phase rechambers unless a
 * round was already chambered with no cycle pending.
 */
package com.selrinia.gwo.modular;

public record PerRoundReloadPath(boolean directChamberLoad, boolean chamberReadyAtStart) {
    public static PerRoundReloadPath resolve(int ammo, boolean chamberLoaded, boolean cycleRequired) {
        return new PerRoundReloadPath(ammo <= 0, chamberLoaded && !cycleRequired);
    }

    public String initialPhaseKey() {
        return directChamberLoad ? "empty_chamber_start" : "start";
    }

    public String completionPhaseKey() {
        return directChamberLoad || chamberReadyAtStart ? "end" : "end_rechamber";
    }

    public boolean completesChamberAtEnd() {
        return directChamberLoad;
    }
}
