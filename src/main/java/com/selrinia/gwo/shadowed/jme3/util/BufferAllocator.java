package com.selrinia.gwo.shadowed.jme3.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A utility to enable the usage of direct buffers where needed.
 *
 */
public interface BufferAllocator {
    /**
     * Allocation and release go through one place so direct buffers can be freed.
     */
    public ByteBuffer allocate(int size);
    public void destroyDirectBuffer(Buffer byteBuffer);
}
