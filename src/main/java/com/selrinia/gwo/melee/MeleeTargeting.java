/*
 * Finds living entities an attacker can strike in melee. It runs a box search around the look
 * direction, then a cone test against the nearest point of each padded bounding box, then a
 * line-of-sight check. Results are sorted by distance from the eye to the unpadded box, and
 * findTarget takes the first.
 */
package com.selrinia.gwo.melee;

import java.util.Comparator;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Server-side melee hit detection used independently from any particular weapon model. */
public final class MeleeTargeting {
    // Padding so contact at the edges of a bounding box still counts.
    private static final double TARGET_BOUNDS_PADDING = 0.1;

    private MeleeTargeting() {
    }

    /** Finds the nearest targetable living entity within a world-space range cone. */
    public static LivingEntity findTarget(LivingEntity attacker, double range, float angleDegrees) {
        List<LivingEntity> targets = findTargets(attacker, range, angleDegrees);
        return targets.isEmpty() ? null : targets.getFirst();
    }

    public static List<LivingEntity> findTargets(LivingEntity attacker, double range, float angleDegrees) {
        // A null attacker, a missing level or a non-positive range gives an empty list.
        if (attacker == null || attacker.level() == null || range <= 0.0) return List.of();
        Vec3 eye = attacker.getEyePosition();
        Vec3 look = attacker.getLookAngle().normalize();
        // The box is stretched along the look by range and then grown by range on every side, so
        // it holds every point within range of the eye; the cone filter narrows it down.
        AABB providerSearch = attacker.getBoundingBox().expandTowards(look.scale(range)).inflate(range);
        // validCandidate runs inside the level query, so the attacker, dead entities, spectators
        // and non-attackable entities are dropped before any geometry.
        return attacker.level().getEntitiesOfClass(
                LivingEntity.class,
                providerSearch,
                candidate -> validCandidate(attacker, candidate)
        ).stream()
                .filter(candidate -> withinCone(eye, look, candidate.getBoundingBox(), range, angleDegrees))
                .filter(attacker::hasLineOfSight)
                .sorted(Comparator.comparingDouble(
                        candidate -> distanceToBoundsSquared(eye, candidate.getBoundingBox())
                ))
                .toList();
    }

    static boolean withinCone(Vec3 eye, Vec3 look, AABB bounds, double range, float angleDegrees) {
        if (eye == null || look == null || bounds == null || range <= 0.0) return false;
        Vec3 normalLook = look.normalize();
        // Include nearby edges and corners.
        AABB contactBounds = bounds.inflate(TARGET_BOUNDS_PADDING);
        Vec3 closest = closestPoint(eye, contactBounds);
        Vec3 eyeDelta = closest.subtract(eye);
        double distance = eyeDelta.length();
        if (distance > range) return false;
        // An eye inside the padded box counts as a hit at any angle.
        if (distance <= 1.0E-6) return true;
        // A positive arc must not match entities directly behind the player.
        if (normalLook.dot(eyeDelta) < 0.0) return false;

        // Measure the arc from an origin one range behind the eye.
        Vec3 coneOrigin = eye.subtract(normalLook.scale(range));
        // With the apex set back one range, points close to the eye pass at wider angles: with
        // angle 90 and range 3, a point 1 ahead and 2 to the side is 63° off the look from the
        // eye, but from the apex it is (4, 2) with cosine 0.894 ≥ cos 45° = 0.707, so it is
        // accepted.
        Vec3 originDelta = closest.subtract(coneOrigin);
        double originDistance = originDelta.length();
        if (originDistance <= 1.0E-6) return false;

        // The angle is clamped to 0..180 and halved into a half-angle, so 0 accepts only points on
        // the look line.
        double angle = Math.toRadians(Math.clamp(angleDegrees, 0.0f, 180.0f) * 0.5);
        return normalLook.dot(originDelta.scale(1.0 / originDistance)) >= Math.cos(angle);
    }

    private static boolean validCandidate(LivingEntity attacker, LivingEntity candidate) {
        return candidate != null && candidate != attacker && candidate.isAlive()
                && !candidate.isSpectator() && candidate.isAttackable();
    }

    private static double distanceToBoundsSquared(Vec3 point, AABB bounds) {
        return closestPoint(point, bounds).distanceToSqr(point);
    }

    /**
     * Each coordinate is clamped into the box, so a point inside the box returns itself and gives
     * distance 0.
     */
    private static Vec3 closestPoint(Vec3 point, AABB bounds) {
        return new Vec3(
                Math.clamp(point.x, bounds.minX, bounds.maxX),
                Math.clamp(point.y, bounds.minY, bounds.maxY),
                Math.clamp(point.z, bounds.minZ, bounds.maxZ)
        );
    }
}
