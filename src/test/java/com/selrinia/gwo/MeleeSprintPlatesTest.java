package com.selrinia.gwo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import standin.launcher.GameLauncher;

/** Melee swings, quick melee, super sprint and armor plates, played through the launcher's keys. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeleeSprintPlatesTest {
    static final String SWORD = """
        {"display_name": "Sword", "melee": {"enabled": true, "damage": 4, "range": 3, "angle": 90, "knockback": 1,
         "combos": {"primary": {"reset_ms": 60000, "attacks": [
            {"animation": "melee_slash_a", "duration_ms": 100, "commit_ms": 100},
            {"animation": "melee_slash_b", "duration_ms": 100, "commit_ms": 100, "damage_multiplier": 1.5}]},
          "heavy": {"attacks": [{"animation": "melee_heavy_swing", "duration_ms": 200, "commit_ms": 150, "damage_multiplier": 2}]}}},
         "animation_controller": {"channels": {"melee_slash_a": {"duration": 0.1}, "melee_slash_b": {"duration": 0.1}, "melee_heavy_swing": {"duration": 0.2}}},
         "animation_machine": {"actions": {"melee": {"default_state": "melee_slash_a"}, "melee_heavy": {"default_state": "melee_heavy_swing"}}}}""";

    static final String CARBINE = """
        {"display_name": "Carbine", "creative_category": "assault_rifle", "magazine_size": 20, "fire_modes": ["semi"],
         "mechanics": {"rpm": 600, "fire_interval_ms": 100, "action_commit_ms": {"melee": 100}},
         "ammo": {"default": "gwo:rifle_round"},
         "melee": {"enabled": true, "damage": 5, "range": 3, "angle": 60, "duration": 0.2},
         "animation_controller": {"channels": {"melee_hit_01": {"duration": 0.2}, "melee_miss_01": {"duration": 0.2},
            "super_sprint_in": {"duration": 0.2}, "super_sprint_loop": {"loop": true}, "super_sprint_out": {"duration": 0.2}}},
         "animation_machine": {"actions": {"melee": {"default_state": "melee_miss_01"}}}}""";

    @TempDir static Path gameDir;
    static TestGame test;
    static GameLauncher game;
    static ServerPlayer front;
    static ServerPlayer behind;

    @BeforeAll
    static void boot() throws Exception {
        test = new TestGame(gameDir, Dist.CLIENT);
        game = test.game;
        test.write("weapons/melee/sword.json", SWORD);
        test.write("weapons/firearms/carbine.json", CARBINE);
        game.command("/gwo reload");
        game.tick(2);
    }

    @Test
    @Order(1)
    void meleeWeaponCombosAndHeavyAttackHitTheTargetInFrontAndNotTheOneBehind() throws Exception {
        assertEquals(1, game.command("/gwo give melee \"gwo:sword\""));
        front = game.login("Other", 0);
        front.moveTo(0.5, 0.0, 2.0, 180.0F, 0.0F);
        behind = game.login("Behind", 0);
        behind.moveTo(0.5, 0.0, -1.0, 0.0F, 0.0F);
        game.tick(2);

        game.press("key.attack");
        game.tick();
        assertEquals(20.0F, front.getHealth());
        game.tick(2);
        assertEquals(16.0F, front.getHealth());
        assertTrue(front.getDeltaMovement().z > 0.5, "knocked back away from the attacker");
        // The combo's second step deals 1.5 times the damage, the heavy attack from the use key twice.
        swing("key.attack");
        assertEquals(10.0F, front.getHealth());
        swing("key.use");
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
        Thread.sleep(250);
        game.tick(12);
    }

    @Test
    @Order(2)
    void quickMeleeWithAGunFromTheStanceKeyUsesTheGunsMeleeSection() throws Exception {
        assertEquals(1, game.command("/gwo give firearm \"gwo:carbine\""));
        front.setHealth(20.0F);
        game.select(1);
        game.tick(5);
        swing("key.gwo.tactical_stance");
        assertEquals(15.0F, front.getHealth());
        assertEquals(20.0F, behind.getHealth());
    }

    @Test
    @Order(3)
    void superSprintAddsTheSpeedModifierWhileSprintingWithASupportingGun() throws Exception {
        settle();
        AttributeInstance speed = game.player().getAttribute(Attributes.MOVEMENT_SPEED);
        double base = speed.getValue();
        game.key("key.sprint", true);
        game.tick(6);
        assertTrue(game.player().isSprinting());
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
}
