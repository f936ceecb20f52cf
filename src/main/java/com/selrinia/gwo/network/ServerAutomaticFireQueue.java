/*
 * Holds automatic-fire requests that arrive while the held gun is still cooling down and fires
 * them once it is ready. deferIfRequired either leaves a request to the caller (false) or takes
 * charge of it (true), queueing it per player with an expiry or rejecting it when the queue is
 * full. After each server tick, every player's queue is examined from the head. Expired shots are
 * rejected, a head whose gun is missing or no longer automatic is rejected, and a head whose
 * cooldown has ended is passed on as accepted. Empty queues are removed from the map.
 */
package com.selrinia.gwo.network;

import com.selrinia.gwo.content.GunCooldowns;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "gwo")
public final class ServerAutomaticFireQueue {
    /**
     * With four shots already waiting, a fifth request is rejected.
     */
    static final int MAX_PENDING_PER_PLAYER = 4;
    private static final Map<UUID, ArrayDeque<PendingShot>> PENDING = new HashMap<>();

    private ServerAutomaticFireQueue() {
    }

    /**
     * A true result means the caller must not handle the payload itself, because it was queued or
     * already rejected.
     */
    public static boolean deferIfRequired(
            ServerPlayer player,
            ModPayloads.FirePayload payload,
            ItemStack gun,
            GunDefinition definition) {
        // Invalid input or a gun not in auto mode returns false, leaving the request to the
        // caller's normal path.
        if (player == null || payload == null || gun == null || gun.isEmpty() || definition == null ||
                GunData.mode(gun) != FireMode.AUTO) {
            return false;
        }
        ArrayDeque<PendingShot> queue = PENDING.get(player.getUUID());
        boolean alreadyQueued = queue != null && !queue.isEmpty();
        // Shots already waiting keep their order, so a new one only skips the queue when none are pending.
        if (!alreadyQueued && GunCooldowns.remainingMs(player, gun) <= 0L) {
            return false;
        }
        if (queue == null) {
            queue = new ArrayDeque<>();
            PENDING.put(player.getUUID(), queue);
        }
        if (queue.size() >= MAX_PENDING_PER_PLAYER) {
            ModPayloads.rejectDeferredFireRequest(player, payload);
            return true;
        }
        // Expiry uses wall-clock milliseconds; with a 100 ms shot cooldown, a shot waits up to 400
        // ms.
        long now = System.currentTimeMillis();
        long lifetimeMs = pendingLifetimeMs(definition.shotCooldownMs());
        queue.addLast(new PendingShot(payload, now + lifetimeMs));
        return true;
    }

    public static void release(ServerPlayer player, String identityId) {
        if (player == null) {
            return;
        }
        ArrayDeque<PendingShot> queue = PENDING.get(player.getUUID());
        if (queue == null) {
            return;
        }
        // A null or blank identity matches every queued shot, so all are rejected; otherwise only
        // shots for that gun are rejected.
        String expected = identityId == null ? "" : identityId;
        Iterator<PendingShot> iterator = queue.iterator();
        while (iterator.hasNext()) {
            PendingShot shot = iterator.next();
            if (!expected.isBlank() && !expected.equals(shot.payload().identityId())) {
                continue;
            }
            iterator.remove();
            ModPayloads.rejectDeferredFireRequest(player, shot.payload());
        }
        // Removing an empty queue keeps the tick loop from visiting players with nothing pending.
        if (queue.isEmpty()) {
            PENDING.remove(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, ArrayDeque<PendingShot>>> players = PENDING.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, ArrayDeque<PendingShot>> entry = players.next();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            ArrayDeque<PendingShot> queue = entry.getValue();
            // Shots for a player who is no longer online are dropped with no rejection call.
            if (player == null) {
                players.remove();
                continue;
            }
            // Stops at the first head that has not expired; later shots are checked when they
            // reach the head.
            while (!queue.isEmpty() && queue.peekFirst().expiresAtMs() < now) {
                ModPayloads.rejectDeferredFireRequest(player, queue.removeFirst().payload());
            }
            if (queue.isEmpty()) {
                players.remove();
                continue;
            }
            // At most one shot per player is rejected or fired here in each tick, so a queue of
            // three live shots needs at least three ticks to drain.
            PendingShot pending = queue.peekFirst();
            ItemStack gun = findMainHandGun(player, pending.payload().identityId());
            // The gun is looked up in the main hand by the shot's identity; a swap or mode change
            // rejects only this shot, and the next one is tried on a later tick.
            if (gun.isEmpty() || GunData.mode(gun) != FireMode.AUTO) {
                ModPayloads.rejectDeferredFireRequest(player, queue.removeFirst().payload());
            } else if (GunCooldowns.remainingMs(player, gun) <= 0L) {
                queue.removeFirst();
                ModPayloads.processAcceptedFireRequest(player, pending.payload());
            }
            if (queue.isEmpty()) {
                players.remove();
            }
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Queued shots are dropped without rejections when the server stops.
        PENDING.clear();
    }

    static long pendingLifetimeMs(long fireIntervalMs) {
        // Three intervals plus 100 ms, kept within 150–500 ms: 20 ms gives 160, 200 ms gives 500
        // (700 clamped), and 0 or less counts as 1 ms, giving 150 (103 clamped).
        return Math.clamp(Math.max(1L, fireIntervalMs) * 3L + 100L, 150L, 500L);
    }

    private static ItemStack findMainHandGun(ServerPlayer player, String identityId) {
        ItemStack gun = player.getMainHandItem();
        // A null identity never matches, so it yields EMPTY, and the tick loop rejects that head
        // shot.
        return identityId != null && identityId.equals(GunData.identityId(gun)) ? gun : ItemStack.EMPTY;
    }

    private record PendingShot(ModPayloads.FirePayload payload, long expiresAtMs) {
    }
}
