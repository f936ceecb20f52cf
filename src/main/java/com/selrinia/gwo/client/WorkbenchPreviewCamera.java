/*
 * Frames a gun preview on a workbench screen by rewriting the current pose matrix so the model is
 * centered, scaled to fit the panel and turned by the given yaw, pitch and zoom. begin records the
 * outer screen transform and view settings, and apply must follow it once the render context's
 * pose stack holds the model transform. apply measures posed vertex bounds of the gun and its
 * module instances, skipping hidden bones, only when the render object differs by reference from
 * the cached one. The center and diameter stay cached until reset clears that reference.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class WorkbenchPreviewCamera {
    /**
     * Compared by reference in apply; null forces the next apply to measure again.
     */
    private Object object;
    /**
     * Screen transform from begin; apply inverts it to separate the model transform stacked on top
     * of it.
     */
    private final Matrix4f outer = new Matrix4f();
    /**
     * Defaults used until a measurement yields finite bounds.
     */
    private Vector3f center = new Vector3f();
    private float diameter = 1.0f;
    private float yaw, pitch, zoom;
    private int width, height;

    void reset() {
        object = null;
    }

    void begin(PoseStack pose, int width, int height, float yaw, float pitch, float zoom) {
        outer.set(pose.last().pose());
        this.width = width;
        this.height = height;
        this.yaw = yaw;
        this.pitch = pitch;
        this.zoom = zoom;
    }

    void apply(GunRenderContext context) {
        // outer⁻¹ times the current pose gives the transform added above the screen transform;
        // bounds are measured in this space so the later centering translate lines up.
        Matrix4f model = new Matrix4f(outer).invert().mul(context.poseStack().last().pose());
        if (object != context.renderObject()) {
            Bounds bounds = new Bounds();
            collect(context, context.model(), model, context.poseSampler(), context.poseSampler()::global, name -> false, bounds);
            ModuleRenderPlan plan = context.moduleRenderPlan();
            Function<String, Matrix4f> root = ModulePoseResolver.moduleRootRenderResolver(context, true);
            for (ModuleRenderInstance instance : plan.instances()) {
                ModuleRenderPlan.ResolvedNodePose resolved = plan.resolveNodePose(instance.unit().nodeId(), root);
                // Modules whose node cannot be resolved, or that have no model, add nothing to the
                // bounds.
                if (resolved == null || instance.model() == null) continue;
                ModuleBonePose pose = ModulePoseResolver.moduleAnimationPose(instance.unit(), instance.module(), instance.model(), resolved.matrix(), context, true);
                JmeBonePoseSampler sampler = pose == null ? null : pose.sampler();
                // Without an animation pose, each node uses its static global transform, or
                // identity when the model has no such node.
                Function<String, Matrix4f> globals = pose == null
                        ? name -> instance.model().nodeInfo(name) == null ? new Matrix4f() : instance.model().nodeInfo(name).globalTransform()
                        : pose::global;
                // Reticle mesh bones and lens-hide bones are excluded, so they cannot widen the
                // framing.
                collect(context, instance.model(), new Matrix4f(model).mul(resolved.matrix()), sampler, globals,
                        name -> instance.visualState().reticleMeshBone(name, instance.model()) || instance.visualState().sightLensHideBone(name), bounds);
            }
            // If nothing finite was collected, object is left unchanged, so the old center and
            // diameter stay and the next call measures again.
            if (bounds.valid()) {
                center = new Vector3f(bounds.min).add(bounds.max).mul(0.5f);
                // Box diagonal; the floor keeps fitScale from dividing by zero.
                diameter = Math.max(0.0001f, bounds.min.distance(bounds.max));
                object = context.renderObject();
            }
        }
        float scale = fitScale(width, height, diameter) * zoom;
        // Read right to left on a vertex: model transform, shift the center to the origin, yaw
        // with a 180 degree offset, pitch, then a uniform scale with Y flipped.
        Matrix4f view = new Matrix4f(outer)
                .scale(scale, -scale, scale)
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(180.0f + yaw))
                .translate(-center.x, -center.y, -center.z)
                .mul(model);
        PoseStack.Pose pose = context.poseStack().last();
        pose.pose().set(view);
        view.normal(pose.normal());
        // Under a uniform scale s the inverse-transpose normal matrix carries a 1/s factor;
        // multiplying by the X scale cancels it.
        pose.normal().scale(view.getScale(new Vector3f()).x);
    }

    static float fitScale(int width, int height, float diameter) {
        // Example: a 400x300 panel and diameter 2 give 0.70*300/2 = 105, so the diagonal spans 210
        // pixels, 70% of the shorter side; Math.max(1, …) guards a zero-sized panel.
        return 0.70f * Math.max(1, Math.min(width, height)) / Math.max(0.0001f, diameter);
    }

    private static void collect(GunRenderContext context, GltfModelCache.BakedGltfModel model, Matrix4f transform,
                                JmeBonePoseSampler sampler, Function<String, Matrix4f> globals,
                                Predicate<String> extraHidden, Bounds bounds) {
        // With no sampler, a pose at time 0 is sampled so the visibility rules still have bone
        // data.
        if (sampler == null) sampler = JmeBonePoseSampler.create(model, new AnimationPose(model, null, 0.0f));
        GunDefinition.AnimationVisibility rules = context.definition().animationVisibility();
        var visibility = new GunBoneVisibilityPolicy.VisibilityContext(rules, context.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(context.moduleSnapshot()), context.slotVisibilityState(), model, null,
                GunBoneVisibilityPolicy.renderAmmo(context.stack()), context.pose(), sampler, new HashMap<>(), false);
        Predicate<String> hidden = name -> extraHidden.test(name) || GunBoneVisibilityPolicy.hiddenBone(name, visibility);
        // Each segment follows one bone; the return keeps node meshes from being counted as well.
        if (model.boneMeshModel() != null) {
            for (BoneMeshModel.Segment segment : model.boneMeshModel().renderableSegments()) {
                if (hidden.test(segment.boneName()) || hidden.test(segment.meshName())) continue;
                Matrix4f matrix = new Matrix4f(transform).mul(globals.apply(segment.boneName()));
                for (BoneVertex vertex : segment.vertices()) {
                    bounds.add(matrix.transformPosition(new Vector3f(vertex.x(), vertex.y(), vertex.z())));
                }
            }
            return;
        }
        for (GltfModelCache.NodeMesh mesh : model.nodeMeshes()) {
            if (hidden.test(mesh.nodeName())) continue;
            var skin = model.skin(mesh.skinIndex());
            HashMap<Integer, Matrix4f> matrices = new HashMap<>();
            for (GltfModelCache.Triangle triangle : mesh.triangles()) {
                for (GltfModelCache.Vertex v : List.of(triangle.a(), triangle.b(), triangle.c())) {
                    Vector3f position = new Vector3f();
                    float weight = 0.0f;
                    if (skin != null) {
                        // Blend the vertex over its visible joints; hidden joints contribute nothing.
                        for (int i = 0; i < 4; i++) {
                            int joint = v.joints()[i];
                            float w = v.weights()[i];
                            // Zero weights, out-of-range joint indices and hidden joints are
                            // skipped.
                            if (w <= 0.0f || joint < 0 || joint >= skin.joints().size() || hidden.test(skin.joints().get(joint))) continue;
                            // Joint global times inverse bind matrix, built once per joint for
                            // this mesh.
                            Matrix4f matrix = matrices.computeIfAbsent(joint, j -> new Matrix4f(globals.apply(skin.joints().get(j)))
                                    .mul(skin.inverseBindMatrices().get(j)));
                            position.fma(w, matrix.transformPosition(new Vector3f(v.localPosition())));
                            weight += w;
                        }
                    }
                    // A skinned vertex whose weight all fell on skipped joints is dropped;
                    // otherwise the sum is normalized, e.g. visible weights 0.6 and 0.2 are
                    // divided by 0.8, and unskinned vertices use their stored position.
                    if (skin != null && weight == 0.0f) continue;
                    if (weight > 0.0f) position.div(weight);
                    else position.set(v.position());
                    bounds.add(transform.transformPosition(position));
                }
            }
        }
    }

    private static final class Bounds {
        final Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        final Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        /**
         * Non-finite points are ignored so one NaN cannot poison the box.
         */
        void add(Vector3f p) { if (!p.isFinite()) return; min.min(p); max.max(p); }
        /**
         * Stays infinite, so invalid, when no point was added.
         */
        boolean valid() { return min.isFinite() && max.isFinite(); }
    }
}
