// Stand-in for Minecraft's VertexBuffer: a GPU vertex buffer. Without GL it keeps what was
// uploaded (format and counts) and draws nothing.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    @Nullable
    private MeshData.DrawState drawState;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData mesh) {
        drawState = mesh.drawState();
        mesh.close();
    }

    @Nullable
    public VertexFormat getFormat() { return drawState == null ? null : drawState.format(); }

    public void draw() {}

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {}

    public boolean isInvalid() { return closed; }

    @Override
    public void close() { closed = true; }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
