// Stand-in for Minecraft's Block: a kind of block with its sound group.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final SoundType soundType;
    private final boolean air;
    private final BlockState defaultState;

    public Block(SoundType soundType, boolean air) {
        this.soundType = soundType;
        this.air = air;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    public SoundType getSoundType() { return soundType; }

    public boolean isAir() { return air; }
}
