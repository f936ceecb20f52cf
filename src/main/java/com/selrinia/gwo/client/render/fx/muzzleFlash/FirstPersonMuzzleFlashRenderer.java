/*
 * Keeps a short queue of recent first-person muzzle flashes and draws them, with a shared smoke
 * state, through a dedicated immediate buffer. Callers push a shot, optionally with a copied
 * muzzle matrix and effect settings, then call render each frame with the current muzzle pose.
 * With a shader pack active outside the shadow pass, render snapshots the model-view and
 * projection matrices and schedules one low-stage task that later restores them and runs the same
 * immediate drawing. Expired shots are pruned on each immediate draw, and each shot feeds the
 * smoke state once, oldest first.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.selrinia.gwo.client.render.delayed.Stage;
import com.selrinia.gwo.client.render.delayed.Task;
import com.selrinia.gwo.client.render.fx.FxBudget;
import com.selrinia.gwo.client.render.fx.muzzleSmoke.MuzzleSmokeRenderer;
import com.selrinia.gwo.client.render.fx.muzzleSmoke.MuzzleSmokeState;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

public final class FirstPersonMuzzleFlashRenderer {
    /**
     * When the queue is full, push evicts the tail, which holds the oldest shot because new shots
     * go to the head.
     */
    private static final int MAX_TASKS = 12;
    /**
     * Floor on a flash's lifetime; settings can only lengthen it, so a configured 300 ms gives 300
     * while 100 ms still gives 220.
     */
    private static final long MAX_LIFE_MS = 220L;
    /**
     * Backing storage for the immediate buffer source built in renderImmediate, starting at 4096
     * bytes.
     */
    private static final ByteBufferBuilder FIRST_PERSON_BUFFER = new ByteBufferBuilder(4096);
    /**
     * Newest shot at the head, oldest at the tail, so descendingIterator walks in firing order.
     */
    private static final Deque<FlashTask> TASKS = new ArrayDeque<>();
    private static final MuzzleSmokeState SMOKE = new MuzzleSmokeState();
    private static final PoseStack TASK_POSE = new PoseStack();
    /**
     * Latest snapshot waiting for the deferred pass; later calls in the same frame overwrite it,
     * so only the newest arguments are drawn.
     */
    private static DeferredRender deferredRender;
    /**
     * Stays true while a low-stage task is queued, so at most one task is added before it runs.
     */
    private static boolean deferredScheduled;

    private FirstPersonMuzzleFlashRenderer() {
    }

    public static void push() {
        push(null, null);
    }

    public static void push(Matrix4f muzzlePose) {
        push(muzzlePose, null);
    }

    /**
     * The matrix is copied so later changes by the caller do not move the flash; a null pose makes
     * the flash follow the pose given to render, and null settings fall back to the settings given
     * to render.
     */
    public static void push(Matrix4f muzzlePose, GunDefinition.MuzzleEffectSettings settings) {
        if (TASKS.size() >= MAX_TASKS) {
            TASKS.removeLast();
        }

        TASKS.addFirst(new FlashTask(
                System.currentTimeMillis(),
                muzzlePose == null ? null : new Matrix4f(muzzlePose),
                settings
        ));
    }

    /**
     * Builds settings from fixed flags, counts and sizes plus the given scales and alphas, and
     * always draws at full brightness.
     */
    public static void render(Matrix4f currentMuzzlePose, MultiBufferSource buffers, float scale, float flameScale, float smokeScale, float flameAlpha, float smokeAlpha) {
        GunDefinition.MuzzleEffectSettings settings = new GunDefinition.MuzzleEffectSettings(
                true, true, true, 4, 3, 0.075F, 0.028F, 0.018F,
                scale, flameScale, smokeScale, flameAlpha, smokeAlpha
        );
        render(currentMuzzlePose, buffers, settings, flameAlpha, smokeAlpha, LightTexture.FULL_BRIGHT);
    }

    public static void render(Matrix4f currentMuzzlePose, MultiBufferSource buffers, GunDefinition.MuzzleEffectSettings settings, float flameAlpha, float smokeAlpha) {
        render(currentMuzzlePose, buffers, settings, flameAlpha, smokeAlpha, LightTexture.FULL_BRIGHT);
    }

    public static void render(Matrix4f currentMuzzlePose, MultiBufferSource buffers, GunDefinition.MuzzleEffectSettings settings, float flameAlpha, float smokeAlpha, int packedLight) {
        // With a shader pack active (outside the shadow pass) drawing is postponed to a later render stage.
        if (IrisCompat.isShaderPackInUse() && !IrisCompat.isRenderingShadowPass()) {
            queueDeferred(currentMuzzlePose, settings, flameAlpha, smokeAlpha, packedLight);
            return;
        }

        renderImmediate(currentMuzzlePose, settings, flameAlpha, smokeAlpha, packedLight);
    }

    private static void queueDeferred(Matrix4f currentMuzzlePose, GunDefinition.MuzzleEffectSettings settings, float flameAlpha, float smokeAlpha, int packedLight) {
        // Skips the snapshot when no shot is queued and the smoke has died, so no task is
        // scheduled for an empty frame.
        if (!hasWork(System.currentTimeMillis())) {
            return;
        }

        // Capture the current matrices so the deferred pass can restore them.
        deferredRender = new DeferredRender(
                currentMuzzlePose == null ? null : new Matrix4f(currentMuzzlePose),
                new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(RenderSystem.getProjectionMatrix()),
                settings,
                flameAlpha,
                smokeAlpha,
                packedLight
        );

        if (deferredScheduled) {
            return;
        }

        deferredScheduled = true;
        Stage.LOW.addTask(new Task(event -> renderDeferred()));
    }

    /**
     * Pending state and flag are reset before drawing, so a render call made after this point can
     * schedule a fresh task.
     */
    private static void renderDeferred() {
        DeferredRender render = deferredRender;
        deferredRender = null;
        deferredScheduled = false;
        if (render == null || !hasWork(System.currentTimeMillis())) {
            return;
        }

        // The stage may run with other matrices, so the captured ones are installed; the finally
        // block undoes them even if drawing throws, then rebinds the main render target for
        // writing.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(render.projection(), VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().set(render.modelView());
        RenderSystem.applyModelViewMatrix();

        try {
            RenderSystem.enableDepthTest();
            renderImmediate(render.currentMuzzlePose(), render.settings(), render.flameAlpha(), render.smokeAlpha(), render.packedLight());
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    private static void renderImmediate(Matrix4f currentMuzzlePose, GunDefinition.MuzzleEffectSettings currentSettings, float flameAlpha, float smokeAlpha, int packedLight) {
        long now = System.currentTimeMillis();
        // Pruning here means an expired shot is dropped before it can be drawn or fed to smoke.
        TASKS.removeIf(task -> !task.alive(now));

        if (TASKS.isEmpty() && !SMOKE.alive(now)) {
            return;
        }

        MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(FIRST_PERSON_BUFFER);
        // Oldest first, so smoke shots are recorded in firing order.
        Iterator<FlashTask> chronological = TASKS.descendingIterator();
        while (chronological.hasNext()) {
            FlashTask task = chronological.next();
            // Tasks live across several frames, so this flag ensures each shot reaches the smoke
            // state only once.
            if (!task.smokeRecorded) {
                GunDefinition.MuzzleEffectSettings taskSettings = task.settings == null ? currentSettings : task.settings;
                Matrix4f smokePose = task.muzzlePose == null ? currentMuzzlePose : task.muzzlePose;
                SMOKE.recordShot(task.startTime, smokePose, taskSettings);
                task.smokeRecorded = true;
            }
        }
        for (FlashTask task : TASKS) {
            // The budget is asked per flash; a denied flash is skipped this frame but stays queued
            // for later frames.
            if (!FxBudget.allow(FxBudget.Kind.MUZZLE, FxBudget.Priority.LOCAL_FIRST_PERSON, 0.0D, true)) {
                continue;
            }

            Matrix4f taskPose = task.muzzlePose == null ? currentMuzzlePose : task.muzzlePose;
            // A shot pushed without a pose, rendered with no current pose either, cannot be placed
            // and is skipped.
            if (taskPose == null) {
                continue;
            }

            TASK_POSE.last().pose().set(taskPose);
            GunDefinition.MuzzleEffectSettings taskSettings = task.settings == null ? currentSettings : task.settings;
            // With stateful smoke the flash renderer gets zero smoke alpha, leaving smoke to SMOKE
            // so it is not drawn twice.
            float legacySmokeAlpha = taskSettings != null && taskSettings.visual().hasStatefulSmoke() ? 0.0F : smokeAlpha;
            MuzzleFlashRenderer.COMMON.render(TASK_POSE.last(), bufferSource, task.startTime, true, taskSettings, flameAlpha, legacySmokeAlpha);
        }
        if (SMOKE.alive(now) && FxBudget.allow(FxBudget.Kind.SMOKE, FxBudget.Priority.LOCAL_FIRST_PERSON, 0.0D, true)) {
            SMOKE.render(bufferSource, now, smokeAlpha, packedLight);
        }
        // Flushes every flash and the smoke drawn into the dedicated buffer in one batch.
        bufferSource.endBatch();
    }

    /**
     * deferredScheduled is left as is; an already queued task still runs, finds no snapshot and
     * returns.
     */
    public static void clear() {
        TASKS.clear();
        SMOKE.clear();
        deferredRender = null;
        MuzzleSmokeRenderer.INSTANCE.clear();
    }

    private static boolean hasWork(long now) {
        return !TASKS.isEmpty() || SMOKE.alive(now);
    }

    /**
     * One pushed shot: its start time, optional frozen pose and optional settings, plus whether it
     * has fed the smoke state.
     */
    private static final class FlashTask {
        private final long startTime;
        private final Matrix4f muzzlePose;
        private final GunDefinition.MuzzleEffectSettings settings;
        private boolean smokeRecorded;

        private FlashTask(long startTime, Matrix4f muzzlePose, GunDefinition.MuzzleEffectSettings settings) {
            this.startTime = startTime;
            this.muzzlePose = muzzlePose;
            this.settings = settings;
        }

        private boolean alive(long now) {
            // Null settings count as 0 ms, so the 220 ms floor applies; a shot started at 1000 is
            // alive at 1220 but not at 1221.
            long configured = settings == null ? 0L : settings.visual().maxFlameDurationMs();
            return now - startTime <= Math.max(MAX_LIFE_MS, configured);
        }
    }

    /**
     * Snapshot of render's arguments and the model-view and projection matrices taken at queue
     * time, replayed by renderDeferred.
     */
    private record DeferredRender(
            Matrix4f currentMuzzlePose,
            Matrix4f modelView,
            Matrix4f projection,
            GunDefinition.MuzzleEffectSettings settings,
            float flameAlpha,
            float smokeAlpha,
            int packedLight
    ) {
    }
}
