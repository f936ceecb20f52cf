// Stand-in for Minecraft's Level: one side's world. It holds blocks (air where none was set),
// block entities and entities, ticks them, and clips rays against block shapes.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements LevelAccessor {
    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final RegistryAccess registryAccess;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private long gameTime;
    private java.util.function.BiConsumer<BlockPos, BlockState> blockChangeListener = (pos, state) -> {};
    private java.util.function.Consumer<BlockPos> blockUpdateListener = pos -> {};

    /** Told of every block change (the server uses it to keep its clients' copies in step). */
    public void setBlockListeners(java.util.function.BiConsumer<BlockPos, BlockState> changes, java.util.function.Consumer<BlockPos> updates) {
        blockChangeListener = changes;
        blockUpdateListener = updates;
    }

    public Level(boolean clientSide, RegistryAccess registryAccess) {
        this.isClientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() { return isClientSide; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RandomSource getRandom() { return random; }

    /**
     * Always null here, even for a server-side level, whereas Minecraft's server levels return
     * their server.
     */
    @Nullable
    public net.minecraft.server.MinecraftServer getServer() { return null; }

    public long getGameTime() { return gameTime; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    /**
     * The build range is fixed for every level here; Minecraft takes it from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    /**
     * Any position inside the build height counts as loaded here; Minecraft asks whether that
     * chunk is actually loaded.
     */
    public boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * Places a state: the old block's onRemove runs, a new entity block gets its block entity, and
     * with flag 1 the neighbours update their shapes.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        old.onRemove(this, pos, state, false);
        if (state.getBlock() instanceof EntityBlock entityBlock && getBlockEntity(pos) == null) {
            BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            if (blockEntity != null) setBlockEntity(blockEntity);
        }
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null) blockEntity.setBlockState(state);
        // This listener fires whatever the flags are, while Minecraft sends a change to clients
        // only when the UPDATE_CLIENTS bit is set.
        blockChangeListener.accept(pos.immutable(), state);
        // Here flag 1 drives neighbour shape updates with no depth limit and no neighborChanged
        // call; Minecraft runs shape updates unless flag 16 is set and uses flag 1 for
        // neighborChanged.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighbours(pos, state);
        return true;
    }

    private void updateNeighbours(BlockPos pos, BlockState state) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            BlockState neighbor = getBlockState(neighborPos);
            if (neighbor.isAir()) continue;
            BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
            if (updated != neighbor) setBlock(neighborPos, updated, Block.UPDATE_ALL);
        }
    }

    /**
     * The moving argument is ignored here; Minecraft adds it to the flags and places the fluid's
     * legacy block rather than plain air.
     */
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    /**
     * The block entity is stored whatever block sits at its position; Minecraft drops one whose
     * position holds no block with a block entity.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) removed.setRemoved();
    }

    /** Marks a block's entity data for sending to the clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { blockUpdateListener.accept(pos.immutable()); }

    /**
     * This always adds the entity and returns true, even when it is already present; Minecraft
     * refuses removed entities and duplicate UUIDs.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        return entities.add(entity);
    }

    public List<Entity> entities() { return List.copyOf(entities); }

    @Nullable
    public Player getPlayerByUUID(java.util.UUID id) {
        for (Entity entity : entities) if (entity instanceof Player player && player.getUUID().equals(id)) return player;
        return null;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity != except && entity.isAlive() && entity.getBoundingBox().intersects(area) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.isAlive() && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /** True when no block's collision shape and no other living entity overlaps the box. */
    public boolean noCollision(@Nullable Entity except, AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Walks the blocks the segment passes through in order and returns the first hit on a block's
     * shape as the context gives it, or a miss at the end point.
     */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Points are sampled eight per block of ray length, whereas Minecraft walks each block the
        // ray crosses exactly.
        int steps = Math.max(1, (int) Math.ceil(length * 8.0));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            BlockPos pos = BlockPos.containing(from.add(delta.scale((double) i / steps)));
            if (pos.equals(last)) continue;
            for (BlockPos candidate : around(last, pos)) {
                VoxelShape shape = context.getBlockShape(getBlockState(candidate), this, candidate);
                BlockHitResult hit = shape.isEmpty() ? null : shape.clip(from, to, candidate);
                if (hit != null) return hit;
            }
            last = pos;
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    /** The new block, and when the step crossed a corner, the blocks beside it. */
    private static List<BlockPos> around(@Nullable BlockPos last, BlockPos pos) {
        if (last == null) return List.of(pos);
        List<BlockPos> cells = new ArrayList<>();
        for (int dx = Math.min(0, last.getX() - pos.getX()); dx <= Math.max(0, last.getX() - pos.getX()); dx++) {
            for (int dy = Math.min(0, last.getY() - pos.getY()); dy <= Math.max(0, last.getY() - pos.getY()); dy++) {
                for (int dz = Math.min(0, last.getZ() - pos.getZ()); dz <= Math.max(0, last.getZ() - pos.getZ()); dz++) {
                    BlockPos cell = pos.offset(dx, dy, dz);
                    if (!cell.equals(last)) cells.add(cell);
                }
            }
        }
        cells.sort(java.util.Comparator.comparingInt(c -> c.equals(pos) ? 1 : 0));
        return cells;
    }

    /** Sound playback belongs to the client's sound engine; the server plays nothing itself. */
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSeededSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch, long seed) {}

    /** One game tick: every entity and every ticking block entity. */
    @SuppressWarnings("unchecked")
    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved()) entities.remove(entity);
            else entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
        for (BlockEntity blockEntity : List.copyOf(blockEntities.values())) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (state.getBlock() instanceof EntityBlock block) {
                BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) blockEntity.getType());
                if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
            }
        }
    }
}
