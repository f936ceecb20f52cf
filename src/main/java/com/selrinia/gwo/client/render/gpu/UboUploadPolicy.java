/*
 * Chooses where per-segment visibility is applied. When visible ranges are drawn and segment
 * ranges exist, the draw ranges handle it: the UBO neither hides segments nor hashes visibility,
 * and the uniform is fixed at 1.0. Otherwise the uniform carries 1.0 for visible and 0.0 for
 * hidden.
 */
package com.selrinia.gwo.client.render.gpu;

final class UboUploadPolicy {
    private UboUploadPolicy() {
    }

    static boolean visibilityHandledByDrawRanges(boolean drawVisibleRanges, boolean hasSegmentRanges) {
        return drawVisibleRanges && hasSegmentRanges;
    }

    static boolean hideInvisibleInUbo(boolean drawVisibleRanges, boolean hasSegmentRanges) {
        return !visibilityHandledByDrawRanges(drawVisibleRanges, hasSegmentRanges);
    }

    static boolean hashVisibility(boolean drawVisibleRanges, boolean hasSegmentRanges) {
        return !visibilityHandledByDrawRanges(drawVisibleRanges, hasSegmentRanges);
    }

    static float visibleUniform(boolean drawVisibleRanges, boolean hasSegmentRanges, boolean visible) {
        return visibilityHandledByDrawRanges(drawVisibleRanges, hasSegmentRanges) ? 1.0F : (visible ? 1.0F : 0.0F);
    }
}
