/*
 * Computes and caches a SHA-256 hex fingerprint of the external content packs, passing the listed
 * runtime file extensions to the pack scanner. The digest is computed on first request and reused
 * until invalidate clears it. The ammo reload calls invalidate before it installs new definitions.
 */
package com.selrinia.gwo.content;

import com.mojang.logging.LogUtils;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;

import org.slf4j.Logger;

public final class ContentManifest {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile String cachedDigest;
    private static final Set<String> RUNTIME_EXTENSIONS = Set.of(".json", ".mcmeta", ".glb", ".gltf",
            ".bin", ".png", ".jpg", ".jpeg", ".tga", ".ogg");

    private ContentManifest() {
    }

    public static String digest() {
        // Reads the volatile field once, so the fast path needs no lock; the second check under
        // the lock stops two threads from both calculating.
        String cached = cachedDigest;
        if (cached != null) {
            return cached;
        }
        synchronized (ContentManifest.class) {
            if (cachedDigest == null) {
                cachedDigest = calculate();
            }
            return cachedDigest;
        }
    }

    /**
     * The next digest call will recompute.
     */
    public static void invalidate() {
        cachedDigest = null;
    }

    private static String calculate() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            ExternalContentPacks.updateManifestDigest(digest, RUNTIME_EXTENSIONS);
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception exception) {
            LOGGER.error("Failed to calculate gwo content manifest", exception);
            // This marker is cached like a real digest, so it persists until the next invalidate.
            return "manifest-error";
        }
    }
}
