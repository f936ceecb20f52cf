package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Classic muzzle flash: the flame frames of a {@link MuzzleFlashTexture} played one after another
 * from the shot time, plus an optional smoke puff from a sprite strip that fades out over its own
 * duration.
 */
public final class MuzzleFlash
{
    private final MuzzleFlashTexture flame;
    private final long frameTimeMs;
    private final ResourceLocation smokeTexture;
    private final int smokeFrames;
    private final long smokeDurationMs;
    private final float smokeWidth;
    private final float smokeHeight;

    /**
     * @param smokeTexture a strip of smokeFrames frames side by side, or null for no smoke
     */
    public MuzzleFlash(MuzzleFlashTexture flame, long frameTimeMs, ResourceLocation smokeTexture,
            int smokeFrames, long smokeDurationMs, float smokeWidth, float smokeHeight)
    {
        this.flame = flame;
        // Frame times below 1 ms count as 1 ms.
        this.frameTimeMs = Math.max(1L, frameTimeMs);
        this.smokeTexture = smokeTexture;
        this.smokeFrames = Math.max(1, smokeFrames);
        this.smokeDurationMs = smokeTexture == null ? 0L : Math.max(1L, smokeDurationMs);
        this.smokeWidth = smokeWidth;
        this.smokeHeight = smokeHeight;
    }

    /**
     * True while the flame or the smoke still has something to show. The view does not change the
     * lifetime; it only changes the quad order in render.
     */
    public boolean shouldRender(long startTime, boolean firstPerson)
    {
        long age = System.currentTimeMillis() - startTime;
        return age >= 0L && age < Math.max(flameDurationMs(), this.smokeDurationMs);
    }

    public void render(
            PoseStack.Pose pose,
            MultiBufferSource buffers,
            float scale,
            float flameScale,
            float smokeScale,
            float flameAlpha,
            float smokeAlpha,
            long startTime,
            boolean firstPerson,
            int packedLight
    )
    {
        if (pose == null || buffers == null)
        {
            return;
        }
        long now = System.currentTimeMillis();
        // A start time slightly in the future shows the first frame.
        long age = Math.max(0L, now - startTime);

        if (this.flame != null && flameAlpha > 0.0F && age < flameDurationMs())
        {
            // E.g. with 20 ms frames, an age of 45 ms shows frame 2.
            int frame = (int) (age / this.frameTimeMs);
            PoseStack.Pose flamePose = pose.copy();
            float size = scale * flameScale;
            flamePose.pose().scale(size, size, size);
            this.flame.render(frame, flamePose, buffers, firstPerson, Mth.clamp(flameAlpha, 0.0F, 1.0F));
        }

        if (this.smokeTexture != null && smokeAlpha > 0.0F && age < this.smokeDurationMs)
        {
            // The puff fades linearly to nothing at the end of its duration.
            float fade = 1.0F - (float) age / this.smokeDurationMs;
            float size = scale * smokeScale;
            float framesPerSecond = this.smokeFrames * 1000.0F / this.smokeDurationMs;
            SequencedMuzzleEffectRenderer.renderSmokeParticle(pose, buffers, this.smokeTexture,
                    this.smokeFrames, 1, this.smokeFrames, framesPerSecond, startTime, now,
                    this.smokeWidth * size, this.smokeHeight * size, Mth.clamp(smokeAlpha * fade, 0.0F, 1.0F),
                    false, 0.0F, 1.0F, 1.0F, 1.0F, packedLight);
        }
    }

    private long flameDurationMs()
    {
        return this.flame == null ? 0L : this.flame.getCount() * this.frameTimeMs;
    }
}
