/*
 * Base class for the fire modes: it stores the FireMode that each concrete mode reports and gives
 * subclasses one helper that unpacks the server fire context and forwards a single shot to the gun
 * module, so each mode only decides the charge and whether it fires at all.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

abstract class AbstractGwoFireMode implements IGwoFireMode {
    private final FireMode mode;

    protected AbstractGwoFireMode(FireMode mode) {
        this.mode = mode;
    }

    @Override
    public FireMode mode() {
        return mode;
    }

    protected boolean fireSingle(
            ContentGunModule gun,
            ServerPlayer player,
            ItemStack stack,
            GunDefinition definition,
            float charge,
            boolean burstContinuation,
            ServerGunFireContext context) {
        // The context fields go out in a fixed positional order, and the gun module's result comes
        // back unchanged to the caller.
        return gun.fireSingle(
                player,
                stack,
                definition,
                charge,
                burstContinuation,
                context.aiming(),
                context.aimingProgress(),
                context.gunKickPitch(),
                context.gunKickYaw(),
                context.aimDirection(),
                context.fireEventId());
    }
}
