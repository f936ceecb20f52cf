/*
 * Converts a weapon's module list between NBT and Java records, and links those records into a
 * tree. read turns each compound entry of a ListTag into a Unit. write serializes Units back,
 * sorted by their order field. build links Units into Nodes by matching each unit's parentId to
 * another unit's nodeId, and returns the first unit with a blank parentId as the root. Node.dfs
 * then walks that tree parent-first.
 */
package com.selrinia.gwo.modular;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * NBT-serializable module assembly of a weapon.
 */
public final class ModuleTree {
    public static final String NODE_ID = "node_id";
    public static final String MODULE_ID = "module_id";
    public static final String PARENT_ID = "parent";
    public static final String SLOT_NAME = "slot";
    public static final String TYPE = "type";
    public static final String ANCHOR_NODE = "anchor_node";
    public static final String OFFSET_Z = "offset_z";
    public static final String REVERSE_MODEL = "reverse_model";
    public static final String RENDER_PARAMS = "render_params";

    private ModuleTree() {
    }

    /**
     * Entries that are not compound tags are skipped silently, so the result can be shorter than
     * the input list; an empty list gives an empty result.
     */
    public static List<Unit> read(ListTag modules) {
        List<Unit> units = new ArrayList<>();
        for (Tag tag : modules) {
            if (tag instanceof CompoundTag compound) {
                units.add(Unit.fromTag(compound));
            }
        }
        return units;
    }

    /**
     * The list position in the NBT follows each unit's order value, not the input order. Units
     * with equal order keep their input order, because sorting an ordered stream is stable.
     */
    public static ListTag write(List<Unit> units) {
        ListTag list = new ListTag();
        units.stream()
                .sorted(Comparator.comparingInt(Unit::order))
                .map(Unit::toTag)
                .forEach(list::add);
        return list;
    }

    /**
     * Returns null when no unit has a blank parentId, including for an empty list. Nodes are keyed
     * by nodeId, so a later unit with a duplicate nodeId replaces the earlier one in the map.
     * Units with a blank parentId after the first are not attached anywhere.
     */
    public static Node build(ListTag modules) {
        Map<String, Node> nodes = new LinkedHashMap<>();
        Node root = null;
        for (Unit unit : read(modules)) {
            Node node = new Node(unit);
            nodes.put(unit.nodeId(), node);
            if (unit.parentId().isBlank() && root == null) {
                root = node;
            }
        }
        // Linking runs as a second pass after every node exists, so a child may appear before its
        // parent in the list. Children are added in read order. A unit whose parentId matches no
        // nodeId is left out of the tree.
        for (Node node : nodes.values()) {
            if (node.unit().parentId().isBlank()) {
                continue;
            }
            Node parent = nodes.get(node.unit().parentId());
            if (parent != null) {
                parent.children().add(node);
            }
        }
        return root;
    }

    /**
     * One flat record per installed module: nodeId and parentId define the tree shape, and order
     * only affects how write sorts the units.
     */
    public record Unit(int order, String nodeId, String moduleId, String parentId, String slotName, String type, String anchorNode,
                       float offsetZ, boolean reverseModel, CompoundTag renderParams) {
        /**
         * Missing keys read as the CompoundTag defaults (0, empty string, false, empty compound),
         * so a unit without a parent key counts as a root. render_params is copied so the Unit
         * does not share the source tag.
         */
        public static Unit fromTag(CompoundTag tag) {
            return new Unit(
                    tag.getInt("order"),
                    tag.getString(NODE_ID),
                    tag.getString(MODULE_ID),
                    tag.getString(PARENT_ID),
                    tag.getString(SLOT_NAME),
                    tag.getString(TYPE),
                    tag.getString(ANCHOR_NODE),
                    tag.getFloat(OFFSET_Z),
                    tag.getBoolean(REVERSE_MODEL),
                    tag.getCompound(RENDER_PARAMS).copy());
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("order", order);
            tag.putString(NODE_ID, nodeId);
            tag.putString(MODULE_ID, moduleId);
            tag.putString(PARENT_ID, parentId);
            tag.putString(SLOT_NAME, slotName);
            tag.putString(TYPE, type);
            tag.putString(ANCHOR_NODE, anchorNode);
            tag.putFloat(OFFSET_Z, offsetZ);
            tag.putBoolean(REVERSE_MODEL, reverseModel);
            // render_params is written only when non-empty; fromTag reads an absent compound as
            // empty, so a round trip keeps the same value.
            if (!renderParams.isEmpty()) {
                tag.put(RENDER_PARAMS, renderParams.copy());
            }
            return tag;
        }
    }

    public record Node(Unit unit, List<Node> children) {
        public Node(Unit unit) {
            this(unit, new ArrayList<>());
        }

        /**
         * Pre-order recursion: a node is passed to the consumer before its children, and children
         * are visited in list order.
         */
        public void dfs(Consumer<Node> consumer) {
            consumer.accept(this);
            for (Node child : children) {
                child.dfs(consumer);
            }
        }
    }
}
