/*
 * Applies the gun's canted-aim rotation and offset to the pose stack, scaled by the current cant
 * progress from RuntimeGunState. Both are authored in view space, so each is mapped into the
 * pose's local frame through the stack's current rotation before being applied. Nothing happens
 * when settings are missing or disabled, or when progress is within 1.0E-5 of zero.
 */
package com.selrinia.gwo.client.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.content.GunDefinition;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Applies the canted-aim rotation about the model pivot and its view-space offset. */
public final class CantedAimViewTransform {
  private CantedAimViewTransform() {}

  public static void apply(
      PoseStack poseStack,
      GunDefinition definition,
      float partialTick,
      boolean opticAiming,
      Vector3f modelPivot) {
    if (poseStack == null || definition == null) return;
    GunDefinition.CantedAimSettings settings = definition.cantedAim();
    if (settings == null || !settings.enabled()) return;
    float amount = RuntimeGunState.cantedAimPoseProgress(partialTick);
    if (Math.abs(amount) <= 1.0E-5F) return;
    float[] rotation = settings.rotation();
    // Config axes are remapped to view axes: index 2 drives X, negated index 1 drives Y, and
    // negated index 0 drives Z, all in degrees scaled by progress.
    Quaternionf viewRotation = new Quaternionf().rotationXYZ(
        (float) Math.toRadians(component(rotation, 2) * amount),
        (float) Math.toRadians(-component(rotation, 1) * amount),
        (float) Math.toRadians(-component(rotation, 0) * amount));
    Quaternionf basis = poseStack
        .last()
        .pose()
        .getUnnormalizedRotation(new Quaternionf())
        .normalize();
    // Computes basis⁻¹ · view · basis, which expresses the view-space rotation in the pose's local
    // frame.
    Quaternionf localDelta = new Quaternionf(basis)
        .conjugate()
        .mul(viewRotation)
        .mul(basis)
        .normalize();
    Vector3f pivot = modelPivot == null ? new Vector3f() : new Vector3f(modelPivot);
    // Translating to the pivot, rotating, then translating back makes the rotation turn around the
    // model pivot instead of the origin.
    poseStack.translate(pivot.x, pivot.y, pivot.z);
    poseStack.mulPose(localDelta);
    poseStack.translate(-pivot.x, -pivot.y, -pivot.z);

    float[] translation = settings.translation();
    Vector3f viewOffset = new Vector3f(
        -component(translation, 1) * amount,
        component(translation, 2) * amount,
        -component(translation, 0) * amount);
    if (viewOffset.lengthSquared() > 1.0E-10F) {
      // conjugate() mutates basis in place, which is harmless because basis is not used again.
      basis.conjugate().transform(viewOffset);
      poseStack.translate(viewOffset.x, viewOffset.y, viewOffset.z);
    }
  }

  /**
   * A missing array or a short array reads as 0 for that axis.
   */
  private static float component(float[] values, int index) {
    return values != null && index >= 0 && index < values.length ? values[index] : 0.0F;
  }
}
