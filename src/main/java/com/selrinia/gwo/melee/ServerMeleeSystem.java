/*
 * Delays melee impacts on the server. schedule checks a player's request, then stores one pending
 * impact due a few ticks later and a tick before which new requests are refused, and starts a
 * GunCooldowns cooldown. The post-server-tick handler fires each due impact: it re-checks the
 * player's main-hand weapon and deals damage and knockback to every target MeleeTargeting returns.
 * Both maps are plain HashMaps keyed by player UUID, with at most one entry per player and no
 * locking, so callers should stay on the thread that runs the tick handler.
 */
package com.selrinia.gwo.melee;

import com.selrinia.gwo.content.GunCooldowns;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentMeleeItem;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "gwo")
public final class ServerMeleeSystem {
    /**
     * A second schedule for the same player replaces any impact that has not fired yet.
     */
    private static final Map<UUID, PendingMelee> PENDING = new HashMap<>();
    /**
     * Holds the tick before which schedule refuses the player; serverTick prunes it once passed
     * and no impact is pending.
     */
    private static final Map<UUID, Integer> COOLDOWN_UNTIL_TICK = new HashMap<>();

    private ServerMeleeSystem() {}

    /** Schedules a melee impact for the player's weapon; returns false if the request is rejected. */
    public static boolean schedule(ServerPlayer player, ItemStack stack, String identityId, String actionId,
                                   String animationState, long requestId, GunDefinition definition) {
        // identityId must be non-blank because apply compares it with the stack's identity when
        // the impact fires.
        if (player == null || stack == null || stack.isEmpty() || definition == null || identityId == null
                || identityId.isBlank()) return false;
        // The stack's content id must be registered in the registry that matches its item class.
        if (!matchesRegisteredWeaponType(stack)) return false;
        GunDefinition.MeleeSettings melee = definition.melee();
        if (melee == null || !melee.enabled() || player.isSpectator() || !player.isAlive()) return false;
        if (GunCooldowns.isActionLocked(player, stack)) return false;

        MinecraftServer server = player.getServer();
        if (server == null) return false;
        int now = server.getTickCount();
        // Reject while the previous attack's chain-open window is still running.
        if (now < COOLDOWN_UNTIL_TICK.getOrDefault(player.getUUID(), 0)) return false;
        GunDefinition.MeleeAttack attack = melee.attack(actionId, animationState);
        // Melee-only weapons need an attack matching the action and animation; other weapons fall
        // back to the base melee timings.
        if (definition.isMeleeWeapon() && attack == null) return false;
        float impactTime = attack == null ? melee.impactTime() : attack.impactTime();
        float openTime = attack == null ? melee.chainOpenTime() : attack.chainOpenTime();
        // Example: impactTime 0.25 s gives 5 ticks and openTime 0.4 s gives 8 ticks, so the impact
        // is due at now+5 and new requests are refused until now+8.
        int dueTick = now + impactTicks(impactTime);
        int cooldownUntil = now + cooldownTicks(openTime);
        // Keep one pending impact and one cooldown boundary per player.
        PENDING.put(player.getUUID(), new PendingMelee(identityId, actionId + "#" + requestId,
                actionId, animationState, dueTick));
        COOLDOWN_UNTIL_TICK.put(player.getUUID(), cooldownUntil);
        // Seconds become milliseconds for the cooldown, so openTime 0.4 adds 400 ms.
        GunCooldowns.addCooldownMs(player, stack, Math.round(openTime * 1000.0F));
        return true;
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, PendingMelee>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingMelee> entry = iterator.next();
            PendingMelee pending = entry.getValue();
            if (now < pending.dueTick()) continue;
            // Removed before apply, so each impact fires at most once, even when its player has
            // gone offline.
            iterator.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Impacts of players no longer online are dropped without effect.
            if (player != null) apply(player, pending);
        }
        // A boundary is kept while its player still has an impact pending, even after it has
        // passed.
        COOLDOWN_UNTIL_TICK.entrySet().removeIf(entry -> now >= entry.getValue()
                && !PENDING.containsKey(entry.getKey()));
    }

    private static void apply(ServerPlayer player, PendingMelee pending) {
        ItemStack stack = player.getMainHandItem();
        // The impact lands only while the main hand still holds a content weapon with the same
        // identity, so switching items drops it silently.
        if (!(stack.getItem() instanceof ContentWeaponItem) || !pending.identityId().equals(GunData.identityId(stack))
                || !matchesRegisteredWeaponType(stack)) return;
        // The definition is read again from the registry at impact time, so damage and reach use
        // the current content values.
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        GunDefinition.MeleeSettings melee = definition == null ? null : definition.melee();
        if (melee == null || !melee.enabled() || !player.isAlive() || player.isSpectator()) return;

        GunDefinition.MeleeAttack attack = melee.attack(pending.actionId(), pending.animationState());
        if (definition.isMeleeWeapon() && attack == null) return;
        // Per-attack multipliers scale the base values; range 3 with rangeMultiplier 1.5 reaches
        // 4.5.
        float range = melee.range() * (attack == null ? 1.0F : attack.rangeMultiplier());
        float angle = melee.angle() * (attack == null ? 1.0F : attack.angleMultiplier());
        float damage = melee.damage() * (attack == null ? 1.0F : attack.damageMultiplier());
        float knockback = melee.knockback() * (attack == null ? 1.0F : attack.knockbackMultiplier());
        boolean damaged = false;
        for (LivingEntity target : MeleeTargeting.findTargets(player, range, angle)) {
            // Knockback only applies to targets that actually took damage.
            boolean hurt = target.hurt(player.damageSources().playerAttack(player), damage);
            if (!hurt) continue;
            // The direction comes from the player's yaw, not from each target's position, so every
            // target hit by one swing is pushed along the same line.
            target.knockback(knockback, Math.sin(Math.toRadians(player.getYRot())),
                    -Math.cos(Math.toRadians(player.getYRot())));
            damaged = true;
        }
        if (damaged) {
            // Exhaustion is added once per swing, however many targets were hurt.
            player.causeFoodExhaustion(0.1F);
        }
    }

    public static void removePlayer(UUID playerId) {
        if (playerId == null) return;
        PENDING.remove(playerId);
        COOLDOWN_UNTIL_TICK.remove(playerId);
    }

    /** Cancels the player's pending impact only if it matches the given identity and instance id. */
    public static void cancel(UUID playerId, String identityId, String instanceId) {
        if (playerId == null) return;
        PendingMelee pending = PENDING.get(playerId);
        // instanceId has the form actionId#requestId, so a cancel for an older request of the same
        // action leaves a newer pending impact alone.
        if (pending != null && pending.identityId().equals(identityId) && pending.instanceId().equals(instanceId)) {
            PENDING.remove(playerId);
        }
    }

    public static void clear() {
        PENDING.clear();
        COOLDOWN_UNTIL_TICK.clear();
    }

    /**
     * ContentMeleeItem stacks are checked against the melee registry and all other items against
     * the firearm registry, so a content id of the other kind is refused.
     */
    private static boolean matchesRegisteredWeaponType(ItemStack stack) {
        ResourceLocation contentId = GunData.contentId(stack);
        if (contentId == null) return false;
        return stack.getItem() instanceof ContentMeleeItem
                ? WeaponContentRegistry.melee(contentId) != null : WeaponContentRegistry.firearm(contentId) != null;
    }

    /**
     * Rounds to the nearest tick with negatives as 0: 0.26 s gives 5.2, which becomes 5.
     */
    static int impactTicks(float seconds) { return Math.max(0, Math.round(Math.max(0.0F, seconds) * 20.0F)); }

    /**
     * Rounds up with a floor of 1, so even openTime 0 blocks a second request in the same tick.
     */
    static int cooldownTicks(float seconds) { return Math.max(1, (int) Math.ceil(Math.max(0.0F, seconds) * 20.0F)); }

    /** The instance id distinguishes repeated requests; the base action id selects the impact profile. */
    private record PendingMelee(String identityId, String instanceId, String actionId, String animationState, int dueTick) {
    }
}
