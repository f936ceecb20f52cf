// Stand-in for Minecraft's BufferBuilder: writes each vertex's elements into the byte buffer at the
// format's offsets (elements the format hasn't are skipped).
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private int vertexOffset = -1;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
    }

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) { this(new ByteBufferBuilder(256), mode, format); }

    private int at(VertexFormatElement element) {
        int offset = format.getOffset(element);
        return vertexOffset < 0 || offset < 0 ? -1 : vertexOffset + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Starting a vertex never checks that the previous one got every element of the format,
        // unlike Minecraft, which throws IllegalStateException for missing elements.
        vertexOffset = bytes.reserveOffset(format.getVertexSize());
        vertices++;
        int at = at(VertexFormatElement.POSITION);
        if (at >= 0) bytes.buffer().putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = at(VertexFormatElement.COLOR);
        if (at >= 0) bytes.buffer().put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = at(VertexFormatElement.UV0);
        if (at >= 0) bytes.buffer().putFloat(at, u).putFloat(at + 4, v);
        return this;
    }

    private VertexConsumer shorts(VertexFormatElement element, int u, int v) {
        int at = at(element);
        if (at >= 0) bytes.buffer().putShort(at, (short) u).putShort(at + 2, (short) v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) { return shorts(VertexFormatElement.UV1, u, v); }

    @Override
    public VertexConsumer setUv2(int u, int v) { return shorts(VertexFormatElement.UV2, u, v); }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = at(VertexFormatElement.NORMAL);
        if (at >= 0) {
            ByteBuffer buffer = bytes.buffer();
            // Components are scaled by 127 without Minecraft's clamp to -1..1, so 1.5 gives 190,
            // which wraps to byte -66 instead of 127.
            buffer.put(at, (byte) (x * 127.0F)).put(at + 1, (byte) (y * 127.0F)).put(at + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    @Nullable
    public MeshData build() {
        if (vertices == 0) return null;
        int indexCount = mode == VertexFormat.Mode.QUADS ? vertices / 4 * 6 : vertices;
        return new MeshData(bytes.build(), new MeshData.DrawState(format, vertices, indexCount, mode, VertexFormat.IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }
}
