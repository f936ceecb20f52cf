/*
 * Supplies materials whose setters discard every value. The glTF and GLB loader proxies use them,
 * so the parameters and textures those loaders assign have no effect.
 */
package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.shadowed.jme3.material.Material;
import com.selrinia.gwo.shadowed.jme3.math.ColorRGBA;
import com.selrinia.gwo.shadowed.jme3.shader.VarType;
import com.selrinia.gwo.shadowed.jme3.texture.Texture;

public final class GwoJmeSafeMaterial {
    private GwoJmeSafeMaterial() {}

    /**
     * Package-private; the loader proxies call it for their default material and for every
     * material index.
     */
    static Material create() {
        return new LenientMaterial();
    }

    /**
     * Material that silently ignores every parameter, texture, color, float and
     * boolean assignment.
     */
    public static final class LenientMaterial extends Material {
        
        @Override public void setParam(String name, VarType type, Object value) { /* ignored */ }
        @Override public void setParam(String name, Object value) { /* ignored */ }
        @Override public void setTextureParam(String name, VarType type, Texture value) { /* ignored */ }
        @Override public void setTexture(String name, Texture value) { /* ignored */ }
        @Override public void setColor(String name, ColorRGBA value) { /* ignored */ }
        @Override public void setFloat(String name, float value) { /* ignored */ }
        @Override public void setFloat(String name, Float value) { /* ignored */ }
        @Override public void setBoolean(String name, boolean value) { /* ignored */ }

        /**
         * Builds a new LenientMaterial instead of copying this one, so every clone is lenient too.
         */
        @Override
        public Material clone() {
            return new LenientMaterial();
        }
    }
}
