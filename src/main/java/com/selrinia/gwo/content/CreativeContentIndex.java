/*
 * Builds and caches the creative-menu view of weapon content. Each non-hidden gun definition
 * becomes a GunEntry. Each optional, visible module with a recognised slot becomes an
 * AttachmentEntry, deduplicated by a global id. current() compares the registry's map by identity
 * with the last indexed one and, when they differ, rebuilds through build(), which passes each
 * definition through collect() and then sorts both lists. Snapshot offers per-category filtering
 * and normalises gun categories through gunCategory().
 */
package com.selrinia.gwo.content;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable creative-menu cache derived from the
 * {@link WeaponContentRegistry} definitions, rebuilt when they change.
 */
public final class CreativeContentIndex {
    /**
     * Holds the identity of the registry map the current snapshot was built from; a different
     * instance triggers a rebuild even if its contents are equal.
     */
    private static volatile Map<ResourceLocation, GunDefinition> indexedDefinitions = Map.of();
    private static volatile Snapshot snapshot = Snapshot.empty();

    private CreativeContentIndex() {
    }

    public static Snapshot current() {
        Map<ResourceLocation, GunDefinition> definitions = WeaponContentRegistry.definitions();
        // This fast path takes no lock. Both fields are volatile, and a rebuild writes snapshot
        // before indexedDefinitions, so a reader that sees the matching map also sees the snapshot
        // built from it.
        if (definitions == indexedDefinitions) {
            return snapshot;
        }
        synchronized (CreativeContentIndex.class) {
            // Rechecked under the lock so that threads which raced past the fast path build only
            // once per new map.
            if (definitions != indexedDefinitions) {
                snapshot = build(definitions);
                indexedDefinitions = definitions;
            }
            return snapshot;
        }
    }

    static Snapshot build(Map<ResourceLocation, GunDefinition> definitions) {
        List<GunEntry> guns = new ArrayList<>();
        Map<String, AttachmentEntry> attachments = new LinkedHashMap<>();
        // Definitions are visited in content-id order so that attachment merges see their
        // candidates in a repeatable order.
        definitions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> collect(entry.getKey(), entry.getValue(), guns, attachments));
        // Guns order by creativeSort, then by display name ignoring case, then by content id, so
        // guns with equal names still sort stably.
        guns.sort(Comparator.comparingInt(GunEntry::sort)
                .thenComparing(entry -> entry.definition().displayName().getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.contentId().toString()));
        List<AttachmentEntry> attachmentList = new ArrayList<>(attachments.values());
        attachmentList.sort(Comparator.comparingInt(AttachmentEntry::sort)
                .thenComparing(AttachmentEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(AttachmentEntry::globalId));
        return new Snapshot(List.copyOf(guns), List.copyOf(attachmentList));
    }

    /**
     * A null definition contributes nothing. A hidden gun is left out of the gun list, but its
     * modules still yield attachments.
     */
    private static void collect(ResourceLocation contentId, GunDefinition definition,
                                List<GunEntry> guns, Map<String, AttachmentEntry> attachments) {
        if (definition == null) {
            return;
        }
        if (!definition.creativeHidden()) {
            guns.add(new GunEntry(contentId, definition, gunCategory(definition.creativeCategory()),
                    definition.creativeSort()));
        }
        if (definition.moduleTree() == null) {
            return;
        }
        // Only optional modules are listed: default-installed, embedded and hidden ones are
        // dropped, as are modules whose slot maps to no category. Sorting by id fixes the merge
        // order within one gun.
        definition.moduleTree().modules().values().stream()
                .sorted(Comparator.comparing(GunDefinition.ModuleDefinition::id))
                .filter(module -> !module.defaultInstalled())
                .filter(module -> !module.embedded())
                .filter(module -> !module.creativeHidden())
                .forEach(module -> {
                    String category = attachmentCategory(module);
                    if (category.isBlank()) {
                        return;
                    }
                    String globalId = globalAttachmentId(contentId, module);
                    AttachmentEntry candidate = new AttachmentEntry(globalId, contentId, module, category,
                            module.creativeSort());
                    // When two guns expose the same global id, only one entry is kept. For
                    // example, module red_dot on two gwo guns with sorts 10 and 5 keeps the sort 5
                    // candidate.
                    attachments.merge(globalId, candidate, CreativeContentIndex::preferred);
                });
    }

    /**
     * Keeps the candidate that orders first by sort, then display name ignoring case, then content
     * id, then module id; on a full tie the entry already in the map stays.
     */
    private static AttachmentEntry preferred(AttachmentEntry first, AttachmentEntry second) {
        Comparator<AttachmentEntry> order = Comparator.comparingInt(AttachmentEntry::sort)
                .thenComparing(AttachmentEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> entry.contentId().toString())
                .thenComparing(entry -> entry.module().id());
        return order.compare(first, second) <= 0 ? first : second;
    }

    /**
     * An explicit creativeId wins. Otherwise the id is namespace:moduleId in lower case, so
     * content id gwo:rifle with module Red_Dot gives gwo:red_dot. Null inputs fall back to gwo and
     * unknown.
     */
    public static String globalAttachmentId(ResourceLocation contentId, GunDefinition.ModuleDefinition module) {
        String configured = module == null ? "" : safe(module.creativeId());
        if (!configured.isBlank()) {
            return configured.toLowerCase(Locale.ROOT);
        }
        String namespace = contentId == null ? "gwo" : contentId.getNamespace();
        String moduleId = module == null ? "unknown" : safe(module.id());
        return (namespace + ":" + moduleId).toLowerCase(Locale.ROOT);
    }

    /**
     * Folds configured aliases onto the canonical category names; anything unrecognised, including
     * null or blank, becomes assault_rifle.
     */
    public static String gunCategory(String configured) {
        return switch (safe(configured).toLowerCase(Locale.ROOT)) {
            case "pistol", "handgun", "revolver" -> "pistol";
            case "smg", "submachine_gun", "submachinegun", "compact" -> "submachine_gun";
            case "grenade_launcher", "rocket_launcher", "rpg", "launcher" -> "launcher";
            case "shotgun" -> "shotgun";
            case "light_machine_gun", "machine_gun", "machinegun", "mg", "lmg" -> "light_machine_gun";
            case "battle_rifle", "battle" -> "battle_rifle";
            case "sniper", "sniper_rifle" -> "sniper_rifle";
            case "marksman", "marksman_rifle", "dmr" -> "marksman_rifle";
            case "melee", "melee_weapon", "knife" -> "melee";
            case "assault_rifle", "assault", "rifle", "ar" -> "assault_rifle";
            default -> "assault_rifle";
        };
    }

    public static String attachmentCategory(GunDefinition.ModuleDefinition module) {
        if (module == null) {
            return "";
        }
        // slot takes precedence, and type is used only when slot is null or blank. A value outside
        // the listed names returns empty, which collect treats as not listable.
        String value = safe(module.slot()).isBlank() ? safe(module.type()) : safe(module.slot());
        return switch (AttachmentSlot.canonical(value)) {
            case "muzzle" -> "muzzle";
            case "barrel" -> "barrel";
            case "underbarrel", "handguard", "grip" -> "underbarrel";
            case "sight", "optic", "scope" -> "sight";
            case "laser" -> "laser";
            case "magazine", "mag", "extended_mag" -> "magazine";
            case "stock", "comb" -> "stock";
            case "rear_grip", "reargrip" -> "rear_grip";
            case "cosmetic" -> "cosmetic";
            default -> "";
        };
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    public record Snapshot(List<GunEntry> guns, List<AttachmentEntry> attachments) {
        private static Snapshot empty() {
            return new Snapshot(List.of(), List.of());
        }

        /**
         * Normalised through gunCategory, so asking for smg returns submachine_gun entries and an
         * unknown name returns the assault rifles.
         */
        public List<GunEntry> guns(String category) {
            String normalized = gunCategory(category);
            return guns.stream().filter(entry -> entry.category().equals(normalized)).toList();
        }

        public List<AttachmentEntry> attachments(String category) {
            // The category is only lowercased, not trimmed or aliased, so callers must pass the
            // canonical name: sight finds entries, but optic matches nothing.
            String normalized = category == null ? "" : category.toLowerCase(Locale.ROOT);
            return attachments.stream().filter(entry -> entry.category().equals(normalized)).toList();
        }
    }

    public record GunEntry(ResourceLocation contentId, GunDefinition definition, String category, int sort) {
    }

    public record AttachmentEntry(String globalId, ResourceLocation contentId,
                                  GunDefinition.ModuleDefinition module, String category, int sort) {
        public String displayName() {
            return module.displayName();
        }
    }
}
