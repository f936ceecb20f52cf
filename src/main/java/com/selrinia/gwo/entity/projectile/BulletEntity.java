/*
 * Flies a bullet: the server moves it and checks for hits, while clients only draw the motion from
 * synced values. configure fills in the profile, the starting damage and the synced velocity,
 * gravity, drag and tracer values. Each server tick clips blocks first, then looks for entities
 * only up to that block hit. The nearest entity hit wins; otherwise the block hit, or else the
 * bullet moves on. onHitEntity works out damage from distance, body part, armor plates and armor
 * toughness, and sends feedback payloads. The bullet then either stops or keeps going with less
 * damage and speed; hitEntityIds is shared by the candidate filter and the hit handler so one
 * target is never hit twice.
 */
package com.selrinia.gwo.entity.projectile;

import com.selrinia.gwo.armor.ArmorPlateSystem;
import com.selrinia.gwo.entity.target.TargetBlockEntity;
import com.selrinia.gwo.entity.target.TargetTrace;
import com.selrinia.gwo.entity.target.TrainingTargetEntity;
import com.selrinia.gwo.entity.target.TrainingTargetModel;
import com.selrinia.gwo.network.ModPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * An entity with its own ballistics: motion comes from delta movement plus the profile's per-tick
 * drag and gravity, not from vanilla projectile physics.
 */
public class BulletEntity extends Entity {
    /**
     * The full-precision velocity, kept for clients; onSyncedDataUpdated copies it into client
     * delta movement, and it is set again after each pass through an entity.
     */
    public static final EntityDataAccessor<Vector3f> EXACT_VELOCITY =
            SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Gravity and the air and water retention values are synced so clientVelocityAfterTick can
     * copy the server's motion without a profile.
     */
    private static final EntityDataAccessor<Float> GRAVITY_PER_TICK = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIR_VELOCITY_RETENTION = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> WATER_VELOCITY_RETENTION = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Tracer look (visibility, size, length, color) is only stored here and read back through
     * getters.
     */
    private static final EntityDataAccessor<Boolean> TRACER_VISIBLE = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Long> FIRE_EVENT_ID = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<String> AMMO_ID = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> TRACER_SIZE_MULTIPLIER = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> TRACER_LENGTH_MULTIPLIER = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> TRACER_COLOR = SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.INT);

    /**
     * The shooter's entity id, with 0 meaning none; it travels as the spawn packet's data so
     * clients can look the shooter up.
     */
    private int shooterId;
    /**
     * Cached shooter; it may stay null until resolveShooter finds an entity with shooterId.
     */
    private LivingEntity shooter;
    /**
     * Set only by configure; a server tick with no profile discards the bullet.
     */
    private ResolvedBallisticProfile profile;
    /** 0 = обычная пуля; иное значение = визуал энергетики (цвет попадания). */
    private int energyImpactColor;

    public void setEnergyImpactColor(int color) { this.energyImpactColor = color; }

    /**
     * Damage before distance and body-part multipliers; it shrinks by damageRetention after each
     * entity the bullet passes through.
     */
    private float currentDamage = 6.0F;
    /**
     * How many more entities the bullet may hit before it is discarded; it starts at
     * profile.maxEntityHits().
     */
    private int remainingEntityHits = 1;
    /**
     * Path length so far, including partial segments up to hits; it drives the max-distance limit
     * and damage falloff.
     */
    private double traveledDistance;
    /**
     * Set on the first server tick and used for the distance reported in target readings.
     */
    private Vec3 launchPosition;
    /**
     * Ids of damage targets already hit (the parent entity for multipart parts), so a bullet
     * passing through cannot hit the same target twice.
     */
    private final Set<Integer> hitEntityIds = new HashSet<>();
    /**
     * Render-only positions and directions that are not synced; this class only stores them.
     */
    private Vec3 firstPersonRenderOffset;
    private Vec3 firstPersonShotOrigin;
    private Vec3 firstPersonGunDirection;
    private Vec3 thirdPersonMuzzleOrigin;
    private Vec3 thirdPersonGunDirection;

    public BulletEntity(EntityType<? extends BulletEntity> type, Level level) { super(type, level); }

    /**
     * Must be called on the server before the first tick, or tick discards the bullet because
     * profile is null. Velocity is the unit direction times muzzle speed; for example direction
     * (0,0,2) at speed 3 becomes (0,0,3).
     */
    public void configure(LivingEntity shooter, ResolvedBallisticProfile profile, Vec3 direction,
                          boolean visible, long fireEventId, net.minecraft.resources.ResourceLocation ammoId,
                          float tracerLengthMultiplier, float tracerSizeMultiplier, int tracerColor) {
        this.setShooter(shooter);
        this.profile = profile;
        this.currentDamage = profile.damage();
        this.remainingEntityHits = profile.maxEntityHits();
        // A null or near-zero direction cannot be normalized, so it falls back to +Z.
        Vec3 normalized = direction == null || direction.lengthSqr() < 1.0E-12 ? new Vec3(0, 0, 1) : direction.normalize();
        Vec3 velocity = normalized.scale(profile.muzzleVelocityPerTick());
        // Sets both the live motion and the synced exact copy so server and clients start from the
        // same vector.
        super.setDeltaMovement(velocity);
        this.getEntityData().set(EXACT_VELOCITY, velocity.toVector3f());
        this.getEntityData().set(GRAVITY_PER_TICK, (float) profile.gravityPerTick());
        this.getEntityData().set(AIR_VELOCITY_RETENTION, (float) profile.airVelocityRetention());
        this.getEntityData().set(WATER_VELOCITY_RETENTION, (float) profile.waterVelocityRetention());
        this.getEntityData().set(TRACER_VISIBLE, visible);
        this.getEntityData().set(FIRE_EVENT_ID, fireEventId);
        // A null ammo id is stored as an empty string, because the synced string cannot be null;
        // getAmmoId turns blank back into null.
        this.getEntityData().set(AMMO_ID, ammoId == null ? "" : ammoId.toString());
        // Clamps: a length multiplier of -1 becomes 0, and a size multiplier of 0 becomes 0.01, so
        // a tracer never gets a negative or zero size.
        this.getEntityData().set(TRACER_LENGTH_MULTIPLIER, Math.max(0.0F, tracerLengthMultiplier));
        this.getEntityData().set(TRACER_SIZE_MULTIPLIER, Math.max(0.01F, tracerSizeMultiplier));
        this.getEntityData().set(TRACER_COLOR, tracerColor);
    }
    public void setShooter(LivingEntity shooter) { this.shooter = shooter; this.shooterId = shooter == null ? 0 : shooter.getId(); }
    /**
     * Tries to resolve the shooter from its id first, so a client that got only the id can still
     * return the entity once it is loaded.
     */
    public LivingEntity getShooter() { resolveShooter(); return shooter; }
    public int getShooterId() { return shooterId; }
    public boolean isTracerVisible() { return this.getEntityData().get(TRACER_VISIBLE); }
    public long getFireEventId() { return this.getEntityData().get(FIRE_EVENT_ID); }
    public net.minecraft.resources.ResourceLocation getAmmoId() {
        String value = this.getEntityData().get(AMMO_ID);
        // Blank gives null; ResourceLocation.tryParse also gives null for text it cannot parse.
        return value.isBlank() ? null : net.minecraft.resources.ResourceLocation.tryParse(value);
    }

    public float getTracerSizeMultiplier() { return this.getEntityData().get(TRACER_SIZE_MULTIPLIER); }
    public float getTracerLengthMultiplier() { return this.getEntityData().get(TRACER_LENGTH_MULTIPLIER); }
    public int getTracerColor() { return this.getEntityData().get(TRACER_COLOR); }

    public Vec3 getFirstPersonRenderOffset() { return firstPersonRenderOffset; }
    public void setFirstPersonRenderOffset(Vec3 firstPersonRenderOffset) { this.firstPersonRenderOffset = firstPersonRenderOffset; }

    public Vec3 getFirstPersonShotOrigin() { return firstPersonShotOrigin; }
    public void setFirstPersonShotOrigin(Vec3 firstPersonShotOrigin) { this.firstPersonShotOrigin = firstPersonShotOrigin; }
    public Vec3 getFirstPersonGunDirection() { return firstPersonGunDirection; }
    public void setFirstPersonGunDirection(Vec3 firstPersonGunDirection) {
        // A null or near-zero direction is stored as null rather than normalized, which avoids
        // dividing by an almost-zero length.
        this.firstPersonGunDirection = firstPersonGunDirection == null || firstPersonGunDirection.lengthSqr() < 1.0E-12
                ? null : firstPersonGunDirection.normalize();
    }

    public Vec3 getThirdPersonMuzzleOrigin() { return thirdPersonMuzzleOrigin; }
    public void setThirdPersonMuzzleOrigin(Vec3 thirdPersonMuzzleOrigin) { this.thirdPersonMuzzleOrigin = thirdPersonMuzzleOrigin; }
    public Vec3 getThirdPersonGunDirection() { return thirdPersonGunDirection; }
    public void setThirdPersonGunDirection(Vec3 thirdPersonGunDirection) {
        this.thirdPersonGunDirection = thirdPersonGunDirection == null || thirdPersonGunDirection.lengthSqr() < 1.0E-12
                ? null : thirdPersonGunDirection.normalize();
    }

    /**
     * With these defaults (gravity 0, both retentions 1), an unconfigured bullet keeps a straight,
     * constant speed on clients.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(EXACT_VELOCITY, new Vector3f());
        builder.define(GRAVITY_PER_TICK, 0.0F);
        builder.define(AIR_VELOCITY_RETENTION, 1.0F);
        builder.define(WATER_VELOCITY_RETENTION, 1.0F);
        builder.define(TRACER_VISIBLE, true);
        builder.define(FIRE_EVENT_ID, 0L);
        builder.define(AMMO_ID, "");
        builder.define(TRACER_LENGTH_MULTIPLIER, 1.0F);
        builder.define(TRACER_SIZE_MULTIPLIER, 1.0F);
        builder.define(TRACER_COLOR, -5216);
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only clients apply the synced velocity, replacing the motion that came with the spawn or
        // motion packets so the client matches the server's exact vector.
        if (EXACT_VELOCITY.equals(key) && level().isClientSide) {
            Vector3f v = this.getEntityData().get(EXACT_VELOCITY);
            super.setDeltaMovement(new Vec3(v.x(), v.y(), v.z()));
        }
    }

    @Override public void tick() {
        super.tick();
        // Clients never check for collisions; they only move forward, and the server decides every
        // hit.
        if (level().isClientSide) { tickClientSimulation(); return; }
        resolveShooter();
        if (profile == null) { discard(); return; }
        // Lifetime and range limits are checked before moving, so a bullet that has gone exactly
        // maxDistance is removed at the start of the next tick.
        if (tickCount > profile.maxLifeTicks() || traveledDistance >= profile.maxDistance()) { discard(); return; }
        if (launchPosition == null) launchPosition = position();

        Vec3 start = position();
        Vec3 velocity = getDeltaMovement();
        // A zero velocity would give an empty segment and leave the bullet stuck, so it is
        // removed.
        if (velocity.lengthSqr() < 1.0E-12) { discard(); return; }
        Vec3 end = start.add(velocity);

        // Blocks are clipped first so the entity search below can stop at the block surface; an
        // entity behind a wall is never reached.
        BlockHitResult blockHit = clipBlocks(start, end);
        Vec3 entityClipEnd = blockHit.getType() == HitResult.Type.MISS ? end : blockHit.getLocation();
        EntityImpact entityImpact = closestEntityImpact(start, entityClipEnd, velocity);

        // An entity impact always wins because its segment ends at the block hit, so it is never
        // farther than the block.
        if (entityImpact != null) {
            onHitEntity(entityImpact, start, velocity);
            return;
        }
        if (blockHit.getType() != HitResult.Type.MISS) {
            // Only the distance up to the impact is added, not the whole tick's velocity, so
            // falloff at the block uses the real path length.
            traveledDistance += start.distanceTo(blockHit.getLocation());
            onHitBlock(blockHit);
            return;
        }

        traveledDistance += velocity.length();
        setPos(end);
        // Drag is picked by whether the new position is in water, and profile.velocityAfterTick
        // then updates the velocity.
        setDeltaMovement(velocityAfterTick(velocity, isInWaterAt(end)));
    }

    private void tickClientSimulation() {
        // Uses the synced exact velocity if delta movement is still near zero, for example when no
        // motion has come from the spawn packet yet.
        Vec3 velocity = getDeltaMovement();
        if (velocity.lengthSqr() < 1.0E-12) {
            Vector3f exact = this.getEntityData().get(EXACT_VELOCITY);
            velocity = new Vec3(exact.x(), exact.y(), exact.z());
        }

        Vec3 end = position().add(velocity);
        setPos(end);
        // Water is checked at the new position, the same way as on the server.
        setDeltaMovement(clientVelocityAfterTick(velocity, isInWaterAt(end)));
    }

    private BlockHitResult clipBlocks(Vec3 start, Vec3 end) {
        // Uses block collider shapes and ignores fluids, so water and lava do not stop the bullet.
        return TargetTrace.clip(level(), new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this) {
            @Override
            @NotNull
            public VoxelShape getBlockShape(@NotNull BlockState state,
                                            @NotNull BlockGetter level,
                                            @NotNull BlockPos pos) {
                // Leaves get an empty shape, so bullets pass through foliage.
                if (state.is(BlockTags.LEAVES)) return Shapes.empty();
                return super.getBlockShape(state, level, pos);
            }
        });
    }

    private EntityImpact closestEntityImpact(Vec3 start, Vec3 end, Vec3 velocity) {
        // The search box covers the bounding box swept along this tick's velocity, grown by the
        // hitbox inflation but never less than 0.9; with an inflation of 0.1 it grows by 0.9, with
        // 1.2 by 1.2.
        AABB search = getBoundingBox()
                .expandTowards(velocity)
                .inflate(Math.max(profile.hitboxInflation(), 0.9D));
        List<EntityImpact> candidates = new ArrayList<>();

        for (Entity hitPart : level().getEntities(this, search, this::canHitEntity)) {
            Entity target = damageTarget(hitPart);
            if (target == shooter || hitEntityIds.contains(target.getId())) continue;

            // Players are tested by body part, and the part found drives the headshot and limb
            // multipliers.
            if (target instanceof Player player) {
                // Игрок проверяется только через PlayerBodyHitboxResolver, без AABB.
                Optional<PlayerBodyHitboxResolver.Hit> playerHit =
                        PlayerBodyHitboxResolver.intersect(player, start, end, profile.hitboxInflation());
                if (playerHit.isEmpty()) continue;

                PlayerBodyHitboxResolver.Hit hit = playerHit.get();
                candidates.add(new EntityImpact(hitPart, target, hit.location(),
                        start.distanceToSqr(hit.location()), hit.part()));
                continue;
            }

            // Training targets are tested against their own shape through clipShot and always
            // count as BODY hits.
            if (hitPart instanceof TrainingTargetEntity dummy) {
                dummy.clipShot(start, end).ifPresent(hit -> candidates.add(new EntityImpact(
                        hitPart, target, hit, start.distanceToSqr(hit),
                        PlayerBodyHitboxResolver.BodyPart.BODY)));
                continue;
            }

            // Any other entity is tested against its inflated bounding box; a segment that starts
            // inside the box counts as a hit at the start, distance zero, so it ranks first.
            AABB hitBox = hitPart.getBoundingBox().inflate(profile.hitboxInflation());
            Optional<Vec3> hit = hitBox.contains(start) ? Optional.of(start) : hitBox.clip(start, end);
            if (hit.isEmpty()) continue;

            candidates.add(new EntityImpact(hitPart, target, hit.get(),
                    start.distanceToSqr(hit.get()), PlayerBodyHitboxResolver.BodyPart.BODY));
        }

        // Picks the nearest impact by squared distance from the segment start, or null when there
        // are no candidates.
        return candidates.stream()
                .min(Comparator.comparingDouble(EntityImpact::distanceSqr))
                .orElse(null);
    }

    private boolean canHitEntity(Entity entity) {
        // Filters out spectators, dead entities and entities that cannot be picked before any
        // shape test, then the shooter and targets already hit.
        if (entity == this || entity.isSpectator() || !entity.isAlive() || !entity.isPickable()) return false;
        Entity target = damageTarget(entity);
        return target != shooter && !hitEntityIds.contains(target.getId());
    }

    private static Entity damageTarget(Entity hitPart) {
        // A multipart part maps to its parent, so dedupe, headshot checks and armor use the
        // parent, while the damage call still goes to the part.
        return hitPart instanceof PartEntity<?> part ? part.getParent() : hitPart;
    }

    private void onHitEntity(EntityImpact impact, Vec3 segmentStart, Vec3 incomingVelocity) {
        Entity hitPart = impact.hitPart();
        Entity target = impact.damageTarget();
        // Path length at the impact point, used for falloff and passed on if the bullet keeps
        // going.
        double hitDistance = traveledDistance + segmentStart.distanceTo(impact.location());
        // An Enderman only gets a zero-damage hurt call with the bullet source when the shooter is
        // known, and the bullet always stops there.
        if (target instanceof EnderMan) {
            if (shooter != null) {
                target.hurt(com.selrinia.gwo.entity.ModDamageTypes.bullet(
                        level().registryAccess(),
                        this,
                        shooter,
                        profile.armorPenetration() > 0.0F
                ), 0.0F);
            }
            discard();
            return;
        }
        // Clears the target's invulnerability window so bullets fired close together each deal
        // damage.
        target.invulnerableTime = 0;

        // Damage is current damage times falloff times the headshot or body-part factor times the
        // location factor. For example 6 × 0.8 × 1.0 (chest) × 1.0 gives 4.8.
        float baseDamage = currentDamage * profile.damageMultiplierAt(hitDistance);
        boolean headshot = isHeadshot(target, impact.bodyPart(), impact.location());
        float damage = baseDamage
                * (headshot ? profile.headshotMultiplier() : bodyPartMultiplier(impact.bodyPart()));
        // Location keys for locationMultiplierAt; any part not matched here, such as HEAD when the
        // hit is not a headshot or BODY, counts as chest.
        String damageLocation = headshot
                ? "head"
                : switch (impact.bodyPart()) {
                    case ABDOMEN -> "abdomen";
                    case LEFT_ARM, RIGHT_ARM -> "arms";
                    case LEFT_LEG, RIGHT_LEG -> "legs";
                    default -> "chest";
                };
        damage *= profile.locationMultiplierAt(hitDistance, damageLocation);

        // Armor, helmet and plate state is captured before damage so it can be compared afterwards
        // to detect broken armor for hit feedback.
        LivingEntity livingBefore = target instanceof LivingEntity living ? living : null;
        int armorBefore = armorPieces(livingBefore);
        ItemStack helmetBefore = equipmentCopy(livingBefore, EquipmentSlot.HEAD);
        boolean helmetArmored = helmetBefore.getItem() instanceof net.minecraft.world.item.ArmorItem;
        boolean heavyHelmet = isHeavyHelmet(helmetBefore);
        float armorPointsBefore = livingBefore instanceof ServerPlayer serverPlayer
                ? ArmorPlateSystem.points(serverPlayer) : 0.0F;
        // A target counts as armored if it has any armor value, any worn armor piece or any plate
        // points.
        boolean armored = livingBefore != null
                && (livingBefore.getArmorValue() > 0 || armorBefore > 0 || armorPointsBefore > 0.0F);

        boolean applied;
        ArmorPlateSystem.Absorption armorAbsorption = null;
        if (target instanceof ServerPlayer attachmentPlayer) {
            // Плитки забирают урон до ванильной брони; headshot обходит плитки.
            if (!headshot && armorPointsBefore > 0.0F) {
                // Plates take their share first; only the health damage left over goes on to the
                // normal damage path, and the new plate state is sent to the player.
                armorAbsorption = ArmorPlateSystem.absorb(
                        attachmentPlayer, damage, profile.armorPenetration());
                damage = armorAbsorption.healthDamage();
                ArmorPlateSystem.sync(attachmentPlayer);
            }

            // Движение игрока восстанавливается после попадания, отдачи от пули нет.
            Vec3 deltaBeforeHit = attachmentPlayer.getDeltaMovement();
            // hasImpulse and hurtMarked are saved so they can be restored after the hurt call,
            // along with the motion that is sent again.
            boolean hasImpulse = attachmentPlayer.hasImpulse;
            boolean hurtMarked = attachmentPlayer.hurtMarked;
            // A hit that only strikes a plate still counts as applied, even if no health damage
            // follows.
            applied = armorAbsorption != null && armorAbsorption.hitPlate();
            if (damage > 0.0F) {
                applied |= applyBulletDamage(hitPart, target, damage);
            }
            attachmentPlayer.setDeltaMovement(deltaBeforeHit);
            attachmentPlayer.connection.send(new ClientboundSetEntityMotionPacket(attachmentPlayer));
            attachmentPlayer.hasImpulse = hasImpulse;
            attachmentPlayer.hurtMarked = hurtMarked;
        } else if (target instanceof TrainingTargetEntity dummy) {
            // Front-plate detection is computed from the hit point, the incoming direction and the
            // target's pose before hurtAt runs.
            boolean frontReading = TrainingTargetModel.INSTANCE.isFrontPlateHit(
                    impact.location(), incomingVelocity,
                    dummy.position(), dummy.getYRot(), dummy.angle(0.0F));
            DamageSource source = com.selrinia.gwo.entity.ModDamageTypes.bullet(
                    level().registryAccess(), this, shooter,
                    profile.armorPenetration() > 0.0F);
            applied = dummy.hurtAt(source, damage, impact.location(), incomingVelocity);
            // A reading payload goes only to a player shooter, only for a front hit that was
            // applied, and only once the launch point is known.
            if (applied && frontReading && shooter instanceof ServerPlayer player && launchPosition != null) {
                PacketDistributor.sendToPlayer(player, new ModPayloads.TargetReadingPayload(
                        getFireEventId(), target.getId(), damage,
                        launchPosition.distanceTo(impact.location())));
            }
        } else {
            applied = applyBulletDamage(hitPart, target, damage);
        }
        // Hit feedback is sent only when damage or a plate hit actually happened and the shooter
        // is a server player.
        if (applied && shooter instanceof ServerPlayer shooterPlayer) {
            boolean killed = livingBefore != null && (!livingBefore.isAlive() || livingBefore.isDeadOrDying());
            // Armor counts as broken if worn pieces dropped during the hit, or if the plates were
            // fully used up.
            boolean armorBroken = armorPieces(livingBefore) < armorBefore;
            if (armorAbsorption != null && armorAbsorption.fullyDepleted()) {
                armorBroken = true;
            }
            // Compares against the copy taken before the hit; a helmet that broke leaves the slot
            // empty.
            boolean helmetBroken = helmetArmored && equipmentCopy(livingBefore, EquipmentSlot.HEAD).isEmpty();
            int feedback = ModPayloads.HitFeedbackPayload.classify(
                    headshot, killed, armored, armorBroken, helmetArmored, heavyHelmet, helmetBroken);
            PacketDistributor.sendToPlayer(shooterPlayer,
                    new ModPayloads.HitFeedbackPayload(getFireEventId(), target.getId(), feedback, impact.location()));
        }
        // Энергетика: искра в точке попадания.
        emitEnergyImpact(impact.location());
        // The target is recorded before any return, so a bullet that keeps going skips it on later
        // ticks.
        hitEntityIds.add(target.getId());
        // Training targets always stop the bullet, whatever hits remain.
        if (target instanceof TrainingTargetEntity) {
            discard();
            return;
        }
        remainingEntityHits--;
        if (remainingEntityHits <= 0) { discard(); return; }

        // Penetration: with damageRetention 0.7, damage 6 becomes 4.2, and the speed shrinks the
        // same way by speedRetention.
        currentDamage *= profile.damageRetention();
        Vec3 nextVelocity = incomingVelocity.scale(profile.speedRetention());
        Vec3 offset = incomingVelocity.normalize();
        // Moves the bullet 0.01 past the impact along its path so the next segment starts beyond
        // the hit surface.
        setPos(impact.location().add(offset.scale(0.01D)));
        traveledDistance = hitDistance + 0.01D;
        setDeltaMovement(nextVelocity);
        // Resyncs the reduced velocity so client tracers slow down at the same point.
        getEntityData().set(EXACT_VELOCITY, nextVelocity.toVector3f());
    }

    /**
     * HEAD and BODY fall to 1.0; headshots use headshotMultiplier instead, which is applied by the
     * caller.
     */
    private float bodyPartMultiplier(PlayerBodyHitboxResolver.BodyPart bodyPart) {
        return switch (bodyPart) {
            case CHEST -> profile.bodyDamage().chest();
            case ABDOMEN -> profile.bodyDamage().abdomen();
            case LEFT_ARM, RIGHT_ARM -> profile.bodyDamage().arms();
            case LEFT_LEG, RIGHT_LEG -> profile.bodyDamage().legs();
            default -> 1.0F;
        };
    }
    private boolean isHeadshot(Entity target, PlayerBodyHitboxResolver.BodyPart bodyPart, Vec3 hitLocation) {
        // Non-living targets and entity types tagged as immune can never be headshot.
        if (!(target instanceof LivingEntity) || target.getType().is(com.selrinia.gwo.entity.ModDamageTypes.HEADSHOT_IMMUNE)) return false;
        if (target instanceof Player) return bodyPart == PlayerBodyHitboxResolver.BodyPart.HEAD;
        AABB hitBox = target.getBoundingBox();
        // For non-player targets, the top fraction of the box is the head. For example, height
        // 1.95 and fraction 0.15 give a head zone from maxY - 0.2925 upward.
        double headTop = hitBox.maxY - hitBox.getYsize() * profile.headshotHeightFraction();
        return hitLocation.y >= headTop;
    }
    private static int armorPieces(LivingEntity living) {
        if (living == null) return 0;
        int count = 0;
        // Counts worn armor slots that are not empty, whatever item they hold.
        for (ItemStack armor : living.getArmorSlots()) if (!armor.isEmpty()) count++;
        return count;
    }

    private static net.minecraft.world.item.ItemStack equipmentCopy(
            LivingEntity living, EquipmentSlot slot) {
        // Returns a copy so that the earlier snapshot still holds the helmet even if the live
        // stack is used up when it breaks.
        return living == null ? net.minecraft.world.item.ItemStack.EMPTY : living.getItemBySlot(slot).copy();
    }

    private static boolean isHeavyHelmet(net.minecraft.world.item.ItemStack helmet) {
        // A helmet with a defense of 3 or more counts as heavy for hit feedback.
        return helmet.getItem() instanceof net.minecraft.world.item.ArmorItem armorItem
                && armorItem.getDefense() >= 3;
    }

    private boolean applyBulletDamage(Entity hitPart, Entity target, float damage) {
        DamageSource source = com.selrinia.gwo.entity.ModDamageTypes.bullet(
                level().registryAccess(),
                this,
                shooter,
                profile.armorPenetration() > 0.0F);
        // Armor is worked out on the parent target, but the hurt call goes to the part that was
        // hit, so multipart entities handle it their own way.
        float inputDamage = armorAdjustedInputDamage(target, source, damage);
        return hitPart.hurt(source, inputDamage);
    }

    /**
     * Подбирает входной урон так, чтобы после CombatRules цель получила урон,
     * смещённый к заявленному на долю пробития брони патрона.
     */
    private float armorAdjustedInputDamage(Entity target, DamageSource source, float desiredDamage) {
        // Makes armor penetration work by raising the input damage. The goal is lerp(penetration,
        // damage after vanilla armor, desired). For example, with penetration 0.5, desired 10 and
        // 6 after armor, the goal is 8, and the search finds the input that leaves 8 after armor.
        if (!(target instanceof LivingEntity living) || profile.armorPenetration() <= 0.0F || desiredDamage <= 0.0F) {
            return desiredDamage;
        }
        float armor = living.getArmorValue();
        float toughness = (float) living.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        if (armor <= 0.0F) return desiredDamage;

        float takenWithoutPenetration = CombatRules.getDamageAfterAbsorb(
                living, desiredDamage, source, armor, toughness);
        float takenWithPenetration = Mth.lerp(
                profile.armorPenetration(), takenWithoutPenetration, desiredDamage);
        // If penetration would not raise the damage taken in any useful way, the desired value is
        // used as it is.
        if (takenWithPenetration <= takenWithoutPenetration + 1.0E-4F) return desiredDamage;

        float low = desiredDamage;
        // Doubles the upper bound until it reaches the goal after armor, with a cap of desired ×
        // 128 + 128 so the loop always ends.
        float high = Math.max(desiredDamage * 2.0F, 1.0F);
        while (CombatRules.getDamageAfterAbsorb(living, high, source, armor, toughness) < takenWithPenetration
                && high < desiredDamage * 128.0F + 128.0F) {
            high *= 2.0F;
        }
        // 18 halvings shrink the range by about 262,000 times; returning high gives an input whose
        // damage after armor is at or just above the goal, since absorption grows with input.
        for (int i = 0; i < 18; i++) {
            float middle = (low + high) * 0.5F;
            float takenAtMiddle = CombatRules.getDamageAfterAbsorb(
                    living, middle, source, armor, toughness);
            if (takenAtMiddle < takenWithPenetration) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return high;
    }

    /** Энергетика: искра в точке попадания, если задан цвет. */
    private void emitEnergyImpact(Vec3 location) {
        // A color of 0 means a normal bullet with no energy spark; it is also never sent from a
        // client level.
        if (energyImpactColor == 0 || !(level() instanceof ServerLevel serverLevel)) return;
        PacketDistributor.sendToPlayersTrackingChunk(
                serverLevel, new ChunkPos(BlockPos.containing(location)),
                new ModPayloads.EnergyImpactPayload(location, energyImpactColor));
    }

    private void onHitBlock(BlockHitResult hit) {
        Level level = level();
        // The spark is moved 0.015 off the face along its normal so it shows just in front of the
        // surface.
        emitEnergyImpact(hit.getLocation().add(
                Vec3.atLowerCornerOf(hit.getDirection().getNormal()).scale(0.015D)));
        if (level.getBlockEntity(hit.getBlockPos()) instanceof TargetBlockEntity target) {
            // The damage is computed only for the reading payload; the target block gets just the
            // hit point and direction.
            float damage = currentDamage * profile.damageMultiplierAt(traveledDistance)
                    * profile.locationMultiplierAt(traveledDistance, "chest");
            boolean frontReading = target.bulletHit(hit.getLocation(), getDeltaMovement());
            if (frontReading && shooter instanceof ServerPlayer player && launchPosition != null) {
                // Target blocks have no entity id, so the hash of their position stands in as one
                // in both payloads, and the feedback type is the plain all-false case.
                int id = target.getBlockPos().hashCode();
                PacketDistributor.sendToPlayer(player, new ModPayloads.TargetReadingPayload(
                        getFireEventId(), id, damage, launchPosition.distanceTo(hit.getLocation())));
                PacketDistributor.sendToPlayer(player, new ModPayloads.HitFeedbackPayload(
                        getFireEventId(), id,
                        ModPayloads.HitFeedbackPayload.classify(false, false, false, false, false, false, false),
                        hit.getLocation()));
            }
            discard();
            return;
        }
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            BlockPos pos = hit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            Direction side = hit.getDirection();
            Block block = state.getBlock();
            // interactWith returns false after ringing a bell for a player shooter, and the impact
            // effects below are skipped.
            if (interactWith(pos, state, side, block)) {
                SoundType sound = state.getSoundType();
                // Metal and netherite surfaces get a higher-pitched anvil sound instead of the
                // block's break sound.
                boolean metal = sound == SoundType.METAL || sound == SoundType.NETHERITE_BLOCK;
                level.playSound(null, pos,
                        metal ? SoundEvents.ANVIL_LAND : sound.getBreakSound(),
                        SoundSource.BLOCKS,
                        metal ? 0.5F : 0.8F,
                        metal ? 1.8F : 1.0F);
                Vec3 normal = Vec3.atLowerCornerOf(side.getNormal());
                Vec3 location = hit.getLocation();
                // Decals shrink as penetration grows: 0.072 at penetration 0, 0.054 at 1 and 0.063
                // at 0.5.
                float decalHalfSize = Mth.lerp(profile.armorPenetration(), 0.072F, 0.054F);
                ModPayloads.BlockImpactPayload payload = ModPayloads.BlockImpactPayload.create(
                        pos,
                        location,
                        side,
                        BulletImpactMaterial.classify(state).ordinal(),
                        decalHalfSize,
                        level.getRandom().nextInt(),
                        Block.getId(state));
                // Decal data goes to every player tracking the chunk; the random int and block
                // state id go out with it.
                PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(pos), payload);
                BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
                // Energy bullets skip block debris because they already sent their own spark.
                int sparks = energyImpactColor == 0 ? 8 : 0;
                for (int i = 0; i < sparks; i++) {
                    double dx = normal.x * 0.15D + (level.random.nextDouble() - 0.5D) * 0.05D;
                    double dy = normal.y * 0.15D + (level.random.nextDouble() - 0.5D) * 0.05D;
                    double dz = normal.z * 0.15D + (level.random.nextDouble() - 0.5D) * 0.05D;
                    // With a count of 0, sendParticles takes dx, dy, dz as one particle's motion;
                    // here that is mostly along the face normal with a little jitter.
                    serverLevel.sendParticles(particle,
                            location.x, location.y, location.z, 0, dx, dy, dz, 1.0D);
                }
            }
        }
        // Every block hit ends the bullet, whether or not effects were shown.
        discard();
    }
    private boolean interactWith(BlockPos pos, BlockState state, Direction side, Block block) {
        if (shooter instanceof ServerPlayer && block instanceof BellBlock bell) {
            bell.attemptToRing(null, level(), pos, side);
            return false;
        }
        return true;
    }

    private Vec3 velocityAfterTick(Vec3 velocity, boolean inWater) {
        return profile.velocityAfterTick(velocity, inWater);
    }

    private Vec3 clientVelocityAfterTick(Vec3 velocity, boolean inWater) {
        // Client copy of the drag: retention first, then gravity taken from y. For example (0,0,3)
        // with retention 0.99 and gravity 0.05 becomes (0,-0.05,2.97).
        double retention = inWater
                ? getEntityData().get(WATER_VELOCITY_RETENTION)
                : getEntityData().get(AIR_VELOCITY_RETENTION);
        return new Vec3(
                velocity.x * retention,
                velocity.y * retention - getEntityData().get(GRAVITY_PER_TICK),
                velocity.z * retention
        );
    }
    private boolean isInWaterAt(Vec3 position) {
        // Checks only the fluid in the block that contains the point.
        return level().getFluidState(BlockPos.containing(position)).is(FluidTags.WATER);
    }
    private void resolveShooter() {
        // Does nothing if the shooter is already cached or there is none; a lookup that finds
        // nothing leaves it null, to be tried again next call.
        if (shooter != null || shooterId == 0) return;
        Entity entity = level().getEntity(shooterId);
        if (entity instanceof LivingEntity living) shooter = living;
    }

    /**
     * On clients the shooter id comes from the spawn packet's data field, which getAddEntityPacket
     * fills in on the server.
     */
    @Override public void recreateFromPacket(@NotNull ClientboundAddEntityPacket packet) { super.recreateFromPacket(packet); shooterId = packet.getData(); resolveShooter(); }
    @Override @NotNull public Packet<ClientGamePacketListener> getAddEntityPacket(@NotNull ServerEntity entity) { return new ClientboundAddEntityPacket(this, entity, shooterId); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    /**
     * Draws within 80 blocks; the distance given is squared, so it is compared against 6400.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 80.0D * 80.0D; }

    /**
     * A candidate hit: the part struck, the entity that takes the damage, the hit point, its
     * squared distance from the segment start, and the body part.
     */
    private record EntityImpact(Entity hitPart,
                                Entity damageTarget,
                                Vec3 location,
                                double distanceSqr,
                                PlayerBodyHitboxResolver.BodyPart bodyPart) {}
}
