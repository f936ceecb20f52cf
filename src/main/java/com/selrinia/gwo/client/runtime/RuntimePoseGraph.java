/*
 * Builds the per-frame pose graph for a held gun: a base node plus an ordered list of layer nodes,
 * each carrying a clip, sample time, weight, blend mode and an optional paired clip. resolveView
 * reads the live channel sequences from RuntimeGunClient.INSTANCE.animations() and keeps only the
 * configured layers whose conditions match. It then appends static aim, fire-mode, ammo,
 * empty-magazine and active-idle layers. compileBindings freezes a resolved graph into
 * NumericBindings, and refreshInto later recomputes only the times and weights into a
 * PoseUpdate.LayerWriter, by layer index, while sourcesCurrent still holds. Static counters tally
 * how many graphs, layer nodes, bindings and prepared arrays were created.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.client.animation.AimAnimationTimeline;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.GunAnimationCache.Clip;
import com.selrinia.gwo.client.animation.GunSprintingHandler;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler.Sequence;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class RuntimePoseGraph {
    /**
     * Plain static tallies, each raised by the code that creates the matching object:
     * resolverEvents per resolveView call, graphEvents per Graph, layerEvents per LayerNode, and
     * bindingEvents per compileBindings call. bindingSourceSelections grows once per compiled
     * layer, and the remaining two grow through the public hooks below.
     */
    private static long resolverEvents, graphEvents, layerEvents, bindingEvents,
            bindingSourceSelections, conditionViewBuilds, preparedArrayRebuilds,
            preparedArrayAllocations;

    /**
     * Zeroes all eight counters at once, so a later allocationEvents() snapshot counts only events
     * that happen after this call.
     */
    public static void resetAllocationEvents() {
        resolverEvents = graphEvents = layerEvents = bindingEvents = 0;
        bindingSourceSelections = conditionViewBuilds = preparedArrayRebuilds =
                preparedArrayAllocations = 0;
    }

    /**
     * Copies the current counter values into an immutable record; increments made after the call
     * do not change the returned snapshot.
     */
    public static AllocationEvents allocationEvents() {
        return new AllocationEvents(resolverEvents, graphEvents, layerEvents, bindingEvents,
                bindingSourceSelections, conditionViewBuilds,
                preparedArrayRebuilds, preparedArrayAllocations);
    }

    /**
     * Only raises the condition-view counter; it has no other effect.
     */
    public static void conditionViewBuilt() {
        conditionViewBuilds++;
    }

    /**
     * Each call counts one rebuild and two allocations, so preparedAllocations is always twice
     * preparedRebuilds unless the counters were reset between calls.
     */
    public static void preparedArraysRebuilt() {
        preparedArrayRebuilds++;
        preparedArrayAllocations += 2;
    }

    private RuntimePoseGraph() {
    }

    /**
     * Components are in the same order as the constructor arguments in allocationEvents():
     * resolvers, graphs, layers, bindings, source selections, condition views, prepared rebuilds
     * and prepared allocations.
     */
    public record AllocationEvents(long resolvers, long graphs, long layers,
                                   long bindings, long sourceSelections,
                                   long conditionViews, long preparedRebuilds,
                                   long preparedAllocations) {
    }

    /// Prepared layer bindings whose per-frame values are written into a reusable PoseUpdate.
    public static final class NumericBindings {
        /**
         * One binding per layer of the compiled graph, in the same order; the array index is the
         * layer index passed to LayerWriter.write in refreshInto.
         */
        private final LayerBinding[] layers;
        /**
         * Computed once here, so refreshInto works out the empty-state suppression weight only for
         * graphs that contain an empty_state layer.
         */
        private final boolean hasEmptyState;

        private NumericBindings(LayerBinding[] layers) {
            this.layers = layers;
            boolean found = false;
            // Stops at the first empty_state layer, since one match is enough to set the flag.
            for (LayerBinding layer : layers) if ("empty_state".equals(layer.graphLayer)) {
                found = true;
                break;
            }
            this.hasEmptyState = found;
        }

        /**
         * Equals the number of layer nodes in the graph these bindings were compiled from.
         */
        public int layerCount() {
            return layers.length;
        }

        /**
         * Returns false as soon as any layer bound to a sequence finds that its channel now holds
         * a different sequence instance or a different state. Layers without a source always pass,
         * so a graph made only of static layers stays current indefinitely.
         */
        boolean sourcesCurrent(RuntimeAnimationChannelHandler animations) {
            for (LayerBinding layer : layers) {
                if (layer.source != null && !boundSequenceIsCurrent(layer, animations)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * For each layer node of the snapshot's graph, looks up the live sequence through the layer's
     * configured channels and stores it as the layer's source. Static layers built with null
     * settings (aim grip, empty state, canted handoff) therefore get no source and keep their
     * resolved values or are handled by name in refreshInto. Counts one binding event per call and
     * one source selection per layer.
     */
    public static NumericBindings compileBindings(RuntimeAnimationSnapshot snapshot) {
        bindingEvents++;
        Graph graph = snapshot.poseGraph();
        LayerBinding[] layers = new LayerBinding[graph.layers().size()];
        for (int i = 0; i < layers.length; i++) {
            LayerNode layer = graph.layers().get(i);
            // A non-blank paired clip means the layer was resolved with either an aim pair or a
            // transition pair.
            boolean hasPair = layer.pairedClipName() != null && !layer.pairedClipName().isBlank();
            bindingSourceSelections++;
            RuntimeAnimationChannelHandler.Sequence source = firstConfiguredSequence(
                    RuntimeGunClient.INSTANCE.animations(), layer.graphSettings());
            // Marks pairs that came from the sequence's outgoing transition rather than from an
            // aim pair. For example, an outgoing clip "reload" equal to pairedStateName "reload"
            // makes refreshInto read the pair's time and weight from the sequence instead of from
            // aim progress.
            boolean transitionPair = source != null
                    && !source.transitionPreviousClip().isBlank()
                    && source.transitionPreviousClip().equals(layer.pairedStateName());
            // The resolved time, weight and paired values are kept as initial values; refreshInto
            // writes them unchanged for layers that have no source and no special-case name.
            layers[i] = new LayerBinding(layer.graphLayer(), layer.stateName(), layer.clipName(),
                    layer.resolvedClip(), layer.timeSeconds(), layer.weight(), layer.channel(),
                    layer.graphSettings(), source, hasPair, transitionPair,
                    layer.pairedTimeSeconds(), layer.pairedWeight());
        }
        return new NumericBindings(layers);
    }

    /**
     * Writes, for every binding in index order, the recomputed time, weight, paired time, paired
     * weight, and whether the layer is the action layer, through the writer. The target is
     * returned as given, because all values go out through the writer. The empty-state suppression
     * is computed before the loop because the empty_state layer reads it from inside the loop.
     */
    public static PoseUpdate refreshInto(NumericBindings bindings, PoseUpdate target,
                                         GunDefinition definition,
                                         GunAnimationCache.AnimationSet animationSet,
                                         RuntimeBaseSample base, float aim, float recoil,
                                         float progress,
                                         Map<String, String> variables,
                                         PoseUpdate.LayerWriter writer) {
        PoseUpdate out = target;
        // The empty layer fades against the strongest live action that suppresses it: a live
        // reload channel weighing 0.6 leaves the empty layer at 0.4. Graphs without an empty layer
        // skip the computation and use 1.
        float emptySuppressionWeight = bindings.hasEmptyState
                ? 1f - emptySuppressionWeight(bindings, definition, animationSet,
                base, aim, progress)
                : 1f;
        for (int i = 0; i < bindings.layers.length; i++) {
            LayerBinding layer = bindings.layers[i];
            float time = layer.initialTime;
            float weight = layer.initialWeight;
            Sequence sequence = layer.source;
            // A bound sequence that was replaced, changed state, or finished (unless it is a drop
            // state) no longer drives its layer. The layer is written with zero time and weights
            // so it drops out without rebuilding the bindings, and it keeps its action flag.
            if (sequence != null && !boundSequenceIsLive(layer,
                    RuntimeGunClient.INSTANCE.animations())) {
                writer.write(i, 0f, 0f, 0f, 0f, "action".equals(layer.graphLayer));
                continue;
            }
            if (sequence != null) {
                // The timeline maps the sequence's raw time onto the sampled clip, taking aim into
                // account; a missing clip is passed as length 0.
                float sequenceTime = sequence.timeSeconds();
                Clip sampledClip = resolvedClip(layer.clip, layer.resolvedClip, animationSet,
                        definition);
                time = AimAnimationTimeline.sampleTime(layer.state, aim,
                        sampledClip == null ? 0f : sampledClip.length(), sequenceTime);
                // Fade-in is skipped while the sequence still carries a weighted outgoing clip.
                // Progress is turned into per-mille for the layer's weight curve, so 0.4567
                // becomes 457 and out-of-range values clamp to 0 or 1000.
                weight = channelWeight(layer.channel, sampledClip, time,
                        sequence.transitionPreviousWeight() > 0f)
                        * (layer.settings == null ? 1f
                        : layer.settings.actionProgressWeight(Math.round(
                                Math.clamp(progress, 0f, 1f) * 1000f)));
                // Sprint layers are further scaled by sprint progress and damped by aim.
                if ("sprint".equals(layer.graphLayer)) {
                    weight *= sprintBlendWeight(layer.state, base == null ? 1f : base.partialTick(),
                            aim);
                }
            } else if ("idle_active".equals(layer.graphLayer)) {
                IdleActivePlayback.Sample idle =
                        sampleActiveIdle(definition, base == null ? 0f : base.timeSeconds(), aim);
                time = idle.time();
                weight = idle.weight();
            } else if ("aim_grip".equals(layer.graphLayer)) {
                weight = Math.clamp(aim, 0f, 1f);
            } else if ("empty_state".equals(layer.graphLayer)) {
                weight = emptySuppressionWeight;
            } else if ("fire_mode_state".equals(layer.graphLayer)) {
                weight = fireModeStateWeight(RuntimeGunClient.INSTANCE.animations(), definition,
                        animationSet);
            } else if ("canted_optic_handoff".equals(layer.graphLayer)) {
                weight = cantedAdsDepthHandoffWeight(RuntimeGunState.preservedOpticAdsBase(),
                        RuntimeGunState.cantedAimProgress(
                                base == null ? 1f : base.partialTick()));
            }
            // Defaults for layers with no pair: the pair shares the layer's time and has zero
            // weight.
            float pairedTime = time;
            float pairedWeight = 0f;
            // Transition pairs take the outgoing clip's own time and weight from the live
            // sequence.
            if (layer.transitionPair && sequence != null) {
                pairedTime = sequence.transitionPreviousTime();
                pairedWeight = sequence.transitionPreviousWeight();
            } else if (layer.hasPair) {
                pairedWeight = definition.pairedAimActions().containsKey(layer.state)
                        ? aim : 1f - aim;
            }
            writer.write(i, time, weight, pairedTime, Math.clamp(pairedWeight, 0f, 1f),
                    "action".equals(layer.graphLayer));
        }
        return out;
    }

    /**
     * Action and sprint layers are the ones whose live playback counts as gun activity when
     * sampling the active idle.
     */
    static boolean suppressesIdle(String graphLayer) {
        return "action".equals(graphLayer) || "sprint".equals(graphLayer);
    }

    /**
     * First checks whether any configured action or sprint layer currently has a pose-owning
     * sequence, and passes that flag to the idle playback sampler. It then scales the sampled
     * weight by one minus a smoothstep of aim. At aim 0.25 the smoothstep is 0.15625, so the idle
     * weight is multiplied by 0.84375; at full aim it reaches zero.
     */
    private static IdleActivePlayback.Sample sampleActiveIdle(GunDefinition definition, float now,
                                                              float aim) {
        boolean gunActionActive = false;
        for (ConfiguredLayer layer : configuredLayers(definition)) {
            if (!suppressesIdle(layer.name())) continue;
            if (renderOwnsPose(
                    firstConfiguredSequence(RuntimeGunClient.INSTANCE.animations(),
                            layer.settings()))) {
                gunActionActive = true;
                break;
            }
        }
        IdleActivePlayback.Sample playback = RuntimeGunClient.INSTANCE.idleActive()
                .sample(definition, now, gunActionActive);
        float ads = Math.clamp(aim, 0f, 1f);
        // Smoothstep 3a² − 2a³ eases the fade, so small aim values barely reduce the idle weight.
        ads = ads * ads * (3f - 2f * ads);
        return new IdleActivePlayback.Sample(
                playback.time(), playback.weight() * (1f - ads));
    }

    /**
     * Binding-based counterpart of the resolve-time suppression weight. Only bound layers whose
     * channel sets suppressEmptyAdditive and whose source is still live contribute. The result is
     * the largest contributing weight, clamped to 0..1, and null bindings or definition give 0,
     * which leaves the empty layer at full weight.
     */
    private static float emptySuppressionWeight(NumericBindings bindings,
                                                GunDefinition definition,
                                                GunAnimationCache.AnimationSet animationSet,
                                                RuntimeBaseSample base, float aim, float progress) {
        if (bindings == null || definition == null) return 0f;
        float result = 0f;
        RuntimeAnimationChannelHandler animations = RuntimeGunClient.INSTANCE.animations();
        // Per-mille progress, computed once and shared by every layer's weight curve.
        int actionProgress = Math.round(Math.clamp(progress, 0f, 1f) * 1000f);
        for (LayerBinding layer : bindings.layers) {
            Sequence source = layer.source;
            // Skips layers with no bound sequence, no channel, no empty-suppression flag, or a
            // sequence that is no longer live.
            if (source == null || layer.channel == null
                    || !layer.channel.suppressEmptyAdditive()
                    || !boundSequenceIsLive(layer, animations)) continue;
            Clip sampledClip = resolvedClip(layer.clip, layer.resolvedClip, animationSet, definition);
            float time = AimAnimationTimeline.sampleTime(layer.state, aim,
                    sampledClip == null ? 0f : sampledClip.length(), source.timeSeconds());
            // Uses the three-argument channelWeight, so fade-in always applies here, even while
            // the sequence has an outgoing transition.
            float weight = channelWeight(layer.channel, sampledClip, time)
                    * (layer.settings == null ? 1f
                    : layer.settings.actionProgressWeight(actionProgress));
            if ("sprint".equals(layer.graphLayer)) {
                weight *= sprintBlendWeight(layer.state,
                        base == null ? 1f : base.partialTick(), aim);
            }
            // Suppression uses the maximum rather than a sum, so two actions at 0.5 suppress by
            // 0.5, not 1.
            result = Math.max(result, weight);
        }
        return Math.clamp(result, 0f, 1f);
    }

    /**
     * Prefers the clip cached in the binding and falls back to a name lookup on every call when
     * none was cached.
     */
    private static Clip resolvedClip(String clipName, Clip resolved,
                                     GunAnimationCache.AnimationSet animationSet,
                                     GunDefinition definition) {
        return resolved != null ? resolved : clip(animationSet, definition, clipName);
    }

    /// Resolves the pose graph for the current tick/frame from the runtime animation state.
    public static Graph resolve(GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                                RuntimeBaseSample baseSample) {
        // Resolves with an empty item stack, so the condition view carries no stack-specific
        // state.
        return resolve(definition, animationSet, baseSample, ItemStack.EMPTY);
    }

    /**
     * Aim progress is read live from GunWeaponStatus for whatever partial tick each step asks
     * about.
     */
    public static Graph resolve(GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                                RuntimeBaseSample baseSample, ItemStack stack) {
        return resolve(definition, animationSet, baseSample, stack, pt ->
                GunWeaponStatus.INSTANCE.aimingProgress(pt));
    }

    /**
     * Maps a partial tick to aim progress. Most uses clamp the result to 0..1, and a value at or
     * below zero keeps the static aim grip layer out of the graph.
     */
    @FunctionalInterface
    public interface AimProgressProvider {
        float aimingProgress(float partialTick);
    }

    /**
     * Package-private entry point that lets aim progress be injected; it builds the condition view
     * from the stack and definition.
     */
    static Graph resolve(GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                         RuntimeBaseSample baseSample, ItemStack stack,
                         AimProgressProvider aimProgressProvider) {
        return resolveView(definition, animationSet, baseSample,
                PoseConditionStateView.from(stack, definition), aimProgressProvider);
    }

    /**
     * Builds the base node, then walks the configured layers in priority order, adding a node for
     * each whose conditions match and whose channel has a pose-owning sequence. The static aim
     * layers are placed exactly once around the first action layer. Fire-mode, ammo, empty and
     * active-idle layers are appended last, in that order.
     */
    public static Graph resolveView(GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
                                    RuntimeBaseSample baseSample, PoseConditionStateView stateView,
                                    AimProgressProvider aimProgressProvider) {
        resolverEvents++;
        // A null provider acts as zero aim everywhere below.
        AimProgressProvider aimProgress = aimProgressProvider == null ? partialTick -> 0f : aimProgressProvider;
        GunDefinition.PoseGraphSettings settings = definition == null ? null : definition.poseGraph();
        // Base clip name comes from the sample; without one it comes from the pose graph settings;
        // with neither it is "idle".
        String baseClipName = baseSample == null ? (settings == null ? "idle" : settings.baseClip()) : baseSample.clipName();
        // Without a sample the base sits at time 0, loaded, at partial tick 1.
        BaseNode base = new BaseNode(baseClipName,
                baseSample == null ? 0f : baseSample.timeSeconds(),
                baseSample != null && baseSample.empty(),
                baseSample == null ? 1f : baseSample.partialTick(),
                baseClip(animationSet, definition, baseClipName));
        // Without a definition or animation set only the base node is returned, and the graph
        // still counts as a graph event.
        if (definition == null || animationSet == null) return new Graph(base, List.of());
        List<LayerNode> layers = new ArrayList<>();
        RuntimeAnimationChannelHandler channels = RuntimeGunClient.INSTANCE.animations();
        // Condition state merges gun states, then task variables, then properties; on a shared key
        // the later source wins.
        Map<String, String> states = states(stateView);
        List<ConfiguredLayer> configuredLayers = configuredLayers(definition);
        // Any sequence on the reload channel, finished or not, removes recoil layers from this
        // graph.
        boolean reloadOwnsPose = channels.channel("reload") != null;
        // True when any configured layer's pose-owning sequence maps to a channel that sets
        // suppressAimAdditive.
        boolean suppressAimAdditive = suppressesAdditive(channels, configuredLayers, definition, true);
        // Computed once up front and used by the empty layer appended at the end.
        float emptyStateWeight = 1f - emptySuppressionWeight(channels, configuredLayers, definition,
                animationSet, base.partialTick(), aimProgress);
        // Guards against adding the static aim layers twice; they go before or after the first
        // matching action layer, or at the end if none matches.
        boolean aimAdded = false;
        for (ConfiguredLayer configured : configuredLayers) {
            // Recoil layers are skipped while a reload sequence exists.
            if (reloadOwnsPose && "recoil".equals(configured.name())) continue;
            if (!configured.settings().matches(states)) continue;
            Sequence sequence = firstConfiguredSequence(channels, configured.settings());
            // For the first action layer, aimBlend lets the aim grip survive additive suppression
            // during reloads and fire-selector switches. If the action is a reload and an aim grip
            // clip is available, the grip is inserted before the action and the action is forced
            // to additive, so the reload plays relative to the aimed pose.
            if (!aimAdded && "action".equals(configured.name())) {
                boolean aimBlend = sequence != null
                        && allowsAimGripBlendDuringAction(sequence.logicalState());
                boolean aimRelative = aimBlend && isAimRelativeReload(sequence.logicalState())
                        && hasStaticAimGrip(definition, animationSet, base, aimProgress);
                if (aimRelative) {
                    addStaticAimLayers(layers, definition, animationSet, base,
                            suppressAimAdditive, true, aimProgress);
                    aimAdded = true;
                }
                addLayer(layers, configured.name(), configured.settings(), definition, animationSet,
                        sequence, base.partialTick(), aimProgress, aimRelative);
                // Otherwise the aim layers follow the action layer, whether or not the action
                // produced a node.
                if (!aimAdded) {
                    addStaticAimLayers(layers, definition, animationSet, base,
                            suppressAimAdditive, aimBlend, aimProgress);
                    aimAdded = true;
                }
            } else {
                addLayer(layers, configured.name(), configured.settings(), definition, animationSet,
                        sequence, base.partialTick(), aimProgress, false);
                // Every aim-transition layer is followed by the canted-optic handoff layer, which
                // adds a node only while a preserved optic ADS base is active.
                if (isAimTransitionLayer(configured.settings())) {
                    addProgrammaticCantedOpticHandoff(layers, definition, animationSet,
                            base.partialTick());
                }
            }
        }
        // With no action layer matched, the aim layers are appended after all configured layers
        // and get no grip-blend exception.
        if (!aimAdded) addStaticAimLayers(layers, definition, animationSet, base,
                suppressAimAdditive, false, aimProgress);
        // Static layers are appended after the configured ones, so they come later in the list.
        addStaticFireModeState(layers, definition, animationSet, stateView,
                fireModeStateWeight(channels, definition, animationSet));
        addStaticBulletState(layers, definition, animationSet,
                stateView == null ? Map.of() : stateView.gunStates());
        addStaticEmptyState(layers, definition, animationSet, base, emptyStateWeight,
                stateView == null ? Map.of() : stateView.gunStates(), true);
        addActiveIdle(layers, definition, animationSet, base, aimProgress);
        // The list is copied into an immutable one before it is wrapped in the graph.
        return new Graph(base, List.copyOf(layers));
    }

    /**
     * Adds the active-idle layer only when the controller defines an idle_active channel whose
     * clip exists. The settings are built on the spot: bind_additive blend, priority 0, the
     * channel's own bone mask, and the linear 0..1000 weight curve used by the default layers.
     * Time and weight come from sampleActiveIdle at the base time.
     */
    private static void addActiveIdle(List<LayerNode> layers, GunDefinition definition,
                                      GunAnimationCache.AnimationSet animations,
                                      BaseNode base, AimProgressProvider aim) {
        GunDefinition.AnimationChannel channel =
                definition.animationController().channel("idle_active");
        if (channel == null) return;
        String name = definition.animationClip(channel.clip());
        Clip clip = animations.exactClip(name);
        if (clip == null) return;
        GunDefinition.PoseGraphLayer settings =
                new GunDefinition.PoseGraphLayer("", List.of(), "bind_additive", 0, true,
                        channel.boneMask(), List.of(), Map.of(), new int[] { 0, 0, 1000, 1000 });
        IdleActivePlayback.Sample playback =
                sampleActiveIdle(definition, base.timeSeconds(), aim.aimingProgress(base.partialTick()));
        layers.add(new LayerNode("idle_active", "idle_active", name, playback.time(),
                playback.weight(), "bind_additive", channel, settings, "", "", 0f, 0f,
                clip, null));
    }

    /**
     * A layer counts as an aim transition when its primary channel or any channel in its list is
     * aim_transition.
     */
    private static boolean isAimTransitionLayer(GunDefinition.PoseGraphLayer layer) {
        if (layer == null) return false;
        if ("aim_transition".equals(layer.channel())) return true;
        return layer.channels().contains("aim_transition");
    }

    /**
     * Builds a fully aimed reference graph with no live sequences. It forces the aiming and
     * ads_pose_limit states, uses a constant aim of 1, and holds the base at time 0. For each
     * aim-transition layer it samples the ads_up clip at its end.
     */
    public static Graph opticReference(GunDefinition definition,
                                       GunAnimationCache.AnimationSet animationSet,
                                       PoseConditionStateView stateView) {
        // Assumes the definition has pose graph settings.
        String base = definition.poseGraph().baseClip();
        Map<String, String> states = new HashMap<>(stateView == null ? Map.of() : stateView.gunStates());
        states.put("aiming", "true");
        states.put("ads_pose_limit", "1.0");
        // The base counts as empty only when the ammo state is exactly "0".
        BaseNode node = new BaseNode(base, 0f, "0".equals(states.get("ammo")), 1f,
                baseClip(animationSet, definition, base));
        List<LayerNode> layers = new ArrayList<>();
        boolean aimAdded = false;
        for (ConfiguredLayer configured : configuredLayers(definition)) {
            if (!configured.settings().matches(states)) continue;
            // Here the aim layers go before the first action layer; no action sequence is played.
            if (!aimAdded && "action".equals(configured.name())) {
                addStaticAimLayers(layers, definition, animationSet, node, false, false, partialTick -> 1f);
                aimAdded = true;
            }
            // Only aim-transition layers add a node in the reference graph; other matching layers
            // are skipped after the aim-layer check.
            if (!isAimTransitionLayer(configured.settings())) continue;
            GunDefinition.AnimationChannel channel = definition.animationController().channel("ads_up");
            if (channel == null) continue;
            Clip clip = clip(animationSet, definition, channel.clip());
            if (clip == null) continue;
            // Blend priority: the ads_up channel's blend, then the configured layer's blend, then
            // the definition's default blend.
            String blend = channel.blend() != null && !channel.blend().isBlank()
                    ? channel.blend()
                    : (configured.settings().blend() != null && !configured.settings().blend().isBlank()
                    ? configured.settings().blend() : definition.poseGraph().defaultBlend());
            // Time is the clip's full length; weight is the channel weight at that time multiplied
            // by the layer's weight curve at full progress (1000).
            layers.add(new LayerNode(configured.name(), "ads_up", channel.clip(), clip.length(),
                    channelWeight(channel, clip, clip.length())
                            * configured.settings().actionProgressWeight(1000),
                    blend, channel, configured.settings(), "", "", 0f, 0f, clip, null));
        }
        if (!aimAdded) addStaticAimLayers(layers, definition, animationSet, node,
                false, false, partialTick -> 1f);
        // The static layers use full weight and the forced states, so the reference shows the
        // empty pose whenever the ammo state is "0".
        addStaticFireModeState(layers, definition, animationSet, stateView, 1f);
        addStaticBulletState(layers, definition, animationSet, states);
        addStaticEmptyState(layers, definition, animationSet, node, 1f, states, true);
        return new Graph(node, List.copyOf(layers));
    }

    /**
     * While a preserved optic ADS base is active, adds an override layer that holds the ads_up
     * clip at its end. The layer weakens as canted aim progress rises, which hands depth over to
     * the canted pose.
     */
    private static void addProgrammaticCantedOpticHandoff(List<LayerNode> layers,
            GunDefinition definition, GunAnimationCache.AnimationSet animationSet,
            float partialTick) {
        boolean preservedBase = RuntimeGunState.preservedOpticAdsBase();
        if (!preservedBase) return;
        float weight = cantedAdsDepthHandoffWeight(preservedBase,
                RuntimeGunState.cantedAimProgress(partialTick));
        GunDefinition.AnimationChannel channel =
                definition.animationController().channel("ads_up");
        if (channel == null) return;
        String clipName = channel.clip();
        Clip clip = clip(animationSet, definition, clipName);
        if (clip == null) return;
        layers.add(new LayerNode("canted_optic_handoff", "ads_up", clipName, clip.length(),
                weight, "override", channel, null, "", "", 0f, 0f, clip, null));
    }

    /**
     * Inverted smoothstep of canted progress: at progress 0 the weight is 1, at 0.5 it is 0.5, and
     * at 0.75 the linear value 0.25 gives 0.15625. It is always 0 without a preserved base.
     */
    static float cantedAdsDepthHandoffWeight(boolean preservedOpticBase, float cantedProgress) {
        if (!preservedOpticBase) return 0f;
        float linear = 1f - Math.clamp(cantedProgress, 0f, 1f);
        return linear * linear * (3f - 2f * linear);
    }

    /**
     * Returns the enabled configured layers sorted by ascending priority; since the sort is
     * stable, equal priorities keep the settings map's iteration order. With no configured layers,
     * the fallback sorts to sprint (80), action (100), aim_transition (120), empty_state (150),
     * fire_mode_state (175) and recoil (200).
     */
    private static List<ConfiguredLayer> configuredLayers(GunDefinition definition) {
        GunDefinition.PoseGraphSettings settings = definition.poseGraph();
        if (settings != null && !settings.layers().isEmpty()) {
            return settings.layers().entrySet().stream()
                    .filter(entry -> entry.getValue().enabled())
                    .map(entry -> new ConfiguredLayer(entry.getKey(), entry.getValue()))
                    .sorted(Comparator.comparingInt(
                            layer -> layer.settings().priority()))
                    .toList();
        }
        // Fallback layer set when the definition configures no layers; it is sorted by the
        // priorities given here, like the configured set.
        return Stream.of(new ConfiguredLayer("aim_transition", new GunDefinition.PoseGraphLayer(
                "aim_transition", List.of("aim_transition"), "override", 120,
                true, List.of(), List.of(), Map.of(), new int[] { 0, 0, 1000, 1000 })),
                new ConfiguredLayer("sprint", new GunDefinition.PoseGraphLayer(
                "sprint", List.of("sprint"), "override", 80, true, List.of(), List.of(), Map.of(),
                new int[] { 0, 0, 1000, 1000 })),
                new ConfiguredLayer("action", new GunDefinition.PoseGraphLayer(
                "action", List.of("reload", "hand_action", "action", "inspect",
                "switch_fire_mode"), "override", 100, true, List.of(), List.of(), Map.of(),
                new int[] { 0, 0, 1000, 1000 })),
                new ConfiguredLayer("empty_state", new GunDefinition.PoseGraphLayer(
                "empty_state", List.of("empty_state"), "additive", 150, true, List.of(),
                List.of(), Map.of(), new int[] { 0, 0, 1000, 1000 })),
                new ConfiguredLayer("fire_mode_state", new GunDefinition.PoseGraphLayer(
                "fire_mode_state", List.of("fire_mode_state"), "override", 175, true,
                List.of(), List.of(), Map.of(), new int[] { 0, 0, 1000, 1000 })),
                new ConfiguredLayer("recoil", new GunDefinition.PoseGraphLayer(
                "recoil", List.of("recoil"), "additive", 200, true, List.of(), List.of(),
                Map.of(), new int[] { 0, 0, 1000, 1000 })))
                .sorted(Comparator.comparingInt(layer -> layer.settings().priority()))
                .toList();
    }

    /**
     * Tries the layer's channel list in order, or its single primary channel when the list is
     * empty, and returns the first channel that currently holds a sequence. With the fallback
     * action list, a live reload wins over a live inspect.
     */
    private static Sequence firstConfiguredSequence(RuntimeAnimationChannelHandler channels,
                                                    GunDefinition.PoseGraphLayer layer) {
        if (channels == null || layer == null) return null;
        List<String> channelNames = layer.channels().isEmpty()
                ? List.of(layer.channel())
                : layer.channels();
        for (String channelName : channelNames) {
            Sequence sequence = channels.channel(channelName);
            if (sequence != null) return sequence;
        }
        return null;
    }

    /// Verifies both the exact sequence instance and its state identity before reusing its
    /// clip/direction/transition timing.
    private static boolean boundSequenceIsLive(LayerBinding layer,
                                               RuntimeAnimationChannelHandler animations) {
        // Live means the channel still holds the very same sequence for the same state and that
        // sequence still owns the pose.
        return boundSequenceIsCurrent(layer, animations) && renderOwnsPose(layer.source);
    }

    /**
     * A null sequence never owns the pose, and any unfinished sequence always does.
     */
    static boolean renderOwnsPose(Sequence sequence) {
        if (sequence == null) return false;
        if (!sequence.finished()) return true;
        // Of the finished sequences, only drop states keep owning the pose.
        String logicalState = sequence.logicalState();
        return logicalState != null
                && ("drop".equals(logicalState) || logicalState.startsWith("drop_"));
    }

    /**
     * A layer with no source counts as current. Otherwise the channel must hold the same instance,
     * compared by identity, and its clip name must still equal the bound state. A vanished
     * sequence fails the identity check first, so clipName() is never called on null.
     */
    private static boolean boundSequenceIsCurrent(LayerBinding layer,
                                                  RuntimeAnimationChannelHandler animations) {
        if (layer == null || layer.source == null) return true;
        Sequence current = firstConfiguredSequence(animations, layer.settings);
        return current == layer.source && layer.state.equals(current.clipName());
    }

    /**
     * Checks every configured layer's pose-owning sequence against its controller channel. With
     * deltaBase true it reports whether any of them suppresses the aim additive, and with false
     * whether any suppresses the empty additive. Null inputs give false.
     */
    private static boolean suppressesAdditive(RuntimeAnimationChannelHandler channels,
                                              List<ConfiguredLayer> configuredLayers,
                                              GunDefinition definition,
                                              boolean deltaBase) {
        if (channels == null || configuredLayers == null || definition == null) return false;
        for (ConfiguredLayer configured : configuredLayers) {
            Sequence sequence = firstConfiguredSequence(channels, configured.settings());
            if (!renderOwnsPose(sequence)) continue;
            GunDefinition.AnimationChannel channel =
                    definition.animationController().channel(sequence.clipName());
            if (channel == null) continue;
            if (deltaBase && channel.suppressAimAdditive()) return true;
            if (!deltaBase && channel.suppressEmptyAdditive()) return true;
        }
        return false;
    }

    /**
     * Resolve-time version of the empty suppression. It finds the channel from each pose-owning
     * sequence's state name and reads per-mille progress from the action_progress task variable,
     * defaulting to 1000 (full). It returns the largest weight among channels that suppress the
     * empty additive, clamped to 0..1.
     */
    private static float emptySuppressionWeight(RuntimeAnimationChannelHandler channels,
                                                List<ConfiguredLayer> configuredLayers,
                                                GunDefinition definition,
                                                GunAnimationCache.AnimationSet animationSet,
                                                float partialTick,
                                                AimProgressProvider aimProgressProvider) {
        if (channels == null || configuredLayers == null || definition == null) return 0f;
        float result = 0f;
        int actionProgress = RuntimeGunClient.INSTANCE.tasks().variables()
                .getInt("action_progress", 1000);
        float aim = Math.clamp(aimProgressProvider.aimingProgress(partialTick), 0f, 1f);
        for (ConfiguredLayer configured : configuredLayers) {
            Sequence sequence = firstConfiguredSequence(channels, configured.settings());
            if (!renderOwnsPose(sequence)) continue;
            String stateName = sequence.clipName();
            GunDefinition.AnimationChannel channel = definition.animationController()
                    .channel(stateName);
            if (channel == null || !channel.suppressEmptyAdditive()) continue;
            String clipName = channel.clip();
            Clip sampledClip = clip(animationSet, definition, clipName);
            float time = AimAnimationTimeline.sampleTime(stateName, aim,
                    sampledClip == null ? 0f : sampledClip.length(), sequence.timeSeconds());
            float weight = channelWeight(channel, sampledClip, time)
                    * configured.settings().actionProgressWeight(actionProgress);
            if ("sprint".equals(configured.name())) {
                weight *= sprintBlendWeight(stateName, partialTick, aimProgressProvider);
            }
            result = Math.max(result, weight);
        }
        return Math.clamp(result, 0f, 1f);
    }

    /**
     * Reload variants and fire-selector switch states, aimed or not, allow the aim grip blend; a
     * null state is treated as blank and returns false.
     */
    static boolean allowsAimGripBlendDuringAction(String actionState) {
        return switch (actionState == null ? "" : actionState) {
            case "reload", "reload_empty", "reload_ads", "reload_empty_ads",
                    "switch_fire_mode", "aim_switch_fire_mode",
                    "selectsemi_on", "switch_to_burst", "selectsemi_off", "switch_to_charge",
                    "selectsemi_on_ads", "aim_switch_to_burst", "selectsemi_off_ads",
                    "aim_switch_to_charge",
                    "select_fire_empty", "aim_select_fire_empty" -> true;
            default -> false;
        };
    }

    /**
     * Adds one node for a configured layer if its sequence owns the pose and the resulting weight
     * is positive. Time comes from the aim-aware timeline. Weight is the channel fade times the
     * layer's progress curve, further scaled for sprint. The paired clip is the aim counterpart,
     * or the outgoing transition clip when there is no weighted aim pair.
     */
    private static void addLayer(List<LayerNode> layers, String graphLayer,
                                 GunDefinition.PoseGraphLayer graphSettings,
                                 GunDefinition definition,
                                 GunAnimationCache.AnimationSet animationSet,
                                 Sequence sequence, float partialTick,
                                 AimProgressProvider aimProgressProvider,
                                 boolean forceAdditive) {
        // Finished sequences other than drop states, and missing sequences, add no node.
        if (!renderOwnsPose(sequence)) return;
        // A blank clip name on the sequence falls back to the layer's primary channel name as the
        // state.
        String stateName = sequence.clipName() != null && !sequence.clipName().isBlank()
                ? sequence.clipName()
                : graphSettings.channel();
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        // Without a matching controller channel the state name itself is used as the clip name.
        String clipName = channel == null ? stateName : channel.clip();
        int actionProgress = RuntimeGunClient.INSTANCE.tasks().variables()
                .getInt("action_progress", 1000);
        Clip sampledClip = clip(animationSet, definition, clipName);
        float aimProgress = Math.clamp(aimProgressProvider.aimingProgress(partialTick), 0f, 1f);
        float sequenceTime = AimAnimationTimeline.sampleTime(stateName, aimProgress,
                sampledClip == null ? 0f : sampledClip.length(), sequence.timeSeconds());
        float weight = channelWeight(channel, sampledClip, sequenceTime,
                sequence.transitionPreviousWeight() > 0f)
                * graphSettings.actionProgressWeight(actionProgress);
        if ("sprint".equals(graphLayer)) {
            weight *= sprintBlendWeight(stateName, partialTick, aimProgressProvider);
        }
        // A layer faded to zero, for example at the end of a fade-out or fully damped by aim while
        // sprinting, adds no node at all.
        if (weight <= 0f) return;
        String configuredBlend = channel == null ? "" : channel.blend();
        // Blend priority: forced additive for aim-relative reloads, then the channel's blend, then
        // the layer's blend, then the definition default.
        String blend = forceAdditive ? "additive"
                : ((configuredBlend == null || configuredBlend.isBlank()) ? graphSettings.blend()
                : configuredBlend);
        if (blend == null || blend.isBlank()) blend = definition.poseGraph().defaultBlend();
        AimActionPair aimActionPair = aimActionPair(stateName, definition, animationSet,
                sequenceTime, partialTick, aimProgressProvider);
        float transitionWeight = sequence.transitionPreviousWeight();
        // The outgoing transition becomes the pair only when there is no aim pair or its weight is
        // zero, and only when the previous clip resolves in the animation set.
        if ((aimActionPair == AimActionPair.NONE || aimActionPair.weight() <= 0f)
                && transitionWeight > 0f) {
            String previousState = sequence.transitionPreviousClip();
            GunDefinition.AnimationChannel previousChannel = definition.animationController()
                    .channel(previousState);
            String previousClip = previousChannel == null ? previousState : previousChannel.clip();
            if (clip(animationSet, definition, previousClip) != null) {
                aimActionPair = new AimActionPair(previousState, previousClip,
                        sequence.transitionPreviousTime(), transitionWeight);
            }
        }
        // The paired clip is resolved by name; a blank pair name resolves to null.
        layers.add(new LayerNode(graphLayer, stateName, clipName, sequenceTime, weight, blend,
                channel, graphSettings, aimActionPair.stateName(), aimActionPair.clipName(),
                aimActionPair.timeSeconds(), aimActionPair.weight(),
                sampledClip, clip(animationSet, definition, aimActionPair.clipName())));
    }

    /**
     * Looks up the aim counterpart of the state and requires both its channel and its clip to
     * exist. The pair shares the main state's time. Its weight is aim when the current state is
     * the unaimed key and 1 - aim when it is the aimed value, so at aim 0.3 an unaimed reload
     * pairs its aimed variant at 0.3.
     */
    private static AimActionPair aimActionPair(String stateName, GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet, float timeSeconds,
            float partialTick, AimProgressProvider aimProgressProvider) {
        AimPairState pair = aimPairState(stateName, definition);
        String pairedState = pair.stateName();
        if (pairedState.isBlank()) return AimActionPair.NONE;
        GunDefinition.AnimationChannel pairedChannel =
                definition.animationController().channel(pairedState);
        if (pairedChannel == null) return AimActionPair.NONE;
        String pairedClip = pairedChannel.clip();
        if (clip(animationSet, definition, pairedClip) == null) return AimActionPair.NONE;
        float aim = Math.clamp(aimProgressProvider.aimingProgress(partialTick), 0f, 1f);
        float pairedWeight = pair.aimed() ? (1f - aim) : aim;
        return new AimActionPair(pairedState, pairedClip, timeSeconds, pairedWeight);
    }

    /**
     * Direct key lookup comes first (the current state is unaimed). If that fails, the values are
     * scanned for the current state, and the first matching entry in map order is taken (the
     * current state is aimed).
     */
    private static AimPairState aimPairState(String stateName, GunDefinition definition) {
        if (stateName == null || stateName.isBlank()
                || definition == null || definition.pairedAimActions().isEmpty()) return AimPairState.NONE;
        String aimed = definition.pairedAimActions().get(stateName);
        if (aimed != null && !aimed.isBlank()) return new AimPairState(aimed, false);
        for (Map.Entry<String, String> entry : definition.pairedAimActions().entrySet()) {
            if (stateName.equals(entry.getValue())) {
                return new AimPairState(entry.getKey(), true);
            }
        }
        return AimPairState.NONE;
    }

    /**
     * Adds a layer only when the base is empty. The state is the preferred empty_additive channel,
     * or the first channel assigned to the empty_state layer, after module overrides are applied.
     * It is sampled at time 0 with clamped weight and additive blend. The channel, and with it its
     * bone mask, is kept only when includeMaskForMeshAnalysis is set; both callers pass true.
     */
    private static void addStaticEmptyState(List<LayerNode> layers, GunDefinition definition,
                                            GunAnimationCache.AnimationSet animationSet,
                                            BaseNode base, float weight,
                                            Map<String, String> conditionState,
                                            boolean includeMaskForMeshAnalysis) {
        if (definition == null || animationSet == null || base == null || base.clipName() == null) return;
        if (!base.empty()) return;
        String stateName = ModuleAnimationOverrides.resolve(conditionState,
                stateOnLayer(definition, "empty_state", "empty_additive"), definition);
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        String clipName = channel == null ? stateName : channel.clip();
        Clip clip = clip(animationSet, definition, clipName);
        if (clip == null) return;
        layers.add(new LayerNode("empty_state", stateName, clipName, 0f,
                Math.clamp(weight, 0f, 1f), "additive",
                includeMaskForMeshAnalysis ? channel : null, null, "", "", 0f, 0f,
                clip, null));
    }

    /**
     * True only while an unfinished selector-switch sequence plays a clip that contains the
     * j_firesel bone. The clip comes from the logical state's channel, or from the sequence's clip
     * name when that state has no channel.
     */
    static boolean switchAnimationOwnsFireSelector(
            RuntimeAnimationChannelHandler channels, GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet) {
        if (channels == null || definition == null || animationSet == null) return false;
        Sequence sequence = channels.channel("switch_fire_mode");
        if (sequence == null || sequence.finished()
                || !selectorSwitchState(sequence.logicalState())) {
            return false;
        }
        GunDefinition.AnimationChannel channel = definition.animationController()
                .channel(sequence.logicalState());
        String clipName = channel == null ? sequence.clipName() : channel.clip();
        Clip clip = clip(animationSet, definition, clipName);
        return clip != null && clip.bones().containsKey("j_firesel");
    }

    /**
     * The static fire-mode pose is fully on unless a switch animation currently drives the
     * selector bone.
     */
    static float fireModeStateWeight(RuntimeAnimationChannelHandler channels,
                                     GunDefinition definition,
                                     GunAnimationCache.AnimationSet animationSet) {
        return switchAnimationOwnsFireSelector(channels, definition, animationSet) ? 0f : 1f;
    }

    /**
     * Same selector states as the aim-grip list, minus the reload variants and the
     * select_fire_empty states.
     */
    private static boolean selectorSwitchState(String state) {
        return switch (state == null ? "" : state) {
            case "switch_fire_mode", "aim_switch_fire_mode",
                    "selectsemi_on", "switch_to_burst", "selectsemi_off", "switch_to_charge",
                    "selectsemi_on_ads", "aim_switch_to_burst", "selectsemi_off_ads",
                    "aim_switch_to_charge" -> true;
            default -> false;
        };
    }

    /**
     * Adds the ammo pose layer when usable ammo and capacity are known, and returns true only when
     * a node was added. Per-round reload guns sample a shell pose clip, holding its first frame or
     * nearly its last. Other guns sample linearly by rounds spent. The node also carries a
     * magazine pose root and a time computed from the reload magazine round count.
     */
    private static boolean addStaticBulletState(List<LayerNode> layers, GunDefinition definition,
                                                GunAnimationCache.AnimationSet animationSet,
                                                Map<String, String> conditionState) {
        if (definition == null || animationSet == null || conditionState == null) return false;
        // Nested fallbacks: ammo_pose_ammo, then ammo, then -1, which skips the layer; capacity
        // resolves the same way.
        int ammo = intState(conditionState, "ammo_pose_ammo", intState(conditionState, "ammo", -1));
        int capacity = intState(conditionState, "ammo_pose_capacity",
                intState(conditionState, "capacity", -1));
        if (ammo < 0 || capacity <= 0) return false;
        String stateName = ModuleAnimationOverrides.resolve(conditionState,
                stateOnLayer(definition, "ammo_state", "bullet_additive"), definition);
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        if (channel == null) return false;
        // Per-round reload guns with a non-blank shell pose clip sample it instead of the
        // channel's clip.
        String clipName = definition.perRoundReload() != null
                && definition.perRoundReload().enabled()
                && !definition.perRoundReload().shellPoseClip().isBlank()
                ? definition.perRoundReload().shellPoseClip()
                : channel.clip();
        Clip clip = clip(animationSet, definition, clipName);
        if (clip == null) return false;
        boolean perRound = definition.perRoundReload() != null
                && definition.perRoundReload().enabled();
        float time = perRound
                ? perRoundBulletSampleTime(ammo, capacity, clip.length(),
                definition.perRoundReload().animationFps())
                : bulletSampleTime(ammo, capacity, clip.length());
        GunDefinition.PoseGraphLayer graphSettings =
                definition.poseGraph() == null ? null : definition.poseGraph().layers().get("ammo_state");
        if (graphSettings == null) {
            // Default ammo layer limited to the ammo and magazine follower bones.
            graphSettings = new GunDefinition.PoseGraphLayer("ammo_state", List.of("ammo_state"),
                    "override", 160, true,
                    List.of("j_ammo_", "j_mag_follower"), List.of(), Map.of(),
                    new int[] { 0, 0, 1000, 1000 });
        }
        // For per-round reloads the ammo layer must not fight an action clip that animates the
        // same ammo bones, so those bones are excluded from its mask.
        if (perRound) graphSettings = releaseAuthoredActionAmmoBones(graphSettings, layers);
        String blend = graphSettings.blend() != null && !graphSettings.blend().isBlank()
                ? graphSettings.blend() : "override";
        // The magazine pose time uses reload_magazine_pose_rounds when present and otherwise the
        // current ammo.
        layers.add(new LayerNode("ammo_state", stateName, clipName, time, 1f, blend, channel, graphSettings,
                "", "", 0f, 0f, clip, null,
                conditionState.getOrDefault("reload_magazine_pose_root", ""),
                bulletSampleTime(intState(conditionState, "reload_magazine_pose_rounds", ammo),
                        capacity, clip.length())));
        return true;
    }

    /**
     * Maps spent rounds linearly onto the clip: capacity 30, ammo 10 and length 1.5 give 20 spent,
     * so time 1.0. Ammo above capacity clamps to 0 spent, and negative ammo clamps to a full
     * capacity spent, which samples the end.
     */
    static float bulletSampleTime(int ammo, int capacity, float clipLength) {
        if (capacity <= 0 || clipLength <= 0f) return 0f;
        int spent = Math.clamp(capacity - ammo, 0, capacity);
        return clipLength * spent / capacity;
    }

    /**
     * With fps 30 and length 2, an empty magazine samples 2 − 1/30 ≈ 1.967 seconds; a very short
     * clip floors at 0.
     */
    static float perRoundBulletSampleTime(int ammo, int capacity, float clipLength, float animationFps) {
        if (capacity <= 0 || clipLength <= 0f || animationFps <= 0f) return 0f;
        int clampedAmmo = Math.clamp(ammo, 0, capacity);
        // Any loaded round holds the first frame; an empty magazine samples one frame before the end.
        return clampedAmmo > 0
                ? 0f
                : Math.max(0f, clipLength - (1f / animationFps));
    }

    /**
     * Adds to the ammo layer's exclude mask every bone that it affects and that is animated by a
     * positive-weight action layer already in the list. The set keeps the original exclusions
     * first and drops duplicates. The action layers are already present because the ammo layer is
     * added after the configured layers.
     */
    private static GunDefinition.PoseGraphLayer releaseAuthoredActionAmmoBones(
            GunDefinition.PoseGraphLayer ammoLayer, List<LayerNode> layers) {
        if (ammoLayer == null || layers == null || layers.isEmpty()) return ammoLayer;
        Set<String> excluded = new LinkedHashSet<>(ammoLayer.excludeBoneMask());
        int originalSize = excluded.size();
        for (LayerNode layer : layers) {
            if (layer == null || layer.weight() <= 0f
                    || !"action".equals(layer.graphLayer())
                    || layer.resolvedClip() == null) continue;
            for (String bone : layer.resolvedClip().bones().keySet()) {
                if (ammoLayer.affects(bone)) excluded.add(bone);
            }
        }
        // When nothing new was excluded, the original layer object is returned rather than a copy.
        if (excluded.size() == originalSize) return ammoLayer;
        return new GunDefinition.PoseGraphLayer(ammoLayer.channel(), ammoLayer.channels(),
                ammoLayer.blend(), ammoLayer.priority(), ammoLayer.enabled(), ammoLayer.boneMask(),
                List.copyOf(excluded), ammoLayer.conditions(), ammoLayer.actionProgressWeight(),
                ammoLayer.weightCurve());
    }

    /**
     * Missing, blank or non-integer values yield the fallback: "12" parses to 12, while "12.5"
     * gives the fallback.
     */
    private static int intState(Map<String, String> state, String key, int fallback) {
        String value = state.get(key);
        if (value == null || value.isBlank()) return fallback;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Requires a non-blank fire-mode state with a channel and an existing clip. The override
     * layer's bone mask is exactly the clip's own bones, sorted by name, so it touches only what
     * the selector clip animates. It is sampled at the channel's fixed sample time.
     */
    private static void addStaticFireModeState(List<LayerNode> layers, GunDefinition definition,
                                               GunAnimationCache.AnimationSet animationSet,
                                               PoseConditionStateView stateView, float weight) {
        if (definition == null || animationSet == null || stateView == null
                || stateView.fireModeState().isBlank()) return;
        String stateName = stateView.fireModeState();
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        if (channel == null) return;
        String clipName = channel.clip();
        Clip clip = clip(animationSet, definition, clipName);
        if (clip == null) return;
        GunDefinition.PoseGraphLayer graphSettings = new GunDefinition.PoseGraphLayer(
                "fire_mode_state", List.of("fire_mode_state"), "override", 175, true,
                clip.bones().keySet().stream().sorted().toList(), List.of(), Map.of(),
                new int[] { 0, 0, 1000, 1000 });
        layers.add(new LayerNode("fire_mode_state", stateName, clipName, channel.sampleTime(),
                weight, "override", channel, graphSettings, "", "", 0f, 0f, clip, null));
    }

    /**
     * Reads aim once at the base's partial tick; zero or negative aim adds nothing.
     */
    private static void addStaticAimLayers(List<LayerNode> layers, GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet, BaseNode base,
            boolean deltaBaseSuppressed, boolean actionHasAimGripBlend,
            AimProgressProvider aimProgressProvider) {
        if (definition == null || animationSet == null || base == null) return;
        float weight = aimProgressProvider.aimingProgress(base.partialTick());
        if (weight <= 0f) return;
        float clamped = Math.clamp(weight, 0f, 1f);
        // The aim grip is skipped while an action suppresses it, unless that action allows the grip blend.
        if (!deltaBaseSuppressed || actionHasAimGripBlend) {
            addStaticAimLayer(layers, definition, animationSet, "aim_grip",
                    "ads_up_additive", "delta_additive", clamped);
        }
    }

    /**
     * Adds a static layer sampled at the channel's fixed time; the channel's own blend wins over
     * the given default when it is non-blank.
     */
    private static void addStaticAimLayer(List<LayerNode> layers, GunDefinition definition,
                                          GunAnimationCache.AnimationSet animationSet,
                                          String graphLayer, String stateName, String defaultBlend,
                                          float weight) {
        GunDefinition.AnimationChannel channel = definition.animationController().channel(stateName);
        if (channel == null) return;
        String clipName = channel.clip();
        Clip clip = clip(animationSet, definition, clipName);
        if (clip == null) return;
        String blend = channel.blend() == null || channel.blend().isBlank()
                ? defaultBlend : channel.blend();
        layers.add(new LayerNode(graphLayer, stateName, clipName, channel.sampleTime(), weight, blend, channel,
                null, "", "", 0f, 0f, clip, null));
    }

    /**
     * Maps the configured name through the definition's clip table and requires an exact match in
     * the set; blank or null inputs give null.
     */
    private static Clip clip(GunAnimationCache.AnimationSet animationSet, GunDefinition definition,
                             String configuredName) {
        if (animationSet == null || definition == null || configuredName == null || configuredName.isBlank()) return null;
        return animationSet.exactClip(definition.animationClip(configuredName));
    }

    /// Reload states are blended relative to the additive aim grip.
    private static boolean isAimRelativeReload(String actionState) {
        return CodAnimationNames.isReload(actionState);
    }

    /**
     * Uses the preferred state when the controller defines it. Otherwise it takes the
     * alphabetically first channel assigned to the given layer, and falls back to the preferred
     * name when none is.
     */
    private static String stateOnLayer(GunDefinition definition, String layer, String preferred) {
        if (definition.animationController().channel(preferred) != null) return preferred;
        return definition.animationController().channels().entrySet().stream()
                .filter(e -> layer.equals(e.getValue().layer()))
                .map(Map.Entry::getKey).sorted().findFirst().orElse(preferred);
    }

    /**
     * True only when aim is above zero and the ads_up_additive channel's clip exists.
     */
    private static boolean hasStaticAimGrip(GunDefinition definition,
                                            GunAnimationCache.AnimationSet animationSet,
                                            BaseNode base, AimProgressProvider aimProgressProvider) {
        if (definition == null || animationSet == null || base == null
                || aimProgressProvider.aimingProgress(base.partialTick()) <= 0f) return false;
        GunDefinition.AnimationChannel channel =
                definition.animationController().channel("ads_up_additive");
        return channel != null && clip(animationSet, definition, channel.clip()) != null;
    }

    /**
     * Resolves the base clip through the set's clip lookup rather than the exactClip lookup used
     * for layers; blank names give null.
     */
    private static Clip baseClip(GunAnimationCache.AnimationSet animationSet,
                                 GunDefinition definition, String clipName) {
        if (animationSet == null || definition == null || clipName == null || clipName.isBlank()) return null;
        return animationSet.clip(definition.animationClip(clipName));
    }

    private static float channelWeight(GunDefinition.AnimationChannel channel,
                                       Clip clip, float timeSeconds) {
        // Fade-in always applies in this overload.
        return channelWeight(channel, clip, timeSeconds, false);
    }

    /**
     * Weight starts at 1 and is cut by fade-in, measured from the channel's clip start, and by
     * fade-out before the clip end, for non-looping channels only. With fadeIn 0.2, clip start 0.1
     * and time 0.2, local time 0.1 gives 0.5. With a 2-second clip, no end override, fadeOut 0.25
     * and time 1.9, remaining 0.1 gives 0.4. The smaller of the two, 0.4, is returned. A null
     * channel gives 1.
     */
    private static float channelWeight(GunDefinition.AnimationChannel channel, Clip clip,
                                       float timeSeconds, boolean finishingTransitionAvailable) {
        if (channel == null) return 1f;
        float weight = 1f;
        float clipStart = Math.max(0f, channel.clipStartTime());
        float localTime = Math.max(0f, timeSeconds - clipStart);
        // With an outgoing pose to blend from, the channel's own fade-in is skipped.
        if (channel.fadeIn() > 0f && !finishingTransitionAvailable) {
            weight = Math.min(weight, localTime / channel.fadeIn());
        }
        if (!channel.loop() && channel.fadeOut() > 0f && clip != null && clip.length() > 0f) {
            // A negative clipEndTime means the clip's own length; a larger one is capped at that
            // length.
            float clipEnd = channel.clipEndTime() >= 0f
                    ? Math.min(clip.length(), channel.clipEndTime()) : clip.length();
            float remaining = clipEnd - timeSeconds;
            if (remaining < channel.fadeOut()) {
                weight = Math.min(weight, Math.max(0f, remaining / channel.fadeOut()));
            }
        }
        return Math.max(0f, Math.min(1f, weight));
    }

    /**
     * Aim damps sprint 1.35 times faster than linear, so at aim 0.4 the factor is 0.46, and from
     * about 0.74 upward the layer is fully off. sprint_out ignores sprint progress, so the exit
     * animation plays regardless.
     */
    private static float sprintBlendWeight(String stateName, float partialTick,
                                           AimProgressProvider aimProgressProvider) {
        float aim = aimProgressProvider.aimingProgress(partialTick);
        float aimSuppress = 1f - Math.clamp(aim * 1.35f, 0f, 1f);
        if ("sprint_out".equals(stateName)) return Math.clamp(aimSuppress, 0f, 1f);
        float sprint = GunSprintingHandler.INSTANCE.progress(partialTick);
        return Math.clamp(sprint * aimSuppress, 0f, 1f);
    }

    /**
     * NONE has blank names and zero weight, so nodes built from it carry no pair.
     */
    private record AimActionPair(String stateName, String clipName, float timeSeconds, float weight) {
        private static final AimActionPair NONE = new AimActionPair("", "", 0f, 0f);
    }

    /**
     * aimed is true when the current state is the aimed variant, in which case stateName names its
     * unaimed counterpart.
     */
    private record AimPairState(String stateName, boolean aimed) {
        private static final AimPairState NONE = new AimPairState("", false);
    }

    /**
     * Pairs a configured layer's map key with its settings; the key is what the name-based checks
     * compare against.
     */
    private record ConfiguredLayer(String name, GunDefinition.PoseGraphLayer settings) {
    }

    /**
     * Later puts overwrite earlier keys, so properties override task variables, and both override
     * gun states; the result is an immutable copy.
     */
    private static Map<String, String> states(PoseConditionStateView stateView) {
        Map<String, String> states = new HashMap<>();
        if (stateView != null) {
            states.putAll(stateView.gunStates());
        }
        states.putAll(RuntimeGunClient.INSTANCE.tasks().variables().asStringMap());
        states.putAll(RuntimeGunClient.INSTANCE.properties().asStringMap());
        return Map.copyOf(states);
    }

    /**
     * Same formula as the provider-based overload, for callers that already hold the aim value.
     */
    private static float sprintBlendWeight(String stateName, float partialTick, float aim) {
        float aimSuppress = 1f - Math.clamp(aim * 1.35f, 0f, 1f);
        if ("sprint_out".equals(stateName)) return Math.clamp(aimSuppress, 0f, 1f);
        return Math.clamp(GunSprintingHandler.INSTANCE.progress(partialTick) * aimSuppress, 0f, 1f);
    }

    /**
     * Frozen per-layer data from compileBindings: names and the cached clip for resampling, the
     * initial values used when nothing is recomputed, the settings used to find the live sequence
     * again, and the bound sequence whose identity must persist.
     */
    private record LayerBinding(String graphLayer, String state, String clip, Clip resolvedClip,
                                float initialTime, float initialWeight, GunDefinition.AnimationChannel channel,
                                GunDefinition.PoseGraphLayer settings, Sequence source, boolean hasPair,
                                boolean transitionPair, float initialPairTime, float initialPairWeight) {
    }

    /**
     * The shorter constructors default the partial tick to 1 and the resolved clip to null.
     */
    public record BaseNode(String clipName, float timeSeconds, boolean empty, float partialTick,
                           Clip resolvedClip) {
        public BaseNode(String clipName, float timeSeconds, boolean empty, float partialTick) {
            this(clipName, timeSeconds, empty, partialTick, null);
        }

        public BaseNode(String clipName, float timeSeconds, boolean empty) {
            this(clipName, timeSeconds, empty, 1f, null);
        }
    }

    /**
     * One graph layer; the convenience constructors default the pair to blank with zero weight,
     * the clips to null, and the magazine pose root and time to blank and 0.
     */
    public record LayerNode(String graphLayer, String stateName, String clipName, float timeSeconds, float weight,
                            String blend, GunDefinition.AnimationChannel channel,
                            GunDefinition.PoseGraphLayer graphSettings, String pairedStateName,
                            String pairedClipName, float pairedTimeSeconds, float pairedWeight,
                            Clip resolvedClip, Clip resolvedPairedClip,
                            String magazinePoseRoot, float magazinePoseTime) {
        public LayerNode(String graphLayer, String stateName, String clipName, float timeSeconds, float weight,
                         String blend, GunDefinition.AnimationChannel channel,
                         GunDefinition.PoseGraphLayer graphSettings, String pairedStateName,
                         String pairedClipName, float pairedTimeSeconds, float pairedWeight,
                         Clip resolvedClip, Clip resolvedPairedClip) {
            this(graphLayer, stateName, clipName, timeSeconds, weight, blend, channel, graphSettings,
                    pairedStateName, pairedClipName, pairedTimeSeconds, pairedWeight,
                    resolvedClip, resolvedPairedClip, "", 0f);
        }

        /**
         * Every constructor delegates to the canonical one, so each node counts exactly once.
         */
        public LayerNode {
            layerEvents++;
        }

        public LayerNode(String graphLayer, String stateName, String clipName, float timeSeconds, float weight,
                         String blend, GunDefinition.AnimationChannel channel,
                         GunDefinition.PoseGraphLayer graphSettings, String pairedStateName,
                         String pairedClipName, float pairedTimeSeconds, float pairedWeight) {
            this(graphLayer, stateName, clipName, timeSeconds, weight, blend, channel, graphSettings,
                    pairedStateName, pairedClipName, pairedTimeSeconds, pairedWeight, null, null);
        }

        public LayerNode(String graphLayer, String stateName, String clipName, float timeSeconds, float weight,
                         String blend, GunDefinition.AnimationChannel channel,
                         GunDefinition.PoseGraphLayer graphSettings) {
            this(graphLayer, stateName, clipName, timeSeconds, weight, blend, channel, graphSettings,
                    "", "", 0f, 0f, null, null);
        }

        /**
         * A zero-weight layer affects nothing; a null settings or channel mask places no
         * restriction on bones.
         */
        public boolean affects(String bone) {
            return weight > 0f && (graphSettings == null || graphSettings.affects(bone))
                    && (channel == null || channel.affects(bone));
        }
    }

    /**
     * Each graph, including the base-only one, counts as one graph event.
     */
    public record Graph(BaseNode base, List<LayerNode> layers) {
        public Graph {
            graphEvents++;
        }

        /**
         * Delegates to PoseStructuralKey with this graph and the identity strings.
         */
        public PoseStructuralKey structuralKey(String definitionIdentity,
                                               String animationSetIdentity,
                                               String resourceIdentity,
                                               String moduleSignature,
                                               String armProfile,
                                               String shaderCompatibility) {
            return PoseStructuralKey.from(this, definitionIdentity, animationSetIdentity,
                    resourceIdentity, moduleSignature, armProfile, shaderCompatibility);
        }

        /**
         * Returns the first action layer in list order, or null when the graph has none.
         */
        public LayerNode primaryAction() {
            for (LayerNode layer : layers) {
                if ("action".equals(layer.graphLayer())) return layer;
            }
            return null;
        }

        /**
         * Encodes base clip, base time in milliseconds, the empty flag and aim in per-mille, then
         * each layer's names, time, weight and blend. Aim is read live from GunWeaponStatus, not
         * from the provider used to resolve. Example:
         * idle@250:loaded:aim500|action:reload:reload:1200:800:override.
         */
        public String signature() {
            StringBuilder builder = new StringBuilder(base.clipName()).append('@')
                    .append(Math.round(base.timeSeconds() * 1000f))
                    .append(base.empty() ? ":empty" : ":loaded")
                    .append(":aim").append(Math.round(
                            GunWeaponStatus.INSTANCE.aimingProgress(base.partialTick()) * 1000f));
            for (LayerNode layer : layers) {
                builder.append('|').append(layer.graphLayer()).append(':')
                        .append(layer.stateName()).append(':').append(layer.clipName()).append(':')
                        .append(Math.round(layer.timeSeconds() * 1000f)).append(':')
                        .append(Math.round(layer.weight() * 1000f)).append(':')
                        .append(layer.blend());
            }
            return builder.toString();
        }

        /**
         * Drops base time and all layer times and weights, so it changes only when the base, empty
         * flag, aim, or the set of layer states, clips and blends changes.
         */
        public String cacheSignature() {
            StringBuilder builder = new StringBuilder(base.clipName())
                    .append(base.empty() ? ":empty" : ":loaded")
                    .append(":aim").append(Math.round(
                            GunWeaponStatus.INSTANCE.aimingProgress(base.partialTick()) * 1000f));
            for (LayerNode layer : layers) {
                builder.append('|').append(layer.graphLayer()).append(':')
                        .append(layer.stateName()).append(':').append(layer.clipName()).append(':')
                        .append(layer.blend());
            }
            return builder.toString();
        }
    }
}
