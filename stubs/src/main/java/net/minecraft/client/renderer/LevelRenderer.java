// Stand-in for Minecraft's LevelRenderer: the packed light at a block (full sky light, no block light: this stand-in's levels have no lighting).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.pack(0, 15); }
}
