/*
 * Opens a ZIP that carries a binary asset index, validates every entry against that index once at
 * construction, and then serves reads by path. The constructor decodes the index and checks each
 * non-directory entry: its name must already be normalized and unique, and it must not be media
 * that encrypts() would require to be protected. Each indexed asset must map to exactly one
 * existing blob entry, and every blob entry must be referenced. The results are frozen into
 * immutable maps and a sorted path list. read either returns a plaintext entry, or resolves a
 * 32-byte key, decrypts the asset's blob and checks its size and SHA-256. The instance owns the
 * open ZipFile until close.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Strictly validated read-only protected ZIP with explicit plaintext resources. */
public final class SelectiveZipArchive implements AutoCloseable {
  private final ZipFile zip;
  private final SelectiveZipFormat.Index index;
  /**
   * Every non-directory entry by its exact name, including the index and blob entries.
   */
  private final Map<String, ZipEntry> entries;
  /**
   * Protected assets keyed by their logical path, which never exists as a real entry.
   */
  private final Map<String, SelectiveZipFormat.Asset> assets;
  /**
   * Sorted listing view: plaintext entries plus protected asset paths, without the index or blobs.
   */
  private final List<String> paths;
  /**
   * May be null, in which case read fails for any protected asset.
   */
  private final AssetKeyResolver keys;

  /** Determines whether the file is a ZIP containing the protected asset index. */
  public static boolean isProtected(Path path) throws IOException {
    // Missing paths and directories return false without attempting to open a ZIP.
    if (!Files.isRegularFile(path)) return false;
    try (ZipFile zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8)) {
      return zip.getEntry(SelectiveZipFormat.INDEX) != null;
    }
  }

  /** A null key resolver is permitted only for public plaintext resources. */
  public SelectiveZipArchive(Path path, AssetKeyResolver keys) throws IOException {
    this.zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8);
    this.keys = keys;
    // Every failure below reaches the catch, which closes the ZipFile so a rejected archive leaves
    // no open handle.
    try {
      ZipEntry indexEntry = zip.getEntry(SelectiveZipFormat.INDEX);
      if (indexEntry == null) throw new IOException("ZIP has no protected asset index");
      this.index = SelectiveZipFormat.decode(readEntry(indexEntry, 2L * 1024L * 1024L));
      Map<String, ZipEntry> found = new HashMap<>();
      Enumeration<? extends ZipEntry> all = zip.entries();
      while (all.hasMoreElements()) {
        ZipEntry entry = all.nextElement();
        if (entry.isDirectory()) continue;
        String name = GwoPackFormat.normalizePath(entry.getName());
        // Requiring the name to equal its normalized form rejects any name that normalization
        // would alter, and putIfAbsent catches a second entry with the same name.
        if (name == null || !name.equals(entry.getName())
            || found.putIfAbsent(name, entry) != null) {
          throw new IOException("Unsafe or duplicate ZIP entry: " + entry.getName());
        }
        // Entries may be up to 16 bytes over the asset cap, matching the size + 16 limit that read
        // applies to blobs.
        if (found.size() > SelectiveZipFormat.MAX_ENTRIES
            || entry.getSize() > SelectiveZipFormat.MAX_ASSET_BYTES + 16L) {
          throw new IOException("Protected ZIP exceeds limits");
        }
        // Media under assets/ may only appear as encrypted blobs, never as readable entries.
        if (SelectiveZipFormat.encrypts(name)) {
          throw new IOException("Protected ZIP contains plaintext media: " + name);
        }
      }
      if (!found.containsKey("pack.mcmeta"))
        throw new IOException("Protected ZIP lacks pack.mcmeta");
      Map<String, SelectiveZipFormat.Asset> protectedAssets = new HashMap<>();
      Set<String> referencedBlobs = new HashSet<>();
      // An asset is rejected if its path also exists as a plain entry, if its blob is missing, if
      // its blob is shared with another asset, or if its path repeats.
      for (SelectiveZipFormat.Asset asset : index.assets()) {
        if (found.containsKey(asset.path()) || !found.containsKey(asset.blob())
            || !referencedBlobs.add(asset.blob())
            || protectedAssets.putIfAbsent(asset.path(), asset) != null) {
          throw new IOException("Invalid protected ZIP asset: " + asset.path());
        }
      }
      // Reverse check: any entry under the blob prefix that no asset claims is rejected.
      for (String entry : found.keySet()) {
        if (entry.startsWith(SelectiveZipFormat.BLOBS) && !referencedBlobs.contains(entry)) {
          throw new IOException("Unreferenced protected ZIP blob: " + entry);
        }
      }
      this.entries = Map.copyOf(found);
      this.assets = Map.copyOf(protectedAssets);
      List<String> visible = new ArrayList<>(found.keySet());
      visible.removeIf(
          candidate -> candidate.equals(SelectiveZipFormat.INDEX)
              || candidate.startsWith(SelectiveZipFormat.BLOBS));
      visible.addAll(protectedAssets.keySet());
      // Sorting makes listing order independent of ZIP order and hash map order.
      Collections.sort(visible);
      this.paths = List.copyOf(visible);
    } catch (IOException | RuntimeException exception) {
      zip.close();
      throw exception;
    }
  }

  public SelectiveZipFormat.Index index() {
    return index;
  }

  public List<String> paths() {
    return paths;
  }

  public boolean exists(String path) {
    // Plain names include the index and blob entries even though paths() leaves them out.
    return entries.containsKey(path) || assets.containsKey(path);
  }

  public boolean isEncrypted(String path) {
    return assets.containsKey(path);
  }

  /** Returns the plaintext SHA-256 recorded in the protected asset index, if any. */
  public byte[] plainHash(String path) {
    SelectiveZipFormat.Asset asset = assets.get(path);
    return asset == null ? null : asset.sha256();
  }

  /** Reads one public plaintext resource or one authenticated encrypted resource. */
  public byte[] read(String path) throws IOException {
    SelectiveZipFormat.Asset asset = assets.get(path);
    if (asset == null) {
      ZipEntry entry = entries.get(path);
      if (entry == null) throw new IOException("Missing protected ZIP entry " + path);
      // Plaintext entries are read directly, capped at the per-asset maximum.
      return readEntry(entry, SelectiveZipFormat.MAX_ASSET_BYTES);
    }
    if (keys == null) throw new IOException("Protected asset key provider is unavailable");
    byte[] key = null;
    byte[] encoded = null;
    try {
      // Keys are requested per asset path, so every protected read consults the resolver.
      key = keys.resolve(index.packId(), index.keyId(), path);
      if (key == null || key.length != 32)
        throw new IOException("Invalid protected asset key: " + path);
      // A blob may be at most 16 bytes longer than its asset; for a 100-byte asset, up to 116
      // bytes are read.
      encoded = readEntry(entries.get(asset.blob()), asset.size() + 16L);
      // The associated data combines pack id, key id, path and size, so the same blob read under
      // another path or index gets different input.
      byte[] plain =
          GwoPackCrypto.decrypt(key, asset.nonce(), SelectiveZipFormat.aad(index, asset), encoded);
      // Even a successful decryption is refused unless the length and the recorded SHA-256 both
      // match; the plaintext is zeroed before throwing.
      if (plain.length != asset.size()
          || !Arrays.equals(GwoPackCrypto.sha256(plain), asset.sha256())) {
        GwoPackCrypto.erase(plain);
        throw new IOException("Protected asset integrity check failed: " + path);
      }
      return plain;
    } catch (GeneralSecurityException exception) {
      throw new IOException("Cannot decrypt protected asset " + path, exception);
    } finally {
      // Runs on every exit, so the key and ciphertext buffers are zeroed; the returned plaintext
      // becomes the caller's to clear.
      GwoPackCrypto.erase(key);
      GwoPackCrypto.erase(encoded);
    }
  }

  /**
   * Rejects a null entry or a declared size over the limit, then reads limit + 1 bytes so that an
   * entry longer than declared is still caught; with a limit of 100, reading 101 bytes fails.
   */
  private byte[] readEntry(ZipEntry entry, long limit) throws IOException {
    if (entry == null || entry.getSize() > limit) {
      throw new IOException("Protected ZIP entry exceeds limit");
    }
    try (InputStream stream = zip.getInputStream(entry)) {
      byte[] bytes = stream.readNBytes((int) limit + 1);
      if (bytes.length > limit) throw new IOException("Protected ZIP entry exceeds limit");
      return bytes;
    }
  }

  @Override
  public void close() throws IOException {
    zip.close();
  }

  /** Supplies the key for one protected asset of a pack. */
  @FunctionalInterface
  public interface AssetKeyResolver {
    /**
     * read rejects a result that is not 32 bytes and zeroes the returned array after use.
     */
    byte[] resolve(String packId, String keyId, String path)
        throws IOException, GeneralSecurityException;
  }
}
