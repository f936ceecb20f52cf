package com.selrinia.gwo.client.render;

import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stabilizes the relationship between animated bones and a stable sight anchor. */
public final class SightCalibrationPose {
    /**
     * Maps each key to the correction matrix, inverse(animated) × desired, so that animated ×
     * correction equals desired. A null key is stored under "".
     */
    private final Map<String, Correction> corrections = new HashMap<>();

    /**
     * Returns the animated view corrected so that it matches {@code desiredView}.
     * A correction is stored when none exists, or replaced when a capture meets
     * a provisional or authored one. Without a correction and without permission
     * to create one, the desired view is returned as is.
     */
    public Matrix4f alignedView(String key,
                                Matrix4f animatedView,
                                Matrix4f desiredView,
                                boolean captureCalibration,
                                boolean allowProvisionalCalibration) {
        String normalized = key == null ? "" : key;
        Correction stored = this.corrections.get(normalized);
        if (stored == null && !captureCalibration && !allowProvisionalCalibration) {
            return new Matrix4f(desiredView);
        }
        // Only a real capture replaces a correction that is provisional or authored. A provisional
        // pass never overwrites an existing one.
        if (stored == null || captureCalibration && (!stored.stable() || stored.authoredFallback())) {
            Matrix4f correction = new Matrix4f(animatedView).invert().mul(desiredView);
            // The new correction is stable only when it came from a capture, so it is provisional
            // otherwise.
            stored = new Correction(correction, captureCalibration, false);
            this.corrections.put(normalized, stored);
        }
        return new Matrix4f(animatedView).mul(stored.matrix());
    }

    public void invalidate(String key) {
        this.corrections.remove(key == null ? "" : key);
    }

    public void clear() {
        this.corrections.clear();
    }

    public boolean hasStable(String key) {
        Correction correction = this.corrections.get(key == null ? "" : key);
        return correction != null && correction.stable();
    }

    public boolean isProvisional(String key) {
        Correction correction = this.corrections.get(key == null ? "" : key);
        return correction != null && !correction.stable();
    }

    /** Stores a stable correction from a complete reference unless one already exists. */
    public void captureCompleteReference(String key,
                                         Matrix4f referenceView,
                                         Matrix4f referenceTarget) {
        // A stable correction is never replaced here, and null inputs store nothing.
        if (hasStable(key) || referenceView == null || referenceTarget == null) {
            return;
        }
        this.corrections.put(
                key == null ? "" : key,
                new Correction(new Matrix4f(referenceView)
                        .invert()
                        .mul(referenceTarget), true, false));
    }

    /**
     * Stores an authored fallback correction unless a stable one already exists.
     * A later capture in {@link #alignedView} may still replace it.
     */
    public void captureAuthored(String key,
                                Matrix4f referenceView,
                                Matrix4f referenceTarget) {
        // Marked stable so that isProvisional is false, but flagged authored so that alignedView
        // may still replace it.
        if (hasStable(key) || referenceView == null || referenceTarget == null) {
            return;
        }
        this.corrections.put(
                key == null ? "" : key,
                new Correction(new Matrix4f(referenceView)
                        .invert()
                        .mul(referenceTarget), true, true));
    }

    /**
     * Returns the view used while handing off to ADS. On a stable pose without a
     * trusted correction, an uncanted frame captures one and a canted frame
     * follows the live target; otherwise the canted blend is used.
     */
    public Matrix4f alignedHandoffView(String key,
                                       Matrix4f animatedView,
                                       Matrix4f liveTarget,
                                       float cantedProgress,
                                       boolean stablePose) {
        Correction stored = this.corrections.get(key == null ? "" : key);
        if (stablePose && (stored == null || !stored.stable() || stored.authoredFallback())) {
            // The threshold treats a canted progress of 0.0001 or less as uncanted.
            return cantedProgress <= 0.0001F
                    ? this.alignedView(key, animatedView, liveTarget, true, false)
                    : new Matrix4f(liveTarget);
        }
        return this.alignedHandoffView(key, animatedView, liveTarget, cantedProgress);
    }

    /**
     * Blends from the live target toward the aligned view as the cant goes away, using a
     * smoothstep. A canted progress of 0 returns the fully aligned view, and 1 returns the live
     * target. Without a stable correction, the live target is returned.
     */
    public Matrix4f alignedHandoffView(String key,
                                       Matrix4f animatedView,
                                       Matrix4f liveTarget,
                                       float cantedProgress) {
        if (!hasStable(key)) {
            return new Matrix4f(liveTarget);
        }
        // Both flags are false, so this call never creates or replaces a correction.
        Matrix4f aligned = alignedView(key, animatedView, liveTarget, false, false);
        float t = 1.0F - Math.clamp(cantedProgress, 0.0F, 1.0F);
        t = t * t * (3.0F - 2.0F * t);
        if (t <= 0.0F) {
            return new Matrix4f(liveTarget);
        }
        if (t >= 1.0F) {
            return aligned;
        }
        Vector3f position = liveTarget.getTranslation(new Vector3f())
                .lerp(aligned.getTranslation(new Vector3f()), t);
        // Rotations are normalized before slerp, because the matrices may carry scale.
        Quaternionf rotation = liveTarget.getUnnormalizedRotation(new Quaternionf())
                .normalize()
                .slerp(aligned.getUnnormalizedRotation(new Quaternionf()).normalize(), t);
        return new Matrix4f().translationRotate(position, rotation);
    }

    private record Correction(Matrix4f matrix, boolean stable, boolean authoredFallback) {
    }
}
