package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * A sampleable copy of the level's depth, made at the end of the level pass for the first-person
 * muzzle light. The main target's own depth cannot be read while it is being drawn to, and under
 * Fabulous graphics it misses translucent blocks and item entities, whose depth is merged in.
 * The copy is a single-channel float texture at the main target's size, filled only on frames
 * that need it.
 */
public final class FabulousDepthTextureHandler {
    private static int framebuffer = -1;
    private static int texture = -1;
    private static int width;
    private static int height;
    /** Frame the texture was last filled in; Long.MIN_VALUE before the first fill. */
    private static long filledFrame = Long.MIN_VALUE;

    private FabulousDepthTextureHandler() {}

    public static void update(RenderLevelStageEvent event) {
        // Only on lit frames: the copy costs a full-screen pass and nothing else reads it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !FPMuzzleFlashEnvLightingRenderer.lit() || !FabulousMergeDepthShader.isOK()) return;
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget main = minecraft.getMainRenderTarget();
        if (main == null || main.width <= 0 || main.height <= 0) return;
        int mainDepth = main.getDepthTextureId();
        // Without Fabulous all three inputs are the main depth, so the merge yields that depth
        // unchanged.
        int translucentDepth = mainDepth;
        int itemEntityDepth = mainDepth;
        if (Minecraft.useShaderTransparency()) {
            RenderTarget translucent = minecraft.levelRenderer.getTranslucentTarget();
            RenderTarget itemEntity = minecraft.levelRenderer.getItemEntityTarget();
            if (translucent != null) translucentDepth = translucent.getDepthTextureId();
            if (itemEntity != null) itemEntityDepth = itemEntity.getDepthTextureId();
        }
        // May reallocate the texture, which resets filledFrame before this frame's fill.
        ensureSize(main.width, main.height);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL11.glViewport(0, 0, width, height);
            FabulousMergeDepthShader.draw(mainDepth, translucentDepth, itemEntityDepth);
            // Stamped only after the draw returns; if it throws, depthTexture gives -1 for this
            // frame.
            filledFrame = RuntimeBonePoseCache.frameIndex();
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /** The depth copy filled in this frame, or -1 when none was. */
    static int depthTexture() {
        // Comparing frame indices makes a copy from an earlier frame count as none, with no
        // per-frame reset.
        return filledFrame == RuntimeBonePoseCache.frameIndex() ? texture : -1;
    }

    /** Reallocates the texture only when the size changes; the framebuffer object is kept. */
    private static void ensureSize(int w, int h) {
        if (texture != -1 && width == w && height == h) return;
        if (framebuffer == -1) framebuffer = GL30.glGenFramebuffers();
        if (texture != -1) GL11.glDeleteTextures(texture);
        // The previous 2D binding is put back afterwards so GlStateManager's cached binding still
        // matches GL.
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // R32F keeps full float depth in the red channel; null data allocates w by h texels
        // without uploading any.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R32F, w, h, 0, GL11.GL_RED, GL11.GL_FLOAT, (ByteBuffer) null);
        // Nearest filtering, since blending neighbouring depths would make up depths along edges.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        width = w;
        height = h;
        // The new texture holds no depth yet, so it must not count as filled for the current
        // frame.
        filledFrame = Long.MIN_VALUE;
    }
}
