/*
 * Describes how a glTF surface is shaded: six optional texture locations, four PBR scalars, alpha,
 * and depth and sidedness flags. The record is immutable. Each with and for method returns a new
 * instance, or this when nothing would change, clamping alpha and strengths on the way in.
 * Renderers read it through the has checks, textureOrDefault (which maps texture units to
 * locations), the derived alpha mode and the optical-surface test.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.resources.ResourceLocation;

/** Logical GLTF material plus texture descriptors. */
public record GltfRenderMaterial(ResourceLocation diffuse, ResourceLocation normal, ResourceLocation specular,
                                 ResourceLocation roughness, ResourceLocation metallic,
                                 ResourceLocation emissive, float specularStrength, float roughnessValue,
                                 float metallicValue, float emissiveStrength,
                                 float alpha, boolean depthWrite, boolean depthTest, boolean doubleSided) {
    /**
     * Only two modes exist, and alphaMode picks between them from the alpha value alone.
     */
    public enum AlphaMode { OPAQUE, BLEND }

    /**
     * The short form is fully opaque with depth write and test on and single-sided.
     */
    public GltfRenderMaterial(ResourceLocation diffuse, ResourceLocation normal, ResourceLocation specular,
                              ResourceLocation roughness, ResourceLocation metallic,
                              ResourceLocation emissive, float specularStrength, float roughnessValue,
                              float metallicValue, float emissiveStrength) {
        this(diffuse, normal, specular, roughness, metallic, emissive, specularStrength, roughnessValue,
                metallicValue, emissiveStrength, 1F, true, true, false);
    }

    public static GltfRenderMaterial of(ResourceLocation diffuse) {
        // Diffuse-only material with specular 0.35, roughness 0.55, and metallic and emissive 0.
        return new GltfRenderMaterial(diffuse, null, null, null, null, null, 0.35F, 0.55F, 0F, 0F);
    }

    public static GltfRenderMaterial of(ResourceLocation diffuse, ResourceLocation normal, ResourceLocation specular) {
        return new GltfRenderMaterial(diffuse, normal, specular, null, null, null, 0.35F, 0.55F, 0F, 0F);
    }

    public GltfRenderMaterial withAlpha(float alpha) {
        // Only alpha changes, and it is clamped, so withAlpha(1.4) stores 1 and withAlpha(-1)
        // stores 0.
        return new GltfRenderMaterial(diffuse, normal, specular, roughness, metallic, emissive,
                specularStrength, roughnessValue, metallicValue, emissiveStrength,
                Math.clamp(alpha, 0F, 1F), depthWrite, depthTest, doubleSided);
    }

    public GltfRenderMaterial withEmissiveStrength(float strength) {
        // NaN and infinities become 0 and negatives rise to 0, so the stored strength is never
        // negative or non-finite.
        float safeStrength = Float.isFinite(strength) ? Math.max(0F, strength) : 0F;
        return new GltfRenderMaterial(diffuse, normal, specular, roughness, metallic, emissive,
                specularStrength, roughnessValue, metallicValue, safeStrength,
                alpha, depthWrite, depthTest, doubleSided);
    }

    public GltfRenderMaterial withTransparency(float alpha, boolean depthWrite, boolean depthTest, boolean doubleSided) {
        return new GltfRenderMaterial(diffuse, normal, specular, roughness, metallic, emissive,
                specularStrength, roughnessValue, metallicValue, emissiveStrength, Math.clamp(alpha, 0F, 1F),
                depthWrite, depthTest, doubleSided);
    }

    public GltfRenderMaterial forTransparentNode(GunDefinition.TransparentNodeSettings node) {
        // A node texture replaces the whole material with one holding no normal, specular,
        // roughness or metallic map, specular 0, roughness 1, metallic 0 and the node's emissive.
        // Without a node texture this material is kept, and the node's transparency is applied
        // either way.
        GltfRenderMaterial base = node.texture() == null ? this :
                new GltfRenderMaterial(node.texture(), null, null, null, null, node.emissive(),
                        0F, 1F, 0F, node.emissiveStrength());
        return base.withTransparency(node.alpha(), node.depthWrite(), node.depthTest(),
                node.doubleSided());
    }

    public GltfRenderMaterial withOpticalSurface(float specular, float roughness) {
        // The parameters shadow the record fields, so the accessor calls keep the existing
        // specular and roughness maps while the parameters become clamped scalars, e.g. (5, 0)
        // stores 4 and 0.01. Metallic is forced to 0 and the surface becomes double-sided.
        return new GltfRenderMaterial(diffuse, normal, specular(), roughness(), metallic(), emissive,
                Math.clamp(specular, 0F, 4F), Math.clamp(roughness, 0.01F, 1F),
                0F, emissiveStrength, alpha, depthWrite, depthTest, true);
    }

    /** Drops the normal, specular, roughness and metallic maps and resets their scalar values. */
    public GltfRenderMaterial withoutReflectiveMaps() {
        // Exact comparisons against the stripped values let an already stripped material return
        // itself without allocating.
        if (normal == null && specular == null && roughness == null && metallic == null
                && specularStrength == 0F && roughnessValue == 1F && metallicValue == 0F) return this;
        return new GltfRenderMaterial(diffuse, null, null, null, null, emissive,
                0F, 1F, 0F, emissiveStrength, alpha, depthWrite, depthTest, doubleSided);
    }

    /** Keeps the PBR maps only when a shader pack is in use. */
    public GltfRenderMaterial forShaderPack(boolean shaderPackInUse) {
        return shaderPackInUse ? this : withoutReflectiveMaps();
    }

    public boolean hasNormal() { return normal != null; }
    public boolean hasSpecular() { return specular != null; }
    public boolean hasRoughness() { return roughness != null; }
    public boolean hasMetallic() { return metallic != null; }
    public boolean hasEmissive() { return emissive != null; }
    /** A transparent, double-sided, highly specular and smooth material is treated as an optical surface. */
    public boolean opticalSurface() { return transparent() && doubleSided && specularStrength >= 0.8F && roughnessValue <= 0.2F; }
    /**
     * Units 0, 1 and 3 to 6 map to textures; unit 2, any other value, or a null texture yields the
     * fallback.
     */
    public ResourceLocation textureOrDefault(int unit, ResourceLocation fallback) {
        ResourceLocation texture = switch (unit) {
            case 0 -> diffuse;
            case 1 -> normal;
            case 3 -> specular;
            case 4 -> roughness;
            case 5 -> metallic;
            case 6 -> emissive;
            default -> null;
        };
        return texture == null ? fallback : texture;
    }
    /**
     * Anything below 0.999 blends, so 0.998 is BLEND and 0.9995 is OPAQUE.
     */
    public AlphaMode alphaMode() { return alpha < 0.999F ? AlphaMode.BLEND : AlphaMode.OPAQUE; }
    public boolean transparent() { return alphaMode() == AlphaMode.BLEND; }
}
