/*
 * Tracks player presence, the death flag and the held weapon identity between calls to observe,
 * and reports which transition should reset client state. Each call returns at most one reason,
 * checked in order: leaving, joining, dying, weapon change; null means nothing to reset.
 */
package com.selrinia.gwo.client.runtime;

import java.util.Objects;

/** Rising-edge detector for client state that must not leak across player lifetimes. */
public final class RuntimeResetGate {
    private boolean playerPresent;
    private boolean playerDead;
    private String weaponIdentity = "";

    public ResetReason observe(boolean hasPlayer, boolean dead, String currentWeaponIdentity) {
        String identity = normalizeIdentity(currentWeaponIdentity);
        if (!hasPlayer) {
            // Without a player, WORLD_LEAVE is reported only on the first such call; clear() makes
            // later calls return null.
            if (!playerPresent) {
                return null;
            }
            clear();
            return ResetReason.WORLD_LEAVE;
        }
        if (!playerPresent) {
            playerPresent = true;
            playerDead = dead;
            weaponIdentity = identity;
            return ResetReason.WORLD_JOIN;
        }
        if (dead && !playerDead) {
            playerDead = true;
            // The identity is stored with the death so a weapon swap in the same tick is not
            // reported again next call.
            weaponIdentity = identity;
            return ResetReason.PLAYER_DIED;
        }
        // A respawn only lowers the death flag and has no reason of its own.
        playerDead = dead;
        if (!Objects.equals(weaponIdentity, identity)) {
            weaponIdentity = identity;
            return ResetReason.WEAPON_CHANGED;
        }
        return null;
    }

    public void clear() {
        playerPresent = false;
        playerDead = false;
        weaponIdentity = "";
    }

    private static String normalizeIdentity(String identity) {
        return identity == null ? "" : identity;
    }
}
