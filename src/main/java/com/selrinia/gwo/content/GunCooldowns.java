/*
 * Tracks per-player, per-gun time locks in wall-clock milliseconds, keyed by player UUID and the
 * stack's content id. Two static maps hold absolute deadlines: a general cooldown and a fire
 * cadence deadline. Readers subtract the current time, so an expired entry reads as zero. Entries
 * leave the maps only through removePlayer, clear, or addCooldownMs dropping a fire deadline.
 */
package com.selrinia.gwo.content;

import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class GunCooldowns {
    /**
     * Values are absolute expiry times in ms. Stacks without a content id are never recorded and
     * always read as unlocked.
     */
    private static final Map<Key, Long> COOLDOWNS = new HashMap<>();
    private static final Map<Key, Long> FIRE_DEADLINES = new HashMap<>();

    private GunCooldowns() {}

    public static void removePlayer(UUID playerId) {
        COOLDOWNS.keySet().removeIf(key -> key.playerId().equals(playerId));
        FIRE_DEADLINES.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    public static void clear() {
        COOLDOWNS.clear();
        FIRE_DEADLINES.clear();
    }

    public static boolean isOnCooldown(ServerPlayer player, ItemStack stack) {
        return remainingMs(player, stack) > 0L;
    }

    public static long remainingMs(ServerPlayer player, ItemStack stack) {
        ResourceLocation contentId = GunData.contentId(stack);
        if (contentId == null) return 0L;
        long now = System.currentTimeMillis();
        return remainingMs(player.getUUID(), contentId, now, true);
    }

    /**
     * Ignores fire deadlines, so a gun between shots is not action-locked, but one under a general
     * cooldown is.
     */
    public static boolean isActionLocked(ServerPlayer player, ItemStack stack) {
        ResourceLocation contentId = GunData.contentId(stack);
        return contentId != null && remainingMs(
                player.getUUID(), contentId, System.currentTimeMillis(), false) > 0L;
    }

    static long remainingMs(UUID playerId, ResourceLocation contentId, long now, boolean includeFire) {
        Key key = new Key(playerId, contentId);
        long until = COOLDOWNS.getOrDefault(key, 0L);
        if (includeFire) {
            until = Math.max(until, FIRE_DEADLINES.getOrDefault(key, 0L));
        }
        // The result is clamped at zero: a deadline of 1500 at a now of 1000 leaves 500, and one
        // of 900 leaves 0.
        return Math.max(0L, until - now);
    }

    public static void addShotCooldownMs(ServerPlayer player, ItemStack stack, long ms) {
        ResourceLocation contentId = GunData.contentId(stack);
        if (contentId == null || ms <= 0L) return;
        // Overwrites the fire deadline directly, unlike addFireCooldownMs, which derives the next
        // deadline from the previous one.
        FIRE_DEADLINES.put(new Key(player.getUUID(), contentId), System.currentTimeMillis() + ms);
    }

    public static void addCooldown(ServerPlayer player, ItemStack stack, int ticks) {
        // Ticks convert at 50 ms each, so 20 ticks become 1000 ms.
        addCooldownMs(player, stack, ticks * 50L);
    }

    public static void addCooldownMs(ServerPlayer player, ItemStack stack, long ms) {
        ResourceLocation contentId = GunData.contentId(stack);
        if (contentId == null || ms <= 0L) return;
        Key key = new Key(player.getUUID(), contentId);
        // A general cooldown discards any pending fire deadline and overwrites the previous
        // cooldown, even one that ran longer.
        FIRE_DEADLINES.remove(key);
        COOLDOWNS.put(key, System.currentTimeMillis() + ms);
    }

    public static void addFireCooldownMs(ServerPlayer player, ItemStack stack, long ms) {
        ResourceLocation contentId = GunData.contentId(stack);
        if (contentId == null || ms <= 0L) return;
        Key key = new Key(player.getUUID(), contentId);
        long now = System.currentTimeMillis();
        long previousDeadline = FIRE_DEADLINES.getOrDefault(key, 0L);
        long nextDeadline = FireCadenceClock.nextDeadline(previousDeadline, now, ms);
        FIRE_DEADLINES.put(key, nextDeadline);
    }

    private record Key(UUID playerId, ResourceLocation contentId) {}
}
