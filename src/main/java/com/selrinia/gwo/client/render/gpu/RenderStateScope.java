/*
 * Sets and restores fixed-function GL state through RenderSystem around a material draw. In FULL
 * mode apply sets blending, the depth mask, the depth test and culling outright. RESTRICT_ONLY
 * changes state only to enable blending, stop depth writes, turn off the depth test or disable
 * culling, and leaves the rest as inherited. restore sets the shader color and all four flags from
 * the values passed in.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

public final class RenderStateScope {
    public enum ApplyMode {
        RESTRICT_ONLY,
        FULL
    }

    private RenderStateScope() {
    }

    /**
     * For example, RESTRICT_ONLY with transparent false, depthWrite true, depthTest true and
     * doubleSided false makes no calls at all. FULL with the same arguments disables blending and
     * enables depth writes, the depth test and culling.
     */
    public static void apply(ApplyMode mode,
                             boolean transparent,
                             boolean depthWrite,
                             boolean depthTest,
                             boolean doubleSided) {
        if (transparent) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else if (mode == ApplyMode.FULL) {
            RenderSystem.disableBlend();
        }
        if (mode == ApplyMode.FULL || !depthWrite) {
            RenderSystem.depthMask(depthWrite);
        }
        if (mode == ApplyMode.FULL || !depthTest) {
            if (depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
        }
        if (mode == ApplyMode.FULL || doubleSided) {
            if (doubleSided) {
                RenderSystem.disableCull();
            } else {
                RenderSystem.enableCull();
            }
        }
    }

    public static void restore(float red,
                               float green,
                               float blue,
                               float alpha,
                               boolean depthWrite,
                               boolean depthTest,
                               boolean cull,
                               boolean blend) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
        RenderSystem.depthMask(depthWrite);
        if (depthTest) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        if (cull) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
        if (blend) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
    }
}
