/*
 * Builds an aim target pose. Forward runs from the align point to the focus point. Up is the
 * reticle's local Z (or align's when no reticle is given), made perpendicular to forward, and left
 * completes a right-handed basis. The position takes x from the camera anchor and y and z from the
 * reticle or align point. Returns null when a required pose is missing, forward is degenerate, or
 * no up candidate survives.
 */
package com.selrinia.gwo.client.render;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WeaponAimReference {
    /**
     * Any axis whose length is below about 1e-4 counts as zero.
     */
    private static final float MIN_AXIS_LENGTH_SQUARED = 1.0e-8F;

    private WeaponAimReference() {
    }

    public static Matrix4f alignmentTarget(Matrix4f cameraAnchor,
                                           Matrix4f reticle,
                                           Matrix4f align,
                                           Matrix4f focus) {
        if (cameraAnchor == null || align == null || focus == null) {
            return null;
        }

        // The camera anchor supplies the sideways (x) offset of the target;
        // the reticle, or the align point, supplies y and z.
        Vector3f cameraPosition = cameraAnchor.getTranslation(new Vector3f());
        Vector3f alignPosition = align.getTranslation(new Vector3f());
        Vector3f focusPosition = focus.getTranslation(new Vector3f());

        Vector3f forward = new Vector3f(focusPosition).sub(alignPosition);
        if (!finite(forward) || forward.lengthSquared() <= MIN_AXIS_LENGTH_SQUARED) {
            return null;
        }
        forward.normalize();

        Matrix4f rollSource = reticle == null ? align : reticle;
        Vector3f up = rollSource.transformDirection(new Vector3f(0.0F, 0.0F, 1.0F));
        // The fallbacks are world Z, then world Y. If forward lies along world Z, the first
        // fallback collapses to zero and world Y is used.
        if (!orthogonalize(up, forward)) {
            up.set(0.0F, 0.0F, 1.0F);
            if (!orthogonalize(up, forward)) {
                up.set(0.0F, 1.0F, 0.0F);
                if (!orthogonalize(up, forward)) {
                    return null;
                }
            }
        }

        // Rebuilding up as forward × left keeps the three columns orthonormal despite rounding.
        Vector3f left = new Vector3f(up).cross(forward).normalize();
        up.set(forward).cross(left).normalize();

        Matrix3f basis = new Matrix3f();
        basis.setColumn(0, forward);
        basis.setColumn(1, left);
        basis.setColumn(2, up);

        Quaternionf rotation = basis.getNormalizedRotation(new Quaternionf());
        Vector3f screenMarker = reticle == null ? alignPosition : reticle.getTranslation(new Vector3f());
        Vector3f position = new Vector3f(cameraPosition.x, screenMarker.y, screenMarker.z);
        return new Matrix4f().translationRotate(position, rotation);
    }

    private static boolean orthogonalize(Vector3f candidate, Vector3f forward) {
        if (!finite(candidate)) {
            return false;
        }
        // Removes the part along the unit forward axis. For example, (0, 0.6, 0.8) against (0, 0,
        // 1) leaves (0, 0.6, 0), which normalizes to (0, 1, 0).
        candidate.sub(new Vector3f(forward).mul(candidate.dot(forward)));
        if (candidate.lengthSquared() <= MIN_AXIS_LENGTH_SQUARED) {
            return false;
        }
        candidate.normalize();
        return true;
    }

    private static boolean finite(Vector3f value) {
        return Float.isFinite(value.x) && Float.isFinite(value.y) && Float.isFinite(value.z);
    }
}
