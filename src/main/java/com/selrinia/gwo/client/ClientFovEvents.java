/*
 * Changes the client field of view while a gun is held. The movement modifier is damped in
 * proportion to aim progress, and each viewport FOV pass takes one of two paths. When the event
 * used the configured FOV (the world camera), the aim/scope target is computed and the shared
 * transition state is advanced or cleared. Otherwise (the hand pass), the FOV is replaced with the
 * main-hand weapon definition's model FOV. The single ScopeFovTransition lives across frames and
 * is exposed to the package through transition() and clear().
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.camera.CameraAnimationProjection;
import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.camera.MagnifiedFovMath;
import com.selrinia.gwo.client.camera.ScopeFovTransition;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client FOV events; the aim/scope transition state is held in a shared ScopeFovTransition. */
@EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
public final class ClientFovEvents {
    /**
     * One instance for the whole client, so aim transitions carry over from frame to frame and
     * across identity ids.
     */
    private static final ScopeFovTransition HYBRID_SCOPE_FOV = new ScopeFovTransition();

    private ClientFovEvents() {
    }

    static ScopeFovTransition transition() {
        return HYBRID_SCOPE_FOV;
    }

    static void clear() {
        HYBRID_SCOPE_FOV.clear();
    }

    /** Stabilizes movement FOV while aiming. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stabilizeAimedMovementFov(ComputeFovModifierEvent event) {
        var status = GunWeaponStatus.INSTANCE;
        if (!status.isHoldingGun()) {
            return;
        }
        // Uses a partial tick of 1.0, the end-of-tick value, because this event has no partial
        // tick of its own.
        float aimProgress = status.worldAimProgress(1.0F);
        // Zero or negative progress means not aiming, so the vanilla sprint/speed modifier passes
        // through untouched.
        if (aimProgress <= 0.0F) {
            return;
        }
        event.setNewFovModifier(MagnifiedFovMath.stableMovementModifier(
                event.getNewFovModifier(), aimProgress));
    }

    /** Applies aim/scope FOV to the world view and the gun definition's model FOV to the hand view. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gunModelFov(ViewportEvent.ComputeFov event) {
        if (event.usedConfiguredFov()) {
            var status = GunWeaponStatus.INSTANCE;
            if (status.isHoldingGun()) {
                // The partial tick is clamped to 0..1 before being used for aim and canted-aim
                // interpolation.
                float partialTick = (float) Math.clamp(event.getPartialTick(), 0.0D, 1.0D);
                float progress = status.worldAimProgress(partialTick);
                float magnification = GunCameraSystem.aimZoom(status.definition());
                double baseFov = MagnifiedFovMath.stableAimBase(
                        event.getFOV(),
                        Minecraft.getInstance().options.fov().get(),
                        progress);
                // The unzoomed base is recorded before magnification, so camera animation
                // projection works from the stable reference rather than the zoomed value.
                CameraAnimationProjection.INSTANCE.referenceFov(baseFov);
                double targetFov = HYBRID_SCOPE_FOV.updateAim(
                        status.identityId(), baseFov, magnification, progress,
                        status.isAiming(), false, status.hybridFovTransitionSeconds(), System.nanoTime(),
                        ScopeFovTransition.reloadReliefActive(
                                RuntimeGunClient.INSTANCE.tasks().hasActiveTask("reload"),
                                RuntimeGunClient.INSTANCE.tasks().actionProgressNow()));
                GunDefinition.CantedAimSettings canted = status.definition() == null
                        ? null
                        : status.definition().cantedAim();
                // A canted multiplier is blended in by the canted-aim weight, for example weight
                // 0.5 with multiplier 1.2 gives 1.1, so a target of 60 becomes 66.
                if (canted != null && canted.enabled()) {
                    float cantedWeight = RuntimeGunState.cantedAimProgress(partialTick);
                    targetFov *= Mth.lerp(cantedWeight, 1.0F, canted.fovMultiplier());
                }
                event.setFOV(targetFov);
            } else {
                // With no gun held, the raw FOV becomes the reference and the transition is reset,
                // so the next aim starts from a clean state.
                CameraAnimationProjection.INSTANCE.referenceFov(event.getFOV());
                HYBRID_SCOPE_FOV.clear();
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ItemStack gun = minecraft.player.getMainHandItem();
        // Only content weapons that carry a content id get a model FOV; any other item keeps the
        // hand FOV.
        if (!(gun.getItem() instanceof ContentWeaponItem) || GunData.contentId(gun) == null) {
            return;
        }
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
        event.setFOV(GunCameraSystem.modelFov(definition, (float) event.getFOV()));
    }

}
