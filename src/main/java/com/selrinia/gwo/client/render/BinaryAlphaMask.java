package com.selrinia.gwo.client.render;

import java.util.function.IntBinaryOperator;

/** Tells whether a wrapped alpha channel holds only fully transparent and fully opaque pixels. */
final class BinaryAlphaMask {
    /**
     * Returns true when every alpha is 0 or 255, so the mask can be drawn as a cut-out. Invalid
     * sizes return false, which keeps the translucent path.
     */
    static boolean isBinary(int width, int height, IntBinaryOperator alphaAt) {
        // An empty size or a missing reader counts as not binary, never as vacuously binary.
        if (width <= 0 || height <= 0 || alphaAt == null) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = alphaAt.applyAsInt(x, y);
                // The scan stops at the first partial alpha, so a soft mask is rejected early.
                if (alpha != 0 && alpha != 255) {
                    return false;
                }
            }
        }
        return true;
    }

    private BinaryAlphaMask() {
    }
}
