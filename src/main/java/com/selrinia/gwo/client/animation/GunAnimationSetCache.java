/*
 * Loads external animation sources for gun definitions and merges their clips with a baked model's
 * embedded animations, caching each merged set. prepareSources queues loads on one background
 * thread and keeps one future per source location. SOURCE_FAILURES holds the time of a source's
 * last failure, so that source is not retried for one second. resolve builds a merged set
 * synchronously, joining any queued future or loading the source on the calling thread, and falls
 * back to the embedded animations when any source fails. clear bumps a generation counter, cancels
 * the futures and empties every map.
 */
package com.selrinia.gwo.client.animation;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.runtime.RenderPreparationOptions;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Loads and merges immutable animation sets once per baked model/source list.
 *
 * <p>Embedded clips are retained. External clips are checked against the model's node names, and
 * clips whose bones are all absent from the model are reported and skipped.</p>
 */
public final class GunAnimationSetCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Merged sets keyed by model, source list and controller clip names. Only resolveLoaded and
     * clear touch this map, and both run under the class lock held by the synchronized resolve and
     * clear.
     */
    private static final Map<Key, GunAnimationCache.AnimationSet> CACHE = new HashMap<>();
    /**
     * Cache for the reuseDefinition path, matched by object identity of the model and then of the
     * definition, so two equal but distinct definitions get separate entries.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Map<GunDefinition, GunAnimationCache.AnimationSet>> DEFINITION_CACHE = new IdentityHashMap<>();
    /**
     * One load future per source location, shared by prepareSources, sourcesReady and load. It is
     * concurrent because prepareSources and sourcesReady can run without the class lock.
     */
    private static final Map<ResourceLocation, CompletableFuture<GunAnimationCache.AnimationSet>> SOURCE_FUTURES = new ConcurrentHashMap<>();
    /**
     * System.nanoTime of a source's last empty or failed load. While this is under one second old,
     * the source is neither requeued nor loaded.
     */
    private static final Map<ResourceLocation, Long> SOURCE_FAILURES = new ConcurrentHashMap<>();
    /**
     * Bumped by clear. A background load compares it with the value captured when it was queued
     * and records a failure only if they still match, so loads started before a clear leave the
     * new failure map untouched.
     */
    private static final AtomicLong SOURCE_GENERATION = new AtomicLong();
    /**
     * A single daemon thread, so queued sources load one after another and the thread does not
     * keep the JVM alive.
     */
    private static final ExecutorService SOURCE_LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GWO animation preloader");
        thread.setDaemon(true);
        return thread;
    });

    private GunAnimationSetCache() {
    }

    /**
     * Resolves animations synchronously on the calling thread.
     */
    public static GunAnimationCache.AnimationSet resolve(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition
    ) {
        // The flag from RenderPreparationOptions.animationCache() chooses between the identity
        // cache and the content-keyed cache.
        return resolve(model, definition, RenderPreparationOptions.animationCache());
    }

    static synchronized GunAnimationCache.AnimationSet resolve(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            boolean reuseDefinition
    ) {
        // Any runtime failure, including a source still inside its retry second, yields the
        // embedded clips, or an empty set without a model. Nothing is cached for that call,
        // because neither the put nor computeIfAbsent records a mapping when load throws, so the
        // next resolve tries again.
        try {
            return resolveLoaded(model, definition, reuseDefinition);
        } catch (RuntimeException runtimeException) {
            return model == null ? GunAnimationCache.empty() : model.embeddedAnimations();
        }
    }

    private static GunAnimationCache.AnimationSet resolveLoaded(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            boolean reuseDefinition
    ) {
        GunAnimationCache.AnimationSet embedded = model == null
                ? GunAnimationCache.empty()
                : model.embeddedAnimations();
        // Without external sources there is nothing to merge, so the model's own clips are
        // returned uncached.
        if (model == null || definition == null || definition.animationSources().isEmpty()) {
            return embedded;
        }
        // Identity path: a hit needs the very same model and definition objects, and a miss loads
        // and stores the result under both.
        if (reuseDefinition) {
            var definitions = DEFINITION_CACHE.get(model);
            GunAnimationCache.AnimationSet cached = definitions == null ? null : definitions.get(definition);
            if (cached != null) {
                return cached;
            }
            GunAnimationCache.AnimationSet loaded = load(model, embedded, definition.animationSources(), controllerClips(definition));
            if (definitions == null) {
                definitions = new IdentityHashMap<>();
                DEFINITION_CACHE.put(model, definitions);
            }
            definitions.put(definition, loaded);
            return loaded;
        }
        Set<String> controllerClips = controllerClips(definition);
        // Content path: definitions with equal source lists and controller clip names share one
        // merged set for an equal model.
        Key key = new Key(model, definition.animationSources(), controllerClips);
        return CACHE.computeIfAbsent(key, ignored ->
                load(model, embedded, definition.animationSources(), controllerClips));
    }

    /** Starts external source loading on the background loader thread. */
    public static void prepareSources(GunDefinition definition) {
        if (definition == null) {
            return;
        }
        // Captured once per call and compared inside each task queued below.
        long generation = SOURCE_GENERATION.get();
        for (ResourceLocation source : definition.animationSources()) {
            CompletableFuture<GunAnimationCache.AnimationSet> current = SOURCE_FUTURES.get(source);
            // Bookkeeping is reconciled first. A finished non-empty future clears any failure
            // record, and one that finished empty, exceptionally or cancelled is marked failed if
            // not already. A loader exception is only noticed here, because the task itself
            // records nothing then.
            if (successful(current)) {
                SOURCE_FAILURES.remove(source);
            } else if (current != null && current.isDone()) {
                SOURCE_FAILURES.putIfAbsent(source, System.nanoTime());
            }

            Long failed = SOURCE_FAILURES.get(source);
            if (failed != null) {
                // Example: with a failure at t, a call at t+0.4 s skips the source. At t+1.2 s the
                // record and the finished future are dropped, so computeIfAbsent below queues a
                // fresh load.
                if (System.nanoTime() - failed < 1_000_000_000L) {
                    continue;
                }
                SOURCE_FAILURES.remove(source, failed);
                CompletableFuture<GunAnimationCache.AnimationSet> previous = SOURCE_FUTURES.get(source);
                if (previous != null && previous.isDone()) {
                    SOURCE_FUTURES.remove(source, previous);
                }
            }

            // This queues only when no future exists, so a pending or successful future is left in
            // place. An empty result records a failure unless clear ran since this call.
            SOURCE_FUTURES.computeIfAbsent(source, ignored -> CompletableFuture.supplyAsync(() -> {
                GunAnimationCache.AnimationSet result = ExternalGltfAnimationLoader.load(source);
                if (result.isEmpty() && SOURCE_GENERATION.get() == generation) {
                    SOURCE_FAILURES.put(source, System.nanoTime());
                }
                return result;
            }, SOURCE_LOADER));
        }
    }

    /** Returns true only when every external source has finished loading with non-empty animations. */
    public static boolean sourcesReady(GunDefinition definition) {
        if (definition == null || definition.animationSources().isEmpty()) {
            return true;
        }
        // This also starts or retries loads, so polling this method drives loading forward.
        prepareSources(definition);
        for (ResourceLocation source : definition.animationSources()) {
            CompletableFuture<GunAnimationCache.AnimationSet> future = SOURCE_FUTURES.get(source);
            // The checks run in this order so join is reached only on a normally completed future,
            // where it neither blocks nor throws.
            if (future == null
                    || !future.isDone()
                    || future.isCompletedExceptionally()
                    || future.isCancelled()
                    || future.join().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean successful(CompletableFuture<GunAnimationCache.AnimationSet> future) {
        return future != null
                && future.isDone()
                && !future.isCompletedExceptionally()
                && !future.isCancelled()
                && !future.join().isEmpty();
    }

    /**
     * Returns empty until every source has loaded non-empty animations, then resolves with the
     * default cache flag. The lock is reentrant, so the nested synchronized resolve does not
     * deadlock.
     */
    public static synchronized Optional<GunAnimationCache.AnimationSet> resolveIfReady(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition
    ) {
        if (!sourcesReady(definition)) {
            return Optional.empty();
        }
        return Optional.of(resolve(model, definition));
    }

    public static synchronized void clear() {
        // Incremented before the maps are emptied, so a task finishing during or after clear
        // writes no failure into the new state.
        SOURCE_GENERATION.incrementAndGet();
        CACHE.clear();
        DEFINITION_CACHE.clear();
        // Joining a cancelled future throws CancellationException instead of returning a result.
        // The map is then emptied, so the next prepareSources queues fresh loads.
        SOURCE_FUTURES.values().forEach(future -> future.cancel(true));
        SOURCE_FUTURES.clear();
        SOURCE_FAILURES.clear();
    }

    private static GunAnimationCache.AnimationSet load(
            GltfModelCache.BakedGltfModel model,
            GunAnimationCache.AnimationSet embedded,
            List<ResourceLocation> configuredSources,
            Set<String> controllerClips
    ) {
        // The model's node names, used by merge to reject clips that animate none of them.
        Set<String> modelBones = new HashSet<>();
        model.nodeNames().forEach(modelBones::add);
        List<SourceAnimations> sources = new ArrayList<>();
        for (ResourceLocation source : configuredSources) {
            try {
                if (successful(SOURCE_FUTURES.get(source))) {
                    SOURCE_FAILURES.remove(source);
                }
                Long failed = SOURCE_FAILURES.get(source);
                // A source that failed less than one second ago aborts the whole load, and resolve
                // catches this and serves the embedded clips.
                if (failed != null && System.nanoTime() - failed < 1_000_000_000L) {
                    throw new IllegalStateException("Animation source is waiting for retry: " + source);
                }
                // An older failure drops both the record and the future, so the step below loads
                // the source again on this thread.
                if (failed != null) {
                    SOURCE_FAILURES.remove(source, failed);
                    SOURCE_FUTURES.remove(source);
                }
                CompletableFuture<GunAnimationCache.AnimationSet> future = SOURCE_FUTURES.get(source);
                // With a queued future, join waits for the background thread to finish it. With
                // none, the source loads synchronously here.
                GunAnimationCache.AnimationSet animations = future == null
                        ? ExternalGltfAnimationLoader.load(source)
                        : future.join();
                // An empty result counts as a failure and starts the one-second retry window for
                // both this method and prepareSources.
                if (animations.isEmpty()) {
                    SOURCE_FAILURES.put(source, System.nanoTime());
                    throw new IllegalStateException("Empty or unavailable animation source: " + source);
                }
                // Paths ending in .json go through BedrockAnimationLoader.bind with the model, and
                // other sources are used unchanged.
                sources.add(new SourceAnimations(source, source.getPath().endsWith(".json")
                        ? BedrockAnimationLoader.bind(animations, model)
                        : animations));
            } catch (RuntimeException exception) {
                // Wraps every failure, including a CancellationException from join, with the
                // source id.
                throw new IllegalStateException("Failed to load external gun animation source " + source, exception);
            }
        }
        GunAnimationCache.AnimationSet merged = merge(embedded, sources, modelBones, controllerClips);
        // This identity check works because merge returns the embedded set itself when no external
        // clip was accepted.
        if (merged == embedded) {
            LOGGER.warn("No compatible external animation clips were loaded from {}; using embedded animations", configuredSources);
        }
        return merged;
    }

    static GunAnimationCache.AnimationSet merge(
            GunAnimationCache.AnimationSet embedded,
            List<SourceAnimations> sources,
            Set<String> modelBones
    ) {
        // With no controller clips, every clip must share at least one bone with a non-empty
        // model.
        return merge(embedded, sources, modelBones, Set.of());
    }

    static GunAnimationCache.AnimationSet merge(
            GunAnimationCache.AnimationSet embedded,
            List<SourceAnimations> sources,
            Set<String> modelBones,
            Set<String> controllerClips
    ) {
        GunAnimationCache.AnimationSet base = embedded == null ? GunAnimationCache.empty() : embedded;
        if (sources == null || sources.isEmpty()) {
            return base;
        }
        // External clips are put over the embedded ones, so a name found in several places ends up
        // with the clip from the last source that has it.
        Map<String, GunAnimationCache.Clip> clips = new LinkedHashMap<>(base.clips());
        int acceptedTotal = 0;
        for (SourceAnimations source : sources) {
            if (source == null || source.animations() == null || source.animations().isEmpty()) {
                if (source != null) {
                    LOGGER.warn("External animation source {} contains no animation clips", source.id());
                }
                continue;
            }
            int accepted = 0;
            Set<String> missingBones = new HashSet<>();
            for (var entry : source.animations().clips().entrySet()) {
                GunAnimationCache.Clip clip = entry.getValue();
                if (clip == null) {
                    continue;
                }
                // Example: model bones {slide, trigger} and clip bones {bolt, mag} give zero
                // matches, so the clip is skipped unless a controller channel names it. A model
                // with no node names turns this filter off.
                long matchingBones = clip.bones().keySet().stream().filter(modelBones::contains).count();
                boolean explicitlyControlled = controllerClips != null && controllerClips.contains(entry.getKey());
                if (!modelBones.isEmpty() && matchingBones == 0 && !explicitlyControlled) {
                    LOGGER.warn("Skipping external animation {} from {} because none of its bones exist in the gun model",
                            entry.getKey(), source.id());
                    continue;
                }
                // Accepted clips may still animate absent bones. Their names are gathered into one
                // warning per source that shows at most 12, sorted.
                clip.bones().keySet().stream()
                        .filter(bone -> !modelBones.isEmpty() && !modelBones.contains(bone))
                        .forEach(missingBones::add);
                clips.put(entry.getKey(), clip);
                accepted++;
            }
            acceptedTotal += accepted;
            if (!missingBones.isEmpty()) {
                LOGGER.warn("External animation source {} references {} bone(s) absent from the gun model: {}",
                        source.id(), missingBones.size(), missingBones.stream().sorted().limit(12).toList());
            }
            LOGGER.info("Loaded {} compatible external animation clip(s) from {}", accepted, source.id());
        }
        // With no accepted clip the base set itself is returned; otherwise an immutable copy of
        // the merged map becomes the new set.
        return acceptedTotal == 0 ? base : new GunAnimationCache.AnimationSet(Map.copyOf(clips));
    }

    /**
     * Names the clips that controller channels play, each passed through definition.animationClip
     * and skipping null or blank names. merge keeps these even when they match no model bone.
     */
    private static Set<String> controllerClips(GunDefinition definition) {
        if (definition == null || definition.animationController() == null || definition.animationController().channels() == null) {
            return Set.of();
        }
        Set<String> clips = new HashSet<>();
        definition.animationController().channels().values().forEach(channel -> {
            if (channel != null && channel.clip() != null && !channel.clip().isBlank()) {
                clips.add(definition.animationClip(channel.clip()));
            }
        });
        return Set.copyOf(clips);
    }

    /**
     * Pairs a source location with its loaded clips; merge uses the id only in log messages.
     */
    record SourceAnimations(ResourceLocation id, GunAnimationCache.AnimationSet animations) {
    }

    private record Key(
            GltfModelCache.BakedGltfModel model,
            List<ResourceLocation> sources,
            Set<String> controllerClips
    ) {
        /**
         * The copies keep later changes to the caller's collections from altering a key's hash
         * while it sits in CACHE. List.copyOf and Set.copyOf also reject null elements.
         */
        private Key {
            sources = List.copyOf(sources);
            controllerClips = Set.copyOf(controllerClips);
        }
    }
}
