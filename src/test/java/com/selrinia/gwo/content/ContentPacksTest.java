/*
 * Tests the loading of external content packs from the gwo folder under the directory named by the
 * gwo.gamedir system property, without booting a game. The needed items are registered straight
 * into the built-in item registry, and the weapon, ammo and recipe reload listeners run
 * synchronously on the calling thread. Each test gets its own temporary directory and repoints the
 * property at it before writing pack files. The registries are read through static accessors, so a
 * test reloads before it checks them. The tests cover later-pack override, a broken zip, module
 * JSON, validation and refusal, the manifest digest, and gun stack initialization.
 */
package com.selrinia.gwo.content;

import static com.selrinia.gwo.TestGame.KNIFE;
import static com.selrinia.gwo.TestGame.RECIPE;
import static com.selrinia.gwo.TestGame.ROUND;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.TestGame;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.ModuleTreeEditor;
import com.selrinia.gwo.workbench.WorkbenchRecipe;
import com.selrinia.gwo.workbench.WorkbenchRecipes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

class ContentPacksTest {
    /**
     * A firearm template that takes a display name (%s) and a magazine size (%d). Tests add keys
     * by replacing the "ammo": key with extra JSON followed by that key again.
     */
    static final String RIFLE = """
        {"display_name": "%s", "magazine_size": %d, "fire_modes": ["semi", "auto"],
         "mechanics": {"rpm": 600, "fire_interval_ms": 100},
         "ammo": {"default": "gwo:rifle_round"}}""";

    /**
     * An instance field, so each test has a fresh directory and no pack files carry over from
     * another test.
     */
    @TempDir Path gameDir;

    @BeforeAll
    static void registerItems() {
        // Registers each item only when its key is absent, so a JVM that already holds them does
        // not register the same key twice.
        for (String id : new String[] {"minecraft:iron_ingot", "gwo:ammo", "gwo:assault_rifle"}) {
            ResourceLocation key = ResourceLocation.parse(id);
            if (!BuiltInRegistries.ITEM.containsKey(key)) BuiltInRegistries.ITEM.register(key, new Item(new Item.Properties()));
        }
    }

    @BeforeEach
    void pointAtGameDir() {
        // Runs before every test because each test's temporary directory differs.
        System.setProperty("gwo.gamedir", gameDir.toString());
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs the three content reload listeners the way the server's data reload does. */
    static void reloadContent() {
        // A barrier that completes at once, so each listener's prepared data passes straight to
        // its apply step.
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        // A profiler whose methods all keep their interface defaults.
        ProfilerFiller profiler = new ProfilerFiller() {};
        for (PreparableReloadListener listener : new PreparableReloadListener[] {
                new WeaponContentRegistry(), new AmmoContentRegistry(), new WorkbenchRecipes()}) {
            // Runnable::run executes the preparation and apply work on this thread, and join
            // blocks until the listener is done. The listeners run in array order: weapons, then
            // ammo, then recipes.
            listener.reload(barrier, null, profiler, profiler, Runnable::run, Runnable::run).join();
        }
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gwo", path);
    }

    /**
     * Writes a folder pack named a_pack holding a 30-round rifle, a knife, a rifle round and a
     * gunsmith recipe, and returns its path.
     */
    Path folderPack() throws IOException {
        Path pack = gameDir.resolve("gwo/a_pack");
        write(pack.resolve("weapons/firearms/rifle.json"), RIFLE.formatted("Rifle", 30));
        write(pack.resolve("weapons/melee/knife.json"), KNIFE);
        write(pack.resolve("bullets/rifle_round.json"), ROUND);
        write(pack.resolve("recipes/gunsmith/rounds.json"), RECIPE);
        return pack;
    }

    @Test
    void folderAndZipPacksLoadIntoTheRegistriesAndTheLaterPackWins() throws IOException {
        folderPack();
        // b_pack.zip comes after a_pack and redefines the rifle as the 40-round "Rifle Mk2", and
        // the zip's version wins. weaponSource reports b_pack as the rifle's source.
        TestGame.zipPack(gameDir.resolve("gwo/b_pack.zip"), Map.of("weapons/firearms/rifle.json", RIFLE.formatted("Rifle Mk2", 40)));
        reloadContent();

        assertNotNull(WeaponContentRegistry.firearm(id("rifle")));
        assertEquals("Rifle Mk2", WeaponContentRegistry.get(id("rifle")).displayName().getString());
        assertEquals(40, WeaponContentRegistry.get(id("rifle")).magazineSize());
        assertEquals("b_pack", ExternalContentPacks.weaponSource(id("rifle")));
        assertNotNull(WeaponContentRegistry.melee(id("knife")));
        // 60 is the stack size the ROUND definition gives.
        assertEquals(60, AmmoContentRegistry.get(id("rifle_round")).maxStackSize());
        WorkbenchRecipe recipe = WorkbenchRecipes.usable().getFirst();
        assertEquals(id("rifle_round"), recipe.resultId());
        // The recipe's result stack holds 30 rounds and carries the round's content id.
        assertEquals(30, recipe.result().getCount());
        assertEquals(id("rifle_round"), GunData.contentId(recipe.result()));
    }

    @Test
    void aBrokenZipPackKeepsTheRecipesOfTheLastReload() throws IOException {
        folderPack();
        reloadContent();
        // A file with a .zip name but plain text inside; after the second reload, the recipes and
        // rifle from the first reload are still there.
        Files.writeString(gameDir.resolve("gwo/c_pack.zip"), "not a zip");
        reloadContent();
        assertEquals(id("rifle_round"), WorkbenchRecipes.usable().getFirst().resultId());
        assertNotNull(WeaponContentRegistry.firearm(id("rifle")));
    }

    @Test
    void aModuleIsPlacedByItsTransformBlock() {
        // Splices a grip module with a transform block into the rifle, then reads the parsed
        // transform back.
        String json = RIFLE.formatted("Rifle", 30).replace("\"ammo\":", """
                "modules": {"grip": {"type": "grip", "slot": "grip",
                 "transform": {"translation": [1, 2, 3], "scale": 2}}}, "ammo":""");
        var transform = FirearmDefinition.fromJson(com.google.gson.JsonParser.parseString(json).getAsJsonObject())
                .runtime().moduleTree().modules().get("grip").transform();
        assertArrayEquals(new float[] {1, 2, 3}, transform.translation());
        assertEquals(2F, transform.scale());
    }

    @Test
    void aSubmittedFixedChildKeepsItsRenderParams() {
        // The rail declares the sight under it as a fixed child, dot, and dot may sit only on a
        // rail.
        String json = RIFLE.formatted("Rifle", 30).replace("\"ammo\":", """
                "modules": {"rail": {"type": "rail", "slot": "rail", "states": {"fixed_child.sight": "dot"}},
                 "dot": {"type": "sight", "slot": "sight", "parent_types": ["rail"]}}, "ammo":""");
        var modules = FirearmDefinition.fromJson(com.google.gson.JsonParser.parseString(json).getAsJsonObject())
                .runtime().moduleTree().modules();
        CompoundTag tint = new CompoundTag();
        tint.putString("tint", "red");
        // The submitted tree is root, then rail under root, then dot under rail. Only dot carries
        // render params (tint red), and normalizing against the gun's modules must keep them.
        var submitted = ModuleTree.write(List.of(
                new ModuleTree.Unit(0, "root", "gwo:rifle", "", "ROOT", "gun", "", 0F, false, new CompoundTag()),
                new ModuleTree.Unit(1, "root/rail", "rail", "root", "rail", "rail", "", 0F, false, new CompoundTag()),
                new ModuleTree.Unit(2, "root/rail/dot", "dot", "root/rail", "sight", "sight", "", 0F, false, tint)));
        assertEquals(tint, ModuleTree.read(ModuleTreeEditor.normalizeSubmittedTree("root", "gwo:rifle", modules, submitted))
                .stream().filter(unit -> unit.moduleId().equals("dot")).findFirst().orElseThrow().renderParams());
    }

    @Test
    void aDefaultModuleWithoutASlotMayProvideTheGunsAnchor() {
        // The rail is installed by default but has no slot. The sight hangs on the gun by the
        // anchor node tag_x.
        String json = RIFLE.formatted("Rifle", 30).replace("\"ammo\":", """
                "modules": {"rail": {"type": "rail", "default_installed": true, "model": "gwo:geo/rail.geo.json"},
                 "sight": {"type": "sight", "slot": "sight", "default_installed": false, "parent_types": ["gun"], "anchor_node": "tag_x"}},
                 "ammo":""");
        // The model lookup reports tag_x only for models whose path contains "rail", so the
        // sight's anchor can come only from the default rail's model.
        var warnings = ContentPackValidator.validate(id("rifle"),
                FirearmDefinition.fromJson(com.google.gson.JsonParser.parseString(json).getAsJsonObject()).runtime(),
                model -> java.util.Optional.of(model.getPath().contains("rail") ? java.util.Set.of("tag_x") : java.util.Set.of()));
        assertTrue(warnings.stream().noneMatch(ContentPackValidator.Warning::fatal));
        // The missing slot is still reported, but as a warning that is not fatal.
        assertTrue(warnings.stream().anyMatch(w -> w.message().equals("default module rail has no slot configured in gwo:rifle")));
    }

    @Test
    void definitionsThatBreakARuleAreRefusedAndTheOthersStillLoad() throws IOException {
        Path pack = folderPack();
        // no_name drops the display_name entry before formatting, so only the magazine size fills
        // the template. huge_magazine asks for 5000 rounds, and laser_mode names a fire mode that
        // does not exist.
        Map<String, String> broken = Map.of(
                "no_name", RIFLE.replace("\"display_name\": \"%s\", ", "").formatted(30),
                "huge_magazine", RIFLE.formatted("Huge", 5000),
                "laser_mode", RIFLE.formatted("Laser", 30).replace("\"auto\"", "\"laser\""));
        Map<String, String> messages = Map.of(
                "no_name", "display_name is required",
                "huge_magazine", "magazine_size must be between 1 and 1000",
                "laser_mode", "No enum constant com.selrinia.gwo.item.FireMode.LASER");
        for (var entry : broken.entrySet()) {
            // Each refused definition is also written into the pack, so the scan at the end must
            // skip it.
            write(pack.resolve("weapons/firearms/" + entry.getKey() + ".json"), entry.getValue());
            var json = com.google.gson.JsonParser.parseString(entry.getValue()).getAsJsonObject();
            var refused = org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                    () -> FirearmDefinition.fromJson(json));
            assertEquals(messages.get(entry.getKey()), refused.getMessage());
        }
        // The animation machine declares a reload action, but mechanics has no
        // action_commit_ms.reload. Validation reports this as fatal, and the file is written into
        // the pack too.
        String noReloadCommit = RIFLE.formatted("Jammed", 30).replace("\"ammo\":",
                "\"animation_machine\": {\"actions\": {\"reload\": {\"default_state\": \"reload\"}}}, \"ammo\":");
        write(pack.resolve("weapons/firearms/jammed.json"), noReloadCommit);
        var warnings = ContentPackValidator.validate(id("jammed"),
                FirearmDefinition.fromJson(com.google.gson.JsonParser.parseString(noReloadCommit).getAsJsonObject()).runtime());
        assertTrue(warnings.stream().anyMatch(w -> w.fatal()
                && w.message().equals("mechanics.action_commit_ms.reload is required by animation_machine.actions.reload in gwo:jammed")));

        var loaded = ExternalContentPacks.scanDefinitions();
        // Only the rifle and the knife load: the three refused definitions and the fatally warned
        // jammed gun are all left out.
        assertEquals(java.util.Set.of(id("rifle"), id("knife")), loaded.keySet());
    }

    @Test
    void manifestDigestFollowsPackFiles() throws IOException {
        Path pack = folderPack();
        reloadContent();
        // The digest stays the same across a reload of unchanged files and changes once the
        // round's file content changes (60 becomes 50).
        String first = ContentManifest.digest();
        reloadContent();
        assertEquals(first, ContentManifest.digest());
        write(pack.resolve("bullets/rifle_round.json"), ROUND.replace("60", "50"));
        reloadContent();
        assertNotEquals(first, ContentManifest.digest());
    }

    @Test
    void gunStackIsInitialisedFromItsLoadedDefinition() throws IOException {
        folderPack();
        reloadContent();
        GunDefinition rifle = WeaponContentRegistry.get(id("rifle"));
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id("assault_rifle")));
        // Initializes a bare assault_rifle stack from the loaded rifle definition.
        GunData.initialize(stack, id("rifle"), rifle);

        assertEquals(id("rifle"), GunData.contentId(stack));
        assertEquals(30, GunData.capacity(stack));
        // A new gun starts empty, in its first listed fire mode (semi), with its default ammo
        // selected and accepted.
        assertEquals(0, GunData.ammo(stack));
        assertEquals(com.selrinia.gwo.item.FireMode.SEMI, GunData.mode(stack));
        assertEquals(id("rifle_round"), GunAmmoResolver.selectedAmmo(stack, rifle));
        assertTrue(GunAmmoResolver.accepts(stack, rifle, id("rifle_round")));
        assertEquals("Rifle", stack.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME).getString());
        // A round that no pack defines is not in the ammo registry.
        assertNull(AmmoContentRegistry.get(id("missing_round")));
    }
}
