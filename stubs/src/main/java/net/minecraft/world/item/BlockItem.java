// Stand-in for Minecraft's BlockItem: an item that places its block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        // Fills BY_BLOCK in the constructor; Minecraft fills it when the item is registered.
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    /** Places the block's state for the context, calls setPlacedBy, and uses one item unless creative. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.canPlace()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(place);
        if (state == null) return InteractionResult.FAIL;
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        if (!context.getLevel().setBlock(place.getClickedPos(), state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        block.setPlacedBy(context.getLevel(), place.getClickedPos(), state, context.getPlayer(), context.getItemInHand());
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        // No place sound plays, unlike Minecraft.
        return InteractionResult.CONSUME;
    }
}
