/*
 * Connects NeoForge client render events to gun rendering across each frame. RenderFrameEvent.Pre
 * resets per-frame state, checks the runtime reset gate against the main-hand gun identity, steps
 * weapon handoff and the camera system, samples the first-person camera and applies shake.
 * ViewportEvent.ComputeCameraAngles then applies the pending camera animation, captures the angles
 * before and after it, and clears it. RenderHandEvent cancels the vanilla hand pass for these guns
 * and draws them in camera space. RenderFrameEvent.Post composites the laser layer, runs the scope
 * post pass and warmup, and advances the bone pose cache.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.GlobalGunAnimationHandler;
import com.selrinia.gwo.client.animation.GunAnimationCommandDispatcher;
import com.selrinia.gwo.client.animation.GunDrawHolsterHandler;
import com.selrinia.gwo.client.armor.ArmorPlateFirstPersonRenderer;
import com.selrinia.gwo.client.armor.ClientArmorPlateController;
import com.selrinia.gwo.client.camera.CameraAnimationProjection;
import com.selrinia.gwo.client.camera.GunCameraAnimationHandler;
import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.gui.GunRefitScreen;
import com.selrinia.gwo.client.render.IrisExtendRT;
import com.selrinia.gwo.client.render.delayed.DelayedRenderTaskHandler;
import com.selrinia.gwo.client.render.entity.SniperSmokeRibbon;
import com.selrinia.gwo.client.render.fx.FPMuzzleFlashEnvLightingRenderer;
import com.selrinia.gwo.client.render.fx.FabulousDepthTextureHandler;
import com.selrinia.gwo.client.render.fx.FxBudget;
import com.selrinia.gwo.client.render.fx.IrisGunPostRenderer;
import com.selrinia.gwo.client.render.fx.IrisLaserLayer;
import com.selrinia.gwo.client.render.scope.ScopeStencilRenderer;
import com.selrinia.gwo.client.render.warmup.GwoRenderWarmup;
import com.selrinia.gwo.client.runtime.ResetReason;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Client render event orchestration and frame-lifecycle boundaries. */
@EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
public final class ClientRenderEvents {
    /**
     * Holds only static event handlers, so it is never instantiated.
     */
    private ClientRenderEvents() {}

    /**
     * Runs before the frame renders; the projection and FX budget are reset first so every later
     * step this frame works from fresh per-frame state.
     */
    @SubscribeEvent
    public static void prepareCameraAnimation(RenderFrameEvent.Pre event) {
        CameraAnimationProjection.INSTANCE.beginFrame();
        FxBudget.beginFrame();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // Timed callbacks and queued animation commands advance only while a local player
            // exists.
            RuntimeGunClient.INSTANCE.tasks().pollTimedCallbacks();
            GunAnimationCommandDispatcher.tick();
        }
        // The reset gate is consulted only for a living player, with an empty identity whenever
        // the main hand holds no content weapon; a non-null reason resets the gun runtime, and a
        // world join also forgets which guns have already drawn.
        if (minecraft.player != null && !minecraft.player.isDeadOrDying()) {
            ItemStack actualMainHand = minecraft.player.getMainHandItem();
            String incomingIdentity = actualMainHand.getItem() instanceof ContentWeaponItem
                    ? GunData.identityId(actualMainHand)
                    : "";
            ResetReason preRenderReset = ClientEvents.RUNTIME_RESET_GATE.observe(true, false, incomingIdentity);
            if (preRenderReset != null) {
                RuntimeGunClient.INSTANCE.reset(preRenderReset);
                if (preRenderReset == ResetReason.WORLD_JOIN) ClientEvents.FIRST_DRAW_TRACKER.clear();
            }
        }
        // Handoff observation runs even without a player, because the null check below returns
        // early.
        ClientEvents.WEAPON_HANDOFF.observeBeforeRender(minecraft, ClientEvents.GameBus::triggerDrawHolsterAnimation);
        // With no player, all camera animation and weapon status is cleared and mouse sensitivity
        // is restored, so nothing below ever sees a null player.
        if (minecraft.player == null) {
            GunCameraAnimationHandler.INSTANCE.clear();
            GunWeaponStatus.INSTANCE.clear();
            GunCameraSystem.clear();
            GunCameraSystem.restoreSensitivity();
            return;
        }
        ItemStack gun = minecraft.player.getMainHandItem();
        // The main target is prepared for scope stencil use only while a content weapon is held.
        if (gun.getItem() instanceof ContentWeaponItem) {
            ScopeStencilRenderer.prepareMainTarget(minecraft.getMainRenderTarget());
        }
        // The definition stays null for any non-weapon stack, and the camera tick below receives
        // it as such.
        GunDefinition definition = gun.getItem() instanceof ContentWeaponItem ? WeaponContentRegistry.get(GunData.contentId(gun)) : null;
        ClientEvents.WEAPON_HANDOFF.publishPendingDrawIfReady(minecraft, gun, definition, ClientEvents.GameBus::triggerDrawHolsterAnimation);
        GunCameraSystem.tick(definition);
        GunCameraSystem.advanceFrame(System.nanoTime());
        if (minecraft.options.getCameraType().isFirstPerson()) {
            // In first person the camera sample comes from the armor plate renderer while it is
            // active, otherwise from the held gun.
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            if (ClientArmorPlateController.rendering()) ArmorPlateFirstPersonRenderer.sampleFirstPersonCamera(partialTick);
            else GltfGunRenderer.sampleFirstPersonCamera(gun, partialTick);
        } else {
            // Outside first person the camera animation and sample are dropped so a stale
            // first-person pose cannot leak into another view.
            GunCameraAnimationHandler.INSTANCE.clear();
            GunWeaponStatus.INSTANCE.clearCameraSample();
        }
        // Shake is applied after sampling, into the same handler that applyCameraAnimation later
        // consumes and clears.
        GunCameraSystem.applyShake(GunCameraAnimationHandler.INSTANCE);
        FPMuzzleFlashEnvLightingRenderer.handleProgress(event);
        // With a shader pack active, the extra render targets are checked against the main
        // target's current size every frame.
        if (IrisCompat.isShaderPackInUse()) {
            RenderTarget target = minecraft.getMainRenderTarget();
            IrisExtendRT.preFrameCheck(target.width, target.height);
        }
    }

    /**
     * After the frame: laser composite, scope post pass, warmup tick, and finally the bone pose
     * cache moves on, so cached poses stay valid through every pass of the frame.
     */
    @SubscribeEvent
    public static void finishFrame(RenderFrameEvent.Post event) {
        IrisLaserLayer.composite();
        GltfGunRenderer.renderScopePost();
        GwoRenderWarmup.tick();
        RuntimeBonePoseCache.nextFrame();
    }

    /**
     * The laser layer is also composited before the GUI draws, so GUI elements are painted over
     * it.
     */
    @SubscribeEvent public static void compositeLaserBeforeGui(RenderGuiEvent.Pre event) {
        IrisLaserLayer.composite();
    }

    /** Fabulous depth texture capture plus delayed FX and the smoke ribbon pass. */
    @SubscribeEvent
    public static void runDelayedRenderTasks(RenderLevelStageEvent event) {
        FabulousDepthTextureHandler.update(event);
        DelayedRenderTaskHandler.onRenderLevel(event);
        SniperSmokeRibbon.render(event);
    }

    @SubscribeEvent
    public static void applyCameraAnimation(ViewportEvent.ComputeCameraAngles event) {
        float yaw = event.getYaw();
        float pitch = event.getPitch();
        float roll = event.getRoll();
        GunCameraAnimationHandler.INSTANCE.apply(event);
        Minecraft minecraft = Minecraft.getInstance();
        // Only gun-led first-person camera poses are captured; armor plate
        // rendering is excluded.
        if (minecraft.options.getCameraType().isFirstPerson()
                && GunWeaponStatus.INSTANCE.isHoldingGun()
                && !ClientArmorPlateController.rendering()) {
            CameraAnimationProjection.INSTANCE.capture(
                    yaw, pitch, roll, event.getYaw(), event.getPitch(), event.getRoll());
        }
        // Clearing after each apply means one sampled animation affects only one angle
        // computation.
        GunCameraAnimationHandler.INSTANCE.clear();
    }

    @SubscribeEvent
    public static void hideCrosshairWhileAiming(RenderGuiLayerEvent.Pre event) {
        if (!VanillaGuiLayers.CROSSHAIR.equals(event.getName())) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) return;
        ItemStack gun = minecraft.player.getMainHandItem();
        if (gun.getItem() instanceof ContentWeaponItem && GunData.contentId(gun) != null) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void renderGunFirstPerson(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // While the player is dying, only the main-hand pass is cancelled, and only for the armor
        // plate or a gun in either the rendered or the real stack; nothing is drawn.
        if (minecraft.player != null && minecraft.player.isDeadOrDying()) {
            if (event.getHand() == InteractionHand.MAIN_HAND
                    && (ClientArmorPlateController.rendering()
                    || ClientEvents.GameBus.isGwoGun(event.getItemStack())
                    || ClientEvents.GameBus.isGwoGun(minecraft.player.getMainHandItem()))) {
                event.setCanceled(true);
            }
            return;
        }
        // The armor plate hides both hands, but only the main-hand pass draws it.
        if (ClientArmorPlateController.rendering()) {
            event.setCanceled(true);
            if (event.getHand() == InteractionHand.MAIN_HAND) {
                ArmorPlateFirstPersonRenderer.renderCameraSpace(event.getMultiBufferSource(), event.getPackedLight(), event.getPartialTick());
            }
            return;
        }
        // Off-hand passes below this point are left to vanilla.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        // Suppress the hand pass while the refit screen is open; other
        // screens pass through and keep the held gun visible.
        if (minecraft.screen instanceof GunRefitScreen) {
            event.setCanceled(true);
            return;
        }
        // The event stack can lag behind the player's real main-hand stack during vanilla's equip
        // animation, so both are compared.
        ItemStack actualMainHand = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        ItemStack stack = event.getItemStack();
        boolean actualIsGwo = ClientEvents.GameBus.isGwoGun(actualMainHand);
        boolean renderedIsGwo = ClientEvents.GameBus.isGwoGun(stack);
        // When the policy suppresses an empty cached hand while a gun is really held, warmup is
        // requested for the real gun and nothing is drawn this frame.
        if (GunRenderHandoffPolicy.shouldSuppressCachedEmptyHand(actualIsGwo, stack.isEmpty())) {
            GwoRenderWarmup.requestCurrentGun(actualMainHand);
            event.setCanceled(true);
            return;
        }
        // A stale outgoing gun is hidden and its sway reset instead of being drawn.
        if (GunRenderHandoffPolicy.shouldSuppressStaleOutgoingGwo(actualIsGwo, renderedIsGwo)) {
            GlobalGunAnimationHandler.INSTANCE.resetWeaponSway();
            event.setCanceled(true);
            return;
        }
        // With no gun really held, sway is reset and vanilla renders the hand.
        if (!actualIsGwo) {
            GlobalGunAnimationHandler.INSTANCE.resetWeaponSway();
            return;
        }
        // A gun is held but vanilla still shows a non-gun stack, so vanilla draws that stack.
        if (!renderedIsGwo) return;
        boolean sameGunIdentity = GunData.identityId(actualMainHand).equals(GunData.identityId(stack));
        // The policy may swap in the real stack, taking into account whether both stacks share an
        // identity and whether the draw or holster handler asks for its locked stack.
        if (GunRenderHandoffPolicy.shouldUseActualGwoStack(
                actualIsGwo, renderedIsGwo, sameGunIdentity,
                GunDrawHolsterHandler.INSTANCE.shouldRenderLockedStack())) {
            stack = actualMainHand;
        }
        boolean warmupReady = GwoRenderWarmup.allowFirstPersonRender(stack);
        if (!warmupReady) {
            // Keep the first-person weapon hidden until the warmup allows it.
            event.setCanceled(true);
            return;
        }
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        // The pending draw is published with the final stack, then vanilla is cancelled because
        // the gun is drawn below.
        ClientEvents.WEAPON_HANDOFF.publishPendingDraw(stack, definition, ClientEvents.GameBus::triggerDrawHolsterAnimation);
        event.setCanceled(true);
        GlobalGunAnimationHandler.INSTANCE.update(event.getPartialTick(), Minecraft.getInstance().player, definition, GunData.identityId(stack));
        // Outside the shadow pass with a shader pack active, the cutout entity shader is bound
        // only around the muzzle attachment setup, and the post renderer is told a gun was drawn.
        if (IrisCompat.isShaderPackInUse() && !IrisCompat.isRenderingShadowPass()) {
            ShaderInstance shader = GameRenderer.getRendertypeEntityCutoutShader();
            if (shader != null) {
                shader.apply();
                IrisExtendRT.ensureMuzzleAttachment();
                shader.clear();
            }
            IrisGunPostRenderer.markFirstPersonGunRendered();
        }
        // A fresh pose stack and an identity model-view matrix put the gun in camera space; the
        // finally block pops and re-applies the matrix even if rendering throws, keeping the
        // model-view stack balanced.
        var poseStack = new PoseStack();
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().set(poseStack.last().pose());
        RenderSystem.applyModelViewMatrix();
        try {
            ClientEvents.GUN_RENDERER.renderFirstPersonCameraSpace(stack, poseStack, event.getMultiBufferSource(), event.getPackedLight(), OverlayTexture.NO_OVERLAY, event.getPartialTick());
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

}
