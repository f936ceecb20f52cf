/*
 * Pure geometry and formatting helpers for the rangefinder: display text, the nearest hit on a
 * segment, and how far a ray stays within loaded chunk columns.
 */
package com.selrinia.gwo.client.render.scope;

import java.util.function.BiPredicate;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RangefinderReading {

    private RangefinderReading() {}

    /**
     * Rounds to whole meters, so 12.6 shows "13 m"; NaN, negative or over-maximum values show
     * dashes.
     */
    public static String text(double distance, double maximum) {
        return Double.isFinite(distance) && distance >= 0D && distance <= maximum ?
                Math.round(distance) + " m" : "---- m";
    }

    /**
     * Starts from the block distance (NaN if none) and keeps the smallest box hit no longer than
     * the segment; a box containing the start counts as 0.
     */
    public static double nearest(Vec3 start, Vec3 end, double blockDistance, Iterable<AABB> targets) {
        double nearest = blockDistance;
        double limit = start.distanceTo(end);
        for (var box : targets) {
            var hit = box.clip(start, end);
            double distance = box.contains(start) ? 0D : hit.map(start::distanceTo).orElse(Double.NaN);
            if (Double.isFinite(distance) && distance <= limit && (!Double.isFinite(nearest) || distance < nearest)) {
                nearest = distance;
            }
        }
        return nearest;
    }

    // Walks the ray chunk column by chunk column and stops just before the first unloaded one.
    public static double loadedRange(Vec3 start, Vec3 direction, double maximum, BiPredicate<Integer, Integer> loaded) {
        // floor keeps negative coordinates in the right column, so x = -0.5 gives column -1.
        int x = (int) Math.floor(start.x / 16D), z = (int) Math.floor(start.z / 16D);
        if (!loaded.test(x, z)) return 0D;
        int stepX = direction.x > 0D ? 1 : -1, stepZ = direction.z > 0D ? 1 : -1;
        // Ray distance needed to cross one full 16-block column along each axis; a zero component
        // never crosses.
        double dx = direction.x == 0D ? Double.POSITIVE_INFINITY : 16D / Math.abs(direction.x);
        double dz = direction.z == 0D ? Double.POSITIVE_INFINITY : 16D / Math.abs(direction.z);
        // Distance to the first boundary: with start.x = 5 and direction.x = 0.5 it is (16 - 5) /
        // 0.5 = 22.
        double tx = direction.x == 0D ? Double.POSITIVE_INFINITY
                : ((direction.x > 0D ? (x + 1) * 16D : x * 16D) - start.x) / direction.x;
        double tz = direction.z == 0D ? Double.POSITIVE_INFINITY
                : ((direction.z > 0D ? (z + 1) * 16D : z * 16D) - start.z) / direction.z;
        for (double distance = Math.min(tx, tz); distance < maximum; distance = Math.min(tx, tz)) {
            // Both flags are true at an exact corner, so the walk steps diagonally.
            boolean crossX = tx <= tz, crossZ = tz <= tx;
            if (crossX) {
                x += stepX;
                tx += dx;
            }
            if (crossZ) {
                z += stepZ;
                tz += dz;
            }
            // Backs off 0.001 so the ray end stays inside the last loaded column.
            if (!loaded.test(x, z)) return Math.max(0D, distance - 0.001D);
        }
        return maximum;
    }
}
