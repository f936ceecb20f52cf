// Stand-in for Minecraft's ReloadableResourceManager: the resource manager over the current packs,
// replaced on each reload, which then runs the reload listeners in order.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.profiling.ProfilerFiller;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private MultiPackResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    /** Switches to the packs (later ones override earlier ones) and runs each listener in turn. */
    public void reload(List<PackResources> packs, List<PreparableReloadListener> listeners) {
        resources.close();
        resources = new MultiPackResourceManager(type, packs);
        ProfilerFiller profiler = new ProfilerFiller() {};
        for (PreparableReloadListener listener : listeners) {
            // Listeners run one after another on the calling thread, unlike the game, where every
            // listener prepares before any applies.
            listener.reload(CompletableFuture::completedFuture, this, profiler, profiler, Runnable::run, Runnable::run).join();
        }
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) { return resources.getResource(location); }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        return resources.listResources(path, filter);
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        return resources.listResourceStacks(path, filter);
    }
}
