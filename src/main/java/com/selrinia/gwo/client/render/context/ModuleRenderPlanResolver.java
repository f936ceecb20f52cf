/*
 * Picks the module render plan for a render context and builds a memoizing lookup from anchor
 * names to matrices. current reuses the plan stored on the context when it matches the definition
 * and texture. Otherwise it asks ModuleRenderPlanCache, using the context's module snapshot, or
 * the snapshot cached for the item stack when that is null. rootMarkers resolves names first from
 * the status cache, then through the animated-marker fallback, and remembers both hits and misses.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.joml.Matrix4f;

public final class ModuleRenderPlanResolver {
    private ModuleRenderPlanResolver() {
    }

    public static ModuleRenderPlan current(GunRenderContext context) {
        // The snapshot is fetched before the context plan is checked, so ClientModuleTreeCache.get
        // runs even when the context plan ends up reused.
        ClientModuleTreeCache.Snapshot modules = context.moduleSnapshot() == null
                ? ClientModuleTreeCache.get(context.stack())
                : context.moduleSnapshot();

        ModuleRenderPlan plan = context.moduleRenderPlan();
        if (plan != null && plan.matches(context.definition(), context.texture())) {
            return plan;
        }

        return ModuleRenderPlanCache.get(context.definition(), modules, context.texture());
    }

    public static Function<String, Matrix4f> rootMarkers(
            GunRenderStatusCache statusCache,
            AnimatedMarkerResolver animatedMarkerResolver
    ) {
        // Memo tables owned by the returned function: resolved holds copies of found matrices and
        // missing holds names that failed, so each name is resolved at most once per function.
        // Neither table is synchronized.
        Map<String, Matrix4f> resolved = new HashMap<>();
        Set<String> missing = new HashSet<>();
        // Raw status-cache lookup, also passed to the animated resolver so it can read other
        // anchors without going through the memo.
        Function<String, Matrix4f> receiverResolver = anchorNode -> {
            if (anchorNode == null || anchorNode.isBlank() || statusCache == null) {
                return null;
            }
            Matrix4f anchor = statusCache.get(anchorNode);
            return anchor == null ? null : new Matrix4f(anchor);
        };

        return anchorNode -> {
            if (anchorNode == null || anchorNode.isBlank()) {
                return null;
            }

            Matrix4f cached = resolved.get(anchorNode);
            if (cached != null) {
                // Every non-null result is a fresh copy, so changing a returned matrix cannot
                // alter the memo.
                return new Matrix4f(cached);
            }
            // A name that failed once keeps returning null from this function, even if the status
            // cache later gains it.
            if (missing.contains(anchorNode)) {
                return null;
            }

            Matrix4f anchor = receiverResolver.apply(anchorNode);
            if (anchor == null && animatedMarkerResolver != null) {
                anchor = animatedMarkerResolver.resolve(receiverResolver, anchorNode);
            }
            if (anchor == null) {
                missing.add(anchorNode);
                return null;
            }

            resolved.put(anchorNode, new Matrix4f(anchor));
            return new Matrix4f(anchor);
        };
    }

    @FunctionalInterface
    public interface AnimatedMarkerResolver {
        Matrix4f resolve(Function<String, Matrix4f> receiverResolver, String anchorNode);
    }
}
