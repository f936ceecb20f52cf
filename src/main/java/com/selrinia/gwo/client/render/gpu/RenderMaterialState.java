/*
 * Holds a material in two forms: the original, for when a shader pack is in use, and its
 * forShaderPack(false) variant otherwise. EMPTY returns null for both.
 */
package com.selrinia.gwo.client.render.gpu;

public record RenderMaterialState(GltfRenderMaterial shaderPack, GltfRenderMaterial vanilla) {
    public static final RenderMaterialState EMPTY = new RenderMaterialState(null, null);

    public static RenderMaterialState of(GltfRenderMaterial material) {
        if (material == null) return EMPTY;
        return new RenderMaterialState(material, material.forShaderPack(false));
    }

    public GltfRenderMaterial material(boolean shaderPackInUse) {
        return shaderPackInUse ? shaderPack : vanilla;
    }
}
