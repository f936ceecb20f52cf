// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent ANVIL_LAND = vanilla("block.anvil.land");
    public static final SoundEvent SMITHING_TABLE_USE = vanilla("block.smithing_table.use");

    /** The break sound of a sound group (block.<group>.break). */
    public static SoundEvent vanilla(String name) { return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", name)); }
}
