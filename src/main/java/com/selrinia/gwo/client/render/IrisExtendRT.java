package com.selrinia.gwo.client.render;

import com.selrinia.gwo.compat.IrisCompat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * One extra colour target (emission and muzzle light) attached to the Iris G-buffer framebuffer
 * the entity shaders write to. Everything here does nothing while no shader pack is in use.
 */
public final class IrisExtendRT {
    /**
     * Draw-buffer index, and so the fragment output layout location, of the extra attachment; -1
     * while it is not attached anywhere.
     */
    public static int attachmentLayoutLocation = -1;

    /**
     * GL texture name; -1 until preFrameCheck first runs with a shader pack. It is reused across
     * resizes.
     */
    private static int texture = -1;
    /** Framebuffer owned by this class, used only to clear the texture. */
    private static int clearFramebuffer = -1;
    /** The G-buffer framebuffer the texture was last attached to. */
    private static int attachedFramebuffer = -1;
    private static int width;
    private static int height;

    private IrisExtendRT() {
    }

    /**
     * Adds the extra attachment to the draw buffers of the bound framebuffer, keeping the buffers
     * the shader pack already selected. Other framebuffers are left alone.
     */
    public static void setUpDrawBuffers() {
        // Nothing happens until ensureMuzzleAttachment has picked a location.
        if (!IrisCompat.isShaderPackInUse() || attachmentLayoutLocation < 0) return;
        int framebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Only the framebuffer that actually holds the texture is changed; the default framebuffer
        // never is.
        if (framebuffer == 0 || framebuffer != attachedFramebuffer) return;
        int maxDrawBuffers = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
        if (attachmentLayoutLocation >= maxDrawBuffers) return;
        // Example: buffers 0 to 2 set and location 5 give count 6, with 3 and 4 keeping their
        // queried value.
        int count = attachmentLayoutLocation + 1;
        int[] buffers = new int[maxDrawBuffers];
        for (int i = 0; i < maxDrawBuffers; i++) {
            // Reads back the pack's current selection so it is passed unchanged to glDrawBuffers.
            buffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            if (buffers[i] != GL11.GL_NONE) count = Math.max(count, i + 1);
        }
        int target = GL30.GL_COLOR_ATTACHMENT0 + attachmentLayoutLocation;
        // Already selected: the glDrawBuffers call is skipped.
        if (buffers[attachmentLayoutLocation] == target) return;
        buffers[attachmentLayoutLocation] = target;
        IntBuffer list = BufferUtils.createIntBuffer(count);
        list.put(buffers, 0, count).flip();
        GL20.glDrawBuffers(list);
    }

    /**
     * Keeps the extra target at the main target's size and clears it for the new frame. Called
     * once per frame before anything is drawn.
     */
    public static void preFrameCheck(int width, int height) {
        if (!IrisCompat.isShaderPackInUse() || width <= 0 || height <= 0) return;
        if (texture == -1 || width != IrisExtendRT.width || height != IrisExtendRT.height) {
            allocate(width, height);
        }
        // Cleared every frame, not only after a resize.
        clear();
    }

    /**
     * Attaches the extra target to the framebuffer bound right now, which is the G-buffer while the
     * entity cutout shader is applied. It takes the first colour attachment the shader pack leaves
     * free, and that index becomes the layout location.
     */
    public static void ensureMuzzleAttachment() {
        if (!IrisCompat.isShaderPackInUse() || IrisCompat.isRenderingShadowPass() || texture == -1) return;
        int framebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // Skips this class's own clear framebuffer, which already holds the texture at attachment
        // 0.
        if (framebuffer == 0 || framebuffer == clearFramebuffer) return;
        // The index is also used as a draw-buffer slot and layout location, so both limits apply.
        int maxAttachments = Math.min(GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS),
                GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
        int free = -1;
        for (int i = 0; i < maxAttachments; i++) {
            int attachment = GL30.GL_COLOR_ATTACHMENT0 + i;
            int type = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
            if (type == GL11.GL_TEXTURE && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                    attachment, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) == texture) {
                // Already attached here, e.g. after the shader pack rebuilt its framebuffers.
                attachedFramebuffer = framebuffer;
                attachmentLayoutLocation = i;
                return;
            }
            // The loop goes on after a free slot is found, so an existing attachment further on is
            // reused instead of a second one being added.
            if (type == GL11.GL_NONE && free == -1) free = i;
        }
        // With no free slot, the previous framebuffer and location are kept.
        if (free == -1) return;
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + free,
                GL11.GL_TEXTURE_2D, texture, 0);
        attachedFramebuffer = framebuffer;
        attachmentLayoutLocation = free;
    }

    /** Creates the texture, or resizes it in place so existing attachments stay valid. */
    private static void allocate(int width, int height) {
        // The caller's 2D binding is restored at the end.
        int previousTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        if (texture == -1) texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Half floats keep emission above 1.0.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTexture);
        IrisExtendRT.width = width;
        IrisExtendRT.height = height;
        // Created once and attached by texture name, so later resizes need no reattaching.
        if (clearFramebuffer == -1) {
            int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            clearFramebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, clearFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
    }

    /** Clears the texture to transparent black, restoring the framebuffer, clear colour and masks. */
    private static void clear() {
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        FloatBuffer clearColor = BufferUtils.createFloatBuffer(4);
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, clearColor);
        ByteBuffer mask = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, clearFramebuffer);
            // A scissor or colour mask left over from earlier drawing would otherwise limit the
            // clear.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glColorMask(true, true, true, true);
            GL11.glClearColor(0F, 0F, 0F, 0F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        } finally {
            // Restored in finally, so the caller's state comes back even if a GL call throws.
            GL11.glClearColor(clearColor.get(0), clearColor.get(1), clearColor.get(2), clearColor.get(3));
            GL11.glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        }
    }
}
