/*
 * Tracks the last accepted batch key across successive draws and turns each new key into START,
 * BATCH_OK or REJECTED. A stack holds one flag per open source scope, recording whether a tracked
 * draw happened inside it. Leaving a scope that saw no tracked draw drops the previous key, so the
 * next draw starts fresh. Scopes are expected to be entered and exited in nested pairs.
 */
package com.selrinia.gwo.client.render.gpu;

import java.util.ArrayDeque;
import java.util.Deque;

final class RenderBatchTracker {
    private RenderBatchKey previous;
    private final Deque<Boolean> sourceScopes = new ArrayDeque<>();

    /**
     * A candidate that fails on its own clears previous, so the next good key starts a new run.
     * Otherwise previous is replaced by the candidate even when the pair is rejected, so a
     * mismatch is reported once and a following identical key returns BATCH_OK.
     */
    Decision record(RenderBatchKey candidate) {
        markTrackedDraw();
        BatchRejectReason candidateReason = RenderBatchPolicy.rejectCandidate(candidate);
        if (candidateReason != null) {
            previous = null;
            return new Decision(Outcome.REJECTED, candidateReason);
        }
        if (previous == null) {
            previous = candidate;
            return new Decision(Outcome.START, null);
        }
        BatchRejectReason reason = RenderBatchPolicy.rejectReason(previous, candidate);
        previous = candidate;
        return reason == null
                ? new Decision(Outcome.BATCH_OK, null)
                : new Decision(Outcome.REJECTED, reason);
    }

    void invalidate() {
        previous = null;
    }

    void enterSourceScope() {
        sourceScopes.push(false);
    }

    /**
     * An exit with no open scope, or from a scope that saw no tracked draw, clears previous. A
     * scope that did track a draw marks its enclosing scope as tracked too, so the outer exit
     * keeps previous.
     */
    void exitSourceScope() {
        if (sourceScopes.isEmpty()) {
            invalidate();
            return;
        }
        boolean trackedDraw = sourceScopes.pop();
        if (!trackedDraw) {
            invalidate();
            return;
        }
        if (!sourceScopes.isEmpty()) {
            sourceScopes.pop();
            sourceScopes.push(true);
        }
    }

    /**
     * Sets the innermost scope's flag to true; draws recorded outside any scope are not flagged.
     */
    private void markTrackedDraw() {
        if (sourceScopes.isEmpty()) {
            return;
        }
        sourceScopes.pop();
        sourceScopes.push(true);
    }

    enum Outcome {
        START,
        BATCH_OK,
        REJECTED
    }

    record Decision(Outcome outcome, BatchRejectReason rejectReason) {
        /**
         * START and REJECTED both return false; only BATCH_OK keeps the bindings.
         */
        boolean reuseMaterialBindings() {
            return outcome == Outcome.BATCH_OK;
        }
    }
}
