/*
 * Invoker that lets other code call MultiPlayerGameMode.ensureHasSentCarriedItem directly.
 */
package com.selrinia.gwo.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MultiPlayerGameMode.class)
public interface MultiPlayerGameModeAccessor {

    @Invoker("ensureHasSentCarriedItem")
    void gwo$ensureHasSentCarriedItem();
}
