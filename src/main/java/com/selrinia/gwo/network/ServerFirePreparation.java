/*
 * Gates server-side gun fire behind a preparation delay for weapons whose "fire" action has a
 * pre-fire mode other than "presentation". begin opens a per-player Cycle holding a
 * FirePreparationClock. intercept lets a fire payload through once that clock is ready, stores one
 * early payload as pending, or rejects it. The post-tick handler fires a stored payload when the
 * clock becomes ready, and drops cycles that are stale or invalid. release ends a cycle at once,
 * or marks it to end after its pending shot.
 */
package com.selrinia.gwo.network;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Enforces server-side fire-pre readiness and holds at most one deferred shot per player. */
@EventBusSubscriber(modid = "gwo")
public final class ServerFirePreparation {
    /**
     * One Cycle per player UUID; a later begin for a different identity, or after a committed shot
     * with nothing pending, overwrites the entry.
     */
    private static final Map<UUID, Cycle> CYCLES = new HashMap<>();

    private ServerFirePreparation() {}

    /**
     * Monotonic milliseconds derived from nanoTime, used for clock deadlines and the 2000 ms idle
     * window in tick.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * True only when a definition exists, has a "fire" action, and that action's preFireMode is
     * not exactly "presentation"; a null mode therefore also counts as gated.
     */
    static boolean gated(GunDefinition definition) {
        GunDefinition.AnimationMachineAction action = definition == null
                ? null
                : definition.animationMachine().action("fire");
        return action != null && !"presentation".equals(action.preFireMode());
    }

    /** Starts or replaces a preparation cycle. */
    static void begin(ServerPlayer player, String identity) {
        ItemStack stack = player.getMainHandItem();
        // Nothing starts without a valid held identity and at least one round loaded.
        if (!valid(player, identity) || GunData.ammo(stack) <= 0) return;
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        if (!gated(definition)) return;
        Cycle active = CYCLES.get(player.getUUID());
        // An existing cycle for the same identity is kept while its clock is uncommitted or a shot
        // is pending, so repeated begin calls do not restart the delay.
        if (active != null && active.identity.equals(identity)
                && (!active.clock.committed() || active.pending != null)) return;
        GunDefinition.AnimationMachineAction action = definition.animationMachine().action("fire");
        long delay = action.firstShotDelayMs();
        // A negative configured delay means it is derived from the fire_pre channel as duration
        // divided by speed, in ms, with speed floored at 0.001; e.g. duration 0.5 and speed 2 give
        // 250 ms.
        if (delay < 0) {
            GunDefinition.AnimationChannel pre = definition.animationController().channel("fire_pre");
            if (pre == null) return;
            delay = Math.round(pre.duration() / Math.max(0.001F, pre.speed()) * 1000F);
        }
        // The clock's third argument is true only for the "per_trigger" mode.
        CYCLES.put(player.getUUID(), new Cycle(identity,
                new FirePreparationClock(now(), delay, "per_trigger".equals(action.preFireMode()))));
    }

    /** @return true when the shot is deferred to a later server tick or rejected. */
    static boolean intercept(ServerPlayer player, ModPayloads.FirePayload payload,
                             GunDefinition definition) {
        if (!gated(definition)) return false;
        Cycle cycle = CYCLES.get(player.getUUID());
        // Rejected requests include a second shot while one is already pending, so at most one
        // shot per player is ever deferred.
        if (!valid(player, payload.identityId()) || cycle == null
                || !cycle.identity.equals(payload.identityId()) || cycle.pending != null
                || cycle.released) {
            ModPayloads.rejectDeferredFireRequest(player, payload);
            return true;
        }
        long current = now();
        // A ready clock is committed and false is returned, so the caller processes the shot
        // immediately.
        if (cycle.clock.ready(current)) {
            cycle.clock.commit();
            cycle.lastUse = current;
            return false;
        }
        // Once committed, an early shot is rejected; before the first commit it is held for tick
        // to fire.
        if (cycle.clock.committed()) {
            ModPayloads.rejectDeferredFireRequest(player, payload);
        } else {
            cycle.pending = payload;
        }
        return true;
    }

    static void release(ServerPlayer player, String identity) {
        Cycle cycle = CYCLES.get(player.getUUID());
        if (cycle == null || !cycle.identity.equals(identity)) return;
        // With a shot pending, removal waits for tick so the deferred shot still fires.
        if (cycle.pending == null) CYCLES.remove(player.getUUID());
        else cycle.released = true;
    }

    /** Removes a player's preparation state. */
    public static void removePlayer(UUID player) { CYCLES.remove(player); }

    public static void clear() { CYCLES.clear(); }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        long current = now();
        Iterator<Map.Entry<UUID, Cycle>> iterator = CYCLES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Cycle> entry = iterator.next();
            Cycle cycle = entry.getValue();
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
            // A cycle is dropped when its player is gone or no longer valid, or when it has been
            // idle for 2000 ms past the later of readyAt and lastUse; e.g. readyAt 1000 and
            // lastUse 1500 expire after 3500.
            if (player == null || !valid(player, cycle.identity)
                    || current > Math.max(cycle.clock.readyAt(), cycle.lastUse) + 2_000L) {
                if (player != null && cycle.pending != null) {
                    ModPayloads.rejectDeferredFireRequest(player, cycle.pending);
                }
                iterator.remove();
                continue;
            }
            if (cycle.pending != null && cycle.clock.ready(current)) {
                ModPayloads.FirePayload shot = cycle.pending;
                cycle.pending = null;
                cycle.clock.commit();
                cycle.lastUse = current;
                // A released cycle is removed once its deferred shot is taken, before that shot is
                // processed.
                if (cycle.released) iterator.remove();
                ModPayloads.processAcceptedFireRequest(player, shot);
            }
        }
    }

    /**
     * Requires a living, non-spectator player whose main-hand item carries exactly this non-blank
     * identity.
     */
    private static boolean valid(ServerPlayer player, String identity) {
        return player.isAlive() && !player.isSpectator() && identity != null
                && !identity.isBlank()
                && identity.equals(GunData.identityId(player.getMainHandItem()));
    }

    /**
     * lastUse starts at construction time, so a new cycle gets a full idle window before tick
     * expires it.
     */
    private static final class Cycle {
        final String identity;
        final FirePreparationClock clock;
        long lastUse;
        boolean released;
        ModPayloads.FirePayload pending;
        Cycle(String identity, FirePreparationClock clock) {
            this.identity = identity; this.clock = clock; lastUse = now();
        }
    }
}
