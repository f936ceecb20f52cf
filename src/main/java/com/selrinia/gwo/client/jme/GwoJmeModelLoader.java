/*
 * Loads models through one lazily built asset manager shared by all callers, and reports the
 * skinning controls found in each result. The manager reads gltf and glb files through the
 * lenient-material glTF proxy and json files through BedrockGeometryLoader, and finds files
 * through GwoJmeAssetLocator. loadModel and clear are synchronized on the class, so building,
 * using and dropping the manager happen under one lock.
 */
package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.shadowed.jme3.anim.SkinningControl;
import com.selrinia.gwo.shadowed.jme3.asset.AssetManager;
import com.selrinia.gwo.shadowed.jme3.asset.DesktopAssetManager;
import com.selrinia.gwo.shadowed.jme3.scene.Spatial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class GwoJmeModelLoader {
    
    /**
     * Null until the first load and again after clear.
     */
    private static AssetManager assetManager;

    private GwoJmeModelLoader() {}

    public static synchronized LoadedModel loadModel(ResourceLocation location) {
        // The location's string form, namespace:path, becomes the asset name, which the locator
        // resolves as a namespaced resource or pack file.
        Spatial spatial = assetManager().loadModel(location.toString());
        List<SkinningControl> controls = findSkinningControls(spatial);
        // With several controls the first one found wins: the root's own control, then those met
        // in depth-first order. The count lets callers notice the others.
        SkinningControl control = controls.isEmpty() ? null : controls.getFirst();
        return new LoadedModel(spatial, control, controls.size());
    }

    private static List<SkinningControl> findSkinningControls(Spatial spatial) {
        if (spatial == null) {
            return List.of();
        }
        List<SkinningControl> found = new ArrayList<>();
        // Identity set, because depthFirstTraversal also visits the root itself, and without it
        // the root's control would be listed twice.
        Set<SkinningControl> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        SkinningControl direct = spatial.getControl(SkinningControl.class);
        if (direct != null && unique.add(direct)) {
            found.add(direct);
        }
        spatial.depthFirstTraversal(child -> {
            SkinningControl control = child.getControl(SkinningControl.class);
            if (control != null && unique.add(control)) {
                found.add(control);
            }
        });
        return List.copyOf(found);
    }

    /**
     * Drops the cached asset manager; the next load creates a fresh one.
     */
    public static synchronized void clear() {
        assetManager = null;
    }

    private static AssetManager assetManager() {
        if (assetManager == null) {
            DesktopAssetManager manager = new DesktopAssetManager();
            manager.registerLoader(GwoJmeGltfLoaderProxy.class, "gltf", "glb");
            manager.registerLoader(BedrockGeometryLoader.class, "json");
            // Empty root path; the locator ignores root paths anyway.
            manager.registerLocator("", GwoJmeAssetLocator.class);
            assetManager = manager;
        }
        return assetManager;
    }

    /**
     * control is null and skinningControlCount is zero when the model has no skinning control.
     */
    public record LoadedModel(Spatial spatial, SkinningControl control, int skinningControlCount) {}
}
