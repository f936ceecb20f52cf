/*
 * Client-side hit feedback: accept queues each incoming payload under its fire event and target,
 * merging payloads for the same key so the one with the higher feedback type wins, and due one
 * tick later. tick then plays each due entry as a HUD marker, a UI sound that replaces the
 * previous one, and a positional impact sound. The key is then remembered for several ticks so
 * repeated payloads for that hit are dropped. clear resets the shared static state, and tick calls
 * it whenever no level is loaded.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.hud.HitMarkerHud;
import com.selrinia.gwo.network.ModPayloads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class HitFeedbackPlayer {
    /**
     * Hits waiting to play, at most one per fire event and target pair.
     */
    private static final Map<HitKey, PendingHit> PENDING = new HashMap<>();
    /**
     * Key to the last game tick through which repeat payloads for that hit are ignored.
     */
    private static final Map<HitKey, Long> RECENT = new HashMap<>();
    private static final long COALESCE_TICKS = 1L;
    private static final long RECENT_TICKS = 8L;

    private static SimpleSoundInstance activeFeedbackSound;

    private HitFeedbackPlayer() {
    }

    public static void accept(ModPayloads.HitFeedbackPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || payload == null) {
            return;
        }

        long tick = minecraft.level.getGameTime();
        // Example: a hit played at tick 101 is stored until 109, so a repeat at tick 109 is
        // dropped, while one at 110 is queued again because tick 110 removed the entry.
        HitKey key = new HitKey(payload.fireEventId(), payload.targetEntityId());
        // Ignore repeats of a hit that was already played recently
        if (RECENT.getOrDefault(key, Long.MIN_VALUE) >= tick) {
            return;
        }

        // The due tick is one tick ahead, so payloads arriving in the same tick merge into one
        // sound.
        PENDING.merge(
                key,
                new PendingHit(payload.feedbackType(), tick + COALESCE_TICKS, payload.hitLocation()),
                HitFeedbackPlayer::merge
        );
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
            return;
        }

        long tick = minecraft.level.getGameTime();
        Iterator<Map.Entry<HitKey, PendingHit>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<HitKey, PendingHit> entry = iterator.next();
            // Entries not yet due stay queued for a later tick.
            if (entry.getValue().playAtTick() > tick) {
                continue;
            }

            play(entry.getValue().feedbackType(), entry.getValue().hitLocation());
            RECENT.put(entry.getKey(), tick + RECENT_TICKS);
            // Removal goes through the iterator because the map is changed while it is being
            // walked.
            iterator.remove();
        }

        // An entry whose window has passed is dropped, which keeps the map small.
        RECENT.entrySet().removeIf(entry -> entry.getValue() < tick);
    }

    public static void clear() {
        PENDING.clear();
        RECENT.clear();
        stopActiveFeedbackSound();
    }

    private static PendingHit merge(PendingHit current, PendingHit incoming) {
        // Ties go to the incoming hit, so its location is used. Example: current type 2 with
        // incoming type 8 gives type 8, played at the later of the two due ticks.
        PendingHit strongest = incoming.feedbackType() >= current.feedbackType() ? incoming : current;
        return new PendingHit(
                strongest.feedbackType(),
                Math.max(current.playAtTick(), incoming.playAtTick()),
                strongest.hitLocation()
        );
    }

    private static void play(int feedbackType, Vec3 hitLocation) {
        HitMarkerHud.show(feedbackType);

        SoundEvent feedbackEvent = soundEvent(uiSoundPath(feedbackType));
        // Only one UI feedback sound plays at a time; a new hit cuts off the last one.
        stopActiveFeedbackSound();
        // The arguments are the sound event, pitch 1.0 and a volume that depends on the type.
        activeFeedbackSound = SimpleSoundInstance.forUI(feedbackEvent, 1.0F, feedbackVolume(feedbackType));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSoundManager().play(activeFeedbackSound);

        // The impact sound plays in the world at the hit position, at pitch 1.0 with no distance
        // delay, and is skipped when there is no location.
        if (minecraft.level != null && hitLocation != null) {
            minecraft.level.playLocalSound(
                    hitLocation.x,
                    hitLocation.y,
                    hitLocation.z,
                    soundEvent(impactSoundPath(feedbackType)),
                    SoundSource.PLAYERS,
                    impactVolume(feedbackType),
                    1.0F,
                    false
            );
        }
    }

    /**
     * Types with no case, such as 0, 1, 3 and 4, use the body sound.
     */
    static String uiSoundPath(int feedbackType) {
        return switch (feedbackType) {
            case 2 -> "hit_feedback_headshot";
            case 5, 6, 7 -> "hit_feedback_armor_break";
            case 8 -> "hit_feedback_kill";
            case 9 -> "hit_feedback_headshot_kill";
            default -> "hit_feedback_body";
        };
    }

    static String impactSoundPath(int feedbackType) {
        return switch (feedbackType) {
            case 1, 3, 4 -> "hit_impact_armor";
            case 5, 6, 7 -> "hit_impact_armor_break";
            case 9 -> "hit_impact_headshot_kill";
            default -> "hit_impact_flesh";
        };
    }

    private static SoundEvent soundEvent(String path) {
        // Sound events are looked up by path in the gwo namespace of the game's sound registry.
        return BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("gwo", path));
    }

    static float feedbackVolume(int feedbackType) {
        return switch (feedbackType) {
            case 0, 2 -> 1.0F;
            case 1, 3, 4, 5, 6, 7 -> 0.9F;
            default -> 0.72F;
        };
    }

    static float impactVolume(int feedbackType) {
        return switch (feedbackType) {
            case 1, 3, 4 -> 0.65F;
            case 5, 6, 7 -> 0.75F;
            case 9 -> 0.75F;
            default -> 0.60F;
        };
    }

    private static void stopActiveFeedbackSound() {
        if (activeFeedbackSound == null) {
            return;
        }

        Minecraft.getInstance().getSoundManager().stop(activeFeedbackSound);
        activeFeedbackSound = null;
    }

    private record PendingHit(int feedbackType, long playAtTick, Vec3 hitLocation) {
    }

    private record HitKey(long fireEventId, int targetEntityId) {
    }
}
