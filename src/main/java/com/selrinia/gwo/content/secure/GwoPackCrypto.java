/*
 * Supplies the primitives the pack format builds on. These are random bytes, zlib compression with
 * a size-checked inflate, AES-256-GCM with a 12-byte nonce and a 128-bit tag, SHA-256, and Ed25519
 * signing and verification. It also zeroes key buffers. All members are static, and the only state
 * is one shared SecureRandom.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Small, dependency-free cryptographic toolkit for GWO's native encrypted pack format. */
public final class GwoPackCrypto {
    public static final byte COMPRESSION_NONE = 0;
    public static final byte COMPRESSION_DEFLATE = 1;
    private static final SecureRandom RANDOM = new SecureRandom();
    private GwoPackCrypto() {}

    public record Compressed(byte method, byte[] bytes) {
        /**
         * Copies the array on construction and on every access, so callers cannot alter the stored
         * bytes.
         */
        public Compressed { bytes = bytes.clone(); }
        public byte[] bytes() { return bytes.clone(); }
    }

    public static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        RANDOM.nextBytes(result);
        return result;
    }

    /**
     * Deterministically chooses the smaller of the deflated and the plain representation.
     */
    public static Compressed compress(byte[] plain) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // With nowrap false the output carries a zlib header and checksum, which matches the
        // default InflaterInputStream used in decompress.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
        try (DeflaterOutputStream output = new DeflaterOutputStream(buffer, deflater)) {
            output.write(plain);
        } finally { deflater.end(); }
        byte[] compressed = buffer.toByteArray();
        // Ties go to plain storage. For example, a 10-byte input that deflates to 18 bytes is kept
        // as NONE with the original 10 bytes.
        return compressed.length < plain.length
                ? new Compressed(COMPRESSION_DEFLATE, compressed)
                : new Compressed(COMPRESSION_NONE, plain);
    }

    /** Decompresses one entry and checks it against its declared size (at most 512 MiB). */
    public static byte[] decompress(byte method, byte[] encoded, long expectedSize)
            throws IOException {
        // Rejects a negative size, or one over 536870912 (512 MiB), before any work or allocation.
        if (expectedSize < 0 || expectedSize > 536870912L) {
            throw new IOException("Invalid decrypted entry size " + expectedSize);
        }
        if (method == COMPRESSION_NONE) {
            if (encoded.length != expectedSize) {
                throw new IOException("Uncompressed entry size mismatch");
            }
            // Returns the caller's own array rather than a copy.
            return encoded;
        }
        if (method != COMPRESSION_DEFLATE) {
            throw new IOException("Unsupported compression method " + method);
        }
        // The starting capacity is capped at 1 MiB, so a large declared size does not allocate its
        // full length up front.
        ByteArrayOutputStream output = new ByteArrayOutputStream(
                (int) Math.min(expectedSize, 1024 * 1024));
        try (InflaterInputStream input = new InflaterInputStream(
                new ByteArrayInputStream(encoded))) {
            byte[] chunk = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = input.read(chunk)) >= 0) {
                total += read;
                // The total is checked before each write, so the buffer never grows past the
                // declared size. For example, with 100 declared, a running total of 120 throws.
                if (total > expectedSize || total > 536870912L) {
                    throw new IOException("Inflated entry exceeds declared size");
                }
                output.write(chunk, 0, read);
            }
        }
        byte[] result = output.toByteArray();
        // Catches streams that end short of the declared size.
        if (result.length != expectedSize) throw new IOException("Inflated entry size mismatch");
        return result;
    }

    public static byte[] encrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plain)
            throws GeneralSecurityException {
        validateKeyAndNonce(key, nonce);
        // GCM requires a nonce that is unique for each key. The result is the ciphertext followed
        // by the 16-byte tag.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        return cipher.doFinal(plain);
    }

    public static byte[] decrypt(byte[] key, byte[] nonce, byte[] aad, byte[] encrypted)
            throws GeneralSecurityException {
        validateKeyAndNonce(key, nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        // A wrong key, a wrong nonce, wrong AAD or altered bytes fail the tag check with
        // AEADBadTagException.
        return cipher.doFinal(encrypted);
    }

    public static byte[] sha256(byte[] bytes) {
        // Every Java platform must provide SHA-256, so the checked exception is rethrown
        // unchecked.
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); }
        catch (GeneralSecurityException exception) { throw new IllegalStateException(exception); }
    }

    public static byte[] sign(PrivateKey privateKey, byte[] bytes)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(privateKey);
        signature.update(bytes);
        return signature.sign();
    }

    public static boolean verify(PublicKey publicKey, byte[] bytes, byte[] encodedSignature)
            throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initVerify(publicKey);
        signature.update(bytes);
        // Returns false for a signature that does not match the bytes.
        return signature.verify(encodedSignature);
    }

    public static void erase(byte[] bytes) {
        // Does nothing when given null.
        if (bytes != null) Arrays.fill(bytes, (byte) 0);
    }

    private static void validateKeyAndNonce(byte[] key, byte[] nonce) {
        if (key == null || key.length != 32) {
            throw new IllegalArgumentException("AES-256 key must contain 32 bytes");
        }
        if (nonce == null || nonce.length != 12) {
            throw new IllegalArgumentException("AES-GCM nonce must contain 12 bytes");
        }
    }
}
