/*
 * Holds the process-wide content-key provider and the signer lookup used to open protected packs.
 * The signer is loaded once during class initialization and used to build the default online
 * provider. Both open methods hand the current provider and the lookup to GwoPackReader, and
 * installContentKeyProvider swaps the provider for later opens.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

/** GWO's centralized choice of content-key provider for protected native packs. */
public final class GwoPackContentSecurity {
    /**
     * Must stay above contentKeys, because static fields initialize in textual order. If no key
     * exists for the id, the client constructor rejects the null signer and class initialization
     * fails.
     */
    private static final PublicKey TRUSTED_SIGNER = loadTrustedSigner();
    /**
     * Volatile, so a provider installed on one thread is seen by open calls on other threads.
     */
    private static volatile ContentKeyProvider contentKeys =
            new OnlineContentKeyProvider(new GwoOnlineKeyClient(
                    GwoOnlineKeyClient.PRODUCTION_API, TRUSTED_SIGNER));

    private GwoPackContentSecurity() {}

    /** Opens a pack, resolving content keys through the installed provider. */
    public static GwoPackReader open(Path archive) throws IOException {
        // The method reference captures the provider current at this call, so a later install does
        // not change readers that are already open.
        return GwoPackReader.open(archive, contentKeys::resolve,
                GwoPackContentSecurity::trustedSigner);
    }

    public static GwoPackReader open(InputStream archive) throws IOException {
        return GwoPackReader.open(archive, contentKeys::resolve,
                GwoPackContentSecurity::trustedSigner);
    }

    /** Installs a content-key provider; null restores the online default. */
    public static void installContentKeyProvider(ContentKeyProvider provider) {
        contentKeys = provider == null
                ? new OnlineContentKeyProvider(new GwoOnlineKeyClient(
                        GwoOnlineKeyClient.PRODUCTION_API, TRUSTED_SIGNER))
                : provider;
    }

    private static PublicKey trustedSigner(String signerId) throws GeneralSecurityException {
        byte[] encoded = RuntimeOnlineMaterial.signingPublicKey(signerId);
        // Returns null when there is no encoded key for the id, and decodes one otherwise.
        return encoded == null ? null : GwoPackKeyMaterial.decodeSigningPublic(encoded);
    }

    private static PublicKey loadTrustedSigner() {
        try {
            return trustedSigner("official-signing-v1");
        } catch (GeneralSecurityException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }
}
