/*
 * Finds content packs (subfolders and .zip files) in the gwo folder under the game directory,
 * reads weapon, ammunition, workbench-recipe and sound declarations out of them, and registers the
 * same folder as a Minecraft pack source. Every reader goes through discoverPackPaths, which lists
 * packs sorted case-insensitively by file name, then opens each one through packFiles. That
 * returns a PackFiles view for a directory, a plain ZIP or a protected selective ZIP, and callers
 * close the view with try-with-resources. Before parsing, weapon JSON is completed by merging in a
 * separate render file and module definition files, then checked by ContentPackValidator. The
 * weapon scan publishes a map from definition id to source pack name, which weaponSource reads.
 */
package com.selrinia.gwo.content;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.secure.SelectiveZipArchive;
import com.selrinia.gwo.content.secure.SelectiveZipKeys;
import com.selrinia.gwo.content.secure.SelectiveZipResources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.validation.DirectoryValidator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.slf4j.Logger;

public final class ExternalContentPacks {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String FOLDER_NAME = "gwo";
    private static final String README_NAME = "README.txt";

    /**
     * Caps any single entry read through bytes(), and the declared size of every entry when a
     * plain ZIP is opened; 512L << 20 is 536,870,912 bytes.
     */
    private static final long MAX_ZIP_ENTRY_BYTES = 512L << 20;  // 512 MiB
    /**
     * Caps entries read as text through open(), which covers every json() call; for plain ZIPs it
     * is checked against both the declared size and the bytes actually read.
     */
    private static final long MAX_ZIP_TEXT_BYTES = 16L << 20;   // 16 MiB
    /**
     * Checked while listing a plain ZIP, so the 10,001st distinct file entry makes zipFiles fail.
     */
    private static final int MAX_ZIP_ENTRIES = 10_000;

    /**
     * PackSelectionConfig takes required, default position and fixed position, so packs added by
     * addPackFinders are required, placed on top and not fixed.
     */
    private static final PackSelectionConfig ALWAYS_ENABLED = new PackSelectionConfig(true, Pack.Position.TOP, false);
    /**
     * Replaced as a whole by scanDefinitions with an immutable copy; volatile so other threads see
     * the latest map without locking. It starts empty, so weaponSource answers null before the
     * first scan.
     */
    private static volatile Map<ResourceLocation, String> weaponSources = Map.of();

    /**
     * Returns the folder name, or the ZIP file name without .zip, of the pack that supplied the
     * id; null for a null id or an id that no scanned pack defined.
     */
    public static String weaponSource(ResourceLocation id) {
        return id == null ? null : weaponSources.get(id);
    }

    private ExternalContentPacks() {
    }

    /**
     * Resolved from the game directory on every call; nothing is cached.
     */
    public static Path folder() {
        return FMLPaths.GAMEDIR.get().resolve(FOLDER_NAME);
    }

    /**
     * Creates the folder and README, then scans weapons and ammunition and hands the results to
     * the registries as bootstrap definitions. An IOException from any step, including the scans
     * themselves, is logged and stops the remaining steps; failures inside a single pack are
     * caught within the scans instead.
     */
    public static void initializeFolder() {
        try {
            Files.createDirectories(folder());
            LOGGER.info("gwo content-pack folder: {}", folder().toAbsolutePath().normalize());
            final var readme = folder().resolve(README_NAME);
            // An existing README is never replaced wholesale, so its text survives apart from the
            // targeted rewrite below.
            if (Files.notExists(readme)) {
                Files.writeString(readme, """
                    Guns Workshop Origins content packs

                    Put folder or .zip content packs in this folder.
                    A .zip pack must contain pack.mcmeta, weapons, bullets, and assets at its root.
                    Firearm definitions live in weapons/firearms/*.json.
                    Melee weapon definitions live in weapons/melee/*.json.
                    Ammunition definitions live in bullets/*.json.
                    Gameplay, model, texture, animation, and display settings can live in one gun JSON file.
                    pack.mcmeta is generated automatically when missing.

                    Author: Jordan Vale
                    """, StandardCharsets.UTF_8);
            } else {
                final var existing = Files.readString(readme, StandardCharsets.UTF_8);
                // Removes the two sentences about signed encrypted .gwopack packs, in line with
                // zipFiles refusing such data. The text must match exactly, trailing newline
                // included, or nothing changes.
                final var updated = existing
                    .replace("Put folder, .zip, or signed encrypted .gwopack content packs in this folder.",
                             "Put folder or .zip content packs in this folder.")
                    .replace("A .gwopack must be created with the official gwopack-tool.\n", "");
                // Writing only when something changed avoids touching the file on every start.
                if (!existing.equals(updated)) {
                    Files.writeString(readme, updated, StandardCharsets.UTF_8);
                }
            }
            // Weapons are scanned first, and that scan is also what refreshes weaponSources.
            WeaponContentRegistry.installBootstrapDefinitions(scanDefinitions());
            AmmoContentRegistry.installBootstrapDefinitions(scanAmmoDefinitions());
        } catch (IOException exception) {
            LOGGER.error("Failed to create gwo content-pack folder", exception);
        }
    }

    /**
     * Packs are merged in sorted order with putAll, so a later pack overrides an earlier one for
     * the same id, and sources follows the same rule. Example: if packs "a" and "B" both define
     * gwo:rifle, "B" sorts after "a" case-insensitively, so its definition and its name win.
     */
    public static Map<ResourceLocation, WeaponDefinition> scanDefinitions() throws IOException {
        final var definitions = new HashMap<ResourceLocation, WeaponDefinition>();
        final var sources = new HashMap<ResourceLocation, String>();
        LOGGER.info("Scanning gwo content packs from {}", folder().toAbsolutePath().normalize());
        for (final var path : discoverPackPaths()) {
            try {
                if (Files.isDirectory(path)) {
                    // Folder packs get a generated pack.mcmeta so Minecraft can load their
                    // resources; this write is a side effect of scanning.
                    ensureFolderPackMetadata(path);
                }
                // On the client, a protected ZIP must yield a key before its definitions are read.
                // A failure is caught below and skips the whole pack.
                if (Files.isRegularFile(path) && SelectiveZipArchive.isProtected(path)
                    && FMLEnvironment.dist == Dist.CLIENT) {
                    verifyFirstAssetKey(path);
                }
                try (final PackFiles files = packFiles(path)) {
                    // Definitions go into a per-pack map first, so the source name can be attached
                    // to exactly the ids this pack defined.
                    final Map<ResourceLocation, WeaponDefinition> packDefinitions = new HashMap<>();
                    scanPack(files, packDefinitions);
                    definitions.putAll(packDefinitions);
                    String sourceName = path.getFileName().toString();
                    if (isZipPack(path)) {
                        // isZipPack matched a case-insensitive .zip suffix, so dropping four
                        // characters removes it: "guns.ZIP" becomes "guns".
                        sourceName = sourceName.substring(0, sourceName.length() - 4);
                    }
                    for (ResourceLocation id : packDefinitions.keySet()) {
                        sources.put(id, sourceName);
                    }
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to scan gwo content pack {}", path, exception);
            }
        }
        // Published only after every pack has been scanned; a pack that failed contributes no
        // source entries.
        weaponSources = Map.copyOf(sources);
        LOGGER.info("Scanned {} gwo weapon definition(s) from {}", definitions.size(), folder().toAbsolutePath().normalize());
        return definitions;
    }

    public static Map<ResourceLocation, AmmoDefinition> scanAmmoDefinitions() throws IOException {
        final var definitions = new HashMap<ResourceLocation, AmmoDefinition>();
        for (final var path : discoverPackPaths()) {
            try (final PackFiles files = packFiles(path)) {
                scanAmmoPack(files, definitions);
            } catch (Exception exception) {
                LOGGER.error("Failed to scan gwo ammunition definitions in {}", path, exception);
            }
        }
        LOGGER.info("Scanned {} gwo ammunition definition(s) from {}", definitions.size(), folder().toAbsolutePath().normalize());
        return definitions;
    }

    /** Workbench recipes shipped in the gun packs (recipes/gunsmith/*.json). */
    public static Map<String, JsonObject> scanWorkbenchRecipes() throws IOException {
        // Keys are the pack file name plus the entry path, e.g.
        // "guns.zip/recipes/gunsmith/ak.json", so packs never overwrite each other. LinkedHashMap
        // keeps pack order, then entry listing order. Unlike the definition scans, a pack that
        // fails to open throws out of this method.
        final Map<String, JsonObject> out = new java.util.LinkedHashMap<>();
        for (final Path pack : discoverPackPaths()) {
            try (final PackFiles files = packFiles(pack)) {
                for (final String path : files.paths()) {
                    // Only the prefix and suffix are checked, so files in nested subfolders under
                    // recipes/gunsmith/ are included too.
                    if (path.startsWith("recipes/gunsmith/") && path.endsWith(".json")) {
                        try {
                            out.put(pack.getFileName() + "/" + path, files.json(path));
                        } catch (Exception ex) {
                            LOGGER.error("Invalid workbench recipe {}/{}", pack, path, ex);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static void scanAmmoPack(PackFiles files, Map<ResourceLocation, AmmoDefinition> definitions) {
        for (final var path : files.paths()) {
            if (!isSimpleAmmoDefinition(path)) {
                continue;
            }
            try {
                final var json = files.json(path);
                // The folder prefix passed here must match isSimpleAmmoDefinition, because the
                // fallback id is cut from the path after it.
                final var id = idFromSimpleDefinition(path, json, "bullets/");
                if (id != null) {
                    definitions.put(id, AmmoDefinition.fromJson(id, json));
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to read ammunition definition {}", path, exception);
            }
        }
    }

    /**
     * Each file is handled in its own try, so one bad definition is logged and the rest of the
     * pack still loads.
     */
    private static void scanPack(PackFiles files, Map<ResourceLocation, WeaponDefinition> definitions) {
        for (final var path : files.paths()) {
            try {
                final WeaponKind kind = weaponKind(path);
                if (kind == null) {
                    continue;
                }
                JsonObject json = files.json(path);
                // Render and module files are merged before the id is taken and before parsing.
                // Their keys therefore take effect, including id or namespace keys in a render
                // file, which override the weapon file's own.
                mergeRenderDefinition(files, path, json, kind);
                mergeModuleDefinitions(files, json);
                final var id = idFromSimpleDefinition(path, json, kind.folder);
                if (id != null) {
                    var definition =
                        kind == WeaponKind.FIREARM
                            ? FirearmDefinition.fromJson(json)
                            : MeleeWeaponDefinition.fromJson(json);
                    var runtime = definition.runtime();
                    // files::modelNames lets the validator read node names from this pack's model
                    // files; protected ZIPs always answer empty.
                    var warnings = ContentPackValidator.validate(id, runtime, files::modelNames);
                    var fatalWarnings = warnings.stream().filter(ContentPackValidator.Warning::fatal).toList();
                    // Any fatal warning rejects the definition through the catch below; non-fatal
                    // warnings are only logged and the definition is kept.
                    if (!fatalWarnings.isEmpty()) {
                        throw new IllegalArgumentException(
                            "Fatal animation configuration errors in "
                                + path
                                + ": "
                                + fatalWarnings.stream()
                                    .map(ContentPackValidator.Warning::message)
                                    .collect(java.util.stream.Collectors.joining("; ")));
                    }
                    warnings.forEach(
                        warning ->
                            LOGGER.warn(
                                "gwo content validation warning in {}: {}", path, warning.message()));
                    definitions.put(id, definition);
                }
            } catch (Exception exception) {
                LOGGER.error("Failed to read weapon definition {}", path, exception);
            }
        }
    }

    /**
     * A modules entry can take three forms. A string path to a module file replaces the entry. An
     * object with a definition path has its own keys laid over the loaded file. An inline object
     * only gets its render file merged. Any other value is left alone.
     */
    static void mergeModuleDefinitions(PackFiles files, JsonObject json) throws IOException {
        if (!json.has("modules") || !json.get("modules").isJsonObject()) {
            return;
        }
        var modules = json.getAsJsonObject("modules");
        // Iterates over a copy because modules.add replaces entries during the loop.
        for (var entry : java.util.List.copyOf(modules.entrySet())) {
            var value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                var module = moduleDefinition(files, value.getAsString());
                if (module != null) {
                    // A path that resolves to no file in this pack leaves the string in place.
                    modules.add(entry.getKey(), module);
                }
                continue;
            }
            if (!value.isJsonObject()) {
                continue;
            }
            var module = value.getAsJsonObject();
            if (module.has("definition") && module.get("definition").isJsonPrimitive()) {
                var external = moduleDefinition(files, module.get("definition").getAsString());
                if (external != null) {
                    // Inline keys override the external file's keys, and nested objects merge
                    // deeply.
                    mergeObject(external, module);
                    modules.add(entry.getKey(), external);
                    continue;
                }
            }
            // Reached for inline modules and for definition paths that found no file; with no
            // module path, a render file is found only through an explicit render key.
            mergeModuleRender(files, null, module);
        }
    }

    private static JsonObject moduleDefinition(PackFiles files, String configuredPath)
        throws IOException {
        var path = contentJsonPath(configuredPath);
        if (path == null || path.isBlank() || !files.exists(path)) {
            return null;
        }
        var module = files.json(path);
        mergeModuleRender(files, path, module);
        return module;
    }

    private static void mergeModuleRender(PackFiles files, String modulePath, JsonObject module)
        throws IOException {
        var renderPath = moduleRenderPath(modulePath, module);
        if (renderPath == null || renderPath.isBlank() || !files.exists(renderPath)) {
            return;
        }
        var render = files.json(renderPath);
        mergeObject(module, render);
    }

    /**
     * An explicit render key wins. Otherwise a module under attachments/ maps to a render file:
     * attachments/scopes/red_dot.json gives attachments/render/scopes/red_dot.render.json. Any
     * other module path gives null.
     */
    private static String moduleRenderPath(String modulePath, JsonObject module) {
        if (module.has("render") && module.get("render").isJsonPrimitive()) {
            return contentJsonPath(module.get("render").getAsString());
        }
        if (modulePath == null || !modulePath.startsWith("attachments/") || !modulePath.endsWith(".json")) {
            return null;
        }
        return "attachments/render/"
            + modulePath.substring("attachments/".length(), modulePath.length() - ".json".length())
            + ".render.json";
    }

    /**
     * Turns backslashes into slashes, drops everything up to the first colon and appends .json
     * when it is missing. So gwo:attachments/x becomes attachments/x.json; the namespace itself is
     * ignored.
     */
    private static String contentJsonPath(String configuredPath) {
        if (configuredPath == null || configuredPath.isBlank()) {
            return null;
        }
        var normalized = configuredPath.replace('\\', '/');
        var colon = normalized.indexOf(':');
        if (colon >= 0) {
            normalized = normalized.substring(colon + 1);
        }
        return normalized.endsWith(".json") ? normalized : normalized + ".json";
    }

    /**
     * Deep merge into target: keys from source win, except where both sides hold objects, which
     * merge recursively. Arrays and primitives are replaced, not combined.
     */
    private static void mergeObject(JsonObject target, JsonObject source) {
        for (var entry : source.entrySet()) {
            if (target.has(entry.getKey())
                && target.get(entry.getKey()).isJsonObject()
                && entry.getValue().isJsonObject()) {
                mergeObject(target.getAsJsonObject(entry.getKey()), entry.getValue().getAsJsonObject());
            } else {
                target.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private static void mergeRenderDefinition(PackFiles files, String weaponPath, JsonObject json, WeaponKind kind)
        throws IOException {
        var renderPath = renderDefinitionPath(weaponPath, json, kind);
        // A missing render file is not an error; the weapon JSON is used as it stands.
        if (renderPath == null || renderPath.isBlank() || !files.exists(renderPath)) {
            return;
        }
        var render = files.json(renderPath);
        mergeObject(json, render);
    }

    /**
     * For an explicit render key, only a gwo: prefix is stripped, unlike contentJsonPath.
     * Otherwise weapons/firearms/ak.json maps to weapons/firearms/render/ak.render.json.
     */
    private static String renderDefinitionPath(String weaponPath, JsonObject json, WeaponKind kind) {
        if (json.has("render") && json.get("render").isJsonPrimitive()) {
            var configured = json.get("render").getAsString().replace('\\', '/');
            if (configured.startsWith("gwo:")) {
                configured = configured.substring("gwo:".length());
            }
            return configured.endsWith(".json") ? configured : configured + ".json";
        }
        var normalized = weaponPath.replace('\\', '/');
        // weaponKind already guaranteed that the path starts with the folder and ends in .json, so
        // these substring bounds are valid.
        var fileName = normalized.substring(kind.folder.length(), normalized.length() - ".json".length());
        return kind.folder + "render/" + fileName + ".render.json";
    }

    /**
     * Only files directly inside a kind's folder count. The indexOf check rejects subfolders, so
     * files under weapons/firearms/render/ are never parsed as weapons.
     */
    private static WeaponKind weaponKind(String path) {
        final String normalized = path.replace('\\', '/');
        for (final WeaponKind kind : WeaponKind.values()) {
            if (normalized.startsWith(kind.folder)
                && normalized.endsWith(".json")
                && normalized.indexOf('/', kind.folder.length()) < 0) {
                return kind;
            }
        }
        return null;
    }

    /**
     * Same rule as weaponKind: only direct children of bullets/ ending in .json.
     */
    private static boolean isSimpleAmmoDefinition(String path) {
        final var normalized = path.replace('\\', '/');
        return normalized.startsWith("bullets/")
            && normalized.endsWith(".json")
            && normalized.indexOf('/', "bullets/".length()) < 0;
    }

    /**
     * An id key that parses wins; an unparsable id falls back to the file name. The namespace
     * comes from a namespace key or defaults to gwo, so bullets/9mm.json with neither key gives
     * gwo:9mm. Returns null when tryBuild rejects the pieces, for example uppercase letters, and
     * callers then skip the file.
     */
    private static ResourceLocation idFromSimpleDefinition(String path, JsonObject json, String folder) {
        if (json.has("id")) {
            final ResourceLocation explicit = ResourceLocation.tryParse(json.get("id").getAsString());
            if (explicit != null) {
                return explicit;
            }
        }
        final String normalized = path.replace('\\', '/');
        final String fileName = normalized.substring(folder.length(), normalized.length() - ".json".length());
        final String namespace = json.has("namespace") ? json.get("namespace").getAsString() : "gwo";
        return ResourceLocation.tryBuild(namespace, fileName);
    }

    private enum WeaponKind {
        FIREARM("weapons/firearms/"),
        MELEE("weapons/melee/");

        private final String folder;

        WeaponKind(String folder) {
            this.folder = folder;
        }
    }

    /**
     * An existing pack.mcmeta is left untouched.
     */
    private static void ensureFolderPackMetadata(Path pack) throws IOException {
        final Path minecraftMeta = pack.resolve("pack.mcmeta");
        if (Files.notExists(minecraftMeta)) {
            Files.writeString(
                minecraftMeta,
                """
                {
                  "pack": {
                    "pack_format": 48,
                    "supported_formats": [34, 48],
                    "description": "gwo folder content pack"
                  }
                }
                """,
                StandardCharsets.UTF_8);
        }
    }

    /**
     * Lists every regular file once, up front, as slash-separated paths relative to root, so files
     * added later are not seen. close has nothing to release because no handle is held.
     */
    static PackFiles directoryFiles(Path root) throws IOException {
        final var paths = new java.util.ArrayList<String>();
        try (final var files = Files.walk(root)) {
            files.filter(Files::isRegularFile).forEach(file -> paths.add(root.relativize(file).toString().replace('\\', '/')));
        }
        return new PackFiles() {
            @Override public java.util.List<String> paths() { return paths; }
            @Override public Reader open(String path) throws IOException { return Files.newBufferedReader(root.resolve(path), StandardCharsets.UTF_8); }
            @Override public byte[] bytes(String path) throws IOException { return Files.readAllBytes(root.resolve(path)); }
            @Override public void close() {}
        };
    }

    /**
     * Protected archives go to the selective reader, and only the client supplies key resolution;
     * a server passes a null resolver. A plain ZIP is checked in full before the view is returned:
     * every file path must normalize and be unique, counts and declared sizes must stay under the
     * limits, and pack.mcmeta must exist.
     */
    static PackFiles zipFiles(Path archive) throws IOException {
        if (SelectiveZipArchive.isProtected(archive)) {
            return selectiveZipFiles(archive,
                FMLEnvironment.dist == Dist.CLIENT ? SelectiveZipKeys::resolve : null);
        }
        final ZipFile zip = new ZipFile(archive.toFile(), StandardCharsets.UTF_8);
        final var entries = new LinkedHashMap<String, ZipEntry>();
        try {
            final var archiveEntries = zip.entries();
            while (archiveEntries.hasMoreElements()) {
                final ZipEntry entry = archiveEntries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                final String path = normalizePackPath(entry.getName());
                // A null path means the name was absolute or had an empty, . or .. segment; a
                // repeated path would let two entries claim one name.
                if (path == null || entries.putIfAbsent(path, entry) != null) {
                    throw new IOException("Unsafe or duplicate ZIP entry: " + entry.getName());
                }
                if (entries.size() > MAX_ZIP_ENTRIES || entry.getSize() > MAX_ZIP_ENTRY_BYTES) {
                    throw new IOException("ZIP content pack exceeds limits: " + archive);
                }
            }
            // Archives carrying this header are refused rather than read as a ZIP pack.
            if (entries.containsKey("META-INF/gwopack/header.bin")) {
                throw new IOException("Legacy encrypted .gwopack data is not a ZIP content pack: " + archive);
            }
            if (!entries.containsKey("pack.mcmeta")) {
                throw new IOException("ZIP content pack is missing pack.mcmeta: " + archive);
            }
        } catch (IOException | RuntimeException exception) {
            // The ZipFile stays open only when the view is returned, whose close owns it; on any
            // failure during validation it is closed here before rethrowing.
            zip.close();
            throw exception;
        }
        final java.util.List<String> paths = java.util.List.copyOf(entries.keySet());
        return new PackFiles() {
            @Override public java.util.List<String> paths() { return paths; }
            @Override public Reader open(String path) throws IOException {
                return new InputStreamReader(new ByteArrayInputStream(readEntry(path, MAX_ZIP_TEXT_BYTES)), StandardCharsets.UTF_8);
            }
            @Override public byte[] bytes(String path) throws IOException { return readEntry(path, MAX_ZIP_ENTRY_BYTES); }
            // Checks the declared size first, then reads at most limit + 1 bytes, so a stream
            // longer than its header claims is caught without reading all of it. With the text
            // limit, 16,777,217 bytes are requested and any result longer than 16,777,216 fails.
            private byte[] readEntry(String path, long limit) throws IOException {
                // Lookup is by normalized path, so ./x and x find the same entry, and an unsafe
                // path finds nothing.
                final ZipEntry entry = entries.get(normalizePackPath(path));
                if (entry == null) {
                    throw new IOException("Missing ZIP entry " + path + " in " + archive);
                }
                if (entry.getSize() > limit) {
                    throw new IOException("ZIP entry exceeds size limit: " + path);
                }
                try (InputStream stream = zip.getInputStream(entry)) {
                    final byte[] content = stream.readNBytes((int) limit + 1);
                    if (content.length > limit) {
                        throw new IOException("ZIP entry exceeds size limit: " + path);
                    }
                    return content;
                }
            }
            @Override public void close() throws IOException { zip.close(); }
        };
    }

    /**
     * Anything other than a directory or a .zip file is refused; discoverPackPaths only passes
     * those two kinds.
     */
    private static PackFiles packFiles(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            return directoryFiles(path);
        }
        if (isZipPack(path)) {
            return zipFiles(path);
        }
        throw new IOException("Unsupported gwo content-pack source: " + path);
    }

    /** Pack files read through a protected selective ZIP archive. */
    static PackFiles selectiveZipFiles(Path archive, SelectiveZipArchive.AssetKeyResolver resolver) throws IOException {
        // The archive is opened once here and closed by the view's close.
        final var zip = new SelectiveZipArchive(archive, resolver);
        return new PackFiles() {
            @Override public java.util.List<String> paths() { return zip.paths(); }
            @Override public Reader open(String path) throws IOException {
                // The text limit is applied to the bytes already returned by the archive.
                final byte[] content = bytes(path);
                if (content.length > MAX_ZIP_TEXT_BYTES) throw new IOException("ZIP text entry exceeds limit");
                return new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8);
            }
            @Override public byte[] bytes(String path) throws IOException {
                final String normalized = normalizePackPath(path);
                // Unsafe paths are refused before they reach the archive.
                if (normalized == null) throw new IOException("Unsafe protected ZIP path");
                return zip.read(normalized);
            }

            @Override
            public byte[] digestBytes(String path) throws IOException {
                // Uses the archive's stored plain hash when one is returned; otherwise it falls
                // back to the entry bytes.
                final var hash = zip.plainHash(path);
                return hash == null ? bytes(path) : hash;
            }

            // Model node names are not probed inside protected archives.
            @Override public Optional<Set<String>> modelNames(ResourceLocation model) {
                return Optional.empty();
            }

            @Override public void close() throws IOException { zip.close(); }
        };
    }

    /**
     * Only direct children are listed, and other regular files such as README.txt are skipped. The
     * case-insensitive name order sets the override order for every scan.
     */
    private static java.util.List<Path> discoverPackPaths() throws IOException {
        if (!Files.isDirectory(folder())) {
            return java.util.List.of();
        }
        try (final var entries = Files.list(folder())) {
            return entries.filter(path -> Files.isDirectory(path) || isZipPack(path))
                .sorted(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                .toList();
        }
    }

    private static boolean isZipPack(Path path) {
        return Files.isRegularFile(path) && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * Returns null for absolute paths, blank input, empty segments such as a//b, and any . or ..
     * segment, e.g. a/../b. Leading ./ prefixes are stripped first, after backslashes become
     * slashes, so ./.\assets/x becomes assets/x.
     */
    static String normalizePackPath(String path) {
        if (path == null) {
            return null;
        }
        String normalized = path.replace('\\', '/');
        while (normalized.startsWith("./")) {
            normalized = normalized.substring(2);
        }
        if (normalized.isBlank() || normalized.startsWith("/")) {
            return null;
        }
        for (String segment : normalized.split("/")) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return normalized;
    }

    /**
     * Searches from the last pack to the first, so the pack that wins in the scans also wins here.
     * Returns null for an unsafe path or when no pack lists it; a pack that fails to open throws.
     */
    public static byte[] readPackFile(String relativePath) throws IOException {
        String normalized = normalizePackPath(relativePath);
        if (normalized == null) {
            return null;
        }
        List<Path> packs = discoverPackPaths();
        for (int index = packs.size() - 1; index >= 0; index--) {
            try (PackFiles files = packFiles(packs.get(index))) {
                if (files.exists(normalized)) {
                    return files.bytes(normalized);
                }
            }
        }
        return null;
    }

    /** Sound events declared by every pack's assets/&lt;namespace&gt;/sounds.json file(s). */
    public static java.util.List<ResourceLocation> declaredSounds() throws IOException {
        // Only assets/<namespace>/sounds.json at exactly that depth counts, and each top-level key
        // becomes one sound id in that namespace. Duplicates across packs are kept.
        final var sounds = new java.util.ArrayList<ResourceLocation>();
        for (final var pack : discoverPackPaths()) {
            try (final PackFiles files = packFiles(pack)) {
                for (final String path : files.paths()) {
                    final String[] parts = path.split("/");
                    if (parts.length == 3 && "assets".equals(parts[0]) && "sounds.json".equals(parts[2])) {
                        final JsonObject declarations = files.json(path);
                        // Gson yields null for an empty document, so an empty sounds.json is
                        // skipped.
                        if (declarations == null) {
                            continue;
                        }
                        final String namespace = parts[1];
                        declarations.entrySet().forEach(entry -> {
                            final ResourceLocation id =
                                ResourceLocation.tryBuild(namespace, entry.getKey());
                            // Keys that are not valid resource paths are silently dropped.
                            if (id != null) {
                                sounds.add(id);
                            }
                        });
                    }
                }
            }
        }
        return java.util.List.copyOf(sounds);
    }

    /**
     * Feeds the digest with every pack file whose name ends in one of the given extensions, taking
     * packs in sorted order and paths in natural string order so the same content always gives the
     * same digest. Each record is packName/path, a 0 byte, the file's digest bytes, then 0xff.
     * Extensions are compared against the lower-cased path, so they must be given in lower case.
     */
    public static void updateManifestDigest(MessageDigest digest, Set<String> runtimeExtensions) throws IOException {
        for (final Path pack : discoverPackPaths()) {
            // On the client a protected pack without an obtainable key throws out of the whole
            // digest, unlike the scans, which skip the pack.
            if (FMLEnvironment.dist == Dist.CLIENT && isZipPack(pack)
                && SelectiveZipArchive.isProtected(pack)) {
                verifyFirstAssetKey(pack);
            }
            String packName = pack.getFileName().toString();
            if (isZipPack(pack)) {
                packName = packName.substring(0, packName.length() - ".zip".length());
            }
            try (final PackFiles files = packFiles(pack)) {
                final var paths = files.paths().stream()
                    .filter(path -> hasExtension(path, runtimeExtensions))
                    .sorted()
                    .toList();
                for (final String path : paths) {
                    digest.update((packName + "/" + path).getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                    // For protected packs this may be a stored hash rather than the file body.
                    digest.update(files.digestBytes(path));
                    digest.update((byte) 0xff);
                }
            }
        }
    }

    /**
     * Opens the archive without a resolver only to read its index, then asks SelectiveZipKeys for
     * the key of the first asset. Success shows the key can be obtained, and the key bytes are
     * zeroed straight away. An empty asset list or a GeneralSecurityException becomes an
     * IOException.
     */
    private static void verifyFirstAssetKey(Path path) throws IOException {
        try (final var archive = new SelectiveZipArchive(path, null)) {
            if (archive.index().assets().isEmpty()) {
                throw new IOException("Protected ZIP has no media");
            }
            final var first = archive.index().assets().getFirst();
            final var key = SelectiveZipKeys.resolve(
                archive.index().packId(), archive.index().keyId(), first.path());
            Arrays.fill(key, (byte) 0);
        } catch (java.security.GeneralSecurityException exception) {
            throw new IOException("Cannot authorize protected ZIP " + path, exception);
        }
    }

    /**
     * Plain suffix match, so an extension given as "glb" also matches "myglb"; callers pass
     * lower-case values.
     */
    private static boolean hasExtension(String path, Set<String> extensions) {
        final String lower = path.toLowerCase(Locale.ROOT);
        return extensions.stream().anyMatch(lower::endsWith);
    }

    /**
     * Runs initializeFolder, and with it both definition scans, each time the event fires, then
     * registers a source that uses Minecraft's folder discovery over the gwo folder when the
     * repository asks for packs. The pack type's directory is part of each id, so one folder gets
     * a distinct id per pack type.
     */
    public static void addPackFinders(AddPackFindersEvent event) {
        initializeFolder();
        final PackType type = event.getPackType();
        event.addRepositorySource(onLoad -> {
            try {
                FolderRepositorySource.discoverPacks(
                    folder(),
                    new DirectoryValidator(path -> true),
                    (path, resources) -> {
                        final String fileName = path.getFileName().toString();
                        final String id = "gwo/" + type.getDirectory() + "/" + fileName;
                        final var location = new PackLocationInfo(
                            id,
                            Component.literal("gwo: " + fileName),
                            PackSource.DEFAULT,
                            Optional.empty());
                        Pack.ResourcesSupplier selected = resources;
                        try {
                            // Protected ZIPs swap Minecraft's resource supplier for the selective
                            // one; an unreadable archive skips just that pack.
                            if (isZipPack(path) && SelectiveZipArchive.isProtected(path)) {
                                selected = new SelectiveZipResources.Supplier(
                                    path, FMLEnvironment.dist == Dist.CLIENT);
                            }
                        } catch (IOException exception) {
                            LOGGER.error("Invalid protected ZIP {}", path, exception);
                            return;
                        }
                        // Null means pack.mcmeta was missing or invalid. The pack is then left out
                        // of Minecraft's repository, while the gameplay scans still read it.
                        final Pack pack = Pack.readMetaAndCreate(location, selected, type, ALWAYS_ENABLED);
                        if (pack != null) {
                            onLoad.accept(pack);
                        } else {
                            LOGGER.warn(
                                "Content pack {} has no valid pack.mcmeta; gameplay data still loads, but Minecraft resources will be unavailable",
                                path);
                        }
                    });
            } catch (IOException exception) {
                LOGGER.error("Failed to scan gwo content packs", exception);
            }
        });
    }

    /**
     * Read-only view of one pack using slash-separated relative paths. Implementations may hold an
     * open archive, so callers must close it.
     */
    interface PackFiles extends AutoCloseable {
        java.util.List<String> paths();

        Reader open(String path) throws IOException;

        byte[] bytes(String path) throws IOException;

        /**
         * By default the digest uses the raw bytes; protected archives override this to use a
         * stored hash.
         */
        default byte[] digestBytes(String path) throws IOException {
            return bytes(path);
        }

        /** Whether the normalized path is listed in this pack; never reads the file body. */
        default boolean exists(String path) {
            // Linear search over paths(), so each call costs time proportional to the pack's file
            // count.
            final String normalized = normalizePackPath(path);
            return normalized != null && paths().contains(normalized);
        }

        /** Reads and parses one JSON entry through {@link #open}. */
        default JsonObject json(String path) throws IOException {
            // The reader is closed even when parsing throws. Gson's parse errors are unchecked and
            // reach the scan loops, which catch Exception.
            try (final Reader reader = open(path)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        }

        /**
         * Node names of the GLB/glTF a model location points at, or
         * {@code Optional.empty()} if none is present in this pack or it cannot be read.
         * Used by {@link ContentPackValidator}.
         */
        default Optional<java.util.Set<String>> modelNames(ResourceLocation model) {
            // Tries candidate paths in order and answers from the first that exists; a read
            // failure there gives empty without trying the rest.
            for (String path : modelPaths(model)) {
                if (!exists(path)) continue;
                try {
                    return Optional.of(GltfModelNameScanner.names(bytes(path), path));
                } catch (IOException exception) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }

        /**
         * A location that already ends in .glb, .gltf or .geo.json is used as is. Otherwise the
         * bare path, then .glb, then .gltf are tried, e.g. gwo:models/ak gives
         * assets/gwo/models/ak, then assets/gwo/models/ak.glb, then assets/gwo/models/ak.gltf.
         */
        private static java.util.List<String> modelPaths(ResourceLocation model) {
            if (model == null) return java.util.List.of();
            String base = "assets/" + model.getNamespace() + "/" + model.getPath();
            String normalized = base.replace('\\', '/');
            if (normalized.endsWith(".glb")
                || normalized.endsWith(".gltf")
                || normalized.endsWith(".geo.json")) {
                return java.util.List.of(normalized);
            }
            return java.util.List.of(normalized, normalized + ".glb", normalized + ".gltf");
        }

        /**
         * Narrows AutoCloseable.close to IOException, so try-with-resources callers only need to
         * handle that.
         */
        @Override void close() throws IOException;
    }
}
