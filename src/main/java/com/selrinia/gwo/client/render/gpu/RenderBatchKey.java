/*
 * Captures, as one immutable record, everything that decides whether consecutive GPU draws may
 * share bound state. The factory sorts the free-form source label into a coarse class and copies
 * the material into a value record, so keys compare material fields rather than material identity.
 * Incomplete input yields null instead of a key, and RenderBatchPolicy reports a null key as the
 * NULL reason.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.render.GwoRenderPass;

import net.minecraft.resources.ResourceLocation;

record RenderBatchKey(GwoRenderPass pass,
                      Object renderTypeKey,
                      int shaderId,
                      Object bufferKey,
                      DrawState drawState,
                      MaterialKey material,
                      boolean transparent,
                      SourceClass sourceClass,
                      String source,
                      boolean shadow,
                      Object uboKey,
                      long uboGeneration) {
    /**
     * Returns null rather than throwing when any required part is missing: a null pass, render
     * type, buffer, draw state, material or UBO key, a shader id of 0, a draw state whose
     * complete() is false, or a source that classifies as UNKNOWN. For example, source "main_body"
     * becomes GUN and yields a key, while a null or blank source becomes UNKNOWN and yields null.
     */
    static RenderBatchKey of(GwoRenderPass pass, Object renderTypeKey, int shaderId, Object bufferKey, DrawState drawState,
                             GltfRenderMaterial material, boolean transparent, String source, boolean shadow,
                             Object uboKey, long uboGeneration) {
        SourceClass sourceClass = SourceClass.of(source);
        if (pass == null || renderTypeKey == null || shaderId == 0 || bufferKey == null ||
                drawState == null || !drawState.complete() || material == null || uboKey == null ||
                sourceClass == SourceClass.UNKNOWN) {
            return null;
        }
        return new RenderBatchKey(pass, renderTypeKey, shaderId, bufferKey, drawState,
                MaterialKey.of(material), transparent, sourceClass, source, shadow, uboKey, uboGeneration);
    }

    enum SourceClass {
        GUN,
        MODULE,
        ARMS,
        RETICLE,
        FX,
        GUI,
        UNKNOWN;

        /**
         * Prefix rules are tried in a fixed order and the first match wins, so "shell_eject" is FX
         * and "gun_barrel" is GUN. Null or blank text, the literal "unknown", and any prefix not
         * listed all map to UNKNOWN, which the factory then refuses.
         */
        static SourceClass of(String source) {
            if (source == null || source.isBlank() || "unknown".equals(source)) return UNKNOWN;
            if (source.startsWith("fx") || source.startsWith("shell") || source.startsWith("tracer") ||
                    source.startsWith("muzzle")) return FX;
            if (source.startsWith("module")) return MODULE;
            if (source.startsWith("arms")) return ARMS;
            if (source.startsWith("reticle")) return RETICLE;
            if (source.startsWith("gui") || source.startsWith("modify") ||
                    source.startsWith("item_icon") || source.startsWith("icon")) return GUI;
            if (source.startsWith("main") || source.startsWith("transparent") ||
                    source.startsWith("gun")) return GUN;
            return UNKNOWN;
        }
    }

    record DrawState(Object topologyKey, Object indexTypeKey, int vertexCount, long rangeSignature) {
        /**
         * A vertex count of 0 still counts as complete; only a negative count, or a missing
         * topology or index type, makes the state incomplete.
         */
        boolean complete() {
            return topologyKey != null && indexTypeKey != null && vertexCount >= 0;
        }
    }

    record MaterialKey(ResourceLocation diffuse,
                       ResourceLocation normal,
                       ResourceLocation specular,
                       ResourceLocation roughness,
                       ResourceLocation metallic,
                       ResourceLocation emissive,
                       float specularStrength,
                       float roughnessValue,
                       float metallicValue,
                       float emissiveStrength,
                       float alpha,
                       boolean depthWrite,
                       boolean depthTest,
                       boolean doubleSided) {
        /**
         * Copies each material getter into the record, so keys built from two distinct material
         * objects with equal fields compare equal.
         */
        static MaterialKey of(GltfRenderMaterial material) {
            return new MaterialKey(material.diffuse(), material.normal(), material.specular(),
                    material.roughness(), material.metallic(), material.emissive(),
                    material.specularStrength(), material.roughnessValue(), material.metallicValue(),
                    material.emissiveStrength(), material.alpha(), material.depthWrite(),
                    material.depthTest(), material.doubleSided());
        }
    }
}
