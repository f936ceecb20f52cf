/*
 * Solves the allocation as a maximum flow: a source feeds each stack up to its size, stacks feed
 * the requirements they match, and requirements feed a sink up to their amount, with breadth-first
 * augmenting paths. The result is what each stack gave, or null when the demand cannot be carried.
 */
package com.selrinia.gwo.workbench;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Assigns an exact amount required by every bundle to compatible player stacks. */
public final class MaterialAllocation {
    private MaterialAllocation() {
    }

    /**
     * Nodes 0 to stockCount-1 are stacks, the requirements follow, then source and sink; matches
     * is indexed [stack][requirement]. Stack-to-requirement edges get the whole stack as capacity,
     * so the source edge alone limits what a stack gives.
     */
    public static int[] plan(int[] stock, int[] need, boolean[][] matches) {
        int stockCount = stock.length;
        int needCount = need.length;
        int source = stockCount + needCount;
        int sink = source + 1;
        int nodes = sink + 1;
        int demand = 0;
        int[][] capacity = new int[nodes][nodes];
        for (int i = 0; i < stockCount; i++) {
            capacity[source][i] = stock[i];
            for (int j = 0; j < needCount; j++) {
                if (matches[i][j]) {
                    capacity[i][stockCount + j] = stock[i];
                }
            }
        }
        for (int j = 0; j < needCount; j++) {
            capacity[stockCount + j][sink] = need[j];
            demand += need[j];
        }

        int increment;
        // Stops once the total demand is carried; zero demand skips the loop and returns all
        // zeros, and running out of paths first returns null.
        for (int flow = 0; flow < demand; flow += increment) {
            int[] previous = new int[nodes];
            Arrays.fill(previous, -1);
            previous[source] = source;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(source);
            while (!queue.isEmpty() && previous[sink] < 0) {
                int node = queue.remove();
                for (int next = 0; next < nodes; next++) {
                    if (capacity[node][next] <= 0 || previous[next] >= 0) {
                        continue;
                    }
                    previous[next] = node;
                    queue.add(next);
                }
            }
            if (previous[sink] < 0) {
                return null;
            }
            increment = Integer.MAX_VALUE;
            for (int node = sink; node != source; node = previous[node]) {
                increment = Math.min(increment, capacity[previous[node]][node]);
            }
            for (int node = sink; node != source; node = previous[node]) {
                capacity[previous[node]][node] -= increment;
                // The reverse capacity lets a later path reroute units already assigned. Example:
                // stock {5, 3} and one need of 4 matched by both: the first path carries min(5, 5,
                // 4) = 4 through stack 0, giving {4, 0}.
                capacity[node][previous[node]] += increment;
            }
        }

        int[] used = new int[stockCount];
        for (int i = 0; i < stockCount; i++) {
            used[i] = stock[i] - capacity[source][i];
        }
        return used;
    }
}
