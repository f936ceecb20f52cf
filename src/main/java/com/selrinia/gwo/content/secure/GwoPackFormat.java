/*
 * Defines the binary layout of a .gwopack archive's header and manifest, the bytes that get
 * signed, and the associated data bound to each encryption. Every structure is written with
 * DataOutputStream as big-endian ints and longs plus length-prefixed UTF-8 strings and byte
 * arrays. The decoders read the same order back and reject a wrong magic, a version other than
 * VERSION, oversized or truncated fields, and trailing bytes. Header, Entry and Manifest hold
 * decoded values, while signatureData, manifestAad and entryAad derive further byte strings from a
 * header whose manifest nonce is already set.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GwoPackFormat {
  public static final int VERSION = 2;
  public static final String EXTENSION = ".gwopack";
  public static final String HEADER_ENTRY = "META-INF/gwopack/header.bin";
  public static final String MANIFEST_ENTRY = "META-INF/gwopack/manifest.bin";
  public static final String PAYLOAD_PREFIX = "payload/";

  public static final String SIGNATURE_DOMAIN = "GWO-GWOPACK-SIGNATURE-V2";

  public static final int AES_KEY_BYTES = 32;
  public static final int NONCE_BYTES = 12;
  public static final int SHA256_BYTES = 32;
  /**
   * Upper bound for an entry's declared plainSize, checked in decodeManifest: 512 * 1024 * 1024 =
   * 536,870,912 bytes.
   */
  public static final long MAX_ENTRY_BYTES = 512L * 1024L * 1024L;
  public static final int MAX_ENTRIES = 100_000;

  private static final int HEADER_MAGIC = 0x47575048; // GWPH
  private static final int MANIFEST_MAGIC = 0x4757504D; // GWPM
  /**
   * Caps every length-prefixed string at 1,048,576 bytes of UTF-8 on both write and read, so a
   * corrupt length field cannot force a huge allocation.
   */
  private static final int MAX_STRING_BYTES = 1 << 20;

  public record Header(
      int version,
      String packId,
      String keyId,
      String signerId,
      byte[] manifestNonce,
      byte[] signature) {
    /**
     * Null arrays become empty and others are cloned, and the accessors below clone again, so a
     * caller mutating its own array cannot change a header after construction.
     */
    public Header {
      manifestNonce = manifestNonce == null ? new byte[0] : manifestNonce.clone();
      signature = signature == null ? new byte[0] : signature.clone();
    }

    @Override
    public byte[] manifestNonce() {
      return manifestNonce.clone();
    }

    @Override
    public byte[] signature() {
      return signature.clone();
    }
  }

  public record Entry(
      String path,
      String blob,
      long plainSize,
      byte compression,
      byte[] nonce,
      byte[] sha256) {
    /**
     * Same copying as Header; a null nonce or hash becomes an empty array, which decodeManifest
     * would reject because both lengths must be exact.
     */
    public Entry {
      nonce = nonce == null ? new byte[0] : nonce.clone();
      sha256 = sha256 == null ? new byte[0] : sha256.clone();
    }

    @Override
    public byte[] nonce() {
      return nonce.clone();
    }

    @Override
    public byte[] sha256() {
      return sha256.clone();
    }
  }

  public record Manifest(List<Entry> entries) {
    public Manifest {
      // List.copyOf makes the list unmodifiable and throws on a null list or a null element.
      entries = List.copyOf(entries);
    }
  }

  private GwoPackFormat() {}

  /**
   * Field order must stay identical to decodeHeader; the signature is the last field, and
   * signatureData covers every field before it. The version is written as given, so only a header
   * carrying VERSION decodes again.
   */
  public static byte[] encodeHeader(Header header) throws IOException {
    var out = new ByteArrayOutputStream();
    try (var data = new DataOutputStream(out)) {
      data.writeInt(HEADER_MAGIC);
      data.writeInt(header.version());
      writeString(data, header.packId());
      writeString(data, header.keyId());
      writeString(data, header.signerId());
      writeBytes(data, header.manifestNonce());
      writeBytes(data, header.signature());
    }
    return out.toByteArray();
  }

  /**
   * The nonce length is read with a 64-byte ceiling but must then be exactly NONCE_BYTES (12), and
   * the signature may be up to 4096 bytes. Any EOFException, including those raised by readString
   * and readBytes on short reads, becomes a "Truncated" IOException.
   */
  public static Header decodeHeader(byte[] bytes) throws IOException {
    try (var data = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (data.readInt() != HEADER_MAGIC) {
        throw new IOException("Invalid .gwopack header magic");
      }
      int version = data.readInt();
      if (version != VERSION) {
        throw new IOException("Unsupported .gwopack version " + version);
      }
      Header header =
          new Header(
              version,
              readString(data),
              readString(data),
              readString(data),
              readBytes(data, 64),
              readBytes(data, 4096));
      if (header.manifestNonce().length != NONCE_BYTES) {
        throw new IOException("Invalid manifest nonce length");
      }
      // read() returns -1 only at end of input, so any leftover byte means the input holds more
      // than one encoded header.
      if (data.read() != -1) {
        throw new IOException("Trailing data in .gwopack header");
      }
      return header;
    } catch (EOFException exception) {
      throw new IOException("Truncated .gwopack header", exception);
    }
  }

  public static byte[] encodeManifest(Manifest manifest) throws IOException {
    // Sorting by path makes the output independent of list order, so the same set of entries
    // always encodes to the same bytes; a null path throws here.
    var entries =
        manifest.entries().stream()
            .sorted(Comparator.comparing(Entry::path))
            .toList();
    var out = new ByteArrayOutputStream();
    try (var data = new DataOutputStream(out)) {
      data.writeInt(MANIFEST_MAGIC);
      data.writeInt(VERSION);
      data.writeInt(entries.size());
      for (var entry : entries) {
        writeString(data, entry.path());
        writeString(data, entry.blob());
        data.writeLong(entry.plainSize());
        data.writeByte(entry.compression());
        writeBytes(data, entry.nonce());
        writeBytes(data, entry.sha256());
      }
    }
    return out.toByteArray();
  }

  public static Manifest decodeManifest(byte[] bytes) throws IOException {
    try (var data = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (data.readInt() != MANIFEST_MAGIC) {
        throw new IOException("Invalid encrypted manifest magic");
      }
      int version = data.readInt();
      if (version != VERSION) {
        throw new IOException("Unsupported encrypted manifest version " + version);
      }
      // The count is bounded before the ArrayList is sized from it, so a negative or huge count
      // fails at once.
      int entries = data.readInt();
      if (entries < 0 || entries > MAX_ENTRIES) {
        throw new IOException("Invalid manifest entry count " + entries);
      }
      var result = new ArrayList<Entry>(entries);
      Set<String> paths = new HashSet<>();
      Set<String> blobs = new HashSet<>();
      Set<String> nonces = new HashSet<>();
      for (int i = 0; i < entries; i++) {
        // Both strings pass through normalizePath before the checks below, so duplicates are found
        // on the normalized form; for example "./a\\b" and "a/b" both become "a/b", and the second
        // one is rejected. The blob must still start with "payload/" after normalization.
        var path = normalizePath(readString(data));
        var blob = normalizePath(readString(data));
        long plainSize = data.readLong();
        byte compression = data.readByte();
        byte[] nonce = readBytes(data, 64);
        byte[] hash = readBytes(data, 64);
        if (path == null || blob == null || !blob.startsWith(PAYLOAD_PREFIX)) {
          throw new IOException("Unsafe path in encrypted manifest");
        }
        if (!paths.add(path) || !blobs.add(blob)) {
          throw new IOException("Duplicate encrypted entry");
        }
        if (plainSize < 0 || plainSize > MAX_ENTRY_BYTES) {
          throw new IOException("Invalid plain size for " + path);
        }
        // Only compression modes 0 and 1 are known.
        if (compression != 0 && compression != 1) {
          throw new IOException("Unsupported compression for " + path);
        }
        // Nonces are compared through their Base64 text because a HashSet of byte arrays would
        // compare by identity; two entries sharing the same 12 bytes fail here.
        if (nonce.length != NONCE_BYTES
            || !nonces.add(Base64.getEncoder().encodeToString(nonce))) {
          throw new IOException("Invalid or repeated nonce for " + path);
        }
        if (hash.length != SHA256_BYTES) {
          throw new IOException("Invalid SHA-256 for " + path);
        }
        result.add(new Entry(path, blob, plainSize, compression, nonce, hash));
      }
      if (data.read() != -1) {
        throw new IOException("Trailing data in encrypted manifest");
      }
      return new Manifest(result);
    } catch (EOFException exception) {
      throw new IOException("Truncated encrypted manifest", exception);
    }
  }

  /**
   * Covers every header field except the signature, plus the GwoPackCrypto.sha256 value of the
   * encrypted manifest, under a fixed domain string so these bytes differ in form from other
   * structures. Whatever signature the passed header holds is ignored.
   */
  public static byte[] signatureData(Header headerWithoutSignature, byte[] encryptedManifest)
      throws IOException {
    var out = new ByteArrayOutputStream();
    try (var data = new DataOutputStream(out)) {
      writeString(data, SIGNATURE_DOMAIN);
      data.writeInt(headerWithoutSignature.version());
      writeString(data, headerWithoutSignature.packId());
      writeString(data, headerWithoutSignature.keyId());
      writeString(data, headerWithoutSignature.signerId());
      writeBytes(data, headerWithoutSignature.manifestNonce());
      writeBytes(data, GwoPackCrypto.sha256(encryptedManifest));
    }
    return out.toByteArray();
  }

  /**
   * Accepts only a payload laid out exactly as signatureData writes it: ids equal to the expected
   * ones, a nonce of exactly 12 bytes and a hash of exactly 32, nothing after them, and at most
   * 4096 bytes in total. The expected ids must be non-null because equals is called on them, and a
   * truncated payload propagates as EOFException rather than the message below.
   */
  public static void validateSignatureData(
      byte[] data, String packId, String keyId, String signerId) throws IOException {
    if (data == null || data.length > 4096) {
      throw new IOException("Invalid signing payload");
    }
    try (var input = new DataInputStream(new ByteArrayInputStream(data))) {
      if (!SIGNATURE_DOMAIN.equals(readString(input))
          || input.readInt() != VERSION
          || !packId.equals(readString(input))
          || !keyId.equals(readString(input))
          || !signerId.equals(readString(input))
          || readBytes(input, NONCE_BYTES).length != NONCE_BYTES
          || readBytes(input, SHA256_BYTES).length != SHA256_BYTES
          || input.read() != -1) {
        throw new IOException("Signing payload is not a matching content-pack signature");
      }
    }
  }

  /**
   * Uses the literal path "manifest", a plainSize of -1 and compression 0; decoded entries always
   * have a plainSize of at least 0, so no decoded entry's associated data equals the manifest's.
   */
  public static byte[] manifestAad(Header header) throws IOException {
    return aad("manifest", header.packId(), header.keyId(), -1L, (byte) 0);
  }

  /**
   * Binds the entry's path, declared size and compression mode to its pack and key, so moving a
   * ciphertext to another path or changing its size or compression in the manifest changes the
   * associated data. The blob name and nonce are not included.
   */
  public static byte[] entryAad(Header header, Entry entry) throws IOException {
    return aad(
        entry.path(),
        header.packId(),
        header.keyId(),
        entry.plainSize(),
        entry.compression());
  }

  /**
   * Turns backslashes into slashes and strips leading "./" repeatedly, then returns null for a
   * blank or absolute path, a NUL character, or an empty, "." or ".." segment. Example:
   * ".\\.\\img\\a.png" becomes "img/a.png", while "a/../b", "a//b" and "a/" give null.
   */
  public static String normalizePath(String value) {
    if (value == null) {
      return null;
    }
    var path = value.replace('\\', '/');
    while (path.startsWith("./")) {
      path = path.substring(2);
    }
    if (path.isBlank()
        || path.startsWith("/")
        || path.indexOf('\0') >= 0) {
      return null;
    }
    // A limit of -1 keeps trailing empty strings, so a trailing slash yields an empty segment and
    // is rejected instead of being silently dropped.
    for (String segment : path.split("/", -1)) {
      if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
        return null;
      }
    }
    return path;
  }

  /**
   * The domain string and field order are part of the format; changing either changes the
   * associated data produced for every existing pack.
   */
  private static byte[] aad(
      String path, String packId, String keyId, long plainSize, byte compression) throws IOException {
    var out = new ByteArrayOutputStream();
    try (var data = new DataOutputStream(out)) {
      writeString(data, "GWO-GWOPACK-AAD-V2");
      writeString(data, packId);
      writeString(data, keyId);
      writeString(data, path);
      data.writeLong(plainSize);
      data.writeByte(compression);
    }
    return out.toByteArray();
  }

  private static void writeString(DataOutputStream output, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_STRING_BYTES) {
      throw new IOException("String is too long");
    }
    output.writeInt(bytes.length);
    output.write(bytes);
  }

  /**
   * readNBytes returns fewer bytes at end of stream instead of throwing, so a short read is turned
   * into EOFException, which the decoders report as truncation.
   */
  private static String readString(DataInputStream input) throws IOException {
    int length = input.readInt();
    if (length < 0 || length > MAX_STRING_BYTES) {
      throw new IOException("Invalid string length");
    }
    byte[] bytes = input.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException();
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Writing imposes no length cap; each reader passes its own maximum to readBytes.
   */
  private static void writeBytes(DataOutputStream output, byte[] value) throws IOException {
    output.writeInt(value.length);
    output.write(value);
  }

  /**
   * The maximum is enforced before reading, so a corrupt length cannot allocate more than the
   * caller allows; callers still check exact lengths where they need them.
   */
  private static byte[] readBytes(DataInputStream input, int maximum) throws IOException {
    int length = input.readInt();
    if (length < 0 || length > maximum) {
      throw new IOException("Invalid byte-array length");
    }
    byte[] result = input.readNBytes(length);
    if (result.length != length) {
      throw new EOFException();
    }
    return result;
  }
}
