/*
 * Draws a modular gun's attached modules and collects their cartridge meshes, for both normal
 * rendering and the direct first-person frame. For opaque geometry each module goes down one path:
 * a GPU buffered renderer, a CPU bone-segment fallback, or a per-node CPU triangle path for models
 * without a bone mesh model. Every path builds a GunBoneVisibilityPolicy.VisibilityContext from
 * the shared GunRenderContext and hands its renderer a filter that ends in moduleBoneVisible, so
 * the module hide and show rules are decided in one place. Opaque and transparent passes are
 * separate entry points. Each one pushes the module's graph pose onto the context's PoseStack and
 * pops it again before returning.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.render.ammo.ModuleAmmoRenderer;
import com.selrinia.gwo.client.render.charm.PlayerAvatarRenderer;
import com.selrinia.gwo.client.render.charm.PlayerAvatarSurfaceResolver;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleVisibilityPolicy;
import com.selrinia.gwo.client.render.context.ModuleVisualState;
import com.selrinia.gwo.client.render.direct.DirectFramePlan;
import com.selrinia.gwo.client.render.direct.FirstPersonFrameData;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfCpuTriangleRenderer;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.render.gpu.ModuleCpuRenderer;
import com.selrinia.gwo.client.render.gpu.ModuleGpuRenderer;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.VisualAmmoState;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Holds only static helpers. The only shared state is the GunRenderContext passed into each call,
 * whose PoseStack is changed and then restored within a single call.
 */
final class GunModuleRenderer {

    /**
     * No instances are made; every member is static.
     */
    private GunModuleRenderer() {}

    /**
     * Draws a module's opaque geometry at graphPose. Deformable meshes are drawn first. The rest
     * is drawn by the first path that applies: the GPU buffered renderer, the CPU bone-segment
     * fallback when the model has a bone mesh model, or triangles per node otherwise. Player
     * avatar surfaces are added only on the two bone-mesh paths.
     */
    static void renderModuleOpaqueAtGraphPose(
            ModuleRenderInstance instance,
            GltfModelCache.BakedGltfModel moduleModel,
            ResourceLocation texture,
            GltfRenderMaterial material,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            Matrix4f graphPose,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender
    ) {
        // The graph pose is applied to the shared stack, so every early return below pops it
        // first, leaving the caller's transform as it found it.
        PoseStack poseStack = renderContext.poseStack();
        poseStack.pushPose();
        poseStack.mulPose(graphPose);
        ModuleTree.Unit unit = instance.unit();
        GunDefinition.ModuleDefinition module = instance.module();
        // Runs before the static paths. Their filters drop the meshes listed by
        // DeformableModuleRenderer.meshes, so deformable meshes are not drawn twice.
        DeformableModuleRenderer.render(instance, renderContext, moduleBonePose, modifyScreenRender);
        // Returns false at once when the model has no bone mesh model, so such a model falls
        // through both branches to the per-node loop.
        if (tryRenderStaticBufferedModule(unit, module, moduleModel, material, visualState, renderContext, moduleBonePose, modifyScreenRender)) {
            renderPlayerAvatarSurfaces(unit, module, moduleModel, visualState, renderContext, moduleBonePose, modifyScreenRender);
            poseStack.popPose();
            return;
        }
        if (moduleModel.boneMeshModel() != null) {
            // The boolean result is ignored here. Once a model has a bone mesh model, the per-node
            // loop below is never reached.
            renderModuleBoneSegmentsFallback(unit, module, moduleModel, texture, visualState, renderContext, moduleBonePose, modifyScreenRender);
            renderPlayerAvatarSurfaces(unit, module, moduleModel, visualState, renderContext, moduleBonePose, modifyScreenRender);
            poseStack.popPose();
            return;
        }
        // Models without bone meshes are drawn node by node on the CPU.
        for (GltfModelCache.NodeMesh nodeMesh : moduleModel.nodeMeshes()) {
            // A node is skipped when it is hidden in the modify screen or is the magazine held in
            // hand. It is also skipped when it is listed as transparent or as a sight overlay; for
            // these tests the node name is passed as both the bone name and the mesh name. Finally
            // it is skipped when it maps to a player avatar surface, since this path never draws
            // avatar surfaces.
            if (ModuleVisibilityPolicy.hideInModifyScreen(modifyScreenRender, module, nodeMesh.nodeName(), moduleModel)
                    || ModuleVisibilityPolicy.hideMagazineInHand(module, renderContext, nodeMesh.nodeName(), moduleModel)
                    || visualState != null && (
                    visualState.transparent(nodeMesh.nodeName(), nodeMesh.nodeName())
                            || visualState.sightOverlayMeshBone(nodeMesh.nodeName(), moduleModel)
            )
                    || PlayerAvatarSurfaceResolver.surface(module, nodeMesh.nodeName(), nodeMesh.nodeName()) != PlayerAvatarSurfaceResolver.Surface.NONE) {
                continue;
            }
            // Each remaining node's triangles are emitted with the single module texture under the
            // current pose, using the context's packed light and overlay values.
            GltfCpuTriangleRenderer.render(
                    nodeMesh.triangles(),
                    texture,
                    poseStack,
                    renderContext.buffers(),
                    renderContext.packedLight(),
                    renderContext.packedOverlay()
            );
        }
        poseStack.popPose();
    }

    /**
     * Draws the module's cartridge meshes through ModuleAmmoRenderer. That renderer supplies a
     * visual ammo state to the callback and gets back a predicate that says which slot nodes to
     * hide.
     */
    static void renderModuleCartridges(
            ModuleRenderInstance instance,
            GltfModelCache.BakedGltfModel moduleModel,
            GunRenderContext renderContext,
            Matrix4f graphPose,
            ModuleBonePose moduleBonePose
    ) {
        ModuleAmmoRenderer.render(
                instance,
                moduleModel,
                renderContext,
                graphPose,
                moduleBonePose,
                visualAmmo -> {
                    // The context is rebuilt on each callback because it carries that ammo value.
                    // Animation visibility and the bone sampler are passed only when a bone pose
                    // exists, and first person follows the display context.
                    GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                            moduleBonePose == null ? null : renderContext.definition().animationVisibility(),
                            renderContext.definition().gunBoneVisibility(),
                            GunBoneVisibilityPolicy.occupiedSlots(renderContext.moduleSnapshot()),
                            renderContext.slotVisibilityState(),
                            moduleModel,
                            null,
                            visualAmmo.ammo(),
                            renderContext.pose(),
                            moduleBonePose == null ? null : moduleBonePose.sampler(),
                            renderContext.visibilityCache(),
                            GunDisplayContext.isFirstPerson(renderContext.displayContext()),
                            ReloadMagazineVisual.resolve(renderContext.stack(), renderContext.firstPerson())
                    );
                    // Returns true, meaning the slot is hidden, when the slot is the magazine held
                    // in hand or its bone is one that hides when there is no ammo.
                    return slot -> ModuleVisibilityPolicy.hideMagazineInHand(
                            instance.module(),
                            renderContext,
                            slot.nodeName(),
                            moduleModel
                    ) || GunBoneVisibilityPolicy.hiddenBoneWithoutAmmo(slot.nodeName(), visibility);
                }
        );
    }

    /**
     * Works like renderModuleCartridges, but gathers the cartridge draws into a
     * FirstPersonFrameData for the direct first-person path. The caller supplies the occupied
     * slots instead of having them derived from the module snapshot.
     */
    static void collectDirectModuleCartridges(
            FirstPersonFrameData frame,
            int modelIndex,
            DirectFramePlan.ModelPlan modelPlan,
            GltfModelCache.BakedGltfModel moduleModel,
            GunRenderContext renderContext,
            Matrix4f graphPose,
            ModuleBonePose moduleBonePose,
            VisualAmmoState visualAmmo,
            Set<String> occupiedSlots
    ) {
        ModuleAmmoRenderer.collectDirect(
                frame,
                modelIndex,
                modelPlan,
                moduleModel,
                renderContext,
                graphPose,
                moduleBonePose,
                visualAmmo,
                resolvedAmmo -> {
                    // First person is fixed to true because this path only serves the first-person
                    // frame.
                    GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                            moduleBonePose == null ? null : renderContext.definition().animationVisibility(),
                            renderContext.definition().gunBoneVisibility(),
                            occupiedSlots,
                            renderContext.slotVisibilityState(),
                            moduleModel,
                            null,
                            resolvedAmmo.ammo(),
                            renderContext.pose(),
                            moduleBonePose == null ? null : moduleBonePose.sampler(),
                            renderContext.visibilityCache(),
                            true,
                            ReloadMagazineVisual.resolve(renderContext.stack(), renderContext.firstPerson())
                    );
                    // The module is read from the model plan's instance, because no
                    // ModuleRenderInstance is passed to this method.
                    return slot -> ModuleVisibilityPolicy.hideMagazineInHand(
                            modelPlan.instance().module(),
                            renderContext,
                            slot.nodeName(),
                            moduleModel
                    ) || GunBoneVisibilityPolicy.hiddenBoneWithoutAmmo(slot.nodeName(), visibility);
                }
        );
    }

    /**
     * CPU fallback for bone-mesh models when the GPU path declines. Returns false without drawing
     * when there is no bone mesh model; otherwise returns whatever ModuleCpuRenderer.renderOpaque
     * returns.
     */
    static boolean renderModuleBoneSegmentsFallback(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            ResourceLocation texture,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender
    ) {
        if (model == null || model.boneMeshModel() == null) {
            return false;
        }
        // Ammo is read from the held stack through renderAmmo, not from a per-cartridge state.
        GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                moduleBonePose == null ? null : renderContext.definition().animationVisibility(),
                renderContext.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(renderContext.moduleSnapshot()),
                renderContext.slotVisibilityState(),
                model,
                null,
                GunBoneVisibilityPolicy.renderAmmo(renderContext.stack()),
                renderContext.pose(),
                moduleBonePose == null ? null : moduleBonePose.sampler(),
                renderContext.visibilityCache(),
                GunDisplayContext.isFirstPerson(renderContext.displayContext()),
                ReloadMagazineVisual.resolve(renderContext.stack(), renderContext.firstPerson())
        );
        // The filter keeps a segment only when its mesh is not deformable and its bone passes
        // moduleBoneVisible. Unlike the GPU filter, this filter does not itself test for avatar
        // surfaces, transparency or sight overlays.
        return ModuleCpuRenderer.renderOpaque(
                module,
                model,
                texture,
                visualState,
                renderContext,
                moduleBonePose,
                (boneName, meshName) -> !DeformableModuleRenderer.meshes(model).contains(meshName)
                        && moduleBoneVisible(unit, module, visualState, renderContext, boneName, visibility, modifyScreenRender)
        );
    }

    /**
     * Draws the bones mapped to player avatar surfaces through PlayerAvatarRenderer.
     */
    static void renderPlayerAvatarSurfaces(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender
    ) {
        // Draws nothing when the module or model is null, when the model lacks a bone mesh model,
        // or when avatar surfaces are disabled for the module. This is why the per-node path never
        // shows avatar surfaces.
        if (module == null
                || model == null
                || model.boneMeshModel() == null
                || !PlayerAvatarSurfaceResolver.enabled(module)) {
            return;
        }
        GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                moduleBonePose == null ? null : renderContext.definition().animationVisibility(),
                renderContext.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(renderContext.moduleSnapshot()),
                renderContext.slotVisibilityState(),
                model,
                null,
                GunBoneVisibilityPolicy.renderAmmo(renderContext.stack()),
                renderContext.pose(),
                moduleBonePose == null ? null : moduleBonePose.sampler(),
                renderContext.visibilityCache(),
                GunDisplayContext.isFirstPerson(renderContext.displayContext()),
                ReloadMagazineVisual.resolve(renderContext.stack(), renderContext.firstPerson())
        );
        // Only moduleBoneVisible filters here. The surface test that the other opaque filters use
        // to exclude these bones is not applied.
        PlayerAvatarRenderer.render(
                module,
                model,
                renderContext,
                moduleBonePose,
                (boneName, meshName) -> moduleBoneVisible(unit, module, visualState, renderContext, boneName, visibility, modifyScreenRender)
        );
    }

    /**
     * Transparent counterpart of renderModuleOpaqueAtGraphPose. It resolves the module's animation
     * pose itself instead of taking one from the caller.
     */
    static void renderModuleTransparentAtGraphPose(
            ModuleRenderInstance instance,
            GltfModelCache.BakedGltfModel moduleModel,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            Matrix4f graphPose,
            boolean modifyScreenRender
    ) {
        PoseStack poseStack = renderContext.poseStack();
        // Resolved before the push. The resolver receives graphPose directly rather than through
        // the stack.
        ModuleBonePose moduleBonePose = ModulePoseResolver.moduleAnimationPose(
                instance.unit(),
                instance.module(),
                moduleModel,
                graphPose,
                renderContext,
                modifyScreenRender
        );
        poseStack.pushPose();
        poseStack.mulPose(graphPose);
        ModuleTree.Unit unit = instance.unit();
        GunDefinition.ModuleDefinition module = instance.module();
        renderModuleTransparentNodes(unit, module, moduleModel, visualState, renderContext, moduleBonePose, modifyScreenRender);
        poseStack.popPose();
    }

    /**
     * Returns a bone-segment filter for an instance's opaque geometry. It uses the model and
     * visual state stored on the instance rather than ones passed in.
     */
    static BufferedGltfModelRenderer.BoneSegmentVisibility weightedVisibility(
            ModuleRenderInstance instance,
            GunRenderContext context,
            ModuleBonePose pose,
            boolean modifyScreen
    ) {
        GltfModelCache.BakedGltfModel model = instance.model();
        GunDefinition.ModuleDefinition module = instance.module();
        ModuleVisualState visual = instance.visualState();
        // First person is taken from context.firstPerson() here, while the other builders in this
        // class use GunDisplayContext.isFirstPerson on the display context.
        GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                pose == null ? null : context.definition().animationVisibility(),
                context.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(context.moduleSnapshot()),
                context.slotVisibilityState(),
                model,
                null,
                GunBoneVisibilityPolicy.renderAmmo(context.stack()),
                context.pose(),
                pose == null ? null : pose.sampler(),
                context.visibilityCache(),
                context.firstPerson(),
                ReloadMagazineVisual.resolve(context.stack(), context.firstPerson())
        );
        // A segment passes when its bone is visible and it is not an avatar surface. When a visual
        // state exists, the segment must also be neither transparent nor a sight overlay, checked
        // by bone name and by mesh name. Deformable meshes are not excluded by this filter.
        return (bone, mesh) -> moduleBoneVisible(instance.unit(), module, visual, context, bone, visibility, modifyScreen)
                && PlayerAvatarSurfaceResolver.surface(module, bone, mesh) == PlayerAvatarSurfaceResolver.Surface.NONE
                && (visual == null
                || (!visual.transparent(bone, mesh)
                && !visual.sightOverlayMeshBone(bone, model)
                && !visual.sightOverlayMeshBone(mesh, model)));
    }

    /**
     * Returns false at once for a model without a bone mesh model; otherwise builds the visibility
     * context and attempts the GPU draw. A false result sends renderModuleOpaqueAtGraphPose to the
     * CPU fallback.
     */
    static boolean tryRenderStaticBufferedModule(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender
    ) {
        if (model == null || model.boneMeshModel() == null) {
            return false;
        }
        // Ammo is read from the held stack, the same way as in the CPU fallback, so both paths
        // hide the same ammo-dependent bones.
        GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                moduleBonePose == null ? null : renderContext.definition().animationVisibility(),
                renderContext.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(renderContext.moduleSnapshot()),
                renderContext.slotVisibilityState(),
                model,
                null,
                GunBoneVisibilityPolicy.renderAmmo(renderContext.stack()),
                renderContext.pose(),
                moduleBonePose == null ? null : moduleBonePose.sampler(),
                renderContext.visibilityCache(),
                GunDisplayContext.isFirstPerson(renderContext.displayContext()),
                ReloadMagazineVisual.resolve(renderContext.stack(), renderContext.firstPerson())
        );
        return tryRenderStaticBufferedModuleUbo(unit, module, model, material, visualState, renderContext, visibility, moduleBonePose, modifyScreenRender);
    }

    /**
     * GPU opaque draw using a visibility context the caller built. The module must not be null,
     * because its id is read.
     */
    static boolean tryRenderStaticBufferedModuleUbo(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            GltfRenderMaterial material,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            GunBoneVisibilityPolicy.VisibilityContext visibility,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender
    ) {
        // Bone transforms come from ModulePoseResolver.moduleBoneGlobal for each bone name. A
        // segment is kept only when its mesh is not deformable, its bone is visible, it is not an
        // avatar surface, and the visual state, if any, marks it neither transparent nor a sight
        // overlay by bone name.
        return ModuleGpuRenderer.renderOpaque(
                module.id(),
                model,
                material,
                renderContext,
                boneName -> ModulePoseResolver.moduleBoneGlobal(model, moduleBonePose, boneName),
                (boneName, meshName) -> !DeformableModuleRenderer.meshes(model).contains(meshName)
                        && moduleBoneVisible(unit, module, visualState, renderContext, boneName, visibility, modifyScreenRender)
                        && PlayerAvatarSurfaceResolver.surface(module, boneName, meshName) == PlayerAvatarSurfaceResolver.Surface.NONE
                        && (visualState == null
                        || !visualState.transparent(boneName, meshName)) && (visualState == null
                        || !visualState.sightOverlayMeshBone(boneName, model))
        );
    }

    /**
     * Overload for the normal transparent pass, with weightedOnly set to false.
     */
    static void renderModuleTransparentNodes(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender
    ) {
        renderModuleTransparentNodes(unit, module, model, visualState, renderContext, moduleBonePose, modifyScreenRender, false);
    }

    /**
     * Draws the visual state's transparent entries one material at a time.
     */
    static void renderModuleTransparentNodes(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            ModuleBonePose moduleBonePose,
            boolean modifyScreenRender,
            boolean weightedOnly
    ) {
        // With no visual state, no transparent nodes or no model there is nothing to draw.
        if (visualState == null || !visualState.hasTransparentNodes() || model == null) {
            return;
        }
        // Models without a bone mesh model use the CPU fallback. It gets the lens weight for each
        // entry and a node filter that applies only the modify-screen and magazine-in-hand rules.
        if (model.boneMeshModel() == null) {
            ModuleCpuRenderer.renderTransparentFallback(
                    module,
                    model,
                    visualState,
                    renderContext,
                    moduleBonePose,
                    entry -> ModuleOpticalPolicy.lensVariantWeight(module, entry, renderContext),
                    nodeName -> !ModuleVisibilityPolicy.hideInModifyScreen(modifyScreenRender, module, nodeName, model)
                            && !ModuleVisibilityPolicy.hideMagazineInHand(module, renderContext, nodeName, model)
            );
            return;
        }
        GunBoneVisibilityPolicy.VisibilityContext visibility = new GunBoneVisibilityPolicy.VisibilityContext(
                moduleBonePose == null ? null : renderContext.definition().animationVisibility(),
                renderContext.definition().gunBoneVisibility(),
                GunBoneVisibilityPolicy.occupiedSlots(renderContext.moduleSnapshot()),
                renderContext.slotVisibilityState(),
                model,
                null,
                GunBoneVisibilityPolicy.renderAmmo(renderContext.stack()),
                renderContext.pose(),
                moduleBonePose == null ? null : moduleBonePose.sampler(),
                renderContext.visibilityCache(),
                GunDisplayContext.isFirstPerson(renderContext.displayContext()),
                ReloadMagazineVisual.resolve(renderContext.stack(), renderContext.firstPerson())
        );
        // Queried once per call. The flag chooses which material variant each entry returns.
        boolean shaderPackInUse = IrisCompat.isShaderPackInUse();
        // Each entry is a separate GPU draw, and its filter admits only the segments that this
        // entry matches.
        for (ModuleVisualState.TransparentEntry entry : visualState.transparentEntries()) {
            // Scope optical entries are not drawn by this pass.
            if (visualState.scopeOpticalEntry(entry)) {
                continue;
            }
            GltfRenderMaterial material = entry.material(shaderPackInUse);
            // An entry with no material for the current shader-pack mode is skipped.
            if (material == null) {
                continue;
            }
            // Lens variants fade with their weight; nearly invisible ones are skipped.
            float lensWeight = ModuleOpticalPolicy.lensVariantWeight(module, entry, renderContext);
            if (lensWeight <= 0.001f) {
                continue;
            }
            // For example, a material alpha of 0.8 with a lens weight of 0.5 is drawn at 0.4.
            material = material.withAlpha(material.alpha() * lensWeight);
            GltfRenderMaterial finalMaterial = material;
            ModuleGpuRenderer.renderTransparent(
                    module.id(),
                    model,
                    finalMaterial,
                    renderContext,
                    boneName -> ModulePoseResolver.moduleBoneGlobal(model, moduleBonePose, boneName),
                    (boneName, meshName) -> moduleBoneVisible(unit, module, visualState, renderContext, boneName, visibility, modifyScreenRender)
                            && entry.matches(boneName, meshName),
                    weightedOnly,
                    modifyScreenRender
            );
        }
    }

    /**
     * Final per-bone decision shared by every filter in this class. Five hide rules are checked
     * first, and any of them returns false, so a bone matching both "hide_bones" and "show_bones"
     * stays hidden. A "show_bones" match then returns true, overriding the gun-level rules.
     * Otherwise the gun-level policy decides.
     */
    static boolean moduleBoneVisible(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            ModuleVisualState visualState,
            GunRenderContext renderContext,
            String boneName,
            GunBoneVisibilityPolicy.VisibilityContext visibility,
            boolean modifyScreenRender
    ) {
        // Every lookup in this method uses the model carried by the visibility context.
        if (ModuleVisibilityPolicy.matchesConfiguredBone(module, "hide_bones", boneName, visibility.model())) {
            return false;
        }
        if (ModuleVisibilityPolicy.hideInModifyScreen(modifyScreenRender, module, boneName, visibility.model())) {
            return false;
        }
        if (ModuleVisibilityPolicy.hideMagazineInHand(module, renderContext, boneName, visibility.model())) {
            return false;
        }
        if (ModuleVisibilityPolicy.hideSightLens(unit, module, visualState, boneName)) {
            return false;
        }
        // A null visual state skips only this check; hideSightLens receives the visual state as
        // given.
        if (visualState != null
                && visualState.sightOverlayMeshBone(boneName, visibility.model())) {
            return false;
        }
        if (ModuleVisibilityPolicy.matchesConfiguredBone(module, "show_bones", boneName, visibility.model())) {
            return true;
        }
        // For example, a bone that matches neither configured list is shown unless
        // GunBoneVisibilityPolicy.hiddenBone reports it hidden for the current ammo, slots or
        // animation.
        return !GunBoneVisibilityPolicy.hiddenBone(boneName, visibility);
    }
}
