/*
 * Wires client-side setup onto the mod event bus: key mappings, item render extensions, the
 * resource reload listener, shaders, entity and block entity renderers, the workbench screen, the
 * stowed-gun player layer and the HUD layers. register only attaches listeners. Each one runs
 * later, when NeoForge fires the matching registration event. The shared gun renderer, the scope
 * FOV transition and the manifest reset callback are captured by those lambdas and handed to the
 * helpers that need them.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.client.camera.ScopeFovTransition;
import com.selrinia.gwo.client.hud.GunHudEventHandler;
import com.selrinia.gwo.client.input.ClientInputEventHandler;
import com.selrinia.gwo.client.render.TargetBlockRenderer;
import com.selrinia.gwo.client.render.WorkbenchRenderer;
import com.selrinia.gwo.client.render.entity.BulletRenderer;
import com.selrinia.gwo.client.render.entity.TrainingTargetRenderer;
import com.selrinia.gwo.client.render.fx.BulletDecalManager;
import com.selrinia.gwo.client.render.fx.FPMuzzleFlashEnvLightingRenderer;
import com.selrinia.gwo.client.render.fx.FabulousMergeDepthShader;
import com.selrinia.gwo.client.render.fx.IrisGunPostRenderer;
import com.selrinia.gwo.client.render.fx.IrisGunPostShader;
import com.selrinia.gwo.client.render.fx.LaserEffectRenderer;
import com.selrinia.gwo.client.render.fx.MuzzleFlashEnvShader;
import com.selrinia.gwo.client.render.gpu.GwoShaders;
import com.selrinia.gwo.client.resource.ClientResourceReloadHandler;
import com.selrinia.gwo.client.thirdperson.StowedGunLayer;
import com.selrinia.gwo.entity.ModEntities;
import com.selrinia.gwo.entity.target.TargetRegistration;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.workbench.WorkbenchMenu;
import com.selrinia.gwo.workbench.WorkbenchRegistration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

final class ClientRegistration {
    private ClientRegistration() {
    }

    public static void register(IEventBus modBus, GltfGunRenderer renderer,
            ScopeFovTransition scopeFov, Runnable resetManifest) {
        modBus.addListener(ClientInputEventHandler::registerKeys);
        modBus.addListener((RegisterClientExtensionsEvent event) -> registerClientExtensions(event, renderer));
        // The scope transition and manifest reset callback are passed to the reload handler
        // together, captured from register's arguments.
        modBus.addListener((RegisterClientReloadListenersEvent event) ->
                ClientResourceReloadHandler.register(event, scopeFov, resetManifest));
        modBus.addListener((RegisterShadersEvent event) -> {
            // A listener lambda cannot throw a checked exception, so a shader load failure is
            // rethrown unchecked and escapes the event.
            try {
                registerShaders(event);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        modBus.addListener(ClientRegistration::registerEntityRenderers);
        modBus.addListener((RegisterMenuScreensEvent e) -> e.<WorkbenchMenu, WorkbenchScreen>register(
                WorkbenchRegistration.MENU.get(),
                (menu, inventory, title) -> new WorkbenchScreen(menu, inventory, title)));
        modBus.addListener(ClientRegistration::registerPlayerLayers);
        modBus.addListener((RegisterGuiLayersEvent event) -> registerHud(event, renderer));
    }

    public static void registerClientExtensions(
            RegisterClientExtensionsEvent event, GltfGunRenderer renderer) {
        // The plain init calls run immediately. The shader inits are queued with recordRenderCall,
        // so they execute on the render thread.
        LaserEffectRenderer.init();
        BulletDecalManager.init();
        FPMuzzleFlashEnvLightingRenderer.init();
        IrisGunPostRenderer.init();
        RenderSystem.recordRenderCall(() -> {
            MuzzleFlashEnvShader.init();
            FabulousMergeDepthShader.init();
            IrisGunPostShader.init();
        });
        IClientItemExtensions weaponExtensions = new IClientItemExtensions() {
            // Every listed item renders through the one shared GltfGunRenderer.
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() { return renderer; }

            @Override public HumanoidModel.ArmPose getArmPose(
                    LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // A gun stowed in the offhand gets the EMPTY arm pose, so that arm is not drawn as
                // holding it. Returning null keeps the default pose.
                return hand == InteractionHand.OFF_HAND && StowedGunLayer.isStowedOffhand(entity, stack)
                        ? HumanoidModel.ArmPose.EMPTY : null;
            }

            @Override public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                    HumanoidArm arm, ItemStack itemInHand, float partialTick,
                    float equipProcess, float swingProcess) {
                // Returning true reports that the hand transform was handled, so the default one
                // is skipped. This happens only for content weapons that carry a content id.
                return itemInHand.getItem() instanceof ContentWeaponItem
                        && GunData.contentId(itemInHand) != null;
            }
        };
        // The items covered are every gun category item plus the transforming gun, the melee
        // weapon and the attachment, all sharing one extension object.
        List<Item> renderedItems = new ArrayList<>();
        GwoMod.GUN_CATEGORY_ITEMS.values().forEach(item -> renderedItems.add(item.get()));
        renderedItems.add(GwoMod.TRANSFORMING_GUN.get());
        renderedItems.add(GwoMod.MELEE_WEAPON.get());
        renderedItems.add(GwoMod.ATTACHMENT.get());
        event.registerItem(weaponExtensions, renderedItems.toArray(Item[]::new));
    }

    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        GwoShaders.register(event);
    }

    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.BULLET.get(), BulletRenderer::new);
        event.registerBlockEntityRenderer(WorkbenchRegistration.ENTITY.get(), WorkbenchRenderer::new);
        event.registerBlockEntityRenderer(TargetRegistration.ENTITY.get(), TargetBlockRenderer::new);
        event.registerEntityRenderer(ModEntities.TRAINING_TARGET.get(), TrainingTargetRenderer::new);
    }

    public static void registerPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Each player skin renderer receives its own StowedGunLayer, and a skin without a renderer
        // is skipped.
        for (var skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.addLayer(new StowedGunLayer(renderer));
        }
    }

    public static void registerHud(RegisterGuiLayersEvent event, GltfGunRenderer renderer) {
        // The HUD receives the renderer and both key mappings, so it can use the bindings for
        // fire-mode cycling and tactical stance.
        GunHudEventHandler.register(event, renderer,
                ClientInputEventHandler.cycleModeKey(),
                ClientInputEventHandler.tacticalStanceKey());
    }
}
