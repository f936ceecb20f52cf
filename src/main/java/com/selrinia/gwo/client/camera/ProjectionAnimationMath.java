/*
 * Builds a projection-matrix correction from a captured change in camera rotation. capture stores
 * the rotation from the after orientation back to the before one. prepare moves that rotation into
 * the screen space of an FOV-adjusted copy of the projection and then applies it. apply reuses
 * that prepared screen motion on further projections. The JOML scratch objects are reused, so each
 * instance holds one capture and one prepared motion, and calls must go capture, then prepare,
 * then apply.
 */
package com.selrinia.gwo.client.camera;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ProjectionAnimationMath {
    private final Quaternionf before = new Quaternionf();
    private final Quaternionf after = new Quaternionf();
    private final Matrix4f delta = new Matrix4f();
    private final Matrix4f inverseDelta = new Matrix4f();
    private final Matrix4f reference = new Matrix4f();
    private final Matrix4f inverseReference = new Matrix4f();
    private final Matrix4f screenMotion = new Matrix4f();
    private final Matrix4f result = new Matrix4f();

    /** Captures a before-to-after rotation for one perspective projection. */
    public void capture(float beforeYaw, float beforePitch, float beforeRoll,
                        float afterYaw, float afterPitch, float afterRoll) {
        float degreesToRadians = (float) (Math.PI / 180.0);
        // Angles arrive in degrees; yaw is offset by pi and all three angles are negated before
        // the YXZ rotation is built.
        before.rotationYXZ(
            (float) Math.PI - beforeYaw * degreesToRadians,
            -beforePitch * degreesToRadians,
            -beforeRoll * degreesToRadians
        );
        after.rotationYXZ(
            (float) Math.PI - afterYaw * degreesToRadians,
            -afterPitch * degreesToRadians,
            -afterRoll * degreesToRadians
        );
        // Rotation from the after view orientation back to the before view orientation.
        after.conjugate().mul(before);
        delta.rotation(after);
        // For a pure rotation, the transpose of the 3x3 part is its inverse, so no general
        // inversion is needed here.
        inverseDelta.set(delta).transpose3x3();
    }

    /**
     * Prepares one projection using the reference scene FOV and its actual FOV.
     * Matching values leave the focal scale unchanged.
     */
    public Matrix4f prepare(Matrix4f projection, double referenceFov, double actualFov) {
        // Equal FOVs give a scale of 1. An actual FOV wider than the reference gives a scale above
        // 1 on the focal terms m00 and m11.
        double fovScale = Math.tan(Math.toRadians(actualFov) * 0.5)
            / Math.tan(Math.toRadians(referenceFov) * 0.5);
        reference.set(projection);
        reference.m00((float) (reference.m00() * fovScale));
        reference.m11((float) (reference.m11() * fovScale));
        inverseReference.set(reference).invert();
        // Wraps the view-space rotation in the reference projection and its inverse, so it acts as
        // motion in screen space.
        screenMotion.set(reference).mul(delta).mul(inverseReference);
        return apply(projection);
    }

    public Matrix4f apply(Matrix4f projection) {
        // result is a scratch matrix, so the product is finished before the passed projection is
        // overwritten and returned.
        return projection.set(result
            .set(screenMotion)
            .mul(projection)
            .mul(inverseDelta));
    }
}
