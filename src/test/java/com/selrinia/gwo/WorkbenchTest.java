/*
 * Plays the gunsmith workbench through the client's player: it places the four-cell bench, opens
 * its menu and screen, crafts ammo, a rifle and a suppressor, and breaks it. Besides the test
 * pack's rounds recipe, boot writes a rifle recipe, a suppressor recipe and one whose result
 * doesn't exist, and the reload counts all seven definitions. The tests run in @Order and share
 * one bench placed by the second test, the open screen, its chosen quantity and the player's
 * inventory. Screen helpers find buttons by their translation key or label, click at the widget's
 * centre, and capture the text drawn in one render.
 */
package com.selrinia.gwo;

import static com.selrinia.gwo.TestGame.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.client.WorkbenchScreen;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.workbench.WorkbenchBlock;
import com.selrinia.gwo.workbench.WorkbenchEntity;
import com.selrinia.gwo.workbench.WorkbenchMenu;
import com.selrinia.gwo.workbench.WorkbenchRecipe;
import com.selrinia.gwo.workbench.WorkbenchRecipes;
import com.selrinia.gwo.workbench.WorkbenchRegistration;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

/** The gunsmith workbench, placed, used and broken by the client's player. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorkbenchTest {
    @TempDir static Path gameDir;
    static TestGame test;
    /**
     * The bench is placed on top of this block, so its origin cell is the one above it.
     */
    static final BlockPos FLOOR = new BlockPos(0, -1, 2);
    static final BlockPos ORIGIN = FLOOR.above();

    @BeforeAll
    static void boot() throws Exception {
        test = new TestGame(gameDir, Dist.CLIENT);
        test.write("recipes/gunsmith/rifle.json", """
            {"result_type": "firearm", "result_id": "gwo:rifle", "ticks": 30,
             "inputs": [{"id": "minecraft:gold_ingot", "count": 1}, {"id": "minecraft:copper_ingot", "count": 2}]}""");
        test.write("recipes/gunsmith/suppressor.json", """
            {"result_type": "attachment", "result_id": "gwo:suppressor", "ticks": 20,
             "inputs": [{"id": "minecraft:redstone", "count": 1}]}""");
        test.write("recipes/gunsmith/missing.json", """
            {"result_type": "ammo", "result_id": "gwo:missing_round", "inputs": [{"id": "minecraft:iron_ingot"}]}""");
        assertEquals(7, test.game.command("/gwo reload"));
        test.game.tick(2);
    }

    ServerPlayer player() {
        return test.game.player();
    }

    void place() {
        player().getInventory().setItem(0, new ItemStack(WorkbenchRegistration.ITEM.get()));
        test.game.select(0);
        // Yaw 0 and pitch 0 give the NORTH layout that the tests use for the parts' positions.
        test.game.turn(0, 0);
        test.game.use(FLOOR, Direction.UP);
        test.game.tick();
    }

    @Test
    @Order(1)
    void placingSetsTheFourPartsAndBreakingRemovesThemAndDropsTheBench() {
        place();
        var level = test.game.level();
        for (int part = 0; part < 4; part++) {
            // Each of the four cells holds the bench block with PART equal to its index.
            BlockState state = level.getBlockState(WorkbenchBlock.position(ORIGIN, Direction.NORTH, part));
            assertTrue(state.is(WorkbenchRegistration.BLOCK.get()), "part " + part);
            assertEquals(part, state.getValue(WorkbenchBlock.PART));
        }
        assertInstanceOf(WorkbenchEntity.class, level.getBlockEntity(ORIGIN));
        // Only the origin cell carries the block entity.
        assertNull(level.getBlockEntity(ORIGIN.above()));
        assertTrue(player().getInventory().getItem(0).isEmpty());
        player().getInventory().setItem(0, new ItemStack(WorkbenchRegistration.ITEM.get()));
        // A second bench one block west would overlap the first one's cells, so the use fails and
        // the item stays in the hand.
        assertFalse(test.game.use(FLOOR.relative(Direction.WEST), Direction.UP).consumesAction(), "a bench whose side cells hold the first one");
        assertEquals(1, player().getInventory().getItem(0).getCount());
        player().getInventory().setItem(0, ItemStack.EMPTY);

        // The attack breaks the bench, which clears all four cells and drops exactly one bench
        // item.
        test.game.attack();
        test.game.tick();
        for (int part = 0; part < 4; part++) {
            assertTrue(level.getBlockState(WorkbenchBlock.position(ORIGIN, Direction.NORTH, part)).isAir(), "part " + part);
        }
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(ORIGIN).inflate(3), drop -> true);
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(WorkbenchRegistration.ITEM.get()));
    }

    @Test
    @Order(2)
    void usingItOpensTheMenuAndTheScreenListingTheRecipesByCategoryWithTheirMaterials() {
        place();
        // The test pack's rounds recipe plus the new rifle and suppressor recipes make 3 usable
        // ones; the recipe whose result is missing is left out.
        assertTrue(test.game.use(ORIGIN, Direction.NORTH).consumesAction());
        test.game.tick();
        WorkbenchMenu menu = assertInstanceOf(WorkbenchMenu.class, player().containerMenu);
        assertEquals(WorkbenchRecipes.usable(), menu.recipes);
        assertEquals(3, menu.recipes.size());
        assertTrue(test.printed.contains("[screen] WorkbenchScreen \"Gunsmith Workbench\""), test.printed.toString());
        WorkbenchScreen screen = screen();
        assertEquals(menu.recipes, screen.getMenu().recipes);

        click(button(screen, "firearm"));
        assertEquals(List.of("Rifle"), rows(screen));
        List<String> drawn = render(screen);
        // Each material line reads as held / needed: no gold for the rifle's 1, no iron for the
        // rounds' 2, no redstone for the suppressor's 1.
        assertTrue(drawn.contains("0 / 1"), drawn.toString());
        click(button(screen, "ammo"));
        assertEquals(List.of("Rifle round"), rows(screen));
        assertTrue(render(screen).contains("0 / 2"));
        click(button(screen, "attachment"));
        assertEquals(List.of("Suppressor"), rows(screen));
        assertTrue(render(screen).contains("0 / 1"));
    }

    @Test
    @Order(3)
    void theCraftButtonTakesTheMaterialsAndTheOutputAppearsAfterTheRecipesTimeAndCanBeTaken() {
        Inventory inventory = player().getInventory();
        // 5 iron ingots, enough for two crafts of 2 each.
        inventory.setItem(5, new ItemStack(item("iron_ingot"), 5));
        test.game.tick();
        WorkbenchScreen screen = screen();
        click(button(screen, "ammo"));
        // Plus raises the quantity to 2, so the craft takes 2 × 2 = 4 iron, which leaves 1, and
        // runs 2 × 40 = 80 ticks.
        click(plus(screen));
        click(button(screen, "craft"));
        test.game.tick();
        WorkbenchEntity bench = (WorkbenchEntity) test.game.level().getBlockEntity(ORIGIN);
        assertTrue(bench.active);
        assertEquals(80, bench.total);
        assertEquals(1, inventory.getItem(5).getCount());
        // The client level's copy of the bench must also be active with the ammo animation.
        WorkbenchEntity shown = (WorkbenchEntity) test.game.minecraft().level.getBlockEntity(ORIGIN);
        assertTrue(shown.active, "the client's bench animates");
        assertEquals("ammo", shown.animationType);

        test.game.tick(39);
        // One tick after the craft plus 39 more puts the progress at 40 of 80, synced through the
        // menu's data.
        assertEquals(40, screen.getMenu().data.get(0), "progress seen by the client");
        assertFalse(button(screen, "working").active);
        test.game.tick(39);
        // After 79 ticks the output slot is still empty; the 80th tick finishes the craft.
        assertTrue(bench.isEmpty());
        test.game.tick();
        assertFalse(bench.active);
        ItemStack output = screen.getMenu().getSlot(0).getItem();
        // Two crafts of 30 rounds make 60, which fits one stack.
        assertEquals(60, output.getCount());
        assertEquals(id("rifle_round"), GunData.contentId(output));
        // The craft button stays disabled while output waits to be collected.
        assertFalse(button(screen, "collect_first").active);

        // A shift-click on output slot 0 moves the rounds into the player's inventory; the loop
        // sums the rounds across every slot.
        player().containerMenu.clicked(0, true, player());
        assertTrue(bench.isEmpty());
        int rounds = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (id("rifle_round").equals(GunData.contentId(inventory.getItem(slot)))) rounds += inventory.getItem(slot).getCount();
        }
        assertEquals(60, rounds);
    }

    @Test
    @Order(4)
    void shortMaterialsAndASecondCraftWhileOneRunsAreRefusedAndTakeNothing() {
        Inventory inventory = player().getInventory();
        WorkbenchScreen screen = screen();
        WorkbenchEntity bench = (WorkbenchEntity) test.game.level().getBlockEntity(ORIGIN);
        test.game.tick();
        // The quantity left at 2 by the previous test drops to 1; with only 1 iron held, even one
        // craft can't be paid, so the button is disabled.
        click(minus(screen));
        assertFalse(button(screen, "craft").active);
        int ammo = menuIndex("ammo");
        // Sending the craft payload directly skips the button's check; the server must still
        // refuse, leaving the bench idle and the iron untouched.
        PacketDistributor.sendToServer(new ModPayloads.WorkbenchCraftPayload(screen.getMenu().containerId, ammo, 1));
        test.game.tick();
        assertFalse(bench.active);
        assertEquals(1, inventory.getItem(5).getCount());

        inventory.setItem(5, new ItemStack(item("iron_ingot"), 4));
        test.game.tick();
        click(button(screen, "craft"));
        test.game.tick();
        assertTrue(bench.active);
        assertEquals(2, inventory.getItem(5).getCount());
        // A second craft while the first runs is refused: the iron stays at 2 and the total stays
        // 40.
        PacketDistributor.sendToServer(new ModPayloads.WorkbenchCraftPayload(screen.getMenu().containerId, ammo, 1));
        test.game.tick();
        assertEquals(2, inventory.getItem(5).getCount());
        assertEquals(40, bench.total);
        test.game.tick(40);
        assertEquals(30, bench.getItem(0).getCount());
        // Collecting the 30 rounds empties the bench for the next test.
        player().containerMenu.clicked(0, true, player());
    }

    @Test
    @Order(5)
    void aCreativePlayerCraftsAGunAndAnAttachmentWithoutMaterialsAndBreakingDropsTheUncollectedOutput() {
        player().setGameMode(GameType.CREATIVE);
        // The game mode is set on both the server player and the client's local player, so both
        // sides treat the player as creative.
        test.game.localPlayer().setGameMode(GameType.CREATIVE);
        Inventory inventory = player().getInventory();
        List<ItemStack> before = new ArrayList<>();
        // Copies of every slot, to show afterwards that no materials were taken.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) before.add(inventory.getItem(slot).copy());
        WorkbenchScreen screen = screen();
        WorkbenchEntity bench = (WorkbenchEntity) test.game.level().getBlockEntity(ORIGIN);
        test.game.tick();
        click(button(screen, "firearm"));
        click(button(screen, "craft"));
        test.game.tick(31);
        ItemStack gun = bench.getItem(0);
        assertEquals(id("rifle"), GunData.contentId(gun));
        // The crafted rifle comes initialised, with its magazine capacity of 30.
        assertEquals(30, GunData.capacity(gun));
        player().containerMenu.clicked(0, true, player());
        assertTrue(bench.isEmpty());

        test.game.tick();
        click(button(screen, "attachment"));
        click(button(screen, "craft"));
        test.game.tick(21);
        assertEquals("suppressor", GunData.moduleId(bench.getItem(0)));
        for (int slot = 0; slot < before.size(); slot++) {
            // The collected rifle is the only change allowed; each other slot must match its
            // snapshot.
            if (!id("rifle").equals(GunData.contentId(inventory.getItem(slot)))) {
                assertTrue(ItemStack.matches(before.get(slot), inventory.getItem(slot)), "slot " + slot);
            }
        }

        // Back in survival before breaking, so the break drops the bench item and the uncollected
        // suppressor.
        player().setGameMode(GameType.SURVIVAL);
        test.game.attack();
        test.game.tick();
        assertTrue(test.game.level().getBlockState(ORIGIN).isAir());
        List<ItemStack> drops = test.game.level().getEntitiesOfClass(ItemEntity.class, new AABB(ORIGIN).inflate(3), drop -> true)
                .stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(drop -> drop.is(WorkbenchRegistration.ITEM.get())));
        assertTrue(drops.stream().anyMatch(drop -> "suppressor".equals(GunData.moduleId(drop))));
    }

    static Item item(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(name));
    }

    static int menuIndex(String type) {
        // The index into the server menu's recipe list is what the craft payload takes; a type
        // with no recipe fails the test.
        List<WorkbenchRecipe> recipes = ((WorkbenchMenu) test.game.player().containerMenu).recipes;
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).resultType().equals(type)) return i;
        }
        throw new AssertionError(type);
    }

    static WorkbenchScreen screen() {
        return assertInstanceOf(WorkbenchScreen.class, test.game.minecraft().screen);
    }

    /** The screen's button whose label is the screen.gwo.workbench key. */
    static Button button(WorkbenchScreen screen, String key) {
        return buttons(screen).stream()
                .filter(button -> button.getMessage().getContents() instanceof TranslatableContents label
                        && label.getKey().equals("screen.gwo.workbench." + key))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + key));
    }

    static Button plus(WorkbenchScreen screen) {
        return buttons(screen).stream().filter(button -> button.getMessage().getString().equals("+")).findFirst().orElseThrow();
    }

    static Button minus(WorkbenchScreen screen) {
        // Matches the U+2212 minus sign, not the ASCII hyphen.
        return buttons(screen).stream().filter(button -> button.getMessage().getString().equals("\u2212")).findFirst().orElseThrow();
    }

    static List<Button> buttons(WorkbenchScreen screen) {
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }

    /** The names on the visible recipe rows (the buttons labelled with a result's name). */
    static List<String> rows(WorkbenchScreen screen) {
        return buttons(screen).stream()
                .filter(button -> button.visible && !(button.getMessage().getContents() instanceof TranslatableContents label
                        && label.getKey().startsWith("screen.gwo.workbench.")))
                .map(button -> button.getMessage().getString())
                .filter(name -> !name.equals("+") && !name.equals("−"))
                .toList();
    }

    /** Clicks in the middle of a widget, as the mouse would. */
    static void click(AbstractWidget widget) {
        // Button 0 is the left mouse button; the click must be handled, and a failure names the
        // widget's label.
        assertTrue(screen().mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0),
                widget.getMessage().getString());
    }

    /** Renders the screen once and returns the text it draws. */
    static List<String> render(WorkbenchScreen screen) {
        List<String> drawn = new ArrayList<>();
        // A graphics context that records each string passed to drawString before drawing it as
        // usual.
        GuiGraphics graphics = new GuiGraphics(854, 480, new MultiBufferSource.BufferSource()) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
                drawn.add(text);
                return super.drawString(font, text, x, y, color, shadow);
            }
        };
        // Mouse at 0, 0 and a partial tick of 0, so no hover state changes the drawn text.
        screen.render(graphics, 0, 0, 0);
        return drawn;
    }
}
