/*
 * Accessor returning SoundEngine's soundBuffers field, the SoundBufferLibrary it reads sound data
 * through.
 */
package com.selrinia.gwo.mixin;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    @Accessor("soundBuffers")
    SoundBufferLibrary gwo$soundBuffers();
}
