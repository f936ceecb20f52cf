/*
 * Builds skeletal poses for module models attached to the gun. moduleRootRenderResolver gives the
 * render plan resolver a callback that, for an anchor node, finds the first plan instance that
 * follows gun animation and owns that node, then composes its graph pose with the animated marker.
 * moduleAnimationPose merges up to three pose sources, namely retargeted gun animation, a hybrid
 * sight flip and charm physics, into one ModuleBonePose. It returns null when none applies, and
 * moduleBoneGlobal then falls back to the model's static node transform.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.charm.CharmPhysicsManager;
import com.selrinia.gwo.client.render.context.GunDisplayContext;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.client.render.context.ModuleRenderPlanResolver;
import com.selrinia.gwo.client.sight.HybridSightAnimator;
import com.selrinia.gwo.client.thirdperson.ThirdPersonAnimationLod;
import com.selrinia.gwo.client.thirdperson.ThirdPersonRenderOwner;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.Map;
import java.util.function.Function;

import org.joml.Matrix4f;

/** Resolves graph and per-module skeletal poses. */
final class ModulePoseResolver {
    /**
     * Shared instance that is returned directly, so callers must not mutate it.
     */
    private static final Matrix4f IDENTITY_MATRIX = new Matrix4f();

    private ModulePoseResolver() {
    }

    static Function<String, Matrix4f> moduleRootRenderResolver(
            GunRenderContext renderContext,
            boolean modifyScreenRender
    ) {
        return ModuleRenderPlanResolver.rootMarkers(renderContext.statusCache(),
                (receiverResolver, anchorNode) -> animatedModuleMarker(
                        renderContext, receiverResolver, anchorNode, modifyScreenRender));
    }

    /**
     * Returns null when the plan is missing or empty, or when no instance qualifies, so the caller
     * can use its own marker instead.
     */
    private static Matrix4f animatedModuleMarker(
            GunRenderContext renderContext,
            Function<String, Matrix4f> receiverResolver,
            String anchorNode,
            boolean modifyScreenRender
    ) {
        ModuleRenderPlan plan = renderContext.moduleRenderPlan();
        if (plan == null || plan.empty())
            return null;
        for (ModuleRenderInstance item : plan.instances()) {
            var module = item.module();
            if (module == null
                    || !Boolean.parseBoolean(module.states()
                    .getOrDefault("follow_gun_animation", "false")))
                continue;
            var model = item.model();
            if (model == null || model.isEmpty() || model.nodeInfo(anchorNode) == null)
                continue;
            var graphPose = plan.resolveNodePose(item.unit().nodeId(), receiverResolver);
            if (graphPose == null)
                continue;
            var bonePose = moduleAnimationPose(
                    item.unit(), module, model, graphPose.matrix(), renderContext, modifyScreenRender);
            if (bonePose == null)
                continue;
            // The graph matrix is copied before mul, so the plan's pose matrix is left unchanged.
            return new Matrix4f(graphPose.matrix()).mul(bonePose.markerGlobal(anchorNode));
        }
        return null;
    }

    static ModuleBonePose moduleAnimationPose(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            Matrix4f graphPose,
            GunRenderContext renderContext,
            boolean modifyScreenRender
    ) {
        if (module == null || model == null || renderContext == null)
            return null;
        final boolean hasPoseBinding = Boolean.parseBoolean(
                module.states().getOrDefault("follow_gun_animation", "false"));
        HybridSightAnimator.Sample hybridSample = ModuleOpticalPolicy.hybridSample(module, renderContext);
        Map<String, Matrix4f> physicsGlobals = CharmPhysicsManager.sample(
                unit, module, model, graphPose, renderContext, modifyScreenRender);
        // Charm physics is sampled before this check because its result is one of the three
        // reasons to build a pose.
        if (!hasPoseBinding && hybridSample == null && physicsGlobals.isEmpty())
            return null;
        JmeBonePoseSampler sampler = null;
        if (hasPoseBinding) {
            AnimationPose gunPose = renderContext.pose();
            // Without a gun pose, a rest pose of the module model at time 0 is used.
            AnimationPose modulePose = gunPose == null
                    ? new AnimationPose(model, null, 0.0F)
                    : gunPose.retargetView(model);
            // In third person, with a known entity, an LOD sampler keyed by "module:" plus the
            // module id and the gun identity is used. Otherwise a lazy sampler is used.
            sampler = GunDisplayContext.isThirdPerson(renderContext.displayContext())
                    && ThirdPersonRenderOwner.currentEntity() != null
                    ? ThirdPersonAnimationLod.sampler(
                    "module:" + module.id(), ThirdPersonRenderOwner.currentEntity(),
                    GunData.identityId(renderContext.stack()), model, modulePose)
                    : JmeBonePoseSampler.createLazy(model, modulePose);
        }
        Matrix4f anchorCorrection = new Matrix4f();
        // animation_root_node takes priority, then model_anchor_node.
        String animationRoot = module.states().getOrDefault("animation_root_node",
                module.states().getOrDefault("model_anchor_node", ""));
        // anchorCorrection is the bind pose times the inverse of the animated root. This cancels
        // the root's own animated motion while children keep their relative animation. When the
        // determinant is near zero, the matrix cannot be inverted and the correction stays
        // identity.
        if (sampler != null && !animationRoot.isBlank() && sampler.hasBone(animationRoot)) {
            Matrix4f animated = sampler.global(animationRoot);
            if (Math.abs(animated.determinant()) > 1.0E-8F) {
                anchorCorrection.set(sampler.bindGlobal(animationRoot))
                        .mul(new Matrix4f(animated).invert());
            }
        }
        // Only non-stacked hybrids flip. The angle is flipDegrees times flippedWeight, so 90
        // degrees at weight 0.5 gives 45 degrees, about 0.785 radians.
        boolean hybridFlip = hybridSample != null
                && !HybridSightState.isStacked(module);
        String hybridBone = hybridFlip ? HybridSightState.flipBone(module) : "";
        float radians = !hybridFlip ? 0.0F
                : (float) Math.toRadians(
                HybridSightState.flipDegrees(module) * hybridSample.flippedWeight());
        // The axis defaults to "+x" when there is no hybrid sample.
        String hybridAxis = hybridSample == null
                ? "+x" : HybridSightState.flipAxis(module);
        return new ModuleBonePose(
                model, sampler, anchorCorrection, hybridBone, hybridAxis, radians, physicsGlobals);
    }

    /**
     * A built pose takes priority; otherwise the bind-time global transform is used, and a missing
     * model or node gives identity.
     */
    static Matrix4f moduleBoneGlobal(
            GltfModelCache.BakedGltfModel model,
            ModuleBonePose moduleBonePose,
            String boneName
    ) {
        if (moduleBonePose != null)
            return moduleBonePose.global(boneName);
        GltfModelCache.NodeInfo info = model == null ? null : model.nodeInfo(boneName);
        return info == null ? IDENTITY_MATRIX : info.globalTransform();
    }
}
