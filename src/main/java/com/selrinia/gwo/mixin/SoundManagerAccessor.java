/*
 * Accessor returning SoundManager's soundEngine field, which SoundEngineAccessor can then read
 * further.
 */
package com.selrinia.gwo.mixin;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    @Accessor("soundEngine")
    SoundEngine gwo$soundEngine();
}
