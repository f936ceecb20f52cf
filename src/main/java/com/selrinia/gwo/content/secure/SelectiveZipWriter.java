/*
 * Packs a resource-pack directory into an uncompressed ZIP, encrypting each file that
 * SelectiveZipFormat.encrypts selects under a key derived from a 32-byte master key and the file
 * name, and copying every other file unchanged. The input is checked in full before anything is
 * written. Files are walked in path-string order, and encrypted files become numbered objects
 * under META-INF/gwo/objects/. The index entry listing them is written last. Output first goes to
 * a temporary file beside the target, which is then moved into place, so a failure leaves the
 * existing output untouched.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SelectiveZipWriter {
    private SelectiveZipWriter() {}
    public static void write(Path input, Path output, String packId, String bundleKeyId, byte[] masterKey) throws IOException, GeneralSecurityException {
        // Both paths are normalized first so that ".." segments cannot hide an output path that
        // lies inside the input directory from the startsWith check.
        input = input.toAbsolutePath().normalize(); output = output.toAbsolutePath().normalize();
        if (!Files.isDirectory(input) || !Files.isRegularFile(input.resolve("pack.mcmeta"))) throw new IOException("Input pack needs a root pack.mcmeta");
        if (output.startsWith(input)) throw new IOException("Output ZIP must be outside the input directory");
        if (masterKey == null || masterKey.length != 32) throw new IOException("Invalid publisher master key"); List<Path> all;
        // Sorting by string gives the same entry order and object numbering on every run over the
        // same files.
        try (Stream<Path> walk = Files.walk(input)) { all = walk.sorted(Comparator.comparing(Path::toString)).toList(); }
        // This runs on the full walk before the regular-file filter, because isRegularFile follows
        // links and would let a linked file through.
        if (all.stream().anyMatch(Files::isSymbolicLink)) throw new IOException("Symbolic links are not allowed");
        all = all.stream().filter(Files::isRegularFile).toList();
        if (all.size() > 10000) throw new IOException("Too many pack files");
        // Rejects names that would collide with the reserved index entry or objects directory,
        // names that normalizePath would change, and files over 512 MiB.
        for (var source : all) { var name = input.relativize(source).toString().replace('\\', '/'); if (name.equals("META-INF/gwo/secure-assets-v1.bin") || name.startsWith("META-INF/gwo/objects/") || !name.equals(GwoPackFormat.normalizePath(name)) || Files.size(source) > 536870912L) throw new IOException("Invalid pack file: " + name); }
        var index = new SelectiveZipFormat.Index(packId, bundleKeyId, java.util.List.of()); byte[] encodedIndex = SelectiveZipFormat.encode(index); GwoPackCrypto.erase(encodedIndex);
        // The temporary file sits in the output's own directory, so the final move stays on one
        // filesystem.
        Files.createDirectories(output.getParent()); Path temporary = Files.createTempFile(output.getParent(), "gwo-protected-", ".zip.tmp"); try {
            var secureAssets = new ArrayList<SelectiveZipFormat.Asset>();
            // Level 0 stores entries without compression.
            try (var zip = new ZipOutputStream(Files.newOutputStream(temporary), StandardCharsets.UTF_8)) { zip.setLevel(0); int objectIndex = 0;
                for (var source : all) {
                    String name = input.relativize(source).toString().replace('\\', '/');
                    if (!SelectiveZipFormat.encrypts(name)) { write(zip, name, Files.readAllBytes(source)); continue; }
                    byte[] plain = Files.readAllBytes(source); byte[] key = null; byte[] encrypted = null;
                    try {
                        // Each object gets a fresh 12-byte IV and a zero-padded number in walk
                        // order, e.g. the third encrypted file becomes 00000002.bin.
                        byte[] iv = GwoPackCrypto.randomBytes(12); var object = "META-INF/gwo/objects/" + String.format(Locale.ROOT, "%08d.bin", objectIndex++);
                        var asset = new SelectiveZipFormat.Asset(name, object, plain.length, iv, GwoPackCrypto.sha256(plain));
                        // The authenticated data is built from an index with an empty asset list,
                        // because the full list is only known after every file is written.
                        var assetIndex = new SelectiveZipFormat.Index(packId, bundleKeyId, java.util.List.of());
                        key = SelectiveZipFormat.deriveAssetKey(masterKey, name); encrypted = GwoPackCrypto.encrypt(key, iv, SelectiveZipFormat.aad(assetIndex, asset), plain);
                        write(zip, object, encrypted); secureAssets.add(asset);
                    } finally { GwoPackCrypto.erase(plain); GwoPackCrypto.erase(key); GwoPackCrypto.erase(encrypted); }
                }
                // Throwing here discards the temporary file through the outer finally.
                if (secureAssets.isEmpty()) throw new IOException("Pack has no model, texture, or sound to encrypt");
                write(zip, "META-INF/gwo/secure-assets-v1.bin", SelectiveZipFormat.encode(new SelectiveZipFormat.Index(packId, bundleKeyId, secureAssets))); }
            // An atomic replace is tried first, and a plain replace is used when the filesystem
            // does not support atomic moves.
            try { Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); } catch (AtomicMoveNotSupportedException ignored) { Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temporary); }
    }
    /**
     * Entry times are fixed at 0, so the archive bytes do not depend on file modification times.
     */
    private static void write(ZipOutputStream zip, String name, byte[] data) throws IOException { var entry = new ZipEntry(name); entry.setTime(0); zip.putNextEntry(entry); zip.write(data); zip.closeEntry(); }
}
