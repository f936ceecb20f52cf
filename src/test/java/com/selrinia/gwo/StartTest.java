/*
 * Boots one client with its integrated server over the test pack and a zip pack, then checks that
 * the mod's registrations exist, that the give and reload commands work, that the zip pack's
 * language file is still readable after a resource reload, that creative tabs fill with ready
 * stacks, that a literal weapon name is migrated on login, and that a mismatching content manifest
 * disconnects the client. The tests run in @Order on one shared game: the ammo tab count depends
 * on the round written by the second test, the carbine's slot depends on the slots filled before
 * it, and the last test disconnects the player, so it has to stay last.
 */
package com.selrinia.gwo;

import static com.selrinia.gwo.TestGame.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.workbench.WorkbenchRecipes;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The start job, booted as a client with its integrated server. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {
    @TempDir static Path gameDir;
    static TestGame test;

    @BeforeAll
    static void boot() throws Exception {
        // A zip pack beside the folder pack: the client's resources and the server's data both hold it open.
        TestGame.zipPack(gameDir.resolve("gwo/zip_pack.zip"), Map.of(
                "weapons/firearms/carbine.json", TestGame.RIFLE.replace("Rifle", "Carbine").replace("assault_rifle", "submachine_gun"),
                "assets/gwo/lang/en_us.json", "{\"item.gwo.carbine\": \"Zip Carbine\"}"));
        test = new TestGame(gameDir, Dist.CLIENT);
    }

    @Test
    @Order(1)
    void registriesHoldTheModsContentAndTheClientRegistrationsAreMade() {
        for (String item : List.of("assault_rifle", "battle_rifle", "submachine_gun", "shotgun", "light_machine_gun",
                "marksman_rifle", "sniper_rifle", "pistol", "launcher", "transforming_gun", "melee_weapon", "ammo",
                "attachment", "armor_plate", "training_target", "gunsmith_workbench")) {
            // The item id is passed as the assertion message, so a failure names the missing item.
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(item)), item);
        }
        assertTrue(BuiltInRegistries.BLOCK.keySet().containsAll(Set.of(id("training_target"), id("gunsmith_workbench"))));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().containsAll(Set.of(id("training_target"), id("gunsmith_workbench"))));
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(id("bullet")));
        assertTrue(BuiltInRegistries.SOUND_EVENT.keySet().containsAll(Set.of(id("training_target_hit"), id("rifle_fire"))));
        // The counts of creative tabs, network payloads and key mappings are exact, so adding or
        // removing any registration changes these numbers.
        assertEquals(21, BuiltInRegistries.CREATIVE_MODE_TAB.keySet().size());
        assertEquals(35, PayloadRegistrar.registrations().size());
        assertEquals(7, test.game.keyMappings().size());
        assertFalse(test.game.renderers().entityRenderers().isEmpty());
        assertFalse(test.game.guiLayers().layers().isEmpty());
        assertNotNull(WeaponContentRegistry.firearm(id("rifle")));
        assertNotNull(WeaponContentRegistry.melee(id("knife")));
        assertNotNull(AmmoContentRegistry.get(id("rifle_round")));
        // Only the rounds recipe from the test pack is present at this point.
        assertEquals(1, WorkbenchRecipes.usable().size());
    }

    @Test
    @Order(2)
    void giveCommandsHandOutInitialisedStacksAndReloadCountsThePacks() throws Exception {
        ServerPlayer player = test.game.player();
        assertEquals(1, test.game.command("/gwo give firearm \"gwo:rifle\""));
        assertEquals(1, test.game.command("/gwo give melee \"gwo:knife\""));
        assertEquals(1, test.game.command("/gwo give ammo \"gwo:rifle_round\""));
        // A missing id and an id of the wrong kind (the knife asked for as a firearm) both give 0
        // and place nothing, which the empty slot 3 below confirms.
        assertEquals(0, test.game.command("/gwo give firearm \"gwo:missing\""));
        assertEquals(0, test.game.command("/gwo give firearm \"gwo:knife\""));
        ItemStack rifle = player.getInventory().getItem(0);
        assertEquals(id("rifle"), GunData.contentId(rifle));
        // Capacity 30 comes from the rifle's magazine_size, and the 60 ammo from the round's
        // max_stack_size.
        assertEquals(30, GunData.capacity(rifle));
        assertEquals(id("knife"), GunData.contentId(player.getInventory().getItem(1)));
        assertEquals(60, player.getInventory().getItem(2).getCount());
        assertTrue(player.getInventory().getItem(3).isEmpty());

        test.write("bullets/pistol_round.json", TestGame.ROUND);
        // Four definitions of the test pack, plus the pistol round just written, plus the zip
        // pack's carbine make 6; the count is also printed to chat.
        assertEquals(6, test.game.command("/gwo reload"));
        assertTrue(test.printed.contains("[chat] Reloaded 6 gwo content definitions."));

        ServerPlayer guest = test.game.login("Guest", 0);
        // The guest runs the same give command under its own source, which returns 0 and leaves
        // its inventory empty.
        assertEquals(0, test.game.command(guest, "/gwo give ammo \"gwo:rifle_round\""));
        assertTrue(guest.getInventory().getItem(0).isEmpty());
    }

    @Test
    @Order(3)
    void theZipPacksFirearmIsGivenAndTheClientReloadsItsResourcesAgain() {
        assertEquals(1, test.game.command("/gwo give firearm \"gwo:carbine\""));
        // Slots 0 to 2 hold the rifle, knife and ammo from the previous test, so the carbine lands
        // in slot 3.
        assertEquals(id("carbine"), GunData.contentId(test.game.player().getInventory().getItem(3)));
        test.game.reloadResources();
        // After the reload, the translation still comes from the zip's lang file, so the archive
        // must still be readable.
        assertEquals("Zip Carbine", Language.getInstance().getOrDefault("item.gwo.carbine", ""));
    }

    @Test
    @Order(4)
    void creativeTabsListThePacksWeaponsAttachmentsAndAmmoReadyToUse() {
        ItemStack rifle = tab("assault_rifles").getFirst();
        assertEquals(id("rifle"), GunData.contentId(rifle));
        // The tab's rifle is loaded: a full magazine of 30 and the default round set as the loaded
        // ammo type.
        assertEquals(30, GunData.ammo(rifle));
        assertEquals(id("rifle_round"), GunData.loadedAmmoType(rifle));
        assertEquals(id("knife"), GunData.contentId(tab("melee_weapons").getFirst()));
        assertEquals("suppressor", GunData.moduleId(tab("muzzles").getFirst()));
        // Two ammo entries: the rifle round and the pistol round written in the second test.
        assertEquals(2, tab("ammo").size());
        // The pack defines no sight modules, so the sights tab is empty.
        assertTrue(tab("sights").isEmpty());
    }

    static List<ItemStack> tab(String name) {
        // Contents are rebuilt on each call, so the tab reflects the content loaded at the moment
        // of the call.
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id(name));
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        return tab.getDisplayItems();
    }

    @Test
    @Order(5)
    void loggingInMigratesAStoredLiteralWeaponName() {
        ItemStack stored = BuiltInRegistries.ITEM.get(id("assault_rifle")).getDefaultInstance();
        // A stack set up as on an earlier save, its name stored as the literal text "Rifle";
        // logging in with it must turn that into the translatable key.
        GunData.initialize(stored, id("rifle"), WeaponContentRegistry.get(id("rifle")));
        stored.set(DataComponents.CUSTOM_NAME, Component.literal("Rifle"));
        ServerPlayer returning = test.game.login("Returning", 0, List.of(stored));
        Component name = returning.getInventory().getItem(0).get(DataComponents.CUSTOM_NAME);
        assertEquals("item.gwo.rifle", ((TranslatableContents) name.getContents()).getKey());
    }

    @Test
    @Order(6)
    @SuppressWarnings("unchecked")
    void theClientsManifestIsVerifiedAndAMismatchDisconnects() throws Exception {
        test.game.tick(2);
        // The verified set is private, so it is read through reflection; it holds the UUIDs of
        // clients whose manifest matched.
        var field = ModPayloads.class.getDeclaredField("VERIFIED_CLIENTS");
        field.setAccessible(true);
        Set<UUID> verified = (Set<UUID>) field.get(null);
        assertTrue(verified.contains(test.game.player().getUUID()));

        // A manifest that doesn't match the server's content makes the server drop the client from
        // the set, print the disconnect reason, and remove the player from the list.
        PacketDistributor.sendToServer(new ModPayloads.ContentManifestPayload("0000"));
        test.game.tick(2);
        assertFalse(verified.contains(test.game.player().getUUID()));
        assertTrue(test.printed.stream().anyMatch(line -> line.startsWith("[disconnected] GWO content pack mismatch. Client=0000")));
        assertFalse(test.game.server().getPlayerList().getPlayers().contains(test.game.player()));
    }
}
