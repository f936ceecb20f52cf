// Stand-in for Minecraft's FolderRepositorySource: finds folder and .zip packs in a directory and
// hands each to a callback with a supplier that reads its files.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.server.packs.PathPackResources;
import net.minecraft.world.level.validation.DirectoryValidator;

public class FolderRepositorySource {
    public static void discoverPacks(Path folder, DirectoryValidator validator, BiConsumer<Path, Pack.ResourcesSupplier> output)
            throws IOException {
        List<Path> entries;
        try (Stream<Path> list = Files.list(folder)) {
            entries = list.sorted().toList();
        }
        for (Path entry : entries) {
            if (Files.isSymbolicLink(entry) && !validator.isAllowed(entry)) continue;
            boolean zip = Files.isRegularFile(entry) && entry.getFileName().toString().endsWith(".zip");
            if (Files.isDirectory(entry) || zip) output.accept(entry, new PathPackResources.Supplier(entry, zip));
        }
    }
}
