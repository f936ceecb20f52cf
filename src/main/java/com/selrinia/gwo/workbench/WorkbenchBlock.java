/*
 * Defines a two-by-two multiblock: the origin state holds the block entity and ticker, and three
 * dependent states record their PART offset so any of them can find the origin through origin.
 * Placement checks all four positions before the origin is placed, and setPlacedBy then fills in
 * the other three. Removing a part tears down the rest, and the origin drops the bench's contents
 * and, outside creative, its item. Right-clicking on the server sends the usable recipes and their
 * results to the client as menu-opening data.
 */
package com.selrinia.gwo.workbench;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WorkbenchBlock extends BaseEntityBlock {
    public static final MapCodec<WorkbenchBlock> CODEC = simpleCodec(WorkbenchBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Two-by-two footprint: bit 0 is the sideways offset, bit 1 the height. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 3);

    public WorkbenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /**
     * Undoes the offsets PART encodes: bit 0 steps one block against the facing's clockwise side,
     * bit 1 one block down. Example: part 3 facing north sits east of and above the origin, so
     * this moves one west and one down.
     */
    public static BlockPos origin(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        return pos.relative(state.getValue(FACING).getClockWise(), -(part & 1)).below(part >> 1);
    }

    /**
     * Inverse of origin; part 0 gives the origin itself.
     */
    public static BlockPos position(BlockPos origin, Direction facing, int part) {
        return origin.relative(facing.getClockWise(), part & 1).above(part >> 1);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The bench faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos origin = context.getClickedPos();
        // Every position, the clicked one included, must lie inside the build height and world
        // border and be replaceable. When a player places it, that player must also be allowed to
        // use each position. Otherwise null cancels placement.
        for (int part = 0; part < 4; part++) {
            BlockPos pos = position(origin, facing, part);
            if (context.getLevel().isOutsideBuildHeight(pos)
                || !context.getLevel().getWorldBorder().isWithinBounds(pos)
                || !context.getLevel().getBlockState(pos).canBeReplaced(context)
                || context.getPlayer() != null
                    && !context.getPlayer().mayUseItemAt(pos, context.getClickedFace(), context.getItemInHand())) {
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity owner, ItemStack stack) {
        // Parts 1 to 3 only; flag 3 updates neighbours and sends the change to clients.
        for (int part = 1; part < 4; part++) {
            level.setBlock(position(pos, state.getValue(FACING), part), state.setValue(PART, part), 3);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin gets an entity; the other parts reach it through origin.
        return state.getValue(PART) == 0 ? new WorkbenchEntity(pos, state) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return WorkbenchModel.shape(state.getValue(FACING), state.getValue(PART));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client, non-server players and a missing origin entity all report success without
        // opening anything.
        if (level.isClientSide || !(player instanceof ServerPlayer serverPlayer)
            || !(level.getBlockEntity(origin(pos, state)) instanceof WorkbenchEntity workbench)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        List<WorkbenchRecipe> recipes = WorkbenchRecipes.usable();
        // Payload: origin position, recipe count, then for each recipe its JSON (at most 8192
        // characters) and its encoded result stack.
        RegistryFriendlyByteBuf packet = new RegistryFriendlyByteBuf(Unpooled.buffer(), serverPlayer.registryAccess());
        try {
            packet.writeBlockPos(workbench.getBlockPos());
            packet.writeVarInt(recipes.size());
            for (WorkbenchRecipe recipe : recipes) {
                packet.writeUtf(recipe.json(), 8192);
                ItemStack.STREAM_CODEC.encode(packet, recipe.result());
                // Checked after each recipe so an oversized list stops early; the finally block
                // still releases the buffer on this return.
                if (packet.readableBytes() > 1_000_000) {
                    LogUtils.getLogger().error("Workbench menu exceeds 1 MB; reduce recipe metadata");
                    return InteractionResult.FAIL;
                }
            }
            // The bytes are copied into an array so the writer given to openMenu does not refer to
            // the buffer released in finally.
            byte[] payload = new byte[packet.readableBytes()];
            packet.readBytes(payload);
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new WorkbenchMenu(id, inventory, workbench, recipes),
                    workbench.getDisplayName()
            ), buffer -> buffer.writeBytes(payload));
        } finally {
            packet.release();
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // This suppresses only the bench item; onRemove still drops the refunded materials and
        // output.
        if (player.isCreative()
            && level.getBlockEntity(origin(pos, state)) instanceof WorkbenchEntity workbench) {
            workbench.suppressItemDrop = true;
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // A state change within this same block is not a removal and skips teardown.
        if (!state.is(replacement.getBlock())) {
            BlockPos origin = origin(pos, state);
            if (state.getValue(PART) == 0) {
                if (!level.isClientSide && level.getBlockEntity(pos) instanceof WorkbenchEntity workbench) {
                    workbench.dropContents();
                    if (!workbench.suppressItemDrop) {
                        popResource(level, pos, new ItemStack(WorkbenchRegistration.ITEM.get()));
                    }
                }
                for (int part = 1; part < 4; part++) {
                    BlockPos partPos = position(origin, state.getValue(FACING), part);
                    BlockState partState = level.getBlockState(partPos);
                    // A neighbour is removed only if it is this block with the matching facing and
                    // part number, so other blocks in the footprint are left alone.
                    if (partState.is(this) && partState.getValue(FACING) == state.getValue(FACING)
                        && partState.getValue(PART) == part) {
                        level.removeBlock(partPos, false);
                    }
                }
            } else if (level.getBlockState(origin).is(this)) {
                level.removeBlock(origin, false);
            }
        }
        // Runs after the contents have been taken from the entity.
        super.onRemove(state, level, pos, replacement, moving);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the origin ticks, matching newBlockEntity.
        return state.getValue(PART) == 0
            ? createTickerHelper(type, WorkbenchRegistration.ENTITY.get(), WorkbenchEntity::tick)
            : null;
    }
}
