/*
 * Exposes a GwoPackReader's decrypted entries to Minecraft's resource loader as a pack. Lookups
 * and listings map resource locations to pack paths of the form directory/namespace/path and check
 * them against the reader. Each returned supplier decrypts afresh when opened and yields a stream
 * that zeroes its buffer on close. The nested suppliers build one such pack per open call, either
 * from a file path or from a jar stream, and closing the pack closes its reader.
 */
package com.selrinia.gwo.content.secure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.AbstractPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/** 복호화된 게임 asset을 평문 파일 없이 Minecraft 리소스 로더에 제공한다. */
public final class GwoPackResources extends AbstractPackResources {
    private final GwoPackReader reader;

    public GwoPackResources(PackLocationInfo location, GwoPackReader reader) {
        super(location); this.reader = reader;
    }

    @Override public @Nullable IoSupplier<InputStream> getRootResource(String... elements) {
        // Joins the elements into one path and normalizes it. A path that fails normalization is
        // reported as absent, not as an error.
        String path = GwoPackFormat.normalizePath(String.join("/", elements));
        return path != null && reader.exists(path) ? stream(path) : null;
    }

    @Override public @Nullable IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // Built without normalizing here; reader.exists and reader.read normalize it themselves.
        String path = type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
        return reader.exists(path) ? stream(path) : null;
    }

    @Override public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String base = type.getDirectory() + "/" + namespace + "/";
        // A null or blank path lists the whole namespace. A path that fails normalization yields
        // no results.
        String normalizedPath = path == null || path.isBlank() ? "" : GwoPackFormat.normalizePath(path);
        if (normalizedPath == null) return;
        // The trailing slash keeps prefix matching to whole directory names. With path "tex", base
        // "assets/ns/" gives prefix "assets/ns/tex/", which does not match
        // "assets/ns/texture.png".
        String prefix = base + (normalizedPath.isEmpty() ? "" : normalizedPath + "/");
        for (String entry : reader.paths()) {
            if (!entry.startsWith(prefix)) continue;
            // Removing base leaves the resource path; "assets/ns/tex/a.png" becomes "tex/a.png".
            // Entries that tryBuild rejects are skipped.
            String resourcePath = entry.substring(base.length());
            ResourceLocation location = ResourceLocation.tryBuild(namespace, resourcePath);
            if (location != null) output.accept(location, stream(entry));
        }
    }

    @Override public Set<String> getNamespaces(PackType type) {
        String prefix = type.getDirectory() + "/";
        Set<String> namespaces = new HashSet<>();
        for (String path : reader.paths()) {
            if (!path.startsWith(prefix)) continue;
            // Trace: with prefix "assets/" and path "assets/gwo/a.png", slash lands at 10 and the
            // namespace is "gwo". A file directly under "assets/" gives -1, and "assets//x" gives
            // an empty namespace; both are skipped.
            int slash = path.indexOf('/', prefix.length());
            if (slash <= prefix.length()) continue;
            String namespace = path.substring(prefix.length(), slash);
            if (ResourceLocation.isValidNamespace(namespace)) namespaces.add(namespace);
        }
        return Set.copyOf(namespaces);
    }

    /**
     * Closing the reader erases its key and archive; any IOException is dropped because this close
     * cannot throw it.
     */
    @Override public void close() { try { reader.close(); } catch (IOException ignored) {} }

    private IoSupplier<InputStream> stream(String path) {
        // Nothing is decrypted until the supplier is invoked, and each invocation runs a full read
        // with its own authentication and SHA-256 check.
        return () -> new ErasingByteArrayInputStream(reader.read(path));
    }

    private static final class ErasingByteArrayInputStream extends ByteArrayInputStream {
        private boolean closed;
        private ErasingByteArrayInputStream(byte[] bytes) { super(bytes); }
        @Override public void close() throws IOException {
            // Zeroes the plaintext and moves pos to count, so reads after close return end of
            // stream. The flag makes repeated closes return early.
            if (closed) return; closed = true; Arrays.fill(buf, (byte) 0); pos = count; super.close();
        }
    }

    /** 파일 경로의 암호화 .gwopack을 열어 리소스 팩으로 제공한다. */
    public static final class ResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path archive;
        public ResourcesSupplier(Path archive) { this.archive = archive; }
        @Override public PackResources openPrimary(PackLocationInfo location) { return open(location); }
        @Override public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return open(location); }
        private PackResources open(PackLocationInfo location) {
            // openPrimary and openFull both open a fresh reader, so each call gets its own key
            // copy and archive handle.
            try { return new GwoPackResources(location, GwoPackContentSecurity.open(archive)); }
            catch (IOException exception) { throw new IllegalStateException("Failed to open encrypted content pack " + archive, exception); }
        }
    }

    /** 실행 .jar에 포함된 암호화 .gwopack 스트림을 열어 리소스 팩으로 제공한다. */
    public static final class EmbeddedResourcesSupplier implements Pack.ResourcesSupplier {
        private final Supplier<InputStream> archive;
        public EmbeddedResourcesSupplier(Supplier<InputStream> archive) { this.archive = archive; }
        @Override public PackResources openPrimary(PackLocationInfo location) { return open(location); }
        @Override public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return open(location); }
        private PackResources open(PackLocationInfo location) {
            InputStream input = archive.get();
            if (input == null) throw new IllegalStateException("Embedded GWO protected assets are missing");
            try { return new GwoPackResources(location, GwoPackContentSecurity.open(input)); }
            catch (IOException exception) {
                // Closes the stream on failure and keeps any close error as a suppressed exception
                // on the cause.
                try { input.close(); } catch (IOException closeException) { exception.addSuppressed(closeException); }
                throw new IllegalStateException("Failed to open embedded GWO protected assets", exception);
            }
        }
    }
}
