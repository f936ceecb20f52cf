/*
 * Defines the binary layout of the asset index, the rule deciding which paths must be encrypted,
 * and the per-asset key, key-id and associated-data derivations. encode and decode share
 * validateId, validateAsset and the length-prefixed string helpers, so both sides enforce the same
 * constraints. The layout is: magic, version, pack id, key id, count, and then for each asset its
 * path, blob, size, 12-byte nonce and 32-byte hash, with nothing after. Asset and Index copy their
 * arrays and list on the way in. encrypts decides both which entries an archive must not hold in
 * plaintext and which paths qualify as assets.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Strict encoder/decoder for the protected asset index and AEAD bindings. */
public final class SelectiveZipFormat {
  public static final String INDEX = "META-INF/gwo/secure-assets-v1.bin";
  public static final String BLOBS = "META-INF/gwo/objects/";
  /**
   * Caps both the number of ZIP entries and the asset count in the index.
   */
  public static final int MAX_ENTRIES = 10_000;
  public static final long MAX_ASSET_BYTES = 512L * 1024L * 1024L;
  private static final int MAGIC = 0x47575341; // GWSA
  private static final int VERSION = 1;
  /**
   * Enforced after encoding and before decoding; the archive also reads the index entry with this
   * same 2 MiB limit.
   */
  private static final int MAX_INDEX_BYTES = 2 * 1024 * 1024;
  /**
   * Stays well below the 65535 that the unsigned short length prefix could express.
   */
  private static final int MAX_STRING_BYTES = 1024;
  /**
   * Matched as case-insensitive suffixes of paths under assets/.
   */
  private static final Set<String> MEDIA_EXTENSIONS =
      Set.of(
          ".glb",
          ".gltf",
          ".bin",
          ".png",
          ".jpg",
          ".jpeg",
          ".tga",
          ".ogg",
          ".wav",
          ".mp3",
          ".flac",
          ".dds",
          ".ktx",
          ".ktx2",
          ".webp");

  private SelectiveZipFormat() {}

  /** One encrypted asset; its ciphertext is stored in the blob entry under BLOBS. */
  public record Asset(String path, String blob, long size, byte[] nonce, byte[] sha256) {
    /**
     * Arrays are cloned on construction and again in each accessor, so each nonce() or sha256()
     * call returns a new copy.
     */
    public Asset {
      nonce = nonce.clone();
      sha256 = sha256.clone();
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

  /** Index describing all encrypted assets and their blob entries. */
  public record Index(String packId, String keyId, List<Asset> assets) {
    public Index {
      // Produces an unmodifiable list; null elements are rejected.
      assets = List.copyOf(assets);
    }
  }

  /**
   * For example, assets/x/textures/A.PNG lowercases to a path ending in .png and returns true,
   * while data/x/a.png returns false because it is not under assets/.
   */
  public static boolean encrypts(String path) {
    String normalized = GwoPackFormat.normalizePath(path);
    if (normalized == null || !normalized.startsWith("assets/")) return false;
    String lower = normalized.toLowerCase(Locale.ROOT);
    return MEDIA_EXTENSIONS.stream().anyMatch(lower::endsWith);
  }

  public static byte[] encode(Index index) throws IOException {
    validateId(index.packId());
    validateId(index.keyId());
    // Validation runs before anything is written; duplicate paths or blobs are detected inside the
    // loop, and the partial output is discarded when it throws.
    if (index.assets().size() > MAX_ENTRIES) throw new IOException("Too many protected assets");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(bytes)) {
      out.writeInt(MAGIC);
      out.writeInt(VERSION);
      writeString(out, index.packId());
      writeString(out, index.keyId());
      out.writeInt(index.assets().size());
      Set<String> paths = new HashSet<>();
      Set<String> blobs = new HashSet<>();
      for (Asset asset : index.assets()) {
        validateAsset(asset);
        if (!paths.add(asset.path()) || !blobs.add(asset.blob())) {
          throw new IOException("Duplicate protected asset");
        }
        writeString(out, asset.path());
        writeString(out, asset.blob());
        out.writeLong(asset.size());
        out.write(asset.nonce());
        out.write(asset.sha256());
      }
    }
    if (bytes.size() > MAX_INDEX_BYTES) throw new IOException("Protected asset index is too large");
    return bytes.toByteArray();
  }

  public static Index decode(byte[] bytes) throws IOException {
    if (bytes.length > MAX_INDEX_BYTES) throw new IOException("Protected asset index is too large");
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      // A short input makes readInt throw EOFException, which is reported below as a truncated
      // index.
      if (in.readInt() != MAGIC || in.readInt() != VERSION)
        throw new IOException("Unsupported protected asset index");
      String packId = readString(in);
      String keyId = readString(in);
      validateId(packId);
      validateId(keyId);
      int count = in.readInt();
      // A negative or oversized count is rejected before the list is allocated.
      if (count < 0 || count > MAX_ENTRIES) throw new IOException("Invalid protected asset count");
      List<Asset> assets = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        // Arguments are evaluated left to right, matching the stored field order. A truncated
        // nonce or hash comes back short and fails validateAsset.
        Asset asset =
            new Asset(
                readString(in), readString(in), in.readLong(), in.readNBytes(12), in.readNBytes(32));
        validateAsset(asset);
        assets.add(asset);
      }
      // The stream must be fully consumed; a single leftover byte rejects the index.
      if (in.read() != -1) throw new IOException("Trailing protected asset index data");
      Index result = new Index(packId, keyId, assets);
      // Paths and blobs must each be distinct across all assets, mirroring the duplicate check in
      // encode.
      if (result.assets().size() != result.assets().stream().map(Asset::path).distinct().count()
          || result.assets().size()
              != result.assets().stream().map(Asset::blob).distinct().count()) {
        throw new IOException("Duplicate protected asset");
      }
      return result;
    } catch (EOFException eof) {
      throw new IOException("Truncated protected asset index", eof);
    }
  }

  /** Derives a per-asset key from a pack master key with HMAC-SHA256. */
  public static byte[] deriveAssetKey(byte[] master, String path)
      throws GeneralSecurityException, IOException {
    // The key is HMAC-SHA256 keyed by the 32-byte master over a fixed label, a NUL and the path,
    // which yields 32 bytes.
    if (master == null || master.length != 32 || !validAssetPath(path)) {
      throw new IOException("Invalid protected asset key request");
    }
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(master, "HmacSHA256"));
    return mac.doFinal(("GWO-SELECTIVE-ZIP-ASSET-V1\0" + path).getBytes(StandardCharsets.UTF_8));
  }

  /** Builds a per-asset key id from the pack key id and a truncated hash of the path. */
  public static String responseKeyId(String keyId, String path) throws IOException {
    if (!validAssetPath(path)) throw new IOException("Invalid protected asset path");
    byte[] hash = GwoPackCrypto.sha256(path.getBytes(StandardCharsets.UTF_8));
    // The first 12 hash bytes become 24 hex digits, so key id k1 yields k1, a dot, and then 24 hex
    // characters.
    return keyId + "." + HexFormat.of().formatHex(hash, 0, 12);
  }

  public static byte[] aad(Index index, Asset asset) {
    // Fields are NUL-separated and the size is written in decimal; for pack p, key k, and size 5,
    // the text ends with the path, a NUL and 5.
    return ("GWO-SELECTIVE-ZIP-V1\0"
            + index.packId()
            + "\0"
            + index.keyId()
            + "\0"
            + asset.path()
            + "\0"
            + asset.size())
        .getBytes(StandardCharsets.UTF_8);
  }

  private static void validateAsset(Asset asset) throws IOException {
    // Blobs must lie under the blob prefix in normalized form, sizes must range from 0 to the
    // asset cap, and the nonce and hash must be exactly 12 and 32 bytes.
    if (!validAssetPath(asset.path())
        || !asset.blob().startsWith(BLOBS)
        || !asset.blob().equals(GwoPackFormat.normalizePath(asset.blob()))
        || asset.size() < 0
        || asset.size() > MAX_ASSET_BYTES
        || asset.nonce().length != 12
        || asset.sha256().length != 32) {
      throw new IOException("Invalid protected asset entry");
    }
  }

  private static boolean validAssetPath(String path) {
    // Asset paths must be encryptable, already normalized, and at most 256 UTF-8 bytes, which is
    // tighter than the general string limit.
    return encrypts(path)
        && path.equals(GwoPackFormat.normalizePath(path))
        && path.getBytes(StandardCharsets.UTF_8).length <= 256;
  }

  private static void validateId(String id) throws IOException {
    // One to 128 characters: a lowercase letter or digit first, then lowercase letters, digits,
    // underscore, dot or hyphen.
    if (id == null || !id.matches("[a-z0-9][a-z0-9_.-]{0,127}")) {
      throw new IOException("Invalid protected pack identifier");
    }
  }

  private static void writeString(DataOutputStream out, String text) throws IOException {
    byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
    if (encoded.length > MAX_STRING_BYTES) throw new IOException("Protected asset path is too long");
    // Length prefix as an unsigned 16-bit value, followed by the UTF-8 bytes.
    out.writeShort(encoded.length);
    out.write(encoded);
  }

  private static String readString(DataInputStream in) throws IOException {
    int length = in.readUnsignedShort();
    if (length > MAX_STRING_BYTES) throw new IOException("Protected asset path is too long");
    byte[] bytes = in.readNBytes(length);
    // A short read becomes EOFException, so decode reports it as truncation.
    if (bytes.length != length) throw new EOFException();
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
