// Stand-in for Minecraft's Entity: position, motion, rotation, a box from its type's size, synced
// data, persistent data and the tick.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId = 1;
    private final EntityType<?> type;
    private final int id = nextId++;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float xRot;
    private float yRot;
    private Pose pose = Pose.STANDING;
    private boolean removed;
    private boolean sprinting;
    private boolean noGravity;
    private CompoundTag persistentData;
    protected final SynchedEntityData entityData;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    public int tickCount;
    public int invulnerableTime;
    public boolean hasImpulse;
    public boolean hurtMarked;
    public double xo;
    public double yo;
    public double zo;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public net.minecraft.util.RandomSource getRandom() { return random; }

    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public DamageSources damageSources() { return new DamageSources(registryAccess()); }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 position) { setPos(position.x, position.y, position.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
        setPos(x, y, z);
    }

    protected AABB makeBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + type.getHeight(), getZ() + half);
    }

    public AABB getBoundingBox() { return bb; }

    public void setBoundingBox(AABB box) { bb = box; }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public float getEyeHeight() { return type.getHeight() * 0.85F; }

    public double getEyeY() { return getY() + getEyeHeight(); }

    public Vec3 getEyePosition() { return position.add(0.0, getEyeHeight(), 0.0); }

    /** The eye position between the last tick's and this tick's. */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick + getEyeHeight(), zo + (getZ() - zo) * partialTick);
    }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public double distanceToSqr(Vec3 point) { return position.distanceToSqr(point); }

    public double distanceToSqr(double x, double y, double z) { return distanceToSqr(new Vec3(x, y, z)); }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }

    public boolean isAlive() { return !removed; }

    public double yOld;
    public float walkDist;
    public float walkDistO;
    private boolean onGround;
    private boolean invisible;

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /** This stand-in has no vehicles, so every entity is its own root. */
    public Entity getRootVehicle() { return this; }

    /**
     * Both view rotations ignore partialTick here; Minecraft interpolates from the previous tick's
     * rotation when partialTick is below 1.
     */
    public float getViewXRot(float partialTick) { return getXRot(); }

    public float getViewYRot(float partialTick) { return getYRot(); }

    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public boolean isRemoved() { return removed; }

    /**
     * Only sets a flag here; Minecraft's discard also takes the entity out of its level.
     */
    public void discard() { removed = true; }

    public boolean isSpectator() { return false; }

    public boolean isAttackable() { return true; }

    public boolean isPickable() { return false; }

    public boolean canBeCollidedWith() { return false; }

    public boolean isPushable() { return false; }

    /**
     * Fixed to false here; Minecraft's Entity reads a synced silent flag.
     */
    public boolean isSilent() { return false; }

    /**
     * Swimming is read from the pose here, and isShiftKeyDown follows crouching; Minecraft's
     * Entity keeps a synced flag for each.
     */
    public boolean isSwimming() { return pose == Pose.SWIMMING; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public boolean isShiftKeyDown() { return isCrouching(); }

    /**
     * Always false here; in Minecraft an entity is a passenger whenever it has a vehicle.
     */
    public boolean isPassenger() { return false; }

    /** This stand-in's levels hold no fluids. */
    public boolean isInWaterOrBubble() { return false; }

    /**
     * Never true here; Minecraft's Entity is invulnerable when removed, or when flagged
     * invulnerable unless the source bypasses that.
     */
    public boolean isInvulnerableTo(DamageSource source) { return false; }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Nullable
    public ItemStack getPickResult() { return null; }

    /**
     * A fixed 64-block range here; Minecraft scales the range by the bounding box size and the
     * view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 64.0 * 64.0; }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item)); }

    /**
     * Drops the item at the feet without setting a pickup delay; Minecraft gives the dropped item
     * the default pickup delay.
     */
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        level.addFreshEntity(item);
        return item;
    }

    /** One tick: remembers the last position and counts the tick. */
    public void tick() {
        // Minecraft's base tick also updates fire, fluid and portal state; this stub only does
        // this bookkeeping.
        xo = getX();
        yo = getY();
        zo = getZ();
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return new ClientboundAddEntityPacket(this, serverEntity, 0);
    }

    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setPos(packet.getX(), packet.getY(), packet.getZ());
        setUUID(packet.getUUID());
    }
}
