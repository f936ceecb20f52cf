/*
 * Supplies key bytes for a pack or section id and a key id, and may fail with an I/O or security
 * exception.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.security.GeneralSecurityException;

@FunctionalInterface
public interface ContentKeyProvider {
    byte[] resolve(String packOrSectionId, String keyId)
            throws IOException, GeneralSecurityException;
}
