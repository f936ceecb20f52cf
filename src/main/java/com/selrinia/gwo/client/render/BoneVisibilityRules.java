/*
 * Walks from a bone up through the ancestors given by the parent resolver and reports whether the
 * bone or any ancestor is one of the configured roots.
 */
package com.selrinia.gwo.client.render;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/** Applies configured roots to their descendants while ignoring invalid hierarchies. */
public final class BoneVisibilityRules {
    private BoneVisibilityRules() {
    }

    public static boolean inConfiguredSubtree(
            String boneName,
            Set<String> roots,
            Function<String, String> parentResolver) {
        if (boneName == null || roots == null || roots.isEmpty()) {
            return false;
        }
        Set<String> visited = new HashSet<>();
        // The visited set stops a cycle such as A→B→A, and a null or blank parent, or a null
        // resolver, ends the walk after the starting bone.
        for (String current = boneName;
             current != null && !current.isBlank() && visited.add(current);
             current = parentResolver == null ? null : parentResolver.apply(current)) {
            if (roots.contains(current)) {
                return true;
            }
        }
        return false;
    }
}
