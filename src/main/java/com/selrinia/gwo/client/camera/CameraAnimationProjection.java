/*
 * Decides once per frame whether a camera-animation projection adjustment is prepared and applied.
 * beginFrame clears all flags, capture stores a changing rotation in the math helper, and
 * referenceFov and worldFov record the two field-of-view values. worldProjection prepares the math
 * only when every input is valid and the two values differ, and cullingProjection applies it only
 * after that. The calls must follow this order within a frame, or the flags left over from the
 * previous frame decide the result.
 */
package com.selrinia.gwo.client.camera;

import org.joml.Matrix4f;

public final class CameraAnimationProjection {
    public static final CameraAnimationProjection INSTANCE =
            new CameraAnimationProjection();

    private final ProjectionAnimationMath math =
            new ProjectionAnimationMath();
    private boolean captured;
    private boolean referenceValid;
    private boolean prepared;
    private double referenceFov;
    private double actualFov;

    private CameraAnimationProjection() {}

    public void beginFrame() {
        captured = false;
        referenceValid = false;
        prepared = false;
    }

    public void capture(
            float yaw, float pitch, float roll,
            float nextYaw, float nextPitch, float nextRoll
    ) {
        // An unchanged rotation leaves captured false, so nothing is prepared this frame.
        if (yaw == nextYaw && pitch == nextPitch && roll == nextRoll) {
            return;
        }
        // Summing the six angles catches any NaN or infinite value in one test.
        if (!Float.isFinite(yaw + pitch + roll
                + nextYaw + nextPitch + nextRoll)) {
            return;
        }
        math.capture(
                yaw, pitch, roll, nextYaw, nextPitch, nextRoll);
        captured = true;
    }

    public void referenceFov(double fov) {
        referenceValid = Double.isFinite(fov)
                && fov > 1.0D && fov < 179.0D;
        referenceFov = fov;
    }

    public double worldFov(double fov, boolean eligible) {
        actualFov = fov;
        // An ineligible frame clears captured so the later projection steps pass the matrix
        // through unchanged.
        if (!eligible) {
            captured = false;
            return fov;
        }
        return actualFov;
    }

    public Matrix4f worldProjection(Matrix4f projection) {
        if (!captured || !referenceValid
                || !Double.isFinite(actualFov)
                || actualFov <= 1.0D || actualFov >= 179.0D
                || Math.abs(actualFov - referenceFov) < 1.0E-5D) {
            return projection;
        }
        math.prepare(projection, referenceFov, actualFov);
        prepared = true;
        return projection;
    }

    public Matrix4f cullingProjection(Matrix4f projection) {
        if (!prepared) {
            return projection;
        }
        math.apply(projection);
        return projection;
    }
}
