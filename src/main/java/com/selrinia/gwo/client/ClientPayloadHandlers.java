/*
 * Applies server-to-client payloads. Each response handler first requires a local player and an
 * accepted action, identity and request id from acceptClientResponse, then finds the matching gun
 * stack. It writes the server's authoritative state into that stack, reconciles the client
 * predictions for that identity, and clears pose and module caches where the gun's structure may
 * have changed. Effect payloads, such as remote fire tails and energy impacts, act directly on
 * sound and particles, and the remaining payloads are forwarded unchanged to their managers.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.gui.GunRefitScreen;
import com.selrinia.gwo.client.hud.TargetReadingHud;
import com.selrinia.gwo.client.render.entity.FirstPersonTracerSnapshotManager;
import com.selrinia.gwo.client.render.fx.BulletDecalManager;
import com.selrinia.gwo.client.runtime.ClientAmmoPrediction;
import com.selrinia.gwo.client.runtime.ClientFireModePrediction;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.ClientTacticalStancePrediction;
import com.selrinia.gwo.client.runtime.PerRoundActionController;
import com.selrinia.gwo.client.runtime.RuntimeActionSync;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.sight.HybridSightAnimator;
import com.selrinia.gwo.client.sound.GwoClientSoundManager;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.runtime.MechanicalWeaponSnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Client responses/effects only; server state is synchronized before prediction reconciliation. */
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    /**
     * A full sync happens only when the stack is a content weapon and the payload data is
     * non-empty. The cache invalidation and the refit screen callback run either way, so the
     * screen still receives the success flag and message if the gun was not found.
     */
    public static void handleCommitModuleTreeResponse(ModPayloads.CommitModuleTreeResponsePayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null || !ModPayloads.acceptClientResponse(
                "commit_module_tree", payload.identityId(), payload.requestId())) return;
        ItemStack gun = findGun(player, payload.identityId());
        if (!gun.isEmpty()
                && gun.getItem() instanceof ContentWeaponItem contentGun
                && !payload.data().isEmpty()) {
            contentGun.getGun().fullSyncFromServer(gun, payload.data());
        }
        // Reconciliation runs after the full sync, so it compares predictions against the stack as
        // the server sent it.
        ClientAmmoPrediction.reconcile(payload.identityId(), payload.requestId());
        ClientFireModePrediction.reconcile(payload.identityId(), payload.requestId());
        ClientModuleTreeCache.invalidateIdentity(payload.identityId());
        RuntimeBonePoseCache.clear();
        GltfGunRenderer.clearFirstPersonPoseFrame();
        GunRefitScreen.handleCommitModuleTreeResponse(payload.identityId(), payload.requestId(),
                payload.data(), payload.success(), payload.message());
    }

    /**
     * Follows the same steps as the module tree commit, but reconciles no ammo or fire-mode
     * prediction.
     */
    public static void handleRefitAmmoResponse(ModPayloads.RefitAmmoResponsePayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null || !ModPayloads.acceptClientResponse(
                "refit_ammo", payload.identityId(), payload.requestId())) return;
        ItemStack gun = findGun(player, payload.identityId());
        if (!gun.isEmpty()
                && gun.getItem() instanceof ContentWeaponItem contentGun
                && !payload.data().isEmpty()) {
            contentGun.getGun().fullSyncFromServer(gun, payload.data());
        }
        ClientModuleTreeCache.invalidateIdentity(payload.identityId());
        RuntimeBonePoseCache.clear();
        GltfGunRenderer.clearFirstPersonPoseFrame();
        GunRefitScreen.handleRefitAmmoResponse(payload.identityId(), payload.requestId(),
                payload.data(), payload.success(), payload.message());
    }

    public static void handleGunActionResult(ModPayloads.GunActionResultPayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null || !ModPayloads.acceptClientResponse(
                payload.action(), payload.identityId(), payload.requestId())) return;
        ItemStack gun = findGun(player, payload.identityId());
        MechanicalWeaponSnapshot snapshot = payload.mechanicalSnapshot();
        if (!gun.isEmpty()) {
            // Ammo ids are parsed with tryParse, so a malformed id is passed on as null rather
            // than throwing.
            GunData.applyAuthoritativeState(gun, snapshot.ammo(), snapshot.capacity(),
                    snapshot.fireModeOrdinal(), snapshot.modifyId(),
                    ResourceLocation.tryParse(snapshot.loadedAmmoId()),
                    ResourceLocation.tryParse(snapshot.selectedAmmoId()),
                    snapshot.chamberLoaded(), snapshot.cycleRequired());
            // The ready time is rebased onto the client clock. For example, 250 ms remaining at a
            // client time of 10,000 ms gives 10,250 ms, and it is 0 when no cycle is required.
            GunData.setCycleReadyAtMs(gun, snapshot.cycleRequired()
                    ? System.currentTimeMillis() + snapshot.cycleReadyRemainingMs() : 0L);
        }
        ClientAmmoPrediction.reconcile(payload.identityId(), payload.requestId());
        // The per-round controller is told of every result, accepted or rejected.
        PerRoundActionController.INSTANCE.onServerResult(payload.action(), payload.accepted());
        if ("fire".equals(payload.action()) && !payload.accepted()) {
            // A rejected shot drops the tracer snapshot that was queued under the same request id.
            FirstPersonTracerSnapshotManager.cancelRequest(payload.requestId());
        }
        if (!payload.accepted()) {
            // A rejected action cancels its predicted runtime task, looked up by the runtime name
            // rather than the network name.
            RuntimeGunClient.INSTANCE.tasks().cancelRejectedAction(
                    runtimeActionId(payload.action()), payload.identityId(), payload.requestId());
        }
        ClientFireModePrediction.reconcile(payload.identityId(), payload.requestId());
    }

    /**
     * Maps network action names to runtime task ids. The server names per-round actions by
     * operation code: 0 begin, 1 insert and 2 end map to "reload", 3 cycle maps to "rechamber".
     * Null becomes "".
     */
    private static String runtimeActionId(String networkAction) {
        // For example, "per_round_reload_3" yields "rechamber", while an unmapped name such as
        // "fire" is returned unchanged.
        return switch (networkAction == null ? "" : networkAction) {
            case "per_round_reload_0", "per_round_reload_1",
                    "per_round_reload_2" -> "reload";
            case "per_round_reload_3" -> "rechamber";
            case "cycle_mode" -> "switch_fire_mode";
            default -> networkAction == null ? "" : networkAction;
        };
    }

    /**
     * The handler acts only when an active sight exists and its magnifier flag differs from the
     * server's. The animator starts from the old state before the flag is written, and then the
     * weapon status is refreshed.
     */
    public static void handleHybridSightToggleResponse(ModPayloads.HybridSightToggleResponsePayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null || !ModPayloads.acceptClientResponse(
                "hybrid_sight", payload.identityId(), payload.requestId())) return;
        ItemStack gun = findGun(player, payload.identityId());
        if (gun.isEmpty()) return;
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
        HybridSightState.ActiveSight active = HybridSightState.active(gun, definition);
        if (active != null && HybridSightState.magnifierEnabled(gun, active) != payload.enabled()) {
            HybridSightAnimator.start(gun, active, payload.enabled());
            HybridSightState.setMagnifierEnabled(gun, active, payload.enabled());
            GunWeaponStatus.INSTANCE.refreshHybridSight(gun);
        }
    }

    public static void handleTacticalStanceToggleResponse(ModPayloads.TacticalStanceToggleResponsePayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null || !ModPayloads.acceptClientResponse(
                "tactical_stance", payload.identityId(), payload.requestId())) return;
        ItemStack gun = findGun(player, payload.identityId());
        // The stance prediction is reconciled even when no matching stack is found.
        if (!gun.isEmpty()) GunData.applyAuthoritativeTacticalStance(gun, payload.enabled());
        ClientTacticalStancePrediction.reconcile(payload.identityId(), payload.requestId());
    }

    public static void handleRemoteFireTail(ModPayloads.RemoteFireTailPayload payload) {
        // A stop-only payload ends the tail for that entity, and its sound fields are not read.
        if (payload.stopOnly()) {
            GwoClientSoundManager.stopRemoteFireTail(payload.entityId());
            return;
        }
        ResourceLocation soundId = ResourceLocation.tryParse(payload.soundName());
        // An unparsable sound name is ignored silently.
        if (soundId == null) return;
        GwoClientSoundManager.playRemoteFireTail(payload.entityId(),
                BuiltInRegistries.SOUND_EVENT.get(soundId), payload.volume(), payload.pitch());
    }

    public static void handleEnergyImpact(ModPayloads.EnergyImpactPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 p = payload.location();
        // Coordinates that are not finite, or more than 48 blocks from the player (a squared
        // distance above 2304), are dropped before any particle is spawned.
        if (mc.level == null || mc.player == null || !Double.isFinite(p.x)
                || !Double.isFinite(p.y) || !Double.isFinite(p.z)
                || mc.player.distanceToSqr(p) > 48F * 48F) return;
        int count = mc.options.particles().get() == ParticleStatus.MINIMAL ? 1 : 4;
        for (int i = 0; i < count; ++i) {
            RandomSource random = mc.level.random;
            // Each velocity component falls in the range -0.06 to 0.06.
            Particle particle = mc.particleEngine.createParticle(ParticleTypes.END_ROD,
                    p.x, p.y, p.z, (random.nextDouble() - 0.5D) * 0.12D,
                    (random.nextDouble() - 0.5D) * 0.12D, (random.nextDouble() - 0.5D) * 0.12D);
            if (particle != null) {
                // The colour is packed as 0xRRGGBB. For example, 0xFF8000 unpacks to 1.0, about
                // 0.50 and 0.0.
                particle.setColor((payload.color() >> 16 & 0xFF) / 255F,
                        (payload.color() >> 8 & 0xFF) / 255F, (payload.color() & 0xFF) / 255F);
                // The lifetime is 5 to 8 ticks.
                particle.setLifetime(5 + random.nextInt(4));
                particle.scale(0.5F);
            }
        }
    }

    public static void handleBlockImpact(ModPayloads.BlockImpactPayload payload) {
        BulletDecalManager.accept(payload);
    }

    public static void handleTargetReading(ModPayloads.TargetReadingPayload payload) {
        TargetReadingHud.accept(payload);
    }

    public static void handleHitFeedback(ModPayloads.HitFeedbackPayload payload) {
        HitFeedbackPlayer.accept(payload);
    }

    public static void handleActionStateSnapshot(ModPayloads.ActionStateSnapshotPayload payload) {
        RuntimeActionSync.INSTANCE.accept(payload);
    }

    /**
     * The search order is main hand, then offhand, then each inventory slot in index order, and
     * the first match wins. A null or blank id returns EMPTY without searching.
     */
    private static ItemStack findGun(Player player, String identityId) {
        if (player == null || identityId == null || identityId.isBlank()) return ItemStack.EMPTY;
        ItemStack main = player.getMainHandItem();
        if (matches(main, identityId)) return main;
        ItemStack off = player.getOffhandItem();
        if (matches(off, identityId)) return off;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (matches(candidate, identityId)) return candidate;
        }
        return ItemStack.EMPTY;
    }

    /**
     * identityId is non-null here because findGun rejects null before calling.
     */
    private static boolean matches(ItemStack stack, String identityId) {
        return stack.getItem() instanceof ContentWeaponItem
                && identityId.equals(GunData.identityId(stack));
    }
}
