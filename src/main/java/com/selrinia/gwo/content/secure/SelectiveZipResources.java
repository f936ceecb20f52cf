/*
 * Adapts a SelectiveZipArchive to Minecraft's pack resource API. Lookups build archive paths as
 * directory/namespace/path and return suppliers that read, and for protected entries decrypt, only
 * when opened. The bytes are wrapped in a stream that zeroes its buffer on close. Listing and
 * namespace discovery walk the archive's sorted path list, so the index and blob entries are never
 * listed. One supplier opens a file path and resolves keys only for clients; the other copies an
 * embedded stream to a temporary file that close deletes.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** Minimal resource view that decrypts only protected entries into exact-size byte storage. */
public final class SelectiveZipResources extends AbstractPackResources {
  private final SelectiveZipArchive archive;
  /**
   * Null for file-backed packs; otherwise the temporary copy that close deletes.
   */
  private final Path temporaryArchive;

  public SelectiveZipResources(PackLocationInfo location, SelectiveZipArchive archive) {
    this(location, archive, null);
  }

  private SelectiveZipResources(
      PackLocationInfo location, SelectiveZipArchive archive, Path temporaryArchive) {
    super(location);
    this.archive = archive;
    this.temporaryArchive = temporaryArchive;
  }

  @Nullable
  @Override
  public IoSupplier<InputStream> getRootResource(String... elements) {
    // Elements that do not normalize yield no resource instead of an exception.
    String path = GwoPackFormat.normalizePath(String.join("/", elements));
    return path != null && archive.exists(path) ? stream(path) : null;
  }

  @Nullable
  @Override
  public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
    // For example, a client resources type and mymod:textures/a.png give
    // assets/mymod/textures/a.png.
    String path = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
    return archive.exists(path) ? stream(path) : null;
  }

  @Override
  public void listResources(
      PackType type,
      String namespace,
      String path,
      PackResources.ResourceOutput output) {
    String base = type.getDirectory() + "/" + namespace + "/";
    // A blank path lists the whole namespace, and a path that cannot be normalized lists nothing.
    String suffix = path == null || path.isBlank() ? "" : GwoPackFormat.normalizePath(path);
    if (suffix == null) return;
    // The trailing slash keeps textures from matching entries under texturesx/.
    String prefix = base + (suffix.isEmpty() ? "" : suffix + "/");
    for (String entry : archive.paths()) {
      if (!entry.startsWith(prefix)) continue;
      // Names that are not valid resource paths are skipped; each accepted entry gets a lazy
      // supplier.
      ResourceLocation location =
          ResourceLocation.tryBuild(namespace, entry.substring(base.length()));
      if (location != null) output.accept(location, stream(entry));
    }
  }

  @Override
  public Set<String> getNamespaces(PackType type) {
    String prefix = type.getDirectory() + "/";
    Set<String> result = new HashSet<>();
    for (String entry : archive.paths()) {
      if (!entry.startsWith(prefix)) continue;
      // The namespace is the text between the prefix and the next slash. Requiring slash >
      // prefix.length skips empty namespaces and files that sit directly under the directory, so
      // assets/mymod/x.png yields mymod.
      int slash = entry.indexOf('/', prefix.length());
      if (slash > prefix.length()) {
        String namespace = entry.substring(prefix.length(), slash);
        if (ResourceLocation.isValidNamespace(namespace)) result.add(namespace);
      }
    }
    return Set.copyOf(result);
  }

  private IoSupplier<InputStream> stream(String path) {
    // Each get() reads the archive again; a missing key or a failed integrity check surfaces as an
    // IOException from get().
    return () -> new ErasingStream(archive.read(path));
  }

  public boolean isEncrypted(PackType type, ResourceLocation location) {
    return archive.isEncrypted(
        type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
  }

  @Override
  public void close() {
    // Archive close errors are ignored so the temporary file is still deleted.
    try {
      archive.close();
    } catch (IOException ignored) {
    }
    if (temporaryArchive != null) {
      try {
        Files.deleteIfExists(temporaryArchive);
      } catch (IOException ignored) {
      }
    }
  }

  /** Clears the decrypted staging array as soon as Minecraft closes the stream. */
  private static final class ErasingStream extends ByteArrayInputStream {
    private ErasingStream(byte[] bytes) {
      super(bytes);
    }

    @Override
    public void close() throws IOException {
      // Zeroes the whole backing array before closing, so decrypted bytes do not outlive the
      // stream.
      Arrays.fill(buf, (byte) 0);
      super.close();
    }
  }

  public static final class Supplier implements Pack.ResourcesSupplier {
    private final Path path;
    /**
     * When false, a null resolver is passed, so only plaintext entries can be read and protected
     * reads throw.
     */
    private final boolean client;

    public Supplier(Path path, boolean client) {
      this.path = path;
      this.client = client;
    }

    @Override
    public PackResources openPrimary(PackLocationInfo location) {
      return open(location);
    }

    @Override
    public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
      return open(location);
    }

    /**
     * The pack interface cannot throw IOException, so open failures become IllegalStateException.
     */
    private PackResources open(PackLocationInfo location) {
      try {
        return new SelectiveZipResources(
            location, new SelectiveZipArchive(path, client ? SelectiveZipKeys::resolve : null));
      } catch (IOException exception) {
        throw new IllegalStateException("Cannot open protected ZIP " + path, exception);
      }
    }
  }

  public static final class EmbeddedResourcesSupplier implements Pack.ResourcesSupplier {
    private final java.util.function.Supplier<InputStream> archive;
    private final SelectiveZipArchive.AssetKeyResolver keys;

    public EmbeddedResourcesSupplier(java.util.function.Supplier<InputStream> archive) {
      this(archive, SelectiveZipKeys::resolve);
    }

    /**
     * Accepts any resolver; the public constructor always uses the online one.
     */
    EmbeddedResourcesSupplier(
        java.util.function.Supplier<InputStream> archive,
        SelectiveZipArchive.AssetKeyResolver keys) {
      this.archive = archive;
      this.keys = keys;
    }

    @Override
    public PackResources openPrimary(PackLocationInfo location) {
      return open(location);
    }

    @Override
    public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
      return open(location);
    }

    private PackResources open(PackLocationInfo location) {
      Path temporary = null;
      try {
        // The source stream is closed once copied; the archive then works from the temporary file.
        try (InputStream input = archive.get()) {
          if (input == null) throw new IOException("Protected built-in ZIP is missing");
          temporary = Files.createTempFile("gwo-protected-builtin-", ".zip");
          // Deletion at JVM exit acts as a fallback if close never runs.
          temporary.toFile().deleteOnExit();
          // createTempFile has already created the file, so the copy must replace it.
          Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
          return new SelectiveZipResources(
              location, new SelectiveZipArchive(temporary, keys), temporary);
        }
      } catch (IOException exception) {
        // Removes the copy on failure; the archive constructor has already closed its own ZipFile
        // when it throws.
        if (temporary != null) {
          try {
            Files.deleteIfExists(temporary);
          } catch (IOException ignored) {
          }
        }
        throw new IllegalStateException("Cannot open protected built-in ZIP", exception);
      }
    }
  }
}
