/*
 * Keeps first-person arm render state across frames for a gun render session. `record` first
 * resolves the module holder override, which is cached by a key built from the definition's
 * identity hash and the module snapshot signature. It then records arm data into the state through
 * FirstPersonPlayerArmRenderer. That call gets pose data from the session's lease and a resolver
 * mapping bone markers to module marker matrices. `render` later draws the recorded state inside
 * its own pose push.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.arm.FirstPersonArmRenderState;
import com.selrinia.gwo.client.arm.FirstPersonPlayerArmRenderer;

public final class ArmsRenderNode {
    private final FirstPersonArmRenderState state;
    /**
     * Cache key for `holderOverride`. An empty string means nothing has been prepared yet.
     */
    private String preparedSignature = "";
    private FirstPersonPlayerArmRenderer.HolderOverride holderOverride =
        FirstPersonPlayerArmRenderer.HolderOverride.EMPTY;

    public ArmsRenderNode() {
        this(new FirstPersonArmRenderState());
    }

    private ArmsRenderNode(FirstPersonArmRenderState state) {
        this.state = state == null ? new FirstPersonArmRenderState() : state;
    }

    public FirstPersonArmRenderState state() {
        return state;
    }

    public boolean record(GunRenderSession session) {
        if (session == null || session.renderContext() == null) return false;
        prepare(session);
        // Without a pose lease, both the animation snapshot and the pose update are passed as
        // null.
        PoseFrameView.Lease poseLease = session.poseViewLease();
        return FirstPersonPlayerArmRenderer.record(
            state,
            session.stack(),
            session.definition(),
            session.model(),
            session.animationSet(),
            poseLease == null ? null : poseLease.owner().animationSnapshot(),
            poseLease == null ? null : poseLease.update(),
            session.poseSampler(),
            session.renderContext().displayContext(),
            session.moduleSnapshot(),
            holderOverride,
            (boneName, preferredNodeId, markerSpace) -> {
                // Returns the first matching module marker's matrix, or null when the session
                // resolves no marker.
                ModuleRenderPlan.ResolvedMarker marker =
                    session.resolveModuleFirstMarker(boneName, preferredNodeId, markerSpace);
                return marker == null ? null : marker.matrix();
            }
        );
    }

    public void prepare(GunRenderSession session) {
        if (session == null) {
            // A null session resets the cache, so the next real session always resolves the
            // override again.
            preparedSignature = "";
            holderOverride = FirstPersonPlayerArmRenderer.HolderOverride.EMPTY;
            return;
        }
        String signature = signature(session);
        // The same definition object and module signature reuse the previous override without
        // resolving it again.
        if (preparedSignature.equals(signature)) return;
        preparedSignature = signature;
        holderOverride = FirstPersonPlayerArmRenderer.resolveModuleHolderOverride(
            session.definition(),
            session.moduleSnapshot()
        );
    }

    public FirstPersonPlayerArmRenderer.HolderOverride holderOverride() {
        return holderOverride;
    }

    public void render(GunRenderSession session) {
        if (session == null || session.renderContext() == null) return;
        GunRenderContext context = session.renderContext();
        // Pushing the pose here and popping it in finally keeps the pose stack balanced even if
        // drawing throws.
        context.poseStack().pushPose();
        try {
            FirstPersonPlayerArmRenderer.renderRecorded(
                state,
                context.poseStack(),
                context.buffers(),
                context.packedLight(),
                context.packedOverlay()
            );
        } finally {
            context.poseStack().popPose();
        }
    }

    public boolean hasTransparentPass() {
        return state.armModel() != null && state.armModel().hasTransparentPass();
    }

    public void renderTransparent(GunRenderSession session) {
    }

    private static String signature(GunRenderSession session) {
        // For example, a definition with identity hash 1a2b and a module signature s gives
        // "1a2b|s". A missing part becomes an empty segment.
        String definitionId = session.definition() == null
            ? ""
            : Integer.toHexString(System.identityHashCode(session.definition()));
        String snapshotSignature = session.moduleSnapshot() == null
            ? ""
            : session.moduleSnapshot().signature();
        return definitionId + "|" + snapshotSignature;
    }
}
