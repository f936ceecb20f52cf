/*
 * Keeps one reusable RuntimeBonePose per model and animation key, baking it on first request and
 * updating the same object on later requests. Each public get and getRuntime overload ends in the
 * seven-argument getInternal, with every omitted argument passed as null. The get overloads pass
 * runtimeOnly false and may carry a fallback pose; the getRuntime overloads pass true and no
 * fallback pose. The key combines identity hashes of the definition, the animation set and the
 * fallback clip with the clip names now playing on the client's animation channels, or with a
 * snapshot signature when one is given. A static frame counter is advanced by nextFrame and read
 * by frameIndex.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public final class RuntimeBonePoseCache {

    /**
     * The outer map compares models by reference, so two distinct model objects that are equal by
     * value get separate pose maps. The static maps have no synchronization, so all access has to
     * come from one thread.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Map<Key, RuntimeBonePose>> CACHE =
            new IdentityHashMap<>();

    /**
     * Only nextFrame changes this counter, and clear does not reset it.
     */
    private static long frameIndex;

    private RuntimeBonePoseCache() {
    }

    public static RuntimeBonePose get(
            GltfModelCache.BakedGltfModel model,
            AnimationPose fallbackPose
    ) {
        return get(model, fallbackPose, null, null);
    }

    public static RuntimeBonePose get(
            GltfModelCache.BakedGltfModel model,
            AnimationPose fallbackPose,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations
    ) {
        return getInternal(model, fallbackPose, definition, animations, false);
    }

    public static RuntimeBonePose getRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations
    ) {
        return getRuntime(model, definition, animations, null);
    }

    public static RuntimeBonePose getRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations,
            RuntimeBaseSample baseSample
    ) {
        return getRuntime(model, definition, animations, baseSample, null);
    }

    public static RuntimeBonePose getRuntime(
            GltfModelCache.BakedGltfModel model,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations,
            RuntimeBaseSample baseSample,
            RuntimeAnimationSnapshot animationSnapshot
    ) {
        return getInternal(model, null, definition, animations, true, baseSample, animationSnapshot);
    }

    private static RuntimeBonePose getInternal(
            GltfModelCache.BakedGltfModel model,
            AnimationPose fallbackPose,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations,
            boolean runtimeOnly
    ) {
        return getInternal(model, fallbackPose, definition, animations, runtimeOnly, null);
    }

    private static RuntimeBonePose getInternal(
            GltfModelCache.BakedGltfModel model,
            AnimationPose fallbackPose,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations,
            boolean runtimeOnly,
            RuntimeBaseSample baseSample
    ) {
        return getInternal(model, fallbackPose, definition, animations, runtimeOnly, baseSample, null);
    }

    private static RuntimeBonePose getInternal(
            GltfModelCache.BakedGltfModel model,
            AnimationPose fallbackPose,
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations,
            boolean runtimeOnly,
            RuntimeBaseSample baseSample,
            RuntimeAnimationSnapshot animationSnapshot
    ) {
        // The inner map is created the first time a model is seen and is kept until clear.
        Map<Key, RuntimeBonePose> byAnimation = CACHE.computeIfAbsent(model, ignored -> new HashMap<>());
        Key key = Key.of(fallbackPose, definition, animations, runtimeOnly, baseSample, animationSnapshot);
        RuntimeBonePose pose = byAnimation.get(key);
        // On a miss the pose is baked from these same inputs and stored, then returned without a
        // separate update call.
        if (pose == null) {
            pose = RuntimeBonePose.bake(model, fallbackPose, definition, animations, baseSample, animationSnapshot);
            byAnimation.put(key, pose);
            return pose;
        }
        // On a hit the cached pose is changed in place. Any caller that still holds an earlier
        // result sees the new state.
        pose.update(fallbackPose, definition, animations, baseSample, animationSnapshot);
        return pose;
    }

    public static void clear() {
        CACHE.clear();
        RuntimeBonePose.clearStaticCaches();
    }

    public static void nextFrame() {
        frameIndex++;
    }

    public static long frameIndex() {
        return frameIndex;
    }

    /**
     * Equality comes from these record components. Definition and animation set count only by
     * identity hash, so two distinct objects whose hashes collide share a cache entry.
     */
    private record Key(
            boolean runtimeOnly,
            String clipName,
            int definitionId,
            int animationSetId,
            String reload,
            String handAction,
            String inspect,
            String recoil
    ) {
        private static Key of(
                AnimationPose fallbackPose,
                GunDefinition definition,
                GunAnimationCache.AnimationSet animations,
                boolean runtimeOnly,
                RuntimeBaseSample baseSample,
                RuntimeAnimationSnapshot animationSnapshot
        ) {
            // A baseSample supplies the clip part by name. Without one, the fallback clip's
            // identity hash is written in hex. With neither a sample nor a clip, the part is the
            // empty string. Names and hex hashes share this one slot.
            String clipName = baseSample == null
                    ? ((fallbackPose == null || fallbackPose.clip() == null)
                    ? ""
                    : Integer.toHexString(System.identityHashCode(fallbackPose.clip())))
                    : baseSample.clipName();

            // When a snapshot is given, live channel state is ignored. The snapshot signature
            // fills the reload slot behind a "snapshot:" prefix, and the hand, inspect and recoil
            // slots stay empty.
            if (animationSnapshot != null) {
                return new Key(
                        runtimeOnly,
                        clipName,
                        System.identityHashCode(definition),
                        System.identityHashCode(animations),
                        "snapshot:" + animationSnapshot.cacheSignature(),
                        "",
                        "",
                        ""
                );
            }

            // Without a snapshot, the key reads the live channels of the shared client. The same
            // inputs therefore give a new key whenever any listed channel starts a different clip.
            RuntimeAnimationChannelHandler handler =
                    RuntimeGunClient.INSTANCE.animations();

            // The last slot folds the remaining channels into one key part
            return new Key(
                    runtimeOnly,
                    clipName,
                    System.identityHashCode(definition),
                    System.identityHashCode(animations),
                    sequenceKey(handler.channel("reload")),
                    sequenceKey(handler.channel("hand_action")),
                    sequenceKey(handler.channel("inspect")),
                    sequenceKey(handler.channel("recoil"))
                            + "|" + sequenceKey(handler.channel("switch_fire_mode"))
                            + "|" + sequenceKey(handler.channel("aim_transition"))
                            + "|" + sequenceKey(handler.channel("sprint"))
                            + "|" + sequenceKey(handler.channel("empty_state"))
            );
        }

        /**
         * A channel with no sequence gives the empty string, so an idle channel changes no part of
         * the key.
         */
        private static String sequenceKey(RuntimeAnimationChannelHandler.Sequence sequence) {
            if (sequence == null) {
                return "";
            }

            return sequence.clipName();
        }
    }
}
