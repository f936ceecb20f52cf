/*
 * Holds one resolved pose graph together with its primary action layer, flattened into ActionLayer
 * for quick access. Each capture overload builds the graph through RuntimePoseGraph and then
 * copies the graph's primary action, if any, into the record; the shorter overloads fill missing
 * arguments with nulls or ItemStack.EMPTY. The remaining methods read the graph for signatures,
 * the structural key, pose updates and a text dump used for debugging.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.render.context.PoseUpdate;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public record RuntimeAnimationSnapshot(RuntimePoseGraph.Graph poseGraph, RuntimeAnimationSnapshot.ActionLayer actionLayer) {
    public static RuntimeAnimationSnapshot capture() {
        return capture((GunDefinition) null, (GunAnimationCache.AnimationSet) null);
    }

    public static RuntimeAnimationSnapshot capture(GunDefinition definition, GunAnimationCache.AnimationSet animationSet) {
        return capture(definition, animationSet, null);
    }

    public static RuntimeAnimationSnapshot capture(GunDefinition definition, GunAnimationCache.AnimationSet animationSet, RuntimeBaseSample baseSample) {
        return capture(definition, animationSet, baseSample, ItemStack.EMPTY);
    }

    /**
     * A graph without a primary action gives a null actionLayer, which hasAction reports as false.
     */
    public static RuntimeAnimationSnapshot capture(GunDefinition definition, GunAnimationCache.AnimationSet animationSet, RuntimeBaseSample baseSample, ItemStack stack) {
        RuntimePoseGraph.Graph graph = RuntimePoseGraph.resolve(definition, animationSet, baseSample, stack);
        RuntimePoseGraph.LayerNode primary = graph.primaryAction();
        ActionLayer action = primary == null
                ? null
                : new ActionLayer(primary.stateName(), primary.clipName(), primary.timeSeconds(), primary.weight(), primary.channel());
        return new RuntimeAnimationSnapshot(graph, action);
    }

    /**
     * Same as capture with a stack, but also passes an aim progress provider to the graph
     * resolution.
     */
    public static RuntimeAnimationSnapshot captureWithAim(
            GunDefinition definition,
            GunAnimationCache.AnimationSet animationSet,
            RuntimeBaseSample baseSample,
            ItemStack stack,
            RuntimePoseGraph.AimProgressProvider aim
    ) {
        RuntimePoseGraph.Graph graph = RuntimePoseGraph.resolve(definition, animationSet, baseSample, stack, aim);
        RuntimePoseGraph.LayerNode primary = graph.primaryAction();
        ActionLayer action = primary == null
                ? null
                : new ActionLayer(primary.stateName(), primary.clipName(), primary.timeSeconds(), primary.weight(), primary.channel());
        return new RuntimeAnimationSnapshot(graph, action);
    }

    /**
     * Captures the snapshot from a prepared condition view instead of the raw {@link ItemStack}, so the pose graph
     * resolves against the same condition state as the caller.
     */
    public static RuntimeAnimationSnapshot captureWithAimView(
            GunDefinition definition,
            GunAnimationCache.AnimationSet animations,
            RuntimeBaseSample base,
            PoseConditionStateView view,
            RuntimePoseGraph.AimProgressProvider aim
    ) {
        RuntimePoseGraph.Graph graph = RuntimePoseGraph.resolveView(definition, animations, base, view, aim);
        RuntimePoseGraph.LayerNode primary = graph.primaryAction();
        ActionLayer action = primary == null
                ? null
                : new ActionLayer(primary.stateName(), primary.clipName(), primary.timeSeconds(), primary.weight(), primary.channel());
        return new RuntimeAnimationSnapshot(graph, action);
    }

    /**
     * Uses a fixed "idle" base at time zero, no layers and no action, so signature and debugLines
     * still work on it.
     */
    public static RuntimeAnimationSnapshot empty() {
        return new RuntimeAnimationSnapshot(new RuntimePoseGraph.Graph(new RuntimePoseGraph.BaseNode("idle", 0.0F, false), List.of()), null);
    }

    /**
     * Requires a non-blank clip name, not just a layer, so an action layer whose clip is null or
     * blank counts as no action.
     */
    public boolean hasAction() {
        return this.actionLayer != null && this.actionLayer.clipName() != null && !this.actionLayer.clipName().isBlank();
    }

    /**
     * A null graph yields an empty string, giving a stable key instead of an exception.
     */
    public String signature() {
        return this.poseGraph == null ? "" : this.poseGraph.signature();
    }

    public String cacheSignature() {
        return this.poseGraph == null ? "" : this.poseGraph.cacheSignature();
    }

    /**
     * Exposes the compiled graph's structural key without requiring callers to reach through {@link #poseGraph()}.
     */
    public PoseStructuralKey structuralKey(
            String definitionIdentity,
            String animationSetIdentity,
            String resourceIdentity,
            String moduleSignature,
            String armProfile,
            String shaderCompatibility
    ) {
        return this.poseGraph.structuralKey(
                definitionIdentity,
                animationSetIdentity,
                resourceIdentity,
                moduleSignature,
                armProfile,
                shaderCompatibility
        );
    }

    /**
     * Passes this snapshot together with the live aim, recoil, action progress and variables to
     * PoseUpdate.from, which builds the per-frame update.
     */
    public PoseUpdate update(RuntimeBaseSample base, float aim, float recoil, float actionProgress, Map<String, String> variables) {
        return PoseUpdate.from(this, base, aim, recoil, actionProgress, variables);
    }

    /**
     * Emits one line for the base clip, one for the layer count, then one per layer. For example,
     * a layer at t=0.5 with weight 0.75 prints "t=0.500 75%". Text is formatted with Locale.ROOT
     * so decimal points do not vary by locale.
     */
    public List<String> debugLines() {
        if (this.poseGraph == null) {
            return List.of("pose: none");
        }
        List<String> lines = new ArrayList<>();
        lines.add("pose.base: " + this.poseGraph.base().clipName());
        lines.add("pose.layers: " + this.poseGraph.layers().size());
        for (RuntimePoseGraph.LayerNode layer : this.poseGraph.layers()) {
            String mask = "";
            if (layer.graphSettings() != null) {
                if (!layer.graphSettings().boneMask().isEmpty()) {
                    mask += " mask=" + layer.graphSettings().boneMask();
                }
                if (!layer.graphSettings().excludeBoneMask().isEmpty()) {
                    mask += " exclude=" + layer.graphSettings().excludeBoneMask();
                }
                if (!layer.graphSettings().conditions().isEmpty()) {
                    mask += " when=" + layer.graphSettings().conditions();
                }
                mask += " actionRamp=" + Arrays.toString(layer.graphSettings().actionProgressWeight());
            }
            String paired = "";
            // The paired clip is shown only when it has a non-blank name and a positive weight; a
            // 0.4 pair weight prints "pair=40%".
            if (layer.pairedClipName() != null && !layer.pairedClipName().isBlank() && layer.pairedWeight() > 0.0F) {
                paired = String.format(Locale.ROOT, " paired=%s pair=%.0f%% pair_t=%.3f",
                        layer.pairedClipName(), layer.pairedWeight() * 100.0F, layer.pairedTimeSeconds());
            }
            lines.add(String.format(Locale.ROOT, "pose.%s: %s t=%.3f %.0f%% %s%s%s",
                    layer.graphLayer(), layer.clipName(), layer.timeSeconds(), layer.weight() * 100.0F, layer.blend(), paired, mask));
        }
        // The list is returned as an immutable copy.
        return List.copyOf(lines);
    }

    /**
     * A copy of the primary layer's state, clip, time, weight and channel, so callers need not
     * hold the graph's layer node.
     */
    public record ActionLayer(
            String stateName,
            String clipName,
            float timeSeconds,
            float weight,
            GunDefinition.AnimationChannel channel
    ) {
    }
}
