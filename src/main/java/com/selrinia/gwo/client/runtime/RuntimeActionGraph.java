/*
 * Holds an immutable, time-ordered list of named action states, each with a phase and a start
 * offset, and answers which state is current at a given elapsed time. Graphs come from of, which
 * sorts and merges timed states, or from single, which caches one-state graphs by action and state
 * name. Every graph has at least one node, which indexAt and node rely on.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-readable action state graph, ordered by state start time.
 */
public final class RuntimeActionGraph {
    private static final ConcurrentHashMap<String, RuntimeActionGraph> SINGLE_CACHE = new ConcurrentHashMap<>();

    private final List<Node> nodes;

    private RuntimeActionGraph(List<Node> nodes) {
        this.nodes = nodes;
    }

    public static RuntimeActionGraph single(String actionId, String stateName) {
        String state = stateName == null || stateName.isBlank() ? actionId : stateName;
        String action = actionId == null ? "" : actionId;
        // The NUL separator keeps pairs such as ("ab","c") and ("a","bc") on separate cache
        // entries.
        return SINGLE_CACHE.computeIfAbsent(action + "\0" + state,
                ignored -> new RuntimeActionGraph(List.of(new Node(state, RuntimeActionPhase.ACTION, 0L))));
    }

    public static RuntimeActionGraph of(String actionId, List<TimedState> states) {
        if (states == null || states.isEmpty()) {
            return single(actionId, actionId);
        }
        ArrayList<TimedState> sorted = new ArrayList<>(states);
        // List.sort is stable, so states sharing a time keep their input order and the last of
        // them wins below.
        sorted.sort(Comparator.comparingLong(TimedState::timeMs));
        ArrayList<Node> nodes = new ArrayList<>(sorted.size());
        for (TimedState state : sorted) {
            if (state == null || state.name() == null || state.name().isBlank()) {
                continue;
            }
            // Negative times clamp to 0 after sorting, so (a,-5), (b,0), (c,20) becomes b at 0 and
            // c at 20.
            long atMs = Math.max(0L, state.timeMs());
            Node node = new Node(state.name(), state.phase(), atMs);
            // A later state at the same time replaces the previous one.
            if (nodes.isEmpty() || nodes.getLast().timeMs() != atMs) {
                nodes.add(node);
            } else {
                nodes.set(nodes.size() - 1, node);
            }
        }
        return nodes.isEmpty() ? single(actionId, actionId) : new RuntimeActionGraph(List.copyOf(nodes));
    }

    public int indexAt(long elapsedMs) {
        long elapsed = Math.max(0L, elapsedMs);
        int index = 0;
        // Nodes ascend by time, so the scan stops at the first node not yet reached, and node 0
        // counts as current even before its own time. With nodes at 0, 100 and 250, elapsed 120
        // gives index 1 and elapsed 250 gives index 2.
        for (int i = 1; i < nodes.size() && elapsed >= nodes.get(i).timeMs(); i++) {
            index = i;
        }
        return index;
    }

    public Node nodeAt(long elapsedMs) {
        return nodes.get(indexAt(elapsedMs));
    }

    public Node node(int index) {
        // Out-of-range indices clamp to the first or last node.
        return nodes.get(Math.clamp(index, 0, nodes.size() - 1));
    }

    public List<Node> nodes() {
        return nodes;
    }

    public record TimedState(String name, RuntimeActionPhase phase, long timeMs) {
        public TimedState(String name, long timeMs) {
            this(name, RuntimeActionPhase.ACTION, timeMs);
        }

        public TimedState {
            phase = phase == null ? RuntimeActionPhase.ACTION : phase;
        }
    }

    public record Node(String state, RuntimeActionPhase phase, long timeMs) {
    }
}
