package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.shadowed.jme3.asset.AssetInfo;
import com.selrinia.gwo.shadowed.jme3.material.Material;
import com.selrinia.gwo.shadowed.jme3.scene.plugins.gltf.GlbLoader;
import com.selrinia.gwo.shadowed.jme3.scene.plugins.gltf.GltfLoader;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * GLB loader that replaces every glTF material, including the default one,
 * with a lenient material that ignores all parameter and texture assignments.
 */
public final class GwoJmeGlbLoaderProxy extends GlbLoader {
    
    /**
     * Template for this load; each material handed out is a clone, so materials are never shared
     * between geometries.
     */
    private Material safeMaterial;

    @Override
    public Object load(AssetInfo info) throws IOException {
        // Must run before super.load so the default material is already replaced when the parent
        // loader uses it.
        installSafeDefaultMaterial(info);
        return super.load(info);
    }

    @Override
    public Material readMaterial(int materialIndex) {
        // The material index is ignored; every glTF material becomes a fresh lenient material.
        return cloneSafeMaterial();
    }

    private void installSafeDefaultMaterial(AssetInfo info) {
        safeMaterial = GwoJmeSafeMaterial.create();
        try {
            // The parent's default material is a private field, so it is replaced through
            // reflection.
            Field field = GltfLoader.class.getDeclaredField("defaultMat");
            field.setAccessible(true);
            field.set(this, safeMaterial.clone());
        } catch (ReflectiveOperationException ignored) {
            // Default material stays as is; the readMaterial override still returns safe materials.
        }
    }

    private Material cloneSafeMaterial() {
        if (safeMaterial != null) {
            return safeMaterial.clone();
        }
        // Covers calls made before any load has installed a template.
        return GwoJmeSafeMaterial.create();
    }
}
