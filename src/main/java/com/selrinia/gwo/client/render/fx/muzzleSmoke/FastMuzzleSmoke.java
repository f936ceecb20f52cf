package com.selrinia.gwo.client.render.fx.muzzleSmoke;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector2f;

/**
 * A muzzle smoke preset: a puff that plays a frame strip over its lifetime while it grows, with a
 * size in blocks and an optional random roll per puff.
 */
public record FastMuzzleSmoke(int lifetimeMs, float startScale, float endScale, Vector2f size,
                              ResourceLocation texture, int frames, boolean randomRotation) {
    /**
     * Puffs made through this constructor keep a fixed roll, since randomRotation is false.
     */
    public FastMuzzleSmoke(int lifetimeMs, float startScale, float endScale, Vector2f size,
                           ResourceLocation texture, int frames) {
        this(lifetimeMs, startScale, endScale, size, texture, frames, false);
    }

    /** The same preset with each puff rolled by a random angle. */
    public FastMuzzleSmoke randomRotate() {
        // This returns a new preset and leaves this one unchanged. Both presets hold the same
        // Vector2f for size, so changing it changes both.
        return new FastMuzzleSmoke(lifetimeMs, startScale, endScale, size, texture, frames, true);
    }
}
