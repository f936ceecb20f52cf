// Stand-in for Minecraft's BlockPlaceContext: where a block would be placed, in the clicked block
// when it can be replaced, else next to it on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.hitResult);
        BlockPos clicked = context.getClickedPos();
        this.placePos = getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() { return placePos; }

    /**
     * Ignores the held item, unlike Minecraft's context-aware replace check.
     */
    public boolean canPlace() { return getLevel().getBlockState(placePos).canBeReplaced(); }
}
