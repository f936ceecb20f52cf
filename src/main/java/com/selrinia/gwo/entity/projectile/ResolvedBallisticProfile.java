/*
 * Holds per-tick ballistic values for a shot, built by combining a gun definition, optional ammo
 * and per-property overrides. Per-second inputs from the definitions are converted to per-tick
 * units in resolve. The canonical constructor clamps every field into a usable range. The methods
 * then advance velocity by one tick and read the distance-based damage curve, either interpolated
 * or stepwise per hit location.
 */
package com.selrinia.gwo.entity.projectile;

import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record ResolvedBallisticProfile(
        float damage,
        double muzzleVelocityPerTick,
        double gravityPerTick,
        double airVelocityRetention,
        double waterVelocityRetention,
        int maxLifeTicks,
        double maxDistance,
        float armorPenetration,
        double hitboxInflation,
        float headshotMultiplier,
        float headshotHeightFraction,
        GunDefinition.BodyDamageSettings bodyDamage,
        List<GunDefinition.DamageCurvePoint> damageCurve,
        int maxEntityHits,
        float speedRetention,
        float damageRetention
) {
    public static final double TICKS_PER_SECOND = 20.0;

    /**
     * Every construction path passes through these clamps, including values built directly rather
     * than through resolve.
     */
    public ResolvedBallisticProfile {
        damage = Math.max(0.0F, damage);
        muzzleVelocityPerTick = Math.max(0.0, muzzleVelocityPerTick);
        gravityPerTick = Math.max(0.0, gravityPerTick);
        airVelocityRetention = Mth.clamp(airVelocityRetention, 0.0, 1.0);
        waterVelocityRetention = Mth.clamp(waterVelocityRetention, 0.0, 1.0);
        maxLifeTicks = Math.max(1, maxLifeTicks);
        maxDistance = Math.max(0.0, maxDistance);
        armorPenetration = Mth.clamp(armorPenetration, 0.0F, 1.0F);
        hitboxInflation = Mth.clamp(hitboxInflation, 0.0, 1.0);
        headshotMultiplier = Math.max(0.0F, headshotMultiplier);
        headshotHeightFraction = Mth.clamp(headshotHeightFraction, 0.01F, 0.75F);
        bodyDamage = bodyDamage == null ? new GunDefinition.BodyDamageSettings(1.0F, 0.9F, 0.75F, 0.7F) : bodyDamage;
        // A null or empty curve becomes one point at distance 0 with multiplier 1. Otherwise the
        // list is copied so later changes to the caller's list cannot reach it.
        damageCurve = damageCurve == null || damageCurve.isEmpty()
                ? List.of(new GunDefinition.DamageCurvePoint(0, 1))
                : List.copyOf(damageCurve);
        maxEntityHits = Math.max(1, maxEntityHits);
        speedRetention = Mth.clamp(speedRetention, 0.01F, 1.0F);
        damageRetention = Mth.clamp(damageRetention, 0.01F, 1.0F);
    }

    /**
     * Each tunable value is passed through the resolver with the definition's base, then scaled by
     * ammo. A null ammo uses neutral multipliers and zero armor penetration.
     */
    public static ResolvedBallisticProfile resolve(GunDefinition gun, AmmoDefinition ammo, float charge,
                                                   PropertyResolver properties) {
        var base = gun.ballistics();
        var ballistics = ammo == null
                ? new AmmoDefinition.BallisticModifiers(1, 1, 1, 1, 0, 1, 1)
                : ammo.ballistics();
        float ammoDamage = ammo == null ? 1.0F : ammo.damageMultiplier();
        float ammoVelocity = ammo == null ? 1.0F : ammo.velocityMultiplier();
        float ammoRange = ammo == null ? 1.0F : ammo.rangeMultiplier();
        float armorPenetration = ammo == null ? 0.0F : ammo.armorPenetration();
        // For example, a resolved damage of 10, a charge of 0.5, a bonus of 4 and ammo ×1.2 give
        // (10 + 2) × 1.2 = 14.4.
        float damage = (properties.resolve("damage", gun.damage()) + charge * gun.chargeDamageBonus()) * ammoDamage;
        float muzzle = properties.resolve("muzzle_velocity", base.muzzleVelocity()) * ammoVelocity;
        float gravity = properties.resolve("bullet_gravity", base.gravity()) * ballistics.gravityMultiplier();
        float drag = properties.resolve("bullet_drag", base.drag()) * ballistics.dragMultiplier();
        float waterDrag = properties.resolve("bullet_water_drag", base.waterDrag()) * ballistics.waterDragMultiplier();
        float range = properties.resolve("range", (float) gun.range()) * ammoRange;
        float life = properties.resolve("bullet_life_seconds", base.lifeSeconds());
        float headshot = properties.resolve("headshot_multiplier", base.headshotMultiplier()) * ballistics.headshotMultiplier();
        float hitbox = properties.resolve("bullet_hitbox_inflation", base.hitboxInflation());
        var penetration = base.penetration();
        // A positive ammo hit count replaces the gun's penetration count instead of scaling it.
        int hits = ballistics.maxEntityHits() > 0 ? ballistics.maxEntityHits() : penetration.maxEntityHits();
        float speedRetention = Mth.clamp(penetration.speedRetention() * ballistics.speedRetentionMultiplier(), 0.01F, 1.0F);
        float damageRetention = Mth.clamp(penetration.damageRetention() * ballistics.damageRetentionMultiplier(), 0.01F, 1.0F);
        // Speeds divide by 20 and accelerations by 400: a muzzle velocity of 400 blocks/s becomes
        // 20 per tick, and a life of 1.52 s becomes ceil(30.4) = 31 ticks.
        return new ResolvedBallisticProfile(
                damage,
                muzzle / TICKS_PER_SECOND,
                gravity / (TICKS_PER_SECOND * TICKS_PER_SECOND),
                retentionPerTick(drag),
                retentionPerTick(waterDrag),
                Math.max(1, Mth.ceil(life * TICKS_PER_SECOND)),
                range,
                armorPenetration,
                hitbox,
                headshot,
                base.headshotHeightFraction(),
                base.bodyDamage(),
                base.damageCurve(),
                hits,
                speedRetention,
                damageRetention
        );
    }

    /**
     * Drag scales all three components, then gravity is subtracted from y, so a shot fired
     * straight up still slows by drag.
     */
    public Vec3 velocityAfterTick(Vec3 velocity, boolean inWater) {
        double retention = inWater ? waterVelocityRetention : airVelocityRetention;
        return new Vec3(velocity.x * retention, velocity.y * retention - gravityPerTick, velocity.z * retention);
    }

    /**
     * Linear interpolation between points. It assumes the points are sorted by ascending distance.
     * With points (0, 1), (20, 1), (40, 0.5), a distance of 30 gives alpha 0.5 and a multiplier of
     * 0.75. Distances past the last point keep the last multiplier.
     */
    public float damageMultiplierAt(double distance) {
        if (damageCurve.size() == 1) return damageCurve.getFirst().multiplier();
        var first = damageCurve.getFirst();
        if (distance <= first.distance()) return first.multiplier();
        for (int i = 1; i < damageCurve.size(); i++) {
            var next = damageCurve.get(i);
            if (distance <= next.distance()) {
                var previous = damageCurve.get(i - 1);
                float span = next.distance() - previous.distance();
                // Two points at the same distance would divide by zero, so the later point wins.
                if (span <= 1.0e-6F) return next.multiplier();
                float alpha = (float) ((distance - previous.distance()) / span);
                return Mth.lerp(alpha, previous.multiplier(), next.multiplier());
            }
        }
        return damageCurve.getLast().multiplier();
    }

    /**
     * Unlike damageMultiplierAt, this is a step function: it uses the last point whose distance is
     * at or below the given one, and a location missing from that point gives 1.0.
     */
    public float locationMultiplierAt(double distance, String location) {
        var selected = damageCurve.getFirst();
        for (var point : damageCurve) {
            if (distance < point.distance()) break;
            selected = point;
        }
        return selected.locationMultipliers().getOrDefault(location, 1.0F);
    }

    /**
     * Converts drag per second into a per-tick factor exp(-drag/20). A drag of 2 gives about 0.905
     * per tick, which compounds to exp(-2), about 0.135 of the speed after a second. Negative drag
     * counts as none.
     */
    static double retentionPerTick(double dragPerSecond) {
        return Math.exp(-Math.max(0.0, dragPerSecond) / TICKS_PER_SECOND);
    }

    @FunctionalInterface
    public interface PropertyResolver {
        /**
         * Receives a property id and the definition's base value, and returns the effective value.
         */
        float resolve(String id, float base);
    }
}
