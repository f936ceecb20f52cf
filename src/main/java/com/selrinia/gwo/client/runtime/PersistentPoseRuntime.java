/*
 * Keeps one RuntimeBonePose baked at construction and mirrors its output generation after each
 * in-place update, so callers can compare generations to see whether the pose output advanced. The
 * accessors hand callers the pose's storage, flattened view and compile count.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.content.GunDefinition;

import org.joml.Matrix4f;

/**
 * Adapter over {@link RuntimeBonePose}: the pose is baked once at construction,
 * and each update mutates the same output storage in place and advances
 * {@code poseGeneration}.
 */
public final class PersistentPoseRuntime {
    private final RuntimeBonePose pose;
    private long poseGeneration;

    public PersistentPoseRuntime(GltfModelCache.BakedGltfModel model,
                                 GunDefinition definition,
                                 GunAnimationCache.AnimationSet animationSet,
                                 RuntimeBaseSample base,
                                 RuntimeAnimationSnapshot snapshot) {
        // The generation is read right after baking, so poseGeneration is valid before the first
        // update.
        this.pose = RuntimeBonePose.bake(model, null, definition, animationSet, base, snapshot);
        this.poseGeneration = pose.outputGeneration();
    }

    /**
     * Returns the generation read after the update; callers compare it with an earlier value.
     */
    public long update(PoseUpdate update) {
        pose.updateInPlace(update);
        poseGeneration = pose.outputGeneration();
        return poseGeneration;
    }

    public long poseGeneration() { return poseGeneration; }
    public int compileCount() { return pose.structureCompileCount(); }
    public Matrix4f[] globalStorage() { return pose.globalStorage(); }
    public RuntimeBoneRenderStatus[] statusStorage() { return pose.statusStorage(); }
    public FlattenedBonePose flattened() { return pose.flattened(); }
    public RuntimeBonePose pose() { return pose; }
}
