/*
 * Owns one GL program and one uniform buffer for the object's lifetime. The constructor links the
 * skinning vertex shader with fixed attribute slots and interleaved feedback outputs, ties its
 * SkinPalette block to binding 6, and allocates the palette. Callers upload matrices, call skin
 * per vertex array, and close to free both objects. Every binding and toggle changed here is saved
 * first and put back afterwards.
 */
package com.selrinia.gwo.client.render.gpu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * Skins vertices on the GPU with transform feedback, capturing the skinned position, normal and
 * tangent into an output buffer. Bone matrices are uploaded to a uniform buffer bound at index 6.
 */
final class GpuSkinningPass implements AutoCloseable {
    static final int OUTPUT_STRIDE = 40;

    private final int program;
    private final int palette;

    GpuSkinningPass() {
        int vertex = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        // Declared outside the try so the catch can delete a half-built program.
        int linked = 0;
        try (InputStream stream = GpuSkinningPass.class.getResourceAsStream("/assets/gwo/shaders/core/weighted_preskin.vsh")) {
            // A missing resource takes the same cleanup and wrapping path as a GL failure.
            if (stream == null) throw new IOException("Missing weighted_preskin.vsh");
            GL20.glShaderSource(vertex, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            GL20.glCompileShader(vertex);
            if (GL20.glGetShaderi(vertex, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetShaderInfoLog(vertex));
            }
            linked = GL20.glCreateProgram();
            GL20.glAttachShader(linked, vertex);
            String[] inputs = {"Position", "Normal", "Tangent", "Joints", "Weights"};
            // Slots follow array order, Position 0 through Weights 4, and must match the vertex
            // array layout. Like the feedback varyings, they only take effect when set before
            // linking.
            for (int i = 0; i < inputs.length; i++) GL20.glBindAttribLocation(linked, i, inputs[i]);
            GL30.glTransformFeedbackVaryings(linked, new CharSequence[]{"SkinnedPosition", "SkinnedNormal", "SkinnedTangent"}, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(linked);
            if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(GL20.glGetProgramInfoLog(linked));
            }
            // Binding point 6 is where skin attaches the palette.
            GL31.glUniformBlockBinding(linked, GL31.glGetUniformBlockIndex(linked, "SkinPalette"), 6);
            program = linked;
        } catch (IOException | RuntimeException failure) {
            if (linked != 0) GL20.glDeleteProgram(linked);
            throw new IllegalStateException("GPU pre-skin program failed", failure);
        } finally {
            // Under GL rules, a shader attached to a linked program stays alive until that program
            // is deleted.
            GL20.glDeleteShader(vertex);
        }
        palette = GL15.glGenBuffers();
        int old = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, palette);
        // 32768 bytes holds 512 4×4 float matrices at 64 bytes each, and uploads must fit in it.
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 32768L, GL15.GL_STREAM_DRAW);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, old);
    }

    void upload(FloatBuffer matrices) {
        int old = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, palette);
        // Writes the remaining floats from offset 0, so 100 matrices (1600 floats) fill the first
        // 6400 bytes and leave the rest untouched.
        GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0L, matrices);
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, old);
    }

    void skin(int vao, int count, int output) {
        // Each binding touched below is recorded so the finally block can restore it even if a
        // call throws.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldUbo = GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 6), oldGenericUbo = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        int oldFeedback = GL30.glGetIntegeri(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
        int oldGenericFeedback = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        boolean discard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        try {
            GL20.glUseProgram(program);
            GL30.glBindVertexArray(vao);
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 6, palette);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, output);
            // Rasterizer discard suppresses fragments, so only transform feedback output is
            // produced.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            // Drawing points captures one record per vertex, so count vertices give count records.
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            GL11.glDrawArrays(GL11.GL_POINTS, 0, count);
            GL30.glEndTransformFeedback();
        } finally {
            // Discard is only switched off if it was off before the call.
            if (!discard) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, oldFeedback);
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, oldGenericFeedback);
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 6, oldUbo);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, oldGenericUbo);
            GL30.glBindVertexArray(oldVao);
            GL20.glUseProgram(oldProgram);
        }
    }

    @Override
    public void close() {
        GL20.glDeleteProgram(program);
        GL15.glDeleteBuffers(palette);
    }
}
