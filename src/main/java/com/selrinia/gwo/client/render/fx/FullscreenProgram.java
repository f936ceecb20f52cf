package com.selrinia.gwo.client.render.fx;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * A standalone GL program for one full-screen pass. Its vertex shader places a single triangle
 * over the viewport from gl_VertexID, so a draw needs only an empty vertex array. Built with
 * MuzzleFlashEnvShader's load, compile and link helpers; everything here runs on the render
 * thread.
 */
final class FullscreenProgram {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final String name;
    private final String vertexPath;
    private final String fragmentPath;
    private int program = -1;
    /**
     * Created on the first draw and kept; a core profile needs a bound vertex array even when no
     * attributes are read.
     */
    private int vertexArray = -1;
    /** Set after the first failed build, so retries from warm-up do not log again. */
    private boolean warned;

    FullscreenProgram(String name, String vertexPath, String fragmentPath) {
        this.name = name;
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
    }

    /**
     * Builds the program unless it already exists. A failed build leaves isOK false and may be
     * retried by a later call, e.g. once resources have finished loading.
     */
    void init() {
        // Only one successful build; later calls return at once.
        if (program != -1) return;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        String vertexSource = MuzzleFlashEnvShader.load(resources, MuzzleFlashEnvShader.id(vertexPath));
        String fragmentSource = MuzzleFlashEnvShader.load(resources, MuzzleFlashEnvShader.id(fragmentPath));
        if (vertexSource == null || fragmentSource == null) {
            warnOnce("gwo failed to load the {} shader sources");
            return;
        }
        int vertex = MuzzleFlashEnvShader.compile(GL20.GL_VERTEX_SHADER, vertexSource, name + ".vsh");
        int fragment = MuzzleFlashEnvShader.compile(GL20.GL_FRAGMENT_SHADER, fragmentSource, name + ".fsh");
        // Links only when both stages compiled; either one at -1 skips the link.
        int linked = vertex == -1 || fragment == -1 ? -1 : MuzzleFlashEnvShader.link(vertex, fragment, name);
        // The linked program keeps its own reference to the shaders.
        if (vertex != -1) GL20.glDeleteShader(vertex);
        if (fragment != -1) GL20.glDeleteShader(fragment);
        // Nothing is stored on failure, so program stays -1 and the next init tries again.
        if (linked == -1) {
            warnOnce("gwo failed to build the {} shader");
            return;
        }
        program = linked;
        LOGGER.info("gwo {} shader initialized", name);
    }

    boolean isOK() {
        return program != -1;
    }

    /** Only valid inside draw's uniforms callback, while the program is bound. */
    void uniform1i(String uniform, int value) {
        // Looked up on every call; a name the program lacks or the compiler dropped gives -1 and
        // is skipped.
        int location = GL20.glGetUniformLocation(program, uniform);
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    void uniform1f(String uniform, float value) {
        int location = GL20.glGetUniformLocation(program, uniform);
        if (location >= 0) GL20.glUniform1f(location, value);
    }

    void uniform3f(String uniform, float x, float y, float z) {
        int location = GL20.glGetUniformLocation(program, uniform);
        if (location >= 0) GL20.glUniform3f(location, x, y, z);
    }

    void uniformMatrix4(String uniform, float[] columnMajor) {
        int location = GL20.glGetUniformLocation(program, uniform);
        // false because the array is already column-major, the layout JOML's get(float[]) writes.
        if (location >= 0) GL20.glUniformMatrix4fv(location, false, columnMajor);
    }

    /**
     * Draws the triangle into the bound draw framebuffer and viewport, with depth test, depth
     * writes and culling off and texture i bound to unit i. A negative blendSource draws with
     * blending off; otherwise colour blends with the given factors and destination alpha is kept.
     * Every piece of GL state changed here is read first and put back afterwards, even if the draw
     * throws, so GlStateManager's cached state stays true. Nothing is drawn before init succeeded.
     */
    void draw(int[] textures, int blendSource, int blendDestination, Runnable uniforms) {
        if (program == -1) return;
        // All state is read before anything changes, so the finally can restore it wherever the
        // try stopped.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int sourceRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int destinationRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int sourceAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int destinationAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int[] previousTextures = new int[textures.length];
        try {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(false);
            GL11.glDisable(GL11.GL_CULL_FACE);
            if (blendSource < 0) {
                GL11.glDisable(GL11.GL_BLEND);
            } else {
                GL11.glEnable(GL11.GL_BLEND);
                // Alpha factors ZERO and ONE keep the destination alpha whatever the shader
                // writes.
                GL14.glBlendFuncSeparate(blendSource, blendDestination, GL11.GL_ZERO, GL11.GL_ONE);
            }
            for (int unit = 0; unit < textures.length; unit++) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                // Read after selecting the unit, since each unit has its own 2D binding.
                previousTextures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
            }
            GL20.glUseProgram(program);
            uniforms.run();
            if (vertexArray == -1) vertexArray = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vertexArray);
            // Three vertices make one triangle; the vertex shader derives each corner from
            // gl_VertexID.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        } finally {
            GL30.glBindVertexArray(previousVertexArray);
            GL20.glUseProgram(previousProgram);
            // Each unit is selected before its binding is put back, and the previously active unit
            // is selected last.
            for (int unit = textures.length - 1; unit >= 0; unit--) {
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousTextures[unit]);
            }
            GL13.glActiveTexture(previousUnit);
            GL14.glBlendFuncSeparate(sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
            if (blend) GL11.glEnable(GL11.GL_BLEND);
            else GL11.glDisable(GL11.GL_BLEND);
            // Culling and depth test are only re-enabled: the try disabled both, so a saved false
            // needs nothing more.
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(depthMask);
        }
    }

    private void warnOnce(String message) {
        if (warned) return;
        warned = true;
        LOGGER.warn(message, name);
    }
}
