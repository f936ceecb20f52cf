/*
 * Builds a per-joint float buffer of skinning and normal matrices for a glTF skin, and rewrites it
 * only when something that affects it has changed. update looks up each listed joint's global pose
 * by joint name and compares it with a cached copy, and it also checks the root transform and the
 * calling instance. If any of these differ, update rebuilds every joint's entry and increments
 * generation, so readers can tell that the buffer contents are new.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.GltfModelCache;

import java.nio.FloatBuffer;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;

final class WeightedPosePalette {
  private static final Matrix4f IDENTITY = new Matrix4f();
  final GltfModelCache.Skin skin;
  final int[] joints;
  final FloatBuffer data;
  private final Matrix4f[] globals;
  private final Matrix4f transform = new Matrix4f();
  private final Matrix4f normal = new Matrix4f();
  private Object owner;
  private final Matrix4f root = new Matrix4f();
  long generation;

  WeightedPosePalette(GltfModelCache.Skin skin, int[] joints) {
    this.skin = skin;
    this.joints = joints;
    // Per joint: 16 floats skinning matrix followed by 16 floats normal matrix.
    data = BufferUtils.createFloatBuffer(joints.length * 32);
    globals = new Matrix4f[joints.length];
    for (var t = 0; t < joints.length; t++) globals[t] = new Matrix4f();
  }

  boolean update(Object instance, Function<String, Matrix4f> pose) {
    return update(instance, pose, null);
  }

  boolean update(Object instance, Function<String, Matrix4f> pose, Matrix4f bakedRoot) {
    // A generation of zero means the buffer has never been written, so the first call always
    // builds it; a different instance also forces a rebuild, even when every matrix matches.
    var dirty = generation == 0L || owner != instance;
    if (!root.equals(bakedRoot == null ? IDENTITY : bakedRoot)) {
      if (bakedRoot == null) root.identity();
      else root.set(bakedRoot);
      dirty = true;
    }
    for (var t = 0; t < joints.length; t++) {
      var next = pose.apply(skin.joints().get(joints[t]));
      if (!globals[t].equals(next)) {
        globals[t].set(next);
        dirty = true;
      }
    }
    if (!dirty) return false;
    owner = instance;
    data.clear();
    for (var t = 0; t < joints.length; t++) {
      // Skinning matrix is root * joint global * inverse bind, so with an identity root a joint
      // sitting exactly at its bind pose yields identity.
      transform.set(root).mul(globals[t]).mul(skin.inverseBindMatrices().get(joints[t]));
      normal.identity();
      // Singular transforms keep an identity normal matrix.
      if (Math.abs(transform.determinant()) > 1.0e-12F) normal.set(transform).invert().transpose();
      // Joint t occupies floats t*32 to t*32+31; joint 2, for example, starts at 64, with its
      // normal matrix at 80. These absolute gets leave the buffer position at zero.
      transform.get(t * 32, data);
      normal.get((t * 32) + 16, data);
    }
    generation++;
    return true;
  }
}
