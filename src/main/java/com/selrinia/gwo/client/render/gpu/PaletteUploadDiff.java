/*
 * Remembers the bit patterns of the last palette floats so each update reports only the range
 * [start, end) that changed and needs uploading.
 */
package com.selrinia.gwo.client.render.gpu;

import java.nio.FloatBuffer;

final class PaletteUploadDiff {

    private final int[] bits;
    private int initialized;
    private int end;

    PaletteUploadDiff(int floatCapacity) {
        this.bits = new int[floatCapacity];
    }

    /**
     * Compares raw bits, so 0.0 and -0.0 count as different. Stored 1,2,3 and new 1,5,3,4 give
     * start 1 and end 4; with no change it returns -1 and end() is 0. The buffer's position is not
     * moved.
     */
    int update(FloatBuffer values) {
        int count = values.remaining();
        if (count > bits.length) {
            throw new IllegalArgumentException("Palette exceeds buffer capacity");
        }
        int start = -1;
        end = 0;
        for (int index = 0; index < count; index++) {
            int bitValue = Float.floatToRawIntBits(values.get(values.position() + index));
            if (index >= initialized || bits[index] != bitValue) {
                if (start < 0) start = index;
                end = index + 1;
                bits[index] = bitValue;
            }
        }
        initialized = Math.max(initialized, count);
        return start;
    }

    int end() {
        return end;
    }

    /**
     * Makes the next update report every value as changed.
     */
    void clear() {
        initialized = 0;
        end = 0;
    }
}
