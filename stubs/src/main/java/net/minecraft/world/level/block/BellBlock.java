// Stand-in for Minecraft's BellBlock: a block that rings when struck.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class BellBlock extends Block {
    public BellBlock(Properties properties) { super(properties); }

    /** Rings the bell (a sound for the players nearby); true when it rang. */
    public boolean attemptToRing(@Nullable Entity entity, Level level, BlockPos pos, @Nullable Direction direction) {
        return !level.isClientSide;
    }
}
