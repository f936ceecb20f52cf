/*
 * Finds how long an animation state lasts. It prefers the length of the embedded glTF clip, then
 * the channel's configured duration, then the caller's fallback. duration divides that length by
 * the channel speed so faster channels finish sooner, and both public methods return the fallback
 * when no definition is given.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.content.GunDefinition;

public final class AnimationDurationResolver {
    private AnimationDurationResolver() {
    }

    public static float duration(String stateName, GunDefinition definition, float fallback) {
        if (definition == null) {
            return fallback;
        }
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        float speed = channel == null ? 1.0F : Math.max(0.001F, channel.speed());
        // Speed is floored at 0.001 so a zero or negative speed cannot divide by zero; a 2 s clip
        // at speed 2 lasts 1 s. The fallback is divided by the speed as well.
        return clipDuration(stateName, definition, fallback) / speed;
    }

    public static float clipDuration(String stateName, GunDefinition definition, float fallback) {
        if (definition == null) {
            return fallback;
        }
        float embeddedDuration = embeddedClipDuration(stateName, definition);
        if (embeddedDuration > 0.0F) {
            return embeddedDuration;
        }
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        if (channel != null && channel.duration() > 0.0F) {
            return channel.duration();
        }
        return fallback;
    }

    /**
     * Returns 0 when there is no model, when the model or its animation set is not ready, or when
     * the named clip is not found, which sends the caller on to the next source.
     */
    private static float embeddedClipDuration(String stateName, GunDefinition definition) {
        if (definition.gltfModel() == null) {
            return 0.0F;
        }
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        // A state with no channel uses its own name as the clip name.
        String configuredClip = channel == null ? stateName : channel.clip();
        String embeddedClipName = definition.animationClip(configuredClip);
        GltfModelCache.prepareGun(definition.gltfModel());
        GunAnimationSetCache.prepareSources(definition);
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGunIfReady(definition.gltfModel());
        if (model == null) {
            return 0.0F;
        }
        GunAnimationCache.AnimationSet animations = GunAnimationSetCache.resolveIfReady(model, definition).orElse(null);
        if (animations == null) {
            return 0.0F;
        }
        GunAnimationCache.Clip clip = animations.clip(embeddedClipName);
        return clip == null ? 0.0F : Math.max(0.0F, clip.length());
    }
}
