/*
 * Semi-automatic fire: one uncharged shot per server trigger, using the interface default that
 * stops the client after each shot.
 */
package com.selrinia.gwo.modular.fire;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.modular.ContentGunModule;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class SemiFireMode extends AbstractGwoFireMode {
    SemiFireMode() {
        super(FireMode.SEMI);
    }

    @Override
    public boolean triggerServerShoot(
            ContentGunModule gun,
            ServerPlayer player,
            ItemStack stack,
            GunDefinition definition,
            ServerGunFireContext context) {
        // Same call as auto and burst: zero charge and no burst continuation.
        return fireSingle(gun, player, stack, definition, 0.0F, false, context);
    }
}
