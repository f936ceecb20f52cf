/*
 * Draws the muzzle flash at a muzzle pose by running through a fixed list of entries, each asked
 * to render with its own scale multiplied into the call's scale. The settings overload first tries
 * the sequenced flame renderer and falls back to the entry list. The short overload fills in
 * default flame scale and alphas. Every path draws nothing during an Iris shadow pass or without a
 * pose.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

public final class MuzzleFlashRenderer
{
    /**
     * Shared default with one entry on "tag_flash" at scale 1.0, using CommonMuzzleFlashes.COMMON.
     */
    public static final MuzzleFlashRenderer COMMON = new MuzzleFlashRenderer(
            new MuzzleEntry(
                    "default",
                    "tag_flash",
                    1.0F,
                    CommonMuzzleFlashes.COMMON
            )
    );

    private final List<MuzzleEntry> entries;

    public MuzzleFlashRenderer(MuzzleEntry... entries)
    {
        // List.of makes the list unmodifiable and throws on null entries, so the entries are fixed
        // after construction.
        this.entries = List.of(entries);
    }

    public void render(
            PoseStack.Pose muzzlePose,
            MultiBufferSource bufferSource,
            long startTime,
            boolean firstPerson,
            float scale,
            float smokeScale
    )
    {
        // Flame scale 1, flame alpha 0.9 and smoke alpha 1 match the resolver's fallbacks.
        render(
                muzzlePose,
                bufferSource,
                startTime,
                firstPerson,
                scale,
                1.0F,
                smokeScale,
                0.9F,
                1.0F
        );
    }

    public void render(
            PoseStack.Pose muzzlePose,
            MultiBufferSource bufferSource,
            long startTime,
            boolean firstPerson,
            float scale,
            float flameScale,
            float smokeScale,
            float flameAlpha,
            float smokeAlpha
    )
    {
        // Returns before any entry is visited, so an entry's shouldRender is never consulted in a
        // shadow pass.
        if (IrisCompat.isRenderingShadowPass() || muzzlePose == null)
        {
            return;
        }

        for (MuzzleEntry entry : this.entries)
        {
            if (!entry.enabled)
            {
                continue;
            }

            if (!entry.muzzleFlash().shouldRender(startTime, firstPerson))
            {
                continue;
            }

            // The entry scale is multiplied by the call scale; for example an entry at 1.0 with
            // settings scale 2.0 draws at 2.0. Light is always full bright.
            entry.muzzleFlash().render(
                    muzzlePose,
                    bufferSource,
                    entry.scale() * scale,
                    flameScale,
                    smokeScale,
                    flameAlpha,
                    smokeAlpha,
                    startTime,
                    firstPerson,
                    LightTexture.FULL_BRIGHT
            );
        }
    }

    public void render(
            PoseStack.Pose muzzlePose,
            MultiBufferSource bufferSource,
            long startTime,
            boolean firstPerson,
            GunDefinition.MuzzleEffectSettings settings,
            float flameAlpha,
            float smokeAlpha
    )
    {
        if (IrisCompat.isRenderingShadowPass() || muzzlePose == null)
        {
            return;
        }

        // When the visual settings have a sequenced flame, that renderer replaces the entry list
        // entirely. Only flameAlpha is passed on, and the method returns without drawing entry
        // smoke.
        if (settings != null
                && settings.visual().hasSequencedFlame())
        {
            SequencedMuzzleEffectRenderer.renderFlame(
                    muzzlePose,
                    bufferSource,
                    settings,
                    startTime,
                    firstPerson,
                    flameAlpha
            );
            return;
        }

        // Null settings give scale 2, flame scale 1 and smoke scale 1, matching the resolver's
        // defaults.
        render(
                muzzlePose,
                bufferSource,
                startTime,
                firstPerson,
                settings == null ? 2.0F : settings.scale(),
                settings == null ? 1.0F : settings.flameScale(),
                settings == null ? 1.0F : settings.smokeScale(),
                flameAlpha,
                smokeAlpha
        );
    }
}
