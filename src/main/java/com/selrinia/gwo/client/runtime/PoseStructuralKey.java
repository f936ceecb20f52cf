/*
 * Records a pose graph's structure, two identity references and three configuration strings so
 * they can later be compared with a live graph. from flattens the base clip and each layer node
 * into strings, lists and maps, turning null into empty values or fixed defaults. matchesStructure
 * applies the same null rules to its arguments and compares field by field, so the two methods
 * must keep the same defaults. Definition and animation-set identities compare by reference, not
 * by equals.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public record PoseStructuralKey(String baseClip, List<PoseStructuralKey.Layer> layers,
                                PoseStructuralKey.IdentityRef definitionIdentity,
                                PoseStructuralKey.IdentityRef animationSetIdentity,
                                Object resourceIdentity, String moduleSignature, String armProfile,
                                String shaderCompatibility) {
    /**
     * Copies the layer list so later changes to the caller's list cannot alter the key. A null
     * list becomes empty.
     */
    public PoseStructuralKey {
        layers = layers == null ? List.of() : List.copyOf(layers);
    }

    public static PoseStructuralKey from(RuntimePoseGraph.Graph graph, Object definitionIdentity,
                                         Object animationSetIdentity, Object resourceIdentity,
                                         String moduleSignature,
                                         String armProfile, String shaderCompatibility) {
        // A null graph is replaced by one whose base clip name is empty and which has no layers,
        // so the key still builds with baseClip "".
        RuntimePoseGraph.Graph safe = graph == null
            ? new RuntimePoseGraph.Graph(new RuntimePoseGraph.BaseNode("", 0.0f, false), List.of()) : graph;
        List<Layer> layers = safe.layers().stream().map(Layer::from).toList();
        return new PoseStructuralKey(safe(safe.base().clipName()), layers, IdentityRef.of(definitionIdentity),
            IdentityRef.of(animationSetIdentity), resourceIdentity, safe(moduleSignature), safe(armProfile),
            safe(shaderCompatibility));
    }

    public boolean matchesStructure(RuntimePoseGraph.Graph graph, Object definition,
                                    Object animationSet, String modules, String arm, String shader) {
        // A null graph or base never matches, even though from accepts a null graph.
        if (graph == null || graph.base() == null) return false;
        // Null strings count as "", so a null argument matches a key built from null or from "".
        // The layer count is checked before the loop so that get(i) stays in range for both lists.
        if (!baseClip.equals(safe(graph.base().clipName())) ||
            !definitionIdentity.refersTo(definition) ||
            !animationSetIdentity.refersTo(animationSet) ||
            !moduleSignature.equals(safe(modules)) ||
            !armProfile.equals(safe(arm)) ||
            !shaderCompatibility.equals(safe(shader)) ||
            layers.size() != graph.layers().size()) {
            return false;
        }
        // Layers compare by position, so the same layers in another order do not match.
        for (int i = 0; i < layers.size(); i++) {
            if (!layers.get(i).matches(graph.layers().get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Wraps an object so that equality is reference identity. The identity hash is taken once in
     * the constructor, which keeps equals and hashCode consistent. A null value is allowed, and
     * refersTo(null) is then true.
     */
    public static final class IdentityRef {
        private final Object value;
        private final int hash;

        private IdentityRef(Object value) {
            this.value = value;
            this.hash = System.identityHashCode(value);
        }

        public static IdentityRef of(Object value) {
            return new IdentityRef(value);
        }

        boolean refersTo(Object other) {
            return value == other;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof IdentityRef ref && value == ref.value;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public String toString() {
            return value == null
                ? "null" : value.getClass().getName() + "@" + Integer.toHexString(hash);
        }
    }

    /**
     * Plain copy of one layer node's graph settings and channel settings. Missing graph settings
     * give priority 0, enabled true, empty masks and an empty curve. A missing channel gives loop
     * false, recoilArmMode "auto" and empty follow bones.
     */
    public record Layer(String graphLayer, String stateName, String clipName, String blend,
                        List<String> boneMask, List<String> excludeMask, List<String> channelMask,
                        List<String> configuredChannels, int priority, boolean enabled,
                        Map<String, String> conditions, List<Integer> actionProgressWeight,
                        String weightCurve, boolean loop, boolean suppressAim, boolean suppressEmpty,
                        Map<String, String> stateConditions, String pairedState, String pairedClip,
                        String magazinePoseRoot, float magazinePoseTime, String recoilArmMode,
                        String followSource, List<String> followTargets) {
        /**
         * The int[] action ramp is boxed into a List<Integer>, so the record compares it by value.
         * The masks, conditions and channel lists are copied.
         */
        static Layer from(RuntimePoseGraph.LayerNode node) {
            GunDefinition.PoseGraphLayer graph = node.graphSettings(); GunDefinition.AnimationChannel channel = node.channel();
            return new Layer(safe(node.graphLayer()), safe(node.stateName()), safe(node.clipName()), safe(node.blend()),
                    graph == null ? List.of() : List.copyOf(graph.boneMask()), graph == null ? List.of() : List.copyOf(graph.excludeBoneMask()),
                    channel == null ? List.of() : List.copyOf(channel.boneMask()), graph == null ? List.of() : List.copyOf(graph.channels()),
                    graph == null ? 0 : graph.priority(), graph == null || graph.enabled(),
                    graph == null ? Map.of() : Map.copyOf(graph.conditions()), graph == null || graph.actionProgressWeight() == null ? List.of() : Arrays.stream(graph.actionProgressWeight()).boxed().toList(),
                    graph == null ? "" : safe(graph.weightCurve()), channel != null && channel.loop(), channel != null && channel.suppressAimAdditive(),
                    channel != null && channel.suppressEmptyAdditive(), channel == null ? Map.of() : Map.copyOf(channel.stateConditions()),
                    safe(node.pairedStateName()), safe(node.pairedClipName()), safe(node.magazinePoseRoot()),
                    node.magazinePoseTime(), channel == null ? "auto" : channel.recoilArmMode(), channel == null ? "" : safe(channel.followSourceBone()),
                    channel == null ? List.of() : channel.followTargetBones());
        }
        /**
         * Uses the same defaults as from for every field, so a node matches the layer built from
         * it. Lists compare in order. magazinePoseTime goes through Float.compare, so NaN equals
         * NaN while 0.0 and -0.0 differ.
         */
        boolean matches(RuntimePoseGraph.LayerNode node) {
            GunDefinition.PoseGraphLayer graph = node.graphSettings(); GunDefinition.AnimationChannel channel = node.channel();
            if (!graphLayer.equals(safe(node.graphLayer())) || !stateName.equals(safe(node.stateName())) ||
                !clipName.equals(safe(node.clipName())) || !blend.equals(safe(node.blend())) ||
                !pairedState.equals(safe(node.pairedStateName())) || !pairedClip.equals(safe(node.pairedClipName())) ||
                !magazinePoseRoot.equals(safe(node.magazinePoseRoot())) ||
                Float.compare(magazinePoseTime, node.magazinePoseTime()) != 0 ||
                !recoilArmMode.equals(channel == null ? "auto" : channel.recoilArmMode()) ||
                !followSource.equals(channel == null ? "" : safe(channel.followSourceBone())) ||
                !followTargets.equals(channel == null ? List.of() : channel.followTargetBones()) ||
                !boneMask.equals(graph == null ? List.of() : graph.boneMask()) ||
                !excludeMask.equals(graph == null ? List.of() : graph.excludeBoneMask()) ||
                !channelMask.equals(channel == null ? List.of() : channel.boneMask()) ||
                !configuredChannels.equals(graph == null ? List.of() : graph.channels()) ||
                priority != (graph == null ? 0 : graph.priority()) ||
                enabled != (graph == null || graph.enabled()) ||
                !conditions.equals(graph == null ? Map.of() : graph.conditions()) ||
                !weightCurve.equals(graph == null ? "" : safe(graph.weightCurve())) ||
                loop != (channel != null && channel.loop()) ||
                suppressAim != (channel != null && channel.suppressAimAdditive()) ||
                suppressEmpty != (channel != null && channel.suppressEmptyAdditive()) ||
                !stateConditions.equals(channel == null ? Map.of() : channel.stateConditions())) {
                return false;
            }
            // A null ramp matches only an empty stored list. Otherwise the lengths must agree and
            // each boxed Integer is unboxed and compared numerically with the array entry.
            int[] ramp = graph == null ? null : graph.actionProgressWeight();
            if (ramp == null) return actionProgressWeight.isEmpty();
            if (actionProgressWeight.size() != ramp.length) return false;
            for (int i = 0; i < ramp.length; i++) if (actionProgressWeight.get(i) != ramp[i]) return false;
            return true;
        }
    }
}
