/*
 * Finds the sight module the player is aiming through in first person and hands its optical effect
 * to a later renderer instead of drawing it here. There are two effects: a projected reticle, sent
 * to ProjectedReticleFrame.capture, and a magnified scope frame, sent to
 * MagnifiedScopePostRenderer.queue. Node names and tuning values come from ModuleOpticalPolicy
 * with per-key defaults, and geometry and transforms come from the module's baked glTF model.
 * captureActiveProjectedReticle places the active module's model in graph space on the pose stack,
 * calls captureProjectedReticle under that pose and then restores the stack. renderMagnifiedScope
 * skips any module the policy marks as projected-reticle.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunRenderSession;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.client.render.context.ModuleRenderPlanResolver;
import com.selrinia.gwo.client.render.context.ModuleVisibilityPolicy;
import com.selrinia.gwo.client.render.context.ModuleVisualState;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.client.render.scope.MagnifiedScopePostRenderer;
import com.selrinia.gwo.client.render.scope.RangefinderClient;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GunOpticalRenderer {
    private GunOpticalRenderer() {}

    /**
     * Expects the top of the pose stack to be the module's model space, because lens vertices and
     * node transforms are in model coordinates and are paired with that pose. The method returns
     * without capturing when any required piece is missing.
     */
    static void captureProjectedReticle(ModuleTree.Unit unit,
                                        GunDefinition.ModuleDefinition module,
                                        GltfModelCache.BakedGltfModel model,
                                        ModuleVisualState visualState,
                                        GunRenderContext worldContext) {
        Minecraft minecraft = Minecraft.getInstance();
        // A module qualifies when the policy says so, or when it is not a hybrid sight and its raw
        // sight_type is "red_dot" in any case. For example, a non-hybrid sight with sight_type
        // "Red_Dot" qualifies even if the policy returns false, while a hybrid sight depends on
        // the policy alone.
        boolean projectedReticle = module != null && (ModuleOpticalPolicy.projectedReticle(module, worldContext)
                || (!HybridSightState.isHybrid(module)
                && "red_dot".equalsIgnoreCase(module.states().getOrDefault("sight_type", ""))));
        if (minecraft.player == null
                || !minecraft.options.getCameraType().isFirstPerson()
                || !GunWeaponStatus.INSTANCE.isHoldingGun()
                || module == null
                || model == null
                || !projectedReticle) {
            return;
        }
        // Only the active sight module captures, so extra sights on the same gun do not each
        // produce a frame.
        if (!ModuleVisibilityPolicy.activeSightModule(unit, module)) {
            return;
        }
        String lensNode = ModuleOpticalPolicy.opticalState(module, "lens_node", worldContext, "lens_glass");
        String reticleNode = ModuleOpticalPolicy.opticalState(module, "reticle_node", worldContext, "tag_reticle_attach");
        // The depth node falls back to reticle_plane_node and then to blank, and a blank name
        // gives a null depth transform below.
        String reticleDepthNode = ModuleOpticalPolicy.opticalState(module, "reticle_depth_node", worldContext,
                ModuleOpticalPolicy.opticalState(module, "reticle_plane_node", worldContext, ""));
        // The optical-state lookup falls back to the module's raw reticle_texture state; a null,
        // blank or unparsable value gives null and stops the capture.
        ResourceLocation texture = resource(ModuleOpticalPolicy.opticalState(module, "reticle_texture", worldContext,
                module.states().get("reticle_texture")));
        GltfModelCache.NodeInfo reticleNodeInfo = model.nodeInfo(reticleNode);
        GltfModelCache.NodeInfo depthInfo = reticleDepthNode.isBlank() ? null : model.nodeInfo(reticleDepthNode);
        if (texture == null || reticleNodeInfo == null) {
            return;
        }
        List<Vector3f> lensVertices = lensVertices(model, lensNode);
        // If the configured lens node has no geometry, the ADS, normal and far lens nodes are
        // tried in that order, and the first non-empty one is used.
        if (lensVertices.isEmpty()) {
            for (String candidate : new String[] {
                    ModuleOpticalPolicy.opticalState(module, "lens_ads_node", worldContext, "lens_glass_ads"),
                    ModuleOpticalPolicy.opticalState(module, "lens_normal_node", worldContext, "lens_glass"),
                    ModuleOpticalPolicy.opticalState(module, "lens_far_node", worldContext, "lens_glass_far")
            }) {
                List<Vector3f> candidateVertices = lensVertices(model, candidate);
                if (!candidateVertices.isEmpty()) {
                    lensVertices = candidateVertices;
                    lensNode = candidate;
                    break;
                }
            }
        }
        if (lensVertices.isEmpty()) {
            return;
        }
        String rearLensNode = ModuleOpticalPolicy.opticalState(module, "rear_lens_node", worldContext, "rear_lens");
        List<Vector3f> rearLensVertices = lensVertices(model, rearLensNode);
        // Without a separate rear lens, the front lens vertices stand in, so capture always
        // receives two non-empty lists.
        if (rearLensVertices.isEmpty()) {
            rearLensVertices = lensVertices;
        }
        // Each tuning value falls back to the literal shown, and the reticle scale falls back to
        // the visual state's scale, or 1 without one. The preview region defaults to the full 256
        // by 256 texture starting at 0, 0.
        ProjectedReticleFrame.capture(
                worldContext.poseStack().last().pose(),
                lensVertices,
                rearLensVertices,
                reticleNodeInfo.globalTransform(),
                depthInfo == null ? null : depthInfo.globalTransform(),
                texture,
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_scale", worldContext,
                        visualState == null ? 1.0F : visualState.reticleScale()),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_virtual_depth", worldContext, 1.0F),
                ModuleOpticalPolicy.opticalFloatState(module, "parallax_strength", worldContext, 1.0F),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_stabilization", worldContext, 0.68F),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_response", worldContext, 18.0F),
                FirstPersonSightAlignment.sightAimWeight(worldContext.partialTick()),
                ModuleOpticalPolicy.intState(module, "reticle_preview_texture_width", 256),
                ModuleOpticalPolicy.intState(module, "reticle_preview_texture_height", 256),
                ModuleOpticalPolicy.intState(module, "reticle_preview_u", 0),
                ModuleOpticalPolicy.intState(module, "reticle_preview_v", 0),
                ModuleOpticalPolicy.intState(module, "reticle_preview_width", 256),
                ModuleOpticalPolicy.intState(module, "reticle_preview_height", 256),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_edge_fade", worldContext, 0.25F),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_ads_threshold", worldContext, 0.9F),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_emissive_strength", worldContext, 1.5F),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_glow_strength", worldContext, 0.0F),
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_glow_scale", worldContext, 1.8F));
    }

    /**
     * Collects the model-space vertices of every mesh matched by the node path, three per triangle
     * with shared corners repeated, so two triangles give six vertices. Each position is a new
     * vector, so the caller cannot change the cached mesh data. A null model or a null or blank
     * node id gives an empty list.
     */
    private static List<Vector3f> lensVertices(GltfModelCache.BakedGltfModel model, String nodeId) {
        if (model == null || nodeId == null || nodeId.isBlank()) {
            return List.of();
        }
        ArrayList<Vector3f> vertices = new ArrayList<>();
        GltfModelCache.NodePathMatch pathMatch = model.nodePathMatch(nodeId);
        for (GltfModelCache.NodeMesh mesh : pathMatch.nodeMeshes()) {
            for (GltfModelCache.Triangle triangle : mesh.triangles()) {
                vertices.add(new Vector3f(triangle.a().position()));
                vertices.add(new Vector3f(triangle.b().position()));
                vertices.add(new Vector3f(triangle.c().position()));
            }
        }
        // Bone-mesh segments are read only when the matched node has no triangle meshes, and only
        // if the model has a bone mesh.
        if (vertices.isEmpty() && model.boneMeshModel() != null) {
            for (BoneMeshModel.Segment segment : pathMatch.segments()) {
                BoneModelData bone = model.boneMeshModel().bone(segment.boneId());
                // A segment whose bone is not found uses the identity matrix, so its vertices keep
                // their raw coordinates.
                Matrix4f transform = bone == null ? new Matrix4f() : bone.bindGlobal();
                for (BoneVertex source : segment.vertices()) {
                    vertices.add(transform.transformPosition(new Vector3f(source.x(), source.y(), source.z())));
                }
            }
        }
        // List.copyOf returns an unmodifiable list, so callers cannot add to or alter the result.
        return List.copyOf(vertices);
    }

    /**
     * Entry point for the session-based path. It requires a session with both render and graph
     * contexts, and the active sight must resolve to a module instance in the current render plan.
     */
    static void captureActiveProjectedReticle(GunRenderSession session) {
        if (session == null || session.renderContext() == null || session.graphContext() == null) {
            return;
        }
        GunRenderContext worldContext = session.renderContext();
        String activeSlot = GunWeaponStatus.INSTANCE.activeSightId();
        // A missing, blank or "none" (any case) sight id means nothing is aimed, so there is no
        // reticle to capture.
        if (activeSlot == null || activeSlot.isBlank() || "none".equalsIgnoreCase(activeSlot)) {
            return;
        }
        FirstPersonSightAlignment.ReticleSource source = FirstPersonSightAlignment.reticleSourceFor(
                worldContext, GunWeaponStatus.INSTANCE, activeSlot);
        if (source == null || source.unit() == null || source.module() == null) {
            return;
        }
        ModuleRenderPlan plan = ModuleRenderPlanResolver.current(worldContext);
        ModuleRenderInstance instance = plan.instance(source.unit());
        // The plan instance must hold the very same module object as the reticle source; otherwise
        // the instance belongs to a different module configuration and is skipped.
        if (instance == null || instance.module() != source.module()) {
            return;
        }
        GltfModelCache.BakedGltfModel model = instance.model();
        if (model == null || model.isEmpty()) {
            return;
        }
        // The module may override the reticle node; otherwise the node named by the reticle source
        // is used.
        String localReticleNodeId = ModuleOpticalPolicy.opticalState(source.module(), "reticle_node",
                worldContext, source.reticleNode());
        GltfModelCache.NodeInfo localReticleNode = model.nodeInfo(localReticleNodeId);
        if (localReticleNode == null) {
            return;
        }
        // Resolve the module's reticle marker in graph space; the main gun's own marker is not used here.
        RenderGraphMarkerResolver.ResolvedMarker public_reticle = session.resolveIndexedModuleFirstMarker(
                localReticleNodeId, source.unit().nodeId(), true);
        // A marker resolved on the main gun is rejected, so only a marker belonging to the module
        // itself can place the reticle.
        if (public_reticle == null || public_reticle.mainGun()) {
            return;
        }
        Matrix4f inverseLocalReticle = new Matrix4f(localReticleNode.globalTransform());
        // A near-zero determinant, for example from a node scaled to zero, means the local reticle
        // transform cannot be inverted reliably.
        if (Math.abs(inverseLocalReticle.determinant()) < 1.0e-8F) {
            return;
        }
        // The marker matrix times the inverse of the local reticle transform maps module space so
        // that the local reticle node lands on the graph marker. For example, a local reticle at
        // (0, 0.1, 0) and a marker at (0.5, 0.6, 0) give a pure translation of (0.5, 0.5, 0).
        Matrix4f moduleModel = new Matrix4f(public_reticle.modelMatrix()).mul(inverseLocalReticle.invert());

        ModuleVisualState visualState = instance.visualState();
        // Push and pop keep the module placement limited to this single capture call.
        worldContext.poseStack().pushPose();
        worldContext.poseStack().mulPose(moduleModel);
        captureProjectedReticle(source.unit(), source.module(), model, visualState, worldContext);
        worldContext.poseStack().popPose();
    }

    /**
     * Builds one scope frame for the active sight in first person and queues it for
     * MagnifiedScopePostRenderer; nothing is drawn here. Like the reticle path, it expects the
     * pose stack top to be the module's model space.
     */
    static void renderMagnifiedScope(ModuleTree.Unit unit,
                                     GunDefinition.ModuleDefinition module,
                                     GltfModelCache.BakedGltfModel model,
                                     ModuleVisualState visualState,
                                     GunRenderContext worldContext) {
        if (module != null && ModuleOpticalPolicy.projectedReticle(module, worldContext)) return;
        if (!GunDisplayContext.isFirstPerson(worldContext.displayContext())
                || !ModuleVisibilityPolicy.activeSightModule(unit, module)) {
            return;
        }
        // Nothing is queued during a shader shadow pass reported by IrisCompat.
        if (IrisCompat.isRenderingShadowPass() || model == null || module == null) return;
        float progress = GunCameraSystem.renderedAimProgress(worldContext.partialTick());
        // The ADS blend is derived from the rendered aim progress between a start of 0.55 and an
        // end of 0.92 by default. Near zero, the scope is effectively not in use, so no frame is
        // queued.
        float adsBlend = MagnifiedScopeOptics.adsBlend(progress,
                ModuleOpticalPolicy.opticalFloatState(module, "scope_ads_blend_start", worldContext, 0.55F),
                ModuleOpticalPolicy.opticalFloatState(module, "scope_ads_blend_end", worldContext, 0.92F));
        if (adsBlend <= 0.001F) return;

        String stencilNode = ModuleOpticalPolicy.opticalState(module, "scope_stencil_node", worldContext, "scope_stencil");
        String reticleNode = ModuleOpticalPolicy.opticalState(module, "reticle_node", worldContext, "");
        String frontLensNode = ModuleOpticalPolicy.opticalState(module, "scope_front_lens_node", worldContext,
                ModuleOpticalPolicy.opticalState(module, "lens_node", worldContext, "lens_glass"));
        String rearLensNode = ModuleOpticalPolicy.opticalState(module, "scope_rear_lens_node", worldContext,
                ModuleOpticalPolicy.opticalState(module, "rear_lens_node", worldContext, "lens_glass2"));
        String reliefNode = ModuleOpticalPolicy.opticalState(module, "scope_relief_node", worldContext, "scope_relief");
        String reflectionNode = ModuleOpticalPolicy.opticalState(module, "scope_reflection_node", worldContext, "scope_reflection");
        ResourceLocation reticleTexture = resource(ModuleOpticalPolicy.opticalState(module, "reticle_texture", worldContext, ""));
        // Unlike the lens nodes, the reticle node defaults to blank, so a scope must name its
        // reticle node and texture explicitly or no frame is built.
        if (stencilNode.isBlank() || reticleNode.isBlank() || reticleTexture == null) return;
        GltfModelCache.NodeInfo reticleInfo = model.nodeInfo(reticleNode);
        MagnifiedScopePostRenderer.Geometry stencilGeometry = MagnifiedScopePostRenderer.geometry(model, stencilNode);
        MagnifiedScopePostRenderer.Geometry frontGeometry = MagnifiedScopePostRenderer.geometry(model, frontLensNode);
        MagnifiedScopePostRenderer.Geometry rearGeometry = MagnifiedScopePostRenderer.geometry(model, rearLensNode);
        MagnifiedScopePostRenderer.Geometry reliefGeometry = MagnifiedScopePostRenderer.geometry(model, reliefNode);
        MagnifiedScopePostRenderer.Geometry reflectionGeometry =
                MagnifiedScopePostRenderer.geometry(model, reflectionNode);
        List<MagnifiedScopePostRenderer.Vertex> stencilVertices = stencilGeometry.vertices();
        if (reticleInfo == null || stencilVertices.isEmpty()) return;

        Matrix4f modelView = worldContext.poseStack().last().pose();
        // The projection matrix is copied so that the queued frame keeps this frame's projection
        // even if the render system's matrix changes before it is drawn.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        MagnifiedScopeOptics.Aperture stencil = MagnifiedScopeOptics.projectVertices(modelView, projection, stencilGeometry.positions());
        // The projected stencil outline must overlap the viewport, checked with a 0.05 margin, or
        // the scope is not drawn this frame.
        if (!MagnifiedScopeOptics.intersectsViewport(stencil, 0.05F)) return;

        MagnifiedScopeOptics.Point locked = MagnifiedScopeOptics.parallaxReticle(modelView, reticleInfo.globalTransform(), projection,
                ModuleOpticalPolicy.opticalFloatState(module, "reticle_virtual_depth", worldContext, 1.0F),
                ModuleOpticalPolicy.opticalFloatState(module, "parallax_strength", worldContext, 0.15F));
        // When parallax projection yields no point, the reticle falls back to the aim-locked
        // position.
        if (locked == null) locked = MagnifiedScopeOptics.aimLockedReticle();
        // Only part of the reticle node's screen roll is followed; with the default 0.35, a roll
        // of 0.2 rad becomes 0.07 rad.
        float rollRadians = MagnifiedScopeOptics.reticleRoll(modelView, reticleInfo.globalTransform(), projection)
                * ModuleOpticalPolicy.opticalFloatState(module, "scope_reticle_rotation_follow", worldContext, 0.35F);
        MagnifiedScopeOptics.Aperture front = MagnifiedScopeOptics.projectVertices(modelView, projection, frontGeometry.positions());
        MagnifiedScopeOptics.Aperture rear = MagnifiedScopeOptics.projectVertices(modelView, projection, rearGeometry.positions());
        MagnifiedScopeOptics.Aperture relief = MagnifiedScopeOptics.projectVertices(modelView, projection, reliefGeometry.positions());
        MagnifiedScopeOptics.Aperture physicalIntersection = MagnifiedScopeOptics.intersect(front, rear, relief);
        if (physicalIntersection == null) physicalIntersection = stencil;
        if (relief == null) relief = physicalIntersection;

        MagnifiedScopeOptics.Aperture reflection = MagnifiedScopeOptics.projectVertices(modelView, projection, reflectionGeometry.positions());
        // A model without a reflection node, or one whose projection fails, uses the stencil
        // aperture for reflections.
        if (reflection == null) reflection = stencil;

        MagnifiedScopeOptics.Aperture opticalAperture = stencil;
        float relativeEyeBoxScale = ModuleOpticalPolicy.opticalFloatState(module, "scope_eye_box_scale", worldContext, 1.05F);
        // The eye aperture is the stencil aperture enlarged by the eye-box scale, 1.05 by default,
        // and feeds the physical eye-box calculation together with the front and rear lens
        // positions.
        MagnifiedScopeOptics.Aperture eyeAperture = MagnifiedScopeOptics.scale(opticalAperture, relativeEyeBoxScale);
        MagnifiedScopeOptics.EyeBox eyeBox = MagnifiedScopeOptics.physicalEyeBox(opticalAperture, eyeAperture,
                modelView,
                frontGeometry.positions(),
                rearGeometry.positions(),
                relativeEyeBoxScale,
                ModuleOpticalPolicy.opticalFloatState(module, "scope_eye_relief_start", worldContext, 0.18F),
                ModuleOpticalPolicy.opticalFloatState(module, "scope_eye_relief_strength", worldContext, 1.0F),
                adsBlend);
        // The eye box's blackout is scaled by scope_blackout_alpha, 1 by default.
        eyeBox = MagnifiedScopeOptics.scaleBlackout(eyeBox,
                ModuleOpticalPolicy.opticalFloatState(module, "scope_blackout_alpha", worldContext, 1.0F));
        float fadeStart = ModuleOpticalPolicy.opticalFloatState(module, "scope_reticle_fade_start", worldContext, 0.72F);
        float fadeEnd = ModuleOpticalPolicy.opticalFloatState(module, "scope_reticle_fade_end", worldContext, 0.94F);
        // Reticle alpha depends on aim progress within the fade window, 0.72 to 0.94 by default,
        // and on the eye box.
        float alpha = MagnifiedScopeOptics.reticleAlpha(progress, fadeStart, fadeEnd, eyeBox);
        // Ending the batch draws all geometry buffered so far before the scope frame is queued;
        // this only happens when the buffers are a BufferSource.
        if (worldContext.buffers() instanceof MultiBufferSource.BufferSource bufferSource) {
            bufferSource.endBatch();
        }
        float reticleScale = visualState == null ? 1.0F : visualState.reticleScale();
        // A first-focal-plane reticle grows with the current magnification, while the default
        // second-plane reticle keeps its size. With scopeRate 4 and progress 0.5, magnification is
        // 1 + 3 × 0.5 = 2.5, so the scale is multiplied by 2.5 / 4 = 0.625, and by 1 at full aim.
        // A scopeRate below 1 is clamped to 1, so the scale does not change.
        if ("first".equalsIgnoreCase(module.states().getOrDefault("scope_reticle_focal_plane", "second"))) {
            float currentMagnification = 1.0F + (Math.max(1.0F, GunWeaponStatus.INSTANCE.scopeRate()) - 1.0F)
                    * progress;
            reticleScale *= currentMagnification / Math.max(1.0F, GunWeaponStatus.INSTANCE.scopeRate());
        }
        float emissiveStrength = ModuleOpticalPolicy.opticalFloatState(module, "reticle_emissive_strength", worldContext, 1.5F);
        // Emissive strength is mapped through 1 − e^(−s) and normalised so that the default 1.5
        // gives exactly 1. For example, 3 gives 0.950 / 0.777 ≈ 1.22, 0 gives 0 (an invisible
        // reticle), and very large values approach about 1.29.
        float reticleEnergy = (1.0F - (float) Math.exp(-emissiveStrength))
                / (1.0F - (float) Math.exp(-1.5));
        ResourceLocation reflectionTexture = resource(ModuleOpticalPolicy.opticalState(module,
                "scope_reflection_texture", worldContext, ""));
        float reflectionAlpha = ModuleOpticalPolicy.opticalFloatState(module, "scope_reflection_alpha", worldContext, 0.35F);
        float grazingStrength = ModuleOpticalPolicy.opticalFloatState(module, "scope_reflection_grazing_strength", worldContext, 0.75F);
        // Boolean.parseBoolean treats only "true", in any case, as true; any other value keeps the
        // reticle scaling with the scope.
        boolean fixedScreenSize = Boolean.parseBoolean(ModuleOpticalPolicy.opticalState(module,
                "reticle_fixed_screen_size", worldContext, "false"));
        // The modelview and projection matrices and the stencil vertex list are copied, so later
        // pose-stack changes cannot alter the queued frame.
        MagnifiedScopePostRenderer.queue(new MagnifiedScopePostRenderer.Frame(module, opticalAperture, eyeBox,
                List.copyOf(stencilVertices),
                new Matrix4f(modelView), new Matrix4f(projection), reflection, adsBlend,
                locked, reticleTexture,
                reticleScale, fixedScreenSize, alpha * reticleEnergy, rollRadians,
                reflectionTexture, reflectionAlpha, grazingStrength,
                RangefinderClient.displayText(module, worldContext)));
    }

    /**
     * Null or blank input gives null, and ResourceLocation.tryParse also returns null for a
     * malformed id, so callers need only one null check.
     */
    private static ResourceLocation resource(String value) {
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }
}
