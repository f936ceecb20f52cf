/*
 * Draws caller-supplied triangles with a standalone GLSL program built from the scope_optical
 * vertex and scope_shadow fragment sources. The exit pupil and blackout values are passed as
 * uniforms. The program, vertex array and buffer are created on the first render and reused
 * afterwards. Any load, compile or link failure latches a flag, so later calls return false
 * without retrying. Each render saves the GL state it alters and restores it in a finally block.
 */
package com.selrinia.gwo.client.render.fx;

import com.mojang.logging.LogUtils;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

public final class IrisScopeShadowShader {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A value of -1 means not created yet.
     */
    private static int program = -1;
    private static int vao = -1;
    private static int vbo = -1;
    /**
     * Latched on any setup failure, so the sources are never reloaded.
     */
    private static boolean failed;

    private IrisScopeShadowShader() {}

    /**
     * Expects interleaved vertices of five floats each (x, y, z, u, v), with at least 15 floats
     * making one triangle. The vertex count is length / 5, so 32 floats draw 6 vertices, i.e. two
     * triangles, and the last 2 floats are ignored. It returns false without touching GL state
     * when the input is unusable or setup failed.
     */
    public static boolean render(float[] vertices, Params params) {
        if (vertices == null || vertices.length < 15 || params == null || !ensureInitialized()) return false;
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        try {
            // Depth testing and depth writes are off, so the overlay neither is hidden by nor
            // hides scene geometry. Color is alpha-blended, and alpha is accumulated with ONE /
            // ONE_MINUS_SRC_ALPHA.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL20.glUseProgram(program);
            // Uniforms are set after glUseProgram because glUniform writes to the currently used
            // program.
            uniform4f("ScopeExitPupil",
                    params.pupilX(),
                    params.pupilY(),
                    params.pupilRadiusX(),
                    params.pupilRadiusY());
            uniform1f("ScopeBlackout", params.blackout());
            // A new buffer sized to the array is built on every call, and glBufferData replaces
            // the buffer's whole storage with it.
            FloatBuffer data = BufferUtils.createFloatBuffer(vertices.length);
            data.put(vertices).flip();
            // The attribute layout was recorded in the vertex array during setup, so binding it is
            // enough before the upload and draw.
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, vertices.length / 5);
            return true;
        } finally {
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
            GL30.glBindVertexArray(previousVao);
            GL20.glUseProgram(previousProgram);
            GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            else GL11.glDisable(GL11.GL_DEPTH_TEST);
            if (blend) GL11.glEnable(GL11.GL_BLEND);
            else GL11.glDisable(GL11.GL_BLEND);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
            else GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDepthMask(depthMask);
        }
    }

    /**
     * The fast path applies only when all three objects exist. After a failure it returns false at
     * once.
     */
    private static boolean ensureInitialized() {
        if (program != -1 && vao != -1 && vbo != -1) return true;
        if (failed) return false;
        String vertexSource = MuzzleFlashEnvShader.load(
                Minecraft.getInstance().getResourceManager(),
                MuzzleFlashEnvShader.id("shaders/core/scope_optical.vsh"));
        String fragmentSource = MuzzleFlashEnvShader.load(
                Minecraft.getInstance().getResourceManager(),
                MuzzleFlashEnvShader.id("shaders/core/scope_shadow.fsh"));
        if (vertexSource == null || fragmentSource == null) {
            failed = true;
            LOGGER.warn("gwo failed to load standalone scope shadow shader");
            return false;
        }

        int vertex = MuzzleFlashEnvShader.compile(
                GL20.GL_VERTEX_SHADER,
                vertexSource,
                "iris_scope_shadow.vsh");
        int fragment = MuzzleFlashEnvShader.compile(
                GL20.GL_FRAGMENT_SHADER,
                fragmentSource,
                "iris_scope_shadow.fsh");
        // Whichever shader did compile is deleted so a half-built pair is not leaked.
        if (vertex == -1 || fragment == -1) {
            if (vertex != -1) GL20.glDeleteShader(vertex);
            if (fragment != -1) GL20.glDeleteShader(fragment);
            failed = true;
            return false;
        }

        program = MuzzleFlashEnvShader.link(vertex, fragment, "iris_scope_shadow");
        // The shader objects are deleted right after linking, whether or not the link succeeded.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (program == -1) {
            failed = true;
            return false;
        }

        int position = GL20.glGetAttribLocation(program, "Position");
        int uv = GL20.glGetAttribLocation(program, "UV0");
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Stride is 20 bytes: Position is 3 floats at offset 0, and UV0 is 2 floats at offset 12.
        int stride = 5 * Float.BYTES;
        GL20.glVertexAttribPointer(position, 3, GL11.GL_FLOAT, false, stride, 0L);
        GL20.glEnableVertexAttribArray(position);
        GL20.glVertexAttribPointer(uv, 2, GL11.GL_FLOAT, false, stride, 3L * Float.BYTES);
        GL20.glEnableVertexAttribArray(uv);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL30.glBindVertexArray(0);
        LOGGER.info("gwo standalone scope shadow shader initialized");
        return true;
    }

    /**
     * Both uniform helpers look up the location on every call and skip it when it is negative,
     * i.e. when the program has no active uniform of that name.
     */
    private static void uniform1f(String name, float value) {
        int location = GL20.glGetUniformLocation(program, name);
        if (location >= 0) GL20.glUniform1f(location, value);
    }

    private static void uniform4f(String name, float x, float y, float z, float w) {
        int location = GL20.glGetUniformLocation(program, name);
        if (location >= 0) GL20.glUniform4f(location, x, y, z, w);
    }

    /**
     * pupilX, pupilY, pupilRadiusX and pupilRadiusY go into the single vec4 ScopeExitPupil, in
     * that order. blackout goes into ScopeBlackout.
     */
    public record Params(
            float pupilX,
            float pupilY,
            float pupilRadiusX,
            float pupilRadiusY,
            float blackout
    ) {}
}
