// Stand-in for Minecraft's SoundInstance: one sound to be played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    enum Attenuation {
        NONE, LINEAR
    }
}
