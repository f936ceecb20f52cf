package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selrinia.gwo.client.render.IrisExtendRT;
import com.selrinia.gwo.compat.IrisCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * With a shader pack, the first-person gun writes its emission and muzzle light into the extra
 * target IrisExtendRT attaches to the pack's G-buffer, which the pack itself never reads. After
 * the pack has finished the frame, this adds that target onto the main image, once per frame in
 * which the gun was drawn. Render thread only.
 */
public final class IrisGunPostRenderer {
    /** Name of the extra target's texture, read from the G-buffer it is attached to; -1 until known. */
    private static int gunLight = -1;
    private static boolean pending;
    private static boolean initialized;

    private IrisGunPostRenderer() {}

    /**
     * Hooks the composite to the start of the GUI pass and to the end of the frame; whichever
     * comes first after the gun was drawn does it, so it runs with or without the GUI shown.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Pre.class, event -> composite());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, event -> composite());
    }

    /**
     * Called in the hand pass, with a shader pack active outside the shadow pass, right after the
     * extra target was attached. The texture name is read once: the target is attached to the
     * framebuffer the entity shader draws to, which is bound only while that shader is applied,
     * and IrisExtendRT resizes the texture in place, so the name stays valid.
     */
    public static void markFirstPersonGunRendered() {
        // Negative until IrisExtendRT has attached the extra target; there is then nothing to
        // composite.
        if (IrisExtendRT.attachmentLayoutLocation < 0) return;
        if (gunLight == -1) {
            ShaderInstance shader = GameRenderer.getRendertypeEntityCutoutShader();
            if (shader == null) return;
            // The queries below read the draw framebuffer, which is the entity shader's only while
            // it is applied; the finally clears it even if a query throws.
            shader.apply();
            try {
                int attachment = GL30.GL_COLOR_ATTACHMENT0 + IrisExtendRT.attachmentLayoutLocation;
                // Only a texture attachment has a texture name that can be sampled; any other kind
                // is left unread.
                if (GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_TEXTURE) {
                    gunLight = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                }
            } finally {
                shader.clear();
            }
        }
        // While the lookup fails gunLight stays -1, so the frame is not marked and the lookup is
        // tried again on the next call.
        pending = gunLight > 0;
    }

    /**
     * The pending flag is cleared first, so a rejected composite is not retried. The extra target
     * is cleared when the next frame starts, so it still holds this frame's gun.
     */
    private static void composite() {
        if (!pending) return;
        pending = false;
        // The pack and shadow pass state are checked again here, at the time of the composite.
        if (!IrisCompat.isShaderPackInUse() || IrisCompat.isRenderingShadowPass() || !IrisGunPostShader.isOK()) return;
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        if (target == null) return;
        // Bindings and viewport are saved because bindWrite(true) changes them, so the GUI or next
        // frame sees the state it had.
        int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            target.bindWrite(true);
            IrisGunPostShader.draw(gunLight);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }
}
