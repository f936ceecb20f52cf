/*
 * Keeps ground-dropped guns from sinking below their bob height by lifting them before rendering.
 * A caller pushes a Scope holding the inverse of its current pose and the bob height, which forms
 * a per-thread stack that each Scope's close pops. While a scope is open, apply works out the
 * transform from that parent pose to the model, finds the lowest visible vertex of the gun and its
 * modules in that space, and translates the pose stack upward by the needed amount. Each render
 * object's lift is computed once and kept in a weak map until clear empties it.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunRenderObject;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Lifts ground-dropped gun models so that their lowest visible geometry stays a small clearance
 * above the bob height of the pushed scope. The lift is cached per render object.
 */
public final class GroundWeaponPlacement {
    /**
     * Height, in the pushed parent's space, that the lowest vertex must keep above the bob height.
     */
    private static final float MIN_CLEARANCE = 0.02F;

    /**
     * Innermost open scope for this thread; nested scopes link back through Scope.previous.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * Weak keys let an entry go once its render object is no longer referenced elsewhere.
     */
    private static final Map<GunRenderObject, Float> CLEARANCE = new WeakHashMap<>();

    private GroundWeaponPlacement() {
    }

    /**
     * The parent matrix is copied before inverting, so later pushes and pops on the pose stack do
     * not change it.
     */
    public static Scope push(PoseStack poseStack, float bob) {
        Scope scope = new Scope(CURRENT.get(), new Matrix4f(poseStack.last().pose()).invert(), bob);
        CURRENT.set(scope);
        return scope;
    }

    public static void clear() {
        CLEARANCE.clear();
    }

    /**
     * Does nothing outside a scope or for any display context other than GROUND.
     */
    static void apply(GunRenderContext context) {
        Scope scope = CURRENT.get();
        if (scope == null || context.displayContext() != ItemDisplayContext.GROUND) {
            return;
        }
        // Maps model space into the pushed parent's space, the space where the bob height and
        // clearance are measured.
        Matrix4f local = new Matrix4f(scope.parentInverse).mul(context.poseStack().last().pose());
        // localLift inverts this matrix, so non-finite or near-singular transforms are skipped.
        if (!local.isFinite() || Math.abs(local.determinant()) < 1.0e-12F) {
            return;
        }
        // The first result is cached even when it is zero, so later frames reuse it whatever the
        // current pose is.
        float lift = CLEARANCE.computeIfAbsent(context.renderObject(), ignore ->
                requiredLift(minimum(context, local), scope.bob)).floatValue();
        if (lift <= 0.0F) {
            return;
        }
        // The lift is upward in parent space; it is turned into a model-space offset so that
        // translating the pose stack moves the model straight up.
        Vector3f delta = localLift(local, lift);
        context.poseStack().translate(delta.x, delta.y, delta.z);
    }

    /**
     * Example: minimum 0.05, bob 0.1 gives 0.02 - (0.05 - 0.1) = 0.07; minimum 0.2 gives a
     * negative value, clamped to 0. An infinite minimum, meaning no visible geometry, gives 0.
     */
    static float requiredLift(float minimum, float bob) {
        return Float.isFinite(minimum) ? Math.max(0.0F, MIN_CLEARANCE - (minimum - bob)) : 0.0F;
    }

    /**
     * transformDirection ignores the translation part, so only rotation and scale affect the
     * offset.
     */
    static Vector3f localLift(Matrix4f transformFromModel, float worldLift) {
        return new Matrix4f(transformFromModel).invert()
                .transformDirection(new Vector3f(0.0F, worldLift, 0.0F));
    }

    /**
     * Takes the lowest point across the gun's own visible bones and every module whose node pose
     * resolves.
     */
    private static float minimum(GunRenderContext context, Matrix4f modelToPropagation) {
        GunBoneVisibilityPolicy.VisibilityContext rootVisibility = visibility(context, context.model());
        float lowest = minimum(context.model(), modelToPropagation, context.poseSampler()::global,
                bone -> !GunBoneVisibilityPolicy.hiddenBone(bone, rootVisibility));
        ModuleRenderPlan plan = context.moduleRenderPlan();
        for (int i = 0; i < plan.instances().size(); i++) {
            ModuleRenderInstance instance = plan.instances().get(i);
            Matrix4f parent = plan.resolveNodePoseMatrix(i, context.poseSampler()::global);
            if (parent == null) {
                continue;
            }
            GunBoneVisibilityPolicy.VisibilityContext moduleVisibility =
                    visibility(context, instance.model());
            // Module vertices pass through the module's node pose before the shared
            // model-to-parent transform.
            lowest = Math.min(lowest, minimum(instance.model(),
                    new Matrix4f(modelToPropagation).mul(parent),
                    instance.compiledModel()::nodeGlobal,
                    bone -> GunModuleRenderer.moduleBoneVisible(instance.unit(), instance.module(),
                            instance.visualState(), context, bone, moduleVisibility, false)));
        }
        return lowest;
    }

    private static GunBoneVisibilityPolicy.VisibilityContext visibility(
            GunRenderContext context, GltfModelCache.BakedGltfModel model) {
        // Only the root model uses the live animated sampler; a module model is sampled in its
        // bind pose.
        JmeBonePoseSampler sampler = model == context.model()
                ? context.poseSampler()
                : JmeBonePoseSampler.create(model, AnimationPose.bindPose(model));
        return new GunBoneVisibilityPolicy.VisibilityContext(
                context.definition().animationVisibility(),
                context.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(context.moduleSnapshot()),
                context.slotVisibilityState(), model, null,
                Integer.MAX_VALUE,
                context.pose(), sampler, new HashMap<>(), false);
    }

    /**
     * Returns positive infinity when the model has no bone mesh or no visible, posed, finite
     * vertex.
     */
    private static float minimum(GltfModelCache.BakedGltfModel model, Matrix4f transform,
                                 Function<String, Matrix4f> boneGlobal,
                                 Predicate<String> boneVisible) {
        if (model == null || model.boneMeshModel() == null) {
            return Float.POSITIVE_INFINITY;
        }
        float lowest = Float.POSITIVE_INFINITY;
        Vector3f point = new Vector3f();
        // Reads only each vertex's y after transformation, so the result is the lowest height in
        // the target space.
        for (BoneMeshModel.Segment segment : model.boneMeshModel().renderableSegments()) {
            if (!boneVisible.test(segment.boneName())) {
                continue;
            }
            Matrix4f bone = boneGlobal.apply(segment.boneName());
            if (bone == null) {
                continue;
            }
            Matrix4f worldFromBone = new Matrix4f(transform).mul(bone);
            for (BoneVertex vertex : segment.vertices()) {
                point.set(vertex.x(), vertex.y(), vertex.z());
                worldFromBone.transformPosition(point);
                if (point.isFinite()) {
                    lowest = Math.min(lowest, point.y);
                }
            }
        }
        return lowest;
    }

    /**
     * Closing restores the enclosing scope, so scopes must be closed in reverse order of pushing.
     */
    public static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final Matrix4f parentInverse;
        private final float bob;

        private Scope(Scope previous, Matrix4f parentInverse, float bob) {
            this.previous = previous;
            this.parentInverse = parentInverse;
            this.bob = bob;
        }

        @Override
        public void close() {
            // Removing rather than setting null clears the thread-local entry once the outermost
            // scope closes.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
