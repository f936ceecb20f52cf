package com.selrinia.gwo.client.render.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.render.delayed.Stage;
import com.selrinia.gwo.client.render.delayed.Task;
import com.selrinia.gwo.compat.IrisCompat;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Light that the local player's first-person muzzle flash casts on the level. Each frame starts
 * by taking the flash's pulse from GunWeaponStatus; at the end of the level pass, surfaces within
 * the flash radius are brightened by a full-screen pass that reads the depth copy made by
 * FabulousDepthTextureHandler. Without a shader pack only: a shader pack lights the scene its own
 * way. The program is linked from MuzzleFlashEnvShader's sources, since that class keeps its
 * program to itself.
 */
public final class FPMuzzleFlashEnvLightingRenderer {
    private static final FullscreenProgram PROGRAM = new FullscreenProgram("muzzle_flash_env",
            "shaders/core/muzzle_flash_env.vsh", "shaders/core/muzzle_flash_env.fsh");
    /** Warm flash colour, scaled so the peak pulse brightens a lit wall about two and a half times. */
    private static final float RED = 0.6F;
    private static final float GREEN = 0.45F;
    private static final float BLUE = 0.25F;
    /**
     * The frame's flash position is copied here, so render draws with the values handleProgress
     * took.
     */
    private static final Vector3f POSITION = new Vector3f();
    private static float radius;
    private static float intensity;
    private static boolean initialized;

    private FPMuzzleFlashEnvLightingRenderer() {}

    /** Queues the level-stage pass once; it runs on every frame and draws only while lit. */
    public static void init() {
        // Guards against queueing the task twice, which would light the level twice per frame.
        if (initialized) return;
        initialized = true;
        Stage.LOW.addTask(new Task(FPMuzzleFlashEnvLightingRenderer::render).forever());
    }

    /**
     * Takes this frame's light: the flash position in camera space, its radius and the pulse
     * intensity, which falls to 0 over the configured duration after a shot. Nothing is lit
     * outside first person, without a level, with a shader pack, or before MuzzleFlashEnvShader
     * has built (this class links its own program from the same sources, so that build vouches
     * for them).
     */
    public static void handleProgress(RenderFrameEvent.Pre event) {
        // Reset first, so every early return leaves the frame unlit instead of keeping the last
        // frame's pulse.
        intensity = 0.0F;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !MuzzleFlashEnvShader.isOK()
                || !minecraft.options.getCameraType().isFirstPerson() || IrisCompat.isShaderPackInUse()) return;
        GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        Vector3f position = status.muzzleFlashPosition();
        float pulse = status.muzzleFlashIntensity();
        // !(x > 0) also rejects NaN, which x <= 0 would let through.
        if (position == null || !(pulse > 0.0F) || !(status.muzzleFlashRadius() > 0.0F)) return;
        POSITION.set(position);
        radius = status.muzzleFlashRadius();
        intensity = pulse;
    }

    /** Whether this frame has a flash to light the level with. */
    static boolean lit() {
        return intensity > 0.0F;
    }

    private static void render(RenderLevelStageEvent event) {
        // The task runs on every stage event; only the end of the level pass draws. The shader
        // pack check is repeated here.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !lit()
                || IrisCompat.isShaderPackInUse()) return;
        int depth = FabulousDepthTextureHandler.depthTexture();
        // -1 when the depth copy was not filled this frame, for example when the merge shader is
        // not built.
        if (depth == -1) return;
        // Built on first use on the render thread; a failed build is retried on a later lit frame.
        PROGRAM.init();
        if (!PROGRAM.isOK()) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // The shader rebuilds camera-space positions from depth, so it needs the inverse of this
        // frame's projection.
        float[] inverseProjection = new Matrix4f(event.getProjectionMatrix()).invert().get(new float[16]);
        // Framebuffers and viewport are saved because bindWrite(true) binds the main target and
        // sets its viewport; the finally puts them back.
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            main.bindWrite(true);
            // DST_COLOR, ONE scales what is already on screen by 1 + light, so lit surfaces keep
            // their own colour.
            PROGRAM.draw(new int[] {depth}, GL11.GL_DST_COLOR, GL11.GL_ONE, () -> {
                PROGRAM.uniform1i("SceneDepth", 0);
                PROGRAM.uniformMatrix4("InverseProjMat", inverseProjection);
                PROGRAM.uniform3f("LightPosition", POSITION.x, POSITION.y, POSITION.z);
                PROGRAM.uniform1f("LightRadius", radius);
                PROGRAM.uniform3f("LightColor", RED * intensity, GREEN * intensity, BLUE * intensity);
            });
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }
}
