/*
 * Drives gun actions end to end in one client-side test game. Before boot, a pack of firearms and
 * bullets is written to disk. Each test then equips the player through the give command, presses
 * keys or clicks refit-screen hit areas, and ticks in real time. State carries over between tests
 * because the instance is per class and the methods run in their @Order sequence; kit resets the
 * inventory at the start of each. Assertions read GunData from both the server stack and the local
 * player's stack, so a result must reach the client to pass. Some tests send payloads directly to
 * check that the server refuses them.
 */
package com.selrinia.gwo;

import static com.selrinia.gwo.TestGame.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.client.gui.GunRefitScreen;
import com.selrinia.gwo.client.runtime.ClientGunActionSequences;
import com.selrinia.gwo.client.runtime.PerRoundActionController;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeGunTaskHandler;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.network.ModPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Reload, per-round reload, fire-mode switch and transformation, ammo choice and attachments
 * through the refit screen, and the laser, hybrid sight and stance toggles, driven by keys and clicks.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GunActionsTest {
    /**
     * Ten rounds, two fire modes and a 500 ms commit for both reloads. Two accepted ammo types
     * support the ammo-card test. Silencer and brake share the muzzle slot, brake conflicts with
     * laser, and laser is installed by default; these drive the conflict and reset checks.
     */
    static final String CARBINE = """
        {"display_name": "Carbine", "creative_category": "assault_rifle", "magazine_size": 10,
         "fire_modes": ["semi", "auto"], "mechanics": {"rpm": 600, "fire_interval_ms": 100,
          "action_commit_ms": {"reload": 500, "reload_empty": 500}},
         "animation_clips": {"reload": "reload", "reload_empty": "reload_empty"},
         "animation_machine": {"actions": {"switch_fire_mode": {"default_state": "switch_fire_mode", "visual": false}}},
         "canted_aim": {"enabled": true},
         "ammo": {"default": "gwo:rifle_round", "accepted": ["gwo:rifle_round", "gwo:ap_round"]},
         "modules": {
          "silencer": {"type": "muzzle", "slot": "muzzle", "default_installed": false, "display_name": "Silencer", "properties": {"add": {"damage": 2}}},
          "brake": {"type": "muzzle", "slot": "muzzle", "default_installed": false, "display_name": "Brake", "conflicts_with": ["laser"]},
          "laser": {"type": "laser", "slot": "laser", "default_installed": true, "display_name": "Laser", "laser": {"enabled": true}}}}""";
    /**
     * A four-round tube_per_round gun with a chamber capacity of one, used for the round-by-round
     * reload and the chamber and cycle checks in orders 3, 9 and 10.
     */
    static final String SHOTGUN = """
        {"display_name": "Shotgun", "creative_category": "shotgun", "magazine_size": 4,
         "fire_modes": ["semi"], "mechanics": {"rpm": 60, "fire_interval_ms": 1000},
         "reload_system": {"type": "tube_per_round", "chamber_capacity": 1},
         "ammo": {"default": "gwo:rifle_round"}}""";
    /**
     * A template filled by formatted with a name suffix, a fire mode and a target suffix.
     * CANNON.formatted("A", "semi", "b") gives "Cannon A" with semi and target gwo:cannon_b. Each
     * cannon targets the other, so a second transformation leads back.
     */
    static final String CANNON = """
        {"display_name": "Cannon %s", "creative_category": "assault_rifle", "magazine_size": 10,
         "fire_modes": ["%s"], "mechanics": {"rpm": 600, "fire_interval_ms": 100},
         "transformation": {"target": "gwo:cannon_%s", "state": "weapon_alt_in", "duration_ms": 600},
         "ammo": {"default": "gwo:rifle_round"}}""";
    /**
     * Hybrid sight installed by default, starting in holo mode with a zoom-4 scope mode beside it;
     * order 8 flips between the two.
     */
    static final String SCOPED = """
        {"display_name": "Scoped", "creative_category": "assault_rifle", "magazine_size": 10,
         "fire_modes": ["semi"], "mechanics": {"rpm": 600, "fire_interval_ms": 100},
         "ammo": {"default": "gwo:rifle_round"},
         "modules": {"hybrid": {"type": "sight", "slot": "sight", "default_installed": true, "display_name": "Hybrid sight",
          "sight": {"enabled": true, "default": true, "optic": {"default_mode": "holo", "switch": {"layout": "flip"},
           "modes": {"holo": {"reticle_node": "tag_reticle", "lens_node": "tag_lens", "reticle_texture": "gwo:textures/reticle/dot.png"},
            "scope": {"zoom": 4, "reticle_node": "tag_reticle", "lens_node": "tag_lens", "reticle_texture": "gwo:textures/reticle/dot.png",
             "scope_stencil_node": "tag_stencil"}}}}}}}""";
    /**
     * Listed in the carbine's accepted ammo, unlike pistol_round, which serves as the refused
     * choice in order 5.
     */
    static final String AP_ROUND = """
        {"display_name": "AP round", "max_stack_size": 60, "damage_multiplier": 1.2}""";
    static final String PISTOL_ROUND = """
        {"display_name": "Pistol round", "max_stack_size": 60}""";

    @TempDir static Path gameDir;
    static TestGame test;

    @BeforeAll
    static void boot() throws Exception {
        // Written before the start, so the creative index lists the pack's attachments.
        Path pack = gameDir.resolve("gwo/test_pack");
        // The tests address each file by its name under the gwo namespace, as gwo:cannon_b for
        // cannon_b.json.
        Files.createDirectories(pack.resolve("weapons/firearms"));
        Files.createDirectories(pack.resolve("bullets"));
        Files.writeString(pack.resolve("weapons/firearms/carbine.json"), CARBINE);
        Files.writeString(pack.resolve("weapons/firearms/shotgun.json"), SHOTGUN);
        Files.writeString(pack.resolve("weapons/firearms/cannon_a.json"), CANNON.formatted("A", "semi", "b"));
        Files.writeString(pack.resolve("weapons/firearms/cannon_b.json"), CANNON.formatted("B", "auto", "a"));
        Files.writeString(pack.resolve("weapons/firearms/scoped.json"), SCOPED);
        Files.writeString(pack.resolve("bullets/ap_round.json"), AP_ROUND);
        Files.writeString(pack.resolve("bullets/pistol_round.json"), PISTOL_ROUND);
        // Dist.CLIENT provides a local player and screens alongside the server player, and every
        // test reads both sides.
        test = new TestGame(gameDir, Dist.CLIENT);
        // Lets startup settle for a few ticks before the first test runs.
        play(3);
    }

    /** Ticks the game in real time: the actions' commit times are wall-clock times. */
    static void play(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            test.game.tick();
            // At 50 ms a tick, N ticks last about N × 50 ms, so the carbine's 500 ms commit needs
            // at least ten.
            Thread.sleep(50);
        }
    }

    static ServerPlayer player() { return test.game.player(); }

    /** Empties the inventory on both sides, then gives the listed weapons and ammo, slot by slot. */
    static void kit(String... gives) throws InterruptedException {
        player().getInventory().clearContent();
        // Each give must report 1, so a bad content id fails the test at this point rather than
        // later.
        for (String give : gives) assertEquals(1, test.game.command("/gwo give " + give));
        test.game.select(0);
        // Two ticks let the cleared inventory and the new items reach the client before any
        // assertion.
        play(2);
    }

    static ItemStack server(int slot) { return player().getInventory().getItem(slot); }

    static ItemStack client(int slot) { return test.game.localPlayer().getInventory().getItem(slot); }

    static int count(ServerPlayer player, String ammoId) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            // Only stacks of the item registered with path ammo count, matched by their content
            // id. After one give the tests expect 60 rounds, so a full ten-round reload leaves 50.
            if (id(ammoId).equals(GunData.contentId(stack)) && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("ammo")) {
                count += stack.getCount();
            }
        }
        return count;
    }

    @Test
    @Order(1)
    void theReloadKeyFillsTheMagazineFromTheInventoryAtTheCommitTime() throws Exception {
        kit("firearm \"gwo:carbine\"", "ammo \"gwo:rifle_round\"");
        test.game.press("key.gwo.reload");
        // Four ticks are about 200 ms, short of the 500 ms commit, so the magazine is still empty.
        // After 12 more ticks (about 800 ms in total) it is full.
        play(4);
        // The commit waits for the action's commit time (500 ms).
        assertEquals(0, GunData.ammo(server(0)));
        play(12);
        assertEquals(10, GunData.ammo(server(0)));
        assertEquals(10, GunData.ammo(client(0)));
        assertEquals(50, count(player(), "rifle_round"));
        // Lets the reload action run out before the next kit replaces the gun.
        play(20);

        // No rounds in the inventory: nothing starts and no round appears.
        kit("firearm \"gwo:carbine\"");
        test.game.press("key.gwo.reload");
        play(16);
        assertEquals(0, GunData.ammo(server(0)));
        assertEquals(0, GunData.ammo(client(0)));
    }

    @Test
    @Order(2)
    void aReloadPayloadWithoutTheMatchingActionStateIsRefused() throws Exception {
        kit("firearm \"gwo:carbine\"", "ammo \"gwo:rifle_round\"");
        String identity = GunData.identityId(server(0));
        // Sent without pressing the reload key, using a fresh sequence from
        // ClientGunActionSequences.next, so the only difference from a normal reload is the
        // missing key-started action.
        PacketDistributor.sendToServer(new ModPayloads.ReloadPayload("reload", identity, ClientGunActionSequences.next(identity), 0L));
        play(3);
        assertEquals(0, GunData.ammo(server(0)));
        assertEquals(60, count(player(), "rifle_round"));
    }

    @Test
    @Order(3)
    void aPerRoundReloadInsertsRoundsOneByOneAndEndsWithTheChamberLoaded() throws Exception {
        kit("firearm \"gwo:shotgun\"", "ammo \"gwo:rifle_round\"");
        test.game.press("key.gwo.reload");
        int previous = 0;
        // Stops once the tube holds 4 with the chamber loaded, or after 120 ticks (about 6 s).
        // Each tick may add at most one round.
        for (int i = 0; i < 120 && !(GunData.ammo(server(0)) == 4 && GunData.chamberLoaded(server(0))); i++) {
            play(1);
            int now = GunData.ammo(server(0));
            assertTrue(now == previous || now == previous + 1, "one round at a time");
            previous = now;
        }
        assertEquals(4, GunData.ammo(server(0)));
        // Only four rounds leave the 60 in the inventory, so the chambered round is counted within
        // the ammo value of 4, not on top of it.
        assertEquals(56, count(player(), "rifle_round"));
        play(20);
        assertTrue(GunData.chamberLoaded(server(0)));
        assertEquals(4, GunData.ammo(client(0)));
    }

    @Test
    @Order(4)
    void theFireModeKeyCyclesTheModesAndATransformingGunTransformsAndIsLocked() throws Exception {
        kit("firearm \"gwo:carbine\"", "firearm \"gwo:cannon_a\"");
        assertEquals(FireMode.SEMI, GunData.mode(server(0)));
        test.game.press("key.gwo.fire_mode");
        // Ten ticks give the switch_fire_mode action, which is marked non-visual in CARBINE, time
        // to apply on both sides.
        play(10);
        assertEquals(FireMode.AUTO, GunData.mode(server(0)));
        assertEquals(FireMode.AUTO, GunData.mode(client(0)));
        test.game.press("key.gwo.fire_mode");
        play(10);
        assertEquals(FireMode.SEMI, GunData.mode(server(0)));
        assertEquals(FireMode.SEMI, GunData.mode(client(0)));

        // Slot 1 holds cannon_a from kit; selecting it makes the fire-mode key transform instead
        // of cycling.
        test.game.select(1);
        play(2);
        test.game.press("key.gwo.fire_mode");
        play(2);
        assertEquals(id("cannon_b"), GunData.contentId(server(1)));
        assertEquals(id("cannon_b"), GunData.contentId(client(1)));
        assertTrue(com.selrinia.gwo.content.GunTransformation.locked(server(1)));
        // While locked, a second press does not transform back.
        test.game.press("key.gwo.fire_mode");
        play(2);
        assertEquals(id("cannon_b"), GunData.contentId(server(1)));
        // By the next press about 18 ticks (roughly 900 ms) have passed since the transform,
        // beyond its 600 ms duration. The lock no longer blocks, and cannon_b's own target turns
        // it back into cannon_a.
        play(14);
        test.game.press("key.gwo.fire_mode");
        play(4);
        assertEquals(id("cannon_a"), GunData.contentId(server(1)));
    }

    static GunRefitScreen openRefit() throws Exception {
        test.game.press("key.gwo.refit");
        play(1);
        // assertInstanceOf both checks that the refit key opened a GunRefitScreen and returns it
        // cast.
        return assertInstanceOf(GunRefitScreen.class, test.game.minecraft().screen);
    }

    /** Draws the screen (which lays out its cards), then clicks the first hit area that the filter takes. */
    @SuppressWarnings("unchecked")
    static void click(GunRefitScreen screen, String areas, Predicate<Object> which) throws Exception {
        // Without this render the hit-area list may be empty or out of date, and orElseThrow would
        // fail.
        screen.render(new GuiGraphics(screen.width, screen.height, test.game.minecraft().renderBuffers().bufferSource()), 0, 0, 0F);
        // Hit areas are private fields read by reflection. Renaming a field in GunRefitScreen
        // breaks these tests at run time, not at compile time.
        Field field = GunRefitScreen.class.getDeclaredField(areas);
        field.setAccessible(true);
        Object area = ((List<Object>) field.get(screen)).stream().filter(which).findFirst().orElseThrow();
        // Each area exposes a no-argument rect method, which call invokes by name.
        clickAt(screen, call(area, "rect"));
    }

    /** Clicks the centre of a rectangle of the screen's design space. */
    static void clickAt(GunRefitScreen screen, Object rect) throws Exception {
        Field transformField = GunRefitScreen.class.getDeclaredField("uiTransform");
        transformField.setAccessible(true);
        Object transform = transformField.get(screen);
        float scale = (float) call(transform, "scale");
        // Screen position is offset + design coordinate × scale. A rect at x 100 with width 40
        // gives centre 120; with scale 2 and offsetX 10 that is 10 + 120 × 2 = 250.
        double x = (float) call(transform, "offsetX") + ((int) call(rect, "x") + (int) call(rect, "width") / 2.0) * scale;
        double y = (float) call(transform, "offsetY") + ((int) call(rect, "y") + (int) call(rect, "height") / 2.0) * scale;
        // Button 0 is the left button, and the screen must report the click as handled.
        assertTrue(screen.mouseClicked(x, y, 0));
    }

    static Object call(Object target, String name) throws Exception {
        // getDeclaredMethod sees only methods declared on the target's own class, with no
        // parameters; inherited accessors would not be found.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Wraps checked exceptions so that it can run inside the Predicate lambdas passed to click.
     */
    static String text(Object area, String accessor) {
        try {
            return String.valueOf(call(area, accessor));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    static String message(GunRefitScreen screen) throws Exception {
        Field field = GunRefitScreen.class.getDeclaredField("message");
        field.setAccessible(true);
        return (String) field.get(screen);
    }

    @Test
    @Order(5)
    void anAmmoCardSwitchesTheLoadedTypeWithoutLosingRounds() throws Exception {
        kit("firearm \"gwo:carbine\"", "ammo \"gwo:rifle_round\"", "ammo \"gwo:ap_round\"");
        test.game.press("key.gwo.reload");
        // Thirty ticks, about 1.5 s, cover the 500 ms reload commit.
        play(30);
        assertEquals(10, GunData.ammo(server(0)));
        GunRefitScreen screen = openRefit();
        click(screen, "slotHitAreas", area -> text(area, "slot").equals("ammo"));
        click(screen, "ammoHitAreas", area -> text(area, "ammoId").equals("gwo:ap_round"));
        play(3);
        // Choosing a card changes only the selected type; the loaded type and its ten rounds stay
        // until the next reload.
        assertEquals(id("ap_round"), GunData.selectedAmmoType(server(0)));
        assertEquals(id("ap_round"), GunData.selectedAmmoType(client(0)));
        assertEquals(id("rifle_round"), GunData.loadedAmmoType(server(0)));
        assertEquals(10, GunData.ammo(server(0)));
        test.game.minecraft().setScreen(null);
        // The next reload exchanges the magazine: the loaded rounds go back to the inventory.
        test.game.press("key.gwo.reload");
        play(30);
        assertEquals(id("ap_round"), GunData.loadedAmmoType(server(0)));
        assertEquals(10, GunData.ammo(server(0)));
        // Rifle rounds: 60 minus 10 loaded, plus 10 returned, gives 60. AP rounds: 60 minus 10
        // loaded gives 50.
        assertEquals(60, count(player(), "rifle_round"));
        assertEquals(50, count(player(), "ap_round"));
        test.game.minecraft().setScreen(null);

        // An ammo the gun doesn't accept is refused by the server.
        String identity = GunData.identityId(server(0));
        // Copied because the server stack is the live object and would change along with the
        // result being checked.
        ItemStack before = server(0).copy();
        // pistol_round exists in the pack but is not in the carbine's accepted list.
        PacketDistributor.sendToServer(new ModPayloads.RefitAmmoPayload(identity, ClientGunActionSequences.next(identity), "gwo:pistol_round"));
        play(3);
        assertEquals(GunData.loadedAmmoType(before), GunData.loadedAmmoType(server(0)));
        assertEquals(GunData.ammo(before), GunData.ammo(server(0)));
    }

    @Test
    @Order(6)
    void installingAModuleThroughTheRefitScreenCommitsTheTreeAndTradesTheItems() throws Exception {
        kit("firearm \"gwo:carbine\"");
        // Takes the carbine's silencer from StartTest.tab("muzzles") and copies it, so the tab's
        // own stack is not the one added to the inventory.
        ItemStack suppressor = StartTest.tab("muzzles").stream()
            .filter(stack -> "silencer".equals(GunData.moduleId(stack)) && id("carbine").equals(GunData.contentId(stack)))
            .findFirst().orElseThrow().copy();
        player().getInventory().add(suppressor);
        play(2);
        // Snapshot taken before the install; the silencer adds 2 damage, so the tag must differ
        // afterwards.
        CompoundTag properties = GunData.propertiesTag(server(0)).copy();
        GunRefitScreen screen = openRefit();
        click(screen, "slotHitAreas", area -> text(area, "slot").equals("muzzle"));
        click(screen, "detailModuleHitAreas", area -> text(area, "module").contains("silencer"));
        play(3);
        assertTrue(installed(server(0), "silencer"));
        assertTrue(installed(client(0), "silencer"));
        assertNotEquals(properties, GunData.propertiesTag(server(0)));
        // No silencer item remains in the inventory, so the install used it up.
        assertTrue(player().getInventory().items.stream().noneMatch(stack -> !stack.isEmpty() && "silencer".equals(GunData.moduleId(stack))));

        // A tree with a module that conflicts with the installed laser, or one in the wrong slot, is refused.
        String identity = GunData.identityId(server(0));
        ItemStack brake = StartTest.tab("muzzles").stream()
            .filter(stack -> "brake".equals(GunData.moduleId(stack)) && id("carbine").equals(GunData.contentId(stack)))
            .findFirst().orElseThrow().copy();
        player().getInventory().add(brake);
        List<ModuleTree.Unit> units = ModuleTree.read(GunData.modulesTag(server(0)));
        // Relies on the silencer being the third unit read, after the two units already in the
        // tree.
        ModuleTree.Unit silencer = units.get(2);
        // The first variant puts the brake in the muzzle, which conflicts with the installed
        // laser. The second keeps the silencer but has laser in the fifth field, where the valid
        // unit has muzzle.
        for (ModuleTree.Unit wrong : List.of(
                new ModuleTree.Unit(2, silencer.nodeId().replace("silencer", "brake"), "brake", silencer.parentId(), "muzzle", "muzzle",
                        "", 0F, false, silencer.renderParams()),
                new ModuleTree.Unit(2, silencer.nodeId(), "silencer", silencer.parentId(), "laser", "muzzle", "", 0F, false,
                        silencer.renderParams()))) {
            ListTag tree = ModuleTree.write(List.of(units.get(0), units.get(1), wrong));
            PacketDistributor.sendToServer(new ModPayloads.CommitModuleTreePayload(identity, ClientGunActionSequences.next(identity), tree));
            play(3);
            // Each refused commit must leave the stored tree unchanged, unit for unit.
            assertEquals(units, ModuleTree.read(GunData.modulesTag(server(0))));
        }
        // With both commits refused, nothing was traded and the brake item stays in the inventory.
        assertTrue(player().getInventory().items.stream().anyMatch(stack -> !stack.isEmpty() && "brake".equals(GunData.moduleId(stack))));

        // Removing the silencer through its slot's remove card gives it back.
        click(screen, "slotHitAreas", area -> text(area, "slot").equals("muzzle"));
        screen.render(new GuiGraphics(screen.width, screen.height, test.game.minecraft().renderBuffers().bufferSource()), 0, 0, 0F);
        Field remove = GunRefitScreen.class.getDeclaredField("detailRemoveHitArea");
        remove.setAccessible(true);
        clickAt(screen, remove.get(screen));
        play(3);
        assertFalse(installed(server(0), "silencer"));
        assertTrue(player().getInventory().items.stream().anyMatch(stack -> !stack.isEmpty() && "silencer".equals(GunData.moduleId(stack))));
        test.game.minecraft().setScreen(null);
    }

    static boolean installed(ItemStack gun, String module) {
        // Matches the module id anywhere in the tree, whatever its slot.
        return ModuleTree.read(GunData.modulesTag(gun)).stream().anyMatch(unit -> unit.moduleId().equals(module));
    }

    @Test
    @Order(7)
    void theLaserAndTacticalStanceKeysToggleTheGunOnBothSides() throws Exception {
        kit("firearm \"gwo:carbine\"");
        // The test checks only that the toggle inverts the starting value on both sides, not what
        // that value is.
        boolean laser = GunData.laserEnabled(server(0));
        test.game.press("key.gwo.toggle_laser");
        play(3);
        assertEquals(!laser, GunData.laserEnabled(server(0)));
        assertEquals(!laser, GunData.laserEnabled(client(0)));

        assertFalse(GunData.tacticalStanceEnabled(server(0)));
        // The stance key is pressed while key.use is held, and the state is read after release, so
        // the toggle must outlast the aim.
        test.game.key("key.use", true);
        play(3);
        test.game.press("key.gwo.tactical_stance");
        play(3);
        test.game.key("key.use", false);
        play(1);
        assertTrue(GunData.tacticalStanceEnabled(server(0)));
        assertTrue(GunData.tacticalStanceEnabled(client(0)));
    }

    static boolean magnified(ItemStack gun) {
        // Resolves the gun's active hybrid-sight state from its stack and content definition, then
        // reads whether the magnifier is on.
        return HybridSightState.magnifierEnabled(gun, HybridSightState.active(gun, WeaponContentRegistry.get(GunData.contentId(gun))));
    }

    @Test
    @Order(8)
    void theStanceKeyWhileAimingSwitchesTheHybridSightOnBothSides() throws Exception {
        kit("firearm \"gwo:scoped\"");
        // Holo is the sight's default mode, so the gun starts unmagnified.
        assertFalse(magnified(server(0)));
        test.game.key("key.use", true);
        play(3);
        test.game.press("key.gwo.tactical_stance");
        play(3);
        assertTrue(magnified(server(0)));
        assertTrue(magnified(client(0)));
        // A second press while still aiming switches back, so after release both sides read
        // unmagnified.
        test.game.press("key.gwo.tactical_stance");
        play(3);
        test.game.key("key.use", false);
        play(1);
        assertFalse(magnified(server(0)));
        assertFalse(magnified(client(0)));
    }

    /** Records the client's per-round tasks that end cancelled. */
    static final List<String> cancelled = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Test
    @Order(9)
    void aShotEmptiesTheChamberAndTheCycleLoadsItAgain() throws Exception {
        kit("firearm \"gwo:shotgun\"", "ammo \"gwo:rifle_round\"");
        test.game.press("key.gwo.reload");
        // Waits up to 160 ticks for a full tube with the chamber loaded, then 20 more before
        // firing.
        for (int i = 0; i < 160 && !(GunData.ammo(server(0)) == 4 && GunData.chamberLoaded(server(0))); i++) play(1);
        play(20);
        test.game.press("key.attack");
        boolean cycling = false;
        // cycling latches true once cycleRequired has been seen. The loop ends when the chamber is
        // loaded again after that, or after 60 ticks.
        for (int i = 0; i < 60 && !(cycling && GunData.chamberLoaded(server(0))); i++) {
            play(1);
            cycling |= GunData.cycleRequired(server(0));
        }
        assertTrue(cycling, "the shot leaves the chamber waiting for a cycle");
        // The single shot takes the count from 4 to 3, and the cycle refills the chamber.
        assertEquals(3, GunData.ammo(server(0)));
        assertTrue(GunData.chamberLoaded(server(0)));
        assertFalse(GunData.cycleRequired(server(0)));
        play(10);
        assertTrue(GunData.chamberLoaded(client(0)));
        assertFalse(GunData.cycleRequired(client(0)));
    }

    @Test
    @Order(10)
    void aRefusedInsertOrCycleCancelsTheMatchingClientTask() throws Exception {
        kit("firearm \"gwo:shotgun\"", "ammo \"gwo:rifle_round\"");
        // The listener is added to the shared client task handler and is not removed in the tests,
        // so cancellations from later tests also land in cancelled.
        RuntimeGunClient.INSTANCE.tasks().addLifecycleListener(snapshot -> {
            if (snapshot.status() == RuntimeGunTaskHandler.LifecycleStatus.CANCELED) cancelled.add(snapshot.actionId());
        });
        test.game.press("key.gwo.reload");
        for (int i = 0; i < 120 && GunData.ammo(server(0)) < 1; i++) play(1);
        assertEquals(1, GunData.ammo(server(0)));
        // The rounds leave the inventory on the server: the next insert is refused.
        player().getInventory().setItem(1, ItemStack.EMPTY);
        for (int i = 0; i < 40 && !cancelled.contains("reload"); i++) play(1);
        assertTrue(cancelled.contains("reload"), "the refused insert cancels the reload task");
        play(40);
        assertEquals(1, GunData.ammo(server(0)));
        assertEquals(1, GunData.ammo(client(0)));
        // The per-round controller must drop its reload once the task is cancelled.
        assertFalse(PerRoundActionController.INSTANCE.reloadActive());

        // A cycle the server refuses (its gun needs none) cancels the client's rechamber task.
        test.game.press("key.attack");
        for (int i = 0; i < 40 && !(GunData.cycleRequired(server(0)) && RuntimeGunClient.INSTANCE.tasks().hasActiveTask("rechamber")); i++) {
            play(1);
        }
        assertTrue(GunData.cycleRequired(server(0)));
        // Changes the server stack's chamber state directly, without the client, so the pending
        // rechamber is refused.
        GunData.setChamberState(server(0), false, false);
        for (int i = 0; i < 40 && !cancelled.contains("rechamber"); i++) play(1);
        assertTrue(cancelled.contains("rechamber"), "the refused cycle cancels the rechamber task");
    }

    @Test
    @Order(11)
    void switchingGunsDuringAPerRoundReloadLeavesTheOtherGunsAmmo() throws Exception {
        kit("firearm \"gwo:shotgun\"", "ammo \"gwo:rifle_round\"", "firearm \"gwo:carbine\"");
        // Baseline read from the client stack before the shotgun reload starts.
        int carbineAmmo = GunData.ammo(client(2));
        test.game.press("key.gwo.reload");
        for (int i = 0; i < 120 && GunData.ammo(server(0)) < 1; i++) play(1);
        test.game.select(2);
        // Checked on every tick, so a single write from the unfinished reload onto the newly held
        // gun would be caught.
        for (int i = 0; i < 10; i++) {
            play(1);
            assertEquals(carbineAmmo, GunData.ammo(client(2)));
        }
    }

    @Test
    @Order(12)
    void theResetButtonPutsTheDefaultModulesBackOnTheHeldGun() throws Exception {
        kit("firearm \"gwo:carbine\"");
        player().getInventory().add(StartTest.tab("muzzles").stream()
            .filter(stack -> "silencer".equals(GunData.moduleId(stack)) && id("carbine").equals(GunData.contentId(stack)))
            .findFirst().orElseThrow().copy());
        play(2);
        GunRefitScreen screen = openRefit();
        click(screen, "slotHitAreas", area -> text(area, "slot").equals("muzzle"));
        click(screen, "detailModuleHitAreas", area -> text(area, "module").contains("silencer"));
        play(3);
        assertTrue(installed(server(0), "silencer"));
        // Escape goes to the screen object itself, and the reset area is then clicked on that same
        // instance.
        screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        Field reset = GunRefitScreen.class.getDeclaredField("resetHitArea");
        reset.setAccessible(true);
        clickAt(screen, reset.get(screen));
        play(3);
        // Reset takes the silencer off, keeps the default laser installed and returns the silencer
        // item to the inventory.
        assertFalse(installed(server(0), "silencer"));
        assertTrue(installed(server(0), "laser"));
        assertTrue(player().getInventory().items.stream().anyMatch(stack -> !stack.isEmpty() && "silencer".equals(GunData.moduleId(stack))));
        test.game.minecraft().setScreen(null);
    }
}
