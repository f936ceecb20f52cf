/*
 * Automatic fire: the client's fire count never ends a sequence, and each server trigger fires one
 * uncharged, non-continuation shot through the shared helper.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class AutoFireMode extends AbstractGwoFireMode {
    AutoFireMode() {
        super(FireMode.AUTO);
    }

    @Override
    public boolean shouldStopAfterClientShot(GunDefinition definition, int fireCount) {
        // Returning false for every fireCount overrides the interface default, which stops after
        // each shot.
        return false;
    }

    @Override
    public boolean triggerServerShoot(
            ContentGunModule gun,
            ServerPlayer player,
            ItemStack stack,
            GunDefinition definition,
            ServerGunFireContext context) {
        return fireSingle(gun, player, stack, definition, 0.0F, false, context);
    }
}
