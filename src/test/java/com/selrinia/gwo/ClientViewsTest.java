/*
 * Drives one client-side game through tests that run in a fixed order and share one instance, so
 * each test inherits the state the earlier ones left. The carbine pack and the gun given in the
 * first test are the ones the HUD, tooltip, render, reload and leaving tests use. Each frame is
 * drawn into a fresh Recorder, which notes where every string lands on screen and which textures
 * were blitted, and the assertions read those records. The private static contentManifestSent flag
 * on ClientEvents is read by reflection to follow the manifest through a resource reload and
 * through leaving the world.
 */
package com.selrinia.gwo;

import static com.selrinia.gwo.TestGame.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.client.ClientEvents;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.gui.GunRefitScreen;
import com.selrinia.gwo.client.runtime.ClientAmmoPrediction;
import com.selrinia.gwo.client.runtime.PoseStructureCoordinator;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.network.ModPayloads;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.PacketDistributor;

/** The client's own views: refit screen, HUD layers, tooltip, client reload, leaving, and the render path. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientViewsTest {
    /**
     * Two muzzle modules share the muzzle slot and one module takes the sight slot, and none is
     * installed by default. So the muzzle list of the refit screen shows two cards and the sight
     * list shows one. gltf_model names the path that GEOMETRY is written to.
     */
    static final String CARBINE = """
        {"display_name": "Carbine", "creative_category": "assault_rifle", "magazine_size": 20,
         "fire_modes": ["semi", "auto"], "mechanics": {"rpm": 600, "fire_interval_ms": 100},
         "ammo": {"default": "gwo:rifle_round"}, "gltf_model": "gwo:models/carbine.geo.json",
         "modules": {"suppressor": {"type": "muzzle", "slot": "muzzle", "default_installed": false, "display_name": "Suppressor"},
                     "brake": {"type": "muzzle", "slot": "muzzle", "default_installed": false, "display_name": "Brake"},
                     "red_dot": {"type": "sight", "slot": "sight", "default_installed": false, "display_name": "Red Dot"}}}""";
    /**
     * A geometry with a receiver bone and a muzzle bone parented to it. It is written at the path
     * the carbine's gltf_model names, so GltfModelCache has a model to bake in the render test.
     */
    static final String GEOMETRY = """
        {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.carbine",
          "texture_width": 16, "texture_height": 16},
         "bones": [{"name": "receiver", "pivot": [0, 0, 0], "cubes": [{"origin": [-1, 0, -8], "size": [2, 3, 16], "uv": [0, 0]}]},
                   {"name": "muzzle", "parent": "receiver", "pivot": [0, 2, -8], "cubes": [{"origin": [-0.5, 1.5, -10], "size": [1, 1, 2], "uv": [0, 0]}]}]}]}""";

    /**
     * Long enough (well over 80 characters) to wrap onto at least three 40-character tooltip
     * lines. The tooltip test joins the wrapped lines back with single spaces and compares the
     * result to this string.
     */
    static final String DESCRIPTION = "A short-barrelled carbine for close quarters, light enough to carry all day"
            + " and steady enough to hold a line at the edge of its range.";

    /**
     * Static, so every test in the class uses the one directory that the TestGame and its pack
     * files live in.
     */
    @TempDir static Path gameDir;
    static TestGame test;

    /** Keeps the text drawn through it with where it lands on the screen, and the textures blitted. */
    static final class Recorder extends GuiGraphics {
        /**
         * text keeps only the last position of each string, because a repeated string overwrites
         * its entry. drawn keeps every draw, duplicates included, in draw order, and is the list
         * the ordering assertions use.
         */
        final Map<String, Vector3f> text = new java.util.LinkedHashMap<>();
        final List<Map.Entry<String, Vector3f>> drawn = new ArrayList<>();
        final List<ResourceLocation> blits = new ArrayList<>();

        /**
         * A 427 by 240 GUI with its own buffer source, so no two recorders share buffered
         * geometry.
         */
        Recorder() { super(427, 240, new MultiBufferSource.BufferSource()); }

        @Override
        public int drawString(Font font, String value, int x, int y, int color, boolean shadow) {
            // The point two units inside the string's top-left corner is mapped through the
            // current pose matrix. Text drawn inside translated or scaled cards therefore reports
            // real screen coordinates, which the tests pass straight to click to hit that card.
            Vector3f at = pose().last().pose().transformPosition(new Vector3f(x + 2, y + 2, 0));
            text.put(value, at);
            drawn.add(Map.entry(value, at));
            // Still draws through the parent class, so the screen's layout code gets the real
            // width back.
            return super.drawString(font, value, x, y, color, shadow);
        }

        @Override
        public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                int textureWidth, int textureHeight) {
            // Only records the texture; the parent blit is never called, so nothing is drawn for
            // it.
            blits.add(texture);
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        // The client-side game is booted once for the whole class and boots with the test pack in
        // place.
        test = new TestGame(gameDir, Dist.CLIENT);
        // The warm-up pass draws each gun once through GL ahead of time; there is no GL here, so the
        // player's client config turns it off.
        com.selrinia.gwo.config.GwoClientConfig.RENDER_WARMUP.set(false);
    }

    /**
     * A new Recorder per frame, so a frame's text and blits never mix with an earlier frame's.
     */
    static Recorder frame() {
        Recorder graphics = new Recorder();
        test.game.frame(graphics);
        return graphics;
    }

    static ItemStack held() { return test.game.localPlayer().getMainHandItem(); }

    @Test
    @Order(1)
    void theRefitKeyOpensTheScreenForTheHeldGunWhoseViewsListSlotsAndModulesAndEscapeGoesBackThenCloses() throws Exception {
        test.write("weapons/firearms/carbine.json", CARBINE);
        test.write("assets/gwo/models/carbine.geo.json", GEOMETRY);
        // The reload makes gwo:carbine known before any stack of it is given.
        test.game.command("/gwo reload");
        // Hotbar slot 4 is empty at this point, so the refit key must leave the screen closed.
        test.game.select(4);
        test.game.press("key.gwo.refit");
        test.game.tick();
        assertNull(test.game.minecraft().screen, "empty hand");

        // The later selection of slot 0 expects the given carbine to land there.
        test.game.command("/gwo give firearm \"gwo:carbine\"");
        // An assault_rifle stack tagged with content id gwo:missing, which no pack defines, so the
        // refit key must refuse it as well.
        ItemStack unknown = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id("assault_rifle")).getDefaultInstance();
        GunData.initializeContentItem(unknown, id("missing"), "Missing", 0);
        test.game.player().getInventory().setItem(1, unknown);
        // The player holds a suppressor (as taken from the creative tab), but no brake and no sight.
        test.game.player().getInventory().setItem(2, StartTest.tab("muzzles").stream()
                .filter(stack -> "suppressor".equals(GunData.moduleId(stack)) && id("carbine").equals(GunData.contentId(stack)))
                .findFirst().orElseThrow());
        // The tick carries the inventory changes to the client before the key is pressed.
        test.game.tick();
        test.game.select(1);
        test.game.press("key.gwo.refit");
        test.game.tick();
        assertNull(test.game.minecraft().screen, "unknown gun");

        test.game.select(0);
        test.game.press("key.gwo.refit");
        test.game.tick();
        assertInstanceOf(GunRefitScreen.class, test.game.minecraft().screen);
        Recorder overview = frame();
        assertTrue(overview.text.containsKey("Carbine"));
        // One card per slot, in the layout's order (sight, muzzle), then the ammo card.
        List<Map.Entry<String, Vector3f>> slots = overview.drawn.stream()
                .filter(entry -> entry.getKey().equals("Sight") || entry.getKey().equals("Muzzle")).toList();
        assertEquals(List.of("Sight", "Muzzle"), slots.stream().map(Map.Entry::getKey).toList(), overview.drawn.toString());
        List<Vector3f> cards = slots.stream().map(Map.Entry::getValue).toList();
        assertTrue(overview.text.containsKey("Rifle round"));

        // The sight card comes first, as the layout orders slots.
        assertTrue(test.game.click(cards.get(0).x, cards.get(0).y));
        Recorder sight = frame();
        assertTrue(sight.text.containsKey("Red Dot"), sight.drawn.toString());
        assertFalse(sight.text.containsKey("Brake"));
        // Escape from a slot's module list returns to the gun overview rather than closing the
        // screen.
        assertTrue(test.game.screenKey(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE));
        assertInstanceOf(GunRefitScreen.class, test.game.minecraft().screen);

        assertTrue(test.game.click(cards.get(1).x, cards.get(1).y));
        Recorder muzzle = frame();
        assertTrue(muzzle.text.containsKey("Suppressor"), muzzle.drawn.toString());
        assertTrue(muzzle.text.containsKey("Brake"));
        assertFalse(muzzle.text.containsKey("Red Dot"));
        // The card of the module the player does not hold carries the refusal ("Not in inventory" cut
        // to the card's width); the held suppressor's card carries none.
        List<String> drawn = muzzle.drawn.stream().map(Map.Entry::getKey).toList();
        // The string drawn right after the Brake label is that card's refusal, cut to the card
        // width as "Not in inve...".
        assertEquals("Not in inve...", drawn.get(drawn.lastIndexOf("Brake") + 1), drawn.toString());
        // The suppressor card is drawn last with nothing after it, which shows it carries no
        // refusal.
        assertEquals("Suppressor", drawn.getLast());
        assertTrue(test.game.screenKey(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE));
        // The first Escape leaves the muzzle list for the overview, and the second closes the
        // screen.
        assertTrue(test.game.screenKey(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE));
        assertNull(test.game.minecraft().screen);
    }

    @Test
    @Order(2)
    void theHudLayersShowAmmoAndTheModeKeyTheHitMarkerAndTheTargetReading() {
        // The registered GUI layers, by path, in the order the assertion expects them.
        assertEquals(List.of("projected_reticle", "gun_hud", "gun_crosshair_dot", "hit_marker", "armor_plates", "target_reading"),
                test.game.guiLayers().layers().keySet().stream().map(ResourceLocation::getPath).toList());
        test.game.command("/gwo give ammo \"gwo:rifle_round\"");
        test.game.select(0);
        // Two ticks let the given ammo and the gun state reach the client before the HUD is drawn.
        test.game.tick(2);
        Recorder hud = frame();
        // The expected magazine count comes from the client prediction for the held stack, not
        // from a fixed number.
        String ammo = Integer.toString(ClientAmmoPrediction.ammo(held()));
        assertTrue(hud.text.containsKey(ammo), hud.text.keySet().toString());
        assertTrue(hud.text.keySet().stream().anyMatch(text -> text.contains("60")), "reserve");
        // The fire-mode label is the key bound to switching modes, drawn as "B".
        assertTrue(hud.text.containsKey("B"), "fire-mode key label " + hud.text.keySet());

        // A headshot hit with hit marker id 7 on entity 3, followed by a reading of 12.5 damage at
        // 24.0 distance. The HUD draws that reading as "12.5 DMG" and "24.0 M".
        PacketDistributor.sendToPlayer(test.game.player(), new ModPayloads.HitFeedbackPayload(7L, 3, ModPayloads.HitFeedbackPayload.HEADSHOT, Vec3.ZERO));
        PacketDistributor.sendToPlayer(test.game.player(), new ModPayloads.TargetReadingPayload(7L, 3, 12.5F, 24.0));
        test.game.tick();
        // The marker lasts 170 ms of wall-clock time, so its layer is drawn at once.
        Recorder marker = new Recorder();
        // The layer is rendered directly with the game's timer instead of through a full frame.
        test.game.guiLayers().layers().get(id("hit_marker")).render(marker, test.game.minecraft().getTimer());
        assertTrue(marker.blits.stream().anyMatch(texture -> texture.getPath().contains("hit_marker")), marker.blits.toString());
        Recorder hit = frame();
        assertTrue(hit.text.containsKey("12.5 DMG"), hit.text.keySet().toString());
        assertTrue(hit.text.containsKey("24.0 M"));
    }

    @Test
    @Order(3)
    void theWeaponTooltipShowsTheLoreWithTheDescriptionWrapped() throws Exception {
        // The pack's own lang file (read on the client's resource reload, over the mod's) gives the description.
        test.write("assets/gwo/lang/en_us.json", "{\"tooltip.gwo.weapon.carbine.description\": \"" + DESCRIPTION + "\"}");
        // The resource reload reads the lang file just written, so the translation key resolves to
        // DESCRIPTION.
        test.game.reloadResources();
        List<Component> lines = test.game.tooltip(held());
        List<String> text = lines.stream().map(Component::getString).toList();
        assertEquals("Carbine", text.getFirst());
        // The second line is the category and the ammo name, and the third is the blank line that
        // opens the description.
        assertEquals(List.of("Assault Rifle · Rifle round", ""), text.subList(1, 3));
        // Wrapped to the tooltip's width (240 units, 40 characters of the font here) between the empty lines.
        int end = text.indexOf("Damage  8");
        List<String> description = text.subList(3, end - 1);
        assertTrue(description.size() >= 3, text.toString());
        assertTrue(description.stream().allMatch(line -> !line.isEmpty() && line.length() <= 40), text.toString());
        // Rejoining with spaces must give back the exact text, so wrapping broke only at spaces
        // and lost no words.
        assertEquals(DESCRIPTION, String.join(" ", description));
        assertEquals("", text.get(end - 1));
        // The magazine is empty and holds 20, hence 0 / 20.
        assertTrue(text.contains("Ammo  0 / 20"), text.toString());
        // The last line names the pack that defined the gun.
        assertEquals("Content pack: test_pack", text.getLast());
        // The description line the lore writes is the one the tooltip handler finds and replaces.
        assertTrue(lines.stream().noneMatch(line -> line.getContents() instanceof TranslatableContents contents
                && contents.getKey().equals("tooltip.gwo.weapon.carbine.description")), text.toString());
    }

    @Test
    @Order(4)
    void theRenderPathRunsUnderTheClientTicksWithAGunInHand() throws Exception {
        test.game.tick(5);
        // The model bakes off the client thread; a loaded machine may need more than a few ticks.
        for (int i = 0; i < 200 && GltfModelCache.getGunIfReady(id("models/carbine.geo.json")) == null; i++) {
            test.game.tick();
            Thread.sleep(10);
        }
        assertNotNull(GltfModelCache.getGunIfReady(id("models/carbine.geo.json")));
        // The frame's result is not checked here; only the pose count below is.
        frame();
        // The first-person frame leased a pose: the hand event reached the gun renderer's pipeline.
        assertTrue(PoseStructureCoordinator.liveCount() > 0);
        // Holds use (aim) across ten ticked frames, then fires while aiming for ten more. These
        // frames assert nothing and only need to run without throwing.
        test.game.key("key.use", true);
        for (int i = 0; i < 10; i++) {
            test.game.tick();
            frame();
        }
        test.game.press("key.attack");
        for (int i = 0; i < 10; i++) {
            test.game.tick();
            frame();
        }
        test.game.key("key.use", false);
        // One frame in third person takes the other render path. The camera is then set back so
        // later tests draw in first person.
        test.game.minecraft().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        test.game.tick();
        frame();
        test.game.minecraft().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
    }

    @Test
    @Order(5)
    void aClientResourceReloadClearsTheCachesAndSendsTheManifestAgain() throws Exception {
        // Before the reload, the model is still baked and the manifest flag is set.
        test.game.tick();
        assertNotNull(GltfModelCache.getGunIfReady(id("models/carbine.geo.json")));
        assertTrue(manifestSent());
        test.game.reloadResources();
        // The reload drops the baked model, releases every leased pose and clears the flag.
        assertNull(GltfModelCache.getGunIfReady(id("models/carbine.geo.json")));
        assertEquals(0, PoseStructureCoordinator.liveCount());
        assertFalse(manifestSent());
        // Two ticks are enough for the client to send the manifest again.
        test.game.tick(2);
        assertTrue(manifestSent());
    }

    @Test
    @Order(6)
    void leavingTheWorldClearsThePerSessionState() throws Exception {
        // Gives the HUD a fresh armor hit and target reading just before leaving, so clearing them
        // can be seen.
        PacketDistributor.sendToPlayer(test.game.player(), new ModPayloads.HitFeedbackPayload(8L, 3, ModPayloads.HitFeedbackPayload.ARMOR, Vec3.ZERO));
        PacketDistributor.sendToPlayer(test.game.player(), new ModPayloads.TargetReadingPayload(8L, 3, 4.0F, 8.0));
        test.game.tick();
        test.game.leave();
        test.game.tick(2);
        Recorder after = frame();
        // After leaving and two ticks, a frame blits nothing and draws no text, so no HUD layer
        // kept per-session state.
        assertTrue(after.blits.isEmpty(), after.blits.toString());
        assertTrue(after.text.isEmpty(), after.text.keySet().toString());
        assertFalse(manifestSent());
    }

    /**
     * Reads a private static boolean by reflection; getBoolean takes null because the field is
     * static.
     */
    static boolean manifestSent() throws Exception {
        Field field = ClientEvents.class.getDeclaredField("contentManifestSent");
        field.setAccessible(true);
        return field.getBoolean(null);
    }
}
