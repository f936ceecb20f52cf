/*
 * Encodes and decodes the Online Key API's binary messages. Each message starts with a header of
 * magic, version and a type number, followed by fields written as length-prefixed UTF-8 strings,
 * length-prefixed byte arrays or 8-byte longs. The records clone their arrays both when built and
 * when read, so a value cannot be changed after construction. Decoders check the header, cap each
 * field length, and reject truncated input or trailing bytes. The same field layout also produces
 * the unsigned envelope bytes and the associated data that GwoKeyEnvelopeCrypto uses for key
 * wrapping.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Backend-independent binary messages exchanged over the gwo Online Key API.
 * The request nonce is bound into the AEAD associated data of the key wrap.
 */
public final class GwoKeyApiProtocol {
    /** Current envelope protocol version. */
    public static final int VERSION = 1;
    /** Media type for new Online Key API request and response envelopes. */
    public static final String CONTENT_TYPE = "application/vnd.gwo.key-v1";
    /**
     * Decoders accept request nonces of up to 64 bytes, so this size is not enforced when reading.
     */
    public static final int REQUEST_NONCE_BYTES = 32;
    public static final int HKDF_SALT_BYTES = 32;
    /**
     * Written as the first int of every message and checked first by decode.
     */
    private static final int MAGIC = 0x47574B41; // "GWKA"
    /**
     * Checked by writeString on encode and by readString on decode; the other two caps are applied
     * only when decoding.
     */
    private static final int MAX_STRING_BYTES = 256;
    private static final int MAX_KEY_BYTES = 4096;
    private static final int MAX_SIGN_DATA_BYTES = 4096;

    private GwoKeyApiProtocol() {}

    public record KeyRequest(String packId, String keyId, byte[] requestNonce, byte[] clientPublicKey) {
        /**
         * The compact constructor clones its inputs, so a null array throws a
         * NullPointerException.
         */
        public KeyRequest { requestNonce = requestNonce.clone(); clientPublicKey = clientPublicKey.clone(); }
        @Override public byte[] requestNonce() { return requestNonce.clone(); }
        @Override public byte[] clientPublicKey() { return clientPublicKey.clone(); }
    }

    public record AssetKeyRequest(String packId, String keyId, String assetPath,
                                  byte[] requestNonce, byte[] clientPublicKey) {
        public AssetKeyRequest { requestNonce = requestNonce.clone(); clientPublicKey = clientPublicKey.clone(); }
        @Override public byte[] requestNonce() { return requestNonce.clone(); }
        @Override public byte[] clientPublicKey() { return clientPublicKey.clone(); }
    }

    public record CreateKeyRequest(String packId, byte[] requestNonce, byte[] clientPublicKey) {
        public CreateKeyRequest {
            requestNonce = requestNonce.clone();
            clientPublicKey = clientPublicKey.clone();
        }
        @Override public byte[] requestNonce() { return requestNonce.clone(); }
        @Override public byte[] clientPublicKey() { return clientPublicKey.clone(); }
    }

    public record KeyEnvelope(
            String packId, String keyId, long expiresAtEpochSeconds,
            byte[] requestNonce, byte[] serverPublicKey, byte[] salt, byte[] nonce,
            byte[] encryptedKey, byte[] signature) {
        public KeyEnvelope {
            requestNonce = requestNonce.clone();
            serverPublicKey = serverPublicKey.clone();
            salt = salt.clone();
            nonce = nonce.clone();
            encryptedKey = encryptedKey.clone();
            signature = signature.clone();
        }
        @Override public byte[] requestNonce() { return requestNonce.clone(); }
        @Override public byte[] serverPublicKey() { return serverPublicKey.clone(); }
        @Override public byte[] salt() { return salt.clone(); }
        @Override public byte[] nonce() { return nonce.clone(); }
        @Override public byte[] encryptedKey() { return encryptedKey.clone(); }
        @Override public byte[] signature() { return signature.clone(); }
    }

    public record SignRequest(String packId, String keyId, byte[] signatureData) {
        public SignRequest { signatureData = signatureData.clone(); }
        @Override public byte[] signatureData() { return signatureData.clone(); }
    }

    public record SignResponse(String signerId, byte[] signature) {
        public SignResponse { signature = signature.clone(); }
        @Override public byte[] signature() { return signature.clone(); }
    }

    /**
     * Type 1 holds pack id, key id, request nonce and client public key, in that order. The
     * encoder does not cap array lengths, so a nonce longer than 64 bytes encodes but fails to
     * decode.
     */
    public static byte[] encodeKeyRequest(KeyRequest value) throws IOException {
        return encode(1, out -> {
            writeString(out, value.packId());
            writeString(out, value.keyId());
            writeBytes(out, value.requestNonce());
            writeBytes(out, value.clientPublicKey());
        });
    }

    /**
     * Fields are read in exactly the order encodeKeyRequest writes them, and the arguments are
     * evaluated left to right.
     */
    public static KeyRequest decodeKeyRequest(byte[] bytes) throws IOException {
        return decode(bytes, 1, in -> new KeyRequest(
                readString(in), readString(in), readBytes(in, 64),
                readBytes(in, MAX_KEY_BYTES)));
    }

    /**
     * Type 7 is the key request extended with an asset path after the key id.
     */
    public static byte[] encodeAssetKeyRequest(AssetKeyRequest value) throws IOException {
        return encode(7, out -> {
            writeString(out, value.packId());
            writeString(out, value.keyId());
            writeString(out, value.assetPath());
            writeBytes(out, value.requestNonce());
            writeBytes(out, value.clientPublicKey());
        });
    }

    public static AssetKeyRequest decodeAssetKeyRequest(byte[] bytes) throws IOException {
        return decode(bytes, 7, in -> new AssetKeyRequest(
                readString(in), readString(in), readString(in),
                readBytes(in, 64), readBytes(in, MAX_KEY_BYTES)));
    }

    /**
     * Type 2 has no key id, since it carries only the pack id with the nonce and public key.
     */
    public static byte[] encodeCreateKeyRequest(CreateKeyRequest value) throws IOException {
        return encode(2, out -> {
            writeString(out, value.packId());
            writeBytes(out, value.requestNonce());
            writeBytes(out, value.clientPublicKey());
        });
    }

    public static CreateKeyRequest decodeCreateKeyRequest(byte[] bytes) throws IOException {
        return decode(bytes, 2, in -> new CreateKeyRequest(
                readString(in), readBytes(in, 64), readBytes(in, MAX_KEY_BYTES)));
    }

    public static byte[] encodeKeyEnvelope(KeyEnvelope value) throws IOException {
        // Includes the signature field as given.
        return encodeEnvelope(value, true);
    }

    public static byte[] unsignedEnvelopeBytes(KeyEnvelope value) throws IOException {
        // Uses the same layout with the signature written as a zero-length field, so the output
        // does not depend on the signature value.
        return encodeEnvelope(value, false);
    }

    public static KeyEnvelope decodeKeyEnvelope(byte[] bytes) throws IOException {
        // Caps apply per field: request nonce, salt and nonce up to 64 bytes, encrypted key up to
        // 256, and server key and signature up to 4096.
        return decode(bytes, 3, in -> new KeyEnvelope(
                readString(in), readString(in), in.readLong(),
                readBytes(in, 64), readBytes(in, MAX_KEY_BYTES),
                readBytes(in, 64), readBytes(in, 64),
                readBytes(in, 256), readBytes(in, MAX_KEY_BYTES)));
    }

    public static byte[] encodeSignRequest(SignRequest value) throws IOException {
        return encode(4, out -> {
            writeString(out, value.packId());
            writeString(out, value.keyId());
            writeBytes(out, value.signatureData());
        });
    }

    public static SignRequest decodeSignRequest(byte[] bytes) throws IOException {
        return decode(bytes, 4, in -> new SignRequest(
                readString(in), readString(in), readBytes(in, MAX_SIGN_DATA_BYTES)));
    }

    public static byte[] encodeSignResponse(SignResponse value) throws IOException {
        return encode(5, out -> {
            writeString(out, value.signerId());
            writeBytes(out, value.signature());
        });
    }

    public static SignResponse decodeSignResponse(byte[] bytes) throws IOException {
        return decode(bytes, 5, in -> new SignResponse(readString(in), readBytes(in, MAX_KEY_BYTES)));
    }

    /** Associated data for the AEAD operation that wraps and unwraps the content key. */
    public static byte[] keyWrapAad(KeyEnvelope value) throws IOException {
        // Type 6 starts with a fixed domain label and covers every envelope field except
        // encryptedKey and signature, so the data can be computed before encryption;
        // GwoKeyEnvelopeCrypto.wrap relies on this.
        return encode(6, out -> {
            writeString(out, "GWO-KEY-WRAP-V1");
            writeString(out, value.packId());
            writeString(out, value.keyId());
            out.writeLong(value.expiresAtEpochSeconds());
            writeBytes(out, value.requestNonce());
            writeBytes(out, value.serverPublicKey());
            writeBytes(out, value.salt());
            writeBytes(out, value.nonce());
        });
    }

    private static byte[] encodeEnvelope(KeyEnvelope value, boolean signed) throws IOException {
        return encode(3, out -> {
            writeString(out, value.packId());
            writeString(out, value.keyId());
            out.writeLong(value.expiresAtEpochSeconds());
            writeBytes(out, value.requestNonce());
            writeBytes(out, value.serverPublicKey());
            writeBytes(out, value.salt());
            writeBytes(out, value.nonce());
            writeBytes(out, value.encryptedKey());
            // With signed false an empty array is written, which is a 4-byte zero length.
            writeBytes(out, signed ? value.signature() : new byte[0]);
        });
    }

    @FunctionalInterface
    private interface Writer { void write(DataOutputStream out) throws IOException; }
    /**
     * The header is three ints, or 12 bytes. For example, a KeyRequest with pack "ab", key "k", a
     * 32-byte nonce and a 44-byte X.509 X25519 key takes 12 + 6 + 5 + 36 + 48 = 107 bytes.
     */
    private static byte[] encode(int type, Writer writer) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so every written byte is in the buffer.
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(type);
            writer.write(out);
        }
        return buffer.toByteArray();
    }

    @FunctionalInterface
    private interface Reader<T> { T read(DataInputStream in) throws IOException; }
    private static <T> T decode(byte[] bytes, int type, Reader<T> reader) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The header is checked as magic, then version, then type, and each mismatch has its
            // own message.
            if (in.readInt() != MAGIC) throw new IOException("Invalid GWO key API message");
            if (in.readInt() != VERSION) throw new IOException("Unsupported GWO key API version");
            if (in.readInt() != type) throw new IOException("Unexpected GWO key API message type");
            T value = reader.read(in);
            // Any byte left after the last field fails the whole message, so each buffer must
            // contain exactly one message.
            if (in.read() != -1) throw new IOException("Trailing GWO key API data");
            return value;
        } catch (EOFException e) {
            throw new IOException("Truncated GWO key API message", e);
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        // Checked when writing, so that encode fails instead of producing a message that
        // readString would reject.
        if (utf8.length > MAX_STRING_BYTES) throw new IOException("GWO key API string is too long");
        writeBytes(out, utf8);
    }
    private static String readString(DataInputStream in) throws IOException {
        // Bytes are decoded without a validity check; malformed UTF-8 becomes replacement
        // characters rather than an error.
        return new String(readBytes(in, MAX_STRING_BYTES), StandardCharsets.UTF_8);
    }
    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }
    private static byte[] readBytes(DataInputStream in, int maximum) throws IOException {
        int length = in.readInt();
        // A negative or oversized length is rejected before readNBytes, so the bytes allocated for
        // a field never exceed the cap.
        if (length < 0 || length > maximum) throw new IOException("Invalid GWO key API field length");
        byte[] value = in.readNBytes(length);
        // readNBytes returns fewer bytes at end of stream, and that short read is reported as a
        // truncation.
        if (value.length != length) throw new EOFException();
        return value;
    }
}
