// Stand-in for Minecraft's MeshData: the vertices a BufferBuilder built, ready to draw.
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) implements AutoCloseable {
    @Override
    public void close() {
    }
}
