/*
 * Boots one client-side game whose pack gains a sword, a carbine, a marksman rifle and an
 * armor-piercing round, then plays melee, quick melee, super sprint and armor plates through key
 * presses and ticks. The tests run in @Order and share static state: the players logged in by the
 * first test, the sword and carbine given into hotbar slots 0 and 1, and the target's health, so
 * each test depends on those before it. Steps timed by animations run on the wall clock, so settle
 * and runUntil mix Thread.sleep with game ticks.
 */
package com.selrinia.gwo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.armor.ArmorPlateSystem;
import com.selrinia.gwo.client.armor.ClientArmorPlateController;
import com.selrinia.gwo.item.ContentGunItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import standin.launcher.GameLauncher;

/** Melee swings, quick melee, super sprint and armor plates, played through the launcher's keys. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeleeSprintPlatesTest {
    /**
     * Two-step primary combo (4 damage, then 4 × 1.5 = 6) and a one-step heavy combo (4 × 2 = 8);
     * the 60000 ms reset keeps the combo from restarting between the test's swings.
     */
    static final String SWORD = """
        {"display_name": "Sword", "melee": {"enabled": true, "damage": 4, "range": 3, "angle": 90, "knockback": 1,
         "combos": {"primary": {"reset_ms": 60000, "attacks": [
            {"animation": "melee_slash_a", "duration_ms": 100, "commit_ms": 100},
            {"animation": "melee_slash_b", "duration_ms": 100, "commit_ms": 100, "damage_multiplier": 1.5}]},
          "heavy": {"attacks": [{"animation": "melee_heavy_swing", "duration_ms": 200, "commit_ms": 150, "damage_multiplier": 2}]}}},
         "animation_controller": {"channels": {"melee_slash_a": {"duration": 0.1}, "melee_slash_b": {"duration": 0.1}, "melee_heavy_swing": {"duration": 0.2}}},
         "animation_machine": {"actions": {"melee": {"default_state": "melee_slash_a"}, "melee_heavy": {"default_state": "melee_heavy_swing"}}}}""";

    /**
     * Gun with its own melee section (5 damage, 60° cone) and the three super_sprint channels that
     * the super sprint test relies on.
     */
    static final String CARBINE = """
        {"display_name": "Carbine", "creative_category": "assault_rifle", "magazine_size": 20, "fire_modes": ["semi"],
         "mechanics": {"rpm": 600, "fire_interval_ms": 100, "action_commit_ms": {"melee": 100}},
         "ammo": {"default": "gwo:rifle_round"},
         "melee": {"enabled": true, "damage": 5, "range": 3, "angle": 60, "duration": 0.2},
         "animation_controller": {"channels": {"melee_hit_01": {"duration": 0.2}, "melee_miss_01": {"duration": 0.2},
            "super_sprint_in": {"duration": 0.2}, "super_sprint_loop": {"loop": true}, "super_sprint_out": {"duration": 0.2}}},
         "animation_machine": {"actions": {"melee": {"default_state": "melee_miss_01"}}}}""";

    /**
     * Zero stand and move inaccuracy so the scripted shot lands on the aimed point; its 8 damage
     * is the figure the plate test splits.
     */
    static final String MARKSMAN = """
        {"display_name": "Marksman", "creative_category": "marksman_rifle", "magazine_size": 5, "fire_modes": ["semi"],
         "damage": 8, "ammo": {"default": "gwo:ap_round"}, "inaccuracy": {"stand": 0, "move": 0}}""";
    /**
     * A penetration of 0.25 lets a quarter of a bullet's damage past the plates.
     */
    static final String AP_ROUND = """
        {"display_name": "AP round", "armor_penetration": 0.25}""";

    /**
     * Shared by every test, since the lifecycle is PER_CLASS and one game is booted for the whole
     * class.
     */
    @TempDir static Path gameDir;
    static TestGame test;
    static GameLauncher game;
    /**
     * Set by the first test and reused by the second and fourth, so running a later test alone
     * leaves these null.
     */
    static ServerPlayer front;
    static ServerPlayer behind;

    @BeforeAll
    static void boot() throws Exception {
        test = new TestGame(gameDir, Dist.CLIENT);
        game = test.game;
        test.write("weapons/melee/sword.json", SWORD);
        test.write("weapons/firearms/carbine.json", CARBINE);
        test.write("weapons/firearms/marksman.json", MARKSMAN);
        test.write("bullets/ap_round.json", AP_ROUND);
        // The files are written after the game started, so a reload is needed before the give
        // commands can find them.
        game.command("/gwo reload");
        game.tick(2);
    }

    @Test
    @Order(1)
    void meleeWeaponCombosAndHeavyAttackHitTheTargetInFrontAndNotTheOneBehind() throws Exception {
        // A command result of 1 means the stack was handed out; the sword lands in slot 0, the
        // first free one.
        assertEquals(1, game.command("/gwo give melee \"gwo:sword\""));
        front = game.login("Other", 0);
        // Two blocks along +z facing back along -z, inside the sword's 3 block range and 90° cone;
        // the second player at z = -1 sits behind the attacker and must stay untouched.
        front.moveTo(0.5, 0.0, 2.0, 180.0F, 0.0F);
        behind = game.login("Behind", 0);
        behind.moveTo(0.5, 0.0, -1.0, 0.0F, 0.0F);
        game.tick(2);

        // Damage lands only once the attack's 100 ms commit time passes, so one tick later health
        // is still 20 and two ticks later it is 20 - 4 = 16.
        game.press("key.attack");
        game.tick();
        assertEquals(20.0F, front.getHealth());
        game.tick(2);
        assertEquals(16.0F, front.getHealth());
        assertTrue(front.getDeltaMovement().z > 0.5, "knocked back away from the attacker");
        // The combo's second step deals 1.5 times the damage, the heavy attack from the use key twice.
        swing("key.attack");
        // Second combo step: 16 - 4 × 1.5 = 10.
        assertEquals(10.0F, front.getHealth());
        // A swing whose weapon leaves the hand before the impact's commit time hurts no one.
        settle();
        // Switching to slot 1 two ticks after the press takes the sword away before the commit
        // time, so health stays at 10.
        game.press("key.attack");
        game.tick(2);
        game.select(1);
        game.tick(6);
        game.select(0);
        assertEquals(10.0F, front.getHealth());
        swing("key.use");
        // Heavy attack from the use key: 10 - 4 × 2 = 2, while the player behind still has full
        // health.
        assertEquals(2.0F, front.getHealth());
        assertEquals(20.0F, behind.getHealth());
    }

    /** Waits out the swing's wall-clock lock and the target's hurt cooldown, then presses the key. */
    static void swing(String key) throws InterruptedException {
        settle();
        game.press(key);
        game.tick(6);
    }

    /** Lets the last action's wall-clock task and locks run out, and the hurt cooldown pass. */
    static void settle() throws InterruptedException {
        // 250 ms outlasts the longest action here, the 200 ms heavy swing and the carbine's 0.2 s
        // melee clips, before ticks let the hurt cooldown run out.
        Thread.sleep(250);
        game.tick(12);
    }

    @Test
    @Order(2)
    void quickMeleeWithAGunFromTheStanceKeyUsesTheGunsMeleeSection() throws Exception {
        assertEquals(1, game.command("/gwo give firearm \"gwo:carbine\""));
        // Restores full health, since the first test left the target at 2, which the 5-damage
        // quick melee would kill.
        front.setHealth(20.0F);
        // The carbine was given into slot 1; a few ticks let the selection reach the server before
        // the swing.
        game.select(1);
        game.tick(5);
        swing("key.gwo.tactical_stance");
        // The carbine's own melee damage: 20 - 5 = 15.
        assertEquals(15.0F, front.getHealth());
        assertEquals(20.0F, behind.getHealth());
    }

    @Test
    @Order(3)
    void superSprintAddsTheSpeedModifierWhileSprintingWithASupportingGun() throws Exception {
        settle();
        AttributeInstance speed = game.player().getAttribute(Attributes.MOVEMENT_SPEED);
        // Reads the attribute value with no sprint active so the super sprint bonus can be checked
        // as a difference.
        double base = speed.getValue();
        game.key("key.sprint", true);
        game.tick(6);
        assertTrue(game.player().isSprinting());
        // The carbine carries the super_sprint channels, so sprinting adds 0.02 to the movement
        // speed; releasing the key must remove exactly that amount again.
        assertEquals(base + 0.02, speed.getValue(), 1.0E-6);
        game.key("key.sprint", false);
        game.tick(2);
        assertEquals(base, speed.getValue(), 1.0E-6);

        // The sword has no super sprint channels: sprinting with it adds nothing.
        game.select(0);
        game.key("key.sprint", true);
        game.tick(6);
        assertTrue(game.player().isSprinting());
        assertEquals(base, speed.getValue(), 1.0E-6);
        game.key("key.sprint", false);
        game.tick(2);
    }

    @Test
    @Order(4)
    void armorPlatesGoInOneByOneComeOutWithShiftAndAbsorbABulletLessItsPenetration() throws Exception {
        ServerPlayer player = game.player();
        // Three plates in slot 5, outside the hotbar slots the test selects.
        player.getInventory().setItem(5, new ItemStack(GwoMod.ARMOR_PLATE.get(), 3));
        // Slot 4 is empty, so the plate key is used with no weapon in hand.
        game.select(4);
        game.tick(2);
        game.key("key.gwo.armor_plate", true);
        // The raise commits the first plate, each loop of the idle clip one more (wall-clock animation).
        assertTrue(runUntil(() -> ArmorPlateSystem.points(player) >= 10.0F, 3000));
        // Each plate adds 10 points and uses one item: one plate in, 3 - 1 = 2 left.
        assertEquals(10.0F, ArmorPlateSystem.points(player));
        assertEquals(2, player.getInventory().getItem(5).getCount());
        assertTrue(runUntil(() -> ArmorPlateSystem.points(player) >= 20.0F, 3000));
        game.key("key.gwo.armor_plate", false);
        game.tick(2);
        assertEquals(20.0F, ArmorPlateSystem.points(player));
        assertEquals(1, player.getInventory().getItem(5).getCount());
        // The client-side controller must show the same 20 points as the server, so the sync has
        // reached the client.
        assertEquals(20.0F, ClientArmorPlateController.points());
        // The result is ignored: this only waits for the plate animation to end before the next
        // step.
        runUntil(() -> !ClientArmorPlateController.active(), 2000);

        // Sneaking while pressing the plate key takes one plate out: 20 - 10 = 10 points, and the
        // item goes back, so the count returns to 2.
        game.key("key.sneak", true);
        game.press("key.gwo.armor_plate");
        game.tick(2);
        game.key("key.sneak", false);
        assertEquals(10.0F, ArmorPlateSystem.points(player));
        assertEquals(10.0F, ClientArmorPlateController.points());
        assertEquals(2, player.getInventory().getItem(5).getCount());

        // The shooter fires the armor-piercing gun at the player's chest the way the server's fire path does.
        ItemStack gun = StartTest.tab("marksman_rifles").getFirst();
        ServerPlayer shooter = game.login("Shooter", 0, List.of(gun));
        // Moves the front target out of the line from the shooter at z = 6 to the player, so the
        // bullet hits the plated player.
        front.setPos(8.5, 0.0, 2.0);
        shooter.moveTo(0.5, 0.0, 6.0, 180.0F, 0.0F);
        float health = player.getHealth();
        Vec3 chest = player.position().add(0.0, 1.2, 0.0);
        // The aim vector runs from the shooter's eyes to a point 1.2 blocks above the player's
        // feet; triggerShot must report that a shot went out.
        assertTrue(((ContentGunItem) gun.getItem()).triggerShot(shooter, gun, 0, false, 0.0F, 0.0F, 0.0F,
                chest.subtract(shooter.getEyePosition()), 1L));
        game.tick(5);
        // 8 damage, a quarter of it past the plates: 6 taken by the plates, 2 by health.
        assertEquals(4.0F, ArmorPlateSystem.points(player), 1.0E-4);
        assertEquals(health - 2.0F, player.getHealth(), 1.0E-4);
        assertEquals(4.0F, ClientArmorPlateController.points(), 1.0E-4);
    }

    /** Plays in real time (the plate animation runs on the wall clock) until the condition holds. */
    static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // A deadline on the wall clock, not in ticks, because the animation that commits plates is
        // timed in milliseconds.
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before every tick, so one that already holds returns true
        // without ticking.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            game.tick();
            // Sleeps about one tick's length (integer milliseconds) so wall-clock animations move
            // on at the game's own pace.
            Thread.sleep(1000 / GameLauncher.TICKS_PER_SECOND);
        }
        return true;
    }
}
