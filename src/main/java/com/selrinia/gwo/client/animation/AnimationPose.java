/*
 * Samples a glTF model's node transforms from an optional base clip plus an ordered list of
 * weighted pose layers, and turns them into local and global matrices for rendering. A pose is
 * built by runtime() from a runtime pose graph, or by resolve() from an item stack and display
 * context. After that, update() writes new per-layer times and weights from a PoseUpdate by each
 * layer's source index, bumps a revision counter and clears the matrix caches. global() walks up
 * the parent chain and caches per-node locals and globals until the next effective update. Forks
 * and retargeted copies share the bind-sample and clip-start reference maps with their source,
 * while retargetView keeps per-model copies that pull the source's layer state whenever its
 * revision has moved on.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.client.runtime.AmmoPoseLayerOwnership;
import com.selrinia.gwo.client.runtime.RuntimePoseGraph;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AnimationPose {
    private final GltfModelCache.BakedGltfModel model;
    private final GunAnimationCache.Clip clip;
    /**
     * Base clip sample time; not final because update() and retargetView rewrite it in place.
     */
    private float timeSeconds;
    /**
     * Scratch transform reused by every clip sample; sampleLocalPose copies animated components
     * into new vectors before the next call overwrites it.
     */
    private final GunAnimationCache.MutableBoneTransform sampleBuffer = new GunAnimationCache.MutableBoneTransform();
    private final List<PoseLayer> layers;
    private final GunDefinition.CantedAimSettings cantedAim;
    private float partialTick;
    /**
     * Incremented by each update() that changes samples and by each view refresh; retargetView
     * compares it with a view's sourceRevision.
     */
    private long revision;
    /**
     * Starts at -1 while revision starts at 0, so a freshly copied view always differs and is
     * refreshed on its first retargetView call.
     */
    private long sourceRevision = -1L;
    /**
     * Identity-keyed, so two equal but distinct model objects get separate views.
     */
    private final Map<GltfModelCache.BakedGltfModel, AnimationPose> attachmentViews = new IdentityHashMap<>();
    /**
     * Holds only globals computed with BoneVisibility.NONE; hidden queries bypass it.
     */
    private final Map<String, Matrix4f> animatedGlobals = new HashMap<>();
    /**
     * Unhidden local matrices per node name; hidden variants are derived from copies of these.
     */
    private final Map<String, Matrix4f> sampledLocals = new HashMap<>();
    /**
     * Memoized chamber-ownership answers per bone; update() does not clear it because the inputs
     * are only the model and bone name.
     */
    private final Map<String, Boolean> chamberOwnership = new HashMap<>();
    /**
     * Not final so copies can share the same map; keyed by NodeInfo identity, so a retargeted copy
     * adds entries for its own model's nodes.
     */
    private Map<GltfModelCache.NodeInfo, LocalPose> bindSamples = new IdentityHashMap<>();
    /**
     * Shared with copies like bindSamples; the key includes the model, so entries for different
     * models do not collide.
     */
    private Map<ClipStartKey, LocalPose> clipStartReferences = new HashMap<>();

    /**
     * Single-clip pose with no layers, no canted aim and a partial tick of 1.
     */
    public AnimationPose(GltfModelCache.BakedGltfModel model, GunAnimationCache.Clip clip, float timeSeconds) {
        this(model, clip, timeSeconds, List.of(), null, 1f);
    }

    /**
     * With a null clip and no layers, animated() is false, so global() answers from bindGlobal().
     */
    public static AnimationPose bindPose(GltfModelCache.BakedGltfModel model) {
        return new AnimationPose(model, null, 0f);
    }

    private AnimationPose(GltfModelCache.BakedGltfModel model, GunAnimationCache.Clip clip, float timeSeconds,
            List<PoseLayer> layers, GunDefinition.CantedAimSettings cantedAim, float partialTick) {
        this.model = model;
        this.clip = clip;
        this.timeSeconds = timeSeconds;
        // List.copyOf fixes which layers belong to the pose, but the PoseLayer objects stay
        // mutable and are rewritten by update().
        this.layers = List.copyOf(layers);
        this.cantedAim = cantedAim;
        this.partialTick = partialTick;
    }

    public GunAnimationCache.Clip clip() {
        return clip;
    }

    /** Returns the current sample time for a clip anywhere in the active graph, or -1 if absent. */
    public float sampleTime(GunAnimationCache.Clip target) {
        if (target == null) {
            return -1f;
        }
        // Layers are searched before the base clip, and the first layer holding the clip wins; a
        // layer at weight 0.01 or below counts as inactive, so a clip used by a layer at 0.005 and
        // by the base reports the base time.
        for (PoseLayer layer : layers) {
            if (layer.clip == target && layer.weight > 0.01f) {
                return layer.timeSeconds;
            }
        }
        return clip == target ? timeSeconds : -1f;
    }

    public float timeSeconds() {
        return timeSeconds;
    }

    /** Returns an isolated sampling snapshot of this pose. */
    public AnimationPose fork() {
        // The copy gets its own PoseLayer objects, so later updates to either pose do not affect
        // the other, but the bind and clip-start caches are shared.
        return copyFor(model);
    }

    /** Reuses baked samples and resolved layers while moving the pose to a different model cache. */
    public AnimationPose retarget(GltfModelCache.BakedGltfModel targetModel) {
        return copyFor(targetModel);
    }

    /** Returns a per-model view that is updated in place whenever this pose changes. */
    public AnimationPose retargetView(GltfModelCache.BakedGltfModel targetModel) {
        AnimationPose view = attachmentViews.get(targetModel);
        if (view == null) {
            // Once 32 models have views, all of them are dropped and rebuilt lazily; a caller
            // still holding an old view keeps a detached copy that this method no longer
            // refreshes.
            if (attachmentViews.size() >= 32) {
                attachmentViews.clear();
            }
            view = copyFor(targetModel);
            attachmentViews.put(targetModel, view);
        }
        // Copies only the mutable per-layer fields by index, which relies on the view's layers
        // having the same order and length; copyFor guarantees this because this pose's layer list
        // cannot change.
        if (view.sourceRevision != revision) {
            view.timeSeconds = timeSeconds;
            view.partialTick = partialTick;
            for (int i = 0; i < layers.size(); i++) {
                PoseLayer source = layers.get(i);
                PoseLayer target = view.layers.get(i);
                target.timeSeconds = source.timeSeconds;
                target.weight = source.weight;
                target.pairedTimeSeconds = source.pairedTimeSeconds;
                target.pairedWeight = source.pairedWeight;
            }
            view.animatedGlobals.clear();
            view.sampledLocals.clear();
            // Bumping the view's own revision lets views taken from this view notice the change
            // too.
            view.revision++;
            view.sourceRevision = revision;
        }
        return view;
    }

    /**
     * Each copy starts with empty matrix, mask and chamber caches, but shares the two
     * sample-reference maps by reference.
     */
    private AnimationPose copyFor(GltfModelCache.BakedGltfModel targetModel) {
        List<PoseLayer> copies = new ArrayList<>(layers.size());
        for (PoseLayer layer : layers) {
            copies.add(new PoseLayer(layer.graphLayer, layer.clip, layer.timeSeconds, layer.weight,
                    layer.channel, layer.graphSettings, layer.blend, layer.sourceIndex,
                    layer.pairedClip, layer.pairedTimeSeconds, layer.pairedWeight,
                    layer.preserveAmmo, layer.magazinePoseRoot, layer.magazinePoseTime));
        }
        AnimationPose copy = new AnimationPose(
                targetModel, clip, timeSeconds, copies, cantedAim, partialTick);
        copy.clipStartReferences = clipStartReferences;
        copy.bindSamples = bindSamples;
        return copy;
    }

    public void update(PoseUpdate update) {
        if (update == null) {
            return;
        }
        // When nothing differs, the revision and caches are kept, so repeated identical updates
        // cost no resampling.
        if (sameSamples(update)) {
            return;
        }
        revision++;
        timeSeconds = update.baseTime();
        partialTick = update.partialTick();
        for (PoseLayer layer : layers) {
            // Layers read their values by sourceIndex; a layer beyond the update's count is
            // zeroed, and weight 0 makes affects() reject it for every bone.
            if (layer.sourceIndex < update.layerCount()) {
                layer.timeSeconds = update.layerTime(layer.sourceIndex);
                layer.weight = update.layerWeight(layer.sourceIndex);
                layer.pairedTimeSeconds = update.pairedTime(layer.sourceIndex);
                layer.pairedWeight = update.pairedWeight(layer.sourceIndex);
            } else {
                layer.timeSeconds = 0f;
                layer.weight = 0f;
                layer.pairedTimeSeconds = 0f;
                layer.pairedWeight = 0f;
            }
        }
        // Sample times changed, so cached matrices are stale.
        animatedGlobals.clear();
        sampledLocals.clear();
    }

    private boolean sameSamples(PoseUpdate update) {
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, so those
        // cases decide sameness exactly as written.
        if (Float.compare(timeSeconds, update.baseTime()) != 0
                || Float.compare(partialTick, update.partialTick()) != 0) {
            return false;
        }
        for (PoseLayer layer : layers) {
            int i = layer.sourceIndex;
            boolean present = i < update.layerCount();
            // Layers missing from the update are compared against 0, which is what update() would
            // write for them, so a second identical short update is detected as unchanged.
            if (Float.compare(layer.timeSeconds, present ? update.layerTime(i) : 0f) != 0
                    || Float.compare(layer.weight, present ? update.layerWeight(i) : 0f) != 0
                    || Float.compare(layer.pairedTimeSeconds, present ? update.pairedTime(i) : 0f) != 0
                    || Float.compare(layer.pairedWeight, present ? update.pairedWeight(i) : 0f) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Builds a pose from a runtime pose graph. */
    public static AnimationPose runtime(GltfModelCache.BakedGltfModel model,
            GunAnimationCache.AnimationSet animationSet, RuntimePoseGraph.Graph graph) {
        return runtime(model, animationSet, graph, null, 1f);
    }

    public static AnimationPose runtime(GltfModelCache.BakedGltfModel model,
            GunAnimationCache.AnimationSet animationSet, RuntimePoseGraph.Graph graph,
            GunDefinition definition, float partialTick) {
        // A null graph becomes an empty base node with a blank clip name, no loop flag and no
        // layers.
        RuntimePoseGraph.Graph safe = graph == null
                ? new RuntimePoseGraph.Graph(new RuntimePoseGraph.BaseNode("", 0f, false), List.of())
                : graph;
        List<PoseLayer> layers = new ArrayList<>();
        for (int i = 0; i < safe.layers().size(); i++) {
            RuntimePoseGraph.LayerNode node = safe.layers().get(i);
            // Pre-resolved clips skip the name lookup.
            GunAnimationCache.Clip resolvedClip = node.resolvedClip() != null
                    ? node.resolvedClip() : animationSet.clip(node.clipName());
            // A null or blank paired clip name means there is no paired clip, rather than a lookup
            // for that name.
            GunAnimationCache.Clip resolvedPairedClip = node.resolvedPairedClip() != null
                    ? node.resolvedPairedClip()
                    : (node.pairedClipName() == null || node.pairedClipName().isBlank()
                            ? null : animationSet.clip(node.pairedClipName()));
            // sourceIndex records the graph position i, which is the index PoseUpdate values are
            // later read by.
            layers.add(new PoseLayer(node.graphLayer(), resolvedClip,
                    node.timeSeconds(), node.weight(), node.channel(), node.graphSettings(),
                    node.blend(), i, resolvedPairedClip,
                    node.pairedTimeSeconds(), node.pairedWeight(),
                    AmmoPoseLayerOwnership.preservesAmmoDuringAction(node.stateName(), node.channel()),
                    node.magazinePoseRoot(), node.magazinePoseTime()));
        }
        GunAnimationCache.Clip resolvedBaseClip = safe.base().resolvedClip() != null
                ? safe.base().resolvedClip() : animationSet.clip(safe.base().clipName());
        // Without a definition there are no canted-aim settings.
        return new AnimationPose(
                model, resolvedBaseClip, safe.base().timeSeconds(), layers,
                definition == null ? null : definition.cantedAim(), partialTick);
    }

    /** Even indices return a layer's primary clip time, odd indices its paired clip time. */
    public float layerTime(int index) {
        // Index 5 reads layer 2's paired time and index 4 its primary time; an index of 2 × layer
        // count or more throws from List.get.
        PoseLayer layer = layers.get(index / 2);
        return (index & 1) == 0 ? layer.timeSeconds : layer.pairedTimeSeconds;
    }

    /** Even indices return a layer's primary clip weight, odd indices its paired clip weight. */
    public float layerWeight(int index) {
        PoseLayer layer = layers.get(index / 2);
        return (index & 1) == 0 ? layer.weight : layer.pairedWeight;
    }

    public boolean animated() {
        return clip != null || !layers.isEmpty();
    }

    /** Returns whether this pose contains an animation channel for the given bone. */
    public boolean animatesBone(String boneName) {
        if (boneName == null || boneName.isBlank()) {
            return false;
        }
        // The base clip counts for any bone it has a channel for; layers count only through
        // affects(), which also requires positive weight.
        if (clip != null && clip.bones().containsKey(boneName)) {
            return true;
        }
        for (PoseLayer layer : layers) {
            if (layer.affects(boneName)) {
                return true;
            }
        }
        return false;
    }

    public Matrix4f global(String nodeName) {
        return global(nodeName, BoneVisibility.NONE);
    }

    public Matrix4f global(String nodeName, BoneVisibility visibility) {
        // Unanimated poses skip the caches and return a fresh copy of the rest-pose global.
        if (!animated()) {
            return bindGlobal(nodeName);
        }
        Matrix4f cached = visibility == BoneVisibility.NONE
                ? animatedGlobals.get(nodeName) : null;
        if (cached != null) {
            return cached;
        }
        GltfModelCache.NodeInfo info = model.nodeInfo(nodeName);
        // Unknown nodes yield an identity matrix, which is not cached.
        if (info == null) {
            return new Matrix4f();
        }
        Matrix4f local = visibility == BoneVisibility.NONE
                ? cachedLocal(info, nodeName) : local(info, nodeName, visibility);
        // Because each global is parentGlobal × local, hiding a parent's scale collapses all of
        // its descendants as well.
        Matrix4f global = info.parent() == null || info.parent().isBlank()
                ? new Matrix4f(local) : new Matrix4f(global(info.parent(), visibility)).mul(local);
        if (visibility == BoneVisibility.NONE) {
            // The cached instance is returned as-is on later calls, so callers must treat it as
            // read-only.
            animatedGlobals.put(nodeName, global);
        }
        return global;
    }

    /** Returns the untouched rest-pose node transform. */
    public Matrix4f bindGlobal(String nodeName) {
        GltfModelCache.NodeInfo info = model.nodeInfo(nodeName);
        // Returns a copy so callers may modify it without touching the model's stored transform.
        return info == null ? new Matrix4f() : new Matrix4f(info.globalTransform());
    }

    public Matrix4f local(GltfModelCache.NodeInfo info, String nodeName) {
        return local(info, nodeName, BoneVisibility.NONE);
    }

    public Matrix4f local(GltfModelCache.NodeInfo info, String nodeName, BoneVisibility visibility) {
        // Copying the cached local keeps both callers' edits and scaleLocalToZero from altering
        // the cache.
        Matrix4f result = new Matrix4f(cachedLocal(info, nodeName));
        return visibility.hidden(nodeName) ? scaleLocalToZero(result) : result;
    }

    private Matrix4f cachedLocal(GltfModelCache.NodeInfo info, String nodeName) {
        Matrix4f cached = sampledLocals.get(nodeName);
        if (cached == null) {
            // Locals are always sampled with NONE, and visibility is applied afterwards to copies,
            // so one cache entry serves every visibility.
            cached = sampleLocal(info, nodeName, BoneVisibility.NONE);
            sampledLocals.put(nodeName, cached);
        }
        return cached;
    }

    private Matrix4f sampleLocal(GltfModelCache.NodeInfo info, String nodeName, BoneVisibility visibility) {
        if (layers.isEmpty()) {
            return singleClipLocal(info, nodeName, visibility);
        }
        // mixed starts as the base clip pose; baseReference stays fixed at that pre-layer pose
        // while bindReference is the pure bind pose.
        LocalPose mixed = sampleLocalPose(clip, timeSeconds, info, nodeName);
        LocalPose baseReference = mixed;
        LocalPose bindReference = sampleLocalPose(null, 0f, info, nodeName);
        // Grows layer by layer, so only action layers earlier in the list can weaken a later
        // ammo_state clip-start additive.
        float authoredActionWeight = 0f;
        for (PoseLayer layer : layers) {
            if (layer.affects(nodeName)) {
                // Skip the ammo-state layer on bones whose chambered round the action owns.
                if ("ammo_state".equals(layer.graphLayer) && chamberOwnership.computeIfAbsent(
                        nodeName, name -> AmmoPoseLayerOwnership.actionOwnsChamberRound(
                                model, "ammo_state", name))) {
                    continue;
                }
                // Layers without a channel loop; otherwise the channel decides.
                boolean loopOverride = layer.channel == null || layer.channel.loop();
                float sampleTime = layer.timeSeconds();
                // Bones under the magazine pose root sample at the magazine pose time.
                if ("ammo_state".equals(layer.graphLayer) && !layer.magazinePoseRoot.isBlank()) {
                    // The walk starts at the bone itself, so the magazine root and all of its
                    // descendants use magazinePoseTime; the 256-step guard stops a parent chain
                    // that never reaches a root from looping forever.
                    int guard = 0;
                    for (String current = nodeName; guard < 256 && current != null;
                            guard++) {
                        if (layer.magazinePoseRoot.equals(current)) {
                            sampleTime = layer.magazinePoseTime;
                            break;
                        }
                        GltfModelCache.NodeInfo parentInfo = model.nodeInfo(current);
                        current = parentInfo == null ? null : parentInfo.parent();
                    }
                }
                LocalPose overlay = sampleLocalPose(layer.clip(),
                        sampleTime, info, nodeName, loopOverride);
                // Blend the paired clip into the overlay before the layer-level blend.
                if (layer.pairedClip != null && layer.pairedWeight > 0f) {
                    LocalPose paired = sampleLocalPose(layer.pairedClip,
                            layer.pairedTimeSeconds, info, nodeName, loopOverride);
                    // The paired weight is clamped first, so a paired weight of 1.5 acts as 1 and
                    // replaces the overlay outright.
                    overlay = overlay.blend(paired, Math.clamp(layer.pairedWeight, 0f, 1f));
                }
                // Track how strongly an action layer animates this bone so ammo-state
                // clip-start additives yield to it.
                if ("action".equals(layer.graphLayer) && layer.clip != null
                        && !layer.preserveAmmo && layer.clip.bones().containsKey(nodeName)) {
                    authoredActionWeight = Math.max(authoredActionWeight, layer.weight());
                }
                // Matched case-sensitively, unlike the other blend modes, which ignore case.
                if ("clip_start_additive".equals(layer.blend)) {
                    // The reference is the layer clip's pose at time 0 without looping, computed
                    // once per model, clip and bone and kept in the shared map.
                    LocalPose reference = clipStartReferences.computeIfAbsent(
                            new ClipStartKey(model, layer.clip, nodeName),
                            ignored -> sampleLocalPose(layer.clip, 0f, info, nodeName, false));
                    // Example: an ammo_state layer at weight 1 after an action layer at weight
                    // 0.75 on this bone applies with weight 1 − 0.75 = 0.25.
                    float weight = layer.weight() * ("ammo_state".equals(layer.graphLayer)
                            ? 1f - Math.clamp(authoredActionWeight, 0f, 1f) : 1f);
                    mixed = mixed.additiveFrom(reference, overlay, weight);
                } else if (layer.bindAdditive()) {
                    mixed = mixed.additiveFrom(bindReference, overlay, layer.weight());
                } else if (layer.deltaAdditive()) {
                    mixed = mixed.deltaAdditiveFrom(overlay, layer.weight());
                } else if (layer.additive()) {
                    mixed = mixed.additiveFrom(baseReference, overlay, layer.weight());
                } else {
                    mixed = mixed.blend(overlay, layer.weight());
                }
            }
        }
        if (visibility.hidden(nodeName)) {
            mixed = mixed.hidden();
        }
        return mixed.matrix();
    }

    private Matrix4f singleClipLocal(GltfModelCache.NodeInfo info, String nodeName,
            BoneVisibility visibility) {
        // Bones the clip does not animate use the authored local matrix directly, without the
        // translation/rotation/scale decomposition.
        if (clip == null || !clip.bones().containsKey(nodeName)) {
            Matrix4f local = new Matrix4f(info.localTransform());
            return visibility.hidden(nodeName) ? scaleLocalToZero(local) : local;
        }
        LocalPose local = sampleLocalPose(clip, timeSeconds, info, nodeName);
        return visibility.hidden(nodeName) ? local.hidden().matrix() : local.matrix();
    }

    /** Fills only animated components; absent components preserve the authored bind pose. */
    private LocalPose sampleLocalPose(GunAnimationCache.Clip clip, float timeSeconds,
            GltfModelCache.NodeInfo info, String nodeName) {
        return sampleLocalPose(clip, timeSeconds, info, nodeName, clip != null && clip.loop());
    }

    private LocalPose sampleLocalPose(GunAnimationCache.Clip clip, float timeSeconds,
            GltfModelCache.NodeInfo info, String nodeName, boolean loopOverride) {
        // The bind decomposition is cached per node. Every LocalPose operation builds new vectors
        // instead of mutating, which keeps this shared sample intact when it is returned as-is.
        LocalPose bind = bindSamples.computeIfAbsent(info, node -> new LocalPose(
                node.localTransform().getTranslation(new Vector3f()),
                node.localTransform().getUnnormalizedRotation(new Quaternionf()).normalize(),
                node.localTransform().getScale(new Vector3f())));
        Vector3f basePosition = bind.position;
        Quaternionf baseRotation = bind.rotation;
        Vector3f baseScale = bind.scale;
        if (clip != null && clip.bones().containsKey(nodeName)) {
            GunAnimationCache.MutableBoneTransform transform = sampleBuffer;
            clip.boneInto(nodeName, timeSeconds, transform, loopOverride);

            // Components the clip leaves unanimated fall back to the bind values, so a
            // rotation-only clip keeps the bind translation and scale.
            Vector3f position = transform.positionAnimated
                    ? new Vector3f(transform.position)
                    : basePosition;
            Quaternionf rotation = transform.rotationAnimated
                    ? rotationQuaternion(transform.rotation)
                    : baseRotation;
            Vector3f scale = transform.scaleAnimated
                    ? new Vector3f(transform.scale)
                    : baseScale;
            return new LocalPose(position, rotation, scale);
        }
        return bind;
    }

    public static AnimationPose resolve(ItemStackLike stack, GltfModelCache.BakedGltfModel model,
            GunDefinition definition, ItemDisplayContext context) {
        return resolve(stack, model, definition, context, GunAnimationSetCache.resolve(model, definition));
    }

    public static AnimationPose resolve(ItemStackLike stack, GltfModelCache.BakedGltfModel model,
            GunDefinition definition, ItemDisplayContext context,
            GunAnimationCache.AnimationSet animationSet) {
        // Fixed-frame displays always show the rest pose.
        if (context == ItemDisplayContext.FIXED) {
            return bindPose(model);
        }
        GunAnimationStateMachine.Sample sample = GunAnimationStateMachine.sample(stack.itemStack(), context);
        // Outside first person, the sampled clip plays alone without layers or channel fades.
        if (!isFirstPerson(context)) {
            GunAnimationCache.Clip clip = animationSet.clip(definition.animationClip(sample.clipName()));
            return new AnimationPose(model, clip, sample.timeSeconds());
        }
        var channel = definition.animationController().channel(sample.clipName());
        // A channel whose conditions do not match the gun's viewed state is dropped, so the plain
        // clip path below is used instead.
        if (channel != null && !channel.matches(
                GunStateViewer.view(stack.itemStack(), definition).asMap())) {
            channel = null;
        }
        // In first person with a matching non-idle channel, idle plays as the base at world time
        // and the action clip sits on top as one override layer with fade-derived weight.
        if (channel != null && !"idle".equals(sample.clipName())) {
            String baseState = "idle";
            GunAnimationCache.Clip baseClip = animationSet.clip(definition.animationClip(baseState));
            GunAnimationCache.Clip actionClip = animationSet.clip(definition.animationClip(channel.clip()));
            List<PoseLayer> layers = new ArrayList<>();
            // If the action clip cannot be resolved, the pose plays idle alone.
            if (actionClip != null) {
                layers.add(new PoseLayer(channel.layer(), actionClip, sample.timeSeconds(),
                        channelWeight(channel, actionClip, sample.timeSeconds()), channel, null, "override", 0,
                        null, 0f, 0f,
                        AmmoPoseLayerOwnership.preservesAmmoDuringAction(null, channel),
                        "", 0f));
            }
            // The partial tick is fixed at 0 here.
            return new AnimationPose(model, baseClip, GunAnimationStateMachine.worldSeconds(),
                    layers, definition == null ? null : definition.cantedAim(), 0f);
        }
        GunAnimationCache.Clip clip = animationSet.clip(definition.animationClip(sample.clipName()));
        return new AnimationPose(model, clip, sample.timeSeconds());
    }

    private static boolean isFirstPerson(ItemDisplayContext context) {
        return context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    }

    /**
     * Example: fadeIn 0.2 at time 0.1 gives 0.5; a 1.0 s non-looping clip with fadeOut 0.25 at
     * time 0.9 has 0.1 s left, giving 0.4, and the minimum 0.4 wins.
     */
    private static float channelWeight(
            GunDefinition.AnimationChannel channel, GunAnimationCache.Clip clip, float timeSeconds) {
        float weight = 1f;
        if (channel.fadeIn() > 0f) {
            weight = Math.min(weight, timeSeconds / channel.fadeIn());
        }
        if (!channel.loop() && channel.fadeOut() > 0f && clip.length() > 0f) {
            float remaining = clip.length() - timeSeconds;
            if (remaining < channel.fadeOut()) {
                weight = Math.min(weight, Math.max(0f, remaining / channel.fadeOut()));
            }
        }
        // The final clamp also handles negative times, which would otherwise give a negative
        // fade-in weight.
        return Math.max(0f, Math.min(1f, weight));
    }

    public static Quaternionf rotationQuaternion(float[] rotation) {
        // Four components are a quaternion; three are Euler angles in degrees.
        if (rotation.length >= 4) {
            // JOML's constructor takes x, y, z, w, so four-component arrays are read in that order
            // and normalized.
            return new Quaternionf(rotation[0], rotation[1], rotation[2], rotation[3]).normalize();
        }
        // Three-component arrays are treated as degrees and applied in X, Y, Z order.
        return new Quaternionf().rotationXYZ(
                (float) Math.toRadians(rotation[0]),
                (float) Math.toRadians(rotation[1]),
                (float) Math.toRadians(rotation[2]));
    }

    private static Matrix4f scaleLocalToZero(Matrix4f local) {
        Vector3f position = local.getTranslation(new Vector3f());
        Quaternionf rotation = local.getUnnormalizedRotation(new Quaternionf());
        // Keeps the translation and rotation but zeroes the scale, so the node and its children
        // collapse to a point while keeping their position.
        return new Matrix4f().translation(position).rotate(rotation).scale(0f);
    }

    @FunctionalInterface
    public interface ItemStackLike {
        ItemStack itemStack();
    }

    public interface BoneVisibility {
        /**
         * The default hides no bones and is the only visibility whose results are cached.
         */
        BoneVisibility NONE = boneName -> false;

        boolean hidden(String boneName);
    }

    private record LocalPose(Vector3f position, Quaternionf rotation, Vector3f scale) {
        /**
         * Weight 0 or below returns this pose and weight 1 or above returns the overlay instance
         * itself; in between, position and scale are lerped and rotation is slerped.
         */
        private LocalPose blend(LocalPose overlay, float weight) {
            if (weight <= 0f) {
                return this;
            }
            if (weight >= 1f) {
                return overlay;
            }
            return new LocalPose(
                    new Vector3f(position).lerp(overlay.position, weight),
                    new Quaternionf(rotation).slerp(overlay.rotation, weight),
                    new Vector3f(scale).lerp(overlay.scale, weight));
        }

        /** Adds an overlay's displacement from its reference pose onto this base pose. */
        private LocalPose additiveFrom(LocalPose base, LocalPose overlay, float weight) {
            // Position adds (overlay − base) × weight, e.g. current 1, base 0.5, overlay 1.5 at
            // weight 0.5 gives 1.5; position and scale are not clamped, so weights above 1
            // extrapolate them.
            if (weight <= 0f) {
                return this;
            }
            Vector3f addedPosition = new Vector3f(
                    additiveComponent(position.x, base.position.x, overlay.position.x, weight),
                    additiveComponent(position.y, base.position.y, overlay.position.y, weight),
                    additiveComponent(position.z, base.position.z, overlay.position.z, weight));
            // The rotation delta is base⁻¹ × overlay, slerped from identity when the weight is
            // below 1, and applied on the right of the current rotation.
            Quaternionf delta = new Quaternionf(base.rotation).invert()
                    .mul(overlay.rotation)
                    .normalize();
            if (weight < 1f) {
                delta = new Quaternionf().slerp(delta, weight).normalize();
            }
            Quaternionf addedRotation = new Quaternionf(rotation).mul(delta).normalize();
            // Scale is multiplied by the overlay/base ratio lerped from 1; base 2, overlay 3 at
            // weight 0.5 gives 1.25 times the current scale.
            Vector3f addedScale = new Vector3f(
                    scale.x * lerp(1f, safeRatio(overlay.scale.x, base.scale.x), weight),
                    scale.y * lerp(1f, safeRatio(overlay.scale.y, base.scale.y), weight),
                    scale.z * lerp(1f, safeRatio(overlay.scale.z, base.scale.z), weight));
            return new LocalPose(addedPosition, addedRotation, addedScale);
        }

        private LocalPose deltaAdditiveFrom(LocalPose delta, float weight) {
            if (weight <= 0f) {
                return this;
            }
            // Adds the delta's weighted translation and rotation; scale is kept unchanged.
            Vector3f addedPosition = new Vector3f(position).fma(weight, delta.position);
            Quaternionf deltaRotation = weight >= 1f
                    ? new Quaternionf(delta.rotation)
                    : new Quaternionf().slerp(delta.rotation, weight);
            return new LocalPose(addedPosition,
                    new Quaternionf(rotation).mul(deltaRotation.normalize()).normalize(),
                    new Vector3f(scale));
        }

        private static float additiveComponent(float current, float base, float overlay, float weight) {
            return current + (overlay - base) * weight;
        }

        private static float safeRatio(float value, float base) {
            // A base scale within 1e-6 of zero gives a ratio of 1, so that axis keeps its current
            // scale instead of dividing by near zero.
            return Math.abs(base) <= 1.0e-6f ? 1f : value / base;
        }

        private static float lerp(float a, float b, float amount) {
            return a + (b - a) * amount;
        }

        private LocalPose hidden() {
            // Only the scale is zeroed; position and rotation are shared with this pose.
            return new LocalPose(position, rotation, new Vector3f(0f, 0f, 0f));
        }

        private Matrix4f matrix() {
            // Composed as translation × rotation × scale, matching how glTF builds a node's local
            // matrix.
            return new Matrix4f().translation(position).rotate(rotation).scale(scale);
        }
    }

    /**
     * Record equality over model, clip and bone name decides when a clip-start reference is
     * reused.
     */
    private record ClipStartKey(
            GltfModelCache.BakedGltfModel model, GunAnimationCache.Clip clip, String boneName) {
    }

    private static final class PoseLayer {
        private final String graphLayer;
        private final boolean preserveAmmo;
        private final String magazinePoseRoot;
        private final float magazinePoseTime;
        private final GunAnimationCache.Clip clip;
        private float timeSeconds;
        private float weight;
        private final GunDefinition.AnimationChannel channel;
        private final GunDefinition.PoseGraphLayer graphSettings;
        private final String blend;
        /**
         * Position of this layer in the source graph or update, used to read its values from a
         * PoseUpdate.
         */
        private final int sourceIndex;
        private final GunAnimationCache.Clip pairedClip;
        private float pairedTimeSeconds;
        private float pairedWeight;

        private PoseLayer(String graphLayer, GunAnimationCache.Clip clip, float timeSeconds,
                float weight, GunDefinition.AnimationChannel channel,
                GunDefinition.PoseGraphLayer graphSettings, String blend,
                int sourceIndex, GunAnimationCache.Clip pairedClip, float pairedTimeSeconds,
                float pairedWeight, boolean preserveAmmo, String magazinePoseRoot,
                float magazinePoseTime) {
            this.graphLayer = graphLayer;
            this.magazinePoseRoot = magazinePoseRoot;
            this.magazinePoseTime = magazinePoseTime;
            this.preserveAmmo = preserveAmmo;
            this.clip = clip;
            this.timeSeconds = timeSeconds;
            this.weight = weight;
            this.channel = channel;
            this.graphSettings = graphSettings;
            this.blend = blend;
            this.sourceIndex = sourceIndex;
            this.pairedClip = pairedClip;
            this.pairedTimeSeconds = pairedTimeSeconds;
            this.pairedWeight = pairedWeight;
        }

        private GunAnimationCache.Clip clip() {
            return clip;
        }

        private float timeSeconds() {
            return timeSeconds;
        }

        private float weight() {
            return weight;
        }

        // Per-bone mask cache: bit 1 = primary clip affects the bone, bit 2 = paired clip does.
        private final Map<String, Integer> boneMasks = new HashMap<>();

        private boolean affects(String boneName) {
            // The negated comparison also rejects a NaN weight.
            if (!(weight > 0f)) {
                return false;
            }
            // The mask depends only on final fields, so it stays valid across updates; weights are
            // checked live each call.
            int mask = boneMasks.computeIfAbsent(boneName, this::boneMask);
            // The paired bit counts only while the paired weight is positive; && binds tighter
            // than ||.
            return (mask & 1) != 0 || pairedWeight > 0f && (mask & 2) != 0;
        }

        private int boneMask(String boneName) {
            // A channel or graph-layer mask that excludes the bone vetoes both the primary and the
            // paired clip.
            if ((channel != null && !channel.affects(boneName))
                    || (graphSettings != null && !graphSettings.affects(boneName))) {
                return 0;
            }
            int mask = clip != null && clip.bones().containsKey(boneName) ? 1 : 0;
            if (pairedClip != null && pairedClip.bones().containsKey(boneName)) {
                mask |= 2;
            }
            return mask;
        }

        private boolean additive() {
            return "additive".equalsIgnoreCase(blend);
        }

        private boolean bindAdditive() {
            return "bind_additive".equalsIgnoreCase(blend);
        }

        private boolean deltaAdditive() {
            return "delta_additive".equalsIgnoreCase(blend);
        }
    }
}
