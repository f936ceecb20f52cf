/*
 * Lowers the animation update rate of weapons held by distant entities and caches one isolated
 * bone-pose sampler per model, owner, gun and part. sampleTime picks a tick cadence from camera
 * distance and holds each owner-gun pair's sample tick until that many ticks pass. sampler reuses
 * the cached sampler, rebuilding it on a clip change and updating it on a time change. Both caches
 * are static, emptied whenever the client level object changes, and pruned by age only from
 * sampleTime.
 */
package com.selrinia.gwo.client.thirdperson;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

/** Distance cadence for third-person weapon-bone sampling. */
public final class ThirdPersonAnimationLod {
    static final double NEAR_DISTANCE = 16.0;
    static final double MEDIUM_DISTANCE = 32.0;
    private static final long RETAIN_FRAMES = 120L;
    private static final Map<OwnerGunKey, Schedule> SCHEDULES = new HashMap<>();
    /**
     * Keyed by model object identity rather than equality, so two equal models keep separate
     * sampler maps.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Map<PoseKey, PoseEntry>> POSES = new IdentityHashMap<>();
    private static Object cachedLevel;
    private static long lastPruneFrame = Long.MIN_VALUE;

    private ThirdPersonAnimationLod() {
    }

    public static float sampleTime(LivingEntity owner, String gunIdentity, long gameTick, long renderFrame, boolean action) {
        syncLevel();
        if (owner == null || gunIdentity == null || gunIdentity.isBlank()) {
            // Without a usable owner or gun, nothing is scheduled and the raw tick is converted at
            // 20 ticks per second.
            return gameTick / 20.0f;
        }
        Minecraft minecraft = Minecraft.getInstance();
        boolean viewer = owner == minecraft.player;
        double distance = minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(owner.position());
        // The viewer's own gun and any action state sample every tick. The distance passed here is
        // squared, as cadenceTicks expects.
        int cadence = cadenceTicks(distance, viewer || action);
        OwnerGunKey key = new OwnerGunKey(owner.getUUID(), gunIdentity);
        Schedule schedule = SCHEDULES.computeIfAbsent(key, ignored -> new Schedule());
        // A gap of more than one frame means the pair was not rendered last frame, so the sample
        // snaps to the current tick instead of reusing a held one.
        boolean resumed = schedule.lastRenderedFrame != Long.MIN_VALUE && renderFrame - schedule.lastRenderedFrame > 1L;
        schedule.sampleTick = nextSampleTick(schedule.sampleTick, gameTick, cadence,
                schedule.lastRenderedFrame == Long.MIN_VALUE || resumed);
        schedule.lastRenderedFrame = renderFrame;
        schedule.lastUsedFrame = renderFrame;
        prune(renderFrame);
        // Example: with cadence 4 and a held tick of 100, ticks 100 to 103 return 5.0 s, and tick
        // 104 returns 5.2 s.
        return schedule.sampleTick / 20.0f;
    }

    public static JmeBonePoseSampler sampler(
            String part,
            LivingEntity owner,
            String gunIdentity,
            GltfModelCache.BakedGltfModel model,
            AnimationPose pose) {
        if (owner == null || model == null || pose == null || gunIdentity == null || gunIdentity.isBlank()) {
            return JmeBonePoseSampler.create(model, pose);
        }
        syncLevel();
        Map<PoseKey, PoseEntry> models = POSES.computeIfAbsent(model, ignored -> new HashMap<>());
        PoseKey key = new PoseKey(owner.getUUID(), gunIdentity, part == null ? "" : part);
        PoseEntry entry = models.get(key);
        long frame = RuntimeBonePoseCache.frameIndex();
        // Clips compare by reference, so a different clip object rebuilds the sampler. Times
        // compare as raw float bits, and an unchanged time skips the update.
        if (entry == null || entry.clip != pose.clip()) {
            entry = new PoseEntry(JmeBonePoseSampler.createIsolated(model, pose), pose.clip(),
                    Float.floatToIntBits(pose.timeSeconds()), frame);
            models.put(key, entry);
        } else if (entry.timeBits != Float.floatToIntBits(pose.timeSeconds())) {
            entry.sampler.updateIsolated(pose);
            entry.timeBits = Float.floatToIntBits(pose.timeSeconds());
        }
        entry.lastUsedFrame = frame;
        return entry.sampler;
    }

    public static void clearOwner(UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        // Per-model maps left empty here are removed by the next prune.
        SCHEDULES.keySet().removeIf(key -> ownerId.equals(key.ownerId()));
        for (Map<PoseKey, PoseEntry> values : POSES.values()) {
            values.keySet().removeIf(key -> ownerId.equals(key.ownerId()));
        }
    }

    public static void clear() {
        SCHEDULES.clear();
        POSES.clear();
        cachedLevel = null;
        lastPruneFrame = Long.MIN_VALUE;
    }

    static int cadenceTicks(double distanceSquared, boolean action) {
        if (action) {
            return 1;
        }
        // NaN, infinite or negative distances fall back to full rate.
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0) {
            return 1;
        }
        // Up to 16 blocks (256 squared) updates every tick, up to 32 (1024) every second tick, and
        // beyond that every fourth tick.
        if (distanceSquared <= NEAR_DISTANCE * NEAR_DISTANCE) {
            return 1;
        }
        if (distanceSquared <= MEDIUM_DISTANCE * MEDIUM_DISTANCE) {
            return 2;
        }
        return 4;
    }

    static long nextSampleTick(long previous, long current, int cadenceTicks, boolean force) {
        int cadence = Math.max(1, cadenceTicks);
        // A current tick earlier than the held one, as after a time reset, resamples at once
        // instead of freezing until time catches up.
        return force || previous == Long.MIN_VALUE || current < previous || current - previous >= cadence
                ? current
                : previous;
    }

    private static void syncLevel() {
        Object level = Minecraft.getInstance().level;
        if (cachedLevel == level) {
            return;
        }
        SCHEDULES.clear();
        POSES.clear();
        cachedLevel = level;
        lastPruneFrame = Long.MIN_VALUE;
    }

    private static void prune(long frame) {
        // Runs at most once per RETAIN_FRAMES frames, unless the frame counter went backwards.
        if (lastPruneFrame != Long.MIN_VALUE && frame >= lastPruneFrame && frame - lastPruneFrame < RETAIN_FRAMES) {
            return;
        }
        lastPruneFrame = frame;
        SCHEDULES.values().removeIf(schedule -> stale(frame, schedule.lastUsedFrame));
        Iterator<Map<PoseKey, PoseEntry>> models = POSES.values().iterator();
        while (models.hasNext()) {
            Map<PoseKey, PoseEntry> values = models.next();
            values.values().removeIf(pose -> stale(frame, pose.lastUsedFrame));
            if (values.isEmpty()) {
                // Dropping empty maps releases the model key held by the identity map.
                models.remove();
            }
        }
    }

    private static boolean stale(long current, long lastUsed) {
        // A last-use frame ahead of the current frame also counts as stale, which covers counter
        // resets.
        return current < lastUsed || current - lastUsed > RETAIN_FRAMES;
    }

    private record OwnerGunKey(UUID ownerId, String gunIdentity) {}
    private record PoseKey(UUID ownerId, String gunIdentity, String part) {}

    private static final class Schedule {
        /**
         * Long.MIN_VALUE marks a pair as never sampled or rendered, which forces its first sample.
         */
        private long sampleTick = Long.MIN_VALUE;
        private long lastRenderedFrame = Long.MIN_VALUE;
        private long lastUsedFrame = Long.MIN_VALUE;
    }

    private static final class PoseEntry {
        private final JmeBonePoseSampler sampler;
        private final Object clip;
        private int timeBits;
        private long lastUsedFrame;

        private PoseEntry(JmeBonePoseSampler sampler, Object clip, int timeBits, long lastUsedFrame) {
            this.sampler = sampler;
            this.clip = clip;
            this.timeBits = timeBits;
            this.lastUsedFrame = lastUsedFrame;
        }
    }
}
