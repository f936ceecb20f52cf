/*
 * Holds one frame's animation inputs: base and action time and weight, per-layer times and weights
 * with their paired values, partial tick, aim, recoil and action progress, an empty flag and
 * string variables. An instance is either built once from lists or snapshots, or reused as a slot
 * buffer and refilled in place through captureForSlot, refreshBound and the layer writer. The four
 * layer arrays only ever grow, and layerCount marks how many leading entries are current.
 * storageGeneration changes whenever the arrays are replaced, so a holder can tell that the
 * backing storage is new.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.client.runtime.RuntimeBaseSample;
import com.selrinia.gwo.client.runtime.RuntimePoseGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PoseUpdate {
    private float baseTime, actionTime, actionWeight, partialTick;
    private float aimProgress, recoilProgress, actionProgress;
    private boolean empty;
    /**
     * Four parallel arrays that always share one length; entries at index layerCount and above may
     * hold values from an earlier frame.
     */
    private float[] layerTimes, layerWeights, pairedTimes, pairedWeights;
    private int layerCount;
    private Map<String, String> variables;
    /**
     * Starts at 1 and is increased each time ensureCapacity swaps in larger arrays.
     */
    private int storageGeneration = 1;
    /**
     * Created once, so layerWriter() always returns the same instance; the method reference writes
     * into whichever arrays this object holds at call time.
     */
    private final LayerWriter writer = this::writeBoundLayer;

    public PoseUpdate(
        float baseTime, float actionTime, float actionWeight,
        List<Float> layerTimes, List<Float> layerWeights,
        List<Float> pairedTimes, List<Float> pairedWeights,
        float partialTick, float aimProgress, float recoilProgress,
        float actionProgress, boolean empty, Map<String, String> variables
    ) {
        // Capacity is the longest of the four lists, and shorter lists are padded with 0. For
        // example, 3 times and 2 weights give capacity 3 and layerWeights[2] = 0.
        this(Math.max(Math.max(size(layerTimes), size(layerWeights)), Math.max(size(pairedTimes), size(pairedWeights))));
        set(baseTime, actionTime, actionWeight, layerTimes, layerWeights, pairedTimes, pairedWeights,
            partialTick, aimProgress, recoilProgress, actionProgress, empty, variables);
    }

    private PoseUpdate(int capacity) {
        this.layerTimes = new float[capacity];
        this.layerWeights = new float[capacity];
        this.pairedTimes = new float[capacity];
        this.pairedWeights = new float[capacity];
        this.variables = Map.of();
    }

    /**
     * Clamps a negative capacity to 0.
     */
    private static PoseUpdate mutable(int layerCapacity) {
        return new PoseUpdate(Math.max(0, layerCapacity));
    }

    /**
     * Refills this instance in place. A missing graph means zero layers, and a missing action
     * layer means action time and weight of 0. A null base gives baseTime 0, partialTick 1 and
     * empty false. Variables are copied with Map.copyOf, so later changes by the caller are not
     * seen, and that copy throws on null keys or values.
     */
    private PoseUpdate updateFrom(
        RuntimeAnimationSnapshot snapshot, RuntimeBaseSample base,
        float aim, float recoil, float progress, Map<String, String> runtimeVariables
    ) {
        RuntimePoseGraph.Graph graph = snapshot == null ? null : snapshot.poseGraph();
        List<RuntimePoseGraph.LayerNode> layers = graph == null ? List.of() : graph.layers();
        // Capacity is grown before layerCount is set, so the loop below stays inside the arrays.
        ensureCapacity(layers.size());
        layerCount = layers.size();
        for (int i = 0; i < layerCount; i++) {
            RuntimePoseGraph.LayerNode layer = layers.get(i);
            layerTimes[i] = layer.timeSeconds();
            layerWeights[i] = layer.weight();
            pairedTimes[i] = layer.pairedTimeSeconds();
            pairedWeights[i] = layer.pairedWeight();
        }
        RuntimeAnimationSnapshot.ActionLayer action = snapshot == null ? null : snapshot.actionLayer();
        this.baseTime = base == null ? 0f : base.timeSeconds();
        this.actionTime = action == null ? 0f : action.timeSeconds();
        this.actionWeight = action == null ? 0f : action.weight();
        this.partialTick = base == null ? 1f : base.partialTick();
        this.aimProgress = aim;
        this.recoilProgress = recoil;
        this.actionProgress = progress;
        this.empty = base != null && base.empty();
        this.variables = runtimeVariables == null || runtimeVariables.isEmpty()
            ? Map.of() : Map.copyOf(runtimeVariables);
        return this;
    }

    public static PoseUpdate from(
        RuntimeAnimationSnapshot snapshot, RuntimeBaseSample base,
        float aim, float recoil, float progress, Map<String, String> variables
    ) {
        // The arrays are sized to the exact layer count up front, so updateFrom never has to grow
        // them.
        int count = snapshot == null || snapshot.poseGraph() == null
            ? 0 : snapshot.poseGraph().layers().size();
        return mutable(count).updateFrom(snapshot, base, aim, recoil, progress, variables);
    }

    static PoseUpdate captureForSlot(
        PoseUpdate slotBuffer, RuntimeAnimationSnapshot snapshot, RuntimeBaseSample base,
        float aim, float recoil, float progress, Map<String, String> variables
    ) {
        int count = snapshot == null || snapshot.poseGraph() == null
            ? 0 : snapshot.poseGraph().layers().size();
        // Reuses the slot's buffer when one is given, growing its arrays only if this snapshot has
        // more layers than any earlier one.
        PoseUpdate target = slotBuffer == null ? mutable(count) : slotBuffer;
        return target.updateFrom(snapshot, base, aim, recoil, progress, variables);
    }

    /**
     * Refreshes only the scalars and layerCount. Layer entries keep their previous values until
     * they are written through layerWriter(). Action time and weight reset to 0, so only a layer
     * written with primaryAction sets them again. Here the variables map is stored as given rather
     * than copied.
     */
    static PoseUpdate refreshBound(
        PoseUpdate buffer, int layers, RuntimeBaseSample base, float aim,
        float recoil, float progress, Map<String, String> variables
    ) {
        PoseUpdate target = buffer == null ? mutable(layers) : buffer;
        target.ensureCapacity(layers);
        target.layerCount = layers;
        target.baseTime = base == null ? 0f : base.timeSeconds();
        target.partialTick = base == null ? 1f : base.partialTick();
        target.empty = base != null && base.empty();
        target.aimProgress = aim;
        target.recoilProgress = recoil;
        target.actionProgress = progress;
        target.variables = variables == null || variables.isEmpty() ? Map.of() : variables;
        target.actionTime = 0f;
        target.actionWeight = 0f;
        return target;
    }

    /**
     * The index must be below the capacity set by refreshBound, or the array store throws. When
     * several layers are flagged primaryAction, the last write wins.
     */
    private void writeBoundLayer(
        int index, float time, float weight, float pairedTime, float pairedWeight,
        boolean primaryAction
    ) {
        layerTimes[index] = time;
        layerWeights[index] = weight;
        pairedTimes[index] = pairedTime;
        pairedWeights[index] = pairedWeight;
        if (primaryAction) {
            actionTime = time;
            actionWeight = weight;
        }
    }

    LayerWriter layerWriter() { return writer; }

    private void set(
        float base, float actionTime, float actionWeight,
        List<Float> times, List<Float> weights,
        List<Float> pairTimes, List<Float> pairWeights,
        float partial, float aim, float recoil, float progress,
        boolean empty, Map<String, String> variables
    ) {
        // Recomputed with the same max as the constructor, which sized the arrays to this value,
        // so the loop cannot overrun them.
        layerCount = Math.max(
            Math.max(size(times), size(weights)),
            Math.max(size(pairTimes), size(pairWeights))
        );
        for (int i = 0; i < layerCount; i++) {
            layerTimes[i] = value(times, i);
            layerWeights[i] = value(weights, i);
            pairedTimes[i] = value(pairTimes, i);
            pairedWeights[i] = value(pairWeights, i);
        }
        this.baseTime = base;
        this.actionTime = actionTime;
        this.actionWeight = actionWeight;
        this.partialTick = partial;
        this.aimProgress = aim;
        this.recoilProgress = recoil;
        this.actionProgress = progress;
        this.empty = empty;
        this.variables = variables == null ? Map.of() : Map.copyOf(variables);
    }

    /**
     * Grows only. The replacement arrays start zeroed, and earlier layer values are discarded
     * rather than copied.
     */
    private void ensureCapacity(int capacity) {
        if (capacity <= layerTimes.length) return;
        layerTimes = new float[capacity];
        layerWeights = new float[capacity];
        pairedTimes = new float[capacity];
        pairedWeights = new float[capacity];
        storageGeneration++;
    }

    private static int size(List<?> list) { return list == null ? 0 : list.size(); }
    /**
     * Missing lists and indices past a list's end read as 0.
     */
    private static float value(List<Float> list, int i) {
        return list == null || i >= list.size() ? 0f : list.get(i);
    }

    public float baseTime() { return baseTime; }
    public float actionTime() { return actionTime; }
    public float actionWeight() { return actionWeight; }
    /**
     * Each call copies the first layerCount entries into a new unmodifiable list.
     */
    public List<Float> layerTimes() { return snapshot(layerTimes); }
    public List<Float> layerWeights() { return snapshot(layerWeights); }
    public List<Float> pairedTimes() { return snapshot(pairedTimes); }
    public List<Float> pairedWeights() { return snapshot(pairedWeights); }
    /**
     * These read the arrays directly with no copy; only indices below layerCount hold current
     * data.
     */
    public float layerTime(int i) { return layerTimes[i]; }
    public float layerWeight(int i) { return layerWeights[i]; }
    public float pairedTime(int i) { return pairedTimes[i]; }
    public float pairedWeight(int i) { return pairedWeights[i]; }
    public int layerCount() { return layerCount; }
    public int storageGeneration() { return storageGeneration; }
    public float partialTick() { return partialTick; }
    public float aimProgress() { return aimProgress; }
    public float recoilProgress() { return recoilProgress; }
    public float actionProgress() { return actionProgress; }
    public boolean empty() { return empty; }
    public Map<String, String> variables() { return variables; }
    /**
     * Returns the shared empty list when there are no layers, without allocating.
     */
    private List<Float> snapshot(float[] source) {
        if (layerCount == 0) return List.of();
        List<Float> copy = new ArrayList<>(layerCount);
        for (int i = 0; i < layerCount; i++) copy.add(source[i]);
        return List.copyOf(copy);
    }

    /**
     * Callback for filling bound layers; primaryAction marks the layer whose time and weight also
     * become the action time and weight.
     */
    public interface LayerWriter {
        void write(
            int index, float time, float weight,
            float pairedTime, float pairedWeight, boolean primaryAction
        );
    }
}
