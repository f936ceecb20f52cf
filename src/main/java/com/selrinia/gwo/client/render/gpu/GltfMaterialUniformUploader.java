/*
 * Pushes one glTF material's flags and scalars into a shader program as Gwo-prefixed uniforms and,
 * under a shader pack, binds its emissive texture. Each value goes through the shader's own
 * Uniform object when the program declares it. Otherwise the raw GL location is written with
 * glUniform, which acts on the currently bound program, so the shader must already be in use when
 * upload runs. Raw locations are cached per program id and name until clear empties the cache.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.selrinia.gwo.client.render.fx.WeaponHeatEffects;
import com.selrinia.gwo.compat.IrisCompat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

public final class GltfMaterialUniformUploader {
    /**
     * Maps program id to uniform name to location; a missing name is cached as -1 too, so
     * glGetUniformLocation runs at most once per pair until clear.
     */
    private static final Map<Integer, Map<String, Integer>> UNIFORM_LOCATIONS = new HashMap<>();

    private GltfMaterialUniformUploader() {}

    public static void upload(ShaderInstance shader, GltfRenderMaterial material, float alphaMultiplier,
                              boolean opticalSurface) {
        // A null shader or material makes the whole upload a no-op.
        if (shader == null || material == null) return;
        bindIrisEmission(shader, material);
        setInt(shader, "GwoHasNormalMap", material.hasNormal() ? 1 : 0);
        setInt(shader, "GwoHasSpecularMap", material.hasSpecular() ? 1 : 0);
        setInt(shader, "GwoHasRoughnessMap", material.hasRoughness() ? 1 : 0);
        setInt(shader, "GwoHasMetallicMap", material.hasMetallic() ? 1 : 0);
        setInt(shader, "GwoHasEmissiveMap", material.hasEmissive() ? 1 : 0);
        // The optical flag is set when the caller forces it or when the material itself qualifies.
        setInt(shader, "GwoOpticalSurface", opticalSurface || material.opticalSurface() ? 1 : 0);
        setFloat(shader, "GwoSpecularStrength", material.specularStrength());
        setFloat(shader, "GwoRoughnessValue", material.roughnessValue());
        setFloat(shader, "GwoMetallicValue", material.metallicValue());
        // Emissive strength is scaled by the heat emission factor keyed by the emissive texture
        // location; red shift and sweep phase use the same key.
        setFloat(shader, "GwoEmissiveStrength", material.emissiveStrength()
                * WeaponHeatEffects.emission(material.emissive()));
        setFloat(shader, "GwoHeatRedShift", WeaponHeatEffects.redShift(material.emissive()));
        setFloat(shader, "GwoEmissionSweep", EmissionSweep.phaseFor(material.emissive()));
        // Final alpha is material alpha times the multiplier, e.g. 0.5 × 0.4 = 0.2, with no
        // clamping here.
        setFloat(shader, "GwoAlpha", material.alpha() * alphaMultiplier);
    }

    /**
     * While a shader pack is in use, binds the material's emissive texture to the texture unit
     * assigned to the GwoEmissiveSampler uniform, provided that unit is 3 or higher. The previously
     * active texture unit is restored afterwards.
     */
    private static void bindIrisEmission(ShaderInstance shader, GltfRenderMaterial material) {
        if (!material.hasEmissive() || !IrisCompat.isShaderPackInUse()) return;
        int emissive = uniformLocation(shader.getId(), "GwoEmissiveSampler");
        if (emissive < 0) return;
        int unit = GL20.glGetUniformi(shader.getId(), emissive);
        if (unit < 3) return;
        // The active unit is saved so the finally block restores it even if the texture lookup
        // throws.
        int previous = GlStateManager._getActiveTexture();
        try {
            int texture = Minecraft.getInstance().getTextureManager().getTexture(material.emissive()).getId();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
            GlStateManager._bindTexture(texture);
        } finally {
            GlStateManager._activeTexture(previous);
        }
    }

    public static void clear() {
        UNIFORM_LOCATIONS.clear();
    }

    private static void setInt(ShaderInstance shader, String name, int value) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) {
            uniform.set(value);
            // Uploading right away sends the value to GL now instead of waiting for the shader's
            // next apply.
            uniform.upload();
            return;
        }
        int location = uniformLocation(shader.getId(), name);
        if (location >= 0) GL20.glUniform1i(location, value);
    }

    private static void setFloat(ShaderInstance shader, String name, float value) {
        Uniform uniform = shader.getUniform(name);
        if (uniform != null) {
            uniform.set(value);
            uniform.upload();
            return;
        }
        int location = uniformLocation(shader.getId(), name);
        if (location >= 0) GL20.glUniform1f(location, value);
    }

    private static int uniformLocation(int shaderProgram, String name) {
        return UNIFORM_LOCATIONS.computeIfAbsent(shaderProgram, ignored -> new HashMap<>())
                .computeIfAbsent(name, uniform -> GL20.glGetUniformLocation(shaderProgram, uniform));
    }
}
