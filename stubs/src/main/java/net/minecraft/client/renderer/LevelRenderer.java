// Stand-in for Minecraft's LevelRenderer: the packed light at a block (full sky light, no block light: this stand-in's levels have no lighting).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** The Fabulous mode's extra targets; null while that mode is off. */
    @javax.annotation.Nullable
    public com.mojang.blaze3d.pipeline.RenderTarget getTranslucentTarget() { return null; }

    @javax.annotation.Nullable
    public com.mojang.blaze3d.pipeline.RenderTarget getItemEntityTarget() { return null; }

    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.pack(0, 15); }
}
