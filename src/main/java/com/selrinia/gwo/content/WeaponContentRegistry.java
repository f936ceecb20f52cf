/*
 * Holds the loaded weapon definitions in two volatile, immutable maps that readers use without
 * locking, and install replaces both together. Definitions arrive in three ways: a bootstrap
 * install, an explicit rescan through reloadExternalDefinitions, or the resource reload cycle,
 * where prepare scans the external packs and apply installs the result. Lookups by id return null
 * for a null or unknown id. The firearm and melee lookups also return null when the definition is
 * of the other kind.
 */
package com.selrinia.gwo.content;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Reloadable weapon registry populated by the gwo external Content Pack scanner. */
public final class WeaponContentRegistry extends SimplePreparableReloadListener<Map<ResourceLocation, WeaponDefinition>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Volatile so that every thread sees the newest map as soon as install assigns it; it is empty
     * until the first install.
     */
    private static volatile Map<ResourceLocation, WeaponDefinition> weapons = Map.of();
    /**
     * Rebuilt by install from each definition's runtime(), with the same keys as weapons.
     */
    private static volatile Map<ResourceLocation, GunDefinition> runtimeDefinitions = Map.of();

    public static GunDefinition get(ResourceLocation id) {
        // Calls runtime() on the stored definition on each lookup instead of reading
        // runtimeDefinitions.
        WeaponDefinition definition = definition(id); return definition == null ? null : definition.runtime(); }
    public static WeaponDefinition definition(ResourceLocation id) { return id == null ? null : weapons.get(id); }
    public static FirearmDefinition firearm(ResourceLocation id) {
        WeaponDefinition definition = definition(id); return definition instanceof FirearmDefinition firearm ? firearm : null; }
    public static MeleeWeaponDefinition melee(ResourceLocation id) {
        WeaponDefinition definition = definition(id); return definition instanceof MeleeWeaponDefinition melee ? melee : null; }
    /**
     * The set belongs to the map that is current when this is called; a later install assigns a
     * new map, so a set obtained earlier keeps listing the old ids.
     */
    public static Set<ResourceLocation> ids() { return weapons.keySet(); }
    /** Runtime projections of the loaded weapon definitions. */
    public static Map<ResourceLocation, GunDefinition> definitions() { return runtimeDefinitions; }
    public static Map<ResourceLocation, WeaponDefinition> weaponDefinitions() { return weapons; }

    /** Installs definitions loaded before the first resource reload; an empty map is ignored. */
    public static void installBootstrapDefinitions(Map<ResourceLocation, WeaponDefinition> loaded) {
        // An empty result skips install, so whatever is already installed stays and nothing is
        // logged.
        if (!loaded.isEmpty()) {
            install(loaded);
            LOGGER.info("Bootstrapped {} gwo content-pack weapon definitions", loaded.size());
        }
    }

    /** Rescans the external content packs and installs the result. */
    public static int reloadExternalDefinitions() throws IOException {
        ContentManifest.invalidate();
        // If the scan throws, install is never reached and the current definitions remain in
        // place.
        Map<ResourceLocation, WeaponDefinition> loaded = ExternalContentPacks.scanDefinitions();
        install(loaded); LOGGER.info("Reloaded {} gwo external content-pack weapon definitions", loaded.size());
        // Returns the number of definitions now installed, for callers to report.
        return loaded.size();
    }

    @Override
    protected Map<ResourceLocation, WeaponDefinition> prepare(ResourceManager rm, ProfilerFiller profiler) {
        // prepare runs on the reload worker and apply runs afterwards with its result, so the scan
        // happens off the thread that installs.
        Map<ResourceLocation, WeaponDefinition> loaded = new HashMap<>();
        // A failed scan is logged and the previous weapons are kept, so apply does not clear them.
        try { loaded.putAll(ExternalContentPacks.scanDefinitions()); }
        catch (Exception e) { LOGGER.error("Failed to reload external gwo content packs", e); return weapons; }
        // An immutable copy is handed to apply; on failure the current weapons map is returned
        // instead, so apply reinstalls the same content.
        return Map.copyOf(loaded);
    }

    @Override
    protected void apply(Map<ResourceLocation, WeaponDefinition> loaded, ResourceManager rm, ProfilerFiller profiler) {
        // apply invalidates the manifest and installs without scanning, because prepare already
        // scanned.
        ContentManifest.invalidate(); install(loaded);
        LOGGER.info("Loaded {} gwo content-pack weapon definitions", loaded.size());
    }

    private static void install(Map<ResourceLocation, WeaponDefinition> loaded) {
        // The copy keeps later changes to the caller's map out of the registry; Map.copyOf also
        // rejects null keys or values with an exception before anything is assigned.
        Map<ResourceLocation, WeaponDefinition> immutable = Map.copyOf(loaded);
        Map<ResourceLocation, GunDefinition> runtimes = new HashMap<>();
        immutable.forEach((id, def) -> runtimes.put(id, def.runtime()));
        // weapons is assigned before runtimeDefinitions, as two separate volatile writes.
        weapons = immutable; runtimeDefinitions = Map.copyOf(runtimes);
    }
}
