/*
 * Small transparency predicates. A null material counts as opaque. An alpha multiplier is visible
 * only when finite and above 0.001, so exactly 0.001, NaN and infinity are all hidden. The two
 * Iris PBR modes apply only in a transparent pass and are split by whether the surface is optical.
 */
package com.selrinia.gwo.client.render.gpu;

public final class TransparencyPolicy {
    private static final float VISIBLE_ALPHA_EPSILON = 0.001F;

    private TransparencyPolicy() {}

    public static boolean isTransparent(GltfRenderMaterial material) {
        return material != null && material.transparent();
    }

    public static boolean isVisible(float alphaMultiplier) {
        return Float.isFinite(alphaMultiplier) && alphaMultiplier > VISIBLE_ALPHA_EPSILON;
    }

    public static boolean usesNeutralIrisPbr(boolean transparentPass, boolean opticalSurface) {
        return transparentPass && !opticalSurface;
    }

    public static boolean usesOpticalIrisPbr(boolean transparentPass, boolean opticalSurface) {
        return transparentPass && opticalSurface;
    }
}
