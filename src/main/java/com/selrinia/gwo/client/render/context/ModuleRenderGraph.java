/*
 * Immutable index over a flat list of module render nodes, with lookups by node id, by slot and by
 * type, plus the subset whose modular model reports transparent parts. The three-argument
 * constructor derives every index from renderNodes, and the canonical constructor copies all
 * inputs into unmodifiable collections, turning null into empties. Slot and type keys are trimmed
 * and lower-cased with Locale.ROOT both when indexing and when querying, while node ids are
 * matched exactly.
 */
package com.selrinia.gwo.client.render.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record ModuleRenderGraph(
        List<ModuleRenderNode> roots,
        List<ModuleRenderNode> renderNodes,
        List<ModuleRenderNode> transparentNodes,
        Map<String, List<ModuleRenderNode>> childrenByNode,
        Map<String, ModuleRenderNode> nodesById,
        Map<String, List<ModuleRenderNode>> nodesBySlot,
        Map<String, List<ModuleRenderNode>> nodesByType
) {
    /**
     * Shared empty graph whose collections are all immutable empties.
     */
    public static final ModuleRenderGraph EMPTY = new ModuleRenderGraph(
            List.of(),
            List.of(),
            List.of(),
            Map.of(),
            Map.of(),
            Map.of(),
            Map.of());

    /**
     * The caller supplies only roots, the flat node list and the child map; the transparent list
     * and the id, slot and type indexes are computed from renderNodes. Roots and the child map are
     * taken as given and not checked against renderNodes.
     */
    public ModuleRenderGraph(
            List<ModuleRenderNode> roots,
            List<ModuleRenderNode> renderNodes,
            Map<String, List<ModuleRenderNode>> childrenByNode
    ) {
        this(
                roots,
                renderNodes,
                transparentNodes(renderNodes),
                childrenByNode,
                indexNodes(renderNodes),
                indexBySlot(renderNodes),
                indexByType(renderNodes));
    }

    /**
     * Copies keep later edits to the caller's collections out of the graph; List.copyOf throws on
     * null elements, so every list passed in must be free of nulls.
     */
    public ModuleRenderGraph {
        roots = roots == null ? List.of() : List.copyOf(roots);
        renderNodes = renderNodes == null ? List.of() : List.copyOf(renderNodes);
        transparentNodes = transparentNodes == null ? List.of() : List.copyOf(transparentNodes);
        // LinkedHashMap keeps the caller's iteration order; the child lists inside are not copied
        // here, unlike those in the slot and type maps.
        childrenByNode = childrenByNode == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(childrenByNode));
        nodesById = nodesById == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(nodesById));
        nodesBySlot = immutableListMap(nodesBySlot);
        nodesByType = immutableListMap(nodesByType);
    }

    /**
     * Returns every render node, including those also listed in transparentNodes; the transparent
     * list is a subset, not a partition.
     */
    public List<ModuleRenderNode> opaqueNodes() {
        return renderNodes;
    }

    /**
     * A null or blank id, or an id with no entry, yields an empty list rather than null.
     */
    public List<ModuleRenderNode> children(String nodeId) {
        if (nodeId == null || nodeId.isBlank()) {
            return List.of();
        }
        return childrenByNode.getOrDefault(nodeId, List.of());
    }

    public ModuleRenderNode node(String nodeId) {
        if (nodeId == null || nodeId.isBlank()) {
            return null;
        }
        return nodesById.get(nodeId);
    }

    public List<ModuleRenderNode> nodesForSlot(String slot) {
        if (slot == null || slot.isBlank()) {
            return List.of();
        }
        // The query is normalized the same way as in indexBy, so " Scope " finds nodes whose slot
        // is "scope".
        return nodesBySlot.getOrDefault(normalize(slot), List.of());
    }

    public List<ModuleRenderNode> nodesForType(String type) {
        if (type == null || type.isBlank()) {
            return List.of();
        }
        return nodesByType.getOrDefault(normalize(type), List.of());
    }

    public List<String> nodeIds() {
        return List.copyOf(nodesById.keySet());
    }

    public int entryCount() {
        return renderNodes.size();
    }

    public boolean empty() {
        return renderNodes.isEmpty();
    }

    /**
     * Keeps the first node per id: if two nodes share id "a", putIfAbsent keeps the earlier one
     * and the later cannot be reached through node(). Nodes with blank ids are left out.
     */
    private static Map<String, ModuleRenderNode> indexNodes(List<ModuleRenderNode> renderNodes) {
        if (renderNodes == null || renderNodes.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, ModuleRenderNode> nodes = new LinkedHashMap<>();
        for (ModuleRenderNode node : renderNodes) {
            if (node != null && !node.nodeId().isBlank()) {
                nodes.putIfAbsent(node.nodeId(), node);
            }
        }
        return nodes;
    }

    private static Map<String, List<ModuleRenderNode>> indexBySlot(List<ModuleRenderNode> renderNodes) {
        return indexBy(renderNodes, true);
    }

    private static Map<String, List<ModuleRenderNode>> indexByType(List<ModuleRenderNode> renderNodes) {
        return indexBy(renderNodes, false);
    }

    /**
     * Groups nodes by slot when slot is true and by type otherwise, in list order; a node whose
     * normalized key is blank is left out of that index.
     */
    private static Map<String, List<ModuleRenderNode>> indexBy(List<ModuleRenderNode> renderNodes, boolean slot) {
        if (renderNodes == null || renderNodes.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, ArrayList<ModuleRenderNode>> mutable = new LinkedHashMap<>();
        for (ModuleRenderNode node : renderNodes) {
            if (node == null) {
                continue;
            }
            String key = normalize(slot ? node.slot() : node.type());
            if (key.isBlank()) {
                continue;
            }
            mutable.computeIfAbsent(key, ignored -> new ArrayList<>()).add(node);
        }
        // Each group is frozen with List.copyOf; the outer map is rewrapped as unmodifiable by
        // immutableListMap in the canonical constructor.
        LinkedHashMap<String, List<ModuleRenderNode>> indexed = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<ModuleRenderNode>> entry : mutable.entrySet()) {
            indexed.put(entry.getKey(), List.copyOf(entry.getValue()));
        }
        return indexed;
    }

    /**
     * Copies each list and maps a null list to an empty one, so a present key never yields null.
     */
    private static Map<String, List<ModuleRenderNode>> immutableListMap(Map<String, List<ModuleRenderNode>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<String, List<ModuleRenderNode>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<ModuleRenderNode>> entry : source.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() == null ? List.of() : List.copyOf(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A node counts only if its instance and modular model are both present and the model reports
     * transparent nodes; order follows renderNodes.
     */
    private static List<ModuleRenderNode> transparentNodes(List<ModuleRenderNode> renderNodes) {
        if (renderNodes == null || renderNodes.isEmpty()) {
            return List.of();
        }
        ArrayList<ModuleRenderNode> transparent = new ArrayList<>();
        for (ModuleRenderNode node : renderNodes) {
            if (node != null
                    && node.instance() != null
                    && node.instance().modularModel() != null
                    && node.instance().modularModel().hasTransparentNodes()) {
                transparent.add(node);
            }
        }
        return List.copyOf(transparent);
    }
}
