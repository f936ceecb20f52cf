/*
 * Turns installed module units into a flat string map of animation variables, or into debug text.
 * The two tree entry points resolve each unit against its module definition through installed(),
 * drop units with no definition, and pass the list to states or debugLines. states writes each
 * module under node, id, slot and type prefixes and keeps running per-slot and per-type counts in
 * the same map, so a later module overwrites the shared keys an earlier one wrote. Every returned
 * map or list is an immutable copy.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Flattened runtime installed-module context for animation conditions/variables. */
public final class RuntimeModuleAnimationContext {
    private RuntimeModuleAnimationContext() {
    }

    /** Immutable installed-node descriptor consumed by the flattened context builder. */
    public record InstalledModule(String nodeId, String moduleId, String slot, String type, String anchor, String parent, Map<String, String> states) {
        public InstalledModule {
            // Null states become an empty map and any other map is copied immutably, so later
            // changes to the caller's map do not reach the record.
            states = states == null ? Map.of() : Map.copyOf(states);
        }
    }

    public static Map<String, String> statesFromTree(List<ModuleTree.Unit> units, Map<String, GunDefinition.ModuleDefinition> modules) {
        // Either input being null or empty short-circuits to an empty map without resolving any
        // unit.
        if (units == null || units.isEmpty() || modules == null || modules.isEmpty()) {
            return Map.of();
        }
        // installed() returns null for a null unit or an unknown module id, and those nulls are
        // filtered out here.
        List<InstalledModule> installed = units.stream().map(unit -> installed(unit, modules.get(unit.moduleId()))).filter(Objects::nonNull).toList();
        return states(installed);
    }

    public static List<String> debugLinesFromTree(List<ModuleTree.Unit> units, Map<String, GunDefinition.ModuleDefinition> modules) {
        if (units == null || units.isEmpty() || modules == null || modules.isEmpty()) {
            // The empty case still yields one line, so a debug view never shows an empty list.
            return List.of("module.graph: none");
        }
        List<InstalledModule> installed = units.stream().map(unit -> installed(unit, modules.get(unit.moduleId()))).filter(Objects::nonNull).toList();
        return debugLines(installed);
    }

    /** Publishes each installed module under its node, id, slot and type prefixes. */
    public static Map<String, String> states(List<InstalledModule> modules) {
        if (modules == null || modules.isEmpty()) {
            return Map.of();
        }
        // This map stays mutable during the loop because the count keys are read back and
        // incremented as modules are processed.
        Map<String, String> result = new HashMap<>();
        for (InstalledModule module : modules) {
            // Entries without a module id are skipped entirely and add no keys or counts.
            if (module == null || blank(module.moduleId())) {
                continue;
            }
            // A null node id gives the prefix "module.node..", so all such modules share one key
            // set.
            String node = "module.node." + safe(module.nodeId()) + ".";
            publish(result, node, module);
            // Two modules with the same id write the same keys, and the later one in the list
            // wins.
            publish(result, "module." + module.moduleId() + ".", module);
            if (!blank(module.slot())) {
                publish(result, "module.slot." + module.slot() + ".", module);
                // Example: slot "scope" yields slot.scope.module, slot.scope.installed,
                // module.slot.scope.count and module.slot.scope.node; a second module in "scope"
                // raises the count from 1 to 2 and replaces the node with its own node id.
                result.put("slot." + module.slot() + ".module", module.moduleId());
                result.put("slot." + module.slot() + ".installed", "true");
                // parseInt reads a missing count as 0, so the first module in a slot writes "1".
                result.put("module.slot." + module.slot() + ".count", Integer.toString(parseInt(result.get("module.slot." + module.slot() + ".count")) + 1));
                result.put("module.slot." + module.slot() + ".node", safe(module.nodeId()));
            }
            if (!blank(module.type())) {
                publish(result, "module.type." + module.type() + ".", module);
                result.put("module.type." + module.type() + ".count", Integer.toString(parseInt(result.get("module.type." + module.type() + ".count")) + 1));
                result.put("module.type." + module.type() + ".node", safe(module.nodeId()));
            }
        }
        return Map.copyOf(result);
    }

    /** Reports installed nodes, not slot definitions. */
    public static List<String> debugLines(List<InstalledModule> modules) {
        if (modules == null || modules.isEmpty()) {
            return List.of("module.graph: none");
        }
        List<String> lines = new ArrayList<>();
        // The header uses modules.size(), which still counts null entries that the loop below
        // skips.
        lines.add("module.graph: " + modules.size() + " installed");
        for (InstalledModule module : modules) {
            if (module == null) {
                continue;
            }
            lines.add("module.node: " + safe(module.nodeId())
                    + " slot=" + safe(module.slot())
                    + " type=" + safe(module.type())
                    + " parent=" + safe(module.parent())
                    + " anchor=" + safe(module.anchor()));
        }
        return List.copyOf(lines);
    }

    /**
     * Writes six fixed keys under the prefix plus one "state." key per module state; null fields
     * become empty strings, and states with a blank key or null value are skipped.
     */
    private static void publish(Map<String, String> result, String prefix, InstalledModule module) {
        result.put(prefix + "id", module.moduleId());
        result.put(prefix + "installed", "true");
        result.put(prefix + "slot", safe(module.slot()));
        result.put(prefix + "type", safe(module.type()));
        result.put(prefix + "anchor", safe(module.anchor()));
        result.put(prefix + "parent", safe(module.parent()));
        module.states().forEach((key, value) -> {
            if (!blank(key) && value != null) {
                result.put(prefix + "state." + key, value);
            }
        });
    }

    /**
     * A non-blank slot, type or anchor on the unit wins over the definition's. The module id
     * always comes from the definition, the node id and parent only from the unit.
     */
    private static InstalledModule installed(ModuleTree.Unit unit, GunDefinition.ModuleDefinition definition) {
        if (unit == null || definition == null) {
            return null;
        }
        String slot = blank(unit.slotName()) ? definition.slot() : unit.slotName();
        String type = blank(unit.type()) ? definition.type() : unit.type();
        String anchor = blank(unit.anchorNode()) ? definition.anchorNode() : unit.anchorNode();
        return new InstalledModule(unit.nodeId(), definition.id(), slot, type, anchor, unit.parentId(), definition.states());
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads a stored count: missing, blank or non-numeric text counts as 0 instead of failing.
     */
    private static int parseInt(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
