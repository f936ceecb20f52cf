/*
 * Wraps a content key for one client and unwraps it again. wrap creates a new X25519 server key
 * pair, agrees a shared secret with the client's public key, and uses HKDF-SHA256 with a random
 * salt and an info block binding pack, key id, expiry and request nonce to derive a 32-byte wrap
 * key. It then encrypts the content key under a random 12-byte nonce, with
 * GwoKeyApiProtocol.keyWrapAad as associated data. unwrap rebuilds the same wrap key and
 * associated data from the envelope fields and the client's private key. Shared secrets and wrap
 * keys are erased in finally blocks.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** X25519 + HKDF-SHA256 key wrapping for gwo Online Key API envelopes. */
public final class GwoKeyEnvelopeCrypto {
    /**
     * Written first in the HKDF info block to separate this derivation from others.
     */
    private static final String HKDF_DOMAIN = "GWO-X25519-HKDF-V1";

    private GwoKeyEnvelopeCrypto() {}

    public record Wrapped(byte[] serverPublicKey, byte[] salt, byte[] nonce, byte[] encryptedKey) {
        public Wrapped {
            serverPublicKey = serverPublicKey.clone();
            salt = salt.clone();
            nonce = nonce.clone();
            encryptedKey = encryptedKey.clone();
        }
        @Override public byte[] serverPublicKey() { return serverPublicKey.clone(); }
        @Override public byte[] salt() { return salt.clone(); }
        @Override public byte[] nonce() { return nonce.clone(); }
        @Override public byte[] encryptedKey() { return encryptedKey.clone(); }
    }

    public static KeyPair ephemeralKeyPair() throws GeneralSecurityException {
        // Each call yields a new key pair, and wrap calls it once per content key.
        return KeyPairGenerator.getInstance("X25519").generateKeyPair();
    }

    public static Wrapped wrap(byte[] contentKey, PublicKey clientPublic,
                               String packId, String keyId, long expiresAt, byte[] requestNonce)
            throws GeneralSecurityException, IOException {
        KeyPair server = ephemeralKeyPair();
        byte[] salt = GwoPackCrypto.randomBytes(GwoKeyApiProtocol.HKDF_SALT_BYTES);
        // A new random nonce is drawn for every wrap, and each wrap also derives a new wrap key.
        byte[] nonce = GwoPackCrypto.randomBytes(12);
        byte[] shared = agree(server.getPrivate(), clientPublic);
        byte[] wrapKey = hkdf(shared, salt, info(packId, keyId, expiresAt, requestNonce),
                32);
        // Built only to compute associated data; encryptedKey and signature are empty because
        // keyWrapAad leaves them out.
        GwoKeyApiProtocol.KeyEnvelope metadata = new GwoKeyApiProtocol.KeyEnvelope(
                packId, keyId, expiresAt, requestNonce, server.getPublic().getEncoded(),
                salt, nonce, new byte[0], new byte[0]);
        try {
            byte[] encrypted = GwoPackCrypto.encrypt(wrapKey, nonce,
                    GwoKeyApiProtocol.keyWrapAad(metadata), contentKey);
            // The X.509-encoded server public key goes back to the caller for the envelope, and
            // unwrap decodes it with decodeX25519Public.
            return new Wrapped(server.getPublic().getEncoded(), salt, nonce, encrypted);
        } finally {
            GwoPackCrypto.erase(shared);
            GwoPackCrypto.erase(wrapKey);
        }
    }

    public static byte[] unwrap(GwoKeyApiProtocol.KeyEnvelope envelope, PrivateKey clientPrivate)
            throws GeneralSecurityException, IOException {
        PublicKey serverPublic = decodeX25519Public(envelope.serverPublicKey());
        byte[] shared = agree(clientPrivate, serverPublic);
        // Uses the same info fields as wrap, so the derived key matches only when pack id, key id,
        // expiry and request nonce are unchanged.
        byte[] wrapKey = hkdf(shared, envelope.salt(),
                info(envelope.packId(), envelope.keyId(), envelope.expiresAtEpochSeconds(),
                        envelope.requestNonce()), 32);
        try {
            return GwoPackCrypto.decrypt(wrapKey, envelope.nonce(),
                    GwoKeyApiProtocol.keyWrapAad(envelope), envelope.encryptedKey());
        } finally {
            GwoPackCrypto.erase(shared);
            GwoPackCrypto.erase(wrapKey);
        }
    }

    public static PublicKey decodeX25519Public(byte[] encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(encoded));
    }

    private static byte[] agree(PrivateKey privateKey, PublicKey publicKey)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }

    private static byte[] info(String packId, String keyId, long expiresAt, byte[] requestNonce)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            // writeUTF uses a 2-byte length prefix, unlike the protocol's 4-byte lengths, and
            // throws if a string exceeds 65535 encoded bytes.
            out.writeUTF(HKDF_DOMAIN);
            out.writeUTF(packId);
            out.writeUTF(keyId);
            out.writeLong(expiresAt);
            out.writeInt(requestNonce.length);
            out.write(requestNonce);
        }
        return buffer.toByteArray();
    }

    /** RFC 5869 HKDF-SHA256. Wrap and unwrap derive from the same info context. */
    private static byte[] hkdf(byte[] input, byte[] salt, byte[] info, int length)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: the pseudorandom key is HMAC(salt, input).
        byte[] prk = mac.doFinal(input);
        byte[] out = new byte[length], previous = new byte[0];
        int offset = 0;
        try {
            // Expand step: block i is HMAC(prk, previous block, info, i). Because SHA-256 gives 32
            // bytes, length 32 takes one block, while length 40 takes a full first block and 8
            // bytes of the second. The byte counter allows at most 255 blocks.
            for (int block = 1; offset < length; block++) {
                mac.init(new SecretKeySpec(prk, "HmacSHA256"));
                mac.update(previous); mac.update(info); mac.update((byte) block);
                byte[] next = mac.doFinal();
                // Each finished block is zeroed once it is no longer needed to chain the next one.
                GwoPackCrypto.erase(previous);
                previous = next;
                int count = Math.min(next.length, length - offset);
                System.arraycopy(next, 0, out, offset, count);
                offset += count;
            }
            return out;
        } finally {
            GwoPackCrypto.erase(prk);
            GwoPackCrypto.erase(previous);
            // The caller's info array is zeroed in place, so it cannot be reused after this call.
            Arrays.fill(info, (byte) 0);
        }
    }
}
