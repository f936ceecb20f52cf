// Stand-in for Minecraft's WeighedSoundEvents: the sound files declared for one sound event.
package net.minecraft.client.sounds;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Declared weights are ignored here; Minecraft sums them.
 */
public record WeighedSoundEvents(ResourceLocation location, List<String> sounds) {
    /** Each declared sound counts with weight 1. */
    public int getWeight() { return sounds.size(); }
}
