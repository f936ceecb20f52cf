// Stand-in for Minecraft's RenderSystem: GL state calls. There is no GL context here, so state
// changes are dropped; the matrices and shader bindings are kept so callers read back what they set.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();
    private static final int[] SHADER_TEXTURES = new int[12];
    private static ShaderInstance shader;

    private RenderSystem() {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }

    public static void applyModelViewMatrix() {}

    public static Matrix4f getProjectionMatrix() { return projection; }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    /**
     * Only the matrix is saved here; the game also saves the vertex sorting and restores both.
     */
    public static void backupProjectionMatrix() { savedProjection = projection; }

    public static void restoreProjectionMatrix() { projection = savedProjection; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }

    /**
     * Stores nothing here, so getShaderTexture keeps the unit's previous id, whereas the game
     * looks up and stores the texture's GL id.
     */
    public static void setShaderTexture(int unit, ResourceLocation texture) {}

    public static void setShaderTexture(int unit, int textureId) { SHADER_TEXTURES[unit] = textureId; }

    public static int getShaderTexture(int unit) { return SHADER_TEXTURES[unit]; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    /** Render calls queue until the render thread runs them; there is no render thread here. */
    public static void recordRenderCall(RenderCall call) { PENDING.add(call); }

    private static final java.util.Queue<RenderCall> PENDING = new java.util.concurrent.ConcurrentLinkedQueue<>();

    @FunctionalInterface
    public interface RenderCall {
        void execute();
    }

    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    public static ShaderInstance getShader() { return shader; }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static VertexSorting getVertexSorting() { return vertexSorting; }

    /**
     * Always true here, whereas the game compares the calling thread with its render thread.
     */
    public static boolean isOnRenderThread() { return true; }

    public static void blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor source, com.mojang.blaze3d.platform.GlStateManager.DestFactor dest) {}

    public static void blendFuncSeparate(int source, int dest, int sourceAlpha, int destAlpha) {}

    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor source, com.mojang.blaze3d.platform.GlStateManager.DestFactor dest,
            com.mojang.blaze3d.platform.GlStateManager.SourceFactor sourceAlpha, com.mojang.blaze3d.platform.GlStateManager.DestFactor destAlpha) {}

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}

    public static void clearDepth(double depth) {}

    public static void clear(int mask, boolean checkError) {}

    public static void viewport(int x, int y, int width, int height) {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean write) {}

    public static void activeTexture(int unit) {}

    public static void bindTexture(int texture) {}
}
