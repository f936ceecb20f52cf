/*
 * Finds the laser direction in the emitter's local space that meets the zero point. The zero point
 * lies the given distance along the reference marker's axis, divided by the model scale. For
 * example, 25 at scale 0.5 is 50 model units. That point is mapped through the inverse emitter
 * matrix and normalized.
 */
package com.selrinia.gwo.client.render.fx;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class LaserZeroing {
  private LaserZeroing() {}

  static Vector3f direction(Matrix4f emitter, Matrix4f reference, Vector3f forward,
                            Vector3f referenceForward, float distance, float modelScale) {
    Vector3f original = new Vector3f(forward);
    if (emitter == null || reference == null || !Float.isFinite(distance)
        || distance <= 0 || !Float.isFinite(modelScale) || modelScale <= 0)
      return original;
    float denominator = emitter.determinant();
    // A near-zero determinant means the emitter matrix cannot be inverted.
    if (!Float.isFinite(denominator) || Math.abs(denominator) < 1.0e-8F) return original;
    Vector3f axis = reference.transformDirection(new Vector3f(referenceForward));
    if (!Float.isFinite(axis.lengthSquared()) || axis.lengthSquared() < 1.0e-8F)
      return original;
    Vector3f target = reference.getTranslation(new Vector3f())
        .fma(distance / modelScale, axis.normalize());
    Vector3f local = new Matrix4f(emitter).invert().transformPosition(target);
    // Points at the emitter or behind it along forward fall back to the plain axis.
    return Float.isFinite(local.lengthSquared()) && local.lengthSquared() >= 1.0e-8F
        && !(local.dot(forward) <= 0) ? local.normalize() : original;
  }
}
