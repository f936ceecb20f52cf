/*
 * Builds and caches read-only views of the module tree stored in an item's custom data, so render
 * code can query nodes, children and slots without reparsing them. get derives a CacheKey from a
 * few tags and returns the cached Snapshot when its Entry still validates. Otherwise it parses
 * "gwo_modules", swaps ammo visual modules for the current ammo's inspection module, and stores a
 * new Entry. Map access and Entry validation run under the CACHE lock, while parsing runs outside
 * it. clear and invalidateIdentity drop entries so that the next get rebuilds them.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** 按物品身份缓存不可变模块树快照。 */
public final class ClientModuleTreeCache {
    /**
     * Upper bound on cached snapshots; the map evicts an entry once a put pushes its size past
     * this value.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * Number of modify-id changes an Entry accepts before it rechecks the structural fingerprint.
     */
    static final int LEGACY_FINGERPRINT_INTERVAL = 32;
    /**
     * The true access-order flag moves an entry to the end on every get, so removeEldestEntry
     * drops the least recently used key; with 128 entries, putting a 129th key evicts the one read
     * longest ago.
     */
    private static final Map<CacheKey, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, ClientModuleTreeCache.Entry> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private ClientModuleTreeCache() {
    }

    /**
     * Null or empty stacks share the EMPTY snapshot without touching the map.
     */
    public static Snapshot get(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Snapshot.EMPTY;
        // Missing custom data falls back to an empty tag, which yields a key whose string fields
        // are blank.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        // This option is passed on as copyOnMiss and decides whether the tag is copied before
        // every lookup or only on a miss.
        return get(data, RenderPreparationOptions.moduleCache());
    }

    /**
     * Returns the cached snapshot for the tag's key while its Entry validates, otherwise rebuilds
     * it; the lock is released while building, so two callers missing the same key both build, and
     * the later put replaces the earlier entry.
     */
    static Snapshot get(CompoundTag data, boolean copyOnMiss) {
        // With copyOnMiss false the tag is copied up front, so validation and parsing both use a
        // private copy; with it true, hits validate against the caller's tag and only a miss pays
        // for a copy.
        if (!copyOnMiss) data = data.copy();
        CacheKey key = cacheKey(data);
        synchronized (CACHE) {
            Entry cached = CACHE.get(key);
            if (cached != null && cached.isValid(data)) return cached.snapshot;
            // The stale entry is removed before rebuilding, so a rebuild that throws leaves no
            // outdated snapshot behind.
            if (cached != null) CACHE.remove(key);
        }
        // Copying after the miss keeps parsing and the stored modify id isolated from later edits
        // to the caller's tag.
        if (copyOnMiss) data = data.copy();
        List<ModuleTree.Unit> units = ModuleTree.read(data.getList("gwo_modules", Tag.TAG_COMPOUND));
        GunDefinition definition = WeaponContentRegistry.get(resourceId(data.getString("ContentId")));
        ResourceLocation ammoId = resourceId(data.getString("LoadedAmmoId"));
        // Loaded ammo takes precedence over selected ammo, the same order cacheKey uses for
        // visualAmmoId, so switching ammo changes the key instead of reusing a snapshot with
        // another inspection module.
        if (ammoId == null) ammoId = resourceId(data.getString("SelectedAmmoId"));
        units = withAmmoInspectionModule(units, key.rootNodeId(), definition, AmmoContentRegistry.get(ammoId));
        Snapshot snapshot = Snapshot.of(key.rootNodeId(), units);
        synchronized (CACHE) {
            // The entry records the fingerprint and modify id of the parsed tag so later lookups
            // can tell whether the tree changed.
            CACHE.put(key, new Entry(snapshot, structuralFingerprint(data), data.getInt("gwo_modify_id")));
        }
        return snapshot;
    }

    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** 删除指定物品身份的所有客户端快照。 */
    public static void invalidateIdentity(String identityId) {
        // Null or blank identities are ignored, so this never removes entries whose key fell back
        // to an empty identity.
        if (identityId == null || identityId.isBlank()) return;
        synchronized (CACHE) {
            // Removes every revision and ammo variant cached for the identity, since those keys
            // differ only in their other fields.
            CACHE.keySet().removeIf(key -> identityId.equals(key.identityId()));
        }
    }

    /** 空白字符串视为缺失。 */
    private static ResourceLocation resourceId(String value) {
        // Unparseable ids come back from tryParse as null, the same result as blank ones.
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /** 只读取少量键来构造缓存键。 */
    static CacheKey cacheKey(CompoundTag data) {
        // A null tag maps to an all-empty key with revision 0.
        if (data == null) return new CacheKey("", "", 0, "");
        // Negative revisions are clamped to 0, so they share a key with revision 0.
        int moduleTreeRevision = Math.max(0, data.getInt("gwo_module_tree_revision"));
        String rootNodeId = data.getString("gwo_root_node_id");
        if (rootNodeId.isBlank()) rootNodeId = data.getString("ContentId");
        String identityId = data.getString("gwo_identity_id");
        // Identity falls back to the root, which itself may have fallen back to ContentId: with no
        // identity, no root node id and ContentId "gun_a", the key becomes ("gun_a", "gun_a",
        // revision, ammo).
        if (identityId.isBlank()) identityId = rootNodeId;
        String visualAmmoId = data.getString("LoadedAmmoId");
        // Same loaded-then-selected precedence as in get.
        if (visualAmmoId.isBlank()) visualAmmoId = data.getString("SelectedAmmoId");
        return new CacheKey(identityId, rootNodeId, moduleTreeRevision, visualAmmoId);
    }

    private static int structuralFingerprint(CompoundTag data) {
        // Equal hash codes of the module list count as an unchanged structure.
        return data.getList("gwo_modules", Tag.TAG_COMPOUND).hashCode();
    }

    /** Replaces ammo visual modules with the ammunition's inspection module, if the gun defines it. */
    static List<ModuleTree.Unit> withAmmoInspectionModule(List<ModuleTree.Unit> source,
                                                          String rootNodeId, GunDefinition definition, AmmoDefinition ammunition) {
        // A null unit list is treated as empty.
        List<ModuleTree.Unit> units = source == null ? List.of() : source;
        // Without a gun definition or module tree nothing is filtered or added, and the input
        // comes back as an immutable copy.
        if (definition == null || definition.moduleTree() == null) return List.copyOf(units);
        Map<String, GunDefinition.ModuleDefinition> modules = definition.moduleTree().modules();
        // Drops units whose module definition has the state "ammo_visual" parsing as true,
        // ignoring case; units whose module id is not in the tree are kept.
        List<ModuleTree.Unit> filtered = units.stream().filter(unit -> {
            GunDefinition.ModuleDefinition module = modules.get(unit.moduleId());
            return module == null || !Boolean.parseBoolean(module.states().getOrDefault("ammo_visual", "false"));
        }).toList();
        String moduleId = ammunition == null ? "" : ammunition.inspectionModule();
        // With no ammo, no inspection module id or no root node, only the filtered list is
        // returned.
        if (moduleId == null || moduleId.isBlank() || rootNodeId == null || rootNodeId.isBlank()) return filtered;
        GunDefinition.ModuleDefinition module = modules.get(moduleId);
        // An inspection module that is not in the tree or has no model is not added.
        if (module == null || module.model() == null) return filtered;
        ArrayList<ModuleTree.Unit> result = new ArrayList<>(filtered);
        // The added unit sorts after all others: orders 0, 3 and 5 give 6, and an empty list gives
        // 1.
        int order = result.stream().mapToInt(ModuleTree.Unit::order).max().orElse(0) + 1;
        // The added node's id is the root id plus "/@ammo_inspection", its parent is the root, and
        // it takes its slot, type and anchor node from the module definition.
        result.add(new ModuleTree.Unit(order, rootNodeId + "/@ammo_inspection", module.id(), rootNodeId,
                module.slot(), module.type(), module.anchorNode(), 0F, false, new CompoundTag()));
        return List.copyOf(result);
    }

    /**
     * Cache identity; the compact constructor turns null strings into "" so null and empty inputs
     * compare and hash equally.
     */
    record CacheKey(String identityId, String rootNodeId, int moduleTreeRevision, String visualAmmoId) {
        CacheKey {
            identityId = identityId == null ? "" : identityId;
            rootNodeId = rootNodeId == null ? "" : rootNodeId;
            visualAmmoId = visualAmmoId == null ? "" : visualAmmoId;
        }
    }

    /**
     * A cached snapshot plus the data used to decide whether it is still current; its mutable
     * counters change only inside isValid, which get calls while holding the CACHE lock.
     */
    private static final class Entry {
        private final Snapshot snapshot;
        private final int structuralFingerprint;
        private int observedModifyId;
        private int legacyFingerprintCountdown = LEGACY_FINGERPRINT_INTERVAL;

        private Entry(Snapshot snapshot, int structuralFingerprint, int observedModifyId) {
            this.snapshot = snapshot;
            this.structuralFingerprint = structuralFingerprint;
            this.observedModifyId = observedModifyId;
        }

        private boolean isValid(CompoundTag data) {
            int currentModifyId = data.getInt("gwo_modify_id");
            // An unchanged modify id reuses the snapshot with no further checks.
            if (currentModifyId == observedModifyId) return true;
            // 修改计数变化时先沿用快照，只在倒计时归零时做完整校验。
            observedModifyId = currentModifyId;
            // Starting from 32, the first 31 changed modify ids only decrement the countdown and
            // pass; the 32nd brings it to 0, resets it and compares fingerprints.
            if (--legacyFingerprintCountdown > 0) return true;
            // 定期比较完整结构指纹，发现树的结构变化。
            legacyFingerprintCountdown = LEGACY_FINGERPRINT_INTERVAL;
            // A mismatch returns false, and get then removes this entry and rebuilds; the stored
            // fingerprint itself is never updated.
            return structuralFingerprint(data) == structuralFingerprint;
        }
    }

    /** 不可变快照，同时提供有序单元列表与按节点、父节点、槽位的查询。 */
    public static final class Snapshot {
        /**
         * Shared result for empty stacks: blank root, no units and an empty signature.
         */
        private static final Snapshot EMPTY = of("", List.of());

        private final String rootNodeId;
        private final List<ModuleTree.Unit> units;
        private final Map<String, ModuleTree.Unit> unitsByNode;
        private final Map<String, List<ModuleTree.Unit>> childrenByParent;
        private final Set<String> occupiedSlots;
        private final String signature;

        private Snapshot(String rootNodeId, List<ModuleTree.Unit> units) {
            this.rootNodeId = rootNodeId == null ? "" : rootNodeId;
            // The lookups and the signature are all built from this copy rather than the caller's
            // list.
            this.units = List.copyOf(units);
            LinkedHashMap<String, ModuleTree.Unit> byNode = new LinkedHashMap<>();
            LinkedHashMap<String, List<ModuleTree.Unit>> byParent = new LinkedHashMap<>();
            LinkedHashSet<String> slots = new LinkedHashSet<>();
            for (ModuleTree.Unit unit : this.units) {
                if (unit == null) continue;
                // When two units share a node id, the later one in list order wins the lookup.
                if (unit.nodeId() != null && !unit.nodeId().isBlank()) byNode.put(unit.nodeId(), unit);
                if (unit.parentId() != null && !unit.parentId().isBlank()) {
                    // Children keep the order in which they appear in the unit list.
                    byParent.computeIfAbsent(unit.parentId(), ignored -> new ArrayList<>()).add(unit);
                }
                if (unit.slotName() != null && !unit.slotName().isBlank()) slots.add(unit.slotName());
            }
            LinkedHashMap<String, List<ModuleTree.Unit>> immutableChildren = new LinkedHashMap<>();
            for (Map.Entry<String, List<ModuleTree.Unit>> entry : byParent.entrySet()) {
                immutableChildren.put(entry.getKey(), List.copyOf(entry.getValue()));
            }
            // Map.copyOf and Set.copyOf make the lookups unmodifiable, so callers cannot alter a
            // cached snapshot.
            unitsByNode = Map.copyOf(byNode);
            childrenByParent = Map.copyOf(immutableChildren);
            occupiedSlots = Set.copyOf(slots);
            signature = buildSignature(this.rootNodeId, this.units);
        }

        public static Snapshot of(String rootNodeId, List<ModuleTree.Unit> units) {
            return new Snapshot(rootNodeId, units == null ? List.of() : units);
        }

        public String rootNodeId() {
            return rootNodeId;
        }

        public List<ModuleTree.Unit> units() {
            return units;
        }

        public ModuleTree.Unit unit(String nodeId) {
            return nodeId == null || nodeId.isBlank() ? null : unitsByNode.get(nodeId);
        }

        public List<ModuleTree.Unit> children(String parentId) {
            // Blank or unknown parents give an empty list, never null.
            if (parentId == null || parentId.isBlank()) return List.of();
            return childrenByParent.getOrDefault(parentId, Collections.emptyList());
        }

        public Set<String> occupiedSlots() {
            return occupiedSlots;
        }

        /** 由根节点与各单元字段拼接而成的内容签名。 */
        public String signature() {
            return signature;
        }

        /**
         * Example: root "r" with one unit of node "r/a", module "m", parent "r", slot "s" and type
         * "t" gives "r|r/a:m:r:s:t"; order and anchor node are not included, so changing only
         * those leaves the signature unchanged.
         */
        private static String buildSignature(String rootNodeId, List<ModuleTree.Unit> units) {
            StringBuilder builder = new StringBuilder(nullToEmpty(rootNodeId));
            for (ModuleTree.Unit unit : units) {
                if (unit == null) continue;
                builder.append('|').append(nullToEmpty(unit.nodeId()))
                        .append(':').append(nullToEmpty(unit.moduleId()))
                        .append(':').append(nullToEmpty(unit.parentId()))
                        .append(':').append(nullToEmpty(unit.slotName()))
                        .append(':').append(nullToEmpty(unit.type()));
            }
            return builder.toString();
        }

        private static String nullToEmpty(String value) {
            return value == null ? "" : value;
        }
    }
}
