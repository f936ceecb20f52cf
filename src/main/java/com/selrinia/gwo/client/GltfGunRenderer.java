/*
 * Draws content guns in every item view. A stack is first resolved to a Target holding its
 * definition, baked glTF model, animation set and texture. A cached render object is then fetched
 * under a per-view key, the pose stack is carried into the model's space, a pose and bone sampler
 * are built, and the gun body, cartridges and modules are drawn, opaque before transparent. First
 * person instead runs a FirstPersonFrame through RenderFramePipeline: its stages lease a pose,
 * settle the gun pose, collect commands and either let the direct renderer draw or replay the
 * command queue. Static poseFrame and poseViews are shared by that frame and the camera sample,
 * and clearFirstPersonPoseFrame resets them with the render caches.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.CantedAimViewTransform;
import com.selrinia.gwo.client.animation.GlobalGunAnimationHandler;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.GunAnimationSetCache;
import com.selrinia.gwo.client.animation.GunAnimationStateMachine;
import com.selrinia.gwo.client.animation.GunFormDisplayPose;
import com.selrinia.gwo.client.animation.GunSprintingHandler;
import com.selrinia.gwo.client.camera.GunCameraAnimationHandler;
import com.selrinia.gwo.client.camera.GunCameraRig;
import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.GunCoordinateTransforms;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.ammo.ModuleAmmoRenderer;
import com.selrinia.gwo.client.render.ammo.RootAmmoRenderer;
import com.selrinia.gwo.client.render.charm.PlayerAvatarRenderer;
import com.selrinia.gwo.client.render.charm.PlayerAvatarSkinCache;
import com.selrinia.gwo.client.render.command.RenderCommandPass;
import com.selrinia.gwo.client.render.context.AmmoSlotLayout;
import com.selrinia.gwo.client.render.context.FirstPersonGunRenderContext;
import com.selrinia.gwo.client.render.context.FirstPersonPoseFrame;
import com.selrinia.gwo.client.render.context.FirstPersonRenderCommandCollector;
import com.selrinia.gwo.client.render.context.FirstPersonRenderContext;
import com.selrinia.gwo.client.render.context.FirstPersonRenderCoordinator;
import com.selrinia.gwo.client.render.context.FirstPersonRenderGraph;
import com.selrinia.gwo.client.render.context.GltfRenderDispatch;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunRenderObject;
import com.selrinia.gwo.client.render.context.GunRenderObjectCache;
import com.selrinia.gwo.client.render.context.GunRenderSession;
import com.selrinia.gwo.client.render.context.GunRenderStatusCache;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderCoordinator;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderNode;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.client.render.context.ModuleRenderPlanCache;
import com.selrinia.gwo.client.render.context.ModuleVisibilityPolicy;
import com.selrinia.gwo.client.render.context.PoseFrameView;
import com.selrinia.gwo.client.render.context.PoseFrameViewPool;
import com.selrinia.gwo.client.render.context.RenderFramePipeline;
import com.selrinia.gwo.client.render.direct.CompiledWeaponScene;
import com.selrinia.gwo.client.render.direct.DirectFramePlan;
import com.selrinia.gwo.client.render.direct.FirstPersonFrameData;
import com.selrinia.gwo.client.render.fx.LaserModuleRenderer;
import com.selrinia.gwo.client.render.fx.WeaponHeatEffects;
import com.selrinia.gwo.client.render.fx.muzzleFlash.MuzzleEffectResolver;
import com.selrinia.gwo.client.render.fx.muzzleFlash.ThirdPersonMuzzleFlashRenderer;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.EmissionSweep;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.render.gpu.GunTransparentNodeRenderer;
import com.selrinia.gwo.client.render.gpu.GwoFirstPersonDirectRenderer;
import com.selrinia.gwo.client.render.gpu.RootGunCpuRenderer;
import com.selrinia.gwo.client.render.gpu.RootGunGpuRenderer;
import com.selrinia.gwo.client.render.preview.RefitCartridgeSize;
import com.selrinia.gwo.client.render.preview.RefitPreviewCamera;
import com.selrinia.gwo.client.render.scope.MagnifiedScopePostRenderer;
import com.selrinia.gwo.client.render.scope.RangefinderScreenRenderer;
import com.selrinia.gwo.client.render.scope.ScopeStencilRenderer;
import com.selrinia.gwo.client.runtime.ClientAmmoPrediction;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.PoseStructuralKey;
import com.selrinia.gwo.client.runtime.PoseStructureCoordinator;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.client.runtime.RuntimeBaseSample;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeTaskVariables;
import com.selrinia.gwo.client.runtime.VisualAmmoState;
import com.selrinia.gwo.client.thirdperson.StowedGunRenderContext;
import com.selrinia.gwo.client.thirdperson.ThirdPersonAnimationLod;
import com.selrinia.gwo.client.thirdperson.ThirdPersonGunPoseTransforms;
import com.selrinia.gwo.client.thirdperson.ThirdPersonGunRenderState;
import com.selrinia.gwo.client.thirdperson.ThirdPersonRenderOwner;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.HybridSightState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The item renderer every gun view goes through: first person in camera space, the other display
 * contexts through {@link #renderByItem}, and the refit, workbench and HUD-icon previews. It only
 * resolves the gun, places it and joins the render pieces; drawing is left to them.
 */
public final class GltfGunRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Fallback texture, used by target() whenever the definition names no glTF texture.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * Arm profile keys that keep each view's render object apart in the cache. Third person uses
     * the object ThirdPersonGunRenderState builds under its own key.
     */
    private static final String FIRST_PERSON = "first_person";
    /**
     * Third-person views that build no ThirdPersonGunRenderState, plus GUI, ground and frames.
     * Since renderObject gets an empty item identity here, every stack with the same definition
     * and module tree shares one object.
     */
    private static final String ITEM = "item";
    /**
     * Previews also pass an empty identity, so one object per definition and tree serves the icon,
     * refit and workbench views unless a preset is handed in.
     */
    private static final String MODIFY_SCREEN = "modify_screen";
    /**
     * The single context the first-person path uses for the camera rig checks, the content display
     * transform and the render context.
     */
    private static final ItemDisplayContext FIRST_PERSON_CONTEXT = ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    /**
     * ModuleSupport for in-world views; its false flag goes to the pose resolver and module
     * renderer so they treat the draw as not being the refit screen.
     */
    private static final ModuleSupport MODULES = new ModuleSupport(false);
    /**
     * Same support with the refit-screen flag set; draw() picks one of the two by its modifyScreen
     * argument, so no support object is built per call.
     */
    private static final ModuleSupport MODIFY_SCREEN_MODULES = new ModuleSupport(true);

    /**
     * First-person pose state is shared by the render and the camera sample of the local player,
     * so it is static and confined to the render thread by the pool.
     */
    private static PoseFrameViewPool poseViews = new PoseFrameViewPool();
    /**
     * The last built first-person pose frame, kept between frames and rebuilt in
     * acquireFirstPersonPose only when matches() fails. Null at start and after
     * clearFirstPersonPoseFrame.
     */
    private static FirstPersonPoseFrame poseFrame;

    /**
     * Passes the client's block entity render dispatcher and entity model set to the vanilla base
     * renderer.
     */
    public GltfGunRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Third-person hands, GUI, ground, item frames and the stowed offhand gun. The pose stack is in
     * the item's block space, after the vanilla item transform.
     */
    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Non-blocking resolve: while the model is still loading this returns null and the item is
        // simply not drawn this frame.
        Target target = target(stack, false);
        if (target == null) return;
        GunDefinition definition = target.definition();
        // A stowed gun is never treated as third person, so it gets no per-owner state, no LOD
        // sampler and no muzzle flash.
        boolean stowed = StowedGunRenderContext.active();
        boolean thirdPerson = !stowed && GunDisplayContext.isThirdPerson(displayContext);
        // renderByItem is handed no partial tick, so it is read from the client timer.
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // The owner is whatever entity the third-person render has marked current; it may be null,
        // and then ownerId and the LOD branch below are skipped.
        LivingEntity owner = ThirdPersonRenderOwner.currentEntity();
        UUID ownerId = owner == null ? null : owner.getUUID();
        ThirdPersonGunRenderState thirdPersonState = thirdPerson
                ? ThirdPersonGunRenderState.of(ownerId, stack, definition, partialTick, target.model(), target.texture())
                : null;
        // Third person reuses the object the per-owner state built; every other view shares the
        // ITEM-keyed object.
        GunRenderObject object = thirdPersonState != null ? thirdPersonState.renderObject() : renderObject(target, ITEM, "");
        // Everything pushed here is popped in the finally block, so an exception while drawing
        // cannot leave the caller's pose stack one level deep.
        poseStack.pushPose();
        try {
            // The stowed transform replaces both vanilla display and content display transforms;
            // only the definition's stowed roll is applied.
            if (stowed) {
                GltfDisplayTransforms.applyStowedDisplayTransform(poseStack, definition.offhandStowed().modelRoll());
            } else {
                GltfDisplayTransforms.applyDisplayTransform(poseStack, displayContext, definition.coordinateSystem());
                GltfDisplayTransforms.applyContentDisplayTransform(poseStack, definition, displayContext, false);
            }
            if (thirdPersonState != null) {
                // The third-person pose progress is applied after the display transforms but
                // before model space, so it moves the gun in display units rather than model
                // units.
                ThirdPersonGunPoseTransforms.applyAbsolute(poseStack, definition, thirdPersonState.poseProgress());
            }
            // False because this pose stack is item block space, not camera space.
            applyModelSpace(poseStack, definition, false);
            AnimationPose pose;
            JmeBonePoseSampler sampler;
            // All three must hold: a per-owner state, a known owner for the LOD timing, and a
            // display context that GunRenderPoseMode marks as using the static third-person base.
            if (thirdPersonState != null && owner != null && GunRenderPoseMode.usesStaticThirdPersonBase(displayContext)) {
                // A held gun loops its base clip at the time the owner's distance LOD holds, and is
                // sampled through the per-owner sampler that only updates when that time moves.
                String identity = GunData.identityId(stack);
                // Resolved only to learn which clip is the base; its time is replaced on the next
                // line.
                AnimationPose base = AnimationPose.resolve(target::stack, target.model(), definition, displayContext,
                        target.animations());
                pose = new AnimationPose(target.model(), base.clip(), ThirdPersonAnimationLod.sampleTime(owner, identity,
                        owner.level().getGameTime(), RuntimeBonePoseCache.frameIndex(), thirdPersonState.shooting()));
                sampler = ThirdPersonAnimationLod.sampler("gun", owner, identity, target.model(), pose);
            } else {
                // GUI-like contexts get the static display form pose; others resolve the animation
                // pose for the context.
                pose = GunRenderPoseMode.usesStaticDisplayPose(displayContext, false, stowed)
                        ? GunFormDisplayPose.create(target.model(), definition, target.animations())
                        : AnimationPose.resolve(target::stack, target.model(), definition, displayContext, target.animations());
                sampler = JmeBonePoseSampler.create(target.model(), pose, definition, target.animations());
            }
            // A fresh visibility map per call, so cached bone visibility never carries over
            // between items or frames in these views.
            GunRenderContext context = context(target, object, displayContext, pose, sampler,
                    statusCache(object, sampler), new HashMap<>(), poseStack, buffers, packedLight, packedOverlay, partialTick);
            // Ground placement works on the full context, after model space is set and before
            // anything is drawn.
            GroundWeaponPlacement.apply(context);
            // The heat owner is only passed for third person, so heat effects tie to an entity
            // only when one is holding the gun.
            draw(context, GunDisplayContext.renderPass(displayContext, stowed, false), thirdPerson ? ownerId : null, false);
            if (thirdPersonState != null) {
                // Runs after draw with the same sampler and the pose stack's current matrix, so
                // the flash is resolved where the gun was just drawn.
                ThirdPersonMuzzleFlashRenderer.render(ownerId, stack,
                        MuzzleEffectResolver.resolve(stack, definition, sampler, object.firstPersonGunContext(), poseStack.last().pose()),
                        buffers, definition);
                // Records the session's laser for this owner, keyed by ownerId like the flash.
                LaserModuleRenderer.captureThirdPerson(context.session(), ownerId);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * The held gun in first person. The pose stack starts at the camera; the frame runs through
     * {@link RenderFramePipeline}.
     */
    public void renderFirstPersonCameraSpace(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                                             int packedLight, int packedOverlay, float partialTick) {
        Target target = target(stack, false);
        // Without a local player there is nothing to hold the gun, so the frame is skipped.
        if (target == null || Minecraft.getInstance().player == null) return;
        // Keyed by the stack's identity, so each individual gun item gets its own first-person
        // object; sampleFirstPersonCamera uses the same key and so hits the same cache entry.
        GunRenderObject object = renderObject(target, FIRST_PERSON, GunData.identityId(stack));
        poseStack.pushPose();
        try {
            // The pipeline calls the frame's stages; the pose stack changes they make are undone
            // by the pop below.
            RenderFramePipeline.execute(new FirstPersonFrame(target, object, poseStack, buffers, packedLight, packedOverlay, partialTick));
        } finally {
            poseStack.popPose();
        }
    }

    /** HUD weapon icon. */
    public void renderModifyScreen(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                                   int packedLight, int packedOverlay, float partialTick) {
        // With no preset the MODIFY_SCREEN object is used, and with no camera the model stays
        // where the content display transform puts it.
        renderPreview(stack, null, poseStack, buffers, packedLight, packedOverlay, partialTick, null);
    }

    /**
     * Refit-screen preview. The screen's own render object carries its hovered module set; the
     * camera eases toward the selected slot.
     */
    public void renderModifyScreen(ItemStack stack, GunRenderObject renderObject, PoseStack poseStack,
                                   MultiBufferSource buffers, int packedLight, int packedOverlay, float partialTick,
                                   RefitPreviewCamera camera) {
        // The refit camera is adapted to the preview's context consumer; a null camera passes null
        // so no camera step runs.
        renderPreview(stack, renderObject, poseStack, buffers, packedLight, packedOverlay, partialTick,
                camera == null ? null : camera::apply);
    }

    /** Workbench result preview; the camera frames the model from the context it is handed. */
    public void renderWorkbenchScreen(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers,
                                      int packedLight, int packedOverlay, float partialTick,
                                      Consumer<GunRenderContext> camera) {
        renderPreview(stack, null, poseStack, buffers, packedLight, packedOverlay, partialTick, camera);
    }

    /**
     * Samples the gun's camera node into the camera angle handler and the weapon status, or
     * clears both when the held gun does not drive the first-person camera.
     */
    public static void sampleFirstPersonCamera(ItemStack stack, float partialTick) {
        // Outside the first-person camera type the target is left null, which takes the clearing
        // branch below.
        Target target = Minecraft.getInstance().options.getCameraType().isFirstPerson() ? target(stack, false) : null;
        GunDefinition definition = target == null ? null : target.definition();
        // A gun whose camera rig is not enabled for first person must not leave angles from an
        // earlier gun in the handler, so both are cleared.
        if (definition == null || !GunCameraRig.enabled(definition, FIRST_PERSON_CONTEXT)) {
            GunCameraAnimationHandler.INSTANCE.clear();
            GunWeaponStatus.INSTANCE.clearCameraSample();
            return;
        }
        // Same key as the first-person render, so the camera sample and the render share one
        // cached object.
        GunRenderObject object = renderObject(target, FIRST_PERSON, GunData.identityId(stack));
        // The lease is closed by try-with-resources as soon as the sample is read, returning the
        // view to the pool before the render leases again.
        try (PoseFrameView.Lease lease = acquireFirstPersonPose(target, object, partialTick)) {
            // Reads the camera node from the leased sampler through the object's first-person
            // context, scaled by the definition's camera position scale.
            GunCameraRig.CameraSample sample = GunCameraRig.sample(object.firstPersonGunContext(), lease.poseSampler(),
                    definition.firstPersonTransform(), definition.cameraSettings().cameraPositionScale());
            GunCameraAnimationHandler.INSTANCE.setRadians(sample.pitch(), sample.yaw(), sample.roll());
            // The status update also takes this frame's aim progress and the definition's position
            // cap along with the node name and local offset.
            GunWeaponStatus.INSTANCE.updateCamera(GunData.contentId(stack), sample.nodeName(), sample.localOffset(),
                    GunWeaponStatus.INSTANCE.aimingProgress(partialTick), definition.cameraSettings().cameraPositionMax());
        }
    }

    /** End-of-frame composite of the magnified scope queued during the first-person pass. */
    public static void renderScopePost() {
        MagnifiedScopePostRenderer.render();
    }

    public static void invalidateFirstPersonDynamicPose() {
        FirstPersonSightAlignment.invalidateDynamicPose();
    }

    /**
     * Drops the cached first-person pose and every render cache keyed by models, definitions or
     * module trees. This is the renderer's reload and tree-change hook, so the caches nothing else
     * clears are emptied here too.
     */
    public static void clearFirstPersonPoseFrame() {
        // Dropping the frame forces the next first-person lease to build a new one against freshly
        // loaded models.
        poseFrame = null;
        // A new pool rather than clearing the old one, so views built for the previous frame are
        // no longer reused.
        poseViews = new PoseFrameViewPool();
        PoseStructureCoordinator.clear();
        GunRenderObjectCache.clear();
        ModuleRenderPlanCache.clear();
        RootAmmoRenderer.clear();
        ModuleAmmoRenderer.clear();
        MagnifiedScopePostRenderer.clearGeometryCache();
        GunBoneVisibilityPolicy.clearModelCache();
        GroundWeaponPlacement.clear();
        // Sight calibration is cleared last with the other model-keyed caches; dynamic sight pose
        // has its own hook in invalidateFirstPersonDynamicPose.
        FirstPersonSightAlignment.clearCalibration();
    }

    public static void clearScopeStencilAttachmentsOnRenderThread() {
        // Delegates directly; as the name says, it is meant to be called on the render thread.
        ScopeStencilRenderer.clearAttachmentsOnRenderThread();
    }

    /**
     * Shared by the three previews: the modify-screen transform of the definition, the static
     * display pose, then the caller's camera on the model-space pose.
     */
    private static void renderPreview(ItemStack stack, GunRenderObject preset, PoseStack poseStack,
                                      MultiBufferSource buffers, int packedLight, int packedOverlay, float partialTick,
                                      Consumer<GunRenderContext> camera) {
        // Blocking resolve: previews wait for the model and animations instead of skipping a
        // frame.
        Target target = target(stack, true);
        if (target == null) return;
        GunDefinition definition = target.definition();
        // A preset built before a reload holds a closed model, so it is used only while it still
        // matches what the stack resolves to.
        GunRenderObject object = preset != null && preset.definition() == definition && preset.model() == target.model()
                ? preset : renderObject(target, MODIFY_SCREEN, "");
        // Pushed so that the content transform, model space and the caller's camera are undone
        // after the preview.
        poseStack.pushPose();
        try {
            // FIXED with the modify-screen flag set, so the definition's refit-screen display
            // transform is used for all three previews.
            GltfDisplayTransforms.applyContentDisplayTransform(poseStack, definition, ItemDisplayContext.FIXED, true);
            applyModelSpace(poseStack, definition, false);
            // Previews always use the static form pose, so the gun is shown at rest whatever its
            // live state.
            AnimationPose pose = GunFormDisplayPose.create(target.model(), definition, target.animations());
            JmeBonePoseSampler sampler = JmeBonePoseSampler.create(target.model(), pose, definition, target.animations());
            GunRenderContext context = context(target, object, ItemDisplayContext.FIXED, pose, sampler,
                    statusCache(object, sampler), new HashMap<>(), poseStack, buffers, packedLight, packedOverlay, partialTick);
            // The camera gets the whole context so it can frame the model from it before the size
            // is measured.
            if (camera != null) camera.accept(context);
            // Measured after the camera, like the cartridge markers the ammo renderers measure.
            RefitCartridgeSize.gun(poseStack.last().pose());
            // The pass comes from FIXED with the preview flag, no heat owner is passed, and
            // modifyScreen selects MODIFY_SCREEN_MODULES.
            draw(context, GunDisplayContext.renderPass(ItemDisplayContext.FIXED, false, true), null, true);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Gun body, cartridges and modules, opaque before transparent, for every view but the direct
     * first-person frame.
     */
    private static void draw(GunRenderContext context, GwoRenderPass pass, UUID heatOwner, boolean modifyScreen) {
        // Chooses the module support whose flag matches the view; the two instances differ only in
        // that flag.
        ModuleSupport modules = modifyScreen ? MODIFY_SCREEN_MODULES : MODULES;
        // The current pass is saved and restored in finally, so an item drawn while another pass
        // is active hands that pass back.
        GwoRenderPass previous = BufferedGltfModelRenderer.renderPass();
        BufferedGltfModelRenderer.setRenderPass(pass);
        // Heat effects are scoped to the four draws; the scope closes before the pass is restored
        // because try-with-resources closes before finally runs.
        try (WeaponHeatEffects.Scope ignored = WeaponHeatEffects.begin(context, heatOwner)) {
            // Body opaque, module opaque, body transparent, module transparent: all opaque
            // geometry is submitted before any transparent geometry.
            renderMainOpaque(context);
            ModuleRenderCoordinator.renderOpaque(context, modules);
            renderMainTransparent(context);
            ModuleRenderCoordinator.renderTransparent(context, modules);
        } finally {
            BufferedGltfModelRenderer.setRenderPass(previous);
        }
    }

    private static void renderMainOpaque(GunRenderContext context) {
        // The body's visibility uses the ammo count from renderAmmo, and dispatchMain picks the
        // buffered or CPU path through MainGun.
        GltfRenderDispatch.dispatchMain(new MainGun(context, visibility(context, context.model(), context.poseSampler(),
                GunBoneVisibilityPolicy.renderAmmo(context.stack()))));
        // Root cartridges are drawn with a per-slot predicate built from the visual ammo state the
        // renderer passes in.
        RootAmmoRenderer.render(context, visualAmmo -> cartridgeHidden(context, visualAmmo));
    }

    private static void renderMainTransparent(GunRenderContext context) {
        // Guns with no transparent nodes skip building the visibility context altogether.
        if (!context.visualState().hasTransparentNodes()) return;
        GunBoneVisibilityPolicy.VisibilityContext visibility = visibility(context, context.model(), context.poseSampler(),
                GunBoneVisibilityPolicy.renderAmmo(context.stack()));
        // The renderer is told whether an Iris shader pack is in use; bones the visibility policy
        // hides are left out.
        GunTransparentNodeRenderer.render(context, IrisCompat.isShaderPackInUse(),
                bone -> GunBoneVisibilityPolicy.hiddenBone(bone, visibility));
    }

    /**
     * Unlike the body, cartridge visibility uses the visual ammo count, so the slots shown follow
     * the visual ammo state rather than the render ammo.
     */
    private static Predicate<AmmoSlotLayout.Slot> cartridgeHidden(GunRenderContext context, VisualAmmoState visualAmmo) {
        GunBoneVisibilityPolicy.VisibilityContext visibility = visibility(context, context.model(), context.poseSampler(),
                visualAmmo.ammo());
        return slot -> GunBoneVisibilityPolicy.hiddenRootCartridgeSlot(slot, visibility, context);
    }

    /**
     * The same inputs GunModuleRenderer builds per module: animation rules apply only where a
     * sampler animates the model.
     */
    private static GunBoneVisibilityPolicy.VisibilityContext visibility(GunRenderContext context,
            GltfModelCache.BakedGltfModel model, JmeBonePoseSampler sampler, int ammo) {
        // With a null sampler the animation-visibility rules are passed as null, so bones are
        // shown or hidden by the static gun and slot rules only.
        return new GunBoneVisibilityPolicy.VisibilityContext(
                sampler == null ? null : context.definition().animationVisibility(),
                context.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(context.moduleSnapshot()),
                context.slotVisibilityState(),
                model,
                null,
                ammo,
                context.pose(),
                sampler,
                context.visibilityCache(),
                context.firstPerson(),
                ReloadMagazineVisual.resolve(context.stack(), context.firstPerson()));
    }

    /**
     * Authored model axes to render axes, then the definition's model transform into world units.
     */
    private static void applyModelSpace(PoseStack poseStack, GunDefinition definition, boolean cameraSpaceFirstPerson) {
        // The authored axes are converted first, so the definition's translation, rotation and
        // scale below are expressed in render axes.
        GunCoordinateTransforms.apply(poseStack, definition.coordinateSystem(), definition.modelForwardAxis(), cameraSpaceFirstPerson);
        float[] translation = definition.gltfTranslation();
        float[] rotation = definition.gltfRotation();
        float scale = definition.gltfScale();
        // Translate, then rotate, then scale on the stack: a vertex is scaled first, then rotated,
        // then moved, so the translation is not affected by the scale.
        poseStack.translate(translation[0], translation[1], translation[2]);
        // Rotation values are degrees converted per axis and applied as one XYZ rotation; for
        // example {0, 90, 0} gives a quarter turn about Y.
        poseStack.mulPose(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(rotation[0]),
                (float) Math.toRadians(rotation[1]),
                (float) Math.toRadians(rotation[2])));
        // Uniform scale; a scale of 0.5 halves every model dimension.
        poseStack.scale(scale, scale, scale);
    }

    /**
     * Null for anything that is not a content gun with a loaded model. In-world views never block:
     * they wait for the model and draw unanimated until the animations are ready. Previews load
     * synchronously, like the refit screen does.
     */
    private static Target target(ItemStack stack, boolean blocking) {
        // Only stacks of a ContentWeaponItem can resolve; empty or null stacks stop here.
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ContentWeaponItem)) return null;
        ResourceLocation contentId = GunData.contentId(stack);
        GunDefinition definition = contentId == null ? null : WeaponContentRegistry.get(contentId);
        // An unregistered content id gives no definition, so the stack is not drawn.
        if (definition == null) return null;
        GltfModelCache.BakedGltfModel model = blocking
                ? GltfModelCache.getGun(definition.gltfModel())
                : GltfModelCache.getGunIfReady(definition.gltfModel());
        // An empty model is treated like one not loaded yet.
        if (model == null || model.isEmpty()) return null;
        // Non-blocking views fall back to the empty animation set, so the gun is drawn unanimated
        // until its clips are ready.
        GunAnimationCache.AnimationSet animations = blocking
                ? GunAnimationSetCache.resolve(model, definition)
                : GunAnimationSetCache.resolveIfReady(model, definition).orElseGet(GunAnimationCache::empty);
        ResourceLocation texture = definition.gltfTexture() == null ? WHITE_TEXTURE : definition.gltfTexture();
        return new Target(stack, definition, model, animations, texture);
    }

    private static GunRenderObject renderObject(Target target, String armProfileKey, String itemIdentity) {
        // The cache key spans definition, module tree, model, texture, arm profile, item identity
        // and shader state, so changing any one yields a different object.
        return GunRenderObjectCache.get(target.definition(), ClientModuleTreeCache.get(target.stack()), target.model(),
                target.texture(), armProfileKey, itemIdentity,
                IrisCompat.isShaderPackInUse() ? "shader:on" : "shader:off", null);
    }

    private static GunRenderStatusCache statusCache(GunRenderObject object, JmeBonePoseSampler sampler) {
        // Wraps the sampler's flattened bone statuses with the modular model's bone index, so
        // statuses can be looked up by bone name.
        return GunRenderStatusCache.wrap(object.modularModel().boneIndex(), sampler.flattened().statuses());
    }

    private static GunRenderContext context(Target target, GunRenderObject object, ItemDisplayContext displayContext,
            AnimationPose pose, JmeBonePoseSampler sampler, GunRenderStatusCache statusCache,
            Map<String, Boolean> visibilityCache, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, int packedOverlay, float partialTick) {
        // Most context fields come straight from the render object, so a context always matches
        // the object it was built from.
        return new GunRenderContext(target.stack(), target.definition(), target.model(), displayContext, pose,
                target.animations(), sampler, target.texture(), statusCache, object, object.visualState(),
                object.slotVisibilityState(), object.firstPersonGunContext(), visibilityCache, object.moduleSnapshot(),
                object.moduleRenderPlan(), poseStack, buffers, packedLight, packedOverlay, partialTick);
    }

    /**
     * Leases this frame's first-person pose. The structure coordinator decides when the pose graph
     * is recompiled; a new pose frame is built only when its structure changes, and the pool then
     * updates the leased view with this frame's times and weights.
     */
    private static PoseFrameView.Lease acquireFirstPersonPose(Target target, GunRenderObject object, float partialTick) {
        ItemStack stack = target.stack();
        GunDefinition definition = target.definition();
        // Identity, module signature and shader state together name which first-person pose
        // structure is being built.
        String itemIdentity = GunData.identityId(stack);
        String moduleSignature = object.moduleSnapshot().signature();
        String shaderPackState = object.identity().shaderPackState();
        // The base is empty only at exactly zero rounds, as the optic reference reads the ammo state.
        RuntimeBaseSample base = new RuntimeBaseSample(definition.poseGraph().baseClip(),
                GunAnimationStateMachine.worldSeconds(partialTick), ClientAmmoPrediction.ammo(stack) == 0, partialTick);
        // Aim progress is read once and used both for the production snapshot and for the leased
        // view below.
        float aim = GunWeaponStatus.INSTANCE.aimingProgress(partialTick);
        // The coordinator is acquired per structure key, so a change of module signature or shader
        // state yields a different coordinator.
        PoseStructureCoordinator coordinator = PoseStructureCoordinator.acquire(definition, target.animations(),
                target.model(), target.texture(), itemIdentity, moduleSignature, FIRST_PERSON, shaderPackState);
        // Sprint progress and the fire mode's ordinal go into the production snapshot along with
        // aim and the base sample.
        RuntimeAnimationSnapshot snapshot = coordinator.prepareProduction(base, stack, aim,
                GunSprintingHandler.INSTANCE.progress(partialTick), GunData.mode(stack).ordinal());
        // The snapshot is stored on the runtime client so it can be read back after this call.
        RuntimeGunClient.INSTANCE.setLastPoseSnapshot(snapshot);
        // Built from the snapshot's pose graph, so a graph the coordinator recompiled yields a new
        // key and forces a new frame below.
        PoseStructuralKey structuralKey = PoseStructuralKey.from(snapshot.poseGraph(), definition, target.animations(),
                target.model(), moduleSignature, FIRST_PERSON, shaderPackState);
        ResourceLocation contentId = GunData.contentId(stack);
        int ammo = GunData.ammo(stack);
        // Any change in content, ammo, model, clips, base, structure, texture, modules, profile,
        // identity or shader state rebuilds the frame; otherwise the previous frame is kept.
        if (poseFrame == null || !poseFrame.matches(contentId, ammo, target.model(), target.animations(), base,
                structuralKey, target.texture(), object.moduleSnapshot(), FIRST_PERSON, itemIdentity, shaderPackState)) {
            poseFrame = new FirstPersonPoseFrame(contentId, ammo, target.model(), target.animations(), base, snapshot,
                    structuralKey, target.texture(),
                    AnimationPose.runtime(target.model(), target.animations(), snapshot.poseGraph(), definition, partialTick),
                    object, object.visualState(), object.slotVisibilityState(), object.firstPersonGunContext(),
                    object.moduleRenderPlan(), object.moduleSnapshot(), FIRST_PERSON, itemIdentity, shaderPackState,
                    new HashMap<>());
        }
        RuntimeTaskVariables variables = RuntimeGunClient.INSTANCE.tasks().variables();
        // Recoil heat, action progress and the task variables feed the leased view each frame,
        // even when the frame is reused.
        return poseViews.acquireDynamic(poseFrame, definition, base, snapshot, coordinator, aim,
                GunCameraSystem.recoilHeat(), variables.getInt("action_progress", 1000) / 1000.0F,
                variables.asStringMap());
    }

    private static Matrix4f graphPose(ModuleRenderInstance instance, ModuleRenderPlan plan, Function<String, Matrix4f> roots) {
        // Modules with no instance or no geometry have no graph pose and are skipped by every
        // caller.
        if (instance == null || instance.model() == null || instance.model().isEmpty()) return null;
        // The node is placed through the plan using the supplied root resolver; an unresolvable
        // node yields null.
        ModuleRenderPlan.ResolvedNodePose pose = plan.resolveNodePose(instance.unit().nodeId(), roots);
        return pose == null ? null : pose.matrix();
    }

    /**
     * What a stack resolves to; built only by target(), so the definition and model are always
     * present.
     */
    private record Target(ItemStack stack, GunDefinition definition, GltfModelCache.BakedGltfModel model,
                          GunAnimationCache.AnimationSet animations, ResourceLocation texture) {
    }

    /**
     * The gun body: the buffered bone or skin path first, the CPU triangles otherwise.
     */
    private record MainGun(GunRenderContext context, GunBoneVisibilityPolicy.VisibilityContext visibility)
            implements GltfRenderDispatch.MainDriver, RootGunCpuRenderer.Support {
        @Override
        public boolean renderBuffered() {
            // Only the first skin is passed to the buffered dispatch.
            GltfModelCache.BakedGltfModel model = context.model();
            GltfModelCache.Skin skin = model.skin(0);
            GltfRenderMaterial material = context.renderObject().material();
            // The buffered dispatch gets the bone-mesh, rigid-rendering and skin flags and picks
            // between the bone and skin callbacks.
            return GltfRenderDispatch.dispatchBuffered(
                    model.boneMeshModel() != null,
                    context.definition().animationVisibility().rigidBoneRendering(),
                    skin != null,
                    () -> RootGunGpuRenderer.renderBone(context, material, (bone, mesh) ->
                            !GunBoneVisibilityPolicy.hiddenBone(bone, visibility) && !context.visualState().transparent(bone, mesh)),
                    () -> RootGunGpuRenderer.renderSkin(context, material, skin, context.statusCache()::status, bone -> {
                        // Skin path visibility is read per bone from the status cache.
                        RuntimeBoneRenderStatus status = context.statusCache().status(bone);
                        // By Java precedence this is status == null || (visible && not hidden), so
                        // a bone with no status is drawn.
                        return status == null || status.visible() && !GunBoneVisibilityPolicy.hiddenBone(status.boneName(), visibility);
                    }));
        }

        /**
         * A model that exists only as a jME runtime has no triangles the CPU path could draw.
         */
        @Override
        public boolean strictRuntimeOnly() {
            // A runtime-backed sampler over a model with no node meshes leaves nothing for the CPU
            // path.
            return context.poseSampler().runtimeBacked() && context.model().nodeMeshes().isEmpty();
        }

        @Override
        public void renderCpuFallback() {
            // Passes itself as the Support, so the CPU renderer reaches skins and animation paths
            // through the methods below.
            RootGunCpuRenderer.render(context, this);
        }

        @Override
        public GltfModelCache.Skin skin(GltfModelCache.BakedGltfModel model, GltfModelCache.NodeMesh node) {
            // Each node mesh names its own skin by index.
            return model.skin(node.skinIndex());
        }

        @Override
        public void renderSkinned(GunRenderContext renderContext, GltfModelCache.NodeMesh node, GltfModelCache.Skin skin,
                                  RenderType renderType) {
            // Skinned CPU triangles use the same ammo and reload-magazine values as the visibility
            // context this MainGun was built with.
            GunCpuSkinRenderer.renderSkinnedTriangles(renderContext.moduleSnapshot(), visibility.ammo(), node,
                    renderContext.model(), renderContext.definition(), skin, renderContext.pose(),
                    renderContext.poseSampler(), renderContext.displayContext(), renderContext.visibilityCache(),
                    renderContext.poseStack(), renderContext.buffers(), renderContext.packedLight(),
                    renderContext.packedOverlay(), renderType, visibility.reloadMagazine());
        }

        @Override
        public boolean hasAnimatedPath(GltfModelCache.BakedGltfModel model, AnimationPose animation,
                                       GltfModelCache.NodeMesh node) {
            // True as soon as any node on the path is animated; an empty path returns false and
            // the node stays at bind.
            for (String name : node.animationPath()) {
                if (animation.animatesBone(name)) return true;
            }
            return false;
        }

        /**
         * Node triangles are stored at their bind position, so the node moves by its animated
         * global relative to its bind global.
         */
        @Override
        public void applyAnimationPath(PoseStack poseStack, GltfModelCache.BakedGltfModel model, AnimationPose animation,
                                       GltfModelCache.NodeMesh node) {
            // Applies animated global times inverse bind global; for an unanimated node these are
            // equal and the product is identity, so it stays where stored.
            poseStack.mulPose(new Matrix4f(animation.global(node.nodeName()))
                    .mul(animation.bindGlobal(node.nodeName()).invert()));
        }
    }

    /**
     * Draws module nodes for both coordinators: the module tree passes of every view, and the
     * specials of the direct first-person frame.
     */
    private record ModuleSupport(boolean modifyScreen)
            implements ModuleRenderCoordinator.Support, FirstPersonRenderCoordinator.Support {
        @Override
        public Function<String, Matrix4f> rootResolver(GunRenderContext context) {
            // Root placement is resolved per context with this support's refit-screen flag.
            return ModulePoseResolver.moduleRootRenderResolver(context, modifyScreen);
        }

        @Override
        public Function<String, Matrix4f> moduleRootResolver(GunRenderContext context) {
            // The direct frame's coordinator uses the same resolver as the tree passes, so module
            // roots agree across both paths.
            return rootResolver(context);
        }

        @Override
        public void renderOpaqueNode(ModuleRenderNode node, ModuleRenderPlan plan, GunRenderContext context,
                                     Function<String, Matrix4f> rootResolver) {
            ModuleRenderInstance instance = node.instance();
            // Modules the plan cannot place are skipped in the opaque pass.
            Matrix4f graphPose = graphPose(instance, plan, rootResolver);
            if (graphPose == null) return;
            // The module's own bone pose is resolved at its graph pose, then used by both the body
            // and cartridge draws.
            ModuleBonePose bonePose = ModulePoseResolver.moduleAnimationPose(instance.unit(), instance.module(),
                    instance.model(), graphPose, context, modifyScreen);
            GunModuleRenderer.renderModuleOpaqueAtGraphPose(instance, instance.model(), instance.texture(),
                    instance.material(), instance.visualState(), context, graphPose, bonePose, modifyScreen);
            // Cartridges are drawn with the same graph and bone pose as the module, right after
            // its opaque body.
            GunModuleRenderer.renderModuleCartridges(instance, instance.model(), context, graphPose, bonePose);
        }

        @Override
        public void renderTransparentNode(ModuleRenderNode node, ModuleRenderPlan plan, GunRenderContext context,
                                          Function<String, Matrix4f> rootResolver) {
            ModuleRenderInstance instance = node.instance();
            // The transparent pass resolves the graph pose again rather than reusing the opaque
            // pass's result.
            Matrix4f graphPose = graphPose(instance, plan, rootResolver);
            if (graphPose == null) return;
            GunModuleRenderer.renderModuleTransparentAtGraphPose(instance, instance.model(), instance.visualState(),
                    context, graphPose, modifyScreen);
        }

        /**
         * Both the magnified scope and the rangefinder screen exist only in first person.
         */
        @Override
        public void renderMagnifiedScopeNode(ModuleRenderNode node, ModuleRenderPlan plan, GunRenderContext context,
                                             Function<String, Matrix4f> rootResolver) {
            ModuleRenderInstance instance = node.instance();
            // Outside first person the graph pose is forced to null, so nothing below runs.
            Matrix4f graphPose = context.firstPerson() ? graphPose(instance, plan, rootResolver) : null;
            if (graphPose == null) return;
            context.poseStack().pushPose();
            try {
                // Both optical renderers draw relative to the module's graph pose, which the pop
                // below removes.
                context.poseStack().mulPose(graphPose);
                GunOpticalRenderer.renderMagnifiedScope(instance.unit(), instance.module(), instance.model(),
                        instance.visualState(), context);
                RangefinderScreenRenderer.render(instance.module(), instance.model(), context);
            } finally {
                context.poseStack().popPose();
            }
        }

        /**
         * The stencil silhouette of the active magnified sight, once it blends in as
         * GunOpticalRenderer.renderMagnifiedScope does; null otherwise.
         */
        @Override
        public ScopeStencilRenderer.Target resolveScopeStencilTarget(GunRenderContext context, FirstPersonFrameData frame) {
            ModuleRenderPlan plan = context.moduleRenderPlan();
            // Roots are resolved once for the whole loop.
            Function<String, Matrix4f> roots = rootResolver(context);
            // Uses the rendered aim progress at this partial tick, so the stencil follows the aim
            // visible on screen.
            float progress = GunCameraSystem.renderedAimProgress(context.partialTick());
            for (ModuleRenderInstance instance : plan.instances()) {
                GunDefinition.ModuleDefinition module = instance.module();
                // Skipped: instances with no module, inactive sight modules, and sights that
                // project their reticle instead of using a stencil.
                if (module == null || !ModuleVisibilityPolicy.activeSightModule(instance.unit(), module)
                        || ModuleOpticalPolicy.projectedReticle(module, context)) {
                    continue;
                }
                // The stencil node name comes from the optical state, defaulting to scope_stencil.
                String stencilNode = ModuleOpticalPolicy.opticalState(module, "scope_stencil_node", context, "scope_stencil");
                // The blend range defaults to 0.55 to 0.92 of aim progress when the module sets no
                // values.
                float blend = MagnifiedScopeOptics.adsBlend(progress,
                        ModuleOpticalPolicy.opticalFloatState(module, "scope_ads_blend_start", context, 0.55F),
                        ModuleOpticalPolicy.opticalFloatState(module, "scope_ads_blend_end", context, 0.92F));
                Matrix4f graphPose = graphPose(instance, plan, roots);
                // A blank node, a blend at or below 0.001, or an unplaced module gives no stencil
                // for this instance.
                if (stencilNode.isBlank() || blend <= 0.001F || graphPose == null) continue;
                // Vertices are projected with the current pose times the module graph pose and the
                // active projection matrix.
                float[] projected = ScopeStencilRenderer.projectVertices(instance.model(), stencilNode,
                        new Matrix4f(context.poseStack().last().pose()).mul(graphPose), RenderSystem.getProjectionMatrix());
                // The first sight whose silhouette touches the viewport is used; later instances
                // are not checked.
                if (ScopeStencilRenderer.intersectsViewport(projected)) {
                    return new ScopeStencilRenderer.Target(projected, HybridSightState.isHybrid(module));
                }
            }
            return null;
        }

        /**
         * Avatar heads are compiled into the scene as specials. Deformable meshes and name plates
         * are left out of it, so they are drawn after a barrier at each module's root.
         */
        @Override
        public void renderModuleSpecials(GunRenderSession session, FirstPersonFrameData frame,
                                         GwoFirstPersonDirectRenderer.DirectFrameScope direct) {
            // The avatar specials use the plan kept on the render object, indexed by the compiled
            // scene's model index.
            DirectFramePlan plan = session.renderContext().renderObject().directFramePlan();
            for (CompiledWeaponScene.ModelDescriptor model : frame.scene().models()) {
                DirectFramePlan.ModelPlan modelPlan = plan.model(model.index());
                if (modelPlan != null && modelPlan.playerAvatar() && modelPlan.instance() != null) {
                    // The avatar's material is the cached skin texture of its module, without
                    // reflective maps.
                    direct.renderSpecial(CompiledWeaponScene.SpecialKind.PLAYER_AVATAR, model.index(),
                            GltfRenderMaterial.of(PlayerAvatarSkinCache.texture(modelPlan.instance().module())).withoutReflectiveMaps());
                }
            }
            // The barrier separates the compiled specials from the deformable meshes and name
            // plates drawn below.
            direct.barrier();
            // Only modules the frame placed reach the action, so unplaced avatars get no name
            // plate.
            forEachModule(session.renderContext(), frame, (modelPlan, bonePose) -> {
                DeformableModuleRenderer.render(modelPlan.instance(), session.renderContext(), bonePose, false);
                if (modelPlan.playerAvatar()) {
                    PlayerAvatarRenderer.renderName(modelPlan.instance().module(), modelPlan.instance().model(),
                            session.renderContext(), bonePose);
                }
            });
        }

        @Override
        public void renderWeightedModuleTransparents(GunRenderSession session, FirstPersonFrameData frame,
                                                     GwoFirstPersonDirectRenderer.DirectFrameScope direct) {
            // Weighted transparents of each placed module are drawn at the bone pose the frame
            // resolved, with the pose stack at the module root.
            forEachModule(session.renderContext(), frame, (modelPlan, bonePose) -> {
                ModuleRenderInstance instance = modelPlan.instance();
                GunModuleRenderer.renderModuleTransparentNodes(instance.unit(), instance.module(), instance.model(),
                        instance.visualState(), session.renderContext(), bonePose, false, true);
            });
        }

        /**
         * Runs the action for each placed module of the frame with the pose stack at the module's
         * root and the bone pose the frame resolved for it.
         */
        private static void forEachModule(GunRenderContext context, FirstPersonFrameData frame,
                                          BiConsumer<DirectFramePlan.ModelPlan, ModuleBonePose> action) {
            DirectFramePlan plan = context.renderObject().directFramePlan();
            for (CompiledWeaponScene.ModelDescriptor model : frame.scene().models()) {
                DirectFramePlan.ModelPlan modelPlan = plan.model(model.index());
                // Skipped when the plan has no entry or instance for the model or its pose was
                // never resolved.
                if (modelPlan == null || modelPlan.instance() == null || !frame.modulePoseResolved(model.index())) continue;
                // Pose data of any other type gives a null bone pose rather than a cast failure.
                ModuleBonePose bonePose = frame.modulePoseData(model.index()) instanceof ModuleBonePose pose ? pose : null;
                context.poseStack().pushPose();
                try {
                    // Each module's root matrix is pushed and popped, so one action's transforms
                    // never reach the next module.
                    context.poseStack().mulPose(frame.modelRootMatrix(model.index()));
                    action.accept(modelPlan, bonePose);
                } finally {
                    context.poseStack().popPose();
                }
            }
        }
    }

    /**
     * One first-person frame. It also supplies the session's first-person callbacks, drawn at the
     * gun pose the frame settles in updateCamera. The direct renderer draws the frame when it can;
     * if it never reached its effects stage, the collected commands draw it instead.
     */
    private static final class FirstPersonFrame implements RenderFramePipeline.Tasks, FirstPersonRenderContext {
        private final Target target;
        private final GunRenderObject object;
        /**
         * Pulled from the object once, so every stage of this frame talks to the same graph and
         * command queue.
         */
        private final FirstPersonGunRenderContext graphContext;
        private final FirstPersonRenderGraph graph;
        private final PoseStack poseStack;
        private final MultiBufferSource buffers;
        private final int packedLight;
        private final int packedOverlay;
        private final float partialTick;
        /**
         * Gun pose in camera space, set at the end of updateCamera and read by the FX, laser and
         * direct frame.
         */
        private final Matrix4f gunPose = new Matrix4f();
        /**
         * Pass active before this frame, restored in endFrame.
         */
        private GwoRenderPass previousPass;
        private PoseFrameView.Lease lease;
        private GunRenderContext context;
        private GunRenderSession session;
        private WeaponHeatEffects.Scope heat;
        private EmissionSweep.Scope sweep;
        /**
         * Set in collectRenderCommands, only when the definition wants arms and the graph recorded
         * them.
         */
        private boolean armsRecorded;
        private FirstPersonFrameData directFrame;
        /**
         * Set only by renderFirstPersonFx; a frame object is built per render, so this and
         * directDrawn start false each frame.
         */
        private boolean fxRendered;
        /**
         * True only when the direct path drew and reached its FX; while false, the command queue
         * draws each pass.
         */
        private boolean directDrawn;

        private FirstPersonFrame(Target target, GunRenderObject object, PoseStack poseStack, MultiBufferSource buffers,
                                 int packedLight, int packedOverlay, float partialTick) {
            this.target = target;
            this.object = object;
            this.graphContext = object.firstPersonGunContext();
            this.graph = graphContext.renderGraph();
            this.poseStack = poseStack;
            this.buffers = buffers;
            this.packedLight = packedLight;
            this.packedOverlay = packedOverlay;
            this.partialTick = partialTick;
        }

        @Override
        public void beginFrame() {
            // The pass is swapped before any drawing, so every draw in this frame runs as first
            // person.
            previousPass = BufferedGltfModelRenderer.renderPass();
            BufferedGltfModelRenderer.setRenderPass(GwoRenderPass.FIRST_PERSON);
            // Opens the queue for this frame's commands; endFrame closes it.
            graphContext.commandQueue().beginFrame();
        }

        @Override
        public void updateAnimation() {
            // Leased in the first stage after beginFrame, so the later stages all see the same
            // pose and status cache.
            lease = acquireFirstPersonPose(target, object, partialTick);
            // Bone visibility depends on the animation, so the frame's cache starts empty.
            Map<String, Boolean> visibilityCache = lease.owner().visibilityCache();
            // Cleared in place: the map belongs to the lease owner and is reused across frames.
            visibilityCache.clear();
            context = context(target, object, FIRST_PERSON_CONTEXT, lease.pose(), lease.poseSampler(),
                    lease.statusCache(), visibilityCache, poseStack, buffers, packedLight, packedOverlay, partialTick);
            // The session gets this frame as its first-person context, along with the lease.
            session = context.session(this, lease);
            // Heat and emission sweep scopes stay open until endFrame, so they cover all three
            // draw passes.
            heat = WeaponHeatEffects.begin(context, WeaponHeatEffects.localOwner());
            sweep = EmissionSweep.begin(context);
        }

        /**
         * Camera space to the gun's model space: sway and bob, the first-person display
         * transform, the camera anchor or the sight alignment that replaces it, canted aim and
         * the model recoil.
         */
        @Override
        public void updateCamera() {
            GunDefinition definition = target.definition();
            GunDefinition.DisplayTransform display = definition.firstPersonTransform();
            LocalPlayer player = Minecraft.getInstance().player;
            boolean aiming = GunWeaponStatus.INSTANCE.isAiming();
            // The pre offsets come before bobbing and the content display transform, so they act
            // in camera units.
            GlobalGunAnimationHandler.INSTANCE.applyPre(poseStack, partialTick, player, aiming);
            GunCameraSystem.applyBobbingView(poseStack, definition);
            GltfDisplayTransforms.applyContentDisplayTransform(poseStack, definition, FIRST_PERSON_CONTEXT, false);
            // The post offsets are authored in view units; the display scale they now sit under is
            // compensated.
            float displayScale = display == null || display.scale() == 0.0F ? 1.0F : display.scale();
            GlobalGunAnimationHandler.INSTANCE.applyPost(poseStack, partialTick, player, aiming, definition, 1.0F / displayScale);
            applyModelSpace(poseStack, definition, true);
            // The reticle anchor replaces the camera anchor: the camera anchor is applied only
            // when the reticle anchor reports it did not apply.
            if (GunCameraRig.enabled(definition, FIRST_PERSON_CONTEXT)
                    && !FirstPersonSightAlignment.applyReticleAnchor(poseStack, context, display, context.poseSampler())) {
                GunCameraRig.applyCameraAnchor(poseStack, graphContext, context.poseSampler(), display);
            }
            // Canted aim pivots about the point the sight alignment gives, and only while optic
            // aiming.
            CantedAimViewTransform.apply(poseStack, definition, partialTick, GunWeaponStatus.INSTANCE.isOpticAiming(),
                    FirstPersonSightAlignment.cantedAimPivot(context));
            GunCameraSystem.applyModelRecoil(poseStack, definition);
            // Copied rather than referenced, so later pushes on the stack cannot change the saved
            // gun pose.
            gunPose.set(poseStack.last().pose());
        }

        @Override
        public void updateFxMarkers() {
            // FX markers and the projected reticle are captured after the gun pose is settled and
            // before commands are collected.
            graph.captureFirstPersonFx(session);
            GunOpticalRenderer.captureActiveProjectedReticle(session);
        }

        @Override
        public void collectRenderCommands() {
            armsRecorded = target.definition().firstPersonArms() && graph.recordFirstPerson(session);
            // Each command replays one draw against this frame's context and session; the
            // collector decides which queue pass each goes to and whether the arms commands are
            // included.
            FirstPersonRenderCommandCollector.collect(graphContext.commandQueue(), graphContext, lease, armsRecorded,
                    graph.armsRenderNode().hasTransparentPass(),
                    ignored -> renderMainOpaque(context),
                    ignored -> ModuleRenderCoordinator.renderOpaque(context, MODULES),
                    ignored -> graph.renderOpaque(session),
                    ignored -> graph.armsRenderNode().renderTransparent(session),
                    ignored -> renderMainTransparent(context),
                    ignored -> ModuleRenderCoordinator.renderTransparent(context, MODULES),
                    ignored -> renderFirstPersonFx());
            // Built after the commands, so it can use armsRecorded and the same gun pose.
            directFrame = directFrame();
        }

        @Override
        public void renderOpaque() {
            if (directFrame != null) {
                // The coordinator may call renderFirstPersonFx; only when it does is the direct
                // draw counted as complete.
                FirstPersonRenderCoordinator.render(session, directFrame, MODULES);
                directDrawn = fxRendered;
            }
            // Runs when the direct frame is missing or did not reach its FX, so the queued opaque
            // commands draw the gun instead.
            if (!directDrawn) graphContext.commandQueue().execute(RenderCommandPass.OPAQUE);
        }

        @Override
        public void renderTransparent() {
            if (!directDrawn) graphContext.commandQueue().execute(RenderCommandPass.TRANSPARENT);
        }

        @Override
        public void renderFx() {
            if (!directDrawn) graphContext.commandQueue().execute(RenderCommandPass.FX);
        }

        @Override
        public void endFrame() {
            // Closed in reverse of opening: queue, sweep, heat, lease, then the pass; null checks
            // cover stages that never ran.
            graphContext.commandQueue().endFrame();
            if (sweep != null) sweep.close();
            if (heat != null) heat.close();
            if (lease != null) lease.close();
            BufferedGltfModelRenderer.setRenderPass(previousPass);
        }

        @Override
        public void renderFirstPersonFx() {
            // This flag is how renderOpaque learns that the direct path got through its effects
            // stage.
            fxRendered = true;
            // Drawn at the gun pose saved in updateCamera, not at the pose stack's current top.
            graph.renderFirstPersonFx(session, gunPose);
        }

        @Override
        public void renderFirstPersonLaser() {
            LaserModuleRenderer.renderFirstPerson(session);
        }

        @Override
        public void renderFirstPersonScopeLaser() {
            // The scope overlay uses the saved gun pose, like the FX.
            LaserModuleRenderer.renderFirstPersonScopeOverlay(session, gunPose);
        }

        /**
         * Fills the scene's frame data: the gun pose as the weapon root, each model's root and
         * bone palette with visibility, cartridges and the recorded arms. Null when the direct
         * renderer cannot take this scene or frame.
         */
        private FirstPersonFrameData directFrame() {
            CompiledWeaponScene scene = object.compiledWeaponScene();
            // Checked against the scene first, then again against the filled frame at the end.
            if (!GwoFirstPersonDirectRenderer.available(scene)) return null;
            FirstPersonFrameData frame = scene.frameData();
            DirectFramePlan plan = object.directFramePlan();
            VisualAmmoState visualAmmo = VisualAmmoState.resolve(target.stack());
            int renderAmmo = GunBoneVisibilityPolicy.renderAmmo(target.stack());
            // Module roots for the direct frame come from the in-world support.
            Function<String, Matrix4f> roots = MODULES.rootResolver(context);
            // Begins with the gun pose as root, the sampler's pose generation, the light, visual
            // ammo, occupied slots and aim.
            frame.begin(gunPose, context.poseSampler().poseGeneration(), packedLight, visualAmmo, plan.occupiedSlots(),
                    GunWeaponStatus.INSTANCE.aimingProgress(partialTick));
            for (CompiledWeaponScene.ModelDescriptor model : scene.models()) {
                // The receiver is the gun body; its bones come from the main status cache rather
                // than a module pose.
                if (model.source() == CompiledWeaponScene.SourceKind.RECEIVER) {
                    GunBoneVisibilityPolicy.VisibilityContext visibility = visibility(context, context.model(),
                            context.poseSampler(), renderAmmo);
                    // A null root, so the receiver sits at the gun pose set in begin().
                    frame.setModelRoot(model.index(), null);
                    for (int i = 0; i < model.boneCount(); i++) {
                        CompiledWeaponScene.BoneSlot slot = scene.boneSlots()[model.boneBase() + i];
                        RuntimeBoneRenderStatus status = context.statusCache().status(slot.localIndex());
                        // A bone is shown only if it has a status, that status is visible and the
                        // policy does not hide its name; its global is null otherwise.
                        frame.setBone(slot.index(), status == null ? null : status.global(), status != null
                                && status.visible() && !GunBoneVisibilityPolicy.hiddenBone(slot.name(), visibility));
                    }
                    // Receiver cartridges are collected with the same visual-ammo predicate the
                    // other paths use.
                    RootAmmoRenderer.collectDirect(frame, model.index(), context, visualAmmo, cartridgeHidden(context, visualAmmo));
                    continue;
                }
                DirectFramePlan.ModelPlan modelPlan = plan.model(model.index());
                ModuleRenderInstance instance = modelPlan == null ? null : modelPlan.instance();
                // Module models are placed through the render plan with the same root resolver as
                // the tree passes.
                Matrix4f graphPose = graphPose(instance, context.moduleRenderPlan(), roots);
                ModuleBonePose bonePose = graphPose == null ? null : ModulePoseResolver.moduleAnimationPose(
                        instance.unit(), instance.module(), instance.model(), graphPose, context, false);
                frame.setModelRoot(model.index(), graphPose);
                // Only placed modules are marked resolved, so the specials skip the rest.
                if (graphPose != null) frame.setModulePoseData(model.index(), bonePose);
                // No visibility context is built for an unplaced module, since all its bones stay
                // hidden anyway.
                GunBoneVisibilityPolicy.VisibilityContext visibility = graphPose == null ? null : visibility(context,
                        instance.model(), bonePose == null ? null : bonePose.sampler(), renderAmmo);
                for (int i = 0; i < model.boneCount(); i++) {
                    CompiledWeaponScene.BoneSlot slot = scene.boneSlots()[model.boneBase() + i];
                    // A module the plan cannot place keeps its slots hidden.
                    frame.setBone(slot.index(), graphPose == null ? null
                            : ModulePoseResolver.moduleBoneGlobal(instance.model(), bonePose, slot.name()),
                            graphPose != null && GunModuleRenderer.moduleBoneVisible(instance.unit(), instance.module(),
                                    instance.visualState(), context, slot.name(), visibility, false));
                }
                if (graphPose != null) {
                    // Cartridges are collected only for placed modules.
                    GunModuleRenderer.collectDirectModuleCartridges(frame, model.index(), modelPlan, instance.model(),
                            context, graphPose, bonePose, visualAmmo, plan.occupiedSlots());
                }
            }
            // Visibility is finished once every model has its bones set, before the arms are
            // added.
            frame.finishVisibility();
            frame.setArms(armsRecorded ? graph.armsRenderNode().state() : null, IrisCompat.isShaderPackInUse());
            // The filled frame may still be refused, in which case the queued commands draw this
            // frame.
            return GwoFirstPersonDirectRenderer.available(frame) ? frame : null;
        }
    }
}
