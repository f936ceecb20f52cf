// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<?, ?> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<?, ?> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(block)); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return definition.state(changed);
    }

    public void onRemove(net.minecraft.world.level.Level level, BlockPos pos, BlockState next, boolean moving) {
        block.onRemove(this, level, pos, next, moving);
    }

    public BlockState updateShape(Direction direction, BlockState neighbor, net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return block.updateShape(this, direction, neighbor, level, pos, neighborPos);
    }

    public net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public net.minecraft.world.level.block.RenderShape getRenderShape() { return block.getRenderShape(this); }

    public boolean isAir() { return block.properties().air; }

    public SoundType getSoundType() { return block.properties().soundType; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this, level, pos, CollisionContext.empty()); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.properties().hasCollision ? getShape(level, pos) : net.minecraft.world.phys.shapes.Shapes.empty(); }

    /** Air and the like can be placed into. */
    public boolean canBeReplaced() { return block.properties().replaceable; }

    /**
     * Ignores the context here, while the game also refuses when the held item is this block's own
     * item.
     */
    public boolean canBeReplaced(BlockPlaceContext context) { return canBeReplaced(); }

    /** A face is sturdy when the block's shape covers the whole face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores the face and needs one box spanning the whole cube, while the game only needs
        // the named face covered, so a top slab's upper face is sturdy there but not here.
        VoxelShape shape = getShape(level, pos);
        return !shape.isEmpty() && shape.toAabbs().stream().anyMatch(box -> box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1
                && box.minY <= 0 && box.maxY >= 1);
    }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
