/*
 * Computes per-bone local and global matrices for a baked glTF model, either by following an
 * external AnimationPose or, when a gun definition and animation set are both supplied, by
 * sampling a resolved RuntimePoseGraph base clip and its ordered layers as
 * translation/rotation/scale poses. Construction gives every glTF node and jME bone an index into
 * parallel arrays; update(...) then compiles the layer list and bakes the whole hierarchy from the
 * roots down. The per-frame updateInPlace(...) receives only new times and weights, marks the
 * bones whose values can change plus their ancestors, and recomputes just those branches in place.
 * A static cache shared by all instances holds clip poses for layers treated as static, keyed per
 * model. Results are read through copying accessors, the live arrays or the flattened view, and
 * outputGeneration advances whenever new output was produced.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.GunAnimationStateMachine;
import com.selrinia.gwo.client.jme.JmeRuntimeModel;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RuntimeBonePose {

    /**
     * Shared by every instance and keyed by model identity, so two equal but distinct model
     * objects keep separate entries; each inner map holds StaticClipPose samples by StaticLayerKey
     * and is emptied only through clearStaticCaches.
     */
    private static final Map<GltfModelCache.BakedGltfModel, Map<StaticLayerKey, StaticClipPose>> STATIC_LAYER_CACHE
            = new IdentityHashMap<>();

    private final GltfModelCache.BakedGltfModel model;
    private AnimationPose sourcePose;
    private GunDefinition definition;
    private GunAnimationCache.AnimationSet animationSet;
    private RuntimeBaseSample baseSample;
    private RuntimeAnimationSnapshot animationSnapshot;
    /**
     * True only when update received both a definition and an animation set; it selects between
     * sampling the pose graph and following sourcePose.
     */
    private boolean runtimeMode;

    /**
     * Dense name-to-index map built once in initializeBoneIndex: glTF node names first in model
     * order, then jME bones not already present, numbered 0, 1, 2 in the order they are added.
     */
    private final Map<String, Integer> boneIndices = new HashMap<>();
    private String[] indexedBoneNames = new String[0];
    /**
     * Local matrices from runtime bakes, allocated lazily per bone and overwritten in place
     * afterwards.
     */
    private Matrix4f[] indexedLocals = new Matrix4f[0];
    private Matrix4f[] indexedGlobals = new Matrix4f[0];
    private Matrix4f[] indexedBindGlobals = new Matrix4f[0];
    private RuntimeBoneRenderStatus[] indexedStatuses = new RuntimeBoneRenderStatus[0];
    /**
     * Parent index per bone, or -1 for roots; indexedChildren and indexedRoots describe the same
     * tree seen downward.
     */
    private int[] indexedParents = new int[0];
    private int[][] indexedChildren = new int[0][];
    private int[] indexedRoots = new int[0];
    /**
     * Bones whose local transform must be resampled in the current bake pass.
     */
    private boolean[] localDirtyScratch = new boolean[0];
    /**
     * Bones that are dirty themselves or have a dirty descendant; compileDirtyBranches sets these
     * so the partial bake knows which subtrees to descend into.
     */
    private boolean[] branchDirtyScratch = new boolean[0];
    private FlattenedBonePose flattenedPose = FlattenedBonePose.EMPTY;
    /**
     * Marks bones already handled in the current bake pass, so a bone that is reached twice, for
     * example through a parent cycle, is computed only once.
     */
    private boolean[] visitedIndexedScratch = new boolean[0];

    // Name-keyed fallbacks and caches; indexed bones are stored in the arrays above.
    private final Map<String, Matrix4f> globals = new HashMap<>();
    private final Map<String, Matrix4f> bindGlobals = new HashMap<>();
    /**
     * Per-name cache of computeBindGlobalSource results, kept for the instance's lifetime and
     * handed out as shared instances.
     */
    private final Map<String, Matrix4f> bindGlobalSourceCache = new HashMap<>();
    /**
     * Per-name cache for bindLocalFromRuntime, which serves indexed bones that have no glTF node
     * info.
     */
    private final Map<String, Matrix4f> bindLocalSourceCache = new HashMap<>();
    private final Map<String, RuntimeBoneRenderStatus> statuses = new HashMap<>();

    /**
     * Clip lookups keyed by clip name: clip() uses the animation set's general lookup and
     * exactClip() its exact lookup. Neither cache is cleared when update() receives a new set.
     */
    private final Map<String, GunAnimationCache.Clip> clipCache = new HashMap<>();
    private final Map<String, GunAnimationCache.Clip> exactClipCache = new HashMap<>();
    /**
     * Compiled per-bone channel access keyed by clip object identity and built against this
     * instance's bone index order.
     */
    private final Map<GunAnimationCache.Clip, IndexedClipChannels> clipAccessCache = new IdentityHashMap<>();
    /**
     * One scratch transform, filled by every live clip sample and read at once by
     * MutableLocalPose.apply.
     */
    private final GunAnimationCache.MutableBoneTransform transformScratch
            = new GunAnimationCache.MutableBoneTransform();
    /**
     * Accumulator for the bone currently being evaluated; runtimeLocalInto writes the base and
     * layers into it, and applyFollowedBoneDelta rewrites it.
     */
    private final MutableLocalPose mixedPose = new MutableLocalPose();
    private final MutableLocalPose overlayPose = new MutableLocalPose();
    private final MutableLocalPose pairedOverlayPose = new MutableLocalPose();
    /**
     * Snapshot of the base-clip sample used by BASE_ADDITIVE layers; bindReferencePose holds the
     * node's bind local for BIND_ADDITIVE layers.
     */
    private final MutableLocalPose baseReferencePose = new MutableLocalPose();
    private final MutableLocalPose bindReferencePose = new MutableLocalPose();
    private final MutableLocalPose clipStartReferencePose = new MutableLocalPose();
    /**
     * Scratch poses for applyFollowedBoneDelta, which evaluates the follow source bone separately
     * from the target bone held in mixedPose.
     */
    private final MutableLocalPose followBasePose = new MutableLocalPose();
    private final MutableLocalPose followBindPose = new MutableLocalPose();
    private final MutableLocalPose followOverlayPose = new MutableLocalPose();
    private final MutableLocalPose followResultPose = new MutableLocalPose();
    /**
     * Matrix scratch for the follow delta: the source before and after the layer, the inverse of
     * before, and the target's current and resulting matrices.
     */
    private final Matrix4f followBeforeMatrix = new Matrix4f();
    private final Matrix4f followAfterMatrix = new Matrix4f();
    private final Matrix4f followInverseMatrix = new Matrix4f();
    private final Matrix4f followCurrentTargetMatrix = new Matrix4f();
    private final Matrix4f followTargetMatrix = new Matrix4f();
    /**
     * Never written after construction; it supplies the identity parent for roots and for bones
     * whose parent was not visited.
     */
    private final Matrix4f identityParent = new Matrix4f();
    private String baseClipName;
    /**
     * Channel access for the base clip; null outside runtime mode or when the graph names no base
     * clip.
     */
    private IndexedClipChannels baseClipAccess;
    private float baseTime;
    private RuntimePoseGraph.Graph poseGraph;
    private List<RuntimePoseGraph.LayerNode> runtimeLayers = List.of();
    /**
     * Same order as runtimeLayers; updateInPlace matches PoseUpdate layer slots to these entries
     * by position.
     */
    private List<CompiledLayer> compiledRuntimeLayers = List.of();
    /**
     * Counts calls to the full update(...), including the one made by the constructor.
     */
    private int structureCompileCount;
    private boolean runtimePoseInitialized;
    /**
     * Starts at 1 and advances when update replaces an existing runtime pose or when updateInPlace
     * actually recomputes bones, so readers can compare values to detect new output.
     */
    private long outputGeneration = 1L;
    /**
     * Local evaluations and global recomputations done by the most recent bake pass; both reset to
     * zero when updateInPlace finds nothing dirty.
     */
    private int lastLocalEvaluationCount;
    private int lastGlobalUpdateCount;

    /**
     * Each shorter constructor passes null for the inputs it lacks; the full constructor below
     * does the work.
     */
    private RuntimeBonePose(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose) {
        this(model, sourcePose, null, null);
    }

    private RuntimeBonePose(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose, GunDefinition definition,
                            GunAnimationCache.AnimationSet animationSet) {
        this(model, sourcePose, definition, animationSet, null);
    }

    private RuntimeBonePose(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose, GunDefinition definition,
                            GunAnimationCache.AnimationSet animationSet, RuntimeBaseSample baseSample) {
        this(model, sourcePose, definition, animationSet, baseSample, null);
    }

    private RuntimeBonePose(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose, GunDefinition definition,
                            GunAnimationCache.AnimationSet animationSet, RuntimeBaseSample baseSample,
                            RuntimeAnimationSnapshot animationSnapshot) {
        // The model must be set first because initializeBoneIndex reads it. The bone index and
        // array sizes fixed here last for the instance's lifetime, and the update call then bakes
        // the first pose.
        this.model = model;
        initializeBoneIndex();
        update(sourcePose, definition, animationSet, baseSample, animationSnapshot);
    }

    /**
     * Same as the five-argument form, with no animation snapshot.
     */
    public void update(AnimationPose sourcePose, GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                       RuntimeBaseSample baseSample) {
        update(sourcePose, definition, animationSet, baseSample, null);
    }

    /**
     * Full rebuild: stores the inputs, resolves the pose graph, compiles the layers and bakes
     * every bone. Use it whenever the layer list or its order may change, because updateInPlace
     * only refreshes the times and weights of the layers compiled here.
     */
    public void update(AnimationPose sourcePose, GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                       RuntimeBaseSample baseSample, RuntimeAnimationSnapshot animationSnapshot) {
        this.sourcePose = sourcePose;
        this.definition = definition;
        this.animationSet = animationSet;
        this.baseSample = baseSample;
        this.animationSnapshot = animationSnapshot;
        this.runtimeMode = definition != null && animationSet != null;
        this.poseGraph = runtimeMode ? computePoseGraph() : null;
        this.baseClipName = poseGraph == null ? null : poseGraph.base().clipName();
        GunAnimationCache.Clip resolvedBaseClip = poseGraph == null ? null : poseGraph.base().resolvedClip();
        // The base clip prefers the clip the graph already resolved and otherwise falls back to
        // the general clip() lookup by name, whereas layers fall back to exactClip.
        this.baseClipAccess = runtimeMode && baseClipName != null
                ? clipAccess(resolvedBaseClip != null ? resolvedBaseClip : clip(baseClipName)) : null;
        this.baseTime = poseGraph == null ? 0f : poseGraph.base().timeSeconds();
        this.runtimeLayers = poseGraph == null ? List.of() : poseGraph.layers();
        // Layer masks and follow targets are rebuilt from the new graph on every full update.
        this.compiledRuntimeLayers = compileRuntimeLayers(runtimeLayers);
        structureCompileCount++;
        bake();
        // The generation only advances when a runtime pose already existed. The constructor's
        // first runtime bake keeps it at 1, the next update moves it to 2, and a switch to
        // non-runtime mode still bumps it once before the flag is cleared.
        if (runtimePoseInitialized) {
            outputGeneration++;
        }
        runtimePoseInitialized = runtimeMode;
    }

    /**
     * Cheap per-frame path: compares new times and weights with the stored ones, marks only bones
     * whose sampled values can change, and rebakes the affected subtrees. It does nothing outside
     * runtime mode or for a null update, and layer slots follow the order compiled by the last
     * update.
     */
    public void updateInPlace(PoseUpdate update) {
        if (!runtimeMode || update == null) {
            return;
        }
        // Dirty flags belong to a single pass, so they are cleared before this frame's marks are
        // made.
        java.util.Arrays.fill(localDirtyScratch, false);
        java.util.Arrays.fill(branchDirtyScratch, false);
        // Must run before baseTime is overwritten, because it compares the old base time with the
        // new one.
        boolean dirty = markBaseTimeDirty(update.baseTime());
        baseTime = update.baseTime();
        for (int index = 0; index < compiledRuntimeLayers.size(); index++) {
            CompiledLayer layer = compiledRuntimeLayers.get(index);
            // Layers without a slot in the update are driven to zero time and weight. This marks
            // their bones dirty once if they were visible, and afterwards affects() excludes them.
            if (index < update.layerCount()) {
                dirty |= layer.markDirtyAndUpdate(
                        localDirtyScratch,
                        update.layerTime(index),
                        update.layerWeight(index),
                        update.pairedTime(index),
                        update.pairedWeight(index));
            } else {
                dirty |= layer.markDirtyAndUpdate(localDirtyScratch, 0f, 0f, 0f, 0f);
            }
        }
        // Nothing changed: matrices, statuses and the generation stay as they were.
        if (!dirty) {
            lastLocalEvaluationCount = 0;
            lastGlobalUpdateCount = 0;
            return;
        }
        // Ancestors of dirty bones are marked first so the partial bake can reach those bones from
        // the roots.
        compileDirtyBranches();
        bakeRuntimeHierarchy(false);
        outputGeneration++;
    }

    int structureCompileCount() { return structureCompileCount; }

    long outputGeneration() { return outputGeneration; }

    int lastLocalEvaluationCount() { return lastLocalEvaluationCount; }

    int lastGlobalUpdateCount() { return lastGlobalUpdateCount; }

    /**
     * Returns the live indexed array, not a copy, so later bakes are visible through it.
     */
    Matrix4f[] globalStorage() { return indexedGlobals; }

    RuntimeBoneRenderStatus[] statusStorage() { return indexedStatuses; }

    /**
     * Non-runtime factory: output follows sourcePose, or the bind pose when sourcePose is absent
     * or not animated.
     */
    public static RuntimeBonePose bake(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose) {
        return new RuntimeBonePose(model, sourcePose);
    }

    /**
     * Runtime factory when both definition and animationSet are non-null; with either one null it
     * behaves like the two-argument form.
     */
    public static RuntimeBonePose bake(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose,
                                       GunDefinition definition, GunAnimationCache.AnimationSet animationSet) {
        return new RuntimeBonePose(model, sourcePose, definition, animationSet);
    }

    public static RuntimeBonePose bake(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose,
                                       GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                                       RuntimeBaseSample baseSample) {
        return bake(model, sourcePose, definition, animationSet, baseSample, null);
    }

    /**
     * Also accepts a snapshot whose pose graph, when present, is used instead of resolving a new
     * one.
     */
    public static RuntimeBonePose bake(GltfModelCache.BakedGltfModel model, AnimationPose sourcePose,
                                       GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                                       RuntimeBaseSample baseSample,
                                       RuntimeAnimationSnapshot animationSnapshot) {
        return new RuntimeBonePose(model, sourcePose, definition, animationSet, baseSample, animationSnapshot);
    }

    /**
     * Drops the cached static layer poses for every model; instances rebuild entries lazily on
     * their next sample.
     */
    public static void clearStaticCaches() {
        STATIC_LAYER_CACHE.clear();
    }

    /**
     * True when the bone has a status, a stored global or bind matrix, or node info in the model.
     */
    public boolean hasBone(String boneName) {
        return status(boneName) != null || globalRef(boneName) != null || bindGlobalRef(boneName) != null
                || model != null && model.nodeInfo(boneName) != null;
    }

    /**
     * Returns a fresh copy: the status's global when a status exists, otherwise the stored global,
     * otherwise identity for unknown names.
     */
    public Matrix4f global(String boneName) {
        RuntimeBoneRenderStatus status = status(boneName);
        if (status != null) {
            return new Matrix4f(status.global());
        }
        Matrix4f matrix = globalRef(boneName);
        return matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f bindGlobal(String boneName) {
        RuntimeBoneRenderStatus status = status(boneName);
        if (status != null) {
            return new Matrix4f(status.bindGlobal());
        }
        Matrix4f matrix = bindGlobalRef(boneName);
        return matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    /**
     * Indexed names always read the array slot, even while it is still null; the name map serves
     * only names outside the index.
     */
    public RuntimeBoneRenderStatus status(String boneName) {
        int index = boneIndex(boneName);
        if (index >= 0) {
            return indexedStatuses[index];
        }
        return statuses.get(boneName);
    }

    /**
     * Out-of-range indices, including the -1 returned by boneIndex, give null.
     */
    public RuntimeBoneRenderStatus status(int boneIndex) {
        return boneIndex >= 0 && boneIndex < indexedStatuses.length ? indexedStatuses[boneIndex] : null;
    }

    /**
     * Same fallbacks as the name overload; an out-of-range index yields a new identity matrix.
     */
    public Matrix4f global(int boneIndex) {
        RuntimeBoneRenderStatus status = status(boneIndex);
        if (status != null) {
            return new Matrix4f(status.global());
        }
        Matrix4f matrix = boneIndex >= 0 && boneIndex < indexedGlobals.length ? indexedGlobals[boneIndex] : null;
        return matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public Matrix4f bindGlobal(int boneIndex) {
        RuntimeBoneRenderStatus status = status(boneIndex);
        if (status != null) {
            return new Matrix4f(status.bindGlobal());
        }
        Matrix4f matrix = boneIndex >= 0 && boneIndex < indexedBindGlobals.length ? indexedBindGlobals[boneIndex] : null;
        return matrix == null ? new Matrix4f() : new Matrix4f(matrix);
    }

    public FlattenedBonePose flattened() {
        return flattenedPose;
    }

    /**
     * Hidden bones are handled per mode. Runtime mode builds a zero-scale matrix here, an animated
     * sourcePose applies its own visibility, and otherwise hiding has no effect and the ordinary
     * global is returned.
     */
    public Matrix4f global(String boneName, AnimationPose.BoneVisibility visibility) {
        if (visibility == null || visibility == AnimationPose.BoneVisibility.NONE) {
            return global(boneName);
        }
        if (!visibility.hidden(boneName)) {
            return global(boneName);
        }
        if (runtimeMode) {
            return hiddenGlobal(boneName);
        }
        if (sourcePose != null && sourcePose.animated()) {
            return new Matrix4f(sourcePose.global(boneName, visibility));
        }
        return global(boneName);
    }

    /**
     * In runtime mode every bone is marked dirty and the whole tree is rebuilt. Otherwise each
     * node, then each jME bone not in the name-keyed map, receives a freshly copied global from
     * globalSource together with its bind global.
     */
    private void bake() {
        if (model == null) {
            return;
        }
        if (runtimeMode) {
            java.util.Arrays.fill(localDirtyScratch, true);
            java.util.Arrays.fill(branchDirtyScratch, true);
            bakeRuntimeHierarchy(true);
            return;
        }
        for (String nodeName : model.nodeNames()) {
            putBone(nodeName);
        }
        if (model.jmeRuntime() != null) {
            for (JmeRuntimeModel.Bone bone : model.jmeRuntime().bones()) {
                if (!globals.containsKey(bone.name())) {
                    putBone(bone.name());
                }
            }
        }
    }

    /**
     * Non-runtime write: replaces the stored global with a new copy, stores the shared cached bind
     * matrix, and refreshes the status with both.
     */
    private void putBone(String boneName) {
        Matrix4f bind = bindGlobalSource(boneName);
        Matrix4f global = new Matrix4f(globalSource(boneName));
        putBindGlobal(boneName, bind);
        putGlobal(boneName, global);
        RuntimeBoneRenderStatus status = statusForWrite(boneName);
        status.update(global, bind, true);
    }

    /**
     * Marks bones driven by the base clip. When there is no base clip, or the clip's effective
     * times for the old and new baseTime are bit-identical, nothing is marked; otherwise only
     * glTF-node bones whose base channels vary over time are flagged.
     */
    private boolean markBaseTimeDirty(float nextTime) {
        if (baseClipAccess == null
                || sameFloat(baseClipAccess.effectiveTime(baseTime, true),
                baseClipAccess.effectiveTime(nextTime, true))) {
            return false;
        }
        boolean dirty = false;
        for (int index = 0; index < indexedBoneNames.length; index++) {
            if (model.nodeInfo(indexedBoneNames[index]) != null && baseClipAccess.timeVarying(index)) {
                localDirtyScratch[index] = true;
                dirty = true;
            }
        }
        return dirty;
    }

    /**
     * Walks each dirty bone up its parent chain and stops at the first bone already marked.
     * Example: with root 0, child 1 and grandchildren 2 and 3 under 1, a dirty 2 marks 2, 1 and 0,
     * and a dirty 3 then marks only 3 because 1 is already set.
     */
    private void compileDirtyBranches() {
        for (int index = 0; index < localDirtyScratch.length; index++) {
            if (!localDirtyScratch[index]) {
                continue;
            }
            int current = index;
            while (current >= 0 && !branchDirtyScratch[current]) {
                branchDirtyScratch[current] = true;
                current = indexedParents[current];
            }
        }
    }

    /**
     * Traverses from the roots. A full pass then also reaches bones never visited from a root,
     * such as members of a parent cycle, using the parent's global if the parent was visited and
     * identity otherwise.
     */
    private void bakeRuntimeHierarchy(boolean full) {
        lastLocalEvaluationCount = 0;
        lastGlobalUpdateCount = 0;
        java.util.Arrays.fill(visitedIndexedScratch, false);
        for (int root : indexedRoots) {
            bakeRuntimeBone(root, identityParent, false, full);
        }
        if (full) {
            for (int index = 0; index < indexedBoneNames.length; index++) {
                if (visitedIndexedScratch[index]) {
                    continue;
                }
                int parent = indexedParents[index];
                Matrix4f parentGlobal = parent >= 0 && visitedIndexedScratch[parent]
                        ? indexedGlobals[parent]
                        : identityParent;
                bakeRuntimeBone(index, parentGlobal, false, true);
            }
        }
    }

    /**
     * Recomputes one bone and recurses into its children. In a partial pass, a bone that is
     * neither under a changed parent nor on a dirty branch is skipped with its whole subtree,
     * keeping the previous frame's matrices.
     */
    private void bakeRuntimeBone(int boneIndex, Matrix4f parentGlobal,
                                 boolean parentChanged, boolean full) {
        if (boneIndex < 0 || boneIndex >= indexedBoneNames.length
                || visitedIndexedScratch[boneIndex]) {
            return;
        }
        // Marked visited before the skip test, so a skipped bone is not revisited in this pass.
        visitedIndexedScratch[boneIndex] = true;
        if (!full && !parentChanged && !branchDirtyScratch[boneIndex]) {
            return;
        }
        String boneName = indexedBoneNames[boneIndex];
        GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
        // A local is resampled on full passes, when it is flagged dirty, or when it has never been
        // computed.
        boolean localChanged = full || localDirtyScratch[boneIndex]
                || indexedLocals[boneIndex] == null;
        Matrix4f local = indexedLocals[boneIndex];
        if (localChanged) {
            if (local == null) {
                local = new Matrix4f();
                indexedLocals[boneIndex] = local;
            }
            // Bones without glTF node info, such as jME-only bones, hold their bind local because
            // runtime sampling needs node info.
            if (info == null) {
                local.set(bindLocalFromRuntime(boneName));
            } else {
                runtimeLocalInto(info, boneName, local);
            }
            lastLocalEvaluationCount++;
        }
        boolean globalChanged = full || parentChanged || localChanged
                || indexedGlobals[boneIndex] == null;
        // Only a descendant is dirty: this bone keeps its global, and its children are visited
        // with it as their unchanged parent.
        if (!globalChanged) {
            for (int child : indexedChildren[boneIndex]) {
                bakeRuntimeBone(child, indexedGlobals[boneIndex], false, false);
            }
            return;
        }
        // The global matrix object is reused, so the indexed array keeps the same instance while
        // its values change.
        Matrix4f global = globalForWrite(boneName, boneIndex);
        global.set(parentGlobal).mul(local);
        Matrix4f bind = bindGlobalSource(boneName);
        // The bind global depends only on the model, so it is written on full passes or when it is
        // missing.
        if (full || indexedBindGlobals[boneIndex] == null) {
            putBindGlobal(boneName, boneIndex, bind);
        }
        RuntimeBoneRenderStatus status = statusForWrite(boneName, boneIndex);
        status.update(global, bind, true);
        lastGlobalUpdateCount++;
        // Children always receive parentChanged true here, so a changed global propagates through
        // the whole subtree.
        for (int child : indexedChildren[boneIndex]) {
            bakeRuntimeBone(child, global, true, full);
        }
    }

    /**
     * Prefers the jME runtime's bind local, then the node's local transform, then identity. The
     * result is cached per name and returned shared, so callers copy it rather than modify it.
     */
    private Matrix4f bindLocalFromRuntime(String boneName) {
        Matrix4f cached = bindLocalSourceCache.get(boneName);
        if (cached != null) {
            return cached;
        }
        Matrix4f resolved;
        if (model.jmeRuntime() != null) {
            Matrix4f bindLocal = model.jmeRuntime().bindLocal(boneName);
            if (bindLocal != null) {
                resolved = bindLocal;
                bindLocalSourceCache.put(boneName, resolved);
                return resolved;
            }
        }
        GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
        resolved = info == null ? new Matrix4f() : new Matrix4f(info.localTransform());
        bindLocalSourceCache.put(boneName, resolved);
        return resolved;
    }

    /**
     * Chooses the source for a global. Runtime mode uses the freshly sampled runtime global and
     * falls back to bind; otherwise glTF nodes use the animated sourcePose and everything else
     * uses the bind global.
     */
    private Matrix4f globalSource(String boneName) {
        if (runtimeMode) {
            Matrix4f runtime = runtimeGlobal(boneName);
            if (runtime != null) {
                return runtime;
            }
            return bindGlobalSource(boneName);
        }
        if (sourcePose == null || !sourcePose.animated()) {
            return bindGlobalSource(boneName);
        }
        if (model.nodeInfo(boneName) == null) {
            return bindGlobalSource(boneName);
        }
        return new Matrix4f(sourcePose.global(boneName));
    }

    /**
     * Recursive name-based evaluation: samples this bone's local, then multiplies it by the
     * parent's stored global or, if none is stored yet, by the parent's own computed source. The
     * local is copied out of the shared scratch poses before recursing, so the parent evaluation
     * cannot overwrite it.
     */
    private Matrix4f runtimeGlobal(String boneName) {
        if (!runtimeMode || model.nodeInfo(boneName) == null) {
            return null;
        }
        GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
        Matrix4f local = runtimeLocal(info, boneName);
        if (local == null) {
            return null;
        }
        if (info.parent() != null && !info.parent().isBlank()) {
            Matrix4f parent = globalRef(info.parent());
            if (parent == null) {
                parent = globalSource(info.parent());
            }
            return new Matrix4f(parent).mul(local);
        }
        return local;
    }

    /**
     * Builds a hidden bone's global from its zero-scaled local and the parent's normal global;
     * bones without node info keep their ordinary global.
     */
    private Matrix4f hiddenGlobal(String boneName) {
        GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
        if (info == null) {
            return global(boneName);
        }
        Matrix4f local = hiddenLocal(info, boneName);
        if (info.parent() == null || info.parent().isBlank()) {
            return local;
        }
        return new Matrix4f(global(info.parent())).mul(local);
    }

    /**
     * Keeps the local translation and normalized rotation but applies scale 0, so the bone's
     * transform collapses to a point while its location and orientation are kept.
     */
    private Matrix4f hiddenLocal(GltfModelCache.NodeInfo info, String boneName) {
        Matrix4f local = runtimeMode ? runtimeLocal(info, boneName) : new Matrix4f(info.localTransform());
        Vector3f position = local.getTranslation(new Vector3f());
        Quaternionf rotation = local.getUnnormalizedRotation(new Quaternionf()).normalize();
        return new Matrix4f().translation(position).rotate(rotation).scale(0f);
    }

    private Matrix4f runtimeLocal(GltfModelCache.NodeInfo info, String boneName) {
        return runtimeLocalInto(info, boneName, new Matrix4f());
    }

    /**
     * Evaluates one bone's runtime local. It takes the base clip sample, blends every compiled
     * layer onto it in list order by each layer's reference space, and composes the result into
     * target. It shares mixedPose and the other scratch poses, so calls must not overlap.
     */
    private Matrix4f runtimeLocalInto(GltfModelCache.NodeInfo info, String boneName,
                                      Matrix4f target) {
        int boneIndex = boneIndex(boneName);
        sampleClipAccessInto(
                baseClipName, baseClipAccess, baseTime, info, boneName, boneIndex, mixedPose, true);
        // The base and bind references are captured before any layer modifies mixedPose.
        baseReferencePose.copyFrom(mixedPose);
        bindReferencePose.setBase(info);
        float authoredActionWeight = 0f;

        for (int layerIndex = 0; layerIndex < compiledRuntimeLayers.size(); layerIndex++) {
            CompiledLayer compiledLayer = compiledRuntimeLayers.get(layerIndex);
            // A layer that does not own this bone can still move it when the bone is one of the
            // layer's follow targets.
            if (!compiledLayer.affects(boneName, boneIndex)) {
                if (compiledLayer.follows(boneName, boneIndex)) {
                    applyFollowedBoneDelta(compiledLayer, layerIndex);
                }
                continue;
            }
            sampleRuntimeLayerInto(compiledLayer, info, boneName, boneIndex, overlayPose);
            // Tracks the strongest action layer that animates this bone and does not preserve
            // ammo. Later ammo_state clip-start layers fade by that amount, so only action layers
            // earlier in the list reduce them.
            if ("action".equals(compiledLayer.layer.graphLayer())
                    && !AmmoPoseLayerOwnership.preservesAmmoDuringAction(
                    compiledLayer.layer.stateName(), compiledLayer.layer.channel())
                    && compiledLayer.clipAccess != null
                    && compiledLayer.clipAccess.hasBone(boneIndex)) {
                authoredActionWeight = Math.max(authoredActionWeight, compiledLayer.weight);
            }
            // Clip-start additive layers measure their overlay against the clip's own frame at
            // time 0, applied over the bind local.
            if (compiledLayer.clipStartReference != null) {
                clipStartReferencePose.setBase(info);
                StaticLocalTransform reference = compiledLayer.clipStartReference
                        .transform(boneName, boneIndex);
                if (reference != null) {
                    clipStartReferencePose.apply(reference);
                }
                // Example: an action weight of 0.75 leaves an ammo_state layer of weight 1
                // contributing 0.25; every other layer keeps its own weight.
                float weight = compiledLayer.weight * ("ammo_state".equals(compiledLayer.layer.graphLayer())
                        ? 1f - Math.clamp(authoredActionWeight, 0f, 1f) : 1f);
                mixedPose.additiveFrom(clipStartReferencePose, overlayPose, weight);
            } else {
                applyRuntimeLayerBlend(mixedPose, baseReferencePose, bindReferencePose, overlayPose,
                        compiledLayer);
            }
        }
        return mixedPose.matrixInto(target);
    }

    /**
     * Reads an array element, returning 0 for a null array or an out-of-range index.
     */
    private static float component(float[] values, int index) {
        return values != null && index >= 0 && index < values.length ? values[index] : 0f;
    }

    /**
     * Moves a follow target, such as an arm root, by the motion this layer gives the follow source
     * bone. The source is evaluated before and after this layer, and the target becomes after ×
     * inverse(before) × current target. This carries the source's change, in the parent space the
     * two bones share, onto the target's current pose.
     */
    private void applyFollowedBoneDelta(CompiledLayer compiled, int layerIndex) {
        RuntimePoseGraph.LayerNode layer = compiled.layer;
        if ((layer == null)
                || compiled.followSourceBone == null
                || compiled.followSourceBone.isBlank()) {
            return;
        }
        String sourceBone = compiled.followSourceBone;
        GltfModelCache.NodeInfo sourceInfo = model.nodeInfo(sourceBone);
        if (sourceInfo == null) {
            return;
        }

        // The source is resampled from the base clip on each call, because mixedPose holds the
        // target bone rather than the source.
        sampleClipAccessInto(
                baseClipName,
                baseClipAccess,
                baseTime,
                sourceInfo,
                sourceBone,
                compiled.followSourceBoneIndex,
                followBasePose,
                true);
        followBindPose.setBase(sourceInfo);
        followResultPose.copyFrom(followBasePose);
        if (!usesStableBaseFollowReference(compiled)) {
            // Replay the lower layers on the source bone before measuring this layer's delta.
            int priorLayerCount = Math.min(layerIndex, compiledRuntimeLayers.size());
            for (int priorIndex = 0; priorIndex < priorLayerCount; priorIndex++) {
                CompiledLayer prior = compiledRuntimeLayers.get(priorIndex);
                if (prior.affects(sourceBone, compiled.followSourceBoneIndex)) {
                    sampleRuntimeLayerInto(prior, sourceInfo, sourceBone,
                            compiled.followSourceBoneIndex, followOverlayPose);
                    applyRuntimeLayerBlend(followResultPose, followBasePose, followBindPose,
                            followOverlayPose, prior);
                }
            }
        }
        // Snapshot of the source without this layer; for aim_grip it is the base sample alone.
        followResultPose.matrixInto(followBeforeMatrix);

        sampleRuntimeLayerInto(compiled, sourceInfo, sourceBone,
                compiled.followSourceBoneIndex, followOverlayPose);
        applyRuntimeLayerBlend(followResultPose, followBasePose, followBindPose,
                followOverlayPose, compiled);
        followResultPose.matrixInto(followAfterMatrix);

        // Example: if the layer moves the source by +1 on x with no rotation change, after equals
        // a +1 x translation times before, so the product is that translation and the target's
        // position also shifts by +1 on x.
        followInverseMatrix.set(followBeforeMatrix).invert();
        mixedPose.matrixInto(followCurrentTargetMatrix);
        followTargetMatrix.set(followAfterMatrix)
                .mul(followInverseMatrix)
                .mul(followCurrentTargetMatrix);
        // Decomposing into position, normalized rotation and column-length scale drops any shear
        // the product carries.
        mixedPose.setFromMatrix(followTargetMatrix);
    }

    /**
     * aim_grip layers measure against the bare base pose instead of replaying the layers below
     * them.
     */
    private static boolean usesStableBaseFollowReference(CompiledLayer compiled) {
        return compiled != null
                && compiled.layer != null
                && "aim_grip".equals(compiled.layer.graphLayer());
    }

    /**
     * Tries the shared static cache first. Only when that declines is the clip sampled live at the
     * bone's sample time and the paired clip blended in, so static samples never include a paired
     * clip.
     */
    private void sampleRuntimeLayerInto(CompiledLayer compiled, GltfModelCache.NodeInfo info,
                                        String boneName, int boneIndex, MutableLocalPose target) {
        RuntimePoseGraph.LayerNode layer = compiled.layer;
        if (!sampleStaticLayerInto(compiled, info, boneName, target)) {
            sampleClipAccessInto(layer.clipName(), compiled.clipAccess, compiled.sampleTime(boneName), info, boneName,
                    boneIndex, target, layer.channel() == null || layer.channel().loop());
            samplePairedLayerInto(compiled, info, boneName, target);
        }
    }

    /**
     * Blends an overlay onto result according to the layer's blend string, which
     * PoseReferenceSpace.require resolves with the layer name as context. Clip-start layers must
     * go through their cached reference in runtimeLocalInto; reaching this switch with one throws.
     */
    private static void applyRuntimeLayerBlend(MutableLocalPose result,
                                               MutableLocalPose baseReference,
                                               MutableLocalPose bindReference,
                                               MutableLocalPose overlay,
                                               CompiledLayer compiled) {
        RuntimePoseGraph.LayerNode layer = compiled.layer;
        PoseReferenceSpace referenceSpace = PoseReferenceSpace.require(
                layer.blend(),
                "runtime pose layer " + layer.graphLayer());
        // DELTA_ADDITIVE adds the overlay as a raw delta, BIND_ADDITIVE and BASE_ADDITIVE add its
        // difference from the bind local or the base sample, and OVERRIDE blends toward it.
        switch (referenceSpace) {
            case DELTA_ADDITIVE
                    -> result.deltaAdditiveFrom(overlay, compiled.weight);
            case BIND_ADDITIVE
                    -> result.additiveFrom(bindReference, overlay, compiled.weight);
            case BASE_ADDITIVE
                    -> result.additiveFrom(baseReference, overlay, compiled.weight);
            case OVERRIDE
                    -> result.blendFrom(overlay, compiled.weight);
            case CLIP_START_ADDITIVE -> throw new IllegalStateException(
                    "Clip-start layer requires its cached reference");
            default -> {
            }
        }
    }

    /**
     * Applies the paired clip as an override over target when the layer names a paired clip and
     * its paired weight is positive. The weight is clamped to 0..1, so 1.5 replaces target
     * entirely with the paired sample, whose unanimated channels hold bind values.
     */
    private void samplePairedLayerInto(CompiledLayer compiled, GltfModelCache.NodeInfo info, String boneName,
                                       MutableLocalPose target) {
        RuntimePoseGraph.LayerNode layer = compiled.layer;
        if (layer == null
                || layer.pairedClipName() == null
                || layer.pairedClipName().isBlank()
                || compiled.pairedWeight <= 0f) {
            return;
        }
        sampleClipAccessInto(
                layer.pairedClipName(),
                compiled.pairedClipAccess,
                compiled.pairedTimeSeconds,
                info,
                boneName,
                boneIndex(boneName),
                pairedOverlayPose,
                layer.channel() == null || layer.channel().loop());
        target.blendFrom(pairedOverlayPose, Math.clamp(compiled.pairedWeight, 0f, 1f));
    }

    /**
     * Serves static layers from the per-model cache. It returns false, so the caller samples live,
     * when the layer is not static, its clip lacks the bone, or the cached pose has no transform
     * for the bone.
     */
    private boolean sampleStaticLayerInto(CompiledLayer compiled, GltfModelCache.NodeInfo info, String boneName,
                                          MutableLocalPose target) {
        RuntimePoseGraph.LayerNode layer = compiled.layer;
        if (!isStaticLayer(layer)) {
            return false;
        }
        int boneIndex = boneIndex(boneName);
        IndexedClipChannels clipAccess = compiled.clipAccess;
        if (clipAccess == null || !clipAccess.hasBone(boneIndex)) {
            return false;
        }
        float sampleTime = compiled.sampleTime(boneName);
        // Times are quantized to 1/100000 s, so 0.123456 s gives key 12346 and samples closer than
        // that share an entry. The bone count keeps index layouts of different sizes apart, and
        // the animation set is identified by its identity hash.
        StaticLayerKey key = new StaticLayerKey(
                System.identityHashCode(animationSet),
                layer.clipName(),
                Math.round(sampleTime * 100_000f),
                layer.channel() == null || layer.channel().loop(),
                indexedBoneNames.length);
        Map<StaticLayerKey, StaticClipPose> byLayer = STATIC_LAYER_CACHE.computeIfAbsent(model, ignored -> new HashMap<>());
        StaticClipPose staticPose = byLayer.computeIfAbsent(key,
                ignored -> new StaticClipPose(clipAccess, sampleTime, key.loopOverride()));
        StaticLocalTransform transform = staticPose.transform(boneName, boneIndex);
        if (transform == null) {
            return false;
        }
        // A static result replaces target with the bind local plus the cached channels, like a
        // live sample.
        target.setBase(info);
        target.apply(transform);
        return true;
    }

    /**
     * Static layers are recognised by fixed graph-layer and state names; a layer without a channel
     * is never static.
     */
    private static boolean isStaticLayer(RuntimePoseGraph.LayerNode layer) {
        if (layer == null || layer.channel() == null) {
            return false;
        }
        String graphLayer = layer.graphLayer();
        String stateName = layer.stateName();
        return "aim_grip".equals(graphLayer)
                || "canted_optic_handoff".equals(graphLayer)
                || "empty_state".equals(graphLayer)
                || "ammo_state".equals(graphLayer)
                || "fire_mode_state".equals(graphLayer)
                || "empty_additive".equals(stateName)
                || "bullet_additive".equals(stateName)
                || "firemode_semi_static".equals(stateName)
                || "firemode_burst_static".equals(stateName)
                || "firemode_auto_static".equals(stateName)
                || "firemode_charge_static".equals(stateName)
                || "ads_up_additive".equals(stateName);
    }

    /**
     * Compares exact bit patterns: every NaN matches through floatToIntBits' canonical NaN, while
     * 0.0 and -0.0 differ and so count as a change.
     */
    private static boolean sameFloat(float first, float second) {
        return Float.floatToIntBits(first) == Float.floatToIntBits(second);
    }

    /**
     * A snapshot's ready graph wins. Otherwise the supplied base sample is resolved, or an idle
     * base at the current world time when none was given.
     */
    private RuntimePoseGraph.Graph computePoseGraph() {
        if (animationSnapshot != null && animationSnapshot.poseGraph() != null) {
            return animationSnapshot.poseGraph();
        }
        RuntimeBaseSample base = baseSample;
        if (base == null) {
            base = new RuntimeBaseSample("idle", GunAnimationStateMachine.worldSeconds());
        }
        return RuntimePoseGraph.resolve(definition, animationSet, base);
    }

    /**
     * Always resets target to the node's bind local first, so a bone absent from the clip ends in
     * bind pose and unanimated channels keep their bind values.
     */
    private void sampleClipAccessInto(String clipName, IndexedClipChannels clipAccess, float timeSeconds,
                                      GltfModelCache.NodeInfo info, String boneName, int boneIndex,
                                      MutableLocalPose target, boolean loopOverride) {
        target.setBase(info);
        if (clipAccess == null || !clipAccess.hasBone(boneIndex)) {
            return;
        }
        clipAccess.sampleInto(boneIndex, timeSeconds, transformScratch, loopOverride);
        target.apply(transformScratch);
    }

    /**
     * HashMap.computeIfAbsent stores nothing for a null result, so a name that resolves to no clip
     * is looked up again on every call.
     */
    private GunAnimationCache.Clip clip(String clipName) {
        return clipCache.computeIfAbsent(clipName,
                name -> animationSet.clip(definition.animationClip(name)));
    }

    private GunAnimationCache.Clip exactClip(String clipName) {
        return exactClipCache.computeIfAbsent(clipName,
                name -> animationSet.exactClip(definition.animationClip(name)));
    }

    /**
     * A null clip yields null access, which later code treats as animating no bones.
     */
    private IndexedClipChannels clipAccess(GunAnimationCache.Clip clip) {
        return clip == null ? null : clipAccessCache.computeIfAbsent(
                clip,
                ignored -> IndexedClipChannels.compile(clip, indexedBoneNames));
    }

    /**
     * Compiles each graph layer in order. It derives masks and follow targets from the resolved or
     * exactly looked-up clips, builds channel access for the primary and paired clips, and, for
     * clip_start_additive blends, adds a reference pose at time 0. The returned list is
     * unmodifiable.
     */
    private List<CompiledLayer> compileRuntimeLayers(List<RuntimePoseGraph.LayerNode> layers) {
        if (layers == null || layers.isEmpty()) {
            return List.of();
        }
        List<CompiledLayer> compiled = new ArrayList<>(layers.size());
        for (RuntimePoseGraph.LayerNode layer : layers) {
            CompiledLayer next = CompiledLayer.compile(
                    layer,
                    indexedBoneNames,
                    model,
                    layer.resolvedClip() != null ? layer.resolvedClip() : exactClip(layer.clipName()),
                    layer.resolvedPairedClip() != null
                            ? layer.resolvedPairedClip() : exactClip(layer.pairedClipName()));
            GunAnimationCache.Clip resolvedClip = layer.resolvedClip();
            next.clipAccess = clipAccess(
                    resolvedClip != null ? resolvedClip : exactClip(layer.clipName()));
            if ("clip_start_additive".equals(layer.blend())) {
                // Time key 0 with no looping matches a sample taken at 0 s, so this entry is
                // shared with any static layer of the same clip and set sampled at 0 s without
                // looping.
                StaticLayerKey key = new StaticLayerKey(
                        System.identityHashCode(animationSet),
                        layer.clipName(),
                        0,
                        false,
                        indexedBoneNames.length);
                next.clipStartReference = STATIC_LAYER_CACHE
                        .computeIfAbsent(model, ignored -> new HashMap<>())
                        .computeIfAbsent(key, ignored -> new StaticClipPose(
                                next.clipAccess, 0f, false));
            }
            next.pairedClipAccess = layer.pairedClipName() == null || layer.pairedClipName().isBlank()
                    ? null
                    : clipAccess(layer.resolvedPairedClip() != null
                    ? layer.resolvedPairedClip()
                    : exactClip(layer.pairedClipName()));
            compiled.add(next);
        }
        return List.copyOf(compiled);
    }

    /**
     * A local transform held as translation, rotation and scale; every pose operation works on
     * these parts, and matrixInto composes them back.
     */
    private static final class MutableLocalPose {
        private final Vector3f position = new Vector3f();
        private final Quaternionf rotation = new Quaternionf();
        private final Vector3f scale = new Vector3f();

        private void setBase(GltfModelCache.NodeInfo info) {
            info.localTransform().getTranslation(position);
            // The decomposed rotation is normalized so matrix scale does not leak into it.
            info.localTransform().getUnnormalizedRotation(rotation).normalize();
            info.localTransform().getScale(scale);
        }

        private void copyFrom(MutableLocalPose source) {
            position.set(source.position);
            rotation.set(source.rotation);
            scale.set(source.scale);
        }

        /**
         * Only animated channels overwrite. A rotation of four or more values is a quaternion in
         * x, y, z, w order, and fewer values are XYZ Euler degrees, so [0, 90, 0] means 90° about
         * Y.
         */
        private void apply(GunAnimationCache.MutableBoneTransform transform) {
            if (transform.positionAnimated) {
                position.set(transform.position[0], transform.position[1], transform.position[2]);
            }
            if (transform.rotationAnimated) {
                float[] values = transform.rotation;
                if (values.length >= 4) {
                    rotation.set(values[0], values[1], values[2], values[3]).normalize();
                } else {
                    rotation.rotationXYZ(
                            (float) Math.toRadians(values[0]),
                            (float) Math.toRadians(values[1]),
                            (float) Math.toRadians(values[2]));
                }
            }
            if (transform.scaleAnimated) {
                scale.set(transform.scale[0], transform.scale[1], transform.scale[2]);
            }
        }

        /**
         * Same channel rules as the mutable overload, read from a cached static sample.
         */
        private void apply(StaticLocalTransform transform) {
            if (transform.positionAnimated()) {
                float[] values = transform.position();
                position.set(values[0], values[1], values[2]);
            }
            if (transform.rotationAnimated()) {
                float[] values = transform.rotation();
                if (values.length >= 4) {
                    rotation.set(values[0], values[1], values[2], values[3]).normalize();
                } else {
                    rotation.rotationXYZ(
                            (float) Math.toRadians(values[0]),
                            (float) Math.toRadians(values[1]),
                            (float) Math.toRadians(values[2]));
                }
            }
            if (transform.scaleAnimated()) {
                float[] values = transform.scale();
                scale.set(values[0], values[1], values[2]);
            }
        }

        /**
         * Override blend: a weight of 0 or below keeps the pose, 1 or above copies the overlay,
         * and values in between lerp position and scale and slerp rotation, so 0.25 moves a
         * quarter of the way.
         */
        private void blendFrom(MutableLocalPose overlay, float weight) {
            if (weight <= 0f) {
                return;
            }
            if (weight >= 1f) {
                position.set(overlay.position);
                rotation.set(overlay.rotation);
                scale.set(overlay.scale);
                return;
            }
            position.lerp(overlay.position, weight);
            rotation.slerp(overlay.rotation, weight);
            scale.lerp(overlay.scale, weight);
        }

        /**
         * Adds the overlay's difference from a reference pose. The rotation applies reference⁻¹ ×
         * overlay after the current rotation, partially through a slerp from identity when the
         * weight is below 1. The scale is multiplied by the overlay/reference ratio lerped from 1,
         * and a near-zero reference scale gives ratio 1.
         */
        private void additiveFrom(MutableLocalPose bind, MutableLocalPose overlay, float weight) {
            if (weight <= 0f) {
                return;
            }
            position.set(
                    RuntimeAdditiveMath.component(position.x, bind.position.x, overlay.position.x, weight),
                    RuntimeAdditiveMath.component(position.y, bind.position.y, overlay.position.y, weight),
                    RuntimeAdditiveMath.component(position.z, bind.position.z, overlay.position.z, weight));

            Quaternionf delta = new Quaternionf(bind.rotation).invert().mul(overlay.rotation).normalize();
            if (weight < 1f) {
                delta = new Quaternionf().slerp(delta, weight).normalize();
            }
            rotation.mul(delta).normalize();

            // Example: reference scale 2, overlay 3 and weight 0.5 give a ratio of 1.5, lerped to
            // 1.25, so the current scale is multiplied by 1.25.
            scale.x *= lerp(1f, safeRatio(overlay.scale.x, bind.scale.x), weight);
            scale.y *= lerp(1f, safeRatio(overlay.scale.y, bind.scale.y), weight);
            scale.z *= lerp(1f, safeRatio(overlay.scale.z, bind.scale.z), weight);
        }

        /**
         * Uses the same decomposition as setBase, but from an arbitrary matrix.
         */
        private void setFromMatrix(Matrix4f matrix) {
            matrix.getTranslation(position);
            matrix.getUnnormalizedRotation(rotation).normalize();
            matrix.getScale(scale);
        }

        /**
         * Treats the overlay itself as the delta. Position adds the overlay position times weight,
         * rotation applies the overlay rotation (slerped from identity below weight 1), and scale
         * is left unchanged.
         */
        private void deltaAdditiveFrom(MutableLocalPose deltaPose, float weight) {
            if (weight <= 0f) {
                return;
            }
            position.x += deltaPose.position.x * weight;
            position.y += deltaPose.position.y * weight;
            position.z += deltaPose.position.z * weight;
            Quaternionf delta = weight >= 1f ? new Quaternionf(deltaPose.rotation)
                    : new Quaternionf().slerp(deltaPose.rotation, weight);
            rotation.mul(delta.normalize()).normalize();
        }

        /**
         * Returns 1 when the base scale's magnitude is at most 1e-6, avoiding division by a
         * collapsed axis.
         */
        private static float safeRatio(float value, float base) {
            return Math.abs(base) <= 1.0e-6f ? 1f : value / base;
        }

        private static float lerp(float a, float b, float amount) {
            return a + (b - a) * amount;
        }

        /**
         * Composes translation, then rotation, then scale, the same order in which setBase took
         * the pose apart.
         */
        private Matrix4f matrixInto(Matrix4f target) {
            return target.identity().translation(position).rotate(rotation).scale(scale);
        }
    }

    /**
     * Identifies a cached static sample within one model's map; equality compares all five fields.
     */
    private record StaticLayerKey(int animationSetId, String clipName, int timeKey, boolean loopOverride,
                                   int boneCount) {
    }

    /**
     * One graph layer prepared for this instance's bone index. It holds static masks of owned and
     * followed bones, the follow source, clip access objects, and the mutable time and weight
     * values that updateInPlace refreshes.
     */
    private static final class CompiledLayer {
        private final RuntimePoseGraph.LayerNode layer;
        private final boolean[] affectedBones;
        private final boolean[] followedBones;
        private final String followSourceBone;
        private final int followSourceBoneIndex;
        private final GltfModelCache.BakedGltfModel model;
        /**
         * Nodes sampled at the layer's magazine pose time instead of its normal time.
         */
        private final Set<String> replacementPoseBones = new HashSet<>();
        private IndexedClipChannels clipAccess;
        private StaticClipPose clipStartReference;
        private IndexedClipChannels pairedClipAccess;
        private float timeSeconds;
        private float weight;
        private float pairedTimeSeconds;
        private float pairedWeight;

        private CompiledLayer(RuntimePoseGraph.LayerNode layer, boolean[] affectedBones,
                              boolean[] followedBones, String followSourceBone,
                              int followSourceBoneIndex,
                              GltfModelCache.BakedGltfModel model) {
            this.layer = layer;
            this.affectedBones = affectedBones;
            this.followedBones = followedBones;
            this.followSourceBone = followSourceBone;
            this.followSourceBoneIndex = followSourceBoneIndex;
            this.model = model;
            // For ammo_state layers that name a magazine pose root, every node that is the root or
            // lies below it joins replacementPoseBones; each node is checked by walking up at most
            // 256 parents.
            if ("ammo_state".equals(layer.graphLayer()) && !layer.magazinePoseRoot().isBlank()) {
                for (String name : model.nodeNames()) {
                    String current = name;
                    for (int guard = 0; guard < 256 && current != null; guard++) {
                        if (layer.magazinePoseRoot().equals(current)) {
                            replacementPoseBones.add(name);
                            break;
                        }
                        GltfModelCache.NodeInfo node = model.nodeInfo(current);
                        current = node == null ? null : node.parent();
                    }
                }
            }
            update(layer.timeSeconds(), layer.weight(), layer.pairedTimeSeconds(), layer.pairedWeight());
        }

        /**
         * Bones under the magazine pose root use magazinePoseTime; all other bones use the layer's
         * current time.
         */
        private float sampleTime(String boneName) {
            return replacementPoseBones.contains(boneName)
                    ? layer.magazinePoseTime() : timeSeconds;
        }

        /**
         * Builds the static masks. Each bone starts with structurallyAffects. If following is
         * enabled, the follow targets are flagged, and the targets and their descendants are
         * removed from the layer's own mask; under auto-follow, bones that actually move in either
         * clip keep their authored motion.
         */
        private static CompiledLayer compile(RuntimePoseGraph.LayerNode layer,
                                             String[] indexedBoneNames,
                                             GltfModelCache.BakedGltfModel model,
                                             GunAnimationCache.Clip clip,
                                             GunAnimationCache.Clip pairedClip) {
            boolean[] affected = new boolean[indexedBoneNames.length];
            boolean[] followed = new boolean[indexedBoneNames.length];
            String followSource = "";
            int followSourceIndex = -1;
            if (layer != null) {
                for (int index = 0; index < indexedBoneNames.length; index++) {
                    String boneName = indexedBoneNames[index];
                    affected[index] = boneName != null && structurallyAffects(layer, boneName, model);
                }
                GunDefinition.AnimationChannel channel = layer.channel();
                // Recoil layers default to mode auto when they have no channel. Auto-follow
                // applies only when no source is named and neither clip animates arms_root,
                // LEFT_ARM or RIGHT_ARM. Authored mode disables following, and non-recoil layers
                // follow only when an explicit source is given.
                boolean recoil = "recoil".equals(layer.graphLayer());
                String mode = channel == null ? "auto" : channel.recoilArmMode();
                boolean explicit = channel != null && channel.followSourceBone() != null
                        && !channel.followSourceBone().isBlank();
                boolean autoFollow = recoil
                        && "auto".equals(mode)
                        && !explicit
                        && !hasAuthoredArmMotion(clip)
                        && !hasAuthoredArmMotion(pairedClip);
                boolean enabled = recoil
                        ? !"authored".equals(mode) && (explicit || autoFollow || "follow".equals(mode))
                        : explicit;
                // Non-recoil followers must also use one of the additive blends accepted by
                // supportsDeltaFollow.
                if (enabled && (recoil || supportsDeltaFollow(layer.blend()))) {
                    // Defaults are source tag_weapon and target arms_root; an explicit target list
                    // replaces the default target only when it is non-empty.
                    followSource = explicit ? channel.followSourceBone() : "tag_weapon";
                    List<String> targets = explicit && !channel.followTargetBones().isEmpty()
                            ? channel.followTargetBones() : List.of("arms_root");
                    GltfModelCache.NodeInfo sourceInfo = model.nodeInfo(followSource);
                    for (int index = 0; index < indexedBoneNames.length; index++) {
                        if (followSource.equals(indexedBoneNames[index])) {
                            followSourceIndex = index;
                            break;
                        }
                    }
                    // The source must be an indexed node and, when a channel exists, one that the
                    // channel affects.
                    if (sourceInfo != null && followSourceIndex >= 0
                            && (channel == null || channel.affects(followSource))) {
                        for (String targetName : targets) {
                            GltfModelCache.NodeInfo targetInfo = model.nodeInfo(targetName);
                            // A target must be a different node with the same parent as the
                            // source, because the follow delta is measured in that shared parent
                            // space.
                            if (targetInfo == null || targetName.equals(followSource)
                                    || !Objects.equals(sourceInfo.parent(), targetInfo.parent())) {
                                continue;
                            }
                            int targetIndex = -1;
                            for (int index = 0; index < indexedBoneNames.length; index++) {
                                if (targetName.equals(indexedBoneNames[index])) {
                                    followed[index] = true;
                                    targetIndex = index;
                                    break;
                                }
                            }
                            if (targetIndex < 0) {
                                continue;
                            }
                            for (int index = 0; index < indexedBoneNames.length; index++) {
                                String boneName = indexedBoneNames[index];
                                if (boneName != null && isSameOrDescendant(model, boneName, targetName)
                                        && (!autoFollow || (!boneMoves(clip, boneName)
                                        && !boneMoves(pairedClip, boneName)))) {
                                    affected[index] = false;
                                }
                            }
                        }
                    }
                }
            }
            return new CompiledLayer(layer, affected, followed, followSource,
                    followSourceIndex, model);
        }

        private void update(float timeSeconds, float weight,
                            float pairedTimeSeconds, float pairedWeight) {
            this.timeSeconds = timeSeconds;
            this.weight = weight;
            this.pairedTimeSeconds = pairedTimeSeconds;
            this.pairedWeight = pairedWeight;
        }

        /**
         * Stores the new values and marks bones whose result can change. A weight change marks
         * every owned bone of both clips, because blend amounts change even for constant channels.
         * A time change marks only time-varying channels, and only when the layer was or becomes
         * visible. Follow targets are marked whenever any of these applies.
         */
        private boolean markDirtyAndUpdate(boolean[] dirtyBones, float nextTimeSeconds,
                                           float nextWeight, float nextPairedTimeSeconds,
                                           float nextPairedWeight) {
            boolean timeChanged = !sameEffectiveTime(clipAccess, timeSeconds, nextTimeSeconds);
            boolean weightChanged = !RuntimeBonePose.sameFloat(weight, nextWeight);
            boolean pairedTimeChanged = !sameEffectiveTime(
                    pairedClipAccess, pairedTimeSeconds, nextPairedTimeSeconds);
            boolean pairedWeightChanged = !RuntimeBonePose.sameFloat(pairedWeight, nextPairedWeight);
            // No effective change: the raw values are still stored so later comparisons start from
            // them.
            if (!timeChanged && !weightChanged
                    && !pairedTimeChanged && !pairedWeightChanged) {
                update(nextTimeSeconds, nextWeight, nextPairedTimeSeconds, nextPairedWeight);
                return false;
            }
            boolean dirty = false;
            // Visible means the old or new weight is positive. For example, a weight that stays 0
            // while time advances marks nothing, though the new time is still stored below.
            boolean primaryVisible = weight > 0f || nextWeight > 0f;
            boolean pairedVisible = pairedWeight > 0f || nextPairedWeight > 0f;
            if (weightChanged) {
                dirty |= markOwnedBones(dirtyBones, clipAccess, false);
                dirty |= markOwnedBones(dirtyBones, pairedClipAccess, false);
            } else if (primaryVisible && timeChanged) {
                dirty |= markOwnedBones(dirtyBones, clipAccess, true);
            }
            // Paired changes matter only while the primary weight is visible, since affects()
            // ignores zero-weight layers.
            if (primaryVisible && pairedWeightChanged) {
                dirty |= markOwnedBones(dirtyBones, clipAccess, false);
                dirty |= markOwnedBones(dirtyBones, pairedClipAccess, false);
            } else if (primaryVisible && pairedVisible && pairedTimeChanged) {
                dirty |= markOwnedBones(dirtyBones, pairedClipAccess, true);
            }
            if (weightChanged
                    || (primaryVisible && timeChanged)
                    || (primaryVisible && (pairedWeightChanged
                    || (pairedVisible && pairedTimeChanged)))) {
                dirty |= markFollowedBones(dirtyBones);
            }
            update(nextTimeSeconds, nextWeight, nextPairedTimeSeconds, nextPairedWeight);
            return dirty;
        }

        /**
         * Flags every follow target; their descendants are recomputed through the parent-changed
         * path of the bake.
         */
        private boolean markFollowedBones(boolean[] dirtyBones) {
            if (dirtyBones == null || followedBones == null) {
                return false;
            }
            boolean dirty = false;
            int limit = Math.min(dirtyBones.length, followedBones.length);
            for (int index = 0; index < limit; index++) {
                if (followedBones[index]) {
                    dirtyBones[index] = true;
                    dirty = true;
                }
            }
            return dirty;
        }

        /**
         * Flags bones that the layer's mask keeps and the given clip animates, optionally only
         * those with time-varying channels.
         */
        private boolean markOwnedBones(boolean[] dirtyBones, IndexedClipChannels access,
                                       boolean varyingOnly) {
            if (access == null || dirtyBones == null) {
                return false;
            }
            boolean dirty = false;
            int limit = Math.min(dirtyBones.length, affectedBones.length);
            for (int index = 0; index < limit; index++) {
                if (affectedBones[index] && access.hasBone(index)
                        && (!varyingOnly || access.timeVarying(index))) {
                    dirtyBones[index] = true;
                    dirty = true;
                }
            }
            return dirty;
        }

        /**
         * Absent clip access counts as unchanged. The loop flag matches the one used when
         * sampling, which treats a missing channel as looping.
         */
        private boolean sameEffectiveTime(IndexedClipChannels access, float first, float second) {
            if (access == null) {
                return true;
            }
            boolean loop = layer == null || layer.channel() == null || layer.channel().loop();
            return RuntimeBonePose.sameFloat(
                    access.effectiveTime(first, loop), access.effectiveTime(second, loop));
        }

        /**
         * A zero-weight layer affects nothing. Otherwise the primary clip, or the paired clip
         * while its weight is positive, must animate the bone; indexed bones then use the compiled
         * mask, and other bones are tested structurally.
         */
        private boolean affects(String boneName, int boneIndex) {
            if (layer == null || weight <= 0f) {
                return false;
            }
            boolean primaryOwnsBone = clipAccess != null && clipAccess.hasBone(boneIndex);
            boolean pairedOwnsBone = pairedWeight > 0f
                    && pairedClipAccess != null
                    && pairedClipAccess.hasBone(boneIndex);
            // Only bones animated by a contributing clip are affected; the static mask then decides.
            if (!primaryOwnsBone && !pairedOwnsBone) {
                return false;
            }
            if (boneIndex >= 0 && boneIndex < affectedBones.length) {
                return affectedBones[boneIndex];
            }
            return structurallyAffects(layer, boneName, model);
        }

        /**
         * Follow applies only while the layer has weight, its primary clip animates the source
         * bone, and the layer is recoil or uses a delta-follow blend.
         */
        private boolean follows(String boneName, int boneIndex) {
            if (layer == null || weight <= 0f || followSourceBoneIndex < 0
                    || clipAccess == null
                    || !clipAccess.hasBone(followSourceBoneIndex)
                    || (!"recoil".equals(layer.graphLayer())
                    && !supportsDeltaFollow(layer.blend()))) {
                return false;
            }
            return boneIndex >= 0 && boneIndex < followedBones.length && followedBones[boneIndex];
        }

        /**
         * True when the clip moves arms_root or either arm bone.
         */
        private static boolean hasAuthoredArmMotion(GunAnimationCache.Clip clip) {
            return boneMoves(clip, "arms_root")
                    || boneMoves(clip, "LEFT_ARM")
                    || boneMoves(clip, "RIGHT_ARM");
        }

        /**
         * A bone moves only if some animated channel's keyframes actually differ; a track that is
         * flagged as animated but stays constant does not count.
         */
        private static boolean boneMoves(GunAnimationCache.Clip clip, String name) {
            GunAnimationCache.BoneAnimation bone = clip == null ? null : clip.bones().get(name);
            return bone != null
                    && ((bone.positionAnimated() && trackMoves(bone.position(), false))
                    || (bone.rotationAnimated() && trackMoves(bone.rotation(), true))
                    || (bone.scaleAnimated() && trackMoves(bone.scale(), false)));
        }

        /**
         * Compares each keyframe to the first in the map's order with a tolerance of 1e-5. A
         * quaternion whose dot product with the first is negative is sign-flipped first, because q
         * and -q are the same rotation, so (0,0,0,1) followed by (0,0,0,-1) is not motion. Empty
         * or single-key tracks never move.
         */
        private static boolean trackMoves(GunAnimationCache.Track track, boolean quaternion) {
            if (track == null || track.keyframes().isEmpty()) {
                return false;
            }
            float[] reference = track.keyframes().firstEntry().getValue();
            for (float[] value : track.keyframes().values()) {
                float sign = 1f;
                if (quaternion && reference.length >= 4 && value.length >= 4) {
                    float dot = 0f;
                    for (int i = 0; i < 4; i++) {
                        dot += reference[i] * value[i];
                    }
                    if (dot < 0f) {
                        sign = -1f;
                    }
                }
                for (int i = 0; i < reference.length; i++) {
                    if (Math.abs(reference[i] - sign * value[i]) > 1.0e-5f) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Case-insensitive match of the additive blend names that can carry a follow delta.
         */
        private static boolean supportsDeltaFollow(String blend) {
            return "bind_additive".equalsIgnoreCase(blend)
                    || "delta_additive".equalsIgnoreCase(blend)
                    || "additive".equalsIgnoreCase(blend);
        }

        /**
         * Walks up the parent chain for at most 256 steps, stopping at a null or blank parent or
         * an unknown node.
         */
        private static boolean isSameOrDescendant(GltfModelCache.BakedGltfModel model,
                String boneName, String ancestorName) {
            String current = boneName;
            int remaining = 256;
            while (current != null && !current.isBlank() && remaining-- > 0) {
                if (ancestorName.equals(current)) {
                    return true;
                }
                GltfModelCache.NodeInfo info = model.nodeInfo(current);
                current = info == null ? null : info.parent();
            }
            return false;
        }

        /**
         * A bone is in a layer's mask when the graph settings and the channel (each when present)
         * include it, and AmmoPoseLayerOwnership.actionOwnsChamberRound returns false for this
         * model, graph layer and bone.
         */
        private static boolean structurallyAffects(
                RuntimePoseGraph.LayerNode layer, String boneName,
                GltfModelCache.BakedGltfModel model) {
            return (layer.graphSettings() == null || layer.graphSettings().affects(boneName))
                    && (layer.channel() == null || layer.channel().affects(boneName))
                    && !AmmoPoseLayerOwnership.actionOwnsChamberRound(
                            model, layer.graphLayer(), boneName);
        }
    }

    /**
     * Lazily sampled per-bone cache of one clip at a fixed time and loop flag, shared through
     * STATIC_LAYER_CACHE; each bone is sampled only on its first request.
     */
    private static final class StaticClipPose {
        private final IndexedClipChannels clipAccess;
        private final float timeSeconds;
        private final boolean loopOverride;
        private final StaticLocalTransform[] indexedTransforms;
        private final boolean[] indexedSampled;

        private StaticClipPose(IndexedClipChannels clipAccess, float timeSeconds, boolean loopOverride) {
            this.clipAccess = clipAccess;
            this.timeSeconds = timeSeconds;
            this.loopOverride = loopOverride;
            // Sized by the clip access's own bone count; a null access gives empty arrays, so
            // every lookup returns null.
            int boneCount = clipAccess == null ? 0 : clipAccess.boneCount();
            this.indexedTransforms = new StaticLocalTransform[boneCount];
            this.indexedSampled = new boolean[boneCount];
        }

        /**
         * The name is not used; lookup is by index, and out-of-range indices return null.
         */
        private StaticLocalTransform transform(String boneName, int boneIndex) {
            if (boneIndex >= 0 && boneIndex < indexedTransforms.length) {
                return indexedTransform(boneIndex);
            }
            return null;
        }

        private StaticLocalTransform indexedTransform(int boneIndex) {
            if (indexedSampled[boneIndex]) {
                return indexedTransforms[boneIndex];
            }
            // Marked sampled before sampling, so a bone the clip lacks, or a sample that fails,
            // stays cached as null and is not retried.
            indexedSampled[boneIndex] = true;
            if (clipAccess == null || !clipAccess.hasBone(boneIndex)) {
                return null;
            }
            indexedTransforms[boneIndex] = sample(boneIndex);
            return indexedTransforms[boneIndex];
        }

        /**
         * Clones the sampled arrays so the cached record holds its own copies; a sample that
         * reports failure yields null.
         */
        private StaticLocalTransform sample(int boneIndex) {
            GunAnimationCache.MutableBoneTransform mutable = new GunAnimationCache.MutableBoneTransform();
            if (!clipAccess.sampleInto(
                    boneIndex, timeSeconds, mutable, loopOverride)) {
                return null;
            }
            return new StaticLocalTransform(
                    mutable.position.clone(),
                    mutable.rotation.clone(),
                    mutable.scale.clone(),
                    mutable.positionAnimated,
                    mutable.rotationAnimated,
                    mutable.scaleAnimated);
        }
    }

    private record StaticLocalTransform(float[] position, float[] rotation, float[] scale,
                                        boolean positionAnimated, boolean rotationAnimated,
                                        boolean scaleAnimated) {
    }

    /**
     * Gives every bone its index and sizes all parallel arrays to the bone count. With a null
     * model everything stays empty, so the pose has no bones.
     */
    private void initializeBoneIndex() {
        if (model == null) {
            return;
        }
        for (String nodeName : model.nodeNames()) {
            addBoneIndex(nodeName);
        }
        if (model.jmeRuntime() != null) {
            for (JmeRuntimeModel.Bone bone : model.jmeRuntime().bones()) {
                addBoneIndex(bone.name());
            }
        }
        // Arrays are allocated once here; later passes fill slots lazily and never resize them.
        int size = boneIndices.size();
        indexedLocals = new Matrix4f[size];
        indexedGlobals = new Matrix4f[size];
        indexedBindGlobals = new Matrix4f[size];
        indexedStatuses = new RuntimeBoneRenderStatus[size];
        indexedParents = new int[size];
        java.util.Arrays.fill(indexedParents, -1);
        indexedChildren = new int[size][];
        localDirtyScratch = new boolean[size];
        branchDirtyScratch = new boolean[size];
        visitedIndexedScratch = new boolean[size];
        indexedBoneNames = new String[size];
        // Inverts boneIndices so each slot holds its bone name.
        for (Map.Entry<String, Integer> entry : boneIndices.entrySet()) {
            int index = entry.getValue();
            if (index < 0 || index >= indexedBoneNames.length) continue;
            indexedBoneNames[index] = entry.getKey();
        }
        flattenedPose = new FlattenedBonePose(
                indexedBoneNames, indexedGlobals, indexedBindGlobals, indexedStatuses);
        initializeIndexedHierarchy();
    }

    /**
     * Ignores null, blank and duplicate names, so indices stay dense and the first occurrence of a
     * name keeps its slot.
     */
    private void addBoneIndex(String boneName) {
        if (boneName == null || boneName.isBlank() || boneIndices.containsKey(boneName)) {
            return;
        }
        boneIndices.put(boneName, boneIndices.size());
    }

    /**
     * Returns -1 for null, blank or unknown names, which every caller treats as not indexed.
     */
    public int boneIndex(String boneName) {
        return boneName == null || boneName.isBlank() ? -1 : boneIndices.getOrDefault(boneName, -1);
    }

    /**
     * Indexed names never fall back to the map, so an indexed bone that has not been baked reads
     * as null.
     */
    private Matrix4f globalRef(String boneName) {
        int index = boneIndex(boneName);
        return index >= 0 ? indexedGlobals[index] : globals.get(boneName);
    }

    private Matrix4f bindGlobalRef(String boneName) {
        int index = boneIndex(boneName);
        return index >= 0 ? indexedBindGlobals[index] : bindGlobals.get(boneName);
    }

    /**
     * Creates the slot's matrix on first use and returns the same instance afterwards, so runtime
     * bakes update globals in place.
     */
    private Matrix4f globalForWrite(String boneName, int index) {
        if (index >= 0) {
            Matrix4f global = indexedGlobals[index];
            if (global == null) {
                global = new Matrix4f();
                indexedGlobals[index] = global;
            }
            return global;
        }
        return globals.computeIfAbsent(boneName, ignored -> new Matrix4f());
    }

    /**
     * Replaces the stored reference rather than copying into it, unlike globalForWrite.
     */
    private void putGlobal(String boneName, Matrix4f global) {
        int index = boneIndex(boneName);
        if (index >= 0) {
            indexedGlobals[index] = global;
        } else {
            globals.put(boneName, global);
        }
    }

    private void putBindGlobal(String boneName, Matrix4f bind) {
        int index = boneIndex(boneName);
        putBindGlobal(boneName, index, bind);
    }

    private void putBindGlobal(String boneName, int index, Matrix4f bind) {
        if (index >= 0) {
            indexedBindGlobals[index] = bind;
        } else {
            bindGlobals.put(boneName, bind);
        }
    }

    private RuntimeBoneRenderStatus statusForWrite(String boneName) {
        int index = boneIndex(boneName);
        return statusForWrite(boneName, index);
    }

    /**
     * Creates a status on the first write and reuses it afterwards, for indexed slots and the name
     * map alike.
     */
    private RuntimeBoneRenderStatus statusForWrite(String boneName, int index) {
        if (index >= 0) {
            RuntimeBoneRenderStatus status = indexedStatuses[index];
            if (status == null) {
                status = new RuntimeBoneRenderStatus(boneName);
                indexedStatuses[index] = status;
            }
            return status;
        }
        return statuses.computeIfAbsent(boneName, RuntimeBoneRenderStatus::new);
    }

    /**
     * Derives parent links. GlTF node info gives the parent for nodes, and the first jME record
     * for a name gives it for jME-only bones. Unknown or self parents make the bone a root, and
     * children lists follow index order.
     */
    private void initializeIndexedHierarchy() {
        @SuppressWarnings("unchecked")
        List<Integer>[] children = new List[indexedBoneNames.length];
        List<Integer> roots = new ArrayList<>();
        for (int index = 0; index < indexedBoneNames.length; index++) {
            children[index] = new ArrayList<>();
        }

        Map<String, String> runtimeParents = new HashMap<>();
        if (model.jmeRuntime() != null) {
            for (JmeRuntimeModel.Bone bone : model.jmeRuntime().bones()) {
                runtimeParents.putIfAbsent(bone.name(), bone.parentName());
            }
        }

        for (int index = 0; index < indexedBoneNames.length; index++) {
            String boneName = indexedBoneNames[index];
            GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
            String parentName = info == null ? runtimeParents.get(boneName) : info.parent();
            int parent = boneIndex(parentName);
            if (parent == index) {
                parent = -1;
            }
            indexedParents[index] = parent;
            if (parent >= 0) {
                children[parent].add(index);
            } else {
                roots.add(index);
            }
        }
        for (int index = 0; index < children.length; index++) {
            indexedChildren[index] = children[index].stream().mapToInt(Integer::intValue).toArray();
        }
        indexedRoots = roots.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Cached per name for the instance's lifetime.
     */
    private Matrix4f bindGlobalSource(String boneName) {
        return bindGlobalSourceCache.computeIfAbsent(boneName, this::computeBindGlobalSource);
    }

    /**
     * Prefers a copy of the node's glTF global transform, then the jME runtime's bind global as
     * returned, then identity.
     */
    private Matrix4f computeBindGlobalSource(String boneName) {
        GltfModelCache.NodeInfo info = model.nodeInfo(boneName);
        if (info != null) {
            return new Matrix4f(info.globalTransform());
        }
        if (model.jmeRuntime() != null) {
            Matrix4f bind = model.jmeRuntime().bindGlobal(boneName);
            if (bind != null) {
                return bind;
            }
        }
        if (!runtimeMode && sourcePose != null && model.nodeInfo(boneName) != null) {
            return new Matrix4f(sourcePose.bindGlobal(boneName));
        }
        return new Matrix4f();
    }
}
