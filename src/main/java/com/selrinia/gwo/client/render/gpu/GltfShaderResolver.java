/*
 * Chooses the vanilla entity cutout shader when PbrBindingPolicy says the shader-pack material
 * path applies for this pass, otherwise GWO's bone UBO shader, which is null until registered.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.render.GwoRenderPass;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

public final class GltfShaderResolver {
    private GltfShaderResolver() {}

    public static ShaderInstance resolve(GltfRenderMaterial material, GwoRenderPass pass, boolean shaderPackInUse) {
        if (PbrBindingPolicy.usesShaderPackMaterial(pass, shaderPackInUse)) return GameRenderer.getRendertypeEntityCutoutShader();
        return GwoShaders.entityCutoutBoneUbo();
    }
}
