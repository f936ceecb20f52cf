/*
 * Keeps the latest laser hit per string key for one tick and answers lookups with a distance
 * blended between the previous and current tick's hit. The frame-aware get/put overloads also
 * store the ray's start, direction and range. They reject the cached hit when the ray has moved
 * since the last frame that used it. A lookup for any tick other than the stored one misses.
 * Entries unused for more than RETAIN_TICKS are pruned during put.
 */
package com.selrinia.gwo.client.render.fx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

final class LaserHitCache {
    private static final long RETAIN_TICKS = 40L;
    /**
     * Hits whose distances differ by more than this jump to the new distance instead of sliding to
     * it.
     */
    private static final double MAX_HIT_DISTANCE_DELTA = 4.0;

    private final Map<String, Entry> entries = new HashMap<>();
    private long lastPruneTick = Long.MIN_VALUE;

    /**
     * A null result means the caller must recompute. A surface hit with a unit-length normal is
     * rejected in a new frame after any ray change (squared distance above 1e-12). Other results
     * tolerate 0.025 of movement, about 1 degree of turn, and require an unchanged range. A
     * surface hit returns the current distance without blending.
     */
    Sample get(String key, long tick, float partialTick, long frame,
               Vec3 start, Vec3 direction, float range) {
        Entry entry = entries.get(key);
        if (entry == null || entry.tick != tick) return null;
        boolean surfaceHit = entry.current != null && entry.current.hit()
                && entry.current.normal() != null && entry.current.normal().lengthSqr() > 0.5;
        if (surfaceHit && entry.lastFrame != frame
                && (entry.start == null
                || entry.start.distanceToSqr(start) > 1.0e-12D
                || entry.direction.distanceToSqr(direction) > 1.0e-12D)) return null;
        // 0.999847695 is roughly cos(1 degree)
        if (entry.lastFrame != frame
                && (entry.start == null
                || entry.start.distanceToSqr(start) > 0.025D * 0.025D
                || entry.direction.dot(direction) < 0.999847695D
                || entry.range != range)) return null;
        // Marking the frame makes later calls in the same frame skip the ray checks.
        entry.lastFrame = frame;
        if (surfaceHit) {
            entry.lastUsedTick = tick;
            return new Sample(entry.current.distance(), entry.current.normal(), true);
        }
        return get(key, tick, partialTick);
    }

    /**
     * If the ray moved beyond tolerance, previous is set to the newly stored hit, so the next
     * lookup snaps to it. For example, a start moved by 0.1 gives previous == current, and no
     * blend.
     */
    void put(String key, long tick, Hit hit, long frame,
             Vec3 start, Vec3 direction, float range) {
        put(key, tick, hit);
        Entry entry = entries.get(key);
        // Null only when the inner put rejected the input and no entry existed for the key.
        if (entry == null) return;
        if (entry.start != null
                && (entry.start.distanceToSqr(start) > 0.025D * 0.025D
                || entry.direction.dot(direction) < 0.999847695D
                || entry.range != range)) entry.previous = entry.current;
        entry.start = start;
        entry.direction = direction;
        entry.range = range;
        entry.lastFrame = frame;
    }

    /**
     * Marking the entry as used here keeps it alive through prune.
     */
    Sample get(String key, long tick, float partialTick) {
        Entry entry = entries.get(key);
        if (entry == null || entry.tick != tick) return null;
        entry.lastUsedTick = tick;
        return interpolate(entry.previous, entry.current, partialTick);
    }

    void put(String key, long tick, Hit hit) {
        if (key == null || key.isBlank() || hit == null || !Double.isFinite(hit.distance())) return;
        Entry entry = entries.computeIfAbsent(key, ignored -> new Entry());
        // The old hit becomes previous only if it came from exactly the preceding tick; otherwise
        // the new hit is both ends and nothing blends. For example, distance 5 at tick 10 and 7 at
        // tick 11, read at partialTick 0.5, gives 6.
        Hit previous = entry.current != null && entry.tick == tick - 1L ? entry.current : hit;
        entry.previous = previous;
        entry.current = hit;
        entry.tick = tick;
        entry.lastUsedTick = tick;
        prune(tick);
    }

    void clear() {
        entries.clear();
        lastPruneTick = Long.MIN_VALUE;
    }

    int size() {
        return entries.size();
    }

    /**
     * Runs on the first call, when the tick goes backwards, or once 40 ticks have passed since the
     * last prune. It removes entries used in the future or more than 40 ticks ago, so at tick 100
     * an entry last used at 59 goes and one at 60 stays.
     */
    private void prune(long tick) {
        if (lastPruneTick != Long.MIN_VALUE && tick >= lastPruneTick
                && tick - lastPruneTick < RETAIN_TICKS) return;
        lastPruneTick = tick;
        Iterator<Entry> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (tick < entry.lastUsedTick || tick - entry.lastUsedTick > RETAIN_TICKS) {
                iterator.remove();
            }
        }
    }

    private static Sample interpolate(Hit previous, Hit current, float partialTick) {
        if (current == null) return null;
        if (previous == null || !canInterpolate(previous, current)) {
            return new Sample(current.distance(), current.normal(), current.hit());
        }

        // partialTick is clamped to 0..1, and a non-finite value uses 1, i.e. the current
        // distance. The normal and hit flag always come from current.
        double alpha = Float.isFinite(partialTick)
                ? Math.clamp(partialTick, 0.0f, 1.0f)
                : 1.0D;
        double distance = previous.distance()
                + (current.distance() - previous.distance()) * alpha;
        return new Sample(distance, current.normal(), current.hit());
    }

    private static boolean canInterpolate(Hit previous, Hit current) {
        if (previous.hit() != current.hit()) return false;
        if (!sameNormal(previous.normal(), current.normal())) return false;
        // Misses blend at any distance, while hits blend only within MAX_HIT_DISTANCE_DELTA.
        return !current.hit()
                || Math.abs(previous.distance() - current.distance())
                <= MAX_HIT_DISTANCE_DELTA;
    }

    private static boolean sameNormal(Vec3 first, Vec3 second) {
        // Two null normals count as equal; one null and one non-null never do.
        if (first == null || second == null) return first == second;
        return first.distanceToSqr(second) < 1.0e-9D;
    }

    record Hit(double distance, Vec3 normal, boolean hit) {
    }

    record Sample(double distance, Vec3 normal, boolean hit) {
    }

    private static final class Entry {
        private long tick = Long.MIN_VALUE;
        private long lastUsedTick = Long.MIN_VALUE;
        private Hit previous;
        private Hit current;
        private Vec3 start;
        private Vec3 direction;
        private float range;
        private long lastFrame = Long.MIN_VALUE;
    }
}
