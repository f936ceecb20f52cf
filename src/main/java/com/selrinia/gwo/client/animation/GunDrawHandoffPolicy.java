package com.selrinia.gwo.client.animation;

import java.util.Objects;

/** Decides how draw and holster animations hand off between stack selections. */
final class GunDrawHandoffPolicy {
    private GunDrawHandoffPolicy() {
    }

    static Action decide(
            boolean waitingForFirstRender,
            boolean holstering,
            boolean previousIsGwo,
            boolean currentIsGwo,
            boolean gwoSelectionChanged
    ) {
        // While waiting for the first render, switching to a non-GWO stack releases at once, and a
        // new GWO selection restarts the wait.
        if (waitingForFirstRender) {
            if (!currentIsGwo) {
                return Action.RELEASE_TO_EXTERNAL;
            }
            return gwoSelectionChanged ? Action.WAIT_FOR_FIRST_RENDER : Action.NONE;
        }
        // A change during a holster retargets it instead of starting a fresh holster; this is
        // checked before the plain transitions.
        if (holstering && currentIsGwo && gwoSelectionChanged) {
            return Action.RETARGET_HOLSTER;
        }
        if (!previousIsGwo && currentIsGwo) {
            return Action.WAIT_FOR_FIRST_RENDER;
        }
        if (previousIsGwo && !currentIsGwo) {
            return Action.RELEASE_TO_EXTERNAL;
        }
        // GWO to a different GWO selection holsters the old gun first.
        if (previousIsGwo && gwoSelectionChanged) {
            return Action.HOLSTER_TO_GWO;
        }
        return Action.NONE;
    }

    /** A deferred handoff commits only once the holster pose is complete and no holster task is active. */
    static boolean canCommitDeferredHandoff(boolean holsterPoseComplete, boolean holsterTaskActive) {
        return canFinishHolsterPose(holsterPoseComplete, holsterTaskActive);
    }

    /** The holster pose finishes only once it is complete and no holster task is active. */
    static boolean canFinishHolsterPose(boolean holsterPoseComplete, boolean holsterTaskActive) {
        return holsterPoseComplete && !holsterTaskActive;
    }

    /** Waits when no draw plan is available or when this is the first draw. */
    static boolean shouldWaitForFirstRenderableDraw(boolean drawPlanAvailable, boolean firstDraw) {
        return !drawPlanAvailable || firstDraw;
    }

    /**
     * During a holster only a GWO outgoing stack keeps drawing.
     */
    static boolean outgoingOwnsRender(boolean holstering, boolean outgoingStackIsGwo) {
        return holstering && outgoingStackIsGwo;
    }

    static boolean gunInstanceChanged(
            String previousContent,
            String currentContent,
            String previousIdentity,
            String currentIdentity
    ) {
        // Either a content change or an identity change counts as a new gun; null equals null.
        return !Objects.equals(previousContent, currentContent)
                || !Objects.equals(previousIdentity, currentIdentity);
    }

    enum Action {
        NONE,
        WAIT_FOR_FIRST_RENDER,
        RELEASE_TO_EXTERNAL,
        HOLSTER_TO_GWO,
        RETARGET_HOLSTER
    }
}
