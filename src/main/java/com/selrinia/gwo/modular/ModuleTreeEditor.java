/*
 * Edits a gun's module tree, held as lists of ModuleTree.Unit records where each unit names its
 * parent through parentId and is keyed by a path-like nodeId. installReplacingSlot is the central
 * step. It picks a parent with parentFor and canAttach, removes whatever occupies the same slot
 * under that parent together with its descendants, adds the new unit, re-hangs compatible old
 * children and adds declared fixed children. normalizeSubmittedTree rebuilds a submitted NBT list
 * by replaying those installs on a fresh root until nothing more fits. repairDefaultModules
 * prunes, normalizes, fills default slots and restores earlier modules, and migrateStates carries
 * node-keyed state across a tree change.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated, and every
 * public method builds and returns a new list or tag.
 */
public final class ModuleTreeEditor {
    private ModuleTreeEditor() {
    }

    /**
     * Compares the sorted module ids found in the named slot before and after, so reordering alone
     * is not a change; for example [scope_a] before and [scope_b] after gives true. Slot names
     * match case-insensitively and the parent is ignored. A null or blank slot always gives false.
     */
    public static boolean slotModuleChanged(List<ModuleTree.Unit> before, List<ModuleTree.Unit> after, String slotName) {
        if (slotName == null || slotName.isBlank()) {
            return false;
        }
        return !moduleIdsInSlot(before, slotName).equals(moduleIdsInSlot(after, slotName));
    }

    /**
     * Null or empty input yields an empty list, so a slot absent on both sides compares equal.
     * Units whose slotName is null never match.
     */
    private static List<String> moduleIdsInSlot(List<ModuleTree.Unit> units, String slotName) {
        if (units == null || units.isEmpty()) {
            return List.of();
        }
        return units.stream()
                .filter(unit -> slotName.equalsIgnoreCase(unit.slotName()))
                .map(ModuleTree.Unit::moduleId)
                .sorted()
                .toList();
    }

    /**
     * Resolves the module map from the gun definition's module tree; a null definition leaves an
     * empty map, so no fixed children or preserved children can be found by id.
     */
    public static List<ModuleTree.Unit> installReplacingSlot(List<ModuleTree.Unit> current,
                                                             GunDefinition definition,
                                                             GunDefinition.ModuleDefinition module,
                                                             String rootNodeId) {
        return installReplacingSlot(
                current,
                definition == null ? Map.of() : definition.moduleTree().modules(),
                module,
                rootNodeId);
    }

    /**
     * Installs one module into its slot under the first parent that accepts it, replacing any
     * occupant of that slot under the same parent. The result is sorted by order.
     */
    public static List<ModuleTree.Unit> installReplacingSlot(List<ModuleTree.Unit> current,
                                                             Map<String, GunDefinition.ModuleDefinition> definitions,
                                                             GunDefinition.ModuleDefinition module,
                                                             String rootNodeId) {
        // Missing input, module or root id leaves the tree unchanged, returned as an immutable
        // copy.
        if (current == null || module == null || rootNodeId == null || rootNodeId.isBlank()) {
            return current == null ? List.of() : List.copyOf(current);
        }
        Map<String, GunDefinition.ModuleDefinition> moduleDefinitions = definitions == null ? Map.of() : definitions;
        String slot = safe(module.slot());
        // The slot is the replacement key, so a module without one cannot be placed and the tree
        // is returned unchanged.
        if (slot.isBlank()) {
            return List.copyOf(current);
        }
        // No accepting parent in the current tree means the module cannot go anywhere yet;
        // normalizeSubmittedTree relies on this unchanged result to retry in a later pass.
        ModuleTree.Unit parent = parentFor(current, module, rootNodeId, moduleDefinitions);
        if (parent == null) {
            return List.copyOf(current);
        }
        // Every unit in this slot under this parent is replaced, not just the first. Slot names
        // match case-insensitively.
        List<ModuleTree.Unit> removedSlotUnits = current.stream()
                .filter(unit -> parent.nodeId().equals(unit.parentId()))
                .filter(unit -> slot.equalsIgnoreCase(safe(unit.slotName())))
                .toList();
        // The first replaced unit lends its order so the new unit sorts into the same position.
        ModuleTree.Unit oldSlotUnit = removedSlotUnits.stream().findFirst().orElse(null);
        // The node id is the parent path plus module id, e.g. parent "root" and module "scope_x"
        // give "root/scope_x".
        String nodeId = parent.nodeId() + "/" + module.id();
        // Without an occupant the new unit goes last: with orders 0, 1 and 4 present it gets 5.
        int order = oldSlotUnit == null
                ? current.stream().mapToInt(ModuleTree.Unit::order).max().orElse(0) + 1
                : oldSlotUnit.order();
        // The new unit starts with a blank type replaced by "attachment", zero offset, no model
        // reversal and empty render params.
        ModuleTree.Unit self = new ModuleTree.Unit(order, nodeId, module.id(), parent.nodeId(), slot,
                safe(module.type()).isBlank() ? "attachment" : module.type(), safe(module.anchorNode()), 0.0F, false,
                new CompoundTag());
        Set<String> remove = new HashSet<>();
        removedSlotUnits.stream().map(ModuleTree.Unit::nodeId).forEach(remove::add);
        // Descendants of the replaced units are removed too, so no unit is left pointing at a
        // parent that no longer exists.
        collectDescendants(current, remove);
        List<ModuleTree.Unit> result = new ArrayList<>();
        current.stream().filter(unit -> !remove.contains(unit.nodeId())).forEach(result::add);
        result.add(self);
        // Children of each replaced unit that were just removed are re-added under the new unit
        // with new node ids, if the new unit still accepts them.
        for (ModuleTree.Unit oldUnit : removedSlotUnits) {
            preserveCompatibleChildren(current, moduleDefinitions, oldUnit.nodeId(), self, result);
        }
        // Entries are sorted by key so fixed children are added in a stable order regardless of
        // the state map's iteration order.
        for (Map.Entry<String, String> entry : module.states().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .toList()) {
            if (!entry.getKey().startsWith("fixed_child.")) {
                continue;
            }
            GunDefinition.ModuleDefinition child = moduleDefinitions.get(entry.getValue());
            // The key must name the child's own slot, e.g. "fixed_child.muzzle" with a value whose
            // definition has slot "muzzle"; unknown ids or mismatched keys are skipped.
            if (child == null || !entry.getKey().equals("fixed_child." + child.slot())) {
                continue;
            }
            // Skips a fixed child that preserveCompatibleChildren already re-attached under this
            // unit, avoiding a duplicate node.
            if (canAttach(child, self, moduleDefinitions) && result.stream().noneMatch(unit ->
                    self.nodeId().equals(unit.parentId()) && child.id().equals(unit.moduleId()))) {
                // Each fixed child takes the next order after everything already in the result.
                result.add(new ModuleTree.Unit(result.stream().mapToInt(ModuleTree.Unit::order).max().orElse(0) + 1,
                        nodeId + "/" + child.id(), child.id(), nodeId, child.slot(), child.type(), safe(child.anchorNode()), 0.0F, false, new CompoundTag()));
            }
        }
        return result.stream()
                .sorted(Comparator.comparingInt(ModuleTree.Unit::order))
                .toList();
    }

    /**
     * Rebuilds a submitted tree only from what the definitions allow: submitted parent links and
     * node ids are not trusted, and every module is placed again by installReplacingSlot.
     */
    public static net.minecraft.nbt.ListTag normalizeSubmittedTree(String rootNodeId,
                                                                   String rootModuleId,
                                                                   Map<String, GunDefinition.ModuleDefinition> definitions,
                                                                   net.minecraft.nbt.ListTag submitted) {
        // Without a root id and root module the submission cannot be rebuilt and is returned as a
        // copy, or an empty list when null.
        if (rootNodeId == null || rootNodeId.isBlank() || rootModuleId == null || rootModuleId.isBlank()) {
            return submitted == null ? new net.minecraft.nbt.ListTag() : submitted.copy();
        }
        Map<String, GunDefinition.ModuleDefinition> moduleDefinitions = definitions == null ? Map.of() : definitions;
        List<ModuleTree.Unit> requested = submitted == null
                ? List.of()
                : ModuleTree.read(submitted);
        // The first unit with a blank parent is taken as the submitted root. Only its anchor,
        // offset, reversal and render params are kept; its id, module, slot and type come from the
        // arguments.
        ModuleTree.Unit requestedRoot = requested.stream()
                .filter(unit -> safe(unit.parentId()).isBlank())
                .findFirst()
                .orElse(null);
        List<ModuleTree.Unit> normalized = new ArrayList<>();
        normalized.add(new ModuleTree.Unit(0, rootNodeId, rootModuleId, "", "ROOT", "gun",
                requestedRoot == null ? "" : safe(requestedRoot.anchorNode()),
                requestedRoot == null ? 0.0F : requestedRoot.offsetZ(),
                requestedRoot != null && requestedRoot.reverseModel(),
                requestedRoot == null ? new CompoundTag() : requestedRoot.renderParams().copy()));

        // Non-root units are tried in ascending order, which sets which module wins when two
        // compete for one slot.
        List<ModuleTree.Unit> submittedModules = requested.stream()
                .filter(unit -> !safe(unit.parentId()).isBlank())
                .sorted(Comparator.comparingInt(ModuleTree.Unit::order))
                .toList();
        // Repeated passes let a child listed before its parent be placed once the parent exists.
        // For example, a rail at order 1 and its handguard at order 2: pass one places only the
        // handguard, pass two the rail, and pass three places nothing and ends the loop. Each
        // placed source is recorded, so the loop ends.
        Set<String> placedSourceNodes = new HashSet<>();
        boolean progressed;
        do {
            progressed = false;
            for (ModuleTree.Unit source : submittedModules) {
                if (placedSourceNodes.contains(source.nodeId())) {
                    continue;
                }
                // Modules without a definition are dropped from the rebuilt tree.
                GunDefinition.ModuleDefinition definition = moduleDefinitions.get(source.moduleId());
                if (definition == null) {
                    continue;
                }
                // installReplacingSlot returns a new list, so "before" keeps the pre-install state
                // for the comparison below. An unchanged node, parent and module sequence means
                // the module had no valid parent or slot here and the source stays unplaced,
                // unless the module already stands in the tree, as a fixed child its parent added.
                List<ModuleTree.Unit> before = normalized;
                List<ModuleTree.Unit> after = installReplacingSlot(normalized, moduleDefinitions, definition, rootNodeId);
                if (sameUnits(before, after) && after.stream().noneMatch(unit -> unit.moduleId().equals(source.moduleId()))) {
                    continue;
                }
                // The submitted render params are carried onto the placed unit; other visual
                // fields stay as installReplacingSlot set them.
                normalized = copySubmittedRenderParams(after, source);
                placedSourceNodes.add(source.nodeId());
                progressed = true;
            }
        } while (progressed);
        return ModuleTree.write(normalized);
    }

    /**
     * Brings a stored tree back in line with the current definitions while keeping as many of the
     * player's modules as still fit.
     */
    public static List<ModuleTree.Unit> repairDefaultModules(List<ModuleTree.Unit> current,
                                                             Map<String, GunDefinition.ModuleDefinition> definitions,
                                                             String rootNodeId) {
        // An empty tree has no root to repair, so an empty list is returned.
        if (current == null || current.isEmpty()) {
            return List.of();
        }
        // Without definitions or a root id nothing can be checked, and the tree is returned as a
        // copy.
        if (definitions == null || definitions.isEmpty() || rootNodeId == null || rootNodeId.isBlank()) {
            return List.copyOf(current);
        }
        // Both pruning steps skip units with a blank parent, so the root survives them.
        List<ModuleTree.Unit> repaired = removeRuntimeVisualModules(current, definitions);
        repaired = removeUnknownModules(repaired, definitions);
        // Snapshot of the known modules before normalization and defaults, used below to restore
        // modules that those steps displaced.
        List<ModuleTree.Unit> preInstallKnown = List.copyOf(repaired);
        // Normalization runs only when the unit with the root node id is present, since it needs
        // that unit's module id.
        ModuleTree.Unit root = repaired.stream()
                .filter(unit -> rootNodeId.equals(unit.nodeId()))
                .findFirst()
                .orElse(null);
        if (root != null) {
            // The round trip through NBT reuses the submission rules, so stored units get the same
            // placement checks as submitted ones.
            net.minecraft.nbt.ListTag treeTag = normalizeSubmittedTree(rootNodeId, root.moduleId(), definitions, ModuleTree.write(repaired));
            repaired = ModuleTree.read(treeTag);
        }
        // Defaults are installed in id order so repeated repairs give the same tree.
        List<GunDefinition.ModuleDefinition> defaults = definitions.values().stream()
                .filter(GunDefinition.ModuleDefinition::defaultInstalled)
                .sorted(Comparator.comparing(GunDefinition.ModuleDefinition::id))
                .toList();
        for (GunDefinition.ModuleDefinition module : defaults) {
            // A default is installed only where no compatible module already fills its slot, so
            // player choices are kept.
            if (hasCompatibleSlotModule(repaired, definitions, module, rootNodeId)) {
                continue;
            }
            repaired = installReplacingSlot(repaired, definitions, module, rootNodeId);
        }
        // Modules from the snapshot that are now missing are re-installed, but only into slots
        // left free, so defaults are not displaced. Passes repeat because restoring one module can
        // create the parent another needs.
        boolean restored;
        do {
            restored = false;
            for (ModuleTree.Unit unit : preInstallKnown) {
                if (repaired.stream().anyMatch(candidate -> candidate.moduleId().equals(unit.moduleId()))) {
                    continue;
                }
                GunDefinition.ModuleDefinition module = definitions.get(unit.moduleId());
                if (module == null) {
                    continue;
                }
                ModuleTree.Unit parent = parentFor(repaired, module, rootNodeId, definitions);
                if (parent == null) {
                    continue;
                }
                boolean slotOccupied = repaired.stream().anyMatch(candidate ->
                        parent.nodeId().equals(candidate.parentId())
                                && safe(module.slot()).equalsIgnoreCase(safe(candidate.slotName())));
                if (slotOccupied) {
                    continue;
                }
                List<ModuleTree.Unit> candidate = installReplacingSlot(repaired, definitions, module, rootNodeId);
                if (!sameUnits(repaired, candidate)) {
                    // The restored unit keeps the render params it had before repair.
                    repaired = copySubmittedRenderParams(candidate, unit);
                    restored = true;
                }
            }
        } while (restored);
        return repaired.stream()
                .sorted(Comparator.comparingInt(ModuleTree.Unit::order))
                .toList();
    }

    /**
     * Drops every non-root unit whose definition has state "ammo_visual" parsing as true
     * (case-insensitive via Boolean.parseBoolean), together with its descendants. Null units are
     * skipped and left out of the result.
     */
    private static List<ModuleTree.Unit> removeRuntimeVisualModules(List<ModuleTree.Unit> current,
                                                                    Map<String, GunDefinition.ModuleDefinition> definitions) {
        Set<String> remove = new HashSet<>();
        for (ModuleTree.Unit unit : current) {
            if (unit == null || safe(unit.parentId()).isBlank()) {
                continue;
            }
            GunDefinition.ModuleDefinition definition = definitions.get(unit.moduleId());
            if (definition != null && Boolean.parseBoolean(definition.states().getOrDefault("ammo_visual", "false"))) {
                remove.add(unit.nodeId());
            }
        }
        collectDescendants(current, remove);
        return current.stream()
                .filter(unit -> unit != null && !remove.contains(unit.nodeId()))
                .toList();
    }

    /**
     * Drops every non-root unit whose module id has no definition, plus its descendants. Null
     * units are skipped and left out of the result.
     */
    private static List<ModuleTree.Unit> removeUnknownModules(List<ModuleTree.Unit> current,
                                                              Map<String, GunDefinition.ModuleDefinition> definitions) {
        Set<String> remove = new HashSet<>();
        for (ModuleTree.Unit unit : current) {
            if (unit == null || safe(unit.parentId()).isBlank()) {
                continue;
            }
            if (!definitions.containsKey(unit.moduleId())) {
                remove.add(unit.nodeId());
            }
        }
        collectDescendants(current, remove);
        return current.stream()
                .filter(unit -> unit != null && !remove.contains(unit.nodeId()))
                .toList();
    }

    /**
     * Returns true when the default needs no install: it has no slot or no parent, or a known
     * module under that parent claims the slot through its own definition or through the unit's
     * slot name. Units with unknown modules do not count.
     */
    private static boolean hasCompatibleSlotModule(List<ModuleTree.Unit> current,
                                                   Map<String, GunDefinition.ModuleDefinition> definitions,
                                                   GunDefinition.ModuleDefinition defaultModule,
                                                   String rootNodeId) {
        String defaultSlot = safe(defaultModule.slot());
        if (defaultSlot.isBlank()) {
            return true;
        }
        ModuleTree.Unit parent = parentFor(current, defaultModule, rootNodeId, definitions);
        if (parent == null) {
            return true;
        }
        for (ModuleTree.Unit unit : current) {
            if (!parent.nodeId().equals(unit.parentId())) {
                continue;
            }
            GunDefinition.ModuleDefinition installed = definitions.get(unit.moduleId());
            if (installed != null
                    && (defaultSlot.equalsIgnoreCase(safe(installed.slot()))
                    || defaultSlot.equalsIgnoreCase(safe(unit.slotName())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries a state compound across a tree edit. Keys and string values that name node ids
     * follow moved nodes, those naming removed nodes are dropped, and anything that was never a
     * node id is kept.
     */
    public static CompoundTag migrateStates(CompoundTag oldStates,
                                            List<ModuleTree.Unit> before,
                                            List<ModuleTree.Unit> after) {
        if (oldStates == null || oldStates.isEmpty()) {
            return new CompoundTag();
        }
        // Old node ids are mapped to new ones, and both id sets are built once, so each key and
        // value is checked against the same data.
        Map<String, String> nodeIdRewrites = nodeIdRewrites(before, after);
        Set<String> beforeNodes = nodeIds(before);
        Set<String> afterNodes = nodeIds(after);
        CompoundTag migrated = new CompoundTag();
        for (String key : oldStates.getAllKeys()) {
            Tag value = oldStates.get(key);
            if (value == null) {
                continue;
            }
            String stateKey = migratedStateKey(key, nodeIdRewrites, beforeNodes, afterNodes);
            if (stateKey == null) {
                continue;
            }
            // Values are copied before rewriting, so the old compound is never modified.
            Tag copiedValue = rewriteTag(value.copy(), nodeIdRewrites, beforeNodes, afterNodes);
            if (copiedValue != null) {
                migrated.put(stateKey, copiedValue);
            }
        }
        return migrated;
    }

    /**
     * Removes every unit in the slot, matched case-insensitively at any depth and under any
     * parent, along with all of their descendants.
     */
    public static List<ModuleTree.Unit> removeSlot(List<ModuleTree.Unit> current, String slot) {
        if (current == null || current.isEmpty() || slot == null || slot.isBlank()) {
            return current == null ? List.of() : List.copyOf(current);
        }
        Set<String> remove = new HashSet<>();
        current.stream().filter(unit -> slot.equalsIgnoreCase(safe(unit.slotName()))).map(ModuleTree.Unit::nodeId).forEach(remove::add);
        collectDescendants(current, remove);
        return current.stream()
                .filter(unit -> !remove.contains(unit.nodeId()))
                .sorted(Comparator.comparingInt(ModuleTree.Unit::order))
                .toList();
    }

    /**
     * Removes every unit whose module id is in the set, along with its descendants; the remaining
     * units are sorted by order.
     */
    public static List<ModuleTree.Unit> removeModules(List<ModuleTree.Unit> current, Set<String> moduleIds) {
        if (current == null || current.isEmpty() || moduleIds == null || moduleIds.isEmpty()) {
            return current == null ? List.of() : List.copyOf(current);
        }
        Set<String> remove = new HashSet<>();
        current.stream()
                .filter(unit -> moduleIds.contains(unit.moduleId()))
                .map(ModuleTree.Unit::nodeId)
                .forEach(remove::add);
        collectDescendants(current, remove);
        return current.stream()
                .filter(unit -> !remove.contains(unit.nodeId()))
                .sorted(Comparator.comparingInt(ModuleTree.Unit::order))
                .toList();
    }

    public static List<ModuleTree.Unit> restoreDefaultSlot(List<ModuleTree.Unit> current,
                                                           GunDefinition definition,
                                                           String slot,
                                                           String rootNodeId) {
        return restoreDefaultSlot(
                current,
                definition == null ? Map.of() : definition.moduleTree().modules(),
                slot,
                rootNodeId);
    }

    /**
     * Puts the slot back to its default module, or empties it when no default fits.
     */
    public static List<ModuleTree.Unit> restoreDefaultSlot(List<ModuleTree.Unit> current,
                                                           Map<String, GunDefinition.ModuleDefinition> definitions,
                                                           String slot,
                                                           String rootNodeId) {
        if (current == null || current.isEmpty() || slot == null || slot.isBlank()) {
            return current == null ? List.of() : List.copyOf(current);
        }
        Map<String, GunDefinition.ModuleDefinition> moduleDefinitions = definitions == null ? Map.of() : definitions;
        // Takes the first default module for this slot that has an accepting parent in the current
        // tree; which one wins among several follows the map's value order.
        GunDefinition.ModuleDefinition defaultModule = moduleDefinitions.values().stream()
                .filter(GunDefinition.ModuleDefinition::defaultInstalled)
                .filter(module -> slot.equalsIgnoreCase(safe(module.slot())))
                .filter(module -> parentFor(current, module, rootNodeId, moduleDefinitions) != null)
                .findFirst()
                .orElse(null);
        if (defaultModule == null) {
            return removeSlot(current, slot);
        }
        return installReplacingSlot(current, moduleDefinitions, defaultModule, rootNodeId);
    }

    /**
     * Only modules that are known and not installed by default can be unloaded; null, blank or
     * unknown ids give false.
     */
    public static boolean canUnload(String moduleId, Map<String, GunDefinition.ModuleDefinition> definitions) {
        if (moduleId == null || moduleId.isBlank() || definitions == null) {
            return false;
        }
        GunDefinition.ModuleDefinition module = definitions.get(moduleId);
        return module != null && !module.defaultInstalled();
    }

    /**
     * Builds an old-to-new node id map in two passes. First, any module present exactly once on
     * both sides maps directly, e.g. "root/rail/scope_a" to "root/rail2/scope_a". Then each old
     * node that neither survives nor is mapped yet is matched through movedNodeMatch, and new
     * nodes already taken are never reused.
     */
    private static Map<String, String> nodeIdRewrites(List<ModuleTree.Unit> before, List<ModuleTree.Unit> after) {
        List<ModuleTree.Unit> oldUnits = before == null ? List.of() : before;
        List<ModuleTree.Unit> newUnits = after == null ? List.of() : after;
        Set<String> newNodes = nodeIds(newUnits);
        Map<String, List<ModuleTree.Unit>> oldByModule = byModule(oldUnits);
        Map<String, List<ModuleTree.Unit>> newByModule = byModule(newUnits);
        Map<String, String> rewrites = new HashMap<>();
        Set<String> usedNewNodes = new HashSet<>();
        for (Map.Entry<String, List<ModuleTree.Unit>> entry : oldByModule.entrySet()) {
            List<ModuleTree.Unit> oldGroup = entry.getValue();
            List<ModuleTree.Unit> newGroup = newByModule.get(entry.getKey());
            // Modules present more than once, or on one side only, are left to the second pass.
            if (oldGroup == null || newGroup == null || oldGroup.size() != 1 || newGroup.size() != 1) {
                continue;
            }
            String from = oldGroup.getFirst().nodeId();
            String to = newGroup.getFirst().nodeId();
            if (!from.equals(to)) {
                rewrites.put(from, to);
                usedNewNodes.add(to);
            }
        }
        for (ModuleTree.Unit oldUnit : oldUnits) {
            if (newNodes.contains(oldUnit.nodeId()) || rewrites.containsKey(oldUnit.nodeId())) {
                continue;
            }
            ModuleTree.Unit match = movedNodeMatch(oldUnit, newUnits, usedNewNodes);
            if (match != null) {
                rewrites.put(oldUnit.nodeId(), match.nodeId());
                usedNewNodes.add(match.nodeId());
            }
        }
        return rewrites;
    }

    /**
     * Candidates must share module, slot and type and be unclaimed. A unique candidate with the
     * same order wins, otherwise a lone candidate; when several candidates remain the match is
     * ambiguous and null is returned.
     */
    private static ModuleTree.Unit movedNodeMatch(ModuleTree.Unit oldUnit,
                                                  List<ModuleTree.Unit> newUnits,
                                                  Set<String> usedNewNodes) {
        List<ModuleTree.Unit> candidates = newUnits.stream()
                .filter(candidate -> !usedNewNodes.contains(candidate.nodeId()))
                .filter(candidate -> oldUnit.moduleId().equals(candidate.moduleId()))
                .filter(candidate -> safe(oldUnit.slotName()).equalsIgnoreCase(safe(candidate.slotName())))
                .filter(candidate -> safe(oldUnit.type()).equalsIgnoreCase(safe(candidate.type())))
                .toList();
        if (candidates.isEmpty()) {
            return null;
        }
        List<ModuleTree.Unit> sameOrder = candidates.stream()
                .filter(candidate -> candidate.order() == oldUnit.order())
                .toList();
        if (sameOrder.size() == 1) {
            return sameOrder.getFirst();
        }
        return candidates.size() == 1 ? candidates.getFirst() : null;
    }

    private static Set<String> nodeIds(List<ModuleTree.Unit> units) {
        Set<String> nodes = new HashSet<>();
        if (units == null) {
            return nodes;
        }
        for (ModuleTree.Unit unit : units) {
            nodes.add(unit.nodeId());
        }
        return nodes;
    }

    /**
     * A mapped key takes its new id, and a key still present in the new tree stays as it is. A key
     * that was a node id before but is gone is dropped (null), while any other key is treated as
     * plain state and kept.
     */
    private static String migratedStateKey(String oldKey,
                                           Map<String, String> nodeIdRewrites,
                                           Set<String> beforeNodes,
                                           Set<String> afterNodes) {
        String rewritten = nodeIdRewrites.get(oldKey);
        if (rewritten != null) {
            return rewritten;
        }
        if (afterNodes.contains(oldKey)) {
            return oldKey;
        }
        return beforeNodes.contains(oldKey) ? null : oldKey;
    }

    private static Map<String, List<ModuleTree.Unit>> byModule(List<ModuleTree.Unit> units) {
        Map<String, List<ModuleTree.Unit>> result = new HashMap<>();
        if (units == null) {
            return result;
        }
        for (ModuleTree.Unit unit : units) {
            result.computeIfAbsent(unit.moduleId(), ignored -> new ArrayList<>()).add(unit);
        }
        return result;
    }

    /**
     * Applies the migratedStateKey rule to string tags, and recurses through compounds and lists,
     * dropping entries whose strings name removed nodes. Other tag types are returned unchanged.
     */
    private static Tag rewriteTag(Tag tag,
                                  Map<String, String> nodeIdRewrites,
                                  Set<String> beforeNodes,
                                  Set<String> afterNodes) {
        if (tag instanceof StringTag stringTag) {
            String value = stringTag.getAsString();
            String rewritten = nodeIdRewrites.get(value);
            if (rewritten != null) {
                return StringTag.valueOf(rewritten);
            }
            if (afterNodes.contains(value)) {
                return tag;
            }
            return beforeNodes.contains(value) ? null : tag;
        }
        if (tag instanceof CompoundTag compound) {
            CompoundTag rewritten = new CompoundTag();
            for (String key : compound.getAllKeys()) {
                Tag child = compound.get(key);
                if (child == null) {
                    continue;
                }
                Tag copiedChild = rewriteTag(child.copy(), nodeIdRewrites, beforeNodes, afterNodes);
                if (copiedChild != null) {
                    rewritten.put(key, copiedChild);
                }
            }
            return rewritten;
        }
        if (tag instanceof net.minecraft.nbt.ListTag list) {
            net.minecraft.nbt.ListTag rewritten = new net.minecraft.nbt.ListTag();
            for (Tag child : list) {
                Tag copiedChild = rewriteTag(child.copy(), nodeIdRewrites, beforeNodes, afterNodes);
                if (copiedChild != null) {
                    rewritten.add(copiedChild);
                }
            }
            return rewritten;
        }
        return tag;
    }

    /**
     * Copies the submitted render params only onto the first unit with the same module id; later
     * units with that id are left as they are.
     */
    private static List<ModuleTree.Unit> copySubmittedRenderParams(List<ModuleTree.Unit> units,
                                                                   ModuleTree.Unit submitted) {
        List<ModuleTree.Unit> result = new ArrayList<>(units.size());
        boolean copied = false;
        for (ModuleTree.Unit unit : units) {
            if (copied || !unit.moduleId().equals(submitted.moduleId())) {
                result.add(unit);
                continue;
            }
            result.add(new ModuleTree.Unit(unit.order(), unit.nodeId(), unit.moduleId(), unit.parentId(),
                    unit.slotName(), unit.type(), unit.anchorNode(), unit.offsetZ(), unit.reverseModel(),
                    submitted.renderParams().copy()));
            copied = true;
        }
        return result;
    }

    /**
     * Positional comparison of node, parent and module ids, so the same units in a different list
     * order count as different.
     */
    private static boolean sameUnits(List<ModuleTree.Unit> before, List<ModuleTree.Unit> after) {
        if (before.size() != after.size()) {
            return false;
        }
        for (int index = 0; index < before.size(); index++) {
            ModuleTree.Unit left = before.get(index);
            ModuleTree.Unit right = after.get(index);
            if (!left.nodeId().equals(right.nodeId())
                    || !left.parentId().equals(right.parentId())
                    || !left.moduleId().equals(right.moduleId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-hangs descendants of a replaced unit under its replacement. The id map starts with old
     * parent to new parent and grows as units are placed. Passes repeat until none is placed, so
     * grandchildren follow their children. A unit that the new parent rejects never enters the
     * map, so its own descendants are dropped as well.
     */
    private static void preserveCompatibleChildren(List<ModuleTree.Unit> current,
                                                   Map<String, GunDefinition.ModuleDefinition> definitions,
                                                   String oldParentNodeId,
                                                   ModuleTree.Unit newParent,
                                                   List<ModuleTree.Unit> result) {
        Map<String, String> idMap = new HashMap<>();
        idMap.put(oldParentNodeId, newParent.nodeId());
        boolean progressed;
        do {
            progressed = false;
            for (ModuleTree.Unit unit : current) {
                if (idMap.containsKey(unit.nodeId()) || !idMap.containsKey(unit.parentId())) {
                    continue;
                }
                GunDefinition.ModuleDefinition definition = definitions.get(unit.moduleId());
                if (definition == null) {
                    continue;
                }
                ModuleTree.Unit parent = findByNode(result, idMap.get(unit.parentId()));
                if (parent == null || !canAttach(definition, parent, definitions)) {
                    continue;
                }
                // The new node id follows the new parent path, while order, slot, visual fields
                // and copied render params are kept from the old unit.
                String nodeId = parent.nodeId() + "/" + unit.moduleId();
                idMap.put(unit.nodeId(), nodeId);
                result.add(new ModuleTree.Unit(unit.order(), nodeId, unit.moduleId(), parent.nodeId(),
                        unit.slotName(), unit.type(), unit.anchorNode(), unit.offsetZ(), unit.reverseModel(),
                        unit.renderParams().copy()));
                progressed = true;
            }
        } while (progressed);
    }

    /**
     * Linear search by node id; returns null when absent.
     */
    private static ModuleTree.Unit findByNode(List<ModuleTree.Unit> units, String nodeId) {
        for (ModuleTree.Unit unit : units) {
            if (unit.nodeId().equals(nodeId)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * A module with no parent types, no parent slots and no "parent_module" state hangs on the
     * root. Otherwise the first unit in list order that accepts it is chosen, so list order
     * decides between several eligible parents.
     */
    private static ModuleTree.Unit parentFor(List<ModuleTree.Unit> current,
                                             GunDefinition.ModuleDefinition module,
                                             String rootNodeId,
                                             Map<String, GunDefinition.ModuleDefinition> definitions) {
        if (module.parentTypes().isEmpty() && module.parentSlots().isEmpty()
                && module.states().getOrDefault("parent_module", "").isBlank()) {
            return current.stream()
                    .filter(unit -> rootNodeId.equals(unit.nodeId()))
                    .findFirst()
                    .orElse(null);
        }
        for (ModuleTree.Unit unit : current) {
            if (canAttach(module, unit, definitions)) {
                return unit;
            }
        }
        return null;
    }

    /**
     * An empty type or slot list allows any parent, and "*" matches any value.
     * ModuleAttachmentRules also gets the parent's module id and its definition, which may be null
     * for unknown modules.
     */
    private static boolean canAttach(GunDefinition.ModuleDefinition module,
                                     ModuleTree.Unit parent,
                                     Map<String, GunDefinition.ModuleDefinition> definitions) {
        boolean typeMatches = module.parentTypes().isEmpty() || matches(module.parentTypes(), parent.type());
        boolean slotMatches = module.parentSlots().isEmpty() || matches(module.parentSlots(), parent.slotName());
        return typeMatches && slotMatches
                && ModuleAttachmentRules.permitsParent(module, parent.moduleId(), definitions.get(parent.moduleId()));
    }

    /**
     * Expands the set in place to a fixed point: with chain a, b, c and only a in the set, passes
     * add b and c, and the last pass adds nothing and stops.
     */
    private static void collectDescendants(List<ModuleTree.Unit> current, Set<String> remove) {
        boolean changed;
        do {
            changed = false;
            for (ModuleTree.Unit unit : current) {
                if (!remove.contains(unit.nodeId()) && remove.contains(unit.parentId())) {
                    remove.add(unit.nodeId());
                    changed = true;
                }
            }
        } while (changed);
    }

    /**
     * Case-insensitive match using Locale.ROOT, so the result does not depend on the default
     * locale; a null actual compares as empty.
     */
    private static boolean matches(List<String> values, String actual) {
        String lowerActual = safe(actual).toLowerCase(Locale.ROOT);
        for (String value : values) {
            if ("*".equals(value) || safe(value).toLowerCase(Locale.ROOT).equals(lowerActual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats null as the empty string so comparisons and isBlank never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
