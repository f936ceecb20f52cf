/*
 * Sets up the shared harness: it writes a small pack of rifle, knife, round, recipe and sound
 * files under gameDir/gwo/test_pack, then starts the launcher on that directory, with printed
 * collecting each line the game prints. Tests call write to add or replace pack files and then run
 * "/gwo reload"; zipPack builds archive packs, which must be in place before the constructor runs.
 */
package com.selrinia.gwo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import standin.launcher.GameLauncher;

/** Boots the mod through the launcher over a game directory holding one small pack; keeps what the game prints. */
public final class TestGame {
    /**
     * Magazine 30 and the suppressor module are the values the tests check for capacity and the
     * muzzle tab.
     */
    static final String RIFLE = """
        {"display_name": "Rifle", "creative_category": "assault_rifle", "magazine_size": 30,
         "fire_modes": ["semi", "auto"], "mechanics": {"rpm": 600, "fire_interval_ms": 100},
         "ammo": {"default": "gwo:rifle_round"},
         "modules": {"suppressor": {"type": "muzzle", "default_installed": false, "display_name": "Suppressor"}}}""";
    public static final String KNIFE = """
        {"display_name": "Knife", "melee": {"enabled": true, "damage": 6,
         "combos": {"primary": {"attacks": [{"animation": "slash", "duration_ms": 400, "commit_ms": 200}]}}},
         "mechanics": {"action_commit_ms": {"melee": 200}}}""";
    /**
     * max_stack_size 60 is why two 30-round crafts fit in one stack.
     */
    public static final String ROUND = """
        {"display_name": "Rifle round", "max_stack_size": 60}""";
    /**
     * One craft takes 2 iron ingots and 40 ticks and gives 30 rounds; the workbench tests scale
     * these numbers by the chosen quantity.
     */
    public static final String RECIPE = """
        {"result_type": "ammo", "result_id": "gwo:rifle_round", "count": 30, "ticks": 40,
         "inputs": [{"id": "minecraft:iron_ingot", "count": 2}]}""";
    static final String SOUNDS = """
        {"armor_plate_open": {"sounds": ["gwo:armor/open"]}, "rifle_fire": {"sounds": ["gwo:rifle/fire"]}}""";

    /**
     * A copy-on-write list lets tests stream and search it while the launcher's callback may still
     * be appending.
     */
    final List<String> printed = new CopyOnWriteArrayList<>();
    final Path pack;
    final GameLauncher game;

    TestGame(Path gameDir, Dist side) throws Exception {
        pack = gameDir.resolve("gwo/test_pack");
        // The pack is written before the launcher starts, so the first load of content sees it
        // without a reload.
        write("weapons/firearms/rifle.json", RIFLE);
        write("weapons/melee/knife.json", KNIFE);
        write("bullets/rifle_round.json", ROUND);
        write("recipes/gunsmith/rounds.json", RECIPE);
        write("assets/gwo/sounds.json", SOUNDS);
        game = GameLauncher.start(gameDir, side, printed::add);
    }

    void write(String file, String text) throws IOException {
        // Creates missing folders under the pack; Files.writeString replaces an existing file.
        Files.createDirectories(pack.resolve(file).getParent());
        Files.writeString(pack.resolve(file), text);
    }

    /** Writes a zip pack: its pack.mcmeta and the given files. */
    public static void zipPack(Path archive, Map<String, String> files) throws IOException {
        Files.createDirectories(archive.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // pack.mcmeta goes in first, then each given file under its map key as the path inside
            // the archive; closing the stream finishes the archive.
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            zip.write("{\"pack\":{\"pack_format\":48,\"description\":\"zip\"}}".getBytes(StandardCharsets.UTF_8));
            for (var file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    static ResourceLocation id(String path) {
        // Every mod id in the tests lives in the "gwo" namespace.
        return ResourceLocation.fromNamespaceAndPath("gwo", path);
    }
}
