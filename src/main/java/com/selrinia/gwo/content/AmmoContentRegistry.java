/*
 * Holds the current ammunition definitions in one volatile immutable map that is replaced whole
 * and never edited, so readers on any thread see either the old set or the new one. The map is
 * filled in three ways: a bootstrap install, the data-pack reload cycle, and a direct reload that
 * lets scan errors reach the caller. In the reload cycle, prepare scans the external packs
 * off-thread, and apply swaps the map and invalidates the content manifest digest.
 */
package com.selrinia.gwo.content;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class AmmoContentRegistry extends SimplePreparableReloadListener<Map<ResourceLocation, AmmoDefinition>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile Map<ResourceLocation, AmmoDefinition> definitions = Map.of();

    public static AmmoDefinition get(ResourceLocation id) {
        // A null id returns null instead of reaching the lookup, because immutable maps reject
        // null keys.
        return id == null ? null : definitions.get(id);
    }

    public static Set<ResourceLocation> ids() {
        // Returns a view of the map current at call time; a later reload swaps the field, so a set
        // already handed out does not change.
        return definitions.keySet();
    }

    public static Map<ResourceLocation, AmmoDefinition> definitions() {
        return definitions;
    }

    public static void installBootstrapDefinitions(Map<ResourceLocation, AmmoDefinition> loaded) {
        // The map is copied, so later changes to the caller's map cannot reach the registry.
        definitions = Map.copyOf(loaded);
        LOGGER.info("Bootstrapped {} gwo ammunition definitions", loaded.size());
    }

    public static int reloadExternalDefinitions() throws IOException {
        Map<ResourceLocation, AmmoDefinition> loaded = ExternalContentPacks.scanAmmoDefinitions();
        // The field is assigned only after the scan returns, so an IOException leaves the current
        // map in place.
        definitions = Map.copyOf(loaded);
        LOGGER.info("Reloaded {} gwo external ammunition definitions", loaded.size());
        return loaded.size();
    }

    @Override
    protected Map<ResourceLocation, AmmoDefinition> prepare(ResourceManager manager, ProfilerFiller profiler) {
        try {
            // Runs off the main thread during reload; a scan failure is logged and the previous
            // definitions are kept, so a bad pack does not clear every ammo definition.
            return Map.copyOf(ExternalContentPacks.scanAmmoDefinitions());
        } catch (Exception exception) {
            LOGGER.error("Failed to reload external gwo ammunition definitions", exception);
            return definitions;
        }
    }

    @Override
    protected void apply(Map<ResourceLocation, AmmoDefinition> loaded, ResourceManager manager, ProfilerFiller profiler) {
        // The digest is cleared before the swap, so the next digest call recomputes over the newly
        // loaded content.
        ContentManifest.invalidate();
        definitions = loaded;
        LOGGER.info("Loaded {} gwo ammunition definitions", loaded.size());
    }
}
