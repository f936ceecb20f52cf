/*
 * Tests the protected pack ZIP: SelectiveZipWriter packs a folder into an archive, and
 * SelectiveZipArchive opened with a null key provider must read its plain entries yet refuse its
 * encrypted model. A key service that refuses requests checks that GwoOnlineKeyClient reports the
 * refusal as a permanent failure and that AssetKeyRequestCache asks again on each attempt. Copies
 * of a written archive with entries added or removed check the exact message for each kind of
 * archive that is refused at open time.
 */
package com.selrinia.gwo.content.secure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.keyservice.RefusingKeyService;

class SelectiveZipTest {
    /**
     * Plain entries are compared byte for byte after reading, so their exact bytes are kept in
     * constants.
     */
    private static final byte[] META = "{\"pack\":{\"pack_format\":48,\"description\":\"t\"}}".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GUN = "{\"display_name\":\"Test\"}".getBytes(StandardCharsets.UTF_8);
    /**
     * A file under assets/gwo/models counts as media and is expected to be stored encrypted.
     */
    private static final String MODEL = "assets/gwo/models/test.glb";

    @TempDir Path dir;

    /**
     * Each call builds a fresh three-file pack and writes it with pack id "testpack", key id
     * "key1" and a new random 32-byte master key.
     */
    private Path writeProtectedPack() throws Exception {
        Path pack = dir.resolve("pack");
        Files.createDirectories(pack.resolve("weapons/firearms"));
        Files.createDirectories(pack.resolve("assets/gwo/models"));
        Files.write(pack.resolve("pack.mcmeta"), META);
        Files.write(pack.resolve("weapons/firearms/test.json"), GUN);
        // Only eight header bytes are written, since no test decrypts the model.
        Files.write(pack.resolve(MODEL), new byte[] {'g', 'l', 'T', 'F', 2, 0, 0, 0});
        byte[] master = new byte[32];
        new SecureRandom().nextBytes(master);
        Path zip = dir.resolve("out/protected.zip");
        SelectiveZipWriter.write(pack, zip, "testpack", "key1", master);
        return zip;
    }

    @Test
    void writtenPackOpensItsPlainEntriesWithoutAKeyAndRefusesItsMedia() throws Exception {
        Path zip = writeProtectedPack();
        assertTrue(SelectiveZipArchive.isProtected(zip));
        // With a null key provider, plain entries still open, but reading the encrypted model
        // fails with the message checked below.
        try (SelectiveZipArchive archive = new SelectiveZipArchive(zip, null)) {
            assertEquals("testpack", archive.index().packId());
            assertArrayEquals(META, archive.read("pack.mcmeta"));
            assertArrayEquals(GUN, archive.read("weapons/firearms/test.json"));
            assertTrue(archive.paths().contains(MODEL));
            assertTrue(archive.isEncrypted(MODEL));
            // The archive's own index entries under META-INF/gwo/ are left out of the paths it
            // lists.
            assertFalse(archive.paths().stream().anyMatch(p -> p.startsWith("META-INF/gwo/")));
            IOException refused = assertThrows(IOException.class, () -> archive.read(MODEL));
            assertEquals("Protected asset key provider is unavailable", refused.getMessage());
        }
    }

    @Test
    void assetKeyRequestRefusedByTheKeyServiceFailsAndIsNotCached() throws Exception {
        var signer = GwoPackKeyMaterial.decodeSigningPublic(RuntimeOnlineMaterial.signingPublicKey("official-signing-v1"));
        try (RefusingKeyService service = RefusingKeyService.start()) {
            // The two-argument constructor rejects this service's URI; only the variant with true
            // lets the client talk to it.
            assertThrows(IllegalArgumentException.class, () -> new GwoOnlineKeyClient(service.uri(), signer));
            GwoOnlineKeyClient client = new GwoOnlineKeyClient(service.uri(), signer, true);
            AssetKeyRequestCache cache = new AssetKeyRequestCache(client::resolveAsset, 8, 1L);
            // Two rounds show that the refusal is not cached: each one reaches the service again,
            // so its request count goes 1, then 2.
            for (int attempt = 1; attempt <= 2; attempt++) {
                IOException refused = assertThrows(IOException.class, () -> cache.resolve("testpack", "key1", MODEL));
                // The refusal must be a plain IOException, not a TransientFailure, since the
                // service answered with HTTP 403.
                assertFalse(refused instanceof GwoOnlineKeyClient.TransientFailure);
                assertEquals("GWO key API rejected the request (HTTP 403): " + RefusingKeyService.REFUSAL, refused.getMessage());
                assertEquals(attempt, service.requests());
            }
        }
    }

    @Test
    void brokenProtectedArchivesAreRefused() throws Exception {
        Path zip = writeProtectedPack();
        // The first two cases add an entry whose path climbs out of the pack with .. or contains a
        // . segment.
        assertRefused(zip, Map.of("../escape.json", GUN), null, "Unsafe or duplicate ZIP entry: ../escape.json");
        assertRefused(zip, Map.of("weapons/./x.json", GUN), null, "Unsafe or duplicate ZIP entry: weapons/./x.json");
        // An unencrypted file under assets/gwo/textures counts as media and must be refused.
        assertRefused(zip, Map.of("assets/gwo/textures/skin.png", GUN), null, "Protected ZIP contains plaintext media: assets/gwo/textures/skin.png");
        assertRefused(zip, Map.of(), "pack.mcmeta", "Protected ZIP lacks pack.mcmeta");
    }

    /** Copies a written archive with entries added or one left out, then opens the copy. */
    private void assertRefused(Path source, Map<String, byte[]> added, String dropped, String message) throws IOException {
        // A LinkedHashMap keeps the entries in their original order; added names go last and
        // replace any copied entry with the same name.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(source.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                // When dropped is null no entry name equals it, so every entry is copied.
                if (!entry.getName().equals(dropped)) entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        entries.putAll(added);
        Path broken = Files.createTempFile(dir, "broken", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(broken))) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        // If the copy opened without error, close would run and assertThrows would then fail.
        IOException refused = assertThrows(IOException.class, () -> new SelectiveZipArchive(broken, null).close());
        assertEquals(message, refused.getMessage());
    }
}
