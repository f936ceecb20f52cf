/*
 * Resolves jME asset names to content for the jME asset manager, first through the game's resource
 * manager and then through external content packs. locate tries a lookup for namespaced names; if
 * that finds nothing, assetPath turns the name into a pack-relative path, and the bytes read
 * through ExternalContentPacks are served from memory. A null from locate means not found, so a
 * missing resource, an unusable path, an empty pack read or an IOException while reading all end
 * in null rather than an error.
 */
package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.content.ExternalContentPacks;
import com.selrinia.gwo.shadowed.jme3.asset.AssetInfo;
import com.selrinia.gwo.shadowed.jme3.asset.AssetKey;
import com.selrinia.gwo.shadowed.jme3.asset.AssetLocator;
import com.selrinia.gwo.shadowed.jme3.asset.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class GwoJmeAssetLocator implements AssetLocator {
    
    /**
     * The root path is ignored; names are resolved exactly as given to locate.
     */
    @Override
    public void setRootPath(String rootPath) {}

    @Override
    public AssetInfo locate(AssetManager manager, AssetKey key) {
        String name = key.getName();
        AssetInfo minecraftResource = locateMinecraftResource(manager, key, name);
        if (minecraftResource != null) {
            return minecraftResource;
        }
        // Reached for names without a namespace and for namespaced names the resource manager
        // lacks; the namespaced ones then map to an assets/ path inside the packs.
        String path = assetPath(name);
        if (path == null) {
            return null;
        }
        try {
            // The whole file is read up front, so each openStream call returns a fresh stream over
            // the same byte array.
            byte[] content = ExternalContentPacks.readPackFile(path);
            if (content == null) {
                return null;
            }
            return new AssetInfo(manager, key) {
                @Override
                public InputStream openStream() {
                    return new ByteArrayInputStream(content);
                }
            };
        } catch (IOException ex) {
            return null;
        }
    }

    private static AssetInfo locateMinecraftResource(AssetManager manager, AssetKey key, String name) {
        ResourceLocation location = ResourceLocation.tryParse(name);
        // tryParse also accepts a bare path under the default namespace, so the colon check keeps
        // this lookup to names that spell out a namespace, such as gwo:models/rifle.gltf.
        if (location == null || !name.contains(":")) {
            return null;
        }
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Resource resource = resources.getResource(location).orElse(null);
        if (resource == null) {
            return null;
        }
        return new AssetInfo(manager, key) {
            @Override
            public InputStream openStream() {
                try {
                    // The resource is opened anew on each call; openStream declares no checked
                    // exception, so an IOException is wrapped unchecked.
                    return resource.open();
                } catch (IOException ex) {
                    throw new IllegalStateException(
                            "Failed to open jME resource " + location,
                            ex);
                }
            }
        };
    }

    private static String assetPath(String name) {
        ResourceLocation location = ResourceLocation.tryParse(name);
        // Example: gwo:models/rifle.gltf becomes assets/gwo/models/rifle.gltf.
        if (location != null && name.contains(":")) {
            return "assets/" + location.getNamespace() + "/" + location.getPath();
        }
        // Blank names and any name containing .. get no path; other names have backslashes turned
        // into forward slashes.
        if (name == null || name.isBlank() || name.contains("..")) {
            return null;
        }
        return name.replace('\\', '/');
    }
}
