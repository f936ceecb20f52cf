/*
 * Publishes a 0–1 sweep phase tied to one emissive texture while a scope is open; renderers ask
 * phaseFor with the texture they bind. begin saves the previous static state, then, for a
 * first-person gun with the inspect sweep enabled, samples the pose time of the inspect channel's
 * clip. Closing the returned Scope restores the saved state, so nested begins unwind in order; the
 * static state is shared and has no synchronization.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.resources.ResourceLocation;

/** Publishes the inspect-sweep phase for the emissive texture of the gun being rendered. */
public final class EmissionSweep {
    private static ResourceLocation texture;
    private static float phase = -1.0F;

    private EmissionSweep() {}

    public static Scope begin(GunRenderContext context) {
        ResourceLocation previousTexture = texture;
        float previousPhase = phase;
        texture = null;
        phase = -1F;
        if (context != null && context.firstPerson()
                && context.definition().energyEffects().inspectSweep()
                && context.pose() != null && context.animationSet() != null) {
            GunDefinition definition = context.definition();
            GunDefinition.AnimationChannel channel = definition.animationController()
                    .channels().get("inspect");
            if (channel != null) {
                GunAnimationCache.Clip clip = context.animationSet()
                        .clip(definition.animationClip(channel.clip()));
                phase = phaseAt(context.pose().sampleTime(clip));
                texture = definition.gltfEmissiveTexture();
            }
        }
        return () -> { texture = previousTexture; phase = previousPhase; };
    }

    /**
     * Maps 11/30 s to 67/30 s linearly onto 0–1, else -1; e.g. 1.3 s gives (1.3 − 0.367) / 1.867 ≈
     * 0.5.
     */
    public static float phaseAt(float seconds) {
        final float start = 11.0F / 30.0F;
        final float end = 67.0F / 30.0F;
        return Float.isFinite(seconds) && seconds >= start && seconds <= end
                ? (seconds - start) / (end - start) : -1F;
    }

    /**
     * -1 when no sweep is active or the texture differs.
     */
    public static float phaseFor(ResourceLocation emissive) {
        return texture != null && texture.equals(emissive) ? phase : -1F;
    }

    public interface Scope extends AutoCloseable {
        @Override void close();
    }
}
