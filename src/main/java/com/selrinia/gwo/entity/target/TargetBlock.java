/*
 * Implements a four-cell training target: a base cell that holds the block entity, an upper cell
 * above it, and two extension cells one and two blocks along the facing, which the target covers
 * when it lies flat. The UPPER and EXTENSION properties tell each cell which part it is, so
 * origin() can walk from any cell back to the base, and use, destruction and removal all go
 * through that base. Collision and outline shapes are built once in the static block from the
 * model's bone bounds and chosen by facing, part and the DOWN flag. Placement checks all four
 * cells first; setPlacedBy then adds the upper cell, and ensureExtensions adds the forward ones.
 */
package com.selrinia.gwo.entity.target;

import com.mojang.serialization.MapCodec;
import com.selrinia.gwo.GwoMod;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TargetBlock extends BaseEntityBlock {
    public static final MapCodec<TargetBlock> CODEC = simpleCodec(TargetBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty UPPER = BooleanProperty.create("upper");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final IntegerProperty EXTENSION = IntegerProperty.create("extension", 0, 2);

    /**
     * Indexed facing * 3 + EXTENSION, so each horizontal facing owns three consecutive slots: one
     * for the base and one for each extension while lying down.
     */
    private static final VoxelShape[] FALLEN = new VoxelShape[12];
    /**
     * Shape of the base stand alone, indexed by the facing's 2D data value, 0 to 3.
     */
    private static final VoxelShape[] BASE_SHAPES = new VoxelShape[4];
    /**
     * Standing shapes indexed facing * 2 + (upper ? 1 : 0); for example, an east-facing upper cell
     * (2D value 3) uses slot 7.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[8];
    // Standing and fallen shapes per horizontal facing, built from the model's bone bounds
    static {
        AABB base = boneBounds("base");
        AABB plate = boneBounds("target_board");

        // Box around the plate once it is tipped over, found from its eight corners after rotation
        // about the model pivot.
        AABB flat = null;
        Vec3 pivot = TrainingTargetModel.INSTANCE.pivot;
        // Bits 0, 1 and 2 of corner pick min or max on X, Y and Z, so corners 0 to 7 cover each
        // combination once; corner 5 (binary 101) is (maxX, minY, maxZ).
        for (int corner = 0; corner < 8; corner++) {
            Vec3 point = new Vec3(
                    (corner & 1) == 0 ? plate.minX : plate.maxX,
                    (corner & 2) == 0 ? plate.minY : plate.maxY,
                    (corner & 4) == 0 ? plate.minZ : plate.maxZ);
            // Rotates about the X axis by the model's angle at one second after a hit, moving to
            // and from the pivot so that the turn happens around it.
            point = TrainingTargetModel.rotateX(point.subtract(pivot), Math.toRadians(TrainingTargetModel.INSTANCE.angle(1.0))).add(pivot);
            AABB vertex = new AABB(point, point);
            // The first corner seeds the bounds, and each later corner widens them.
            flat = flat == null ? vertex : flat.minmax(vertex);
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int index = direction.get2DDataValue();
            // Model boxes are relative to the block centre; rotateBox turns them to the facing and
            // moves them into 0..1 block space.
            BASE_SHAPES[index] = Shapes.create(rotateBox(base, direction));
            // Part of the plate up to y = 1, which sits inside the base cell.
            AABB lower = new AABB(plate.minX, plate.minY, plate.minZ, plate.maxX, 1.0, plate.maxZ);
            // Part of the plate above y = 1, given in the upper cell's own coordinates, hence the
            // one-block shift down.
            AABB upper = new AABB(plate.minX, 0.0, plate.minZ, plate.maxX, plate.maxY - 1.0, plate.maxZ);
            SHAPES[index * 2] = Shapes.or(BASE_SHAPES[index], Shapes.create(rotateBox(lower, direction))).optimize();
            SHAPES[index * 2 + 1] = Shapes.create(rotateBox(upper, direction));
            VoxelShape lying = Shapes.create(rotateBox(flat, direction));
            for (int part = 0; part < 3; part++) {
                // Moves the lying box back by part blocks against the facing and clips it to one
                // cell, so each extension gets the slice inside its own cell; facing east with
                // part 2, the slice from x 2 to 3 lands at 0 to 1.
                VoxelShape local = Shapes.join(lying.move(-direction.getStepX() * part, 0.0, -direction.getStepZ() * part), Shapes.block(), BooleanOp.AND);
                // Only the base cell keeps the stand under the fallen plate.
                FALLEN[index * 3 + part] = (part == 0 ? Shapes.or(BASE_SHAPES[index], local) : local).optimize();
            }
        }
    }

    /**
     * Union of all cube boxes in the named bone; throws NullPointerException if the model has no
     * cube with that bone.
     */
    private static AABB boneBounds(String bone) {
        AABB result = null;
        for (TrainingTargetModel.Cube cube : TrainingTargetModel.INSTANCE.cubes)
            if (cube.bone().equals(bone)) result = result == null ? cube.box() : result.minmax(cube.box());
        return Objects.requireNonNull(result);
    }

    /**
     * Turns a box given relative to the block centre by the facing and moves it into block space:
     * south keeps the axes, north negates x and z, and west and east swap x and z with one sign
     * flipped. Vertical bounds never change, and up or down throws.
     */
    private static AABB rotateBox(AABB box, Direction direction) {
        return switch (direction) {
            case SOUTH -> box.move(0.5, 0.0, 0.5);
            case NORTH -> new AABB(0.5 - box.maxX, box.minY, 0.5 - box.maxZ, 0.5 - box.minX, box.maxY, 0.5 - box.minZ);
            case WEST -> new AABB(0.5 - box.maxZ, box.minY, 0.5 + box.minX, 0.5 - box.minZ, box.maxY, 0.5 + box.maxX);
            case EAST -> new AABB(0.5 + box.minZ, box.minY, 0.5 - box.maxX, 0.5 + box.maxZ, box.maxY, 0.5 - box.minX);
            default -> throw new IllegalArgumentException("Horizontal facing required");
        };
    }

    public TargetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // By default the block is a standing, north-facing base cell; placement overrides only
        // FACING.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(UPPER, false).setValue(DOWN, false).setValue(EXTENSION, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, UPPER, DOWN, EXTENSION); }

    // Position of the base block that holds the block entity
    public static BlockPos origin(BlockPos pos, BlockState state) {
        // Upper cells step one block down, and extensions step EXTENSION blocks against FACING.
        // For example, a north-facing extension 2 at z = -2 maps to the base at z = 0. The base
        // maps to itself because EXTENSION is 0.
        return state.getValue(UPPER) ? pos.below()
                : pos.relative(state.getValue(FACING), -state.getValue(EXTENSION));
    }

    /**
     * Runs the full check with no entity excluded from the collision test.
     */
    public static boolean canPlace(Level level, BlockPos pos, Direction facing) {
        return canPlace(level, pos, facing, null);
    }

    /**
     * Both forward cells must lie inside the world border and be replaceable. The base and upper
     * cells must lie inside the border and be replaceable, the upper cell must be within build
     * height, and the block below needs a sturdy top face. No entity other than ignored may
     * overlap the model's placement bounds, centred on the base cell at the facing's yaw.
     */
    public static boolean canPlace(Level level, BlockPos pos, Direction facing, Entity ignored) {
        for (int distance = 1; distance <= 2; distance++)
            if (!level.getWorldBorder().isWithinBounds(pos.relative(facing, distance)) ||
                    !level.getBlockState(pos.relative(facing, distance)).canBeReplaced()) return false;
        return !level.isOutsideBuildHeight(pos.above()) && level.getWorldBorder().isWithinBounds(pos)
                && level.getWorldBorder().isWithinBounds(pos.above()) && level.getBlockState(pos).canBeReplaced()
                && level.getBlockState(pos.above()).canBeReplaced()
                && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                && level.noCollision(ignored, TrainingTargetModel.placementBounds(new Vec3(
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), facing.toYRot()));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        // The target faces the way the placer looks, so the fallen plate covers the cells ahead of
        // them.
        Direction facing = context.getHorizontalDirection();
        // A player, if present, must also be allowed to edit the upper cell; returning null
        // cancels the placement.
        return canPlace(context.getLevel(), pos, facing)
                && (context.getPlayer() == null || context.getPlayer().mayUseItemAt(pos.above(), context.getClickedFace(), context.getItemInHand()))
                ? defaultBlockState().setValue(FACING, facing) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack item) {
        // Flag 3 notifies neighbours and sends the change to clients; the upper cell copies FACING
        // and DOWN from the base.
        level.setBlock(pos.above(), state.setValue(UPPER, true), 3);
        ensureExtensions(level, pos, state);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the base cell carries a TargetBlockEntity; the upper and extension cells reach it
        // through origin().
        return state.getValue(UPPER) || state.getValue(EXTENSION) > 0 ? null : new TargetBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    /**
     * Fills each of the two forward cells that is loaded, replaceable and free of fluid with an
     * extension that copies the state's FACING and DOWN; blocked cells are skipped, not treated as
     * failure. Repeated calls leave existing extensions in place, because this block's properties
     * do not mark it replaceable.
     */
    public static void ensureExtensions(Level level, BlockPos pos, BlockState state) {
        for (int distance = 1; distance <= 2; distance++) {
            BlockPos extensionPos = pos.relative(state.getValue(FACING), distance);
            if (!level.hasChunkAt(extensionPos) || !level.getBlockState(extensionPos).canBeReplaced()
                    || !level.getFluidState(extensionPos).isEmpty()) continue;
            level.setBlock(extensionPos, state.setValue(UPPER, false).setValue(EXTENSION, distance), 3);
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int facing = state.getValue(FACING).get2DDataValue();
        int part = state.getValue(EXTENSION);
        // While fallen, the upper cell is empty and the base and extensions use FALLEN; for
        // example, a south-facing extension 1 uses slot 0 * 3 + 1 = 1.
        if (state.getValue(DOWN)) return state.getValue(UPPER) ? Shapes.empty() : FALLEN[facing * 3 + part];
        // While standing, the extensions are empty, and the base and upper cells use SHAPES.
        return part > 0 ? Shapes.empty() : SHAPES[facing * 2 + (state.getValue(UPPER) ? 1 : 0)];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Spectators and players who may not build get no reaction.
        if (player.isSpectator() || !player.mayBuild()) return InteractionResult.PASS;
        // Only the server changes state, and any cell of the target reaches the base entity
        // through origin().
        if (!level.isClientSide && level.getBlockEntity(origin(pos, state)) instanceof TargetBlockEntity entity) entity.resetEarly();
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, the base entity is flagged so that onRemove drops no item; any other break
        // leaves the flag false, and one item drops.
        if (player.isCreative() && level.getBlockEntity(origin(pos, state)) instanceof TargetBlockEntity entity) entity.suppressDrop = true;
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Reacts only when the block itself changes; state-only updates, such as sync() toggling
        // DOWN, keep the same block and must not tear the target down.
        if (!state.is(next.getBlock())) {
            BlockPos root = origin(pos, state);
            // Breaking the base drops the item and removes each neighbouring cell that still
            // points back to this base, leaving cells of other targets alone.
            if (root.equals(pos)) {
                if (!level.isClientSide && level.getBlockEntity(pos) instanceof TargetBlockEntity entity && !entity.suppressDrop)
                    popResource(level, pos, new ItemStack(GwoMod.TRAINING_TARGET.get()));
                for (BlockPos neighbor : List.of(pos.above(), pos.relative(state.getValue(FACING)),
                        pos.relative(state.getValue(FACING), 2))) {
                    BlockState other = level.getBlockState(neighbor);
                    if (other.is(this) && origin(neighbor, other).equals(pos))
                        level.removeBlock(neighbor, false);
                }
            } else {
                // Breaking any other cell removes the base if it is still a base cell, and that
                // removal runs this method again at the base to clear the rest.
                BlockState lower = level.getBlockState(root);
                if (lower.is(this) && origin(root, lower).equals(root))
                    level.removeBlock(root, false);
            }
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the base watches its support. When the block below loses its sturdy top face, the
        // base turns to air; this runs onRemove, which removes the other cells.
        return !state.getValue(UPPER) && state.getValue(EXTENSION) == 0 && direction == Direction.DOWN
                && !neighbor.isFaceSturdy(level, neighborPos, Direction.UP) ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighbor, level, pos, neighborPos);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the base ticks; createTickerHelper yields null when the given type is not the
        // target's block entity type.
        return state.getValue(UPPER) || state.getValue(EXTENSION) != 0 ? null : createTickerHelper(type, TargetRegistration.ENTITY.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> TargetBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }
}
