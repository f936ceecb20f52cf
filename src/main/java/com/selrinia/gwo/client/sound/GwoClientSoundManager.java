/*
 * Plays client-side weapon sounds and records each instance under a named channel, so a whole
 * channel can be stopped at once. A static map holds the instances started on each channel. Each
 * play first drops instances the sound manager no longer reports as active, then adds and starts
 * the new one; stopping a channel, or clearing, stops its instances and removes the entry. Local
 * sounds stay where the player's eyes were at play time, while remote fire tails follow their
 * entity and fade with distance.
 */
package com.selrinia.gwo.client.sound;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class GwoClientSoundManager {
    /**
     * Keys are normalized channel names. Each deque keeps play order and may hold finished
     * instances until the next play on that channel prunes them.
     */
    private static final Map<String, ArrayDeque<AbstractSoundInstance>> CHANNELS = new HashMap<>();

    private GwoClientSoundManager() {
    }

    public static void play(Player player, SoundEvent sound, float volume, float pitch, String requestedChannel) {
        if (player == null || sound == null || player.isSilent()) {
            return;
        }
        // Prefix matching groups related requests: "animation:reload" goes to "animation", so
        // stopAnimationSounds also stops it.
        String channel = normalizeChannel(requestedChannel);
        playInstance(channel, new WorldPositionedSoundInstance(sound, volume, pitch, player));
    }

    /**
     * Each shooter gets its own channel keyed by entity id, so one entity's tail can be stopped
     * without touching the others.
     */
    public static void playRemoteFireTail(int entityId, SoundEvent sound, float volume, float pitch) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || sound == null) {
            return;
        }
        var entity = minecraft.level.getEntity(entityId);
        if (entity == null || entity.isSilent()) {
            return;
        }
        String channel = remoteFireTailChannel(entityId);
        playInstance(channel, new EntityTrackingSoundInstance(sound, volume, pitch, entity, 64.0F));
    }

    public static void stopLocalFireTail() {
        stopChannel("fire_tail");
    }

    public static void stopRemoteFireTail(int entityId) {
        stopChannel(remoteFireTailChannel(entityId));
    }

    public static void stopAnimationSounds() {
        stopChannel("animation");
    }

    public static void clear() {
        var minecraft = Minecraft.getInstance();
        // Stops every tracked instance in every channel, then drops all entries.
        CHANNELS.values().forEach(list -> list.forEach(minecraft.getSoundManager()::stop));
        CHANNELS.clear();
    }

    private static void stopChannel(String channel) {
        // Because the entry is removed first, a later play on this channel starts with an empty
        // deque.
        ArrayDeque<AbstractSoundInstance> instances = CHANNELS.remove(channel);
        if (instances == null) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        instances.forEach(minecraft.getSoundManager()::stop);
    }

    private static void playInstance(String channel, AbstractSoundInstance instance) {
        var minecraft = Minecraft.getInstance();
        ArrayDeque<AbstractSoundInstance> active = CHANNELS.computeIfAbsent(channel, ignored -> new ArrayDeque<>());
        // Pruning here keeps a channel's deque from growing with finished sounds. New sounds are
        // added alongside ones still playing rather than replacing them.
        removeInactive(minecraft, active);
        active.addLast(instance);
        minecraft.getSoundManager().play(instance);
    }

    private static void removeInactive(Minecraft minecraft, ArrayDeque<AbstractSoundInstance> active) {
        Iterator<AbstractSoundInstance> iterator = active.iterator();
        while (iterator.hasNext()) {
            if (!minecraft.getSoundManager().isActive(iterator.next())) {
                iterator.remove();
            }
        }
    }

    private static String normalizeChannel(String requestedChannel) {
        if (requestedChannel == null || requestedChannel.isBlank()) {
            return "weapon";
        }
        if (requestedChannel.startsWith("animation:")) {
            return "animation";
        }
        // This check must come before the fire check, since "fire_tail" also starts with "fire".
        // "fire_pre" maps to "fire", and a null or blank name maps to "weapon".
        if (requestedChannel.startsWith("fire_tail")) {
            return "fire_tail";
        }
        if (requestedChannel.startsWith("fire")) {
            return "fire";
        }
        return requestedChannel;
    }

    private static String remoteFireTailChannel(int entityId) {
        return "remote_fire_tail:" + entityId;
    }

    /**
     * The position is fixed at construction, so the sound does not move with the player; the
     * engine applies linear attenuation.
     */
    private static final class WorldPositionedSoundInstance extends AbstractSoundInstance {
        private WorldPositionedSoundInstance(SoundEvent sound, float volume, float pitch, Player player) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.volume = volume;
            this.pitch = pitch;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.x = player.getX();
            this.y = player.getEyeY();
            this.z = player.getZ();
        }
    }

    /**
     * Attenuation is NONE because update sets the volume from distance; the entity is held through
     * a WeakReference.
     */
    private static final class EntityTrackingSoundInstance extends AbstractTickableSoundInstance {
        private final WeakReference<Entity> entityRef;
        private final float baseVolume;
        private final float maxDistance;

        private EntityTrackingSoundInstance(SoundEvent sound, float volume, float pitch, Entity entity, float maxDistance) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.entityRef = new WeakReference<>(entity);
            this.baseVolume = volume;
            this.maxDistance = maxDistance;
            this.pitch = pitch;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.NONE;
            update(entity);
        }

        @Override
        public void tick() {
            Entity entity = this.entityRef.get();
            // Stops once the entity is gone, removed or dying; otherwise the sound moves with it.
            if (entity == null || entity.isRemoved() || entity instanceof LivingEntity living && living.isDeadOrDying()) {
                stop();
                return;
            }
            update(entity);
        }

        // follows the entity and applies a quadratic distance falloff manually
        private void update(Entity entity) {
            this.x = entity.getX();
            this.y = entity.getEyeY();
            this.z = entity.getZ();
            var player = Minecraft.getInstance().player;
            // Without a local player there is no listener distance, so the sound is silenced.
            if (player == null) {
                this.volume = 0.0F;
                return;
            }
            float distance = (float) Math.sqrt(player.distanceToSqr(this.x, this.y, this.z));
            // Example: base volume 1.0 at 32 blocks with a 64-block range gives factor 0.5 and
            // volume 0.25; at 64 blocks or more the volume is 0.
            float factor = 1.0F - Math.min(1.0F, distance / this.maxDistance);
            this.volume = this.baseVolume * factor * factor;
        }
    }
}
