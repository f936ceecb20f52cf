/*
 * Decides whether a draw may reuse the state of the draw before it. Each key is first screened on
 * its own for a null key, a GUI item or modify-screen pass, an FX, GUI or UNKNOWN source, or a
 * shadow draw. Two keys that both pass are then compared field by field, and the first mismatch
 * found is returned as the reason; null means the pair can batch.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.render.GwoRenderPass;

final class RenderBatchPolicy {
    private RenderBatchPolicy() {
    }

    static boolean canBatch(RenderBatchKey previous, RenderBatchKey next) {
        return rejectReason(previous, next) == null;
    }

    /**
     * Checks run in the order NULL, PASS, SOURCE, SHADOW, so a shadow key in a forbidden pass
     * reports PASS.
     */
    static BatchRejectReason rejectCandidate(RenderBatchKey candidate) {
        if (candidate == null) {
            return BatchRejectReason.NULL;
        }
        if (forbiddenPass(candidate.pass())) {
            return BatchRejectReason.PASS;
        }
        if (forbiddenSource(candidate.sourceClass())) {
            return BatchRejectReason.SOURCE;
        }
        if (candidate.shadow()) {
            return BatchRejectReason.SHADOW;
        }
        return null;
    }

    /**
     * The previous key is screened before the next one, so when both fail, the previous key's
     * reason is returned. The render type, buffer and UBO keys are compared by reference, so equal
     * but distinct objects still break the batch; material and draw state use equals.
     */
    static BatchRejectReason rejectReason(RenderBatchKey previous, RenderBatchKey next) {
        BatchRejectReason previousReason = rejectCandidate(previous);
        if (previousReason != null) {
            return previousReason;
        }
        BatchRejectReason nextReason = rejectCandidate(next);
        if (nextReason != null) {
            return nextReason;
        }
        // A differing render type key is reported as PASS as well, not as a separate reason.
        if (previous.pass() != next.pass() || previous.renderTypeKey() != next.renderTypeKey()) {
            return BatchRejectReason.PASS;
        }
        if (previous.shaderId() != next.shaderId()) {
            return BatchRejectReason.SHADER;
        }
        if (previous.transparent() != next.transparent()) {
            return BatchRejectReason.TRANSPARENT;
        }
        if (!previous.material().equals(next.material())) {
            return BatchRejectReason.MATERIAL;
        }
        if (previous.bufferKey() != next.bufferKey() || !previous.drawState().equals(next.drawState())) {
            return BatchRejectReason.BUFFER;
        }
        // A shared class is not enough: the full label must match, so "main" and "main_alt" are
        // both GUN yet still reject.
        if (previous.sourceClass() != next.sourceClass() || !previous.source().equals(next.source())) {
            return BatchRejectReason.SOURCE;
        }
        // The same UBO key with a different generation also rejects.
        if (previous.uboKey() != next.uboKey() || previous.uboGeneration() != next.uboGeneration()) {
            return BatchRejectReason.UBO;
        }
        return null;
    }

    private static boolean forbiddenPass(GwoRenderPass pass) {
        return pass == GwoRenderPass.GUI_ITEM || pass == GwoRenderPass.MODIFY_SCREEN;
    }

    private static boolean forbiddenSource(RenderBatchKey.SourceClass sourceClass) {
        return sourceClass == RenderBatchKey.SourceClass.FX
                || sourceClass == RenderBatchKey.SourceClass.GUI
                || sourceClass == RenderBatchKey.SourceClass.UNKNOWN;
    }
}
