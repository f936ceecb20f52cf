/*
 * Makes each resource reload open every encrypted client asset once in the background, before the
 * reload moves past its barrier, and logs how many were checked. protectedAssets selects the
 * assets and verify opens them in sequential batches. reload chains the two on the background
 * executor, waits at the barrier, then logs on the game executor.
 */
package com.selrinia.gwo.client.resource;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.secure.SelectiveZipResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ProtectedAssetPreloader implements PreparableReloadListener {
    static List<Map.Entry<ResourceLocation, Resource>> protectedAssets(ResourceManager resources) {
        // An empty path with an always-true filter lists every client resource; only those from a
        // SelectiveZipResources pack that reports the location as encrypted are kept, sorted by
        // location so batches form in a stable order.
        return resources.listResources("", location -> true).entrySet().stream()
                .filter(entry -> {
                    PackResources source = entry.getValue().source();
                    return source instanceof SelectiveZipResources pack
                            && pack.isEncrypted(PackType.CLIENT_RESOURCES, entry.getKey());
                })
                .sorted(Map.Entry.comparingByKey())
                .toList();
    }

    @Override
    public CompletableFuture<Void> reload(
            PreparationBarrier barrier,
            ResourceManager resources,
            ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler,
            Executor backgroundExecutor,
            Executor gameExecutor
    ) {
        // Timing starts before listing, so the logged time includes listing, verification and any
        // wait at the barrier.
        long started = System.nanoTime();
        // If any open fails, the chain completes exceptionally, so barrier::wait and the log step
        // are skipped and the returned future carries the failure.
        return CompletableFuture.supplyAsync(() -> protectedAssets(resources), backgroundExecutor)
                .thenCompose(assets -> verify(assets, backgroundExecutor).thenApply(ignored -> assets.size()))
                .thenCompose(barrier::wait)
                .thenAcceptAsync(count -> {
                    // Nothing is logged when no protected assets were found.
                    if (count > 0) {
                        LogUtils.getLogger().info(
                                "Verified {} protected assets in {} ms",
                                count,
                                (System.nanoTime() - started) / 1_000_000L
                        );
                    }
                }, gameExecutor);
    }

    // Opens the assets in batches of four; each batch starts after the previous one has finished.
    static CompletableFuture<Void> verify(
            List<Map.Entry<ResourceLocation, Resource>> assets,
            Executor executor
    ) {
        // The chain starts already completed, so an empty list returns at once without running
        // anything.
        CompletableFuture<Void> pending = CompletableFuture.completedFuture(null);
        for (int offset = 0; offset < assets.size(); offset += 4) {
            // Ten assets give batches at offsets 0, 4 and 8, with sizes 4, 4 and 2.
            List<Map.Entry<ResourceLocation, Resource>> batch =
                    assets.subList(offset, Math.min(assets.size(), offset + 4));
            // A failing batch makes allOf complete exceptionally, and thenCompose then skips every
            // later batch, so those assets are never opened.
            pending = pending.thenCompose(ignored -> CompletableFuture.allOf(batch.stream()
                    .map(entry -> CompletableFuture.runAsync(() -> {
                        // The stream is only opened and closed, never read; a null stream counts
                        // as a failure, just as an IOException does.
                        try (var input = entry.getValue().open()) {
                            if (input == null) {
                                throw new IOException("Resource returned no stream");
                            }
                        } catch (IOException failure) {
                            // The IOException is wrapped as unchecked because the Runnable passed
                            // to runAsync cannot throw a checked exception.
                            throw new UncheckedIOException(
                                    "Cannot prepare protected asset " + entry.getKey(),
                                    failure
                            );
                        }
                    }, executor))
                    .toArray(CompletableFuture[]::new)));
        }
        return pending;
    }
}
