/*
 * Clears client-side gun state when a remote player leaves a level or a client level unloads, and
 * is registered on the client event bus for mod id "gwo". The three instance-held collaborators
 * come from initialize, which has to run before any level unload reaches clearWorldShotEffects.
 * When a remote player's entity leaves a client level, only that player's third-person shot state
 * is dropped. When a client level unloads, every effect, HUD, sight and animation cache is
 * cleared, and then the runtime gun client is reset with WORLD_LEAVE.
 */
package com.selrinia.gwo.client.lifecycle;

import com.selrinia.gwo.client.ClientThirdPersonShotHandler;
import com.selrinia.gwo.client.HitFeedbackPlayer;
import com.selrinia.gwo.client.animation.DeferredHotbarHandoff;
import com.selrinia.gwo.client.animation.FirstDrawTracker;
import com.selrinia.gwo.client.camera.ScopeFovTransition;
import com.selrinia.gwo.client.hud.DynamicCrosshairHud;
import com.selrinia.gwo.client.hud.HitMarkerHud;
import com.selrinia.gwo.client.hud.HudWeaponIconRenderer;
import com.selrinia.gwo.client.render.entity.FirstPersonTracerSnapshotManager;
import com.selrinia.gwo.client.render.entity.SniperSmokeRibbon;
import com.selrinia.gwo.client.render.fx.BulletDecalManager;
import com.selrinia.gwo.client.render.fx.FxBudget;
import com.selrinia.gwo.client.runtime.ResetReason;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeResetGate;
import com.selrinia.gwo.client.sight.HybridSightAnimator;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
public final class ClientLifecycleEventHandler {
    /**
     * These stay null until initialize runs, and clearWorldShotEffects reads them without
     * checking.
     */
    private static ScopeFovTransition hybridScopeFov;
    private static RuntimeResetGate runtimeResetGate;
    private static FirstDrawTracker firstDrawTracker;

    private ClientLifecycleEventHandler() { }

    /**
     * Each argument is checked, so a null throws NullPointerException with the parameter name. A
     * later call replaces all three collaborators.
     */
    public static void initialize(ScopeFovTransition scopeFov, RuntimeResetGate resetGate,
            FirstDrawTracker drawTracker) {
        hybridScopeFov = Objects.requireNonNull(scopeFov, "scopeFov");
        runtimeResetGate = Objects.requireNonNull(resetGate, "resetGate");
        firstDrawTracker = Objects.requireNonNull(drawTracker, "drawTracker");
    }

    @SubscribeEvent
    public static void removeRemoteThirdPersonState(EntityLeaveLevelEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The local player's own entity is skipped, so only other players' third-person shot state
        // is removed.
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof Player player
                && player != minecraft.player) {
            ClientThirdPersonShotHandler.removeRemotePlayer(player);
        }
    }

    @SubscribeEvent
    public static void clearWorldShotEffects(LevelEvent.Unload event) {
        // Unloads of server-side levels, such as those of an integrated server, fire this event
        // too and are ignored here.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        ClientThirdPersonShotHandler.clearRemoteStates();
        FirstPersonTracerSnapshotManager.clear();
        SniperSmokeRibbon.clear();
        BulletDecalManager.clear();
        FxBudget.clear();
        HudWeaponIconRenderer.clear();
        HitFeedbackPlayer.clear();
        DynamicCrosshairHud.clear();
        HitMarkerHud.clear();
        HybridSightAnimator.clear();
        hybridScopeFov.clear();
        DeferredHotbarHandoff.clear();
        runtimeResetGate.clear();
        firstDrawTracker.clear();
        RuntimeGunClient.INSTANCE.reset(ResetReason.WORLD_LEAVE);
    }
}
