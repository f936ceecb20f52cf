/*
 * Plays a refit cue as a UI sound in the "gwo" namespace, found through the client's sound
 * manager.
 */
package com.selrinia.gwo.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

final class RefitSoundPlayer {
    private RefitSoundPlayer() {
    }

    static void play(RefitSoundEvent event) {
        if (event == null) {
            return;
        }
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("gwo", event.path());
        WeighedSoundEvents definition = manager.getSoundEvent(id);
        // When no REMOVE definition is registered, REMOVE falls back to the CONFIRM sound; no
        // other event has a fallback.
        if (definition == null && event == RefitSoundEvent.REMOVE) {
            id = ResourceLocation.fromNamespaceAndPath("gwo", RefitSoundEvent.CONFIRM.path());
            definition = manager.getSoundEvent(id);
        }
        // A missing definition, or one whose total weight is zero, is skipped silently instead of
        // being played.
        if (definition == null || definition.getWeight() == 0) {
            return;
        }
        manager.play(SimpleSoundInstance.forUI(SoundEvent.createVariableRangeEvent(id), 1.0f));
    }
}
