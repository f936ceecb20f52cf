/*
 * Precomputes which bone animation in one clip belongs to each flattened bone slot, so per-frame
 * sampling becomes an array lookup instead of a lookup by name. compile builds the arrays once
 * from the slot names, and sampleInto and effectiveTime share sampleTime to turn a clock value
 * into clip time.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.GunAnimationCache;

/** Resolves one clip's bone animations to an array indexed by flattened bone slot. */
final class IndexedClipChannels {
    private final GunAnimationCache.Clip clip;
    private final GunAnimationCache.BoneAnimation[] indexedAnimations;
    private final boolean[] timeVarying;

    private IndexedClipChannels(GunAnimationCache.Clip clip, GunAnimationCache.BoneAnimation[] indexedAnimations,
                                boolean[] timeVarying) {
        this.clip = clip;
        this.indexedAnimations = indexedAnimations;
        this.timeVarying = timeVarying;
    }

    /**
     * Slots whose name is null or absent from the clip get no animation; with a null clip every
     * slot is empty, but the arrays still match the name count.
     */
    static IndexedClipChannels compile(GunAnimationCache.Clip clip, String[] indexedBoneNames) {
        // Null names yield zero channels.
        String[] names = indexedBoneNames == null ? new String[0] : indexedBoneNames;
        GunAnimationCache.BoneAnimation[] animations = new GunAnimationCache.BoneAnimation[names.length];
        boolean[] varying = new boolean[names.length];
        if (clip != null) {
            for (int i = 0; i < names.length; i++) {
                String boneName = names[i];
                animations[i] = boneName == null ? null : clip.bones().get(boneName);
                // A slot counts as time-varying only if it has an animation that reports itself as
                // time-varying.
                varying[i] = animations[i] != null && animations[i].timeVarying();
            }
        }
        return new IndexedClipChannels(clip, animations, varying);
    }

    /** True when the slot is in range and has an animation. */
    boolean hasBone(int boneIndex) {
        return boneIndex >= 0 && boneIndex < indexedAnimations.length && indexedAnimations[boneIndex] != null;
    }

    int boneCount() {
        return indexedAnimations.length;
    }

    boolean timeVarying(int boneIndex) {
        return boneIndex >= 0 && boneIndex < timeVarying.length && timeVarying[boneIndex];
    }

    /** Exposes the sampling-clock policy without reproducing it in callers. */
    float effectiveTime(float timeSeconds, boolean loopOverride) {
        return sampleTime(timeSeconds, loopOverride);
    }

    boolean sampleInto(int boneIndex, float timeSeconds,
                               GunAnimationCache.MutableBoneTransform target,
                               boolean loopOverride) {
        if (!hasBone(boneIndex)) {
            // A slot with no animation resets the target to identity, so callers can apply it
            // unconditionally; the false result tells them nothing was sampled.
            target.identity();
            return false;
        }
        indexedAnimations[boneIndex].sampleInto(sampleTime(timeSeconds, loopOverride), target);
        return true;
    }

    private float sampleTime(float timeSeconds, boolean loopOverride) {
        // A missing clip, or one with zero or negative length, always samples at time 0. Example:
        // with length 2 and time 5, looping gives 1 and clamping gives 2.
        if (clip == null || clip.length() <= 0F) return 0F;
        // Looping wraps around the clip length; otherwise time is clamped to it.
        return loopOverride ? timeSeconds % clip.length() : Math.min(timeSeconds, clip.length());
    }
}
