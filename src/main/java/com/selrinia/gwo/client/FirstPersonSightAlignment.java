/*
 * Moves the first-person gun so the active sight's reticle, or an aim reference pair of align and
 * focus markers, lines up with a visual anchor as aiming progresses. applyReticleAnchor resolves
 * these markers as model-space matrices and builds a local target. It passes the target through a
 * keyed SightCalibrationPose store (stable, provisional or canted handoff) and eases it across
 * sight switches with SightPoseTransition. It then blends from the anchor by a smoothstep of the
 * aim weight and multiplies the inverse onto the pose stack. All state is static and shared
 * between calls: a single-frame reticle matrix cache, a per-model cache of authored "ads_up" tail
 * X values, the calibration store and the from/to/current sight pose matrices.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.GunAnimationHandler;
import com.selrinia.gwo.client.animation.GunSprintingHandler;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.camera.GunCameraRig;
import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.SightCalibrationGate;
import com.selrinia.gwo.client.render.SightCalibrationPose;
import com.selrinia.gwo.client.render.SightPoseTransition;
import com.selrinia.gwo.client.render.WeaponAimReference;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunRenderSession;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.PoseConditionStateView;
import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.runtime.RuntimePoseGraph;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Applies the first-person camera correction that brings the active sight's
 * reticle (or the aim reference nodes) in line with the visual anchor.
 */
final class FirstPersonSightAlignment {
    /**
     * Outer key is the baked model by identity, so distinct model objects never share entries even
     * if equal; inner key is "clip|marker" and the value is the marker's X translation at the
     * clip's end. Only clearCalibration empties it.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Map<String, Float>>
            AIM_TAIL_ANCHOR_X_CACHE = new IdentityHashMap<>();
    /**
     * Start of the current sight switch transition; reset from sightPoseCurrent whenever the
     * switch weight drops to zero.
     */
    private static Matrix4f sightPoseFrom = new Matrix4f();
    /**
     * End of the current transition, overwritten with the live target on every frame that is not
     * at weight zero.
     */
    private static Matrix4f sightPoseTo = new Matrix4f();
    /**
     * Last pose produced by updateSightPoseTarget, which returns this field itself, so callers
     * must not modify the returned matrix.
     */
    private static Matrix4f sightPoseCurrent = new Matrix4f();
    /**
     * Tracks the sight switch weight per calibration identity string and advances it by nanoTime.
     */
    private static final SightPoseTransition SIGHT_POSE_TRANSITION =
            new SightPoseTransition();
    /**
     * Stores the calibrated view per calibration key, with stable and provisional states.
     */
    private static final SightCalibrationPose SIGHT_CALIBRATION =
            new SightCalibrationPose();
    private static final ReticleMatrixFrameCache RETICLE_MATRIX_CACHE =
            new ReticleMatrixFrameCache();

    /**
     * Static utility; never instantiated.
     */
    private FirstPersonSightAlignment() {
    }

    /**
     * Drops every cached calibration and authored tail value; the sightPose from/to/current
     * matrices are left untouched, so the next transition still starts from the last produced
     * pose.
     */
    static void clearCalibration() {
        RETICLE_MATRIX_CACHE.clear();
        AIM_TAIL_ANCHOR_X_CACHE.clear();
        SIGHT_CALIBRATION.clear();
    }

    /**
     * Only the single-frame reticle matrix is dropped; calibrations and authored tail X values
     * survive.
     */
    static void invalidateDynamicPose() {
        RETICLE_MATRIX_CACHE.clear();
    }

    /**
     * Returns true only when a correction was multiplied onto poseStack; it returns false outside
     * first person, when neither a reticle matrix nor both reference markers resolve, or when the
     * reference target fails and there is no reticle to fall back on.
     */
    static boolean applyReticleAnchor(final PoseStack poseStack,
                                      final GunRenderContext renderContext,
                                      final GunDefinition.DisplayTransform view,
                                      final JmeBonePoseSampler poseSampler) {
        if (!GunDisplayContext.isFirstPerson(renderContext.displayContext())) {
            return false;
        }
        // A null or blank reticle node means no reticle matrix, and the reference markers alone
        // must then carry the alignment.
        final String reticleNode = GunWeaponStatus.INSTANCE.reticleNode();
        final Matrix4f reticleModelMatrix =
                reticleNode == null || reticleNode.isBlank()
                        ? null
                        : reticleMatrix(renderContext, poseSampler,
                        reticleNode);
        final GunDefinition.AimReferenceSettings referenceSettings =
                renderContext.definition().aimReference();
        final boolean hasReferenceNode;
        Matrix4f referenceAlignModel = null;
        Matrix4f referenceFocusModel = null;
        // The reference path counts only if both markers resolve; the focus marker may prefer a
        // node the module plan picks, with "barrel" and "muzzle" as hints.
        if (referenceSettings != null && referenceSettings.enabled()) {
            referenceAlignModel = markerMatrix(renderContext,
                    referenceSettings.alignNode(), null, true);
            final String referenceFocusPreference =
                    renderContext.moduleRenderPlan() == null ? null
                            : renderContext.moduleRenderPlan()
                            .preferredMarkerNode(referenceSettings.focusNode(),
                                    "barrel", "muzzle");
            referenceFocusModel = markerMatrix(renderContext,
                    referenceSettings.focusNode(), referenceFocusPreference, true);
            hasReferenceNode = referenceAlignModel != null
                    && referenceFocusModel != null;
        } else {
            hasReferenceNode = false;
        }
        if (reticleModelMatrix == null && !hasReferenceNode) {
            return false;
        }
        // Sight calibration is measured against the visual anchor node; without
        // one, the identity matrix stands in.
        final String visualAnchorNode =
                GunCameraRig.visualAnchorNode(poseSampler, view);
        final Matrix4f visualAnchorModel = visualAnchorNode == null
                ? null : markerMatrix(renderContext, visualAnchorNode, true);
        final Matrix4f cameraAnchorModel = visualAnchorModel == null
                ? new Matrix4f() : visualAnchorModel;
        // The aim weight can include canted progress (see sightAimWeight), so it drives both the
        // calibration gates and the final blend.
        final float aimProgress =
                sightAimWeight(renderContext.partialTick());
        final GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        // Decides which calibration key suffix is used and whether the authored optic calibration
        // is captured below.
        final boolean cantedAdsBase = AimTransitionLifecycle.usesIndependentCantedAdsBase(
                status.isCantedPoseLifecycle(),
                status.isOpticAiming()
        );
        final float cantedProgress =
                RuntimeGunState.cantedAimProgress(renderContext.partialTick());
        final boolean directCantedToOptic =
                status.usesProgrammaticOpticAdsDepth();
        final boolean liveCantedCalibration =
                AimTransitionLifecycle.usesLiveCantedCalibrationTarget(
                        cantedAdsBase,
                        RuntimeGunState.cantedAimSettled()
                );
        // Example: with reference nodes "align" and "focus" the key reads
        // "<gun>|<signature>|<sight>|<reticle>|align|focus|optic_ads", so the same sight with and
        // without reference nodes keeps separate calibrations.
        final String calibrationBase = sightCalibrationKey(renderContext)
                + (hasReferenceNode
                ? "|" + referenceSettings.alignNode()
                + "|" + referenceSettings.focusNode()
                : "");
        // Canted ADS base and optic ADS keep separate calibrations.
        final String calibrationKey = calibrationBase
                + (cantedAdsBase ? "|canted_ads_base" : "|optic_ads");
        if (liveCantedCalibration) {
            // A live canted target is used directly, so any stored calibration
            // for this key is dropped.
            SIGHT_CALIBRATION.invalidate(calibrationKey);
        }

        final RuntimeAnimationChannelHandler.Sequence action =
                GunAnimationHandler.INSTANCE.activeSightCalibrationAction();
        final String actionType = action == null
                ? "" : action.clipName();
        final String logicalAction = action == null
                ? "" : action.logicalState();
        final float actionProgress =
                action == null ? 1.0F : action.progress();
        final float sprintProgress =
                GunSprintingHandler.INSTANCE.progress(renderContext.partialTick());
        // Stable capture and provisional use are gated separately on aim, clip type, clip progress
        // and sprint progress; without an active action the clip type is empty and its progress
        // counts as 1.
        final boolean stableReference = SightCalibrationGate.canCapture(
                aimProgress, actionType, actionProgress, sprintProgress
        );
        final boolean provisionalReference = SightCalibrationGate.canUseProvisional(
                aimProgress, actionType, sprintProgress
        );

        // If the reference alignment yields null, the reticle-only target is used instead, which
        // needs a reticle matrix.
        Matrix4f reticleLocalTarget = hasReferenceNode
                ? WeaponAimReference.alignmentTarget(cameraAnchorModel,
                reticleModelMatrix, referenceAlignModel, referenceFocusModel)
                : sightAlignmentTarget(cameraAnchorModel,
                reticleModelMatrix);
        if (reticleLocalTarget == null) {
            if (reticleModelMatrix == null) return false;
            reticleLocalTarget = sightAlignmentTarget(cameraAnchorModel,
                    reticleModelMatrix);
        }
        // m30 is the X translation of the column-major JOML matrix, so only the target's lateral
        // offset is replaced.
        if (cantedAdsBase || directCantedToOptic) {
            // Pin the target X to the anchor's X at the end of the authored
            // "ads_up" clip.
            reticleLocalTarget.m30(authoredAimTailAnchorX(renderContext,
                    visualAnchorNode, cameraAnchorModel.m30()));
        }

        if (!cantedAdsBase) {
            // Capture the optic calibration from the authored reference pose.
            ensureAuthoredOpticCalibration(renderContext, calibrationKey,
                    visualAnchorNode, reticleNode);
        }
        // Optic handoff from canted blends via the calibration store by canted progress; a live
        // canted target is used unchanged; otherwise the stored or provisional view for the key is
        // used.
        final Matrix4f reference;
        if (directCantedToOptic) {
            reference = SIGHT_CALIBRATION.alignedHandoffView(calibrationKey,
                    cameraAnchorModel, reticleLocalTarget,
                    cantedProgress, stableReference);
        } else if (liveCantedCalibration) {
            reference = new Matrix4f(reticleLocalTarget);
        } else {
            reference = SIGHT_CALIBRATION.alignedView(calibrationKey,
                    cameraAnchorModel, reticleLocalTarget, stableReference,
                    provisionalReference);
        }
        // A provisional calibration is released towards the live target
        // depending on the active action, including whether a segment is queued.
        final float provisionalReleaseWeight = directCantedToOptic
                || liveCantedCalibration ? 0.0F
                : SIGHT_CALIBRATION.isProvisional(calibrationKey)
                ? SightCalibrationGate.provisionalReleaseWeight(
                actionType, logicalAction, actionProgress,
                action != null && action.hasQueuedSegment())
                : 0.0F;
        // With weight 0 the calibrated reference is used unchanged; at 0.25 the translation moves
        // a quarter of the way to the live target and the rotation is slerped by the same amount.
        final Matrix4f localTarget = provisionalReleaseWeight > 0.0F
                ? blendTransform(reference, reticleLocalTarget,
                provisionalReleaseWeight)
                : reference;
        // Eases between targets when the sight identity changes, so swapping sights does not snap
        // the camera.
        final Matrix4f eased = updateSightPoseTarget(renderContext,
                cameraAnchorModel, localTarget, aimProgress);
        // Smoothstep of the aim progress.
        final float blend =
                aimProgress * aimProgress * (3.0F - 2.0F * aimProgress);
        final Matrix4f blended = blendTransform(cameraAnchorModel, eased,
                blend);
        // Apply the inverse of the blended model-space adjustment.
        final Matrix4f inverseCorrection = new Matrix4f(blended).invert();
        // Multiplying the inverse onto the current pose places the blended frame at the pose
        // stack's origin and orientation.
        poseStack.mulPose(inverseCorrection);
        return true;
    }

    /**
     * Same lookup without a preferred node id.
     */
    private static Matrix4f markerMatrix(final GunRenderContext renderContext,
                                         final String markerName,
                                         final boolean localSpace) {
        return markerMatrix(renderContext, markerName, null, localSpace);
    }

    /**
     * Returns the local-space translation of the canted aim pivot marker, and a fresh zero vector
     * when the context, definition or settings are missing, canted aim is disabled or the marker
     * does not resolve.
     */
    static Vector3f cantedAimPivot(final GunRenderContext renderContext) {
        if (renderContext == null || renderContext.definition() == null) {
            return new Vector3f();
        }
        final GunDefinition.CantedAimSettings settings =
                renderContext.definition().cantedAim();
        if (settings == null || !settings.enabled()) {
            return new Vector3f();
        }
        final Matrix4f transform = markerMatrix(renderContext,
                settings.pivotNode(), true);
        return transform == null ? new Vector3f()
                : transform.getTranslation(new Vector3f());
    }

    /**
     * X of the marker at the end of the "ads_up" clip, cached per model,
     * clip and marker; the fallback is used when it cannot be sampled.
     */
    private static float authoredAimTailAnchorX(
            final GunRenderContext context,
            final String markerName,
            final float fallback) {
        // Any missing input returns the fallback without touching the cache.
        if (context == null || context.model() == null
                || context.animationSet() == null
                || markerName == null || markerName.isBlank()) {
            return fallback;
        }
        final String clipName = context.definition().animationClip("ads_up");
        final GunAnimationCache.Clip clip = clipName == null
                || clipName.isBlank() ? null
                : context.animationSet().exactClip(clipName);
        // A missing clip also returns the fallback uncached, so a clip added later is still
        // sampled.
        if (clip == null) return fallback;
        final Map<String, Float> modelCache = AIM_TAIL_ANCHOR_X_CACHE
                .computeIfAbsent(context.model(), ignored -> new HashMap<>());
        final String key = clipName + '|' + markerName;
        final Float cached = modelCache.get(key);
        if (cached != null) return cached;
        // Sampling at clip.length() gives the pose at the clip's final time.
        final AnimationPose pose = new AnimationPose(
                context.model(), clip, clip.length());
        final JmeBonePoseSampler sampler = JmeBonePoseSampler.create(
                context.model(), pose);
        final Matrix4f localTail = sampler.markerGlobal(markerName);
        final float value = localTail == null ? fallback : localTail.m30();
        modelCache.put(key, Float.isFinite(value) ? value : fallback);
        return Float.isFinite(value) ? value : fallback;
    }

    /** Captures the optic calibration from the optic reference pose graph if none is stable yet. */
    private static void ensureAuthoredOpticCalibration(
            final GunRenderContext context,
            final String calibrationKey,
            final String visualAnchorNode,
            final String reticleNode) {
        // Once a stable calibration exists for the key, nothing is sampled, so this pose graph
        // evaluation runs only until calibration settles.
        if (SIGHT_CALIBRATION.hasStable(calibrationKey)
                || context.model() == null
                || context.animationSet() == null
                || visualAnchorNode == null) return;
        final String clipName =
                context.definition().animationClip("ads_up");
        if (clipName == null || clipName.isBlank()) return;
        final GunAnimationCache.Clip clip =
                context.animationSet().exactClip(clipName);
        if (clip == null) return;
        // The optic reference graph is built from the item stack's pose conditions, so the
        // calibration matches the current attachment state rather than the live animation.
        final RuntimePoseGraph.Graph graph = RuntimePoseGraph.opticReference(
                context.definition(), context.animationSet(),
                PoseConditionStateView.from(context.stack(),
                        context.definition()));
        final AnimationPose pose = AnimationPose.runtime(context.model(),
                context.animationSet(), graph);
        final JmeBonePoseSampler poseSampler = JmeBonePoseSampler.create(
                context.model(), pose);
        // Returns null for blank names or bones the sampler lacks, so marker resolution falls
        // through instead of sampling unknown bones.
        final Function<String, Matrix4f> markers =
                marker -> marker != null && !marker.isBlank()
                        && poseSampler.hasBone(marker)
                        ? poseSampler.markerGlobal(marker) : null;
        final Matrix4f visual = markers.apply(visualAnchorNode);
        if (visual == null) return;
        final ModuleRenderPlan modulePlan = context.moduleRenderPlan();
        // Holds the active sight id, used to find the sight's module unit and prefer its node for
        // the reticle.
        final String status = GunWeaponStatus.INSTANCE.activeSightId();
        final ReticleSource source = status == null ? null
                : reticleSourceFor(context, GunWeaponStatus.INSTANCE, status);
        final String reticlePreference = source == null
                || source.unit() == null ? null : source.unit().nodeId();
        final Matrix4f reticle = authoredMarker(modulePlan, markers,
                reticleNode, reticlePreference);
        final GunDefinition.AimReferenceSettings reference =
                context.definition().aimReference();
        final Matrix4f desired;
        if (reference != null && reference.enabled()) {
            final Matrix4f alignMarker = authoredMarker(modulePlan, markers,
                    reference.alignNode(), null);
            final String focusPreference = modulePlan == null ? null
                    : modulePlan.preferredMarkerNode(reference.focusNode(),
                    "barrel", "muzzle");
            final Matrix4f focus = authoredMarker(modulePlan, markers,
                    reference.focusNode(), focusPreference);
            desired = WeaponAimReference.alignmentTarget(visual, reticle,
                    alignMarker, focus);
        } else {
            desired = null;
        }
        // The reference alignment wins; otherwise the reticle-only target is used, or null when no
        // reticle resolves, and the result is stored as the complete reference for the key.
        final Matrix4f target = desired != null ? desired
                : reticle == null ? null : sightAlignmentTarget(
                visual, reticle);
        SIGHT_CALIBRATION.captureCompleteReference(calibrationKey,
                visual, target);
    }

    /**
     * Without a module plan the marker is read straight from the sampled pose; with a preferred
     * node the plan searches that module first.
     */
    private static Matrix4f authoredMarker(
            final ModuleRenderPlan plan,
            final Function<String, Matrix4f> direct,
            final String marker,
            final String preferred) {
        if (marker == null || marker.isBlank()) return null;
        if (plan == null) return direct.apply(marker);
        final ModuleRenderPlan.ResolvedMarker resolved = preferred == null
                ? plan.resolveMarker(marker, null, true, direct)
                : plan.resolveMarkerModuleFirst(marker, preferred, true, direct);
        return resolved == null ? null : resolved.matrix();
    }

    /**
     * Resolves through the first-person gun context and the context's pose sampler, returning a
     * copy that callers may modify.
     */
    private static Matrix4f markerMatrix(final GunRenderContext renderContext,
                                         final String markerName,
                                         final String preferredNodeId,
                                         final boolean localSpace) {
        if (renderContext == null || markerName == null || markerName.isBlank()) {
            return null;
        }
        final RenderGraphMarkerResolver.ResolvedMarker marker =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext.firstPersonGunContext(),
                        renderContext.poseSampler(), markerName,
                        preferredNodeId, localSpace);
        return marker == null ? null : new Matrix4f(marker.modelMatrix());
    }

    /**
     * Example: optic weight 0.7 plus canted progress 0.6 gives 1.3, clamped to 1; outside canted
     * aiming only the optic weight counts.
     */
    static float sightAimWeight(final float partialTick) {
        final GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        final float opticAdsWeight = GunCameraSystem.renderedAimProgress(
                partialTick);
        // While canted aiming is active or visible, its progress adds to the
        // optic weight, clamped to [0, 1].
        if (status.isCantedPoseLifecycle()
                || RuntimeGunState.cantedAimVisible()) {
            return Math.clamp(opticAdsWeight
                    + RuntimeGunState.cantedAimProgress(partialTick),
                    0.0F, 1.0F);
        }
        return opticAdsWeight;
    }

    /**
     * Finds the module for the active sight, by tree unit node or module id,
     * else by module id in the definition. The reticle node comes from the
     * weapon status, falling back to the module's "reticle_node" state.
     */
    static ReticleSource reticleSourceFor(
            final GunRenderContext renderContext,
            final GunWeaponStatus status,
            final String activeSightId) {
        // activeSightId must be non-null, since equals is called on it. The first unit whose node
        // id or module id matches wins, and if that unit's module is absent from the definition
        // the result is null without trying the fallback below.
        final ClientModuleTreeCache.Snapshot tree =
                ClientModuleTreeCache.get(renderContext.stack());
        for (final ModuleTree.Unit unit : tree.units()) {
            if (!activeSightId.equals(unit.nodeId())
                    && !activeSightId.equals(unit.moduleId())) continue;
            final GunDefinition.ModuleDefinition module =
                    renderContext.definition().moduleTree().modules()
                            .get(unit.moduleId());
            if (module == null) return null;
            // A reticle node from the weapon status overrides the module's own "reticle_node"
            // state.
            String node = status.reticleNode();
            if (node == null || node.isBlank()) {
                node = module.states().getOrDefault(
                        "reticle_node", "");
            }
            return node == null || node.isBlank() ? null
                    : new ReticleSource(unit, module, node);
        }
        // With no matching tree unit, the id is looked up as a module id directly and the source
        // has no unit.
        final GunDefinition.ModuleDefinition fallbackModule =
                renderContext.definition().moduleTree().modules()
                        .get(activeSightId);
        if (fallbackModule == null) return null;
        String node = status.reticleNode();
        if (node == null || node.isBlank()) {
            node = fallbackModule.states().getOrDefault(
                    "reticle_node", "");
        }
        return node == null || node.isBlank() ? null
                : new ReticleSource(null, fallbackModule, node);
    }

    /**
     * Unit is null when the sight was found only by module id in the definition.
     */
    record ReticleSource(ModuleTree.Unit unit,
                         GunDefinition.ModuleDefinition module,
                         String reticleNode) {}

    /**
     * Example: source at (0.1, 0.5, -0.2) and reticle at (0.3, 0.6, -0.4) give a target at (0.1,
     * 0.6, -0.4) with the reticle's rotation; any scale is discarded.
     */
    private static Matrix4f sightAlignmentTarget(final Matrix4f sourceModel,
                                                 final Matrix4f reticleModel) {
        final Vector3f source = sourceModel.getTranslation(new Vector3f());
        final Vector3f reticle = reticleModel.getTranslation(new Vector3f());
        // Rotation is the reticle node's model-space rotation; X stays at the
        // source, Y/Z follow the reticle.
        final Quaternionf rotation = reticleModel.getUnnormalizedRotation(
                new Quaternionf()).normalize();
        return new Matrix4f().translationRotate(
                new Vector3f(source.x, reticle.y, reticle.z), rotation);
    }

    private static Matrix4f updateSightPoseTarget(final GunRenderContext context,
                                                  final Matrix4f cameraAnchor,
                                                  final Matrix4f target,
                                                  final float aimProgress) {
        // The switch weight is tracked per sight identity, so a change of gun, modules, sight or
        // reticle node restarts the transition.
        final String identity = sightCalibrationKey(context);
        final long now = System.nanoTime();
        final GunWeaponStatus status = GunWeaponStatus.INSTANCE;
        // Hybrid sights use their configured transition time.
        final float switchWeight = status.hasHybridSight()
                ? SIGHT_POSE_TRANSITION.updateSwitchWeight(identity, aimProgress,
                status.hybridViewTransitionSeconds(), now)
                : SIGHT_POSE_TRANSITION.updateSwitchWeight(identity, aimProgress, now);
        // At weight zero the current pose is frozen as the new start and returned as-is. The
        // anchor is used only if the current pose were null, which the initialised field never is.
        if (switchWeight <= 0.0F) {
            // A new transition starts from the last produced pose.
            sightPoseFrom = new Matrix4f(sightPoseCurrent == null
                    ? cameraAnchor : sightPoseCurrent);
            sightPoseTo = new Matrix4f(target);
            sightPoseCurrent = new Matrix4f(sightPoseFrom);
            return sightPoseCurrent;
        }
        // A finished transition snaps all three matrices to the target, so the next restart begins
        // from it.
        if (switchWeight >= 1.0F) {
            sightPoseFrom = new Matrix4f(target);
            sightPoseTo.set(target);
            sightPoseCurrent = new Matrix4f(target);
            return sightPoseCurrent;
        }
        // The transition's end point follows the current target every frame.
        sightPoseTo.set(target);
        // Example: at weight 0.5 the pose sits halfway between the frozen start and this frame's
        // target.
        sightPoseCurrent = blendTransform(sightPoseFrom, sightPoseTo,
                switchWeight);
        return sightPoseCurrent;
    }

    private static String sightCalibrationKey(final GunRenderContext context) {
        final ClientModuleTreeCache.Snapshot tree =
                ClientModuleTreeCache.get(context.stack());
        // A null tree snapshot contributes an empty signature; a null sight id or reticle node
        // appears as the text "null" through string concatenation.
        final String signature = tree == null ? "" : tree.signature();
        // Keyed by gun identity, module signature, active sight and reticle node.
        return GunData.identityId(context.stack()) + '|'
                + signature + '|' + GunWeaponStatus.INSTANCE.activeSightId()
                + '|' + GunWeaponStatus.INSTANCE.reticleNode();
    }

    /**
     * Holds one reticle matrix for a single frame and key; callers always
     * receive copies.
     */
    private static final class ReticleMatrixFrameCache {
        /**
         * Long.MIN_VALUE marks the cache as empty, so no real frame index matches.
         */
        private long frame = Long.MIN_VALUE;
        private String key = "";
        private Matrix4f matrix;

        /**
         * Hits only for the same frame index and key with a stored matrix, and returns a copy so
         * callers cannot alter the cached value.
         */
        private Matrix4f get(final long nextFrame, final String nextKey) {
            return nextFrame == frame && nextKey != null && nextKey.equals(key)
                    && matrix != null ? new Matrix4f(matrix) : null;
        }

        private void put(final long nextFrame, final String nextKey,
                         final Matrix4f nextMatrix) {
            frame = nextFrame;
            key = nextKey == null ? "" : nextKey;
            // Stores a copy so later changes to the caller's matrix do not leak into the cache.
            matrix = nextMatrix == null ? null : new Matrix4f(nextMatrix);
        }

        private void clear() {
            frame = Long.MIN_VALUE;
            key = "";
            matrix = null;
        }
    }

    private static Matrix4f reticleMatrix(
            final GunRenderSession session,
            final GunRenderContext renderContext,
            final JmeBonePoseSampler poseSampler,
            final ReticleSource source) {
        final String reticleNode = source.reticleNode();
        final ModuleTree.Unit expectedUnit = source.unit();
        final GunDefinition.ModuleDefinition moduleDefinition =
                source.module();
        final String unitKey = expectedUnit == null
                ? "" : expectedUnit.nodeId();
        final String moduleKey = moduleDefinition == null
                ? "" : moduleDefinition.id();
        // The key includes the gun identity, modify id, unit, module, reticle node and the
        // sampler's identity hash, so different samplers in one frame do not share a matrix.
        final String cacheKey = GunData.identityId(renderContext.stack()) + '|'
                + GunData.modifyId(renderContext.stack()) + '|' + unitKey
                + '|' + moduleKey + '|' + reticleNode
                + '|' + System.identityHashCode(poseSampler);
        // Reuse the matrix resolved earlier in the same pose frame.
        final long frame = RuntimeBonePoseCache.frameIndex();
        final Matrix4f cached = RETICLE_MATRIX_CACHE.get(frame, cacheKey);
        if (cached != null) {
            return cached;
        }
        Matrix4f resolvedMatrix = null;
        // Tries the marker inside the sight's own module unit first; if that fails, it looks up
        // the node anywhere in the session.
        if (expectedUnit != null && moduleDefinition != null) {
            // Prefer the marker inside the sight's own module unit.
            resolvedMatrix = session.resolveMarkerMatrix(
                    reticleNode, expectedUnit.nodeId(), true, expectedUnit);
        }
        if (resolvedMatrix == null) {
            resolvedMatrix = session.resolveMarkerMatrix(
                    reticleNode, null, true, null);
        }
        if (resolvedMatrix != null) {
            // Only successful lookups are cached; a miss is retried on every call.
            RETICLE_MATRIX_CACHE.put(RuntimeBonePoseCache.frameIndex(),
                    cacheKey, resolvedMatrix);
            return new Matrix4f(resolvedMatrix);
        }
        return null;
    }

    private static Matrix4f reticleMatrix(final GunRenderContext renderContext,
                                          final JmeBonePoseSampler poseSampler,
                                          final String reticleNode) {
        final GunRenderSession session = renderContext.session();
        final String masterSightId = GunWeaponStatus.INSTANCE.activeSightId();
        // A blank sight id or "none" in any letter case skips the module-aware lookup.
        if (masterSightId != null && !masterSightId.isBlank()
                && !"none".equalsIgnoreCase(masterSightId)) {
            final ReticleSource source = reticleSourceFor(renderContext,
                    GunWeaponStatus.INSTANCE, masterSightId);
            if (source != null) {
                // Keeps the matched unit and module but uses the reticle node passed in, which
                // comes from the weapon status.
                final Matrix4f matrix = reticleMatrix(session, renderContext,
                        poseSampler, new ReticleSource(source.unit(),
                                source.module(), reticleNode));
                if (matrix != null) {
                    return matrix;
                }
            }
        }
        // Without a resolvable sight source, look the marker up anywhere.
        return session.resolveMarkerMatrix(reticleNode, null, true, null);
    }

    /**
     * Lerps translation and slerps normalized rotation with progress clamped to [0, 1]; scale and
     * shear of either input are discarded, and a new matrix is always returned.
     */
    private static Matrix4f blendTransform(final Matrix4f from, final Matrix4f to,
                                           final float progress) {
        final float t = Math.clamp(progress, 0.0F, 1.0F);
        final Vector3f translation = from.getTranslation(new Vector3f())
                .lerp(to.getTranslation(new Vector3f()), t);
        final Quaternionf rotation = from.getUnnormalizedRotation(new Quaternionf())
                .normalize()
                .slerp(to.getUnnormalizedRotation(new Quaternionf()).normalize(), t);
        return new Matrix4f().translationRotate(translation, rotation);
    }
}
