/*
 * Charged fire: the server refuses a release that is shorter than the minimum hold and otherwise
 * scales the shot by how long it was held.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class ChargeFireMode extends AbstractGwoFireMode {
    ChargeFireMode() {
        super(FireMode.CHARGE);
    }

    @Override
    public boolean triggerServerShoot(
            ContentGunModule gun,
            ServerPlayer player,
            ItemStack stack,
            GunDefinition definition,
            ServerGunFireContext context) {
        // Releasing early fires nothing and returns false.
        if (context.chargeTicks() < definition.chargeMinTicks()) {
            return false;
        }
        // The charge is the fraction of the maximum, capped at 1: with chargeMaxTicks 40, 20 ticks
        // gives 0.5 and 60 ticks gives 1.0.
        float charge = Math.min((float) context.chargeTicks() / definition.chargeMaxTicks(), 1.0F);
        return fireSingle(gun, player, stack, definition, charge, false, context);
    }
}
