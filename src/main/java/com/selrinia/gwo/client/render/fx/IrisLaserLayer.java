/*
 * Redirects laser drawing into an offscreen RGBA8 color texture and then blends that texture over
 * the main render target as a full-screen quad. This only happens while IrisCompat reports a
 * shader pack in use and no shadow pass. The offscreen framebuffer borrows the depth and stencil
 * attachments of whatever draw framebuffer is bound, so the captured lasers are depth-tested
 * against the scene. A caller opens a Capture with begin(), draws, and closes it to rebind the
 * saved framebuffers. composite() runs only after such a capture has been closed, and only within
 * the same frame index. Because the texture is cleared once per frame index, several captures in
 * one frame accumulate.
 */
package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.selrinia.gwo.client.render.gpu.GwoShaders;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.compat.IrisCompat;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class IrisLaserLayer {
    /**
     * Holds one attachment slot as its object type and GL name. A type of 0 means nothing is
     * attached; otherwise the type tells a renderbuffer apart from a texture.
     */
    private record Attachment(int type, int name) {}

    /**
     * Both the framebuffer and texture names are created lazily, and 0 means not yet created or
     * already destroyed.
     */
    private static int framebuffer;
    private static int texture;
    /**
     * Holds the size the texture was last allocated at, which ensureSize compares with the
     * viewport to decide whether to reallocate.
     */
    private static int width;
    private static int height;
    /**
     * Holds the frame index the texture was last cleared for. Long.MIN_VALUE forces a clear on the
     * next begin and makes composite skip.
     */
    private static long frame = Long.MIN_VALUE;
    /**
     * Set by a successful begin and consumed by composite, so the layer is composited at most once
     * for each run of captures.
     */
    private static boolean pending;
    /**
     * True from begin until Capture.close. It blocks nested captures and defers composite while
     * the texture is still being written.
     */
    private static boolean capturing;

    private IrisLaserLayer() {}

    public static boolean capturing() {
        return capturing;
    }

    /**
     * Returns null, meaning the caller should draw normally, when a capture is already open, the
     * laser layer shader is unavailable, no shader pack is active, or the shadow pass is running.
     * Otherwise it keys the per-frame clear to the runtime frame index.
     */
    public static Capture begin() {
        if (capturing || GwoShaders.laserLayer() == null
                || !IrisCompat.isShaderPackInUse()
                || IrisCompat.isRenderingShadowPass()) return null;
        return begin(RuntimeBonePoseCache.frameIndex());
    }

    /**
     * Each early return before the framebuffer is bound leaves all GL bindings untouched. Draw
     * binding 0 is the default framebuffer, which has no attachment objects to borrow, so capture
     * is refused.
     */
    static Capture begin(long currentFrame) {
        final int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        if (previousDraw == 0) return null;

        final int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        // Only a viewport anchored at the origin with a positive size is accepted, because the
        // texture is sized to the viewport and composite stretches it over the whole target. For
        // example, a viewport of (0, 0, 1920, 1080) allocates a 1920×1080 texture.
        if (viewport[0] != 0 || viewport[1] != 0 || viewport[2] <= 0 || viewport[3] <= 0) {
            return null;
        }

        // Reuse the active target's depth/stencil so the capture is depth-tested against the scene.
        final Attachment depth = attachment(GL30.GL_DEPTH_ATTACHMENT);
        // Both queries run while the scene's framebuffer is still bound. A missing stencil has
        // type 0, and attach() then passes name 0 for it.
        final Attachment stencil = attachment(GL30.GL_STENCIL_ATTACHMENT);
        if (depth.name() == 0) return null;

        // Reallocation resets frame, so a freshly sized texture is always cleared below.
        ensureSize(viewport[2], viewport[3]);
        // The borrowed attachments are re-attached on every call, since the bound scene target can
        // differ between calls.
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        attach(GL30.GL_DEPTH_ATTACHMENT, depth);
        attach(GL30.GL_STENCIL_ATTACHMENT, stencil);
        GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);

        // When the framebuffer is incomplete, both saved bindings are restored so the caller keeps
        // drawing into the scene as before.
        if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            return null;
        }

        // Only the first capture of a frame clears the color to transparent black. Scissor and
        // color mask are overridden so the whole texture clears, then put back. Later captures in
        // the same frame draw on top of what is already there.
        if (frame != currentFrame) {
            final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL30.glClearBufferfv(GL30.GL_COLOR,
                    0,
                    new float[] {
                            0.0f, 0.0f, 0.0f, 0.0f
                    });
            GL11.glColorMask(
                    colorMask.get(0) != 0,
                    colorMask.get(1) != 0,
                    colorMask.get(2) != 0,
                    colorMask.get(3) != 0);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            frame = currentFrame;
        }

        capturing = true;
        pending = true;
        // The Capture remembers the bindings that were active before, so closing it returns
        // drawing to the scene.
        return new Capture(previousDraw, previousRead);
    }

    /**
     * Queries whichever framebuffer is bound for drawing, so it must run before this layer's
     * framebuffer is bound. The name is read only when the type is nonzero.
     */
    private static Attachment attachment(int slot) {
        final int type = GL30.glGetFramebufferAttachmentParameteri(
                GL30.GL_DRAW_FRAMEBUFFER,
                slot,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
        final int name = type == 0
                ? 0
                : GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_DRAW_FRAMEBUFFER,
                        slot,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        return new Attachment(type, name);
    }

    /**
     * A renderbuffer is attached as a renderbuffer, and anything else is attached as level 0 of a
     * 2D texture. A type-0 attachment passes name 0, which leaves the slot empty.
     */
    private static void attach(int slot, Attachment attachment) {
        if (attachment.type() == GL30.GL_RENDERBUFFER) {
            GL30.glFramebufferRenderbuffer(
                    GL30.GL_DRAW_FRAMEBUFFER,
                    slot,
                    GL30.GL_RENDERBUFFER,
                    attachment.name());
        } else {
            GL30.glFramebufferTexture2D(
                    GL30.GL_DRAW_FRAMEBUFFER,
                    slot,
                    GL11.GL_TEXTURE_2D,
                    attachment.name(),
                    0);
        }
    }

    /**
     * Does nothing when a texture already exists at the requested size. Otherwise it creates the
     * framebuffer once, replaces the texture with uninitialised w×h storage using linear filtering
     * and edge clamping, and attaches it as color attachment 0.
     */
    private static void ensureSize(int w, int h) {
        if (texture != 0 && width == w && height == h) return;
        if (framebuffer == 0) framebuffer = GL30.glGenFramebuffers();
        if (texture != 0) GL11.glDeleteTextures(texture);

        // The previous 2D binding is saved and restored so the game's texture state is unchanged.
        final int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                GL11.GL_RGBA8,
                w,
                h,
                0,
                GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE,
                (ByteBuffer) null);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MIN_FILTER,
                GL11.GL_LINEAR);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_S,
                GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(
                GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_WRAP_T,
                GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);

        // The framebuffer is bound only long enough to attach the texture, then the earlier draw
        // binding returns; begin binds it again itself.
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(
                GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_COLOR_ATTACHMENT0,
                GL11.GL_TEXTURE_2D,
                texture,
                0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);

        width = w;
        height = h;
        // The new texture's contents are undefined, so it must be cleared before use. Any pending
        // composite from the old texture is dropped.
        frame = Long.MIN_VALUE;
        pending = false;
    }

    /**
     * Clears pending before the remaining checks, so a capture that is skipped here is never drawn
     * in a later frame. It returns early while a capture is still open.
     */
    public static void composite() {
        if (!pending || capturing) return;
        pending = false;
        // A frame mismatch means the captured contents belong to an earlier frame index.
        if (frame != RuntimeBonePoseCache.frameIndex()
                || !IrisCompat.isShaderPackInUse()
                || IrisCompat.isRenderingShadowPass()) return;

        final RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        if (target == null || GwoShaders.laserLayer() == null) return;

        // Every piece of GL and RenderSystem state changed below is snapshotted here and restored
        // in the finally block.
        final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, colorMask);
        final int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        final int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        final int srcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        final int dstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);

        final int sampler = RenderSystem.getShaderTexture(0);
        final ShaderInstance shader = RenderSystem.getShader();
        final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        final VertexSorting sorting = RenderSystem.getVertexSorting();

        RenderSystem.getModelViewStack().pushMatrix();
        try {
            // bindWrite(true) binds the main target and resets the viewport, which is why the
            // saved viewport is restored at the end.
            target.bindWrite(true);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            RenderSystem.disableCull();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.enableBlend();
            // Uses premultiplied-alpha over blending: dst = src + dst·(1 − srcA). A captured pixel
            // (0.5, 0, 0, 0.5) over white gives (1.0, 0.5, 0.5), and cleared pixels (0, 0, 0, 0)
            // leave the scene unchanged.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(GwoShaders::laserLayer);
            RenderSystem.setShaderTexture(0, texture);
            // Identity projection and model-view make the vertex positions below clip-space
            // coordinates directly.
            RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.ORTHOGRAPHIC_Z);
            RenderSystem.getModelViewStack().identity();
            RenderSystem.applyModelViewMatrix();

            // The four vertices span −1..1 in both axes with UVs 0..1, mapping the whole texture
            // onto the whole target. White color and lightmap 240 only fill the vertex format.
            final BufferBuilder vertices = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
            vertices.addVertex(-1.0f, -1.0f, 0.0f)
                    .setColor(255, 255, 255, 255)
                    .setUv(0.0f, 0.0f)
                    .setUv2(240, 240);
            vertices.addVertex(1.0f, -1.0f, 0.0f)
                    .setColor(255, 255, 255, 255)
                    .setUv(1.0f, 0.0f)
                    .setUv2(240, 240);
            vertices.addVertex(1.0f, 1.0f, 0.0f)
                    .setColor(255, 255, 255, 255)
                    .setUv(1.0f, 1.0f)
                    .setUv2(240, 240);
            vertices.addVertex(-1.0f, 1.0f, 0.0f)
                    .setColor(255, 255, 255, 255)
                    .setUv(0.0f, 1.0f)
                    .setUv2(240, 240);
            BufferUploader.drawWithShader(vertices.buildOrThrow());
        } finally {
            // State is restored even if drawing throws. The framebuffers and viewport are restored
            // last because bindWrite changed them.
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, sampler);
            RenderSystem.blendFuncSeparate(src, dst, srcA, dstA);
            if (!blend) RenderSystem.disableBlend();
            if (cull) RenderSystem.enableCull();
            RenderSystem.colorMask(
                    colorMask.get(0) != 0,
                    colorMask.get(1) != 0,
                    colorMask.get(2) != 0,
                    colorMask.get(3) != 0);
            if (depth) RenderSystem.enableDepthTest();
            RenderSystem.depthMask(depthMask);
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /**
     * Deletes both GL objects and resets every field to its initial value, so the next begin
     * rebuilds everything.
     */
    static void destroy() {
        if (framebuffer != 0) GL30.glDeleteFramebuffers(framebuffer);
        if (texture != 0) GL11.glDeleteTextures(texture);
        framebuffer = 0;
        texture = 0;
        width = 0;
        height = 0;
        frame = Long.MIN_VALUE;
        capturing = false;
        pending = false;
    }

    /**
     * Meant for try-with-resources around laser drawing. close() does not composite; it leaves
     * pending set so the next composite() call draws the layer.
     */
    public static final class Capture implements AutoCloseable {
        private final int draw;
        private final int read;

        private Capture(int draw, int read) {
            this.draw = draw;
            this.read = read;
        }

        @Override
        public void close() {
            capturing = false;
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        }
    }
}
