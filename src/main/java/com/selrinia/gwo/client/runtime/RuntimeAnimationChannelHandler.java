/*
 * Keeps the client's per-channel animation playback state. Each named channel maps to one live
 * Sequence, which plays a current Segment followed by a queue of further segments, times them
 * against the wall clock and can fire timed AnimationCommand events. Callers start or queue clips
 * through start and append, which go through a lazily created Track for the channel; Track.play
 * replaces the live sequence and keeps the old clip and time for a crossfade. prepareStructural is
 * the per-frame step: it advances sequences through completed queued segments, refreshes their
 * cached snapshots and drops finished channels. Every change to the set of channels or their
 * segment layout bumps a generation counter, which rebuilds the cached name and sequence arrays,
 * and owner ids on segments let one owner's channels be suspended, resumed or discarded as a
 * group.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition.AnimationCommand;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

public final class RuntimeAnimationChannelHandler {
    /**
     * Live sequences keyed by channel name. A channel is live only while it has an entry here,
     * whether or not a Track exists for it.
     */
    private final Map<String, Sequence> channels = new HashMap<>();
    /**
     * Track handles are created on demand by track() and are never removed, so callbacks
     * registered on a track keep applying to later plays on that channel.
     */
    private final Map<String, Track> tracks = new HashMap<>();
    /**
     * Bumped on every structural change, including those a sequence reports through the runnable
     * it is given, so comparing values tells a reader that channel layout changed.
     */
    private long structuralGeneration;
    /**
     * Long.MIN_VALUE differs from any value the counter reaches by counting up from zero, so the
     * first prepareStructural with live channels always rebuilds the arrays.
     */
    private long preparedArrayGeneration = Long.MIN_VALUE;
    /**
     * Parallel snapshot arrays: index i of both comes from the same map entry, so a finished
     * sequence can be removed from the map by its name while these arrays are walked.
     */
    private String[] preparedNames = new String[0];
    private Sequence[] preparedSequences = new Sequence[0];

    public long structuralGeneration() {
        return structuralGeneration;
    }

    private void structureChanged() {
        structuralGeneration++;
    }

    /**
     * The shorter overloads fill defaults down the chain: speed 1, no commands, clip start 0,
     * logical state equal to the clip name, no transition and a blank owner.
     */
    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame) {
        start(channel, clipName, durationSeconds, loop, keepLastFrame, 1F);
    }

    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed) {
        start(channel, clipName, durationSeconds, loop, keepLastFrame, speed, null, List.of());
    }

    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, ItemStack commandStack, List<AnimationCommand> commands) {
        start(channel, clipName, durationSeconds, loop, keepLastFrame, speed, 0F, commandStack, commands);
    }

    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands) {
        start(channel, clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandStack, commands, clipName);
    }

    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands, String logicalState) {
        start(channel, clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandStack, commands, logicalState, 0F);
    }

    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands, String logicalState, float transitionSeconds) {
        start(channel, clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandStack, commands, logicalState, transitionSeconds, "");
    }

    public void start(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands, String logicalState, float transitionSeconds, String ownerId) {
        // A null or blank channel or clip name is ignored without an error, unlike a blank name
        // passed to track().
        if (channel == null || channel.isBlank() || clipName == null || clipName.isBlank()) return;
        // Negative duration, clip start and transition become 0 and speed is at least 0.001, so a
        // started clip always advances. This segment has no incoming blend; the crossfade from the
        // replaced clip comes from transitionSeconds instead.
        track(channel).play(new Segment(clipName, Math.max(0F, durationSeconds), loop, keepLastFrame, Math.max(0.001F, speed), Math.max(0F, clipStartSeconds), commandTrack(commandStack, commands, clipStartSeconds), logicalState, ownerId), Math.max(0F, transitionSeconds));
    }

    /**
     * Same defaults as the start overloads, plus an incoming blend of 0.
     */
    public void append(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed) {
        append(channel, clipName, durationSeconds, loop, keepLastFrame, speed, null, List.of());
    }

    public void append(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, ItemStack commandStack, List<AnimationCommand> commands) {
        append(channel, clipName, durationSeconds, loop, keepLastFrame, speed, 0F, commandStack, commands);
    }

    public void append(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands) {
        append(channel, clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandStack, commands, clipName);
    }

    public void append(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands, String logicalState) {
        append(channel, clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandStack, commands, logicalState, "");
    }

    public void append(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands, String logicalState, String ownerId) {
        append(channel, clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandStack, commands, logicalState, ownerId, 0F);
    }

    public void append(String channel, String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, ItemStack commandStack, List<AnimationCommand> commands, String logicalState, String ownerId, float incomingBlendSeconds) {
        if (channel == null || channel.isBlank() || clipName == null || clipName.isBlank()) return;
        // Queued behind the live sequence, or played at once with no transition when the channel
        // is idle. incomingBlendSeconds only matters when roll hands over to this segment.
        track(channel).append(new Segment(clipName, Math.max(0F, durationSeconds), loop, keepLastFrame, Math.max(0.001F, speed), Math.max(0F, clipStartSeconds), commandTrack(commandStack, commands, clipStartSeconds), logicalState, ownerId, Math.max(0F, incomingBlendSeconds)));
    }

    public Sequence channel(String channel) {
        // Returns null when the channel has no live sequence, even if a Track exists for that
        // name.
        return live(channel);
    }

    public Track track(String name) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("Track name cannot be blank");
        // computeIfAbsent passes the name to the Track constructor, so each name gets exactly one
        // track for the handler's lifetime.
        return tracks.computeIfAbsent(name, Track::new);
    }

    /** Returns the first live sequence from a priority-ordered channel list, or null when none is live. */
    public Sequence firstActive(String... channelNames) {
        if (channelNames == null) return null;
        for (String name : channelNames) {
            Sequence sequence = channel(name);
            if (sequence != null) return sequence;
        }
        return null;
    }

    public void tick() {
        // Uses the wall clock; prepareStructural can be called directly with an explicit time.
        prepareStructural(System.currentTimeMillis());
    }

    public void prepareStructural(long nowMs) {
        if (channels.isEmpty()) return;
        // Arrays must match the map before the walk, because start, append or clear may have
        // changed channels since the last call.
        if (preparedArrayGeneration != structuralGeneration) rebuildPreparedArrays();
        // Preparing can roll to queued segments or end a transition, each of which bumps the
        // generation through the sequence's runnable, so the arrays may be stale after this loop
        // even if no channel is removed.
        for (int i = 0; i < preparedSequences.length; i++) preparedSequences[i].prepare(nowMs);
        // The walk uses the snapshot rather than the map, so removing finished entries from
        // channels here does not disturb it.
        for (int i = preparedSequences.length - 1; i >= 0; i--) {
            Sequence sequence = preparedSequences[i];
            if (sequence.finished()) {
                Sequence removed = channels.remove(preparedNames[i]);
                if (removed != null) {
                    // The sequence's onRemoved callback runs before the generation bump.
                    removed.removed();
                    structureChanged();
                }
            }
        }
        // A second rebuild leaves the arrays matching the map and the current generation when the
        // call returns.
        if (preparedArrayGeneration != structuralGeneration) rebuildPreparedArrays();
    }

    private void rebuildPreparedArrays() {
        preparedNames = new String[channels.size()];
        preparedSequences = new Sequence[channels.size()];
        int i = 0;
        for (Map.Entry<String, Sequence> entry : channels.entrySet()) {
            preparedNames[i] = entry.getKey();
            preparedSequences[i] = entry.getValue();
            i++;
        }
        preparedArrayGeneration = structuralGeneration;
        // The notification is a static call, made after every rebuild by any handler instance.
        RuntimePoseGraph.preparedArraysRebuilt();
    }

    public List<String> debugLines() {
        if (channels.isEmpty()) return List.of("anim: none");
        List<String> lines = new ArrayList<>();
        // Reading clip name, time and progress resamples but never rolls queued segments. A
        // progress of 0.5 prints as p=50%.
        channels.forEach((channel, sequence) -> lines.add(String.format(Locale.ROOT, "anim.%s: %s t=%.3f p=%.0f%%", channel, sequence.clipName(), sequence.timeSeconds(), sequence.progress() * 100F)));
        return lines;
    }

    public List<AnimationCommandEvent> pollCommands() {
        if (channels.isEmpty()) return List.of();
        List<AnimationCommandEvent> due = new ArrayList<>();
        // HashMap iteration order is unspecified, so events from different channels come back in
        // no guaranteed relative order.
        channels.values().forEach(sequence -> due.addAll(sequence.pollCommands()));
        return due.isEmpty() ? List.of() : due;
    }

    public void replaceCommands(String channel, ItemStack stack, List<AnimationCommand> commands) {
        Sequence sequence = live(channel);
        // Only the current segment's commands change; queued segments keep their own command
        // tracks.
        if (sequence != null) sequence.replaceCommands(stack, commands);
    }

    /** Removes the queued future segments of a channel; returns whether any were removed. */
    public boolean discardQueuedSegments(String channel) {
        Sequence sequence = live(channel);
        return sequence != null && sequence.discardQueuedSegments();
    }

    public void clear(String channel) {
        // When a track exists, removal goes through Track.clear, which runs the sequence's
        // onRemoved callback. Otherwise the entry is only removed from the map.
        Track track = tracks.get(channel);
        if (track != null) track.clear();
        else if (channels.remove(channel) != null) structureChanged();
    }

    public void clearAll() {
        // The generation is bumped only when there was something to clear.
        if (!channels.isEmpty()) structureChanged();
        channels.clear();
    }

    /**
     * Detaches every live sequence belonging to one owner and pauses it at its current sampled moment. The detached
     * sequences are retained only by the returned token.
     */
    public SuspendedChannels suspendOwner(String ownerId) {
        // A blank owner id returns EMPTY, so segments with a blank owner can never be suspended by
        // this method.
        if (ownerId == null || ownerId.isBlank() || channels.isEmpty()) return SuspendedChannels.EMPTY;
        long nowMs = System.currentTimeMillis();
        Map<String, Sequence> detached = new HashMap<>();
        for (Iterator<Map.Entry<String, Sequence>> iterator = channels.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Sequence> entry = iterator.next();
            // ownedBy matches the current segment or any queued one, so a channel is detached even
            // when only a queued segment belongs to ownerId.
            if (!entry.getValue().ownedBy(ownerId)) continue;
            Sequence sequence = entry.getValue();
            // pause runs prepare at nowMs first, so the frozen moment already reflects segments
            // that had completed.
            sequence.pause(nowMs);
            detached.put(entry.getKey(), sequence);
            // The sequence leaves the map without removed(); from here the token holds it until
            // resume or discard.
            iterator.remove();
        }
        if (detached.isEmpty()) return SuspendedChannels.EMPTY;
        structureChanged();
        return new SuspendedChannels(Map.copyOf(detached));
    }

    /** Reattaches a previously suspended owner, replacing current channels. Returns false for an empty token. */
    public boolean resume(SuspendedChannels suspended) {
        if (suspended == null || suspended.sequences().isEmpty()) return false;
        long nowMs = System.currentTimeMillis();
        suspended.sequences().forEach((name, sequence) -> {
            // Whatever now occupies each name is replaced, and a different sequence displaced this
            // way gets its removed() callback.
            Sequence replaced = channels.put(name, sequence);
            if (replaced != null && replaced != sequence) replaced.removed();
            // resume shifts startedMs by the paused span. Paused at 10000 ms with startedMs 9000
            // and resumed at 13000 ms, startedMs becomes 12000, so elapsed is still 1.0 s.
            sequence.resume(nowMs);
        });
        // Bumped unconditionally because at least one entry was put back.
        structureChanged();
        return true;
    }

    /** Releases a suspension that will not be resumed. Does nothing for empty tokens. */
    public void discard(SuspendedChannels suspended) {
        if (suspended == null || suspended.sequences().isEmpty()) return;
        // These sequences never return to the map, so only their removal callbacks run.
        suspended.sequences().values().forEach(Sequence::removed);
    }

    /** Removes every channel owned by {@code ownerId} and returns how many were removed. */
    public int discardOwner(String ownerId) {
        if (ownerId == null || ownerId.isBlank() || channels.isEmpty()) return 0;
        int discarded = 0;
        for (Iterator<Map.Entry<String, Sequence>> iterator = channels.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Sequence> entry = iterator.next();
            Sequence sequence = entry.getValue();
            // Same matching rule as suspendOwner: the current segment or any queued one.
            if (!sequence.ownedBy(ownerId)) continue;
            iterator.remove();
            sequence.removed();
            discarded++;
        }
        if (discarded > 0) structureChanged();
        return discarded;
    }

    /**
     * Ensures that only {@code allowedOwnerId} can affect the pose. Channels with any other non-blank owner are
     * detached and discarded.
     */
    public int discardForeignOwners(String allowedOwnerId) {
        // A null allowed owner becomes "", which makes every non-blank owner foreign.
        String allowed = allowedOwnerId == null ? "" : allowedOwnerId;
        if (channels.isEmpty()) return 0;
        int discarded = 0;
        for (Iterator<Map.Entry<String, Sequence>> iterator = channels.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Sequence> entry = iterator.next();
            Sequence sequence = entry.getValue();
            // Blank owners are never foreign, so unowned channels survive this sweep.
            if (!sequence.hasForeignOwner(allowed)) continue;
            iterator.remove();
            sequence.removed();
            discarded++;
        }
        if (discarded > 0) structureChanged();
        return discarded;
    }

    /** Side-effect-free list of channels that have an owner other than {@code allowedOwnerId}. */
    public List<String> foreignOwnedChannels(String allowedOwnerId) {
        String allowed = allowedOwnerId == null ? "" : allowedOwnerId;
        if (channels.isEmpty()) return List.of();
        ArrayList<String> foreign = new ArrayList<>();
        channels.forEach((name, sequence) -> {
            if (sequence.hasForeignOwner(allowed)) foreign.add(name);
        });
        // The returned list is immutable whether or not it is empty.
        return foreign.isEmpty() ? List.of() : List.copyOf(foreign);
    }

    private Sequence live(String channel) {
        return channels.get(channel);
    }

    private static CommandTrack commandTrack(ItemStack stack, List<AnimationCommand> commands, float clipStartSeconds) {
        // No track when there are no commands, so pollCommands yields nothing for that segment.
        // start and append pass the raw clip start here, so it is clamped again.
        return commands == null || commands.isEmpty() ? null : new CommandTrack(stack, commands, Math.max(0F, clipStartSeconds));
    }

    /**
     * Immutable description of one clip play. The nine-argument constructor sets
     * incomingBlendSeconds to 0.
     */
    public record Segment(String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, CommandTrack commandTrack, String logicalState, String ownerId, float incomingBlendSeconds) {
        public Segment(String clipName, float durationSeconds, boolean loop, boolean keepLastFrame, float speed, float clipStartSeconds, CommandTrack commandTrack, String logicalState, String ownerId) {
            this(clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandTrack, logicalState, ownerId, 0F);
        }

        public Segment {
            // A null or blank logical state falls back to the clip name, and a null owner becomes
            // "", so ownerId() is never null and the ownership checks can call isBlank on it.
            logicalState = logicalState == null || logicalState.isBlank() ? clipName : logicalState;
            ownerId = ownerId == null ? "" : ownerId;
        }

        private Segment withCommandTrack(CommandTrack commandTrack) {
            // Used by replaceCommands to swap the command track while keeping every other field.
            return new Segment(clipName, durationSeconds, loop, keepLastFrame, speed, clipStartSeconds, commandTrack, logicalState, ownerId, incomingBlendSeconds);
        }
    }

    /** Resume token returned by {@link #suspendOwner(String)}. */
    public record SuspendedChannels(Map<String, Sequence> sequences) {
        /**
         * Shared token for nothing suspended; resume returns false for it and discard ignores it.
         */
        private static final SuspendedChannels EMPTY = new SuspendedChannels(Map.of());
        public SuspendedChannels {
            // Null or empty input becomes Map.of(), and any other input gets an immutable copy;
            // Map.copyOf throws on null keys or values.
            sequences = sequences == null || sequences.isEmpty() ? Map.of() : Map.copyOf(sequences);
        }
        public boolean isEmpty() {
            return sequences.isEmpty();
        }
    }

    /**
     * An inner class: each track reads and writes its handler's channels map under its own name
     * and reports structural changes to that handler.
     */
    public final class Track {
        private final String name;
        private boolean activated = true;
        /**
         * Created only when the first callback is registered.
         */
        private List<Consumer<Sequence>> onPlayedCallbacks;

        private Track(String name) {
            this.name = name;
        }

        /** The channel name this track controls. */
        public String name() {
            return name;
        }

        public boolean activated() {
            return activated;
        }

        public void setActivated(boolean activated) {
            // Setting the same value does nothing, and a real change counts as structural. Within
            // this class the flag is read only through activated().
            if (this.activated == activated) return;
            this.activated = activated;
            structureChanged();
        }

        public void activate() {
            setActivated(true);
        }

        public void deactivate() {
            setActivated(false);
        }

        public boolean hasAnimation() {
            return live(name) != null;
        }

        public Sequence current() {
            return live(name);
        }

        public float progress() {
            Sequence sequence = current();
            return sequence == null ? 0F : sequence.progress();
        }

        public void clear() {
            Sequence sequence = channels.remove(name);
            if (sequence != null) {
                sequence.removed();
                structureChanged();
            }
        }

        public void play(Segment segment) {
            play(segment, 0F);
        }

        public void play(Segment segment, float transitionSeconds) {
            // The old sequence is removed from the map before the new one is built, so its
            // onRemoved callback sees the channel empty.
            Sequence old = channels.remove(name);
            String previousClip = "";
            // The old clip name and sampled time let the new sequence blend from that frozen pose;
            // with no old sequence the empty name turns blending off.
            float previousTime = 0F;
            if (old != null) {
                previousClip = old.clipName();
                previousTime = old.timeSeconds();
                old.removed();
            }
            // Later rolls, queue edits and transition endings inside the sequence bump this
            // handler's generation directly.
            Sequence sequence = new Sequence(segment, RuntimeAnimationChannelHandler.this::structureChanged, previousClip, previousTime, transitionSeconds);
            channels.put(name, sequence);
            structureChanged();
            // Callbacks run after the new sequence is in the map, so channel(name) returns it from
            // inside a callback.
            handlePlayed(sequence);
        }

        public void append(Segment segment) {
            Sequence sequence = live(name);
            if (sequence == null) {
                // An idle channel plays at once with no transition, and onPlayed callbacks fire.
                play(segment);
                return;
            }
            // Queuing onto a live sequence does not fire onPlayed callbacks.
            sequence.append(segment);
        }

        /** Registers a callback that runs each time {@link #play(Segment, float)} starts a sequence on this track. */
        public Track onPlayed(Consumer<Sequence> callback) {
            if (callback == null) return this;
            if (onPlayedCallbacks == null) onPlayedCallbacks = new ArrayList<>();
            onPlayedCallbacks.add(callback);
            return this;
        }

        private void handlePlayed(Sequence sequence) {
            if (onPlayedCallbacks == null) return;
            for (Consumer<Sequence> callback : onPlayedCallbacks) callback.accept(sequence);
        }
    }

    /**
     * Static, so a sequence reaches its handler only through the structuralChange runnable, which
     * lets suspended sequences live outside the map.
     */
    public static final class Sequence {
        /**
         * Replaced by roll when a queued segment takes over and by replaceCommands.
         */
        private Segment current;
        private final Runnable structuralChange;
        /**
         * Wall-clock anchor: elapsed clip time is (now - startedMs) in seconds times speed. roll
         * and resume rewrite it rather than keeping a separate clock.
         */
        private long startedMs;
        private final Deque<Segment> queue = new ArrayDeque<>();
        /**
         * Time of the last sample; Long.MIN_VALUE marks the snapshot stale so the next read
         * resamples.
         */
        private long cachedAtMs = Long.MIN_VALUE;
        private String cachedClipName = "";
        private String cachedLogicalState = "";
        private float cachedTimeSeconds;
        private float cachedProgress;
        private boolean cachedFinished;
        private Consumer<Sequence> onRemoved;
        private String transitionPreviousClip;
        private float transitionPreviousTime;
        private float transitionSeconds;
        private float cachedTransitionWeight;
        /**
         * 0 means running; a positive value is the frozen time used in place of the clock.
         */
        private long pausedAtMs;

        private Sequence(Segment current, Runnable structuralChange) {
            this(current, structuralChange, "", 0F, 0F);
        }

        private Sequence(Segment current, Runnable structuralChange, String transitionPreviousClip, float transitionPreviousTime, float transitionSeconds) {
            this.current = current;
            this.structuralChange = structuralChange;
            this.transitionPreviousClip = transitionPreviousClip == null ? "" : transitionPreviousClip;
            this.transitionPreviousTime = Math.max(0F, transitionPreviousTime);
            this.transitionSeconds = Math.max(0F, transitionSeconds);
            this.startedMs = System.currentTimeMillis();
            // Sampling once at construction gives the accessors values straight away.
            prepare(startedMs);
        }

        private void append(Segment segment) {
            queue.addLast(segment);
            // Invalidating the cache makes finished() recompute, since a non-empty queue means the
            // sequence can no longer finish.
            cachedAtMs = Long.MIN_VALUE;
            structuralChange.run();
        }

        /** Keeps the current segment and any partial transition, while removing only future queued segments. */
        private boolean discardQueuedSegments() {
            if (queue.isEmpty()) return false;
            queue.clear();
            cachedAtMs = Long.MIN_VALUE;
            structuralChange.run();
            return true;
        }

        public String clipName() {
            // Accessors resample but never roll; only prepare, run from prepareStructural or
            // pause, moves on to queued segments, so between prepares a spent segment keeps
            // showing its clamped last frame.
            updateSnapshot();
            return cachedClipName;
        }

        /** Content-side state identity, which may differ from the clip name. */
        public String logicalState() {
            updateSnapshot();
            return cachedLogicalState;
        }

        public float timeSeconds() {
            updateSnapshot();
            return cachedTimeSeconds;
        }

        public float progress() {
            updateSnapshot();
            return cachedProgress;
        }

        public boolean finished() {
            updateSnapshot();
            return cachedFinished;
        }

        /** Whether another segment is already queued to play after the current one. */
        public boolean hasQueuedSegment() {
            return !queue.isEmpty();
        }

        /** Advances through completed segments and refreshes the cheap time/progress snapshot. */
        private void prepare(long nowMs) {
            // While paused, every prepare uses the frozen time, so nothing advances.
            if (pausedAtMs > 0L) nowMs = pausedAtMs;
            // Rolling first makes the sample describe the segment that should be playing at nowMs.
            roll(nowMs);
            sample(nowMs);
            // Once the blend weight reaches 0, the transition fields are cleared and reported as
            // structural so the previous clip is no longer blended.
            if (!transitionPreviousClip.isBlank() && cachedTransitionWeight <= 0F) {
                transitionPreviousClip = "";
                transitionPreviousTime = 0F;
                transitionSeconds = 0F;
                structuralChange.run();
            }
        }

        public String transitionPreviousClip() {
            return transitionPreviousClip;
        }

        public float transitionPreviousTime() {
            return transitionPreviousTime;
        }

        public float transitionPreviousWeight() {
            updateSnapshot();
            return cachedTransitionWeight;
        }

        private void sample(long nowMs) {
            cachedAtMs = nowMs;
            cachedClipName = current.clipName();
            cachedLogicalState = current.logicalState();
            // Started 2000 ms ago at speed 1.5, elapsed is 3.0 clip seconds.
            float elapsed = (nowMs - startedMs) * 0.001F * current.speed();
            if (current.loop() && current.durationSeconds() > 0F) {
                // For a 2 s loop with clip start 0.5 and elapsed 3.0, time is 0.5 + 3.0 % 2 = 1.5.
                cachedTimeSeconds = current.clipStartSeconds() + elapsed % current.durationSeconds();
            } else {
                // Non-looping time stops at clip start plus duration and holds there.
                cachedTimeSeconds = current.clipStartSeconds() + Math.min(elapsed, current.durationSeconds());
            }
            // Zero duration reports full progress, and a looping clip's progress stays at 1 after
            // its first lap.
            cachedProgress = current.durationSeconds() <= 0F ? 1F : Math.min(1F, Math.max(0F, elapsed / current.durationSeconds()));
            float realElapsed = Math.max(0F, (nowMs - startedMs) * 0.001F);
            // Blend time uses real seconds, unscaled by speed. With a 0.25 s transition, 100 ms in
            // the weight is 1 - 0.1 / 0.25 = 0.6.
            cachedTransitionWeight = transitionPreviousClip.isBlank() || transitionSeconds <= 0F ? 0F : Math.max(0F, 1F - realElapsed / transitionSeconds);
            // A zero-length segment never finishes, so it stays until it is replaced or cleared.
            cachedFinished = queue.isEmpty()
                    && !current.loop()
                    && !current.keepLastFrame()
                    && current.durationSeconds() > 0F
                    && elapsed >= current.durationSeconds();
        }

        private List<AnimationCommandEvent> pollCommands() {
            updateSnapshot();
            if (current.commandTrack() == null) return List.of();
            // Commands are matched against clip time, which includes the clip start offset.
            return current.commandTrack().poll(cachedTimeSeconds, current.loop());
        }

        private void replaceCommands(ItemStack stack, List<AnimationCommand> commands) {
            current = current.withCommandTrack(commandTrack(stack, commands, current.clipStartSeconds()));
        }

        public void onRemoved(Consumer<Sequence> onRemoved) {
            this.onRemoved = onRemoved;
        }

        private void removed() {
            if (onRemoved != null) onRemoved.accept(this);
        }

        private void updateSnapshot() {
            // Resampling happens only when the time moved forward, so repeated reads within one
            // millisecond reuse the cache.
            long now = pausedAtMs > 0L ? pausedAtMs : System.currentTimeMillis();
            if (now > cachedAtMs) sample(now);
        }

        private boolean ownedBy(String ownerId) {
            if (Objects.equals(ownerId, current.ownerId())) return true;
            for (Segment segment : queue) {
                if (Objects.equals(ownerId, segment.ownerId())) return true;
            }
            return false;
        }

        private boolean hasForeignOwner(String allowedOwnerId) {
            if (!current.ownerId().isBlank() && !Objects.equals(allowedOwnerId, current.ownerId())) return true;
            for (Segment segment : queue) {
                if (!segment.ownerId().isBlank() && !Objects.equals(allowedOwnerId, segment.ownerId())) return true;
            }
            return false;
        }

        private void pause(long nowMs) {
            // A second pause keeps the first frozen time.
            if (pausedAtMs > 0L) return;
            prepare(nowMs);
            pausedAtMs = nowMs;
        }

        private void resume(long nowMs) {
            if (pausedAtMs <= 0L) return;
            startedMs += Math.max(0L, nowMs - pausedAtMs);
            pausedAtMs = 0L;
            // Forces the next read to resample from the shifted anchor.
            cachedAtMs = Long.MIN_VALUE;
        }

        private void roll(long nowMs) {
            // Only a non-looping, non-holding segment with positive duration can hand over, so a
            // looping, keep-last-frame or zero-length current segment holds the queue
            // indefinitely. Several short segments can pass in one call.
            while (!queue.isEmpty() && !current.loop() && !current.keepLastFrame() && current.durationSeconds() > 0F) {
                float elapsed = (nowMs - startedMs) * 0.001F * current.speed();
                if (elapsed < current.durationSeconds()) break;
                // A 1.0 s segment at elapsed 1.2 overshoots by 0.2 clip seconds.
                float overshoot = Math.max(0F, elapsed - current.durationSeconds());
                Segment previous = current;
                current = queue.removeFirst();
                // Carry the overshoot into the next segment, except for authored sprint prelude-to-loop handoffs.
                float carriedOvershoot = queuedHandoffOvershoot(previous.logicalState(), current.logicalState(), overshoot);
                // The overshoot is turned back into real milliseconds at the new speed. 0.2 s at
                // speed 2 puts startedMs 100 ms back, so the next segment starts 0.2 clip seconds
                // in.
                startedMs = nowMs - Math.round((carriedOvershoot / Math.max(0.001F, current.speed())) * 1000F);
                // With an incoming blend, the previous clip is held at its end time for the blend;
                // without one the transition is cleared.
                transitionPreviousClip = current.incomingBlendSeconds() > 0F ? previous.clipName() : "";
                transitionPreviousTime = current.incomingBlendSeconds() > 0F ? previous.clipStartSeconds() + previous.durationSeconds() : 0F;
                transitionSeconds = current.incomingBlendSeconds();
                cachedTransitionWeight = 0F;
                structuralChange.run();
            }
        }
    }

    /**
     * One command due to fire, paired with the stack copy its track was built with.
     */
    public record AnimationCommandEvent(ItemStack stack, AnimationCommand command) {}

    /**
     * Cursor over one segment's commands sorted by time, remembering the last polled clip time so
     * each call returns only the commands crossed since then.
     */
    private static final class CommandTrack {
        private final ItemStack stack;
        private final List<AnimationCommand> commands;
        private int nextIndex;
        private float lastTime = -0.0001F;

        private CommandTrack(ItemStack stack, List<AnimationCommand> commands, float clipStartSeconds) {
            // ItemStack.copy detaches the events from later changes to the caller's stack.
            this.stack = stack == null ? null : stack.copy();
            // Stream sorting of an ordered stream is stable, so commands at the same time keep
            // their given order.
            this.commands = commands.stream().sorted(Comparator.comparingDouble(AnimationCommand::time)).toList();
            while (nextIndex < this.commands.size() && this.commands.get(nextIndex).time() < clipStartSeconds) nextIndex++;
            // Starting just below the clip start lets a command exactly at the start fire on the
            // first poll: with start 0.5, lastTime is 0.4999 and a poll at 0.5 fires it.
            lastTime = clipStartSeconds - 0.0001F;
        }

        private List<AnimationCommandEvent> poll(float currentTime, boolean loop) {
            if (commands.isEmpty()) return List.of();
            // Clip time moving backwards is treated as a wrap.
            boolean wrapped = currentTime < lastTime;
            List<AnimationCommandEvent> due = new ArrayList<>();
            // After a wrap the rest of the previous lap fires first, then the index restarts so the
            // commands fire again on the new lap. Without loop the index stays put, and commands
            // already fired never repeat.
            if (wrapped && loop) {
                for (; nextIndex < commands.size(); nextIndex++) {
                    // Example: commands at 0.2 and 1.8 in a 2 s loop, lastTime 1.7 and currentTime
                    // 0.3. This loop fires 1.8, then the loop below fires 0.2 after the reset.
                    if (commands.get(nextIndex).time() > lastTime) due.add(new AnimationCommandEvent(stack, commands.get(nextIndex)));
                }
                nextIndex = 0;
                lastTime = Float.NEGATIVE_INFINITY;
                wrapped = false;
            }
            while (nextIndex < commands.size() && crossed(commands.get(nextIndex).time(), currentTime, wrapped)) {
                due.add(new AnimationCommandEvent(stack, commands.get(nextIndex)));
                nextIndex++;
            }
            lastTime = currentTime;
            return due.isEmpty() ? List.of() : due;
        }

        private boolean crossed(float target, float currentTime, boolean wrapped) {
            // Without a wrap, a command fires when its time lies in the interval (lastTime,
            // currentTime].
            if (!wrapped) return lastTime < target && currentTime >= target;
            // With a wrap, the polled range runs past the end and round to the start: anything
            // after lastTime or at or before currentTime counts.
            return target > lastTime || target <= currentTime;
        }
    }

    /**
     * Returns the overshoot carried into the queued segment; zero for the sprint prelude-to-loop handoffs.
     */
    static float queuedHandoffOvershoot(String previousState, String nextState, float overshoot) {
        // Matches only these two exact logical-state pairs.
        boolean authoredSprintLoopHandoff = "sprint_in".equals(previousState) && "sprint_loop".equals(nextState)
                || "super_sprint_in".equals(previousState) && "super_sprint_loop".equals(nextState);
        // For sprint_in to sprint_loop the next segment starts at 0 whatever the overshoot; any
        // other pair carries it, with negative values raised to 0.
        return authoredSprintLoopHandoff ? 0F : Math.max(0F, overshoot);
    }

}
