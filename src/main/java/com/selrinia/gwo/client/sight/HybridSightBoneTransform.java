/*
 * Returns a new matrix that applies the ancestor transform and then rotates the result about the
 * pivot's frame, computed as pivot × rotation × pivot⁻¹ × ancestor.
 */
package com.selrinia.gwo.client.sight;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class HybridSightBoneTransform {
    private HybridSightBoneTransform() {
    }

    public static Matrix4f rotateAroundPivot(
            Matrix4f pivotMatrix,
            Matrix4f ancestorTransform,
            String axis,
            float radians
    ) {
        // When the rotation is skipped, the method still returns a fresh copy, or the identity
        // when no ancestor is given, so callers may modify the result.
        if (pivotMatrix == null || ancestorTransform == null || Math.abs(radians) <= 1.0E-6F) {
            return ancestorTransform == null ? new Matrix4f() : new Matrix4f(ancestorTransform);
        }
        // Axis names are "+x", "-x", "+y", "-y", "+z" and "-z"; a null or unknown name rotates
        // positively about X.
        Quaternionf rotation = switch (axis == null ? "+x" : axis) {
            case "-x" -> new Quaternionf().rotationX(-radians);
            case "+y" -> new Quaternionf().rotationY(radians);
            case "-y" -> new Quaternionf().rotationY(-radians);
            case "+z" -> new Quaternionf().rotationZ(radians);
            case "-z" -> new Quaternionf().rotationZ(-radians);
            default -> new Quaternionf().rotationX(radians);
        };
        Matrix4f inversePivot = new Matrix4f(pivotMatrix);
        // a singular pivot cannot be inverted; leave the transform unrotated
        if (Math.abs(inversePivot.determinant()) <= 1.0E-8F) {
            return new Matrix4f(ancestorTransform);
        }
        inversePivot.invert();
        return new Matrix4f(pivotMatrix)
                .rotate(rotation)
                .mul(inversePivot)
                .mul(ancestorTransform);
    }
}
