/*
 * Drives module rendering for a gun in two passes. Each pass returns early when the definition's
 * module tree is disabled or the resolved plan has no nodes for that pass. The plan comes from
 * ModuleRenderPlanResolver, and per-node drawing is handed to a Support implementation, which also
 * supplies the root resolver shared by the pass. The transparent pass draws every transparent
 * node, flushes the buffers through IrisCompat, then walks the same nodes again for magnified
 * scopes.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.compat.IrisCompat;

import java.util.function.Function;

import org.joml.Matrix4f;

public final class ModuleRenderCoordinator {
    private ModuleRenderCoordinator() {
    }

    public static void renderOpaque(GunRenderContext context, Support support) {
        if (!context.definition().moduleTree().enabled()) {
            return;
        }

        ModuleRenderPlan plan = ModuleRenderPlanResolver.current(context);
        if (plan.opaqueRenderNodes().isEmpty()) {
            return;
        }
        // Built once per pass, so every node in the loop gets the same resolver instance.
        Function<String, Matrix4f> rootResolver = support.rootResolver(context);
        for (ModuleRenderNode node : plan.opaqueRenderNodes()) {
            support.renderOpaqueNode(node, plan, context, rootResolver);
        }
    }

    public static void renderTransparent(GunRenderContext context, Support support) {
        if (!context.definition().moduleTree().enabled()) {
            return;
        }

        ModuleRenderPlan plan = ModuleRenderPlanResolver.current(context);
        if (plan.transparentRenderNodes().isEmpty()) {
            return;
        }
        Function<String, Matrix4f> rootResolver = support.rootResolver(context);
        for (ModuleRenderNode node : plan.transparentRenderNodes()) {
            support.renderTransparentNode(node, plan, context, rootResolver);
        }
        // The flush sits between the two loops, so transparent geometry written to
        // context.buffers() is flushed before the scope loop starts.
        IrisCompat.flush(context.buffers());
        for (ModuleRenderNode node : plan.transparentRenderNodes()) {
            support.renderMagnifiedScopeNode(node, plan, context, rootResolver);
        }
    }

    /**
     * Callbacks supplied by the caller; the coordinator only decides which nodes go to which
     * callback and in what order.
     */
    public interface Support {
        Function<String, Matrix4f> rootResolver(GunRenderContext context);

        void renderOpaqueNode(
                ModuleRenderNode node,
                ModuleRenderPlan plan,
                GunRenderContext context,
                Function<String, Matrix4f> rootResolver);

        void renderTransparentNode(
                ModuleRenderNode node,
                ModuleRenderPlan plan,
                GunRenderContext context,
                Function<String, Matrix4f> rootResolver);

        void renderMagnifiedScopeNode(
                ModuleRenderNode node,
                ModuleRenderPlan plan,
                GunRenderContext context,
                Function<String, Matrix4f> rootResolver);
    }

}
