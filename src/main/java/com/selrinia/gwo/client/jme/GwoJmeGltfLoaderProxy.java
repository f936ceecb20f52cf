package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.shadowed.jme3.asset.AssetInfo;
import com.selrinia.gwo.shadowed.jme3.material.Material;
import com.selrinia.gwo.shadowed.jme3.scene.plugins.gltf.GltfLoader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * glTF loader that replaces every glTF material, including the default one,
 * with a lenient material that ignores all parameter and texture assignments.
 * Assets ending in ".glb" are handed to {@link GwoJmeGlbLoaderProxy}.
 */
public final class GwoJmeGltfLoaderProxy extends GltfLoader {
    
    /**
     * Template for the current load; cloned for each material handed out.
     */
    private Material safeMaterial;

    @Override
    public Object load(AssetInfo info) throws IOException {
        // A missing info or key gives an empty name, so such loads stay on the glTF path.
        String name = info != null && info.getKey() != null ? info.getKey().getName() : "";
        if (name.toLowerCase(Locale.ROOT).endsWith(".glb")) {
            // Binary glTF goes to a separate loader instance, which installs its own lenient
            // materials.
            return new GwoJmeGlbLoaderProxy().load(info);
        }
        // Must precede super.load so the parent loader never uses its original default material.
        installSafeDefaultMaterial(info);
        return super.load(info);
    }

    @Override
    public Material readMaterial(int materialIndex) {
        return cloneSafeMaterial();
    }

    private void installSafeDefaultMaterial(AssetInfo info) {
        safeMaterial = GwoJmeSafeMaterial.create();
        try {
            Field field = GltfLoader.class.getDeclaredField("defaultMat");
            field.setAccessible(true);
            // If the field cannot be found or set, the parent default stays, but readMaterial
            // still returns lenient materials.
            field.set(this, safeMaterial.clone());
        } catch (ReflectiveOperationException ignored) {
            // Default material stays as is; the readMaterial override still returns safe materials.
        }
    }

    private Material cloneSafeMaterial() {
        if (safeMaterial != null) {
            return safeMaterial.clone();
        }
        return GwoJmeSafeMaterial.create();
    }
}
