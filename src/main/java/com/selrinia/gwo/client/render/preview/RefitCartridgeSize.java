/*
 * Scoped, thread-local collector that measures the scale of a gun pose and of a cartridge marker
 * relative to a canvas matrix during rendering. Constructing an instance makes it the active one
 * and remembers the previous one; close restores that previous instance, so instances nest and
 * must be closed in reverse order. While an instance is active, the static gun and cartridge hooks
 * record measurements into it. scale prefers the cartridge measurement and falls back to the
 * gun's.
 */
package com.selrinia.gwo.client.render.preview;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class RefitCartridgeSize implements AutoCloseable {
  private static final ThreadLocal<RefitCartridgeSize> ACTIVE = new ThreadLocal<>();
  private final RefitCartridgeSize previous;
  private final Matrix4f canvasInverse;
  private Vector3f gunScale;
  private Vector3f receiverPosition;
  private Vector3f cartridgeScale;

  public RefitCartridgeSize(Matrix4f canvas) {
    canvasInverse = new Matrix4f(canvas).invert();
    previous = ACTIVE.get();
    ACTIVE.set(this);
  }

  public static boolean needsCartridge() {
    var active = ACTIVE.get();
    return active != null && active.cartridgeScale == null;
  }

  public static void gun(Matrix4f pose) {
    var active = ACTIVE.get();
    if (active != null) {
      // An identity marker measures the pose alone; each call overwrites the previous gun values.
      active.gunScale = measure(active.canvasInverse, pose, new Matrix4f());
      active.receiverPosition =
          new Matrix4f(active.canvasInverse).mul(pose).getTranslation(new Vector3f());
    }
  }

  public Vector3f receiverPosition() {
    return receiverPosition == null ? null : new Vector3f(receiverPosition);
  }

  public static boolean cartridge(Matrix4f pose, Matrix4f marker) {
    var active = ACTIVE.get();
    if (active == null || marker == null) return false;
    // Only the first valid cartridge measurement is kept; a null result leaves the slot open for a
    // later call.
    if (active.cartridgeScale == null) {
      active.cartridgeScale = measure(active.canvasInverse, pose, marker);
    }
    return active.cartridgeScale != null;
  }

  public Vector3f scale() {
    var resolved = cartridgeScale == null ? gunScale : cartridgeScale;
    return resolved == null ? null : new Vector3f(resolved);
  }

  static Vector3f measure(Matrix4f canvasInverse, Matrix4f pose, Matrix4f marker) {
    // A non-finite scale, or any axis at or below 1e-6, yields null so callers fall back instead
    // of using a degenerate size.
    var scale = new Matrix4f(canvasInverse).mul(pose).mul(marker).getScale(new Vector3f());
    return scale.isFinite() && scale.x > 1.0e-6F && scale.y > 1.0e-6F && scale.z > 1.0e-6F
        ? scale
        : null;
  }

  @Override
  public void close() {
    if (previous == null) ACTIVE.remove();
    else ACTIVE.set(previous);
  }
}
