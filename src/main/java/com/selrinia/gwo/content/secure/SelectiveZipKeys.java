/*
 * Provides the client-side key resolver: a single online key client, built during class
 * initialization from a signing public key, wrapped in a request cache that every resolve call
 * goes through. If building the client throws GeneralSecurityException, class initialization
 * fails.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.security.GeneralSecurityException;

/** Client resolver for selective ZIP asset keys, backed by a cached online key client. */
public final class SelectiveZipKeys {
  /**
   * Must stay above CACHE, because static fields initialize in textual order and CACHE binds
   * CLIENT::resolveAsset.
   */
  private static final GwoOnlineKeyClient CLIENT = createClient();
  private static final AssetKeyRequestCache CACHE =
      new AssetKeyRequestCache(CLIENT::resolveAsset, 8192, 250L);

  private SelectiveZipKeys() {}

  public static byte[] resolve(String packId, String keyId, String path)
      throws IOException, GeneralSecurityException {
    return CACHE.resolve(packId, keyId, path);
  }

  private static GwoOnlineKeyClient createClient() {
    try {
      byte[] signer =
          RuntimeOnlineMaterial.signingPublicKey("official-signing-v1");
      return new GwoOnlineKeyClient(
          GwoOnlineKeyClient.PRODUCTION_API, GwoPackKeyMaterial.decodeSigningPublic(signer));
    } catch (GeneralSecurityException exception) {
      // Surfaces the key-decoding failure as a class initialization error.
      throw new ExceptionInInitializerError(exception);
    }
  }
}
