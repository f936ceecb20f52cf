// Stand-in for Minecraft's FluidState. This stand-in's levels hold no fluids, so every fluid state is empty.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }

    /**
     * The tag is ignored: any non-empty state matches, unlike Minecraft, which checks the fluid's
     * tags.
     */
    public boolean is(TagKey<Fluid> tag) { return !isEmpty(); }
}
