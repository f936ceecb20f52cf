/*
 * Steers a refit preview camera toward the selected attachment slot by rewriting the pose stack on
 * each gun render. begin captures the outer pose and its inverse along with the slot and unit
 * list. apply expresses the current pose relative to that outer pose and re-resolves a target
 * whenever the slot, render object or unit list changes. It then inserts the eased camera
 * transform between the outer pose and the model. resolve chooses a preset and an anchor node and
 * finds the anchor's marker in the render graph, and target turns that marker into a position,
 * rotation and zoom.
 */
package com.selrinia.gwo.client.render.preview;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.content.RefitCameraSettings;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;
import java.util.Locale;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RefitPreviewCamera {
  private static final Matrix4f IDENTITY = new Matrix4f();
  private final RefitCameraTransition transition = new RefitCameraTransition();
  private final Matrix4f outer = new Matrix4f();
  private final Matrix4f outerInverse = new Matrix4f();
  private List<ModuleTree.Unit> units = List.of();
  private String slot = "";
  private String resolvedSlot;
  private Object resolvedObject;
  private List<ModuleTree.Unit> resolvedUnits;

  public void begin(PoseStack poseStack, String selectedSlot, List<ModuleTree.Unit> previewUnits) {
    outer.set(poseStack.last().pose());
    outer.invert(outerInverse);
    slot = selectedSlot.toLowerCase(Locale.ROOT);
    units = previewUnits;
  }

  public void apply(GunRenderContext context) {
    var pose = context.poseStack();
    // The model is outer inverse * current pose, meaning only the transform accumulated since
    // begin.
    var model = new Matrix4f(outerInverse).mul(pose.last().pose());
    var now = System.nanoTime();
    // Units are compared by reference, so a new list with identical contents still triggers a
    // re-resolve.
    if (!slot.equals(resolvedSlot)
        || resolvedObject != context.renderObject()
        || resolvedUnits != units) {
      resolve(context, model, now);
      resolvedSlot = slot;
      resolvedObject = context.renderObject();
      resolvedUnits = units;
    }
    var camera = transition.sample(now);
    // An identity camera leaves the pose untouched; for example, a blank slot resolves to a zero
    // position, identity rotation and zoom 1.
    if (camera.equals(IDENTITY, 1.0E-6F)) return;
    var result = new Matrix4f(outer).mul(camera).mul(model);
    // Delta is the camera transform expressed around the outer pose. Its inverse-transpose normal
    // matrix shrinks by 1/zoom under a uniform zoom, and multiplying by the x scale cancels that.
    var delta = new Matrix4f(outer).mul(camera).mul(outerInverse);
    pose.last()
        .normal()
        .mulLocal(delta.normal(new Matrix3f()).scale(camera.getScale(new Vector3f()).x));
    pose.last().pose().set(result);
  }

  private void resolve(GunRenderContext context, Matrix4f model, long now) {
    var display = context.definition().modifyScreenTransform();
    var settings = display == null ? RefitCameraSettings.DEFAULT : display.previewCamera();
    // The ammo slot is framed around the magazine.
    var anchorSlot = "ammo".equals(slot) ? "magazine" : slot;
    var selected =
        units.stream().filter(unit -> anchorSlot.equals(unit.slotName())).findFirst().orElse(null);
    var moduleId = selected == null ? "" : selected.moduleId();
    // moduleId is empty when no previewed unit fills the anchor slot.
    var preset = settings.resolve(context.definition().creativeCategory(), slot, moduleId);
    var anchor = preset.anchorNode();
    // Anchor fallback order: the preset's anchor, then the selected unit's own anchor, then its
    // module definition, then the one anchor shared by the slot's modules.
    if (anchor.isBlank() && selected != null && selected.anchorNode() != null)
      anchor = selected.anchorNode();
    if (anchor.isBlank() && selected != null && context.definition().moduleTree() != null) {
      var module = context.definition().moduleTree().modules().get(selected.moduleId());
      if (module != null && module.anchorNode() != null) anchor = module.anchorNode();
    }
    if (anchor.isBlank() && context.definition().moduleTree() != null) {
      var anchors =
          context.definition().moduleTree().modules().values().stream()
              .filter(candidate -> anchorSlot.equals(candidate.slot()))
              .map(candidate -> candidate.anchorNode())
              .filter(value -> value != null && !value.isBlank())
              .distinct()
              .sorted()
              .toList();
      // Zero or several distinct anchors leave it blank; modules anchored at "a" and "b" give no
      // anchor.
      anchor = anchors.size() == 1 ? anchors.getFirst() : "";
    }
    // When the preset names an anchor and a unit is selected, the lookup goes module-first using
    // the unit's node id; otherwise it searches by anchor under the unit's parent.
    var marker =
        slot.isBlank()
            ? null
            : !preset.anchorNode().isBlank() && selected != null
                ? RenderGraphMarkerResolver.resolveModuleFirst(
                    context.firstPersonGunContext(),
                    context.poseSampler(),
                    anchor,
                    selected.nodeId(),
                    true)
                : RenderGraphMarkerResolver.resolve(
                    context.firstPersonGunContext(),
                    context.poseSampler(),
                    anchor,
                    selected == null ? null : selected.parentId(),
                    true);
    var target = target(model, marker == null ? null : marker.matrix(), preset);
    transition.target(
        target.position(), target.rotation(), target.zoom(), now, settings.transitionMs());
  }

  static CameraTarget target(
      Matrix4f model, Matrix4f marker, RefitCameraSettings.Preset preset) {
    if (marker == null)
      return new CameraTarget(new Vector3f(), new Quaternionf(), 1f);
    // The marker expressed in preview space.
    var anchorInPreview = new Matrix4f(model).mul(marker);
    var center = anchorInPreview.getTranslation(new Vector3f());
    var rotation =
        new Quaternionf()
            .rotationXYZ(
                (float) Math.toRadians(preset.pitch()),
                (float) Math.toRadians(preset.yaw()),
                (float) Math.toRadians(preset.roll()));
    // Multiplying by the conjugate of the anchor's orientation cancels the node's own rotation.
    if (preset.followNodeRotation())
      rotation.mul(anchorInPreview.getUnnormalizedRotation(new Quaternionf()).normalize().conjugate());
    // Placing -zoom * center, rotated, means the camera's T(p) R S(zoom) maps the anchor centre to
    // exactly the offset: p + R(zoom * c) = offset.
    var position =
        rotation
            .transform(center.mul(-preset.zoom()))
            .add(preset.offsetX(), preset.offsetY(), preset.offsetZ());
    return new CameraTarget(position, rotation, preset.zoom());
  }

  record CameraTarget(Vector3f position, Quaternionf rotation, float zoom) {}
}
