/*
 * Gives a flat movement-speed bonus to players who ask for super sprint while holding a gun that
 * supports it. A request records the player's UUID with the gun identity it named and adds the
 * modifier. After each server tick, every recorded player is checked again. Players who left,
 * stopped qualifying or switched guns are dropped, and the bonus is removed from those still
 * online. The static map is read and changed by request, the tick handler, removePlayer and clear,
 * and none of them lock it.
 */
package com.selrinia.gwo.movement;

import com.selrinia.gwo.animation.GunSprintStates;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "gwo")
public final class ServerSuperSprintSystem {
    /**
     * Fixed modifier id, used both to detect whether the bonus is present and to remove it.
     */
    static final ResourceLocation SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "gwo",
            "super_sprint_speed");
    /**
     * Applied with ADD_VALUE, so it raises the movement speed by 0.02 before any multiplying
     * modifiers rather than scaling it.
     */
    static final double SPEED_BONUS = 0.02D;
    /**
     * Maps a player UUID to the gun identity id its request named; an entry exists only while the
     * bonus should be on.
     */
    private static final Map<UUID, String> ACTIVE = new HashMap<>();

    private ServerSuperSprintSystem() {
    }

    public static void request(ServerPlayer player, String identityId, boolean active) {
        if (player == null) {
            return;
        }
        // A stop request and a failed check both clear the entry and the modifier.
        if (!active) {
            removePlayer(player);
            return;
        }
        // The check also runs at request time, so the bonus is never added to a player who does
        // not qualify.
        if (valid(player, identityId)) {
            ACTIVE.put(player.getUUID(), identityId);
            applyModifier(player);
        } else {
            removePlayer(player);
        }
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, String>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, String> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Players who are no longer online are dropped without touching any attribute.
            if (player == null) {
                iterator.remove();
                continue;
            }
            if (!valid(player, entry.getValue())) {
                removeModifier(player);
                iterator.remove();
                continue;
            }
            // Applying again each tick restores the modifier if something else removed it;
            // applyModifier returns early when it is already there.
            applyModifier(player);
        }
    }

    public static void removePlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ACTIVE.remove(player.getUUID());
        removeModifier(player);
    }

    /**
     * Removes the bonus from tracked players who are online, then forgets everyone; with a null
     * server it only clears the map.
     */
    public static void clear(MinecraftServer server) {
        if (server != null) {
            for (UUID playerId : ACTIVE.keySet()) {
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player != null) {
                    removeModifier(player);
                }
            }
        }
        ACTIVE.clear();
    }

    /**
     * A player qualifies only when alive, sprinting, not spectating, flying, crouching, in water
     * or a bubble column, gliding or riding, and holding a content weapon whose identity matches
     * the requested one.
     */
    static boolean valid(ServerPlayer player, String identityId) {
        if (player == null || identityId == null || identityId.isBlank() || !player.isAlive() ||
                player.isSpectator() || !player.isSprinting() || player.getAbilities().flying ||
                player.isCrouching() || player.isInWaterOrBubble() || player.isFallFlying() ||
                player.isPassenger()) {
            return false;
        }
        ItemStack gun = player.getMainHandItem();
        // Comparing identities catches a swap to another gun, even one of the same type.
        if (!(gun.getItem() instanceof ContentWeaponItem) || !identityId.equals(GunData.identityId(gun))) {
            return false;
        }
        // The gun's definition has the final say through supportsSuperSprint.
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
        return GunSprintStates.supportsSuperSprint(definition);
    }

    private static void applyModifier(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // Returning when the id is already present keeps the tick loop from adding the same
        // modifier again.
        if (movement == null || movement.getModifier(SPEED_MODIFIER_ID) != null) {
            return;
        }
        movement.addTransientModifier(new AttributeModifier(
                SPEED_MODIFIER_ID,
                SPEED_BONUS,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Removes by id, so it can run for players who never had the bonus.
     */
    private static void removeModifier(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            movement.removeModifier(SPEED_MODIFIER_ID);
        }
    }
}
