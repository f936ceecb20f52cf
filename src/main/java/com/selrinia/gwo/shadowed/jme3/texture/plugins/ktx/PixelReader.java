package com.selrinia.gwo.shadowed.jme3.texture.plugins.ktx;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads opengl pixel buffer data into provided out ByteBuffer.
 *
 */
public interface PixelReader {

    /**
     * Fills data from dataInput; kvdata and the sizes describe the pixel layout.
     */
    int readPixels(int imageSize, int lineWidth, byte[] kvdata, ByteBuffer data, DataInput dataInput) throws IOException;
}
