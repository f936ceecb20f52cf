/*
 * Tests a bullet segment against seven box-shaped body parts of a player and reports the part hit
 * nearest to the segment start. The player's pose picks a local frame: upright players use body
 * yaw with a vertical axis scaled to their box height, and swimming or gliding players are laid
 * along their look direction. The endpoints are moved into that frame, clipped against each part
 * box, and the hit points are moved back to world space.
 */
package com.selrinia.gwo.entity.projectile;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class PlayerBodyHitboxResolver {
    private static final double MODEL_HEIGHT = 1.8;
    /**
     * Part boxes are in model-local meters: x along the right axis, y up from the feet (0 to 1.8),
     * z along the front axis.
     */
    private static final List<PartBox> PARTS = List.of(
            new PartBox(BodyPart.HEAD, -0.25, 0.25, 1.50, 1.80, -0.25, 0.25),
            new PartBox(BodyPart.CHEST, -0.25, 0.25, 0.90, 1.50, -0.16, 0.16),
            new PartBox(BodyPart.ABDOMEN, -0.24, 0.24, 0.66, 0.90, -0.16, 0.16),
            new PartBox(BodyPart.LEFT_ARM, 0.25, 0.50, 0.72, 1.45, -0.14, 0.14),
            new PartBox(BodyPart.RIGHT_ARM, -0.50, -0.25, 0.72, 1.45, -0.14, 0.14),
            new PartBox(BodyPart.LEFT_LEG, 0.00, 0.24, 0.00, 0.66, -0.15, 0.15),
            new PartBox(BodyPart.RIGHT_LEG, -0.24, 0.00, 0.00, 0.66, -0.15, 0.15)
    );

    private PlayerBodyHitboxResolver() {
    }

    static Optional<Hit> intersect(Player player, Vec3 start, Vec3 end, double inflation) {
        if (player == null) return Optional.empty();

        // Body yaw is used rather than head yaw, so turning the head alone does not rotate the
        // torso boxes.
        double yaw = Math.toRadians(player.yBodyRot);
        // At yaw 0, right is +X and forward is +Z.
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        var feet = player.getBoundingBox();
        boolean prone = player.isSwimming() || player.isFallFlying();
        Vec3 up;
        Vec3 front;
        Vec3 origin;
        double height;
        if (prone) {
            Vec3 look = player.getLookAngle().normalize();
            // A zero-length look vector falls back to the body's forward direction.
            if (look.lengthSqr() < 1.0e-8) look = forward;
            up = look;
            // Crossing the look vector with world up gives a horizontal vector perpendicular to
            // the look.
            Vec3 horizontal = new Vec3(up.z, 0.0, -up.x);
            // At vertical pitch fall back to a fixed world axis.
            right = horizontal.lengthSqr() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : horizontal.normalize();
            // front completes a right-handed frame together with right and up.
            front = right.cross(up).normalize();
            // The model's head axis follows the look direction, centered on the bounding box.
            origin = feet.getCenter().subtract(up.scale(0.90));
            // Prone bodies keep the full 1.8 length, because the scale comes only from the upright
            // box height.
            height = 1.0;
        } else {
            up = new Vec3(0.0, 1.0, 0.0);
            front = forward;
            origin = new Vec3(player.getX(), feet.minY, player.getZ());
            // Shorter bounds (e.g. while sneaking) shrink the part heights proportionally.
            height = Mth.clamp(feet.getYsize() / MODEL_HEIGHT, 0.72, 1.0);
        }

        // Inflation is capped at 0.04 so parts cannot grow arbitrarily large.
        double visible = Math.min(Math.max(0.0, inflation), 0.04);
        return intersect(start, end, origin, right, up, front, height, visible);
    }

    /**
     * heightScale must be positive because toLocal divides by it.
     */
    static Optional<Hit> intersect(Vec3 start, Vec3 end, Vec3 origin, Vec3 right, Vec3 up, Vec3 front,
                                   double heightScale, double inflation) {
        var localStart = toLocal(start, origin, right, up, front, heightScale);
        var localEnd = toLocal(end, origin, right, up, front, heightScale);
        // Every part is tested, and min keeps the hit with the smallest squared distance from
        // start, so overlapping parts resolve to the one reached first.
        return PARTS.stream()
                .map(part -> part.intersect(localStart, localEnd, inflation)
                        .map(local -> new Hit(part.part(), toWorld(local, origin, right, up, front, heightScale),
                                start.distanceToSqr(toWorld(local, origin, right, up, front, heightScale)))))
                .flatMap(Optional::stream)
                .min(Comparator.comparingDouble(Hit::distanceSqr));
    }

    private static Vec3 toLocal(Vec3 world, Vec3 origin, Vec3 right, Vec3 up, Vec3 front, double heightScale) {
        var relative = world.subtract(origin);
        // Dividing by heightScale maps a shortened body onto the unscaled boxes. With scale 0.8, a
        // point 1.2 m above the origin lands at local 1.5, the head/chest boundary.
        return new Vec3(relative.dot(right), relative.dot(up) / heightScale, relative.dot(front));
    }

    private static Vec3 toWorld(Vec3 local, Vec3 origin, Vec3 right, Vec3 up, Vec3 front, double heightScale) {
        return origin.add(right.scale(local.x)).add(up.scale(local.y * heightScale)).add(front.scale(local.z));
    }

    /**
     * BODY has no box in PARTS, so intersect never reports it.
     */
    enum BodyPart { HEAD, CHEST, ABDOMEN, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, BODY }
    record Hit(BodyPart part, Vec3 location, double distanceSqr) {}

    private record PartBox(BodyPart part, double minX, double maxX, double minY, double maxY,
                           double minZ, double maxZ) {
        Optional<Vec3> intersect(Vec3 start, Vec3 end, double inflation) {
            var box = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(inflation);
            // A segment that starts inside a part counts as a hit at its start point.
            if (box.contains(start)) return Optional.of(start);
            return box.clip(start, end);
        }
    }
}
