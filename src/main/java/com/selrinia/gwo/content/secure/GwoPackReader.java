/*
 * Opens an encrypted .gwopack from a file or a jar stream, authenticates it, and then serves
 * decrypted entries from memory only. The private open reads the header and the encrypted
 * manifest, checks the Ed25519 signature against the key from SigningKeyResolver, gets a 32-byte
 * key from ContentKeyResolver, decrypts and decodes the manifest, and confirms that every listed
 * blob exists. read then decrypts one blob, decompresses it and checks its SHA-256 against the
 * manifest. The reader owns the archive and a private copy of the content key until close, which
 * erases the key and closes the archive.
 */
package com.selrinia.gwo.content.secure;

import com.selrinia.gwo.content.secure.GwoPackFormat.Entry;
import com.selrinia.gwo.content.secure.GwoPackFormat.Header;
import com.selrinia.gwo.content.secure.GwoPackFormat.Manifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** 암호화 .gwopack을 인증·복호화하여 메모리에서만 노출하는 읽기 전용 엔진이다. */
public final class GwoPackReader implements AutoCloseable {
    /** 서명자 id에 해당하는 서명 검증 공개 키를 조회한다. */
    @FunctionalInterface
    public interface SigningKeyResolver { PublicKey resolve(String signerId) throws IOException, GeneralSecurityException; }
    /** 팩 id와 키 id에 해당하는 콘텐츠 키를 조회한다. */
    @FunctionalInterface
    public interface ContentKeyResolver { byte[] resolve(String packId, String keyId) throws IOException, GeneralSecurityException; }

    /**
     * 768 × 1024 × 1024 bytes, or 768 MiB, is the total decompressed size allowed for a
     * jar-embedded pack, which MemoryArchive holds fully in memory.
     */
    private static final long MAX_EMBEDDED_ARCHIVE_BYTES = 768L * 1024L * 1024L;
    private final Archive archive; private final Header header; private final Map<String, Entry> entries; private final byte[] contentKey;

    private GwoPackReader(Archive archive, Header header, Map<String, Entry> entries, byte[] contentKey) {
        this.archive = archive; this.header = header; this.entries = entries; this.contentKey = contentKey;
    }

    public static GwoPackReader open(Path archive, ContentKeyResolver contentKeys, SigningKeyResolver signingKeys) throws IOException {
        return open(new ZipFileArchive(new ZipFile(archive.toFile(), StandardCharsets.UTF_8)), contentKeys, signingKeys, archive.toString());
    }

    /** @param input 실행 .jar 내부의 암호화 .gwopack 스트림이며 성공/실패와 관계없이 이 메서드가 닫는다. */
    public static GwoPackReader open(InputStream input, ContentKeyResolver contentKeys, SigningKeyResolver signingKeys) throws IOException {
        if (input == null) throw new IOException("Missing embedded .gwopack stream");
        MemoryArchive archive = MemoryArchive.read(input);
        try {
            return open(archive, contentKeys, signingKeys, "embedded .gwopack");
        } catch (IOException exception) {
            archive.close();
            throw exception;
        }
    }

    /**
     * Owns archive from the start: it is closed on any failure and handed to the reader only on
     * success. GeneralSecurityException and RuntimeException are wrapped in an IOException that
     * names description.
     */
    private static GwoPackReader open(Archive archive, ContentKeyResolver contentKeys, SigningKeyResolver signingKeys, String description) throws IOException {
        byte[] contentKey = null; boolean opened = false;
        try {
            // The header is capped at 64 KiB and the manifest at 512 MiB (536870912 bytes), so
            // neither read can allocate without bound.
            byte[] headerBytes = archive.readRequired("META-INF/gwopack/header.bin", 65536L);
            byte[] encryptedManifest = readRequired(archive, "META-INF/gwopack/manifest.bin", 536870912L);
            // Raw header bytes are erased once decoded, whether decoding succeeds or throws.
            Header header; try { header = GwoPackFormat.decodeHeader(headerBytes); } finally { GwoPackCrypto.erase(headerBytes); }
            try {
            PublicKey signingKey = signingKeys.resolve(header.signerId());
            if (signingKey == null) throw new IOException("Untrusted .gwopack signer " + header.signerId());
            // Signed data is built from a copy of the header with an empty signature, because the
            // signature cannot cover itself; verification must rebuild the same form.
            Header unsigned = new Header(header.version(), header.packId(), header.keyId(), header.signerId(), header.manifestNonce(), new byte[0]);
            // The signature is checked before any key lookup or decryption, so an unsigned or
            // altered manifest never reaches the decryptor.
            if (!GwoPackCrypto.verify(signingKey, GwoPackFormat.signatureData(unsigned, encryptedManifest), header.signature()))
                throw new IOException("Invalid .gwopack Ed25519 signature");
            byte[] resolvedKey = contentKeys.resolve(header.packId(), header.keyId());
            // A null key or any length other than 32 bytes is rejected before decryption.
            if (resolvedKey == null || resolvedKey.length != 32) throw new IOException("No content key is available for " + header.keyId());
            // The reader keeps its own clone because close erases it. If the resolver's array is
            // shared, as OnlineContentKeyProvider's cached keys are, erasing it in place would
            // corrupt the other holders.
            contentKey = resolvedKey.clone();
            byte[] manifestPlain = GwoPackCrypto.decrypt(contentKey, header.manifestNonce(), GwoPackFormat.manifestAad(header), encryptedManifest);
            // Decrypted manifest bytes are erased after decoding; only the decoded entries are
            // kept.
            Manifest manifest; try { manifest = GwoPackFormat.decodeManifest(manifestPlain); } finally { GwoPackCrypto.erase(manifestPlain); }
            Map<String, Entry> entries = new LinkedHashMap<>();
            for (Entry entry : manifest.entries()) {
                // Blob presence is checked up front, so a missing payload fails at open and not at
                // a later read.
                if (!archive.exists(entry.blob())) throw new IOException("Missing encrypted payload " + entry.blob());
                // If two entries share a path, put keeps the later one.
                entries.put(entry.path(), entry);
            }
            // Moves ownership of the key to the reader. With contentKey set to null, the outer
            // finally no longer erases the array the reader now holds.
            byte[] ownedKey = contentKey; contentKey = null;
            // opened is set only after construction succeeds, so the finally block closes the
            // archive on every earlier failure.
            GwoPackReader pack = new GwoPackReader(archive, header, Map.copyOf(entries), ownedKey); opened = true; return pack;
        } finally { GwoPackCrypto.erase(encryptedManifest); }
        } catch (GeneralSecurityException | RuntimeException exception) { throw new IOException("Failed to authenticate or decrypt " + description, exception); }
        finally { if (contentKey != null) GwoPackCrypto.erase(contentKey); if (!opened) archive.close(); }
    }

    public String packId() { return header.packId(); }
    public String keyId() { return header.keyId(); }
    public String signerId() { return header.signerId(); }
    /**
     * Sorts afresh on each call. GwoPackResources walks this list once for every listing and
     * namespace query.
     */
    public List<String> paths() { return entries.keySet().stream().sorted().toList(); }
    /**
     * Callers may pass unnormalized paths. A path that normalizePath rejects (null) counts as
     * absent.
     */
    public boolean exists(String path) { String normalized = GwoPackFormat.normalizePath(path); return normalized != null && entries.containsKey(normalized); }

    public byte[] read(String path) throws IOException {
        String normalized = GwoPackFormat.normalizePath(path);
        Entry entry = normalized == null ? null : entries.get(normalized);
        if (entry == null) throw new IOException("Missing encrypted content-pack entry " + path);
        // Bounds the ciphertext read so a malformed archive cannot force an unbounded allocation.
        long maximumCipherBytes = Math.min(576L * 1024L * 1024L, Math.max(entry.plainSize() + 64L * 1024L * 1024L, 64L * 1024L * 1024L));
        // Worked limit: plainSize 10 MiB gives max(74, 64) = 74 MiB; plainSize 0 gives 64 MiB;
        // plainSize 600 MiB gives max(664, 64) = 664 MiB, which the min cuts to 576 MiB.
        byte[] encrypted = archive.readRequired(entry.blob(), maximumCipherBytes);
        byte[] compressed;
        try {
            // The AAD binds the ciphertext to this header and entry, so a blob moved under another
            // entry fails authentication.
            compressed = GwoPackCrypto.decrypt(contentKey, entry.nonce(), GwoPackFormat.entryAad(header, entry), encrypted);
        } catch (GeneralSecurityException exception) {
            throw new IOException("Encrypted payload authentication failed for " + path, exception);
        } finally { GwoPackCrypto.erase(encrypted); }
        byte[] plain;
        try { plain = GwoPackCrypto.decompress(entry.compression(), compressed, entry.plainSize()); }
        finally { if (entry.compression() != 0) GwoPackCrypto.erase(compressed); }
        // The digest is taken over the decompressed bytes and compared with the manifest's sha256.
        // On a mismatch the plaintext is zeroed before throwing.
        byte[] digest = GwoPackCrypto.sha256(plain);
        try { if (!Arrays.equals(digest, entry.sha256())) { GwoPackCrypto.erase(plain); throw new IOException("SHA-256 mismatch for encrypted content-pack entry " + path); } }
        finally { GwoPackCrypto.erase(digest); }
        // The caller owns the returned plaintext and is responsible for erasing it;
        // GwoPackResources does this when its stream is closed.
        return plain;
    }

    @Override public void close() throws IOException { GwoPackCrypto.erase(contentKey); archive.close(); }

    /**
     * Hides whether entries come from a ZipFile on disk or from a jar stream already loaded into
     * memory, so open and read use one code path.
     */
    private interface Archive extends AutoCloseable {
        boolean exists(String path);
        byte[] readRequired(String path, long maximum) throws IOException;
        @Override void close() throws IOException;
    }

    private static final class ZipFileArchive implements Archive {
        private final ZipFile zip;
        private ZipFileArchive(ZipFile zip) { this.zip = zip; }
        /**
         * Used by open to confirm manifest blobs exist, without reading them.
         */
        @Override public boolean exists(String path) { return zip.getEntry(path) != null; }
        @Override public byte[] readRequired(String path, long maximum) throws IOException {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) throw new IOException("Missing required .gwopack entry " + path);
            return GwoPackReader.read(zip, entry, maximum);
        }
        @Override public void close() throws IOException { zip.close(); }
    }

    private static final class MemoryArchive implements Archive {
        /**
         * closed makes exists report false and readRequired throw after close, since the stored
         * bytes have been erased by then.
         */
        private final Map<String, byte[]> entries; private boolean closed;
        private MemoryArchive(Map<String, byte[]> entries) { this.entries = entries; }
        /**
         * Loads every file entry of the zip stream into memory under its normalized path. On any
         * failure it erases what was collected and rethrows.
         */
        private static MemoryArchive read(InputStream source) throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>(); long total = 0;
            // The try-with-resources closes source on success and on failure, which is the
            // contract stated on open(InputStream).
            try (InputStream input = source; ZipInputStream zip = new ZipInputStream(input, StandardCharsets.UTF_8)) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    if (entry.isDirectory()) { zip.closeEntry(); continue; }
                    String path = GwoPackFormat.normalizePath(entry.getName());
                    // Rejects paths that normalizePath refuses, and rejects two entries that
                    // normalize to the same path, so a later entry cannot shadow an earlier one.
                    if (path == null || entries.containsKey(path)) throw new IOException("Unsafe or duplicate embedded .gwopack entry " + entry.getName());
                    if (entries.size() >= 100002) throw new IOException("Embedded .gwopack has too many entries");
                    // The header may hold up to 64 KiB; every other entry may hold up to 576 MiB
                    // (603979776 bytes).
                    long maximum = path.equals("META-INF/gwopack/header.bin") ? 65536L : 603979776L;
                    byte[] bytes = read(zip, maximum, path);
                    total += bytes.length;
                    // The running total counts all entries. For example, two 400 MiB entries reach
                    // 800 MiB, which is over the 768 MiB cap, so the second entry is erased and
                    // loading fails.
                    if (total > MAX_EMBEDDED_ARCHIVE_BYTES) { GwoPackCrypto.erase(bytes); throw new IOException("Embedded .gwopack exceeds the in-memory size limit"); }
                    entries.put(path, bytes); zip.closeEntry();
                }
            } catch (IOException | RuntimeException exception) {
                entries.values().forEach(GwoPackCrypto::erase); throw exception;
            }
            return new MemoryArchive(entries);
        }
        @Override public boolean exists(String path) { return !closed && entries.containsKey(path); }
        @Override public byte[] readRequired(String path, long maximum) throws IOException {
            if (closed) throw new IOException("Embedded .gwopack is closed");
            byte[] bytes = entries.get(path); if (bytes == null) throw new IOException("Missing required .gwopack entry " + path);
            if (bytes.length > maximum) throw new IOException("Encrypted entry is too large: " + path);
            // Returns a copy because callers erase what they receive, as read does with
            // ciphertext. Handing out the stored array would zero the archive's own data and break
            // any later read of the same entry.
            return bytes.clone();
        }
        /**
         * Repeated calls return early; the first call zeroes and drops all stored entries.
         */
        @Override public void close() { if (closed) return; closed = true; entries.values().forEach(GwoPackCrypto::erase); entries.clear(); }
        private static byte[] read(InputStream input, long maximum, String path) throws IOException {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16 * 1024]; long total = 0; for (int count; (count = input.read(chunk)) >= 0;) {
                    // The limit is checked before each chunk is written, so output never grows
                    // past maximum.
                    total += count; if (total > maximum) throw new IOException("Encrypted entry exceeds size limit: " + path); output.write(chunk, 0, count);
                }
                return output.toByteArray();
            }
        }
    }

    private static byte[] readRequired(Archive archive, String path, long maximum) throws IOException { return archive.readRequired(path, maximum); }

    private static byte[] read(ZipFile zip, ZipEntry entry, long maximum) throws IOException {
        // This is only an early reject. getSize returns -1 when the size is unknown, so the
        // streaming count below still enforces the limit.
        if (entry.getSize() > maximum) throw new IOException("Encrypted entry is too large: " + entry.getName());
        try (InputStream input = zip.getInputStream(entry); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[16 * 1024]; long total = 0;
            for (int count; (count = input.read(chunk)) >= 0;) {
                total += count; if (total > maximum) throw new IOException("Encrypted entry exceeds size limit: " + entry.getName());
                output.write(chunk, 0, count);
            }
            return output.toByteArray();
        }
    }
}
