/*
 * Registers the mod's sound events under the gwo namespace, both fixed ones and any declared by
 * external content packs, and plays them at a player or at a point. The register method adds pack
 * sounds to SOUNDS before attaching it to the mod bus, and REGISTERED stops any id from being
 * registered twice. Playback resolves ids through a cache. The throttled variants gate plays per
 * player and channel using a timestamp map, and on the client the player-position throttled path
 * hands the sound to a client sound manager found by reflection.
 */
package com.selrinia.gwo.sound;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.ExternalContentPacks;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

public final class GwoSounds {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Ids already registered, seeded by the static block, so registerDeclaredSound adds only new
     * ones.
     */
    private static final Set<ResourceLocation> REGISTERED = new LinkedHashSet<>();
    /**
     * Registry lookups by id; when a lookup yields null, computeIfAbsent stores nothing, so a
     * missing id is looked up again on each call.
     */
    private static final Map<ResourceLocation, SoundEvent> SOUND_CACHE = new HashMap<>();
    /**
     * Last allowed play time in milliseconds, keyed by player UUID plus channel or sound id.
     */
    private static final Map<String, Long> LAST_PLAYED = new HashMap<>();
    /**
     * Reflected client play method, resolved on first use and then reused; volatile so the
     * resolved value is visible across threads.
     */
    private static volatile Method clientManagedPlay;

    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "gwo");

    public static final DeferredHolder<SoundEvent, SoundEvent> ARMOR_PLATE_OPEN =
            SOUNDS.register("armor_plate_open", () -> SoundEvent.createVariableRangeEvent(id("armor_plate_open")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARMOR_PLATE_INSERT_RAISE =
            SOUNDS.register("armor_plate_insert_raise", () -> SoundEvent.createVariableRangeEvent(id("armor_plate_insert_raise")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARMOR_PLATE_INSERT =
            SOUNDS.register("armor_plate_insert", () -> SoundEvent.createVariableRangeEvent(id("armor_plate_insert")));

    public static final DeferredHolder<SoundEvent, SoundEvent> ARMOR_PLATE_CLOSE =
            SOUNDS.register("armor_plate_close", () -> SoundEvent.createVariableRangeEvent(id("armor_plate_close")));

    /**
     * Fixed range of 96, unlike the variable-range events above.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TRAINING_TARGET_HIT =
            SOUNDS.register("training_target_hit", () -> SoundEvent.createFixedRangeEvent(id("training_target_hit"), 96.0F));

    static {
        // The sounds registered above count as declared, so a pack that declares one too registers
        // nothing more.
        for (DeferredHolder<SoundEvent, SoundEvent> sound : List.of(ARMOR_PLATE_OPEN, ARMOR_PLATE_INSERT_RAISE,
                ARMOR_PLATE_INSERT, ARMOR_PLATE_CLOSE, TRAINING_TARGET_HIT)) {
            REGISTERED.add(sound.getId());
        }
        // The hit feedback sounds that HitFeedbackPlayer looks up in the registry by these names; a
        // pack that declares them too registers nothing more.
        for (String path : new String[] {"hit_feedback_body", "hit_feedback_headshot", "hit_feedback_armor_break",
                "hit_feedback_kill", "hit_feedback_headshot_kill", "hit_impact_flesh", "hit_impact_armor",
                "hit_impact_armor_break", "hit_impact_headshot_kill"}) {
            // Each name is marked registered before it is queued, so a pack declaring the same id
            // is skipped.
            REGISTERED.add(id(path));
            SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(id(path)));
        }
    }

    private GwoSounds() {
    }

    public static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("gwo", name);
    }

    public static void play(float volume, float pitch, Player player, ResourceLocation soundId) {
        if (player == null || soundId == null) {
            return;
        }

        // An id with no registry entry plays nothing rather than failing.
        SoundEvent sound = sound(soundId);
        if (sound == null) {
            return;
        }

        play(volume, pitch, player, sound);
    }

    public static void playThrottled(float volume, float pitch, Player player, ResourceLocation soundId, String channel, long minIntervalMs) {
        if (player == null || soundId == null) {
            return;
        }

        // The time is recorded here even if the sound then turns out to be missing.
        if (!allow(player, soundId, channel, minIntervalMs)) {
            return;
        }

        SoundEvent sound = sound(soundId);
        if (sound == null) {
            return;
        }
        // On the client the channel goes along to the managed client path; elsewhere the level
        // plays the sound at the player's position.
        if (player.level().isClientSide()) {
            playClientManaged(player, sound, volume, pitch, channel);
        } else {
            play(volume, pitch, player, sound);
        }
    }

    public static void play(float volume, float pitch, Player player, SoundEvent sound) {
        if (player == null || sound == null) {
            return;
        }

        player.level().playSeededSound(
                player,
                player.getX(),
                player.getY(),
                player.getZ(),
                sound,
                player.getSoundSource(),
                volume,
                pitch,
                0L
        );
    }

    public static void play(float volume, float pitch, double x, double y, double z, Player player, ResourceLocation soundId) {
        if (player == null || soundId == null) {
            return;
        }

        SoundEvent sound = sound(soundId);
        if (sound == null) {
            return;
        }

        player.level().playSeededSound(
                player,
                x,
                y,
                z,
                sound,
                player.getSoundSource(),
                volume,
                pitch,
                0L
        );
    }

    public static void playThrottled(
            float volume,
            float pitch,
            double x,
            double y,
            double z,
            Player player,
            ResourceLocation soundId,
            String channel,
            long minIntervalMs
    ) {
        if (player == null || soundId == null) {
            return;
        }
        if (!allow(player, soundId, channel, minIntervalMs)) {
            return;
        }
        // The throttle is checked before the sound lookup, as in the player-position variant.
        play(volume, pitch, x, y, z, player, soundId);
    }

    private static SoundEvent sound(ResourceLocation soundId) {
        // Caches the registry lookup so repeated plays of one id skip the registry.
        return SOUND_CACHE.computeIfAbsent(soundId, BuiltInRegistries.SOUND_EVENT::get);
    }

    private static void playClientManaged(Player player, SoundEvent sound, float volume, float pitch, String channel) {
        try {
            Method method = clientManagedPlay;
            if (method == null) {
                // Resolved by class name when first needed; if the class or method cannot be found
                // or invoked, the warning below is logged and nothing plays.
                method = Class.forName("com.selrinia.gwo.client.sound.GwoClientSoundManager")
                        .getMethod("play", Player.class, SoundEvent.class, float.class, float.class, String.class);
                clientManagedPlay = method;
            }
            method.invoke(null, player, sound, volume, pitch, channel);
        } catch (ReflectiveOperationException exception) {
            LOGGER.warn("Failed to play managed client weapon sound", exception);
        }
    }

    private static boolean allow(Player player, ResourceLocation soundId, String channel, long minIntervalMs) {
        // A zero or negative interval disables throttling and records nothing.
        if (minIntervalMs <= 0L) {
            return true;
        }
        // Example: channel "rifle" for player U gives the key "U|rifle"; a null or blank channel
        // falls back to the sound id, so different sounds throttle separately.
        String key = player.getUUID() + "|" + (channel != null && !channel.isBlank() ? channel : soundId.toString());
        long now = System.currentTimeMillis();
        Long previous = LAST_PLAYED.get(key);
        // With an interval of 200, a call 150 ms after the last allowed play is refused and leaves
        // the stored time unchanged, so the window counts from the last allowed play.
        if (previous != null && now - previous < minIntervalMs) {
            return false;
        }
        LAST_PLAYED.put(key, now);
        // Past 512 entries, entries older than 10 seconds are pruned; the map can stay above 512
        // if every entry is recent.
        if (LAST_PLAYED.size() > 512) {
            LAST_PLAYED.entrySet().removeIf(entry -> now - entry.getValue() > 10_000L);
        }
        return true;
    }

    public static void register(IEventBus modBus) {
        // Pack sounds are queued first so they enter SOUNDS alongside the built-in ones before it
        // is attached to the bus.
        registerContentPackSounds();
        SOUNDS.register(modBus);
    }

    private static void registerContentPackSounds() {
        try {
            ExternalContentPacks.declaredSounds().forEach(GwoSounds::registerDeclaredSound);
        } catch (Exception exception) {
            LOGGER.warn("Failed to scan gwo sound declarations from {}", ExternalContentPacks.folder(), exception);
        }
    }

    private static void registerDeclaredSound(ResourceLocation id) {
        // Only gwo ids are accepted, because SOUNDS was created for that namespace alone.
        if (!"gwo".equals(id.getNamespace())) {
            LOGGER.warn("Skipping sound event {} because gwo can only register {} namespace sound events", id, "gwo");
            return;
        }
        // add returns false for an id already present, which skips built-ins and duplicate
        // declarations.
        if (!REGISTERED.add(id)) {
            return;
        }

        SOUNDS.register(id.getPath(), () -> SoundEvent.createVariableRangeEvent(id));
    }
}
