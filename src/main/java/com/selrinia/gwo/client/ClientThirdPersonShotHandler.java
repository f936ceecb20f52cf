/*
 * Keeps third-person gun state for other players and routes shot events into effects. Aim reports
 * arrive keyed by entity id and expire one second after their last update; tickRemotePlayers feeds
 * each non-local player's aim flag and gun definition into the pose states. markRemoteShot
 * confirms the smoke ribbon for any player, then for the local player confirms the first-person
 * tracer and marks a muzzle flash only outside first person, while for a remote player it plays
 * heat, pose and flash effects only when the held gun's identity matches and the shot gate accepts
 * the event id. clearRemoteStates and removeRemotePlayer drop this state in bulk or per player.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.render.entity.FirstPersonTracerSnapshotManager;
import com.selrinia.gwo.client.render.entity.SniperSmokeRibbon;
import com.selrinia.gwo.client.render.fx.WeaponHeatEffects;
import com.selrinia.gwo.client.render.fx.muzzleFlash.MuzzleEffectResolver;
import com.selrinia.gwo.client.render.fx.muzzleFlash.ThirdPersonMuzzleFlashRenderer;
import com.selrinia.gwo.client.thirdperson.ThirdPersonAnimationLod;
import com.selrinia.gwo.client.thirdperson.ThirdPersonGunPoseStates;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class ClientThirdPersonShotHandler {
    /**
     * Latest aim report per entity id; entries are removed on a blank identity, on expiry when
     * read, or when the player is removed.
     */
    private static final Map<Integer, RemoteAimState> REMOTE_AIMING = new HashMap<>();
    /**
     * Decides per entity, identity and fire event id whether a remote shot's effects are played.
     */
    private static final RemoteShotEventGate REMOTE_SHOTS = new RemoteShotEventGate();

    private ClientThirdPersonShotHandler() {}

    /**
     * Needs both a level and a local player; the local player is skipped.
     */
    public static void tickRemotePlayers() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        for (Player player : minecraft.level.players()) {
            if (player == minecraft.player) {
                continue;
            }
            tickRemotePlayer(player);
        }
    }

    /**
     * Also clears the local first-person tracer snapshots and heat effects, not just remote
     * entries.
     */
    public static void clearRemoteStates() {
        WeaponHeatEffects.clear();
        REMOTE_AIMING.clear();
        REMOTE_SHOTS.clear();
        ThirdPersonGunPoseStates.clear();
        ThirdPersonAnimationLod.clear();
        ThirdPersonMuzzleFlashRenderer.clear();
        FirstPersonTracerSnapshotManager.clear();
    }

    /**
     * A null player is ignored; pose and muzzle flash state are cleared only for the identity
     * currently in the main hand, or the empty identity if the hand is empty.
     */
    public static void removeRemotePlayer(Player player) {
        if (player == null) {
            return;
        }
        REMOTE_AIMING.remove(player.getId());
        REMOTE_SHOTS.remove(player.getId());
        ItemStack stack = player.getMainHandItem();
        String identityId = stack == null || stack.isEmpty() ? "" : GunData.identityId(stack);
        ThirdPersonGunPoseStates.clear(player.getUUID(), identityId);
        ThirdPersonAnimationLod.clearOwner(player.getUUID());
        ThirdPersonMuzzleFlashRenderer.clearIdentity(player.getUUID(), identityId);
    }

    public static void markRemoteAiming(int entityId, String identityId, boolean aiming) {
        // A null or blank identity withdraws the aim report; otherwise the current wall-clock time
        // is stored for the one-second expiry.
        if (identityId == null || identityId.isBlank()) {
            REMOTE_AIMING.remove(entityId);
            return;
        }
        REMOTE_AIMING.put(entityId, new RemoteAimState(identityId, aiming, System.currentTimeMillis()));
    }

    /**
     * Shots for entities that are not loaded players are ignored.
     */
    public static void markRemoteShot(
            int entityId,
            String identityId,
            long fireEventId,
            Vec3 shotDirection,
            Vec3 shotEndpoint,
            boolean tracerVisible,
            boolean enabled,
            boolean flameEnabled,
            boolean smokeEnabled) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Entity entity = minecraft.level.getEntity(entityId);
        if (!(entity instanceof Player player)) {
            return;
        }
        // The smoke ribbon is confirmed for every player, local included, before the branches
        // below.
        SniperSmokeRibbon.confirmShot(player, identityId, fireEventId, shotDirection, tracerVisible);
        if (player == minecraft.player) {
            // Local player: confirm the first-person tracer snapshot for this shot.
            FirstPersonTracerSnapshotManager.confirm(fireEventId, tracerVisible);
            // The local third-person muzzle flash is only marked outside first person.
            if (minecraft.options.getCameraType().isFirstPerson()) return;
            ItemStack localStack = player.getMainHandItem();
            GunDefinition localDefinition = WeaponContentRegistry.get(GunData.contentId(localStack));
            GunDefinition.MuzzleEffectSettings base = MuzzleEffectResolver.effectiveSettings(localStack, localDefinition);
            // With no resolved base settings, the received visibility flags are combined with
            // fixed default values.
            GunDefinition.MuzzleEffectSettings settings = base == null
                    ? new GunDefinition.MuzzleEffectSettings(enabled, flameEnabled, smokeEnabled, 4, 3, 0.075F, 0.028F, 0.018F, 2.0F, 2.0F, 1.0F, 0.9F, 1.0F)
                    : base.withVisibility(enabled, flameEnabled, smokeEnabled);
            ThirdPersonMuzzleFlashRenderer.markRemoteShot(
                    player.getUUID(),
                    entityId,
                    identityId,
                    fireEventId,
                    shotDirection,
                    shotEndpoint,
                    false,
                    settings
            );
            return;
        }
        // The remote player is ticked first so its pose state is current before the shot is
        // marked.
        tickRemotePlayer(player);
        ItemStack stack = player.getMainHandItem();
        if (!(stack.getItem() instanceof ContentWeaponItem) || GunData.contentId(stack) == null) {
            return;
        }
        // Effects play only when the shot's identity matches the held gun and the gate accepts
        // this event; otherwise the shot is dropped silently.
        if (GunData.identityId(stack).equals(identityId) && REMOTE_SHOTS.accept(entityId, identityId, fireEventId)) {
            GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
            WeaponHeatEffects.shot(player.getUUID(), stack, definition, fireEventId);
            ThirdPersonGunPoseStates.markRemoteShot(player, stack, definition, identityId);
            GunDefinition.MuzzleEffectSettings base = MuzzleEffectResolver.effectiveSettings(stack, definition);
            // The same fallback as the local branch applies when no base settings resolve.
            GunDefinition.MuzzleEffectSettings settings = base == null
                    ? new GunDefinition.MuzzleEffectSettings(enabled, flameEnabled, smokeEnabled, 4, 3, 0.075F, 0.028F, 0.018F, 2.0F, 2.0F, 1.0F, 0.9F, 1.0F)
                    : base.withVisibility(enabled, flameEnabled, smokeEnabled);
            ThirdPersonMuzzleFlashRenderer.markRemoteShot(
                    player.getUUID(),
                    entityId,
                    identityId,
                    fireEventId,
                    shotDirection,
                    shotEndpoint,
                    false,
                    settings
            );
        }
    }

    private static void tickRemotePlayer(Player player) {
        ItemStack stack = player.getMainHandItem();
        // The definition is null for any stack that is not a content weapon with a content id.
        GunDefinition definition = stack.getItem() instanceof ContentWeaponItem && GunData.contentId(stack) != null
                ? WeaponContentRegistry.get(GunData.contentId(stack))
                : null;
        boolean aiming = remoteAiming(player, stack);
        ThirdPersonGunPoseStates.tickRemote(player, stack, definition, aiming);
    }

    /**
     * Reports older than 1000 ms are removed: a report stamped at 5000 and read at 6001 is 1001 ms
     * old and removed, while one read at 6000 still counts. A fresh report also needs a non-empty
     * stack of the same identity and a true aim flag.
     */
    private static boolean remoteAiming(Player player, ItemStack stack) {
        RemoteAimState state = REMOTE_AIMING.get(player.getId());
        if (state == null) {
            return false;
        }
        if (System.currentTimeMillis() - state.updatedAtMs() > 1000L) {
            REMOTE_AIMING.remove(player.getId());
            return false;
        }
        return stack != null && !stack.isEmpty() && state.identityId().equals(GunData.identityId(stack))
                && state.aiming();
    }

    /**
     * Aim flag for one gun identity, stamped with wall-clock time.
     */
    private record RemoteAimState(String identityId, boolean aiming, long updatedAtMs) {}
}
