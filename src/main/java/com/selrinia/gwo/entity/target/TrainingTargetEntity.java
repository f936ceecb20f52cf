/*
 * Models a training target as an entity whose synced hit time drives the board's fall-and-reset
 * animation and, through the shared model, its collision box, shot clipping and surface normals.
 * On its first server tick it places a target block facing its yaw, or drops the target item if
 * placement fails, and then discards itself. On the client, each tick rebuilds the bounding box
 * when the animated angle or the yaw has changed. Bullets start the animation through hurtAt.
 * Player interaction either picks the target up or sends a fallen board straight to its reset.
 */
package com.selrinia.gwo.entity.target;

import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.entity.projectile.BulletEntity;
import com.selrinia.gwo.sound.GwoSounds;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TrainingTargetEntity extends Entity {
    /**
     * Game tick of the front-plate hit that started the animation; -1 means not hit, which elapsed
     * reports as -1 and the model treats as the upright pose.
     */
    private static final EntityDataAccessor<Long> HIT_TIME =
        SynchedEntityData.defineId(TrainingTargetEntity.class, EntityDataSerializers.LONG);
    /**
     * Long.MIN_VALUE marks that no sound has played yet; impactSound checks it before subtracting,
     * because now minus Long.MIN_VALUE would overflow.
     */
    private long lastImpactSound = Long.MIN_VALUE;
    /**
     * NaN equals no value, so the first client tick always rebuilds the bounding box.
     */
    private double collisionAngle = Double.NaN;
    private float collisionYaw = Float.NaN;

    public TrainingTargetEntity(EntityType<? extends TrainingTargetEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(HIT_TIME, -1L); }
    public double elapsed(float partial) {
        long hitTime = entityData.get(HIT_TIME);
        // Converts ticks to seconds at 20 per second, adding the partial tick for smooth
        // rendering: 10 ticks after the hit with partial 0.5 gives 10.5 / 20 = 0.525. Clamped at 0
        // so a hit time ahead of the clock gives no negative progress.
        return hitTime < 0L ? -1.0D : Math.max(0.0D, (level().getGameTime() - hitTime + partial) / 20.0D);
    }
    public double angle(float partial) { return TrainingTargetModel.INSTANCE.angle(elapsed(partial)); }
    public Optional<Vec3> clipShot(Vec3 start, Vec3 end) {
        return TrainingTargetModel.INSTANCE.clip(start, end, position(), getYRot(), angle(0.0F));
    }
    public Vec3 surfaceNormal(Vec3 point) {
        return TrainingTargetModel.INSTANCE.normalAt(point, position(), getYRot(), angle(0.0F));
    }
    @Override protected AABB makeBoundingBox() {
        // Without synced data attached yet, the box is built for the upright board (angle 0).
        double drawnAngle = getEntityData() == null ? 0.0D : angle(0.0F);
        return TrainingTargetModel.INSTANCE.collisionBounds(position(), getYRot(), drawnAngle);
    }
    /**
     * The box depends on yaw, so a rotation rebuilds it, but only once a position exists.
     */
    @Override public void setYRot(float yaw) { super.setYRot(yaw); if (position() != null) setBoundingBox(makeBoundingBox()); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return !isRemoved(); }
    @Override public boolean isPushable() { return false; }
    @Override public ItemStack getPickResult() { return new ItemStack(GwoMod.TRAINING_TARGET.get()); }

    @Override
    public void tick() {
        super.tick();
        // On the server the entity turns into a target block, or drops as an item if it cannot be placed.
        if (!level().isClientSide) {
            BlockPos position = blockPosition();
            Direction facing = Direction.fromYRot(getYRot());
            if (TargetBlock.canPlace(level(), position, facing, this)) {
                BlockState placed = TargetRegistration.BLOCK.get().defaultBlockState().setValue(TargetBlock.FACING, facing);
                // Flag 3 updates neighbours and sends the change to clients.
                level().setBlock(position, placed, 3);
                TargetRegistration.BLOCK.get().setPlacedBy(level(), position, placed, null,
                    new ItemStack(GwoMod.TRAINING_TARGET.get()));
            } else spawnAtLocation(GwoMod.TRAINING_TARGET.get());
            discard(); return;
        }
        double drawnAngle = angle(0.0F); if (drawnAngle != collisionAngle || getYRot() != collisionYaw) {
            setBoundingBox(makeBoundingBox()); collisionAngle = drawnAngle; collisionYaw = getYRot();
        }
    }

    /**
     * Generic damage does nothing; only hurtAt reacts, and only to bullets.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean hurtAt(DamageSource source, float amount, Vec3 point, Vec3 incoming) {
        if (!(source.getDirectEntity() instanceof BulletEntity)) return false;
        // Once a hit time is stored, further hits are refused, so a running animation is not
        // restarted.
        if (level().isClientSide || isRemoved() || amount <= 0.0F || isInvulnerableTo(source)
            || entityData.get(HIT_TIME) >= 0L) return false;
        // Only a front-plate hit starts the fall; any other bullet hit still plays the sound and
        // returns true.
        if (TrainingTargetModel.INSTANCE.isFrontPlateHit(point, incoming, position(), getYRot(), angle(0.0F)))
            entityData.set(HIT_TIME, level().getGameTime());
        impactSound(); return true;
    }
    private void impactSound() {
        long now = level().getGameTime();
        // Plays at most one sound per 2 game ticks: hits at ticks 100 and 101 sound once, hits at
        // 100 and 102 sound twice.
        if (lastImpactSound != Long.MIN_VALUE && now - lastImpactSound < 2L) return;
        lastImpactSound = now;
        level().playSound(null, getX(), getY() + 1.0D, getZ(), GwoSounds.TRAINING_TARGET_HIT.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        // Spectators and players who may not build get PASS.
        if (player.isSpectator() || !player.mayBuild()) return InteractionResult.PASS;
        if (!level().isClientSide && !isRemoved()) {
            if (player.isShiftKeyDown()) {
                ItemStack stack = new ItemStack(GwoMod.TRAINING_TARGET.get());
                // Creative players get nothing; others receive the item in their inventory, or it
                // drops if it does not fit.
                if (player.getAbilities().instabuild || player.getInventory().add(stack)) ; else spawnAtLocation(stack);
                discard();
            } else {
                double elapsed = elapsed(0.0F);
                // While the board lies fallen, between FALL_SECONDS and RESET_START, this
                // backdates the hit time by round(1.25 × 20) = 25 ticks. elapsed then equals
                // RESET_START, so the reset animation starts now.
                if (elapsed >= TrainingTargetModel.FALL_SECONDS && elapsed < TrainingTargetModel.RESET_START)
                    entityData.set(HIT_TIME, level().getGameTime() - Math.round(TrainingTargetModel.RESET_START * 20.0D));
            }
        }
        // SUCCESS on the client and CONSUME on the server, including when the server branch
        // changed nothing.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag loads as not hit.
        entityData.set(HIT_TIME, tag.contains("HitTime") ? tag.getLong("HitTime") : -1L);
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putLong("HitTime", entityData.get(HIT_TIME)); }
}
