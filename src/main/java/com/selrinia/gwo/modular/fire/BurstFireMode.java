/*
 * Burst fire: the client stops once the shot count reaches the definition's burst size, and each
 * server trigger fires one uncharged shot.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class BurstFireMode extends AbstractGwoFireMode {
    BurstFireMode() {
        super(FireMode.BURST);
    }

    @Override
    public boolean shouldStopAfterClientShot(GunDefinition definition, int fireCount) {
        // With burstCount 3, fireCount 1 and 2 keep going and 3 stops; a burstCount of zero or
        // less stops at any non-negative count.
        return fireCount >= definition.burstCount();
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
