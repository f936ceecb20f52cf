/*
 * Finds the transform of a named bone or marker for first-person gun rendering. Every public
 * lookup goes through the private resolve. That method hands off to the context's render graph,
 * choosing graph-first or module-first order, or falls back to the root sampler when there is no
 * graph. The indexed variants then convert the result into this class's ResolvedMarker with a bone
 * index and with local, model, camera-space and world-space matrices. Root bone lookup uses an
 * index from the modular model, marker index before bone index, and uses a name lookup only when
 * no non-empty model is given.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.function.Function;

import org.joml.Matrix4f;

/**
 * Resolves markers over the client render graph, falling back to the root
 * model's bones when no render graph is available. Markers on the main gun
 * are exposed as root-source markers.
 */
public final class RenderGraphMarkerResolver {
    private RenderGraphMarkerResolver() {
    }

    /**
     * ROOT covers main-gun markers and MODULE covers markers on attached modules.
     */
    public enum Source {ROOT, MODULE}

    public record ResolvedMarker(
        String boneName,
        Source source,
        ModuleTree.Unit unit,
        GunDefinition.ModuleDefinition module,
        int boneIndex,
        Matrix4f localMatrix,
        Matrix4f modelMatrix,
        Matrix4f cameraSpaceMatrix,
        Matrix4f worldSpaceMatrix
    ) {
        /**
         * Every matrix is copied, so later changes to the caller's matrices do not reach the
         * record. modelMatrix is assigned before the camera and world defaults, so a null model
         * matrix makes all three default to identity, and a missing source becomes ROOT.
         */
        public ResolvedMarker {
            source = source == null ? Source.ROOT : source;
            localMatrix = localMatrix == null ? new Matrix4f() : new Matrix4f(localMatrix);
            modelMatrix = modelMatrix == null ? new Matrix4f() : new Matrix4f(modelMatrix);
            cameraSpaceMatrix = cameraSpaceMatrix == null
                ? new Matrix4f(modelMatrix) : new Matrix4f(cameraSpaceMatrix);
            worldSpaceMatrix = worldSpaceMatrix == null
                ? new Matrix4f(modelMatrix) : new Matrix4f(worldSpaceMatrix);
        }

        public boolean mainGun() {
            return source == Source.ROOT;
        }
    }

    /**
     * The graph-first and module-first entry points differ only in which render graph method they
     * call; without a render graph they behave identically.
     */
    public static ModuleRenderPlan.ResolvedMarker resolve(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        String boneName,
        String preferredNodeId,
        boolean markerSpace
    ) {
        return resolve(context, sampler, boneName, preferredNodeId, markerSpace, false);
    }

    public static ModuleRenderPlan.ResolvedMarker resolveModuleFirst(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        String boneName,
        String preferredNodeId,
        boolean markerSpace
    ) {
        return resolve(context, sampler, boneName, preferredNodeId, markerSpace, true);
    }

    /**
     * Resolves a marker and converts it into index-based marker data with
     * local, model, camera-space and world-space matrices.
     */
    public static ResolvedMarker resolveIndexed(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        String boneName,
        String preferredNodeId,
        boolean markerSpace
    ) {
        // Without transforms, the camera-space and world-space matrices are copies of the model
        // matrix.
        return resolveIndexed(context, sampler, boneName, preferredNodeId, markerSpace, null, null);
    }

    public static ResolvedMarker resolveIndexed(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        String boneName,
        String preferredNodeId,
        boolean markerSpace,
        Matrix4f cameraTransform,
        Matrix4f worldTransform
    ) {
        return toIndexed(context, sampler, resolve(
            context, sampler, boneName, preferredNodeId, markerSpace, false), cameraTransform, worldTransform);
    }

    public static ResolvedMarker resolveIndexedModuleFirst(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        String boneName,
        String preferredNodeId,
        boolean markerSpace
    ) {
        return toIndexed(context, sampler, resolve(
            context, sampler, boneName, preferredNodeId, markerSpace, true), null, null);
    }

    private static ModuleRenderPlan.ResolvedMarker resolve(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        String boneName,
        String preferredNodeId,
        boolean markerSpace,
        boolean moduleFirst
    ) {
        // A null or blank name returns null before any lookup.
        if (boneName == null || boneName.isBlank()) return null;
        // Fallback path: the bone is resolved directly from the root sampler, and the marker
        // carries the root index from the modular model (-1 when none is found).
        if (context == null || context.renderGraph() == null) {
            Function<String, Matrix4f> directRootResolver = rootResolver(
                context == null ? null : context.modularModel(), sampler, markerSpace);
            Matrix4f root = directRootResolver.apply(boneName);
            if (root == null) return null;
            return new ModuleRenderPlan.ResolvedMarker(boneName, null, null, root,
                true, rootBoneIndex(context == null ? null : context.modularModel(), boneName));
        }
        return moduleFirst
            ? context.renderGraph().resolveMarkerModuleFirst(sampler, boneName, preferredNodeId, markerSpace)
            : context.renderGraph().resolveMarker(sampler, boneName, preferredNodeId, markerSpace);
    }

    private static ResolvedMarker toIndexed(
        FirstPersonGunRenderContext context,
        JmeBonePoseSampler sampler,
        ModuleRenderPlan.ResolvedMarker marker,
        Matrix4f cameraTransform,
        Matrix4f worldTransform
    ) {
        if (marker == null) return null;
        Source source = marker.mainGun() ? Source.ROOT : Source.MODULE;
        int boneIndex = marker.boneIndex();
        // A main-gun marker that arrives without an index (negative) gets one looked up from the
        // context's modular model.
        if (source == Source.ROOT && boneIndex < 0) {
            boneIndex = rootBoneIndex(context == null ? null : context.modularModel(), marker.boneName());
        }
        Matrix4f model = new Matrix4f(marker.matrix());
        Matrix4f local = localMarkerMatrix(context, sampler, marker, source);
        // JOML mul post-multiplies, so the result is transform × model and the marker's model
        // matrix is applied first. For example, a camera transform that translates z by -1 moves
        // the marker's position 1 unit along -z.
        Matrix4f camera = cameraTransform == null ? new Matrix4f(model) : new Matrix4f(cameraTransform).mul(model);
        Matrix4f world = worldTransform == null ? new Matrix4f(model) : new Matrix4f(worldTransform).mul(model);
        return new ResolvedMarker(marker.boneName(), source, marker.unit(), marker.module(),
            boneIndex, local, model, camera, world);
    }

    /**
     * Module markers take the module's compiled model marker matrix, root markers take the root
     * bone's global matrix outside marker space, and either falls back to a copy of the resolved
     * model matrix.
     */
    private static Matrix4f localMarkerMatrix(
        FirstPersonGunRenderContext context, JmeBonePoseSampler sampler,
        ModuleRenderPlan.ResolvedMarker marker, Source source
    ) {
        if (marker == null) return null;
        if (source == Source.MODULE && context != null && context.moduleRenderPlan() != null) {
            ModuleRenderInstance instance = context.moduleRenderPlan().instance(marker.unit());
            if (instance != null && instance.modularModel() != null) {
                Matrix4f local = instance.modularModel().compiledModel().markerMatrix(marker.boneName(), false);
                if (local != null) return new Matrix4f(local);
            }
        }
        if (source == Source.ROOT) {
            Matrix4f root = rootBone(context == null ? null : context.modularModel(), sampler, marker.boneName(), false);
            if (root != null) return root;
        }
        return new Matrix4f(marker.matrix());
    }

    /**
     * The marker table is checked before the bone table; the result is -1 when neither has the
     * name or the input is missing.
     */
    private static int rootBoneIndex(ModularRenderModel model, String boneName) {
        if (model == null || boneName == null || boneName.isBlank()) return -1;
        int markerIndex = model.markerIndex().indexOf(boneName);
        return markerIndex >= 0 ? markerIndex : model.boneIndex().indexOf(boneName);
    }

    public static Function<String, Matrix4f> rootResolver(JmeBonePoseSampler sampler, boolean markerSpace) {
        return boneName -> rootBone(sampler, boneName, markerSpace);
    }

    public static Function<String, Matrix4f> rootResolver(
        ModularRenderModel model, JmeBonePoseSampler sampler, boolean markerSpace
    ) {
        return boneName -> rootBone(model, sampler, boneName, markerSpace);
    }

    /**
     * Name-based lookup. Marker space reads markerGlobal; otherwise a render status's global
     * matrix is preferred over the sampler's own global. The result is always a fresh copy.
     */
    public static Matrix4f rootBone(JmeBonePoseSampler sampler, String boneName, boolean markerSpace) {
        if (sampler == null || boneName == null || boneName.isBlank() || !sampler.hasBone(boneName))
            return null;
        if (markerSpace) return new Matrix4f(sampler.markerGlobal(boneName));
        RuntimeBoneRenderStatus status = sampler.status(boneName);
        Matrix4f global = status == null ? sampler.global(boneName) : status.global();
        return global == null ? null : new Matrix4f(global);
    }

    public static Matrix4f rootBone(
        ModularRenderModel model, JmeBonePoseSampler sampler, String boneName, boolean markerSpace
    ) {
        if (sampler == null || boneName == null || boneName.isBlank()) return null;
        int index = rootBoneIndex(model, boneName);
        // Index-based lookup that follows the same choice between marker space, status global and
        // sampler global as the name-based overload.
        if (index >= 0) {
            if (markerSpace) return new Matrix4f(sampler.markerGlobal(index));
            RuntimeBoneRenderStatus status = sampler.status(index);
            Matrix4f global = status == null ? sampler.global(index) : status.global();
            return global == null ? null : new Matrix4f(global);
        }
        // Name lookup only when no indexed model is available.
        return model != null && !model.empty()
            ? null : rootBone(sampler, boneName, markerSpace);
    }
}
