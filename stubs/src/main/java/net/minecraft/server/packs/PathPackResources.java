// Stand-in for Minecraft's PathPackResources and FilePackResources: the files of a folder or zip pack.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources extends AbstractPackResources {
    private final Path root;
    private final FileSystem zip;

    public PathPackResources(PackLocationInfo location, Path root, FileSystem zip) {
        super(location);
        this.root = root;
        this.zip = zip;
    }

    @Nullable
    private IoSupplier<InputStream> file(String path) {
        // Resolves the path as given; the game's PathPackResources first checks the path segments
        // and gives null for an invalid path, a check this stub skips.
        Path file = root.resolve(path);
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) { return file(String.join("/", elements)); }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return file(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> walk = Files.walk(start)) {
            walk.filter(Files::isRegularFile).sorted().forEach(file -> {
                ResourceLocation id = ResourceLocation.tryBuild(namespace, base.relativize(file).toString().replace('\\', '/'));
                if (id != null) output.accept(id, () -> Files.newInputStream(file));
            });
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return namespaces;
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isDirectory).map(p -> p.getFileName().toString().replace("/", ""))
                    .filter(ResourceLocation::isValidNamespace).forEach(namespaces::add);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return namespaces;
    }

    @Override
    public void close() {
        if (zip == null) return;
        try {
            zip.close();
        } catch (IOException ignored) {
        }
    }

    /** Opens a folder as it is, and a zip through a zip file system of its own, so the client and the server can both have it open. */
    public record Supplier(Path path, boolean zip) implements Pack.ResourcesSupplier {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            if (!zip) return new PathPackResources(location, path, null);
            try {
                FileSystem system = FileSystems.newFileSystem(path, Map.of());
                return new PathPackResources(location, system.getPath("/"), system);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }

        /**
         * Ignores the metadata and opens only the primary pack, whereas the game's suppliers also
         * stack the overlay folders that the metadata names.
         */
        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) { return openPrimary(location); }
    }
}
