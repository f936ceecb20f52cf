/*
 * Tracks armor plate points per player in the player's persistent data, from 0 up to three plates
 * of ten points each. Inserting a plate consumes one plate item, except with instabuild, and fills
 * points up to the next plate boundary; removing drops points to the previous boundary and gives a
 * plate item back. Incoming damage is partly soaked up by the points before it reaches health.
 * Event handlers copy the points onto the replacement player entity on clone and send the state to
 * the client on login and respawn.
 */
package com.selrinia.gwo.armor;

import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.network.ModPayloads;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "gwo")
public final class ArmorPlateSystem {
    public static final int MAX_PLATES = 3;
    public static final float POINTS_PER_PLATE = 10.0f;
    public static final float MAX_POINTS = POINTS_PER_PLATE * MAX_PLATES;
    private static final String POINTS_KEY = "gwo_armor_plate_points";

    private ArmorPlateSystem() {
    }

    public static float points(Player player) {
        if (player == null) return 0.0f;
        float value = player.getPersistentData().getFloat(POINTS_KEY);
        // Out-of-range stored values are clamped to 0..30 and NaN or infinite ones read as 0, so
        // every caller sees a valid range.
        return Float.isFinite(value) ? Math.clamp(value, 0.0f, MAX_POINTS) : 0.0f;
    }

    public static int visiblePlateCount(Player player) {
        float points = points(player);
        if (points <= 0.0f) return 0;
        // A partly damaged plate still shows: 14 points gives ceil(1.4) = 2 plates, and 0.5 points
        // gives 1.
        return Math.min(MAX_PLATES, (int) Math.ceil(points / POINTS_PER_PLATE));
    }

    public static boolean canInsert(Player player) {
        // The 0.001 margin treats float values a hair under 30 as full, so no plate is consumed
        // when nothing can be added.
        return player != null && points(player) < MAX_POINTS - 0.001f
                && (player.getAbilities().instabuild || findPlate(player) >= 0);
    }

    public static boolean insertOne(ServerPlayer player) {
        if (!canInsert(player)) return false;
        if (!player.getAbilities().instabuild) {
            int slot = findPlate(player);
            if (slot < 0) return false;
            ItemStack stack = player.getInventory().getItem(slot);
            stack.shrink(1);
            // An emptied stack is replaced with the shared EMPTY stack in the slot.
            if (stack.isEmpty()) player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        float current = points(player);
        // Fills to the next boundary rather than adding ten: 14 points gives floor(1.4) + 1 = 2,
        // so 20 points; 20 points gives 30.
        float nextBoundary = (float) Math.floor(current / POINTS_PER_PLATE) + 1.0f;
        setPoints(player, Math.min(MAX_POINTS, nextBoundary * POINTS_PER_PLATE));
        return true;
    }

    public static boolean removeOne(ServerPlayer player) {
        float current = points(player);
        // Uses the same 0.001 tolerance as fullyDepleted, so a tiny float remainder counts as no
        // plate.
        if (current <= 0.001f) return false;
        // 15 points gives (ceil(1.5) - 1) * 10 = 10 and 20 also gives 10; removing a partly
        // damaged plate still returns a whole plate item.
        float previousBoundary = Math.max(0.0f, ((float) Math.ceil(current / POINTS_PER_PLATE) - 1.0f) * POINTS_PER_PLATE);
        setPoints(player, previousBoundary);
        ItemStack returned = new ItemStack(GwoMod.ARMOR_PLATE.get());
        // Whatever the inventory could not take is dropped at the player.
        if (!player.getInventory().add(returned) && !returned.isEmpty()) player.drop(returned, false);
        return true;
    }

    public static Absorption absorb(ServerPlayer player, float incomingDamage, float armorPenetration) {
        float damage = Math.max(0.0f, incomingDamage);
        float before = points(player);
        // With no points or no damage nothing is absorbed and the non-negative damage passes
        // straight to health.
        if (damage <= 0.0f || before <= 0.0f) return new Absorption(damage, 0.0f, false);

        // Worked case: 20 damage, 0.25 penetration, 14 points gives bypass 5, blockable 15,
        // absorbed 14, points 0, health damage 5 + 15 - 14 = 6 and fullyDepleted true.
        float penetration = Math.clamp(armorPenetration, 0.0f, 1.0f);
        float bypass = damage * penetration;
        float blockable = damage - bypass;
        float absorbed = Math.min(before, blockable);
        float after = before - absorbed;
        setPoints(player, after);
        boolean fullyDepleted = fullyDepleted(before, after);
        return new Absorption(bypass + blockable - absorbed, absorbed, fullyDepleted);
    }

    public static void sync(ServerPlayer player) {
        ModPayloads.sendArmorPlateState(player);
    }

    /**
     * Reports only the hit that takes points from above 0.001 to at or below it, so later hits on
     * an empty vest do not report again.
     */
    static boolean fullyDepleted(float before, float after) {
        return before > 0.001f && after <= 0.001f;
    }

    private static void setPoints(Player player, float value) {
        player.getPersistentData().putFloat(POINTS_KEY, Math.clamp(value, 0.0f, MAX_POINTS));
    }

    private static int findPlate(Player player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(GwoMod.ARMOR_PLATE.get())) return slot;
        }
        return -1;
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Overwrites the new entity's points with the old entity's, so plates carry over when the
        // player entity is replaced.
        setPoints(event.getEntity(), points(event.getOriginal()));
    }

    @SubscribeEvent
    public static void playerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void playerRespawned(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    public record Absorption(float healthDamage, float absorbedDamage, boolean fullyDepleted) {
        /**
         * True only when some damage was taken by the plates, not merely when plates exist.
         */
        public boolean hitPlate() {
            return absorbedDamage > 0.0f;
        }
    }
}
