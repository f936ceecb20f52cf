/*
 * Boots one client-side game through GameLauncher with a pack of five single-mode rifles and two
 * rounds. The tests run in order on that game, so the player, the inventory slots and the other
 * logged-in players carry over from test to test. run ticks the game and sleeps one tick's length
 * per tick, because the fire loop, cooldowns and charge follow the wall clock. After each tick it
 * records every newly seen BulletEntity's first position and motion in the static bullets map, and
 * tests read that map by count and order. Expected damage is computed with the same linear
 * distance curve the guns declare, and private client state is read by reflection.
 */
package com.selrinia.gwo.fire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.client.runtime.ClientAmmoPrediction;
import com.selrinia.gwo.client.runtime.RuntimeInputBuffer;
import com.selrinia.gwo.entity.projectile.BulletEntity;
import com.selrinia.gwo.entity.target.TargetBlock;
import com.selrinia.gwo.entity.target.TargetBlockEntity;
import com.selrinia.gwo.item.GunData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import standin.launcher.GameLauncher;

/** Firing from the attack key through the launcher: fire modes, bullets, hits, the training target, ammo modifiers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FiringTest {
    /**
     * A damage multiplier of 1 at 0 m falling to 0.5 at 40 m. damage() computes the line between
     * those points.
     */
    static final String CURVE = """
        "damage_curve": [{"distance": 0, "multiplier": 1}, {"distance": 40, "multiplier": 0.5}]""";
    @TempDir static Path gameDir;
    static GameLauncher game;
    /** Every bullet the server has held, by entity id, with its position and motion when first seen. */
    static final Map<Integer, Vec3[]> bullets = new LinkedHashMap<>();

    @BeforeAll
    static void boot() throws Exception {
        // Only the semi rifle penetrates: it hits at most two entities and keeps half its damage
        // after each hit.
        gun("semi_rifle", "semi", "carbine_round", 10, "\"penetration\": {\"max_entity_hits\": 2, \"damage_retention\": 0.5}, " + CURVE);
        gun("burst_rifle", "burst", "carbine_round", 10, CURVE);
        // The auto rifle holds only 4 rounds, so holding the trigger for 20 ticks empties it.
        gun("auto_rifle", "auto", "carbine_round", 4, CURVE);
        gun("charge_rifle", "charge", "carbine_round", 10, CURVE);
        gun("hot_rifle", "semi", "hot_round", 10, CURVE);
        write("bullets/carbine_round.json", "{\"display_name\": \"Carbine round\"}");
        // The hot round scales damage by 1.5, speed and range by 0.5, gravity by 0.5, drag by 2
        // and headshots by 2.
        write("bullets/hot_round.json", """
            {"display_name": "Hot round", "damage_multiplier": 1.5, "velocity_multiplier": 0.5, "range_multiplier": 0.5,
             "ballistics": {"gravity_multiplier": 0.5, "drag_multiplier": 2, "headshot_multiplier": 2}}""");
        // A pack may declare the hit feedback sounds the mod registers itself.
        StringBuilder sounds = new StringBuilder();
        for (String sound : List.of("hit_feedback_body", "hit_feedback_headshot", "hit_feedback_armor_break", "hit_feedback_kill",
                "hit_feedback_headshot_kill", "hit_impact_flesh", "hit_impact_armor", "hit_impact_armor_break", "hit_impact_headshot_kill")) {
            // Builds one JSON object by hand: the first entry opens with "{", later ones with ",
            // ", and the closing brace is appended when the file is written.
            sounds.append(sounds.isEmpty() ? "{" : ", ").append('"').append(sound).append("\": {\"sounds\": [\"gwo:placeholder/silence\"]}");
        }
        write("assets/gwo/sounds.json", sounds.append('}').toString());
        // The game starts after every pack file exists, so its first content load already includes
        // them.
        game = GameLauncher.start(gameDir, Dist.CLIENT, System.out::println);
    }

    /** A rifle of one fire mode: damage 5, no spread, 200 m/s, gravity 20, drag 0.5, headshots x1.5. */
    static void gun(String name, String mode, String ammo, int magazine, String ballistics) throws Exception {
        // Every rifle shares burst_count 3 and a charge window of 4 to 10 ticks with a bonus of 4
        // damage. Zero inaccuracy in every stance keeps shots on the aim line.
        write("weapons/firearms/" + name + ".json", """
            {"display_name": "%s", "creative_category": "assault_rifle", "magazine_size": %d, "fire_modes": ["%s"],
             "mechanics": {"rpm": 600, "fire_interval_ms": 100}, "damage": 5, "burst_count": 3,
             "charge_min_ticks": 4, "charge_max_ticks": 10, "charge_damage_bonus": 4,
             "inaccuracy": {"stand": 0, "move": 0, "sneak": 0, "lie": 0, "aim": 0}, "ammo": {"default": "gwo:%s"},
             "ballistics": {"muzzle_velocity": 200, "gravity": 20, "drag": 0.5, "headshot_multiplier": 1.5, %s}}"""
                .formatted(name, magazine, mode, ammo, ballistics));
    }

    static void write(String file, String text) throws Exception {
        // All files go into the single fire_pack folder under the game directory's gwo folder.
        Path path = gameDir.resolve("gwo/fire_pack").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    /** Game ticks at the game's pace (the fire loop, cooldowns and charge run on the wall clock). */
    static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick();
            // Scans after each tick, so a bullet is recorded in the first tick it exists and its
            // entry is never overwritten.
            for (Entity each : game.level().entities()) {
                if (each instanceof BulletEntity bullet && !bullets.containsKey(bullet.getId())) {
                    bullets.put(bullet.getId(), new Vec3[] {bullet.position(), bullet.getDeltaMovement()});
                }
            }
            try {
                // Sleeps one tick's length of wall time, for example 50 ms at 20 ticks per second.
                Thread.sleep(1000 / GameLauncher.TICKS_PER_SECOND);
            } catch (InterruptedException interrupted) {
                // run declares no checked exceptions, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(interrupted);
            }
        }
    }

    /**
     * Holds the attack key (the left mouse button) for some ticks, then lets it go and waits for the shots to land;
     * gives the rounds the server's gun used.
     */
    static int shoot(int heldTicks) {
        // Counts rounds used from the server's stack in the main hand, before and after. The six
        // extra ticks let the shots land.
        int before = GunData.ammo(game.player().getMainHandItem());
        game.key("key.attack", true);
        run(heldTicks);
        game.key("key.attack", false);
        run(6);
        return before - GunData.ammo(game.player().getMainHandItem());
    }

    /** Takes the gun, filled from the creative tab, into a hotbar slot and draws it. */
    static ItemStack draw(int slot, String gun) {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("assault_rifles"));
        // The tab's contents must be built before getDisplayItems returns them. The chosen stack
        // is copied so the tab's own stack is left unchanged.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        ItemStack stack = tab.getDisplayItems().stream().filter(each -> id(gun).equals(GunData.contentId(each)))
                .findFirst().orElseThrow().copy();
        game.player().getInventory().setItem(slot, stack);
        game.select(slot);
        // Twenty ticks let the draw finish before shooting. The stack is read back from the slot
        // because the game may have replaced it.
        run(20);
        return game.player().getInventory().getItem(slot);
    }

    static void assertAmmo(int expected) {
        ItemStack server = game.player().getMainHandItem();
        assertEquals(expected, GunData.ammo(server));
        // The client's predicted count must match the server's.
        assertEquals(expected, ClientAmmoPrediction.ammo(game.localPlayer().getMainHandItem()));
    }

    static ServerPlayer stand(String name, double z, double y) {
        // Logs in another player and turns both head and body to yaw 180, so the player faces the
        // shooter along the z axis.
        ServerPlayer other = game.login(name, 0);
        other.moveTo(0.5, y, z, 180.0F, 0.0F);
        other.yBodyRot = 180.0F;
        return other;
    }

    /** The expected hit damage: base x distance curve (1 at 0 m, 0.5 at 40 m) x location multiplier. */
    static float damage(float base, Vec3 hit, float location) {
        // Distance runs from the shooter's eye to the hit point. At 20 m, for example, the factor
        // is 1 − 0.5 × 20 / 40 = 0.75.
        double distance = game.player().getEyePosition().distanceTo(hit);
        return (float) (base * (1.0 - 0.5 * distance / 40.0) * location);
    }

    @Test
    @Order(1)
    void semiBurstAutoAndChargeFireFromTheAttackKeyAndAnEmptyMagazineDryFires() {
        draw(0, "semi_rifle");
        assertEquals(1, shoot(1));
        assertAmmo(9);
        assertEquals(1, bullets.size());
        // Holding the semi trigger for 8 ticks still spends a single round.
        assertEquals(1, shoot(8), "a held semi trigger fires once");
        assertAmmo(8);
        // The first recorded bullet is the first semi shot.
        Vec3[] first = bullets.values().iterator().next();
        // Launched at 200 m/s straight ahead; the first tick took drag 0.5/s and gravity 20 m/s².
        double retention = Math.exp(-0.5 / 20.0);
        assertEquals(0.0, first[1].x, 1.0e-6);
        assertEquals(10.0 * retention, first[1].z, 1.0e-4);
        assertEquals(-20.0 / 400.0, first[1].y, 1.0e-4);
        // After one tick the bullet is 10 blocks past its start at z 0.5.
        assertEquals(0.5 + 10.0, first[0].z, 1.0e-4);

        draw(1, "burst_rifle");
        assertEquals(3, shoot(1), "one tap fires the burst");
        assertAmmo(7);

        draw(2, "auto_rifle");
        // The auto rifle fires all 4 rounds while held.
        assertEquals(4, shoot(20), "auto fires until the magazine is empty");
        assertAmmo(0);
        // Two semi shots, three burst shots and four auto shots.
        assertEquals(2 + 3 + 4, bullets.size());
        // An empty magazine spends nothing and spawns no bullet.
        assertEquals(0, shoot(1));
        assertEquals(2 + 3 + 4, bullets.size(), "the empty gun dry-fires and sends no shot");
        assertAmmo(0);

        draw(3, "charge_rifle");
        // Two held ticks stay under charge_min_ticks (4), so releasing spends no round.
        assertEquals(0, shoot(2), "a charge released before charge_min_ticks does not fire");
        assertAmmo(10);
        // Eight ticks fall inside the 4 to 10 tick window, so one round fires.
        assertEquals(1, shoot(8));
        assertAmmo(9);
        assertEquals(2 + 3 + 4 + 1, bullets.size());
    }

    @Test
    @Order(2)
    void aBulletHurtsTheSecondPlayerByItsDamageCurveHeadshotAndPenetrationAndTellsTheShooter() throws Exception {
        // Stands Other at z 10.5, facing the shooter, so an eye-level shot meets the head.
        ServerPlayer head = stand("Other", 10.5, 0.0);
        draw(0, "semi_rifle");
        game.key("key.attack", true);
        // Only three ticks before the check, so the hit is still among the client's recent hit
        // feedback.
        run(3);
        game.key("key.attack", false);
        assertTrue(hitTargets().contains(head.getId()), "the shooter's client took a HitFeedbackPayload");
        run(3);
        // Eye high into the head's front face (10.5 - 0.25, inflated by 0.04).
        assertEquals(20.0F - damage(5.0F, new Vec3(0.5, 1.62, 10.21), 1.5F), head.getHealth(), 1.0e-3F);

        // Three players chest high in the line of fire: max_entity_hits 2, damage_retention 0.5.
        head.setPos(4.5, 0.0, 10.5);
        // The three players stand 0.4 higher, so the eye-level shot meets their bodies (multiplier
        // 1) at 6.5, 9.5 and 12.5.
        ServerPlayer first = stand("First", 6.5, 0.4);
        ServerPlayer second = stand("Second", 9.5, 0.4);
        ServerPlayer third = stand("Third", 12.5, 0.4);
        assertEquals(1, shoot(1));
        assertEquals(20.0F - damage(5.0F, new Vec3(0.5, 1.62, 6.3), 1.0F), first.getHealth(), 1.0e-3F);
        // The second body takes half the base damage (2.5) because damage_retention is 0.5 after
        // the first hit.
        assertEquals(20.0F - damage(2.5F, new Vec3(0.5, 1.62, 9.3), 1.0F), second.getHealth(), 1.0e-3F);
        assertEquals(20.0F, third.getHealth(), "the bullet stops after max_entity_hits");
    }

    /** The targets of the hits the shooter's client played in the last few ticks (HitFeedbackPlayer). */
    static List<Integer> hitTargets() throws Exception {
        // RECENT is a private static map. Each key's private targetEntityId accessor is invoked to
        // collect the entity ids the client played hits for.
        Field recent = Class.forName("com.selrinia.gwo.client.HitFeedbackPlayer").getDeclaredField("RECENT");
        recent.setAccessible(true);
        List<Integer> targets = new ArrayList<>();
        for (Object key : ((Map<?, ?>) recent.get(null)).keySet()) {
            var accessor = key.getClass().getDeclaredMethod("targetEntityId");
            accessor.setAccessible(true);
            targets.add((Integer) accessor.invoke(key));
        }
        return targets;
    }

    @Test
    @Order(3)
    void aFrontPlateHitKnocksTheTrainingTargetDownAndABlockHitLeavesADecal() throws Exception {
        // Moves every other player off to (12.5, 0, −12.5), clear of the shots that follow.
        for (ServerPlayer other : game.server().getPlayerList().getPlayers()) {
            if (other != game.player()) other.setPos(12.5, 0.0, -12.5);
        }
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("other"));
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
        game.player().getInventory().setItem(5, tab.getDisplayItems().stream()
                .filter(each -> each.is(BuiltInRegistries.ITEM.get(id("training_target")))).findFirst().orElseThrow().copy());
        game.select(5);
        // Places the training target on top of block (0, −1, 4), so it stands at (0, 0, 4).
        game.use(new BlockPos(0, -1, 4), Direction.UP);
        BlockPos base = new BlockPos(0, 0, 4);
        TargetBlockEntity target = (TargetBlockEntity) game.level().getBlockEntity(base);
        assertNotNull(target, "the training target stands on the floor in front of the player");

        draw(0, "semi_rifle");
        assertEquals(1, shoot(1));
        assertTrue(target.hitTime >= 0 && game.level().getBlockState(base).getValue(TargetBlock.DOWN), "knocked down");
        Object reading = field("com.selrinia.gwo.client.hud.TargetReadingHud", "current");
        assertNotNull(reading, "the client's target reading HUD took the TargetReadingPayload");
        // The target stands at z 4, so the reading's distance falls between 3 and 4. The expected
        // damage is the curve alone, with no location multiplier.
        double distance = (double) accessor(reading, "distance");
        assertTrue(distance > 3.0 && distance < 4.0, "distance " + distance);
        assertEquals(5.0 * (1.0 - 0.5 * distance / 40.0), (float) accessor(reading, "damage"), 1.0e-3);
        // The six ticks inside shoot plus these thirty cover the target's 1.7 s of lying down.
        run(30);
        assertEquals(-1, target.hitTime, "the target stands up again 1.7 s after the hit");

        assertEquals(1, shoot(1));
        assertTrue(target.hitTime >= 0);
        // A pitch of 22 degrees down puts the crosshair on the fallen target, which is then
        // right-clicked.
        game.turn(0.0F, 22.0F);
        run(1);
        BlockHitResult aim = (BlockHitResult) game.minecraft().hitResult;
        assertTrue(game.level().getBlockState(aim.getBlockPos()).getBlock() instanceof TargetBlock, "the crosshair rests on the fallen target");
        game.use(aim.getBlockPos(), aim.getDirection());
        run(10);
        assertEquals(-1, target.hitTime, "right-clicking the fallen target resets it early");

        // A pitch of 45 degrees down aims at the floor. The decal count is read before and after
        // the shot.
        game.turn(0.0F, 45.0F);
        int decals = ((Collection<?>) field("com.selrinia.gwo.client.render.fx.BulletDecalManager", "ALL")).size();
        assertEquals(1, shoot(1));
        assertEquals(decals + 1, ((Collection<?>) field("com.selrinia.gwo.client.render.fx.BulletDecalManager", "ALL")).size(),
                "the BlockImpactPayload left a decal on the floor");
        // The pitch is reset to level for the next test.
        game.turn(0.0F, 0.0F);
    }

    @Test
    @Order(4)
    void ammoMultipliersAndTheChargeBonusChangeTheBullet() {
        // Moves the shooter to x 3.5, in line with Other, who is placed at x 3.5 as well.
        game.move(3.5, 0.0, 0.5);
        // Finds Other by the UUID built from "OfflinePlayer:" plus the name, the same way offline
        // players get their UUID.
        ServerPlayer other = game.server().getPlayerList().getPlayer(java.util.UUID.nameUUIDFromBytes(
                "OfflinePlayer:Other".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        other.setHealth(20.0F);
        other.setPos(3.5, 0.0, 14.5);
        draw(4, "hot_rifle");
        int before = bullets.size();
        assertEquals(1, shoot(1));
        // Indexing at the earlier count gives this shot's bullet.
        Vec3 motion = new ArrayList<>(bullets.values()).get(before)[1];
        // Hot round: velocity x0.5, drag x2, gravity x0.5, damage x1.5, headshot x2.
        assertEquals(5.0 * Math.exp(-1.0 / 20.0), motion.z, 1.0e-4);
        assertEquals(-0.5 * 20.0 / 400.0, motion.y, 1.0e-4);
        // Damage is 5 × 1.5 = 7.5, and the headshot multiplier is 1.5 × 2 = 3, because Other's
        // feet are at y 0 and the eye-level shot meets the head.
        assertEquals(20.0F - damage(7.5F, new Vec3(3.5, 1.55, 14.21), 3.0F), other.getHealth(), 0.01F);

        other.setHealth(20.0F);
        other.setPos(3.5, 0.4, 10.5);
        draw(3, "charge_rifle");
        // Sixteen held ticks pass charge_max_ticks (10), so the full bonus of 4 takes the base
        // damage to 9 on a body hit.
        assertEquals(1, shoot(16));
        assertEquals(20.0F - damage(9.0F, new Vec3(3.5, 1.62, 10.3), 1.0F), other.getHealth(), 0.01F, "a full charge adds charge_damage_bonus");
    }

    @Test
    @Order(5)
    void anActionThatQueuesNothingIsStillTriedAtOnce() {
        // With nothing to queue, the request runs its action at once and returns that action's
        // outcome.
        assertEquals(RuntimeInputBuffer.Outcome.EXECUTED,
                new RuntimeInputBuffer().request("aim", "", 100L, () -> RuntimeInputBuffer.Outcome.EXECUTED));
    }

    /**
     * Reads a private static field by reflection, so null is passed as the instance.
     */
    static Object field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Calls a private record accessor by reflection and returns its boxed value.
     */
    static Object accessor(Object record, String name) throws Exception {
        var method = record.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(record);
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gwo", path);
    }
}
