// Stand-in for Minecraft's ByteBufferBuilder: a growing native byte buffer that vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int resultOffset;

    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocateDirect(Math.max(16, capacity)).order(ByteOrder.nativeOrder()); }

    /** Makes room for bytes more and returns the native address where they go. */
    public long reserve(int bytes) { return MemoryUtil.memAddress(buffer) + reserveOffset(bytes); }

    /** Makes room for bytes more and returns their offset in the buffer. */
    int reserveOffset(int bytes) {
        if (writeOffset + bytes > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, writeOffset + bytes)).order(ByteOrder.nativeOrder());
            grown.put(buffer.duplicate().position(0).limit(writeOffset));
            buffer = grown;
        }
        int offset = writeOffset;
        writeOffset += bytes;
        return offset;
    }

    ByteBuffer buffer() { return buffer; }

    /** The bytes written since the last build, or null when none were. */
    public Result build() {
        if (writeOffset == resultOffset) return null;
        Result result = new Result(buffer.duplicate().position(resultOffset).limit(writeOffset).slice().order(ByteOrder.nativeOrder()));
        resultOffset = writeOffset;
        return result;
    }

    public void clear() {
        writeOffset = 0;
        resultOffset = 0;
    }

    /**
     * Only resets the offsets; Minecraft's frees the native memory.
     */
    @Override
    public void close() { clear(); }

    public static final class Result implements AutoCloseable {
        private final ByteBuffer bytes;

        Result(ByteBuffer bytes) { this.bytes = bytes; }

        public ByteBuffer byteBuffer() { return bytes; }

        @Override
        public void close() {}
    }
}
