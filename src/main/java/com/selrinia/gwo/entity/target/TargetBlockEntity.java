/*
 * Holds the state of one training target at its base cell: hitTime records the game tick of the
 * front-plate hit that knocked it down, or -1 while it stands. bulletHit starts the fall, tick
 * raises the target again 1.7 seconds later, and resetEarly moves a fall in progress ahead. Each
 * change runs sync, which sets DOWN on every cell of the target and sends hitTime to clients.
 * Elapsed time, fall angle and surface normal are all derived from hitTime and the game clock, so
 * client and server agree once the tag arrives.
 */
package com.selrinia.gwo.entity.target;

import com.selrinia.gwo.sound.GwoSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TargetBlockEntity extends BlockEntity {
    /**
     * Cached trace box. traceBounds() rebuilds it only when none exists yet or the facing yaw
     * differs from the yaw it was built for.
     */
    private AABB traceBounds;
    private float boundsYaw = Float.NaN;

    public AABB traceBounds() {
        float yaw = yaw();
        if (traceBounds == null || boundsYaw != yaw) {
            traceBounds = TrainingTargetModel.placementBounds(position(), yaw);
            boundsYaw = yaw;
        }
        return traceBounds;
    }
    /**
     * Game time of the last front-plate hit, or -1 while the target stands; it is saved and sent
     * to clients.
     */
    public long hitTime = -1;
    /**
     * Tick of the last hit sound. MIN_VALUE marks that no sound has played yet, and the
     * short-circuit avoids the overflowing subtraction now - lastSound.
     */
    private long lastSound = Long.MIN_VALUE;
    /**
     * Set during creative breaks so that removal drops no item; not saved.
     */
    public boolean suppressDrop;

    public TargetBlockEntity(BlockPos pos, BlockState state) {
        super(TargetRegistration.ENTITY.get(), pos, state);
    }

    public Vec3 position() {
        // Bottom centre of the base cell, where the model is anchored.
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5);
    }

    public float yaw() { return getBlockState().getValue(TargetBlock.FACING).toYRot(); }

    public double elapsed(float partialTick) {
        // Seconds since the hit, including the partial tick and never negative; -1 with no level
        // or while the target stands. A hit at tick 100, read at tick 130 with partial 0.5, gives
        // 30.5 / 20 = 1.525.
        return level == null || hitTime < 0 ? -1 : Math.max(0, (level.getGameTime() - hitTime + partialTick) / 20.0);
    }

    public double angle(float partialTick) { return TrainingTargetModel.INSTANCE.angle(elapsed(partialTick)); }

    public Vec3 normal(Vec3 hitPos) {
        return TrainingTargetModel.INSTANCE.normalAt(hitPos, position(), yaw(), angle(0));
    }

    public boolean bulletHit(Vec3 hitPos, Vec3 incoming) {
        // Client calls, and hits on a target that is already down, change nothing and report no
        // front hit.
        if (level == null || level.isClientSide || hitTime >= 0) return false;
        boolean front = TrainingTargetModel.INSTANCE.isFrontPlateHit(
                hitPos, incoming, position(), yaw(), angle(0));
        if (front) {
            hitTime = level.getGameTime();
            sync();
        }
        long now = level.getGameTime();
        // Any hit, front or not, plays the sound, but at most once every two ticks.
        if (lastSound == Long.MIN_VALUE || now - lastSound >= 2) {
            lastSound = now;
            level.playSound(null, worldPosition, GwoSounds.TRAINING_TARGET_HIT.get(), SoundSource.BLOCKS, 1, 1);
        }
        return front;
    }

    public void resetEarly() {
        // Acts only between 0.25 and 1.25 seconds into a fall; level is non-null here, since
        // elapsed returns -1 without it. Setting hitTime 25 ticks back puts elapsed at 1.25, so
        // tick stands the target up 9 ticks later at 1.7; for example, a hit at 1000 used at 1010
        // gives hitTime 985 and a reset at 1019.
        if (elapsed(0) >= 0.25 && elapsed(0) < 1.25) {
            hitTime = level.getGameTime() - 25;
            sync();
        }
    }

    private void sync() {
        // Marks the entity for saving, re-creates any missing extension, then copies DOWN onto the
        // base, the upper cell and each extension whose origin is this base.
        setChanged();
        if (level == null) return;
        BlockState state = getBlockState();
        TargetBlock.ensureExtensions(level, worldPosition, state);
        boolean down = hitTime >= 0;
        level.setBlock(worldPosition, state.setValue(TargetBlock.DOWN, down), 3);
        BlockState top = level.getBlockState(worldPosition.above());
        if (top.is(TargetRegistration.BLOCK.get()))
            level.setBlock(worldPosition.above(), top.setValue(TargetBlock.DOWN, down), 3);
        for (int distance = 1; distance <= 2; distance++) {
            BlockPos neighborPos = worldPosition.relative(state.getValue(TargetBlock.FACING), distance);
            BlockState extension = level.getBlockState(neighborPos);
            if (extension.is(TargetRegistration.BLOCK.get())
                    && TargetBlock.origin(neighborPos, extension).equals(worldPosition))
                level.setBlock(neighborPos, extension.setValue(TargetBlock.DOWN, down), 3);
        }
        // Sends the block update, so getUpdatePacket carries hitTime to clients.
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TargetBlockEntity blockEntity) {
        // Every 20 game ticks, the server re-places extensions in cells that have become free.
        if (!level.isClientSide && level.getGameTime() % 20 == 0)
            TargetBlock.ensureExtensions(level, pos, state);
        // Stands the target up 1.7 seconds after the hit.
        if (!level.isClientSide && blockEntity.hitTime >= 0 && blockEntity.elapsed(0) >= 1.7) {
            blockEntity.hitTime = -1;
            blockEntity.sync();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Kept in TargetTrace from load until chunk unload or removal.
        TargetTrace.add(this);
    }

    @Override
    public void onChunkUnloaded() { TargetTrace.remove(this); super.onChunkUnloaded(); }

    @Override
    public void setRemoved() { TargetTrace.remove(this); super.setRemoved(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("HitTime", hitTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without HitTime loads as a standing target.
        hitTime = tag.contains("HitTime") ? tag.getLong("HitTime") : -1;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only hitTime goes to clients.
        CompoundTag tag = new CompoundTag();
        tag.putLong("HitTime", hitTime);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) { handleUpdateTag(packet.getTag(), registries); }
}
