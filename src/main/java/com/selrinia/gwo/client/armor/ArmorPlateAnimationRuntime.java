/*
 * Drives the armor-plate animation on a single named channel of a RuntimeAnimationChannelHandler:
 * startRaise plays the raise clip with idle queued after it, and startDrop plays the drop clip.
 * Each clip's duration comes from a fixed value, else the clip's length in a glTF animation set
 * that is loaded lazily and cached, else a frame-count fallback. Callers are expected to call
 * prepare each frame, then read pollEvents for the timed command types and sample for the current
 * clip state.
 */
package com.selrinia.gwo.client.armor;

import com.selrinia.gwo.client.animation.ExternalGltfAnimationLoader;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

final class ArmorPlateAnimationRuntime {
    /**
     * The clip names double as lookup keys in the loaded animation set and as the final argument
     * of each start or append call; the EVENT_ values are the command types that pollEvents
     * returns.
     */
    static final String RAISE = "armor_plate_raise";
    static final String IDLE = "armor_plate_idle";
    static final String IDLE_NON_LOOP = "armor_plate_idle_non_loop";
    static final String DROP = "armor_plate_drop";
    static final String EVENT_OPEN = "armor_open";
    static final String EVENT_INSERT_RAISE = "armor_insert_raise";
    static final String EVENT_LOOP_BEGIN = "armor_loop_begin";
    static final String EVENT_COMMIT = "armor_commit";
    static final String EVENT_CLOSE = "armor_close";

    private static final String CHANNEL = "armor_plate";
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("gwo", "gltf/equipment/armor.anim.glb");
    /**
     * Fallbacks are frame counts at 30 per second, so 46 frames is about 1.53 s, 33 is 1.1 s and
     * 11 is about 0.37 s.
     */
    private static final float RAISE_FALLBACK = frames(46);
    private static final float IDLE_FALLBACK = frames(33);
    private static final float DROP_FALLBACK = frames(11);

    private final RuntimeAnimationChannelHandler channels = new RuntimeAnimationChannelHandler();
    private final float fixedRaiseDuration;
    private final float fixedIdleDuration;
    private final float fixedDropDuration;
    private GunAnimationCache.AnimationSet animations;

    ArmorPlateAnimationRuntime() {
        // All zero fixed durations mean every clip takes its length from the animation file or the
        // fallback.
        this(0f, 0f, 0f);
    }

    ArmorPlateAnimationRuntime(float raiseDuration, float idleDuration, float dropDuration) {
        // Negative inputs clamp to 0, which duration treats the same as no fixed value.
        this.fixedRaiseDuration = Math.max(0f, raiseDuration);
        this.fixedIdleDuration = Math.max(0f, idleDuration);
        this.fixedDropDuration = Math.max(0f, dropDuration);
    }

    void startRaise() {
        // Raise emits open at 0 s, insert-raise at frame 23 (about 0.77 s) and commit at frame 32;
        // the idle clip appended below follows it on the same channel and differs from raise and
        // drop by passing true in the first flag.
        channels.start(CHANNEL, RAISE, duration(RAISE, fixedRaiseDuration, RAISE_FALLBACK),
                false, false, 1f, 0f, null,
                List.of(command(0f, EVENT_OPEN), command(frames(23), EVENT_INSERT_RAISE), command(frames(32), EVENT_COMMIT)),
                RAISE);
        channels.append(CHANNEL, IDLE, duration(IDLE, fixedIdleDuration, IDLE_FALLBACK),
                true, false, 1f, 0f, null,
                List.of(command(0f, EVENT_LOOP_BEGIN), command(frames(21), EVENT_COMMIT)),
                IDLE);
    }

    void startDrop() {
        channels.start(CHANNEL, DROP, duration(DROP, fixedDropDuration, DROP_FALLBACK),
                false, false, 1f, 0f, null, List.of(command(0f, EVENT_CLOSE)), DROP);
    }

    void prepare(long nowMs) {
        channels.prepareStructural(nowMs);
    }

    void clear() {
        channels.clear(CHANNEL);
    }

    List<String> pollEvents() {
        var events = channels.pollCommands();
        // For the sequences started here, each type string is one of the EVENT_ constants; an
        // empty poll returns an immutable empty list.
        return events.isEmpty() ? List.of() : events.stream().map(event -> event.command().type()).toList();
    }

    Sample sample() {
        var sequence = channels.channel(CHANNEL);
        // Returns null when the handler has no sequence on the channel; looping is true only when
        // the current clip is named idle.
        return sequence == null ? null : new Sample(sequence.clipName(), sequence.logicalState(),
                sequence.timeSeconds(), sequence.progress(), IDLE.equals(sequence.clipName()));
    }

    GunAnimationCache.AnimationSet animations() {
        // The loaded set is cached even when empty, so a failed or empty load is not retried.
        if (animations != null) return animations;
        var loaded = ExternalGltfAnimationLoader.load(ANIMATIONS);
        if (loaded.isEmpty()) {
            animations = loaded;
            return animations;
        }
        var clips = new HashMap<String, GunAnimationCache.Clip>();
        // Clips are rebuilt so that only the idle clip is flagged as looping, whatever the file
        // says.
        loaded.clips().forEach((name, clip) -> clips.put(name, new GunAnimationCache.Clip(clip.length(), IDLE.equals(name), clip.bones())));
        animations = new GunAnimationCache.AnimationSet(Map.copyOf(clips));
        return animations;
    }

    private float duration(String clipName, float fixed, float fallback) {
        // Precedence: a positive fixed value, then a positive clip length, then the fallback; with
        // no fixed value and a missing clip, raise gets 46/30 s.
        if (fixed > 0f) return fixed;
        var clip = animations().exactClip(clipName);
        return clip == null || clip.length() <= 0f ? fallback : clip.length();
    }

    private static float frames(int frames) {
        return frames / 30f;
    }

    private static GunDefinition.AnimationCommand command(float time, String type) {
        // The type string is also passed as the last argument; the remaining fields are empty or
        // zero.
        return new GunDefinition.AnimationCommand(time, type, List.of(), "", null, "", "", 0f, 0f, type);
    }

    record Sample(String clipName, String logicalState, float timeSeconds, float progress, boolean looping) {}
}
