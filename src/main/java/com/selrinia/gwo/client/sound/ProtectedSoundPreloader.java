/*
 * Reload listener that loads protected sound files into the sound engine's buffers during a
 * resource reload. On the background executor it lists .ogg resources under "sounds/" whose pack
 * source is a SelectiveZipResources. After waiting at the preparation barrier, it requests
 * complete buffers in batches on the game executor and logs the count and elapsed time. The public
 * constructor reaches the buffer library through mixin accessors, and the package-private one
 * accepts any loader.
 */
package com.selrinia.gwo.client.sound;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.secure.SelectiveZipResources;
import com.selrinia.gwo.mixin.SoundEngineAccessor;
import com.selrinia.gwo.mixin.SoundManagerAccessor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ProtectedSoundPreloader implements PreparableReloadListener {
    /**
     * Batch size for preload: each batch of up to four loads must finish before the next batch is
     * requested.
     */
    private static final int MAX_IN_FLIGHT = 4;
    /**
     * The supplier is resolved only in the apply phase, and only when there is something to load,
     * so the sound engine is looked up then rather than at construction.
     */
    private final Supplier<Function<ResourceLocation, CompletableFuture<?>>> loader;

    public ProtectedSoundPreloader() {
        this(() -> {
            SoundEngine engine = ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager()).gwo$soundEngine();
            SoundBufferLibrary buffers = ((SoundEngineAccessor) engine).gwo$soundBuffers();
            return buffers::getCompleteBuffer;
        });
    }

    ProtectedSoundPreloader(
            Supplier<Function<ResourceLocation, CompletableFuture<?>>> loader) {
        this.loader = loader;
    }

    @Override
    public CompletableFuture<Void> reload(
            PreparableReloadListener.PreparationBarrier barrier,
            ResourceManager resources,
            ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor
    ) {
        return CompletableFuture
                .supplyAsync(() -> protectedSounds(resources.listResources(
                        "sounds",
                        id -> id.getPath().endsWith(".ogg"))), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenComposeAsync(sounds -> {
                    // With no protected sounds, the loader is never resolved and nothing is
                    // logged.
                    if (sounds.isEmpty()) {
                        return CompletableFuture.completedFuture(null);
                    }
                    Function<ResourceLocation, CompletableFuture<?>> load = this.loader.get();
                    // The elapsed time covers all batches, since the log line runs after the final
                    // batch completes.
                    long started = System.nanoTime();
                    return preload(sounds, load, gameExecutor).thenRun(() -> LogUtils.getLogger().info(
                            "Preloaded {} protected sounds in {} ms",
                            sounds.size(),
                            (System.nanoTime() - started) / 1_000_000L));
                }, gameExecutor);
    }

    static List<ResourceLocation> protectedSounds(
            Map<ResourceLocation, Resource> resources) {
        // Keeps only entries from SelectiveZipResources sources whose paths lie under sounds/ and
        // end in .ogg, sorted so the load order is the same on every reload.
        return resources.entrySet().stream()
                .filter(entry -> entry.getValue().source() instanceof
                        SelectiveZipResources)
                .filter(entry -> entry.getKey().getPath().startsWith("sounds/")
                        && entry.getKey().getPath().endsWith(".ogg"))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    // loads in batches of MAX_IN_FLIGHT, each batch starting after the previous one completes
    static CompletableFuture<Void> preload(
            List<ResourceLocation> sounds,
            Function<ResourceLocation, CompletableFuture<?>> load,
            Executor gameExecutor
    ) {
        // The chain starts already completed, so an empty list returns a completed future without
        // loading anything.
        CompletableFuture<Void> pending = CompletableFuture.completedFuture(null);
        // Example: 10 sounds give batches of indices 0–3, 4–7 and 8–9.
        for (int offset = 0; offset < sounds.size(); offset += MAX_IN_FLIGHT) {
            // Each batch's loads are started on the game executor once the previous batch's allOf
            // completes, and allOf waits for every load in the batch.
            List<ResourceLocation> batch = sounds.subList(
                    offset,
                    Math.min(sounds.size(), offset + MAX_IN_FLIGHT));
            // A failed load is only logged, so later batches and the log line still run.
            pending = pending.thenComposeAsync(ignored -> CompletableFuture.allOf(
                    batch.stream()
                            .map(id -> load.apply(id).handle((buffer, failure) -> {
                                if (failure != null) {
                                    LogUtils.getLogger().error(
                                            "Failed to preload protected sound {}",
                                            id,
                                            failure);
                                }
                                return null;
                            }))
                            .toArray(CompletableFuture[]::new)), gameExecutor);
        }
        return pending;
    }
}
