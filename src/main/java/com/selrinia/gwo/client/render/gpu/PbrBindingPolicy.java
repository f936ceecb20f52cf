/*
 * Decides which glTF material and which Iris-related render features a draw uses, based on the
 * render pass and on whether Iris is active.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.render.GwoRenderPass;

public final class PbrBindingPolicy {
    private PbrBindingPolicy() {}

    public static GltfRenderMaterial route(GltfRenderMaterial authored, boolean irisActive) {
        return authored == null ? null : authored.forShaderPack(irisActive);
    }

    public static GltfRenderMaterial route(GltfRenderMaterial gltf, GltfRenderMaterial mtlTk,
            boolean irisActive) {
        // Chooses the glTF material under Iris and the other one otherwise, without checking
        // either for null.
        return irisActive ? gltf : mtlTk;
    }

    public static boolean usesShaderPackMaterial(GwoRenderPass pass, boolean irisActive) {
        return irisActive && pass != null && pass.shaderPackShaderAllowed();
    }

    /**
     * A null pass or a shadow pass never gets extended targets, even with Iris active.
     */
    public static boolean usesExtendedTargets(GwoRenderPass pass, boolean irisActive,
            boolean shadowPass) {
        return irisActive && !shadowPass
                && pass != null && pass.irisExtendedTargetsAllowed();
    }

    /**
     * Transparent blending needs a pass that allows shader pack shaders, no shadow pass and a
     * transparent material; if any of these fails, the result is false.
     */
    public static boolean usesTransparentBlend(GltfRenderMaterial material,
            GwoRenderPass pass, boolean irisActive, boolean shadowPass) {
        return usesShaderPackMaterial(pass, irisActive) && !shadowPass
                && TransparencyPolicy.isTransparent(material);
    }
}
