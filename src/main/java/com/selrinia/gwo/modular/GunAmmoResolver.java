/*
 * Works out which ammunition a gun accepts and which type it should select or reload, from the
 * gun's definition and its installed modules. `policy` builds a `Policy` from the definition's
 * ammo settings, and installed modules can override them. Every other entry point builds a
 * `Policy` this way and then queries it. `compatibleAmmo` filters the ammo registry through a
 * `Policy`. `selectedAmmo` and reload resolution then walk a fixed fallback chain. Nothing is
 * stored between calls, so each call rereads the stack's module and ammo data.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunAmmoResolver {
    private GunAmmoResolver() {}

    public static Policy policy(ItemStack gun, GunDefinition definition) {
        return policy(definition, ModuleTree.read(GunData.modulesTag(gun)));
    }

    /**
     * Modules are applied in list order. Module ids missing from the definition's module tree are
     * skipped. A module with any of the three list states wipes both accepted sets and replaces
     * them, so the last such module wins. For example, a definition accepting `{a}` with a module
     * setting `accepted_ammo` to `"b,c"` ends with accepted `{b,c}` and no families.
     * `default_ammo` overrides independently of the lists. A null definition yields a policy with
     * no default that accepts nothing.
     */
    public static Policy policy(GunDefinition definition, List<ModuleTree.Unit> installedModules) {
        if (definition == null) {
            return new Policy(null, Set.of(), Set.of());
        }
        ResourceLocation defaultAmmo = definition.ammoSettings().defaultAmmo();
        Set<ResourceLocation> accepted = new LinkedHashSet<>(definition.ammoSettings().accepted());
        Set<ResourceLocation> families = new LinkedHashSet<>(definition.ammoSettings().acceptedFamilies());
        for (ModuleTree.Unit unit : installedModules == null ? List.<ModuleTree.Unit>of() : installedModules) {
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module == null) {
                continue;
            }
            String familyOverride = module.states().get("ammo_family");
            String familyListOverride = module.states().get("accepted_ammo_families");
            String ammoListOverride = module.states().get("accepted_ammo");
            ResourceLocation defaultOverride = parse(module.states().get("default_ammo"));
            // `ammo_family` contributes one family, and it is merged with the
            // `accepted_ammo_families` list rather than replacing it.
            if (familyOverride != null || familyListOverride != null || ammoListOverride != null) {
                accepted.clear();
                families.clear();
                addAll(accepted, ammoListOverride);
                addAll(families, familyListOverride);
                ResourceLocation family = parse(familyOverride);
                if (family != null) families.add(family);
            }
            if (defaultOverride != null) defaultAmmo = defaultOverride;
        }
        // The default is added last, so it stays accepted even when an override list left it out.
        if (defaultAmmo != null) accepted.add(defaultAmmo);
        return new Policy(defaultAmmo, Set.copyOf(accepted), Set.copyOf(families));
    }

    public static boolean accepts(ItemStack gun, GunDefinition definition, ResourceLocation ammoId) {
        return policy(gun, definition).accepts(ammoId);
    }

    public static List<ResourceLocation> compatibleAmmo(ItemStack gun, GunDefinition definition) {
        return compatibleAmmo(policy(gun, definition));
    }

    /**
     * Accepted registry ids are sorted by their string form for a stable order, and the default is
     * moved to the front when present. For example, accepted `{b, a, c}` with default `c` gives
     * `[c, a, b]`.
     */
    private static List<ResourceLocation> compatibleAmmo(Policy policy) {
        List<ResourceLocation> ids = AmmoContentRegistry.ids().stream()
                .filter(policy::accepts)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        if (policy.defaultAmmo() != null && ids.contains(policy.defaultAmmo())) {
            List<ResourceLocation> ordered = new ArrayList<>(ids);
            ordered.remove(policy.defaultAmmo());
            ordered.addFirst(policy.defaultAmmo());
            return List.copyOf(ordered);
        }
        return ids;
    }

    public static ResourceLocation selectedAmmo(ItemStack gun, GunDefinition definition) {
        return selectedAmmo(GunData.selectedAmmoType(gun), policy(gun, definition));
    }

    /**
     * The fallback chain is: the stored selection, then the default, then the first compatible id.
     * The result is null only when no registered ammo is accepted. For a policy built by
     * `policy(...)`, the default check passes whenever a default exists.
     */
    private static ResourceLocation selectedAmmo(ResourceLocation selected, Policy policy) {
        if (policy.accepts(selected)) return selected;
        if (policy.accepts(policy.defaultAmmo())) return policy.defaultAmmo();
        List<ResourceLocation> compatible = compatibleAmmo(policy);
        return compatible.isEmpty() ? null : compatible.getFirst();
    }

    public static ResourceLocation reloadAmmo(ItemStack gun, GunDefinition definition) {
        return reloadAmmoWithPolicy(gun, policy(gun, definition));
    }

    public static ResourceLocation reloadAmmoWithPolicy(ItemStack gun, Policy policy) {
        return resolveReloadAmmo(policy, GunData.selectedAmmoType(gun), GunData.loadedAmmoType(gun), GunData.ammo(gun));
    }

    /**
     * An accepted selection always wins. If the selection is not accepted and the magazine still
     * holds rounds, the loaded type is kept when accepted. A known loaded type that is no longer
     * accepted yields null. For example, with selection rejected, 5 rounds and loaded `x`
     * accepted, the result is `x`. An empty magazine or unknown loaded type falls through to
     * `selectedAmmo`.
     */
    static ResourceLocation resolveReloadAmmo(Policy policy, ResourceLocation selected, ResourceLocation loaded, int rounds) {
        if (policy.accepts(selected)) return selected;
        if (rounds > 0) {
            if (policy.accepts(loaded)) return loaded;
            if (loaded != null) return null;
        }
        return selectedAmmo(selected, policy);
    }

    /**
     * This is true only when rounds of a known type are loaded and reload resolution picks a
     * different, non-null type.
     */
    public static boolean ammoChangePending(ItemStack gun, GunDefinition definition) {
        if (gun == null || gun.isEmpty() || GunData.ammo(gun) <= 0) return false;
        ResourceLocation loaded = GunData.loadedAmmoType(gun);
        ResourceLocation selected = reloadAmmo(gun, definition);
        return loaded != null && selected != null && !loaded.equals(selected);
    }

    /**
     * Each comma-separated entry is trimmed and parsed, and entries that are not valid resource
     * locations are dropped.
     */
    private static void addAll(Set<ResourceLocation> target, String csv) {
        if (csv == null || csv.isBlank()) return;
        for (String value : csv.split(",")) {
            ResourceLocation parsed = parse(value);
            if (parsed != null) target.add(parsed);
        }
    }

    private static ResourceLocation parse(String value) {
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value.trim());
    }

    public record Policy(ResourceLocation defaultAmmo,
                         Set<ResourceLocation> accepted,
                         Set<ResourceLocation> acceptedFamilies) {
        /**
         * An exact id match is checked first; otherwise the ammo is accepted by its registered
         * family, so unregistered ids only ever match exactly.
         */
        public boolean accepts(ResourceLocation ammoId) {
            if (ammoId == null) return false;
            if (accepted.contains(ammoId)) return true;
            AmmoDefinition definition = AmmoContentRegistry.get(ammoId);
            return definition != null && acceptedFamilies.contains(definition.family());
        }
    }
}
