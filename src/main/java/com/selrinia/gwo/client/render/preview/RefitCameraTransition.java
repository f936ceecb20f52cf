/*
 * Eases a camera transform from one position, rotation and zoom to another over a given number of
 * milliseconds, using smoothstep easing. target first folds the current in-flight state into the
 * start values, so retargeting mid-move continues from where the camera is instead of jumping.
 * sample returns translation * rotation * uniform scale for a nanosecond timestamp.
 */
package com.selrinia.gwo.client.render.preview;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RefitCameraTransition {
  private final Vector3f fromPosition = new Vector3f();
  private final Vector3f toPosition = new Vector3f();
  private final Quaternionf fromRotation = new Quaternionf();
  private final Quaternionf toRotation = new Quaternionf();
  private float fromZoom = 1f;
  private float toZoom = 1f;
  private long start;
  private long duration;

  public void target(
      Vector3f position, Quaternionf rotation, float zoom, long now, int milliseconds) {
    var t = progress(now);
    fromPosition.lerp(toPosition, t);
    fromRotation.slerp(toRotation, t).normalize();
    fromZoom += (toZoom - fromZoom) * t;
    toPosition.set(position);
    toRotation.set(rotation).normalize();
    toZoom = zoom;
    start = now;
    // Converted to nanoseconds to match the now values; 250 ms becomes 250,000,000.
    duration = milliseconds * 1_000_000L;
  }

  public Matrix4f sample(long now) {
    var t = progress(now);
    return new Matrix4f()
        .translation(new Vector3f(fromPosition).lerp(toPosition, t))
        .rotate(new Quaternionf(fromRotation).slerp(toRotation, t))
        .scale(fromZoom + ((toZoom - fromZoom) * t));
  }

  // Smoothstep-eased progress in [0, 1].
  private float progress(long now) {
    var t =
        duration <= 0L
            ? 1f
            : Math.clamp((float) ((double) (now - start) / duration), 0f, 1f);
    // Smoothstep: t = 0.25 gives 0.0625 * 2.5 = 0.15625. A zero or negative duration jumps
    // straight to the target.
    return t * t * (3f - (2f * t));
  }
}
