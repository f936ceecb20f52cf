/*
 * Memoizes ModuleRenderPlan objects per gun definition, snapshot signature and fallback texture,
 * keeping at most 64 in least-recently-used order. Lookup and build both run while holding the
 * map's lock, so for a given key the plan is built once even with concurrent callers. A plan
 * leaves the cache only through eviction or clear(), and both call close() on it.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class ModuleRenderPlanCache {
    private static final int MAX_ENTRIES = 64;
    /**
     * The third argument true makes the map access-ordered: each get moves its entry to the end,
     * so the eldest entry is the least recently used. When a put brings the size to 65, the eldest
     * plan is closed and removed.
     */
    private static final Map<Key, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, ModuleRenderPlanCache.Entry> eldest) {
            if (size() <= MAX_ENTRIES) {
                return false;
            }
            eldest.getValue().plan().close();
            return true;
        }
    };

    private ModuleRenderPlanCache() {
    }

    public static ModuleRenderPlan get(
            GunDefinition definition,
            ClientModuleTreeCache.Snapshot snapshot,
            ResourceLocation fallbackTexture
    ) {
        return get(definition, snapshot, fallbackTexture, GltfModelCache::get);
    }

    /**
     * Package-visible overload that takes the model resolver as a parameter; the public form
     * passes GltfModelCache::get.
     */
    static ModuleRenderPlan get(
            GunDefinition definition,
            ClientModuleTreeCache.Snapshot snapshot,
            ResourceLocation fallbackTexture,
            Function<ResourceLocation, GltfModelCache.BakedGltfModel> modelResolver
    ) {
        // A null or unit-less snapshot returns the shared EMPTY plan without touching the cache.
        if (snapshot == null || snapshot.units().isEmpty()) {
            return ModuleRenderPlan.EMPTY;
        }

        // The key holds the snapshot's signature rather than the snapshot, so snapshots with equal
        // signatures share one plan; a null definition makes Key throw NullPointerException.
        Key key = new Key(definition, snapshot.signature(), fallbackTexture);
        synchronized (CACHE) {
            Entry cached = CACHE.get(key);
            if (cached != null) {
                return cached.plan();
            }

            ModuleRenderPlan built = ModuleRenderPlan.build(definition, snapshot, fallbackTexture, modelResolver);
            CACHE.put(key, new Entry(built));
            return built;
        }
    }

    /**
     * Closes every cached plan before dropping it, the same as eviction does.
     */
    public static void clear() {
        synchronized (CACHE) {
            CACHE.values().forEach(entry -> entry.plan().close());
            CACHE.clear();
        }
    }

    private record Key(
            GunDefinition definition,
            String snapshotSignature,
            ResourceLocation fallbackTexture
    ) {
        private Key {
            Objects.requireNonNull(definition, "definition");
            snapshotSignature = snapshotSignature == null ? "" : snapshotSignature;
        }
    }

    private record Entry(ModuleRenderPlan plan) {
    }
}
