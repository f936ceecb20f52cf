/*
 * Checks a module tree read from NBT against a gun definition and stops at the first rule broken,
 * returning its message in a Result. A first pass indexes nodes, counts installed module ids and
 * finds the single root. A second pass checks each attachment's definition, parent, fixed
 * children, slots, dependencies, conflicts and exclusive slots.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/** Validation for a module tree made of root plus attachment nodes. */
public final class ModuleAttachmentRules {
    private ModuleAttachmentRules() {}

    /**
     * The child's "parent_module" state, when set, must equal the parent's module id. The parent's
     * "fixed_child.<child slot>" state, when set, must name the child. For example, a parent with
     * fixed_child.scope=x rejects any other module declaring slot "scope".
     */
    public static boolean permitsParent(
            GunDefinition.ModuleDefinition child,
            String parentId,
            GunDefinition.ModuleDefinition parent) {
        String allowedParent = child.states().getOrDefault("parent_module", "");
        if (!allowedParent.isBlank() && !allowedParent.equals(parentId)) return false;
        String fixed = parent == null ? ""
                : parent.states().getOrDefault("fixed_child." + child.slot(), "");
        return fixed.isBlank() || fixed.equals(child.id());
    }

    public static Result validate(ResourceLocation contentId, GunDefinition definition, ListTag modules) {
        if (contentId == null) return Result.fail("missing content id");
        if (definition == null) return Result.fail("missing gun definition");
        List<ModuleTree.Unit> units = ModuleTree.read(modules);
        if (units.isEmpty()) return Result.fail("empty module tree");
        Map<String, ModuleTree.Unit> byNode = new HashMap<>();
        Map<String, Integer> installedByModule = new HashMap<>();
        Set<String> slotKeys = new HashSet<>();
        ModuleTree.Unit root = null;
        for (ModuleTree.Unit unit : units) {
            if (unit.nodeId() == null || unit.nodeId().isBlank()) {
                return Result.fail("module node id cannot be blank");
            }
            // Map.put returns the earlier unit for a repeated node id, which makes duplicates
            // detectable in the same step.
            if (byNode.put(unit.nodeId(), unit) != null) {
                return Result.fail("duplicate module node: " + unit.nodeId());
            }
            // Only presence is read later, for dependency and conflict checks, and those checks
            // also see the root's module id.
            installedByModule.merge(unit.moduleId(), 1, Integer::sum);
            if (unit.parentId().isBlank()) {
                if (root != null) return Result.fail("multiple root modules");
                root = unit;
            }
        }
        if (root == null) return Result.fail("missing root module");
        // The root's module id must equal the content id exactly in its full "namespace:path"
        // form.
        if (!contentId.toString().equals(root.moduleId())) {
            return Result.fail("root module must be " + contentId);
        }
        for (ModuleTree.Unit unit : units) {
            // The root is not checked against attachment rules, so its own fixed_child entries are
            // not enforced here.
            if (unit == root) continue;
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module == null) return Result.fail("unknown attachment: " + unit.moduleId());
            ModuleTree.Unit parent = byNode.get(unit.parentId());
            if (parent == null) {
                return Result.fail("missing parent " + unit.parentId() + " for " + unit.nodeId());
            }
            String expectedSlot = safe(module.slot());
            if (!permitsParent(module, parent.moduleId(),
                    definition.moduleTree().modules().get(parent.moduleId()))) {
                return Result.fail("attachment " + unit.moduleId()
                        + " is not permitted by this parent");
            }
            // Each non-blank fixed_child.<slot> entry requires a direct child of this node in that
            // slot with exactly that module id.
            for (Map.Entry<String, String> fixed : module.states().entrySet()) {
                if (!fixed.getKey().startsWith("fixed_child.") || fixed.getValue().isBlank()) continue;
                String childSlot = fixed.getKey().substring("fixed_child.".length());
                boolean present = units.stream().anyMatch(candidate -> unit.nodeId().equals(candidate.parentId())
                        && childSlot.equals(candidate.slotName())
                        && fixed.getValue().equals(candidate.moduleId()));
                if (!present) return Result.fail("missing fixed child " + fixed.getValue());
            }
            String actualSlot = safe(unit.slotName());
            // A slot mismatch fails only when both the declared slot and the node's slot are
            // non-blank.
            if (!expectedSlot.isBlank() && !actualSlot.isBlank() && !expectedSlot.equals(actualSlot)) {
                return Result.fail("attachment " + unit.moduleId() + " requires slot " + expectedSlot);
            }
            // Empty parentSlots or parentTypes lists allow any parent. Otherwise one entry must be
            // "*" or must match case-insensitively.
            if (!module.parentSlots().isEmpty() && !matches(module.parentSlots(), parent.slotName())) {
                return Result.fail("attachment " + unit.moduleId()
                        + " cannot attach to parent slot " + parent.slotName());
            }
            if (!module.parentTypes().isEmpty() && !matches(module.parentTypes(), parent.type())) {
                return Result.fail("attachment " + unit.moduleId()
                        + " cannot attach to parent type " + parent.type());
            }
            // Dependencies may be installed anywhere in the tree, not only on the parent.
            for (String dependency : module.dependsOn()) {
                if (!installedByModule.containsKey(dependency)) {
                    return Result.fail("attachment " + unit.moduleId() + " missing dependency " + dependency);
                }
            }
            for (String conflict : module.conflictsWith()) {
                if (installedByModule.containsKey(conflict)) {
                    return Result.fail("attachment " + unit.moduleId() + " conflicts with " + conflict);
                }
            }
            // An exclusive attachment claims the key "parentId|slot" with the slot lower-cased, so
            // a second exclusive attachment in the same slot of the same parent fails.
            // Non-exclusive attachments claim no key and are never blocked by one.
            if (module.exclusiveSlot()) {
                String slot = actualSlot.isBlank() ? expectedSlot : actualSlot;
                if (!slot.isBlank()) {
                    String slotKey = unit.parentId() + "|" + slot.toLowerCase(Locale.ROOT);
                    if (!slotKeys.add(slotKey)) {
                        return Result.fail("slot " + slot + " already occupied on " + unit.parentId());
                    }
                }
            }
        }
        return Result.ok();
    }

    private static boolean matches(List<String> values, String actual) {
        // A null value becomes empty, so a null parent slot or type matches only a "*" or a null
        // or empty entry.
        String safeActual = safe(actual).toLowerCase(Locale.ROOT);
        for (String value : values) if ("*".equals(value)
                || safe(value).toLowerCase(Locale.ROOT).equals(safeActual)) return true;
        return false;
    }

    private static String safe(String value) { return value == null ? "" : value; }

    public record Result(boolean valid, String message) {
        public static Result ok() { return new Result(true, ""); }
        public static Result fail(String message) {
            // A null failure message is replaced by a generic one, so message is never null.
            return new Result(false, message == null ? "invalid module tree" : message);
        }
    }
}
