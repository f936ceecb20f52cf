/*
 * Stateless singleton that drives first-person effects for a gun render session in two phases.
 * capture hands the session's stack, definition, pose sampler, pose stack and graph context to
 * FirstPersonShellRenderer, which records the current muzzle light and any pending shells. render
 * later draws the shells and the muzzle flash, each inside its own pushed and popped pose, then
 * draws heat and laser effects. Both methods return without doing anything when the session or its
 * render context is null.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.FirstPersonShellRenderer;
import com.selrinia.gwo.client.render.fx.LaserModuleRenderer;
import com.selrinia.gwo.client.render.fx.WeaponHeatEffects;
import com.selrinia.gwo.client.render.fx.WeaponHeatRenderer;

import org.joml.Matrix4f;

public final class FirstPersonFxGraphNode {
    public static final FirstPersonFxGraphNode INSTANCE = new FirstPersonFxGraphNode();

    private FirstPersonFxGraphNode() {
    }

    public void capture(GunRenderSession session) {
        if (session == null || session.renderContext() == null) {
            return;
        }
        GunRenderContext context = session.renderContext();
        FirstPersonShellRenderer.captureCurrentMuzzleLight(
                session.stack(),
                session.definition(),
                session.poseSampler(),
                context.poseStack(),
                session.graphContext()
        );
        FirstPersonShellRenderer.capturePending(
                session.stack(),
                session.model(),
                session.definition(),
                session.animation(),
                session.poseSampler(),
                context.poseStack(),
                session.texture(),
                session.graphContext()
        );
    }

    public void render(GunRenderSession session, Matrix4f firstPersonGunPose) {
        if (session == null || session.renderContext() == null) {
            return;
        }
        GunRenderContext context = session.renderContext();
        // The finally block pops even when shell rendering throws, keeping the pose stack balanced
        // for the steps that follow.
        context.poseStack().pushPose();
        try {
            FirstPersonShellRenderer.render(
                    context.poseStack(),
                    context.buffers(),
                    context.packedLight(),
                    context.packedOverlay()
            );
        } finally {
            context.poseStack().popPose();
        }
        // The muzzle flash gets its own push and pop, so it starts from the same base pose as the
        // shells did.
        context.poseStack().pushPose();
        try {
            FirstPersonShellRenderer.renderMuzzleFlash(
                    session.stack(),
                    session.definition(),
                    session.poseSampler(),
                    firstPersonGunPose,
                    context.buffers(),
                    session.graphContext(),
                    context.packedLight()
            );
        } finally {
            context.poseStack().popPose();
        }
        // Heat and laser effects take the gun pose or the session directly and run outside any
        // push made here.
        WeaponHeatRenderer.render(context, firstPersonGunPose, WeaponHeatEffects.localOwner());
        LaserModuleRenderer.renderFirstPerson(session);
    }
}
