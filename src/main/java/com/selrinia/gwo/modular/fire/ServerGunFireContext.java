/*
 * Immutable bundle of client-side aiming and shot details that the fire modes pass through to the
 * gun.
 */
package com.selrinia.gwo.modular.fire;

import net.minecraft.world.phys.Vec3;

public record ServerGunFireContext(
        int chargeTicks,
        boolean aiming,
        float aimingProgress,
        float gunKickPitch,
        float gunKickYaw,
        Vec3 aimDirection,
        long fireEventId) {
    /**
     * No charge, not aiming, no kick, a null aim direction and event id 0.
     */
    public static final ServerGunFireContext EMPTY = new ServerGunFireContext(0, false, 0.0F, 0.0F, 0.0F, null, 0L);
}
