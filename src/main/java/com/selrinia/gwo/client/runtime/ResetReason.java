/*
 * Enumerates seven reset causes, from world changes to manual requests.
 */
package com.selrinia.gwo.client.runtime;

public enum ResetReason {
    WORLD_JOIN,
    WORLD_LEAVE,
    WEAPON_CHANGED,
    PLAYER_DIED,
    CONTENT_RELOAD,
    NETWORK_REJECTED,
    MANUAL
}
