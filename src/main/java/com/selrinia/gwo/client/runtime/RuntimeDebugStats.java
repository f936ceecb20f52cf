/*
 * Collects client-side rendering and animation counters into one shared instance and turns them
 * into text lines for a debug display. Producers call the recording methods as events happen. Each
 * recording method returns at once unless enabled() is true; otherwise it bumps a working counter,
 * sum, set or map. The working values belong to a window that starts when the instance is created,
 * at clear(), or at the previous roll. debugLines() calls roll(), which, once at least one second
 * has passed, copies the working values into the matching last* fields, resets the working ones
 * and starts a new window; debugLines() then formats only the last* values, so the display changes
 * at most once per window and only while something keeps calling debugLines().
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.render.command.RenderCommandPass;
import com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks;
import com.selrinia.gwo.client.render.delayed.Stage;
import com.selrinia.gwo.client.render.fx.FxBudget;
import com.selrinia.gwo.client.render.gpu.BatchRejectReason;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The private constructor leaves INSTANCE as the only object, so all callers share one set of
 * working counters and published values.
 */
public final class RuntimeDebugStats {
    public static final RuntimeDebugStats INSTANCE = new RuntimeDebugStats();

    /**
     * One second in nanoseconds; roll() publishes only when System.nanoTime() has moved at least
     * this far past windowStartedNanos.
     */
    private static final long WINDOW_NANOS = 1_000_000_000L;
    /**
     * Read once at class load from the system property gwo.runtimeDebugStats (true when the JVM is
     * started with -Dgwo.runtimeDebugStats=true), so it cannot be switched at run time.
     */
    private static final boolean STARTUP_ENABLED = Boolean.getBoolean("gwo.runtimeDebugStats");

    /**
     * Set by setEnabledForTests; one of the three switches enabled() checks.
     */
    private boolean testEnabled;
    /**
     * Start of the current window; set when INSTANCE is created, reset by clear() and moved to the
     * roll time by roll().
     */
    private long windowStartedNanos = System.nanoTime();
    /**
     * Working values from here through boneSamplesByName are written by the recording methods and
     * published and then zeroed by roll(), except where a field's comment says otherwise.
     */
    private int poseCacheHits;
    private int poseCacheMisses;
    private int poseFrameReuses;
    private int poseFrameBuilds;
    private int clipLookups;
    private int clipFallbacks;
    private int boneSamples;
    private long boneSampleNanos;
    private int modulePlanBuilds;
    private int modulePlanReuses;
    /**
     * Largest entry count reported by a plan build or reuse in the window, not a sum.
     */
    private int modulePlanEntries;
    private int renderObjectBuilds;
    private int renderObjectReuses;
    private int moduleGraphNodePoseHits;
    private int moduleGraphNodePoseMisses;
    private int moduleGraphMarkerHits;
    private int moduleGraphMarkerFallbacks;
    private int moduleGraphMarkerMisses;
    private int boneStatusIndexHits;
    private int boneStatusIndexMisses;
    private int gpuDraws;
    private int gpuUboUploads;
    private int gpuBonesUploaded;
    private int gpuUboReuses;
    private int gpuUboDirtyUploads;
    private int gpuUboDirtyBonesUploaded;
    private int gpuVisibleSegments;
    private int gpuHiddenSegments;
    private int gpuShaderApplies;
    private int gpuMaterialUploads;
    private int gpuMaterialReuses;
    private int gpuTextureBinds;
    private int gpuTransparentDraws;
    private int gpuBatchStarts;
    private int gpuBatchCompatible;
    private int gpuBatchRejected;
    /**
     * Per-reason rejection counts; a null reason is stored under BatchRejectReason.NULL, so the
     * map never has a null key.
     */
    private final Map<BatchRejectReason, Integer> gpuBatchRejectReasons = new EnumMap<>(BatchRejectReason.class);
    /**
     * Command counts per pass; a null pass is counted as OPAQUE.
     */
    private final Map<RenderCommandPass, Integer> renderCommandCounts = new EnumMap<>(RenderCommandPass.class);
    /**
     * Distinct (pass, material, buffer) triples seen in the window; only the sizes of these sets
     * are published, as the module.groups line.
     */
    private final Set<ModuleGroupKey> moduleGroupKeys = new HashSet<>();
    private final Set<ModuleGroupKey> moduleOpaqueGroupKeys = new HashSet<>();
    private final Set<ModuleGroupKey> moduleTransparentGroupKeys = new HashSet<>();
    /**
     * Distinct materials and buffers across all groups, compared by equals; a null key is stored
     * as the string "null".
     */
    private final Set<Object> moduleGroupMaterials = new HashSet<>();
    private final Set<Object> moduleGroupBuffers = new HashSet<>();
    private int fxTasksQueued;
    private int fxTasksDrained;
    private int fxTasksDropped;
    /**
     * Running total of active fx tasks, kept equal to the sum of the values in
     * fxActiveTasksBySource by updateFxActive. roll() does not zero it, because it is a current
     * level rather than a per-window count.
     */
    private int fxTasksActive;
    /**
     * Highest fxTasksActive seen in the window; roll() resets it to the current level rather than
     * to zero, so a window's peak is never below its starting level.
     */
    private int fxTasksActiveMax;
    /**
     * Latest active-task count per source, keyed by object identity (IdentityHashMap), so two
     * distinct source objects that are equal() still count separately. Sources that report zero
     * are removed. roll() leaves this map alone; only clear() empties it.
     */
    private final Map<Object, Integer> fxActiveTasksBySource = new IdentityHashMap<>();
    private int fxMuzzleTasks;
    private int fxShellTasks;
    private int fxTracerTasks;
    private long fxMuzzleNanos;
    private long fxShellNanos;
    private long fxTracerNanos;
    private int laserRaycasts;
    private int laserHitCacheReuses;
    private int thirdPersonPoseUpdates;
    private int thirdPersonPoseReuses;
    /**
     * Draw counts by aggregated source name (the part before ':'); gpuDrawDetailsBySource keeps
     * the full name, and only for sources that had such a prefix.
     */
    private final Map<String, Integer> gpuDrawsBySource = new HashMap<>();
    private final Map<String, Integer> gpuDrawDetailsBySource = new HashMap<>();
    /**
     * Per-clip and per-bone timing metrics; roll() reduces each map to a single "hot" entry string
     * before clearing it.
     */
    private final Map<String, SampleMetric> clipSamples = new HashMap<>();
    private final Map<String, SampleMetric> boneSamplesByName = new HashMap<>();

    /**
     * Published values from here through lastGpuDrawDetailsBySource: copies made by roll(), read
     * by debugLines(), and zeroed only by clear().
     */
    private int lastPoseCacheHits;
    private int lastPoseCacheMisses;
    private int lastPoseFrameReuses;
    private int lastPoseFrameBuilds;
    private int lastClipLookups;
    private int lastClipFallbacks;
    private int lastBoneSamples;
    private long lastBoneSampleNanos;
    private int lastModulePlanBuilds;
    private int lastModulePlanReuses;
    private int lastModulePlanEntries;
    private int lastRenderObjectBuilds;
    private int lastRenderObjectReuses;
    private int lastModuleGraphNodePoseHits;
    private int lastModuleGraphNodePoseMisses;
    private int lastModuleGraphMarkerHits;
    private int lastModuleGraphMarkerFallbacks;
    private int lastModuleGraphMarkerMisses;
    private int lastBoneStatusIndexHits;
    private int lastBoneStatusIndexMisses;
    private int lastGpuDraws;
    private int lastGpuUboUploads;
    private int lastGpuBonesUploaded;
    private int lastGpuUboReuses;
    private int lastGpuUboDirtyUploads;
    private int lastGpuUboDirtyBonesUploaded;
    private int lastGpuVisibleSegments;
    private int lastGpuHiddenSegments;
    private int lastGpuShaderApplies;
    private int lastGpuMaterialUploads;
    private int lastGpuMaterialReuses;
    private int lastGpuTextureBinds;
    private int lastGpuTransparentDraws;
    private int lastGpuBatchStarts;
    private int lastGpuBatchCompatible;
    private int lastGpuBatchRejected;
    /**
     * Published maps start as empty immutable maps and are replaced with Map.copyOf snapshots, so
     * later changes to the working maps do not alter what is displayed.
     */
    private Map<BatchRejectReason, Integer> lastGpuBatchRejectReasons = Map.of();
    private Map<RenderCommandPass, Integer> lastRenderCommandCounts = Map.of();
    private int lastModuleGroups;
    private int lastModuleOpaqueGroups;
    private int lastModuleTransparentGroups;
    private int lastModuleGroupMaterials;
    private int lastModuleGroupBuffers;
    private int lastFxTasksQueued;
    private int lastFxTasksDrained;
    private int lastFxTasksDropped;
    private int lastFxTasksActive;
    private int lastFxTasksActiveMax;
    private int lastFxMuzzleTasks;
    private int lastFxShellTasks;
    private int lastFxTracerTasks;
    private long lastFxMuzzleNanos;
    private long lastFxShellNanos;
    private long lastFxTracerNanos;
    private int lastLaserRaycasts;
    private int lastLaserHitCacheReuses;
    private int lastThirdPersonPoseUpdates;
    private int lastThirdPersonPoseReuses;
    private Map<String, Integer> lastGpuDrawsBySource = Map.of();
    private Map<String, Integer> lastGpuDrawDetailsBySource = Map.of();
    /**
     * The "none" default matches what hotEntry returns for an empty map.
     */
    private String lastHotClip = "none";
    private String lastHotBone = "none";
    /**
     * This field and muzzleDebug are written directly by recording methods and are not touched by
     * roll(), so they keep their value across windows until it is replaced or clear() runs.
     */
    private String lastFallback = "";
    private String muzzleDebug = "";

    private RuntimeDebugStats() {
    }

    /**
     * True if any of three switches is on: the startup property, the test flag, or
     * RuntimeDebugProfiler.INSTANCE.enabled(). It is evaluated on every recording call, so the
     * profiler switch can start and stop recording at run time.
     */
    public boolean enabled() {
        return STARTUP_ENABLED || testEnabled || RuntimeDebugProfiler.INSTANCE.enabled();
    }

    /**
     * Clears all working and published values whichever way the flag is set, so a test starts from
     * zeros and a fresh window.
     */
    public void setEnabledForTests(boolean enabled) {
        this.testEnabled = enabled;
        clear();
    }

    /**
     * The simple recording methods below share one pattern: return early when disabled, otherwise
     * add one, or a clamped amount, to a working counter.
     */
    public void poseCacheHit() {
        if (!enabled()) {
            return;
        }
        poseCacheHits++;
    }

    public void poseCacheMiss() {
        if (!enabled()) {
            return;
        }
        poseCacheMisses++;
    }

    public void poseFrameReuse() {
        if (!enabled()) {
            return;
        }
        poseFrameReuses++;
    }

    public void poseFrameBuild() {
        if (!enabled()) {
            return;
        }
        poseFrameBuilds++;
    }

    /**
     * Every lookup counts, including one with a null or blank request; a fallback is counted only
     * when a non-blank request differs from the resolved name.
     */
    public void clipLookup(String requested, String resolved) {
        if (!enabled()) {
            return;
        }
        clipLookups++;
        if (requested == null || requested.isBlank()) {
            return;
        }
        // The comparison is a case-sensitive String.equals. Example: requesting "reload" and
        // resolving to "idle" records "reload -> idle"; a null or blank resolution records "reload
        // -> none".
        if (!requested.equals(resolved)) {
            clipFallbacks++;
            lastFallback = requested + " -> " + (resolved == null || resolved.isBlank() ? "none" : resolved);
        }
    }

    /**
     * Each call is one sample. The total count and time always grow, while the per-clip and
     * per-bone metrics grow only for non-blank names, so their counts can add up to less than
     * boneSamples.
     */
    public void boneSample(String clipName, String boneName, long nanos) {
        if (!enabled()) {
            return;
        }
        boneSamples++;
        // A negative duration counts as zero time but still counts as a sample.
        long safeNanos = Math.max(0L, nanos);
        boneSampleNanos += safeNanos;
        if (clipName != null && !clipName.isBlank()) {
            clipSamples.computeIfAbsent(clipName, ignored -> new SampleMetric()).record(safeNanos);
        }
        if (boneName != null && !boneName.isBlank()) {
            boneSamplesByName.computeIfAbsent(boneName, ignored -> new SampleMetric()).record(safeNanos);
        }
    }

    public void moduleRenderPlanBuild(int entries) {
        if (!enabled()) {
            return;
        }
        modulePlanBuilds++;
        // Negative entry counts are treated as zero. Example: a build with 7 entries, then a reuse
        // with 12, then a build with 4 leaves modulePlanEntries at 12.
        modulePlanEntries = Math.max(modulePlanEntries, Math.max(0, entries));
    }

    public void moduleRenderPlanReuse(int entries) {
        if (!enabled()) {
            return;
        }
        modulePlanReuses++;
        modulePlanEntries = Math.max(modulePlanEntries, Math.max(0, entries));
    }

    public void renderObjectBuild() {
        if (!enabled()) {
            return;
        }
        renderObjectBuilds++;
    }

    public void renderObjectReuse() {
        if (!enabled()) {
            return;
        }
        renderObjectReuses++;
    }

    public void moduleGraphNodePoseHit() {
        if (!enabled()) {
            return;
        }
        moduleGraphNodePoseHits++;
    }

    public void moduleGraphNodePoseMiss() {
        if (!enabled()) {
            return;
        }
        moduleGraphNodePoseMisses++;
    }

    public void moduleGraphMarkerHit() {
        if (!enabled()) {
            return;
        }
        moduleGraphMarkerHits++;
    }

    public void moduleGraphMarkerFallback() {
        if (!enabled()) {
            return;
        }
        moduleGraphMarkerFallbacks++;
    }

    public void moduleGraphMarkerMiss() {
        if (!enabled()) {
            return;
        }
        moduleGraphMarkerMisses++;
    }

    public void boneStatusIndexHit() {
        if (!enabled()) {
            return;
        }
        boneStatusIndexHits++;
    }

    public void boneStatusIndexMiss() {
        if (!enabled()) {
            return;
        }
        boneStatusIndexMisses++;
    }

    /**
     * Segment counts are clamped at zero before they are summed, and the source string is
     * normalized before it is counted.
     */
    public void gpuDraw(String source, int visibleSegments, int hiddenSegments) {
        if (!enabled()) {
            return;
        }
        gpuDraws++;
        gpuVisibleSegments += Math.max(0, visibleSegments);
        gpuHiddenSegments += Math.max(0, hiddenSegments);
        // Null or blank sources are counted under "unknown".
        String safeSource = source == null || source.isBlank() ? "unknown" : source;
        String aggregateSource = aggregateSource(safeSource);
        gpuDrawsBySource.merge(aggregateSource, 1, Integer::sum);
        // Example: source "module:scope" adds one to "module" in gpuDrawsBySource and one to
        // "module:scope" in the details map; "arms" has no prefix, so only gpuDrawsBySource
        // changes.
        if (!aggregateSource.equals(safeSource)) {
            gpuDrawDetailsBySource.merge(safeSource, 1, Integer::sum);
        }
    }

    public void gpuUboUpload(int bones) {
        if (!enabled()) {
            return;
        }
        gpuUboUploads++;
        gpuBonesUploaded += Math.max(0, bones);
    }

    public void gpuUboReuse(int bones) {
        if (!enabled()) {
            return;
        }
        gpuUboReuses++;
    }

    public void gpuUboDirtyUpload(int bones) {
        if (!enabled()) {
            return;
        }
        gpuUboDirtyUploads++;
        gpuUboDirtyBonesUploaded += Math.max(0, bones);
    }

    public void gpuShaderApply() {
        if (!enabled()) {
            return;
        }
        gpuShaderApplies++;
    }

    public void gpuMaterialUpload() {
        if (!enabled()) {
            return;
        }
        gpuMaterialUploads++;
    }

    public void gpuMaterialReuse() {
        if (!enabled()) {
            return;
        }
        gpuMaterialReuses++;
    }

    /**
     * Adds the given number of binds, with a negative count treated as zero, rather than one per
     * call.
     */
    public void gpuTextureBind(int count) {
        if (!enabled()) {
            return;
        }
        gpuTextureBinds += Math.max(0, count);
    }

    public void gpuTransparentDraw() {
        if (!enabled()) {
            return;
        }
        gpuTransparentDraws++;
    }

    public void gpuBatchCompatible() {
        if (!enabled()) {
            return;
        }
        gpuBatchCompatible++;
    }

    public void gpuBatchStart() {
        if (!enabled()) {
            return;
        }
        gpuBatchStarts++;
    }

    /**
     * With no reason given, the rejection is recorded under BatchRejectReason.NULL through the
     * overload below.
     */
    public void gpuBatchRejected() {
        if (!enabled()) {
            return;
        }
        gpuBatchRejected(BatchRejectReason.NULL);
    }

    public void gpuBatchRejected(BatchRejectReason reason) {
        if (!enabled()) {
            return;
        }
        gpuBatchRejected++;
        // The total and the per-reason map both grow by one here, and this is the only place
        // either changes, so the per-reason counts add up to gpuBatchRejected.
        gpuBatchRejectReasons.merge(reason == null ? BatchRejectReason.NULL : reason, 1, Integer::sum);
    }

    public void renderCommand(RenderCommandPass pass) {
        if (!enabled()) {
            return;
        }
        renderCommandCounts.merge(pass == null ? RenderCommandPass.OPAQUE : pass, 1, Integer::sum);
    }

    /**
     * Records one candidate into up to four sets. Repeating a call with the same pass, material
     * and buffer changes no set size, because the record key compares all three by equals.
     */
    public void moduleBatchCandidate(RenderCommandPass pass, Object materialKey, Object bufferKey) {
        if (!enabled()) {
            return;
        }
        RenderCommandPass safePass = pass == null ? RenderCommandPass.OPAQUE : pass;
        // A null key becomes the string "null", so it falls in the same group as any real key that
        // equals that string.
        Object safeMaterial = materialKey == null ? "null" : materialKey;
        Object safeBuffer = bufferKey == null ? "null" : bufferKey;
        ModuleGroupKey key = new ModuleGroupKey(safePass, safeMaterial, safeBuffer);
        moduleGroupKeys.add(key);
        // A pass other than TRANSPARENT or OPAQUE, such as FX, is counted only in the overall
        // group set, so opaque plus transparent can be less than the group total.
        if (safePass == RenderCommandPass.TRANSPARENT) {
            moduleTransparentGroupKeys.add(key);
        } else if (safePass == RenderCommandPass.OPAQUE) {
            moduleOpaqueGroupKeys.add(key);
        }
        moduleGroupMaterials.add(safeMaterial);
        moduleGroupBuffers.add(safeBuffer);
    }

    /**
     * Overloads without a source report under RuntimeDebugStats.class, so they all share one slot
     * in fxActiveTasksBySource and each call replaces the previous sourceless count.
     */
    public void fxTaskQueued(Stage stage, DelayedFirstPersonFxTasks.Type type, int activeTasks) {
        if (!enabled()) {
            return;
        }
        fxTaskQueued(RuntimeDebugStats.class, stage, type, activeTasks);
    }

    public void fxTaskQueued(Object source, Stage stage, DelayedFirstPersonFxTasks.Type type, int activeTasks) {
        if (!enabled()) {
            return;
        }
        // Counts one queued task per call, then records the caller's reported active count for
        // this source.
        fxTasksQueued++;
        updateFxActive(source, activeTasks);
    }

    public void fxTaskDrained(Stage stage, DelayedFirstPersonFxTasks.Type type, int drainedTasks, int activeTasks) {
        if (!enabled()) {
            return;
        }
        fxTaskDrained(RuntimeDebugStats.class, stage, type, drainedTasks, activeTasks);
    }

    public void fxTaskDrained(
            Object source,
            Stage stage,
            DelayedFirstPersonFxTasks.Type type,
            int drainedTasks,
            int activeTasks) {
        if (!enabled()) {
            return;
        }
        // Drained and dropped totals add the reported amounts, clamped at zero; the active level
        // comes from the activeTasks argument, not from subtracting these amounts.
        fxTasksDrained += Math.max(0, drainedTasks);
        updateFxActive(source, activeTasks);
    }

    public void fxTaskDropped(Stage stage, DelayedFirstPersonFxTasks.Type type, int droppedTasks, int activeTasks) {
        if (!enabled()) {
            return;
        }
        fxTaskDropped(RuntimeDebugStats.class, stage, type, droppedTasks, activeTasks);
    }

    public void fxTaskDropped(
            Object source,
            Stage stage,
            DelayedFirstPersonFxTasks.Type type,
            int droppedTasks,
            int activeTasks) {
        if (!enabled()) {
            return;
        }
        fxTasksDropped += Math.max(0, droppedTasks);
        updateFxActive(source, activeTasks);
    }

    /**
     * Counts one emitted effect under its type; countFxType decides which counter that is.
     */
    public void fxEffectEmitted(DelayedFirstPersonFxTasks.Type type) {
        if (!enabled()) {
            return;
        }
        countFxType(type);
    }

    public void fxEffectNanos(DelayedFirstPersonFxTasks.Type type, long nanos) {
        if (!enabled()) {
            return;
        }
        // Time is added per type only for MUZZLE, SHELL and TRACER; other types add no time.
        long safeNanos = Math.max(0L, nanos);
        if (type == DelayedFirstPersonFxTasks.Type.MUZZLE) {
            fxMuzzleNanos += safeNanos;
        } else if (type == DelayedFirstPersonFxTasks.Type.SHELL) {
            fxShellNanos += safeNanos;
        } else if (type == DelayedFirstPersonFxTasks.Type.TRACER) {
            fxTracerNanos += safeNanos;
        }
    }

    public void laserRaycast() {
        if (!enabled()) {
            return;
        }
        laserRaycasts++;
    }

    public void laserHitCacheReuse() {
        if (!enabled()) {
            return;
        }
        laserHitCacheReuses++;
    }

    public void thirdPersonPoseUpdate() {
        if (!enabled()) {
            return;
        }
        thirdPersonPoseUpdates++;
    }

    public void thirdPersonPoseReuse() {
        if (!enabled()) {
            return;
        }
        thirdPersonPoseReuses++;
    }

    // Keeps the total of active tasks as the sum of the latest count reported by each source.
    private void updateFxActive(Object source, int activeTasks) {
        // A null source shares the slot used by the sourceless overloads, and a negative count is
        // treated as zero.
        Object safeSource = source == null ? RuntimeDebugStats.class : source;
        int safeActive = Math.max(0, activeTasks);
        // Adjusting the total by the difference from this source's previous report keeps
        // fxTasksActive equal to the sum over all sources without summing the map again. Example:
        // A reports 3 (total 3), B reports 2 (total 5), A reports 1 (total 3), B reports 0 (B
        // removed, total 1).
        int previous = fxActiveTasksBySource.getOrDefault(safeSource, 0);
        // Removing zero entries limits the map to sources that still have active tasks.
        if (safeActive == 0) {
            fxActiveTasksBySource.remove(safeSource);
        } else {
            fxActiveTasksBySource.put(safeSource, safeActive);
        }
        fxTasksActive += safeActive - previous;
        fxTasksActiveMax = Math.max(fxTasksActiveMax, fxTasksActive);
    }

    /**
     * Resets every working and published value, empties all maps and sets including
     * fxActiveTasksBySource, and starts a new window now. Unlike roll(), it also zeroes
     * fxTasksActive and the last* fields.
     */
    public void clear() {
        windowStartedNanos = System.nanoTime();
        poseCacheHits = 0;
        poseCacheMisses = 0;
        poseFrameReuses = 0;
        poseFrameBuilds = 0;
        clipLookups = 0;
        clipFallbacks = 0;
        boneSamples = 0;
        boneSampleNanos = 0L;
        modulePlanBuilds = 0;
        modulePlanReuses = 0;
        modulePlanEntries = 0;
        renderObjectBuilds = 0;
        renderObjectReuses = 0;
        moduleGraphNodePoseHits = 0;
        moduleGraphNodePoseMisses = 0;
        moduleGraphMarkerHits = 0;
        moduleGraphMarkerFallbacks = 0;
        moduleGraphMarkerMisses = 0;
        boneStatusIndexHits = 0;
        boneStatusIndexMisses = 0;
        gpuDraws = 0;
        gpuUboUploads = 0;
        gpuBonesUploaded = 0;
        gpuUboReuses = 0;
        gpuUboDirtyUploads = 0;
        gpuUboDirtyBonesUploaded = 0;
        gpuVisibleSegments = 0;
        gpuHiddenSegments = 0;
        gpuShaderApplies = 0;
        gpuMaterialUploads = 0;
        gpuMaterialReuses = 0;
        gpuTextureBinds = 0;
        gpuTransparentDraws = 0;
        gpuBatchStarts = 0;
        gpuBatchCompatible = 0;
        gpuBatchRejected = 0;
        gpuBatchRejectReasons.clear();
        renderCommandCounts.clear();
        moduleGroupKeys.clear();
        moduleOpaqueGroupKeys.clear();
        moduleTransparentGroupKeys.clear();
        moduleGroupMaterials.clear();
        moduleGroupBuffers.clear();
        fxTasksQueued = 0;
        fxTasksDrained = 0;
        fxTasksDropped = 0;
        fxTasksActive = 0;
        fxTasksActiveMax = 0;
        fxActiveTasksBySource.clear();
        fxMuzzleTasks = 0;
        fxShellTasks = 0;
        fxTracerTasks = 0;
        fxMuzzleNanos = 0L;
        fxShellNanos = 0L;
        fxTracerNanos = 0L;
        laserRaycasts = 0;
        laserHitCacheReuses = 0;
        thirdPersonPoseUpdates = 0;
        thirdPersonPoseReuses = 0;
        gpuDrawsBySource.clear();
        gpuDrawDetailsBySource.clear();
        clipSamples.clear();
        boneSamplesByName.clear();
        lastPoseCacheHits = 0;
        lastPoseCacheMisses = 0;
        lastPoseFrameReuses = 0;
        lastPoseFrameBuilds = 0;
        lastClipLookups = 0;
        lastClipFallbacks = 0;
        lastBoneSamples = 0;
        lastBoneSampleNanos = 0L;
        lastModulePlanBuilds = 0;
        lastModulePlanReuses = 0;
        lastModulePlanEntries = 0;
        lastRenderObjectBuilds = 0;
        lastRenderObjectReuses = 0;
        lastModuleGraphNodePoseHits = 0;
        lastModuleGraphNodePoseMisses = 0;
        lastModuleGraphMarkerHits = 0;
        lastModuleGraphMarkerFallbacks = 0;
        lastModuleGraphMarkerMisses = 0;
        lastBoneStatusIndexHits = 0;
        lastBoneStatusIndexMisses = 0;
        lastGpuDraws = 0;
        lastGpuUboUploads = 0;
        lastGpuBonesUploaded = 0;
        lastGpuUboReuses = 0;
        lastGpuUboDirtyUploads = 0;
        lastGpuUboDirtyBonesUploaded = 0;
        lastGpuVisibleSegments = 0;
        lastGpuHiddenSegments = 0;
        lastGpuShaderApplies = 0;
        lastGpuMaterialUploads = 0;
        lastGpuMaterialReuses = 0;
        lastGpuTextureBinds = 0;
        lastGpuTransparentDraws = 0;
        lastGpuBatchStarts = 0;
        lastGpuBatchCompatible = 0;
        lastGpuBatchRejected = 0;
        lastGpuBatchRejectReasons = Map.of();
        lastRenderCommandCounts = Map.of();
        lastModuleGroups = 0;
        lastModuleOpaqueGroups = 0;
        lastModuleTransparentGroups = 0;
        lastModuleGroupMaterials = 0;
        lastModuleGroupBuffers = 0;
        lastFxTasksQueued = 0;
        lastFxTasksDrained = 0;
        lastFxTasksDropped = 0;
        lastFxTasksActive = 0;
        lastFxTasksActiveMax = 0;
        lastFxMuzzleTasks = 0;
        lastFxShellTasks = 0;
        lastFxTracerTasks = 0;
        lastFxMuzzleNanos = 0L;
        lastFxShellNanos = 0L;
        lastFxTracerNanos = 0L;
        lastLaserRaycasts = 0;
        lastLaserHitCacheReuses = 0;
        lastThirdPersonPoseUpdates = 0;
        lastThirdPersonPoseReuses = 0;
        lastGpuDrawsBySource = Map.of();
        lastGpuDrawDetailsBySource = Map.of();
        lastHotClip = "none";
        lastHotBone = "none";
        lastFallback = "";
        muzzleDebug = "";
    }

    /**
     * Replaces the previous line rather than appending to it; null becomes the empty string, which
     * debugLines() treats as nothing to show.
     */
    public void muzzleDebug(String line) {
        if (!enabled()) {
            return;
        }
        muzzleDebug = line == null ? "" : line;
    }

    /**
     * Returns an empty list when disabled. Otherwise it rolls the window if one is due and builds
     * lines from the published counters, so calls within the same window show the same counts.
     */
    public List<String> debugLines() {
        if (!enabled()) {
            return List.of();
        }
        roll(System.nanoTime());
        List<String> lines = new ArrayList<>();
        int totalPose = lastPoseCacheHits + lastPoseCacheMisses;
        // Percentages are guarded against a zero total and printed with no decimals; e.g. 3 hits
        // and 1 miss give 3 * 100 / 4 = 75%.
        float hitRate = totalPose == 0 ? 0f : lastPoseCacheHits * 100f / totalPose;
        lines.add(String.format(Locale.ROOT, "pose.cache: hit=%d miss=%d %.0f%%", lastPoseCacheHits, lastPoseCacheMisses, hitRate));
        int totalFrame = lastPoseFrameReuses + lastPoseFrameBuilds;
        float reuseRate = totalFrame == 0 ? 0f : lastPoseFrameReuses * 100f / totalFrame;
        lines.add(String.format(Locale.ROOT, "pose.frame: reuse=%d build=%d %.0f%%", lastPoseFrameReuses, lastPoseFrameBuilds, reuseRate));
        // This line is always present, unlike most lines below, which appear only when their
        // values are non-zero.
        lines.add(String.format(Locale.ROOT, "clip.lookup: %d fallback=%d", lastClipLookups, lastClipFallbacks));
        // Shown while non-blank, even if the published window had no lookups, because roll() does
        // not reset lastFallback.
        if (!lastFallback.isBlank()) {
            lines.add("clip.last_fallback: " + lastFallback);
        }
        if (!muzzleDebug.isBlank()) {
            lines.add("muzzle: " + muzzleDebug);
        }
        if (lastModulePlanBuilds > 0 || lastModulePlanReuses > 0) {
            lines.add(String.format(Locale.ROOT, "render.modules: plan_build=%d plan_reuse=%d entries=%d",
                    lastModulePlanBuilds,
                    lastModulePlanReuses,
                    lastModulePlanEntries));
        }
        // Shown when either render objects or module plans were recorded in the published window.
        if (lastRenderObjectBuilds > 0 || lastRenderObjectReuses > 0 || lastModulePlanBuilds > 0 || lastModulePlanReuses > 0) {
            lines.add(String.format(Locale.ROOT,
                    "render.rebuild: object_build=%d object_reuse=%d context_build=%d context_reuse=%d graph_build=%d graph_reuse=%d",
                    lastRenderObjectBuilds,
                    lastRenderObjectReuses,
                    lastRenderObjectBuilds,
                    lastRenderObjectReuses,
                    lastRenderObjectBuilds,
                    lastRenderObjectReuses));
        }
        // marker_resolve is derived as hit + fallback + miss; e.g. 5 hits, 2 fallbacks and 1 miss
        // print marker_resolve=8.
        if (lastModuleGraphNodePoseHits > 0
                || lastModuleGraphNodePoseMisses > 0
                || lastModuleGraphMarkerHits > 0
                || lastModuleGraphMarkerFallbacks > 0
                || lastModuleGraphMarkerMisses > 0) {
            lines.add(String.format(Locale.ROOT,
                    "render.graph: node_hit=%d node_miss=%d marker_resolve=%d marker_hit=%d marker_fallback=%d marker_miss=%d",
                    lastModuleGraphNodePoseHits,
                    lastModuleGraphNodePoseMisses,
                    lastModuleGraphMarkerHits + lastModuleGraphMarkerFallbacks + lastModuleGraphMarkerMisses,
                    lastModuleGraphMarkerHits,
                    lastModuleGraphMarkerFallbacks,
                    lastModuleGraphMarkerMisses));
        }
        if (lastBoneStatusIndexHits > 0 || lastBoneStatusIndexMisses > 0) {
            lines.add(String.format(Locale.ROOT, "render.status: index_hit=%d index_miss=%d",
                    lastBoneStatusIndexHits,
                    lastBoneStatusIndexMisses));
        }
        // Two lines share this condition: render.binds lists the bind and upload counts, and
        // render.gpu adds draws, bones, segments and batch results.
        if (lastGpuDraws > 0 || lastGpuUboUploads > 0 || lastGpuShaderApplies > 0) {
            lines.add(String.format(Locale.ROOT,
                    "render.binds: shader=%d material=%d material_reuse=%d texture_bind=%d ubo=%d ubo_reuse=%d ubo_dirty_upload=%d transparent=%d",
                    lastGpuShaderApplies,
                    lastGpuMaterialUploads,
                    lastGpuMaterialReuses,
                    lastGpuTextureBinds,
                    lastGpuUboUploads,
                    lastGpuUboReuses,
                    lastGpuUboDirtyUploads,
                    lastGpuTransparentDraws));
            lines.add(String.format(Locale.ROOT,
                    "render.gpu: draws=%d ubo=%d bones=%d ubo_reuse=%d ubo_dirty_upload=%d dirty_bones=%d visible=%d hidden=%d shader=%d material=%d transparent=%d batch_ok=%d batch_reject=%d",
                    lastGpuDraws,
                    lastGpuUboUploads,
                    lastGpuBonesUploaded,
                    lastGpuUboReuses,
                    lastGpuUboDirtyUploads,
                    lastGpuUboDirtyBonesUploaded,
                    lastGpuVisibleSegments,
                    lastGpuHiddenSegments,
                    lastGpuShaderApplies,
                    lastGpuMaterialUploads,
                    lastGpuTransparentDraws,
                    lastGpuBatchCompatible,
                    lastGpuBatchRejected));
        }
        if (!lastGpuBatchRejectReasons.isEmpty()) {
            lines.add("render.batch_reject: " + batchRejectReasonsLine(lastGpuBatchRejectReasons));
        }
        // Batch starts decide whether this line appears; the reject breakdown above has its own
        // condition on the reason map.
        if (lastGpuBatchStarts > 0) {
            lines.add(String.format(Locale.ROOT, "render.batch: start=%d ok=%d reject=%d",
                    lastGpuBatchStarts,
                    lastGpuBatchCompatible,
                    lastGpuBatchRejected));
        }
        if (!lastRenderCommandCounts.isEmpty()) {
            lines.add("render.commands: " + renderCommandsLine(lastRenderCommandCounts));
        }
        if (lastModuleGroups > 0) {
            lines.add(String.format(Locale.ROOT,
                    "module.groups: groups=%d opaque=%d transparent=%d materials=%d buffers=%d",
                    lastModuleGroups,
                    lastModuleOpaqueGroups,
                    lastModuleTransparentGroups,
                    lastModuleGroupMaterials,
                    lastModuleGroupBuffers));
        }
        // Nanosecond totals are shown in milliseconds with three decimals; e.g. muzzle 1_200_000
        // ns and tracer 300_000 ns print fx.ms=1.500 muzzle.ms=1.200 shell.ms=0.000
        // tracer.ms=0.300.
        if (lastFxTasksQueued > 0
                || lastFxTasksDrained > 0
                || lastFxTasksDropped > 0
                || lastFxTasksActive > 0
                || lastFxMuzzleNanos > 0L
                || lastFxShellNanos > 0L
                || lastFxTracerNanos > 0L) {
            lines.add(String.format(Locale.ROOT,
                    "render.fx: queued=%d drained=%d dropped=%d active=%d active_max=%d muzzle=%d shell=%d tracer=%d fx.ms=%.3f muzzle.ms=%.3f shell.ms=%.3f tracer.ms=%.3f",
                    lastFxTasksQueued,
                    lastFxTasksDrained,
                    lastFxTasksDropped,
                    lastFxTasksActive,
                    lastFxTasksActiveMax,
                    lastFxMuzzleTasks,
                    lastFxShellTasks,
                    lastFxTracerTasks,
                    (lastFxMuzzleNanos + lastFxShellNanos + lastFxTracerNanos) / 1_000_000.0,
                    lastFxMuzzleNanos / 1_000_000.0,
                    lastFxShellNanos / 1_000_000.0,
                    lastFxTracerNanos / 1_000_000.0));
        }
        if (lastLaserRaycasts > 0 || lastLaserHitCacheReuses > 0) {
            int totalLaserQueries = lastLaserRaycasts + lastLaserHitCacheReuses;
            float laserReuseRate = totalLaserQueries == 0 ? 0f : lastLaserHitCacheReuses * 100f / totalLaserQueries;
            lines.add(String.format(Locale.ROOT, "render.laser: raycast=%d reuse=%d %.0f%%",
                    lastLaserRaycasts,
                    lastLaserHitCacheReuses,
                    laserReuseRate));
        }
        if (lastThirdPersonPoseUpdates > 0 || lastThirdPersonPoseReuses > 0) {
            int totalThirdPersonPoses = lastThirdPersonPoseUpdates + lastThirdPersonPoseReuses;
            float thirdPersonReuseRate = totalThirdPersonPoses == 0
                    ? 0f
                    : lastThirdPersonPoseReuses * 100f / totalThirdPersonPoses;
            lines.add(String.format(Locale.ROOT, "render.third_person_lod: update=%d reuse=%d %.0f%%",
                    lastThirdPersonPoseUpdates,
                    lastThirdPersonPoseReuses,
                    thirdPersonReuseRate));
        }
        // FxBudget supplies its own finished line, read at call time rather than from a published
        // snapshot, and it is appended only when non-blank.
        String fxBudget = FxBudget.debugLine();
        if (!fxBudget.isBlank()) {
            lines.add(fxBudget);
        }
        // The details line appears only when some draw source had a prefix; see gpuDraw.
        if (!lastGpuDrawsBySource.isEmpty()) {
            lines.add("render.draw_sources: " + drawSourcesLine(lastGpuDrawsBySource));
        }
        if (!lastGpuDrawDetailsBySource.isEmpty()) {
            lines.add("render.draw_details: " + drawSourcesLine(lastGpuDrawDetailsBySource));
        }
        // These lines need at least one bone sample, which also keeps the average from dividing by
        // zero; e.g. 4 samples totaling 2_000_000 ns print avg=0.5000 ms.
        if (lastBoneSamples > 0) {
            lines.add(String.format(Locale.ROOT, "sample.bones: %d avg=%.4f ms", lastBoneSamples, lastBoneSampleNanos / 1_000_000.0 / lastBoneSamples));
            lines.add("sample.clip.hot: " + lastHotClip);
            lines.add("sample.bone.hot: " + lastHotBone);
        }
        return lines;
    }

    // Once a full window has passed, publishes the current counters as the "last" values and starts a new window.
    private void roll(long nowNanos) {
        // Until a full second has passed since windowStartedNanos, the call changes nothing. A
        // window lasts until the first debugLines() call at least one second after it starts, so
        // its counts can cover more than a second. Comparing a difference of nanoTime values stays
        // correct if nanoTime wraps.
        if (nowNanos - windowStartedNanos < WINDOW_NANOS) {
            return;
        }
        // Every working value is copied before any is reset, so all published values describe the
        // same window.
        lastPoseCacheHits = poseCacheHits;
        lastPoseCacheMisses = poseCacheMisses;
        lastPoseFrameReuses = poseFrameReuses;
        lastPoseFrameBuilds = poseFrameBuilds;
        lastClipLookups = clipLookups;
        lastClipFallbacks = clipFallbacks;
        lastBoneSamples = boneSamples;
        lastBoneSampleNanos = boneSampleNanos;
        lastModulePlanBuilds = modulePlanBuilds;
        lastModulePlanReuses = modulePlanReuses;
        lastModulePlanEntries = modulePlanEntries;
        lastRenderObjectBuilds = renderObjectBuilds;
        lastRenderObjectReuses = renderObjectReuses;
        lastModuleGraphNodePoseHits = moduleGraphNodePoseHits;
        lastModuleGraphNodePoseMisses = moduleGraphNodePoseMisses;
        lastModuleGraphMarkerHits = moduleGraphMarkerHits;
        lastModuleGraphMarkerFallbacks = moduleGraphMarkerFallbacks;
        lastModuleGraphMarkerMisses = moduleGraphMarkerMisses;
        lastBoneStatusIndexHits = boneStatusIndexHits;
        lastBoneStatusIndexMisses = boneStatusIndexMisses;
        lastGpuDraws = gpuDraws;
        lastGpuUboUploads = gpuUboUploads;
        lastGpuBonesUploaded = gpuBonesUploaded;
        lastGpuUboReuses = gpuUboReuses;
        lastGpuUboDirtyUploads = gpuUboDirtyUploads;
        lastGpuUboDirtyBonesUploaded = gpuUboDirtyBonesUploaded;
        lastGpuVisibleSegments = gpuVisibleSegments;
        lastGpuHiddenSegments = gpuHiddenSegments;
        lastGpuShaderApplies = gpuShaderApplies;
        lastGpuMaterialUploads = gpuMaterialUploads;
        lastGpuMaterialReuses = gpuMaterialReuses;
        lastGpuTextureBinds = gpuTextureBinds;
        lastGpuTransparentDraws = gpuTransparentDraws;
        lastGpuBatchStarts = gpuBatchStarts;
        lastGpuBatchCompatible = gpuBatchCompatible;
        lastGpuBatchRejected = gpuBatchRejected;
        // Immutable snapshots, because the working maps are cleared further down and reused.
        lastGpuBatchRejectReasons = Map.copyOf(gpuBatchRejectReasons);
        lastRenderCommandCounts = Map.copyOf(renderCommandCounts);
        // Only the numbers of distinct groups, materials and buffers are kept, not the elements.
        lastModuleGroups = moduleGroupKeys.size();
        lastModuleOpaqueGroups = moduleOpaqueGroupKeys.size();
        lastModuleTransparentGroups = moduleTransparentGroupKeys.size();
        lastModuleGroupMaterials = moduleGroupMaterials.size();
        lastModuleGroupBuffers = moduleGroupBuffers.size();
        lastFxTasksQueued = fxTasksQueued;
        lastFxTasksDrained = fxTasksDrained;
        lastFxTasksDropped = fxTasksDropped;
        lastFxTasksActive = fxTasksActive;
        lastFxTasksActiveMax = fxTasksActiveMax;
        lastFxMuzzleTasks = fxMuzzleTasks;
        lastFxShellTasks = fxShellTasks;
        lastFxTracerTasks = fxTracerTasks;
        lastFxMuzzleNanos = fxMuzzleNanos;
        lastFxShellNanos = fxShellNanos;
        lastFxTracerNanos = fxTracerNanos;
        lastLaserRaycasts = laserRaycasts;
        lastLaserHitCacheReuses = laserHitCacheReuses;
        lastThirdPersonPoseUpdates = thirdPersonPoseUpdates;
        lastThirdPersonPoseReuses = thirdPersonPoseReuses;
        lastGpuDrawsBySource = Map.copyOf(gpuDrawsBySource);
        lastGpuDrawDetailsBySource = Map.copyOf(gpuDrawDetailsBySource);
        // Computed before the sample maps are cleared below, because hotEntry reads them.
        lastHotClip = hotEntry(clipSamples);
        lastHotBone = hotEntry(boneSamplesByName);
        poseCacheHits = 0;
        poseCacheMisses = 0;
        poseFrameReuses = 0;
        poseFrameBuilds = 0;
        clipLookups = 0;
        clipFallbacks = 0;
        boneSamples = 0;
        boneSampleNanos = 0L;
        modulePlanBuilds = 0;
        modulePlanReuses = 0;
        modulePlanEntries = 0;
        renderObjectBuilds = 0;
        renderObjectReuses = 0;
        moduleGraphNodePoseHits = 0;
        moduleGraphNodePoseMisses = 0;
        moduleGraphMarkerHits = 0;
        moduleGraphMarkerFallbacks = 0;
        moduleGraphMarkerMisses = 0;
        boneStatusIndexHits = 0;
        boneStatusIndexMisses = 0;
        gpuDraws = 0;
        gpuUboUploads = 0;
        gpuBonesUploaded = 0;
        gpuUboReuses = 0;
        gpuUboDirtyUploads = 0;
        gpuUboDirtyBonesUploaded = 0;
        gpuVisibleSegments = 0;
        gpuHiddenSegments = 0;
        gpuShaderApplies = 0;
        gpuMaterialUploads = 0;
        gpuMaterialReuses = 0;
        gpuTextureBinds = 0;
        gpuTransparentDraws = 0;
        gpuBatchStarts = 0;
        gpuBatchCompatible = 0;
        gpuBatchRejected = 0;
        gpuBatchRejectReasons.clear();
        renderCommandCounts.clear();
        moduleGroupKeys.clear();
        moduleOpaqueGroupKeys.clear();
        moduleTransparentGroupKeys.clear();
        moduleGroupMaterials.clear();
        moduleGroupBuffers.clear();
        fxTasksQueued = 0;
        fxTasksDrained = 0;
        fxTasksDropped = 0;
        // fxTasksActive is not reset and fxActiveTasksBySource is not cleared, so the active level
        // carries over and the new window's peak starts from it.
        fxTasksActiveMax = fxTasksActive;
        fxMuzzleTasks = 0;
        fxShellTasks = 0;
        fxTracerTasks = 0;
        fxMuzzleNanos = 0L;
        fxShellNanos = 0L;
        fxTracerNanos = 0L;
        laserRaycasts = 0;
        laserHitCacheReuses = 0;
        thirdPersonPoseUpdates = 0;
        thirdPersonPoseReuses = 0;
        gpuDrawsBySource.clear();
        gpuDrawDetailsBySource.clear();
        clipSamples.clear();
        boneSamplesByName.clear();
        // Set to the roll time passed in, not the old start plus one second, so the next window is
        // measured from this call.
        windowStartedNanos = nowNanos;
    }

    /**
     * Builds space-separated "key=value" pairs: the listed names come first, in that fixed order,
     * when their count is positive, then all remaining keys in alphabetical order. Example:
     * {zoom=1, arms=2, main=5, alpha=3} gives "main=5 arms=2 alpha=3 zoom=1".
     */
    private static String drawSourcesLine(Map<String, Integer> sources) {
        Map<String, Integer> ordered = new LinkedHashMap<>();
        for (String key : List.of(
                "main",
                "module_batch",
                "module",
                "transparent",
                "module_transparent",
                "reticle",
                "arms",
                "shell")) {
            Integer value = sources.get(key);
            if (value != null && value > 0) {
                ordered.put(key, value);
            }
        }
        // The known names are already placed, so the filter keeps them from being added twice.
        sources.entrySet().stream()
                .filter(entry -> !ordered.containsKey(entry.getKey()))
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));

        StringBuilder builder = new StringBuilder();
        ordered.forEach((key, value) -> {
            // A space goes only before the second and later pairs, so the result has no leading or
            // trailing space.
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(key).append('=').append(value);
        });
        return builder.toString();
    }

    /**
     * Lists reasons in enum declaration order under their debugName(), skipping zero counts; an
     * empty map gives the empty string.
     */
    private static String batchRejectReasonsLine(Map<BatchRejectReason, Integer> reasons) {
        StringBuilder builder = new StringBuilder();
        for (BatchRejectReason reason : BatchRejectReason.values()) {
            int value = reasons.getOrDefault(reason, 0);
            if (value > 0) {
                if (!builder.isEmpty()) {
                    builder.append(' ');
                }
                builder.append(reason.debugName()).append('=').append(value);
            }
        }
        return builder.toString();
    }

    /**
     * The total is the sum of the three listed passes, and a pass missing from the map counts as
     * zero.
     */
    private static String renderCommandsLine(Map<RenderCommandPass, Integer> commands) {
        int opaque = commands.getOrDefault(RenderCommandPass.OPAQUE, 0);
        int transparent = commands.getOrDefault(RenderCommandPass.TRANSPARENT, 0);
        int fx = commands.getOrDefault(RenderCommandPass.FX, 0);
        return String.format(Locale.ROOT,
                "total=%d opaque=%d transparent=%d fx=%d",
                opaque + transparent + fx,
                opaque,
                transparent,
                fx);
    }

    // Draw sources of the form "prefix:detail" are counted under their prefix.
    private static String aggregateSource(String source) {
        int separator = source.indexOf(':');
        // No colon, or a colon at index 0, leaves the source unchanged, so an empty prefix never
        // becomes a key; e.g. ":x" stays ":x" and "arms:left" becomes "arms".
        if (separator <= 0) {
            return source;
        }
        return source.substring(0, separator);
    }

    /**
     * SHELL and ANIMATION_SHELL both count as shells; a null type or any constant not named here
     * changes nothing.
     */
    private void countFxType(DelayedFirstPersonFxTasks.Type type) {
        if (type == null) {
            return;
        }
        switch (type) {
            case MUZZLE -> fxMuzzleTasks++;
            case SHELL, ANIMATION_SHELL -> fxShellTasks++;
            case TRACER -> fxTracerTasks++;
        }
    }

    /**
     * Picks the entry with the most samples and formats it as "name=count avg=ms max=ms" with four
     * decimals; an empty map gives "none". Entries with equal counts are ordered only by HashMap
     * iteration, which is unspecified.
     */
    private static String hotEntry(Map<String, SampleMetric> values) {
        return values.entrySet().stream()
                .max((left, right) -> Integer.compare(left.getValue().count, right.getValue().count))
                .map(entry -> String.format(Locale.ROOT,
                        "%s=%d avg=%.4f max=%.4f",
                        entry.getKey(),
                        entry.getValue().count,
                        entry.getValue().averageMillis(),
                        entry.getValue().maxMillis()))
                .orElse("none");
    }

    /**
     * Count, total and peak of the durations recorded for one name; callers pass values already
     * clamped at zero.
     */
    private static final class SampleMetric {
        private int count;
        private long totalNanos;
        private long maxNanos;

        private void record(long nanos) {
            count++;
            totalNanos += nanos;
            maxNanos = Math.max(maxNanos, nanos);
        }

        /**
         * Example: three samples totaling 1_500_000 ns give 0.5 ms; the zero check keeps an unused
         * metric from dividing by zero.
         */
        private double averageMillis() {
            return count == 0 ? 0.0 : totalNanos / 1_000_000.0 / count;
        }

        private double maxMillis() {
            return maxNanos / 1_000_000.0;
        }
    }

    /**
     * Record equality compares pass, material and buffer with equals, which is what lets the
     * HashSets count distinct groups.
     */
    private record ModuleGroupKey(
            RenderCommandPass pass,
            Object material,
            Object buffer) {
    }
}
