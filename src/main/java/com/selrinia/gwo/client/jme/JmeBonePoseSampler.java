/*
 * Wraps one baked glTF model and answers bone matrix queries from a pose source chosen by the
 * factory used. The source is a runtime pose from RuntimeBonePoseCache, a privately baked one, a
 * lazy AnimationPose baked only on demand, or a PersistentPoseRuntime advanced by
 * updatePersistent. Queries go through runtime(), except that a lazy sampler answers names the
 * model knows straight from its AnimationPose. Marker variants apply a 90-degree X rotation to the
 * result. Instances hold mutable pose state and use no locking.
 */
package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.client.runtime.FlattenedBonePose;
import com.selrinia.gwo.client.runtime.PersistentPoseRuntime;
import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.client.runtime.RuntimeBaseSample;
import com.selrinia.gwo.client.runtime.RuntimeBonePose;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;
import com.selrinia.gwo.content.GunDefinition;

import org.joml.Matrix4f;

/**
 * Samples bone matrices of a baked glTF model from a cached, isolated, lazy or
 * persistent runtime pose.
 */
public final class JmeBonePoseSampler {
    

    /**
     * π/2 radians, about 1.5708, which rotateX applies to turn marker bones a quarter turn about
     * their local X axis.
     */
    private static final float MARKER_BONE_X_CORRECTION = (float) Math.toRadians(90.0D);

    private final GltfModelCache.BakedGltfModel model;
    /**
     * Null only for a lazy sampler before its first runtime() call, or after
     * updateIsolated(AnimationPose) resets it.
     */
    private RuntimeBonePose runtimePose;
    /**
     * A non-null value marks lazy mode; the name-based queries check it before they touch the
     * runtime pose.
     */
    private AnimationPose lazyPose;
    /**
     * Set only by createPersistentRuntime; runtimePose then holds that runtime's pose.
     */
    private PersistentPoseRuntime persistentRuntime;

    private JmeBonePoseSampler(GltfModelCache.BakedGltfModel model, AnimationPose pose) {
        this.model = model;
        // Fetched from RuntimeBonePoseCache rather than baked here.
        this.runtimePose = RuntimeBonePoseCache.get(model, pose);
    }

    private JmeBonePoseSampler(GltfModelCache.BakedGltfModel model, RuntimeBonePose runtimePose) {
        this.model = model;
        this.runtimePose = runtimePose;
    }

    private JmeBonePoseSampler(GltfModelCache.BakedGltfModel model, PersistentPoseRuntime runtime) {
        this.model = model;
        this.persistentRuntime = runtime;
        this.runtimePose = runtime.pose();
    }

    private JmeBonePoseSampler(
            GltfModelCache.BakedGltfModel model,
            AnimationPose pose,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet
    ) {
        this.model = model;
        this.runtimePose = RuntimeBonePoseCache.get(model, pose, definition, animationSet);
    }

    private JmeBonePoseSampler(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet
    ) {
        // Chains on with a null base sample, and the next constructor adds a null snapshot.
        this(model, definition, animationSet, null);
    }

    private JmeBonePoseSampler(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet,
            RuntimeBaseSample baseSample
    ) {
        this(model, definition, animationSet, baseSample, null);
    }

    private JmeBonePoseSampler(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet,
            RuntimeBaseSample baseSample,
            RuntimeAnimationSnapshot animationSnapshot
    ) {
        this.model = model;
        this.runtimePose = RuntimeBonePoseCache.getRuntime(model, definition, animationSet, baseSample, animationSnapshot);
    }

    /**
     * Creates a sampler whose runtime pose is baked only when first needed;
     * named bones known to the model are answered from the pose directly.
     */
    public static JmeBonePoseSampler createLazy(GltfModelCache.BakedGltfModel model, AnimationPose pose) {
        return new JmeBonePoseSampler(model, pose, true);
    }

    /**
     * The flag only tells this signature apart from the cached-pose constructor; its value is
     * never read, and runtimePose stays null until runtime() is first called.
     */
    private JmeBonePoseSampler(GltfModelCache.BakedGltfModel model, AnimationPose pose, boolean lazy) {
        this.model = model;
        this.lazyPose = pose;
    }

    private RuntimeBonePose runtime() {
        if (runtimePose == null) {
            // Baked from lazyPose on first need, then reused until updateIsolated(AnimationPose)
            // clears it.
            runtimePose = RuntimeBonePose.bake(model, lazyPose);
        }
        return runtimePose;
    }

    public static JmeBonePoseSampler create(GltfModelCache.BakedGltfModel model, AnimationPose pose) {
        return new JmeBonePoseSampler(model, pose);
    }

    public static JmeBonePoseSampler create(
            GltfModelCache.BakedGltfModel model,
            AnimationPose pose,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet
    ) {
        return new JmeBonePoseSampler(model, pose, definition, animationSet);
    }

    public static JmeBonePoseSampler createRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet
    ) {
        return new JmeBonePoseSampler(model, definition, animationSet);
    }

    public static JmeBonePoseSampler createIsolated(GltfModelCache.BakedGltfModel model, AnimationPose pose) {
        // Bakes directly instead of going through RuntimeBonePoseCache; updateIsolated later
        // changes this pose in place.
        return new JmeBonePoseSampler(model, RuntimeBonePose.bake(model, pose));
    }

    public static JmeBonePoseSampler createPersistentRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet,
            RuntimeBaseSample baseSample,
            RuntimeAnimationSnapshot snapshot
    ) {
        return new JmeBonePoseSampler(
                model,
                new PersistentPoseRuntime(model, definition, animationSet, baseSample, snapshot)
        );
    }

    public static JmeBonePoseSampler createRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet,
            RuntimeBaseSample baseSample
    ) {
        return new JmeBonePoseSampler(model, definition, animationSet, baseSample);
    }

    public static JmeBonePoseSampler createRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet,
            RuntimeBaseSample baseSample,
            RuntimeAnimationSnapshot animationSnapshot
    ) {
        return new JmeBonePoseSampler(model, definition, animationSet, baseSample, animationSnapshot);
    }

    public boolean runtimeBacked() {
        // Checks the model's jME runtime, not the pose source this sampler uses.
        return model != null && model.jmeRuntime() != null;
    }

    public boolean hasBone(String boneName) {
        // In lazy mode a name with node info in the model is answered without baking; other names
        // still force a bake.
        if (lazyPose != null && model.nodeInfo(boneName) != null) {
            return true;
        }
        return runtime().hasBone(boneName);
    }

    /**
     * Posed global matrix of the named bone. Use {@link #bindGlobal(String)} for
     * the rest pose.
     */
    public Matrix4f global(String boneName) {
        if (lazyPose != null && model.nodeInfo(boneName) != null) {
            return lazyPose.global(boneName);
        }
        return runtime().global(boneName);
    }

    /**
     * Index-based queries always go through runtime(), so on a lazy sampler they trigger the bake.
     */
    public Matrix4f global(int boneIndex) {
        return runtime().global(boneIndex);
    }

    /**
     * Bone global with the +90° X marker correction applied.
     */
    public Matrix4f markerGlobal(String boneName) {
        // Example: a bone whose global is the identity comes back as a pure 90° X rotation; a null
        // global stays null.
        return correctMarkerMatrix(global(boneName));
    }

    public Matrix4f markerGlobal(int boneIndex) {
        return correctMarkerMatrix(runtime().global(boneIndex));
    }

    /**
     * For a lazy pose whose animated bone is hidden by the given visibility, returns
     * a copy of the visibility-aware global; otherwise the ordinary global.
     */
    public Matrix4f global(String boneName, AnimationPose.BoneVisibility visibility) {
        if (lazyPose != null && model.nodeInfo(boneName) != null) {
            // The visibility-aware matrix is used only when a real visibility hides this bone on
            // an animated lazy pose; every other case falls back to the plain global.
            if (visibility == null || visibility == AnimationPose.BoneVisibility.NONE
                    || !visibility.hidden(boneName) || !lazyPose.animated()) {
                return global(boneName);
            }
            // Returned as a new Matrix4f, while the plain lazy global is returned as the pose
            // gives it.
            return new Matrix4f(lazyPose.global(boneName, visibility));
        }
        return runtime().global(boneName, visibility);
    }

    public Matrix4f markerGlobal(String boneName, AnimationPose.BoneVisibility visibility) {
        return correctMarkerMatrix(global(boneName, visibility));
    }

    /**
     * Rest-pose global matrix of the named bone.
     */
    public Matrix4f bindGlobal(String boneName) {
        if (lazyPose != null && model.nodeInfo(boneName) != null) {
            return lazyPose.bindGlobal(boneName);
        }
        return runtime().bindGlobal(boneName);
    }

    public Matrix4f bindGlobal(int boneIndex) {
        return runtime().bindGlobal(boneIndex);
    }

    /**
     * Rest-pose global with the +90° X marker correction applied.
     */
    public Matrix4f markerBindGlobal(String boneName) {
        return correctMarkerMatrix(bindGlobal(boneName));
    }

    public RuntimeBoneRenderStatus status(String boneName) {
        return runtime().status(boneName);
    }

    public RuntimeBoneRenderStatus status(int boneIndex) {
        return runtime().status(boneIndex);
    }

    public int boneIndex(String boneName) {
        return runtime().boneIndex(boneName);
    }

    public FlattenedBonePose flattened() {
        return runtime().flattened();
    }


    /**
     * Updates the runtime pose in place and drops any lazy pose.
     */
    public void updateIsolated(
            com.selrinia.gwo.client.animation.AnimationPose pose,
            com.selrinia.gwo.content.GunDefinition definition,
            com.selrinia.gwo.client.animation.GunAnimationCache.AnimationSet animationSet,
            com.selrinia.gwo.client.runtime.RuntimeBaseSample baseSample,
            com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot snapshot
    ) {
        // runtime() first bakes a lazy pose if needed and the update is then applied. Clearing
        // lazyPose afterward sends every later query to the runtime pose.
        runtime().update(pose, definition, animationSet, baseSample, snapshot);
        lazyPose = null;
    }

    public void updateIsolated(com.selrinia.gwo.client.animation.AnimationPose pose) {
        // A lazy sampler only swaps its pose and drops the baked one, deferring the next bake.
        // Otherwise the runtime pose is updated with no definition, animation set, base sample or
        // snapshot.
        if (lazyPose != null) {
            lazyPose = pose;
            runtimePose = null;
        } else {
            runtime().update(pose, null, null, null, null);
        }
    }

    /**
     * Advances the persistent runtime pose; fails if this sampler has none.
     */
    public long updatePersistent(PoseUpdate update) {
        // Only samplers built by createPersistentRuntime have a persistent runtime.
        if (persistentRuntime == null) {
            throw new IllegalStateException("Sampler is not persistent-runtime backed");
        }
        return persistentRuntime.update(update);
    }

    public long poseGeneration() {
        // Zero is reported for samplers that have no persistent runtime.
        return persistentRuntime == null ? 0L : persistentRuntime.poseGeneration();
    }

    public boolean persistentRuntimeBacked() {
        return persistentRuntime != null;
    }

    public static Matrix4f correctMarkerMatrix(Matrix4f matrix) {
        // Copies before rotating, so the argument is left unchanged. rotateX multiplies on the
        // right, so the quarter turn is about the bone's own X axis.
        return matrix == null ? null : new Matrix4f(matrix).rotateX(MARKER_BONE_X_CORRECTION);
    }
}
