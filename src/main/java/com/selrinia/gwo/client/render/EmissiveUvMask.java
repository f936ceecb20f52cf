package com.selrinia.gwo.client.render;

import java.util.function.IntBinaryOperator;

/** Tests a wrapped alpha mask against the pixel span of a UV rectangle. */
final class EmissiveUvMask {
    /**
     * Returns true when any alpha under the UV rectangle is non-zero. Invalid sizes or non-finite
     * UVs count as visible, so the quad is kept.
     */
    static boolean visible(int width, int height, float u0, float v0,
            float u1, float v1, IntBinaryOperator alphaAccessor) {
        if (width <= 0 || height <= 0
                || !Float.isFinite(u0) || !Float.isFinite(v0)
                || !Float.isFinite(u1) || !Float.isFinite(v1)) {
            return true;
        }
        if (Math.abs(u1 - u0) > 1F || Math.abs(v1 - v0) > 1F) {
            // Spans wider than one texture tile are treated as visible
            // instead of being scanned.
            return true;
        }
        // The span is widened by one pixel on the low side, and floorMod wraps indices into the
        // texture. For width 16 and u from 0 to 0.25, x runs from -1 to 4, and -1 reads column 15.
        int minX = (int) Math.floor(Math.min(u0, u1) * width) - 1;
        int maxX = (int) Math.ceil(Math.max(u0, u1) * width);
        int minY = (int) Math.floor(Math.min(v0, v1) * height) - 1;
        int maxY = (int) Math.ceil(Math.max(v0, v1) * height);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (alphaAccessor.applyAsInt(Math.floorMod(x, width),
                        Math.floorMod(y, height)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private EmissiveUvMask() {
    }
}
