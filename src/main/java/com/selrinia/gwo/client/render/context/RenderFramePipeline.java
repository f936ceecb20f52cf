/*
 * Drives one render frame through a Tasks implementation, calling its stages in sequence. Each
 * stage defaults to a no-op, so an implementation overrides only the stages it needs.
 */
package com.selrinia.gwo.client.render.context;

/**
 * Runs the frame tasks in a fixed order; endFrame always runs, even if an
 * earlier task throws.
 */
public final class RenderFramePipeline {
    private RenderFramePipeline() {}

    public interface Tasks {
        default void beginFrame() {}
        default void updateTasks() {}
        default void updateAnimation() {}
        default void updateRecoil() {}
        default void updateCamera() {}
        default void updateBoneStatus() {}
        default void updateVisibility() {}
        default void updateFxMarkers() {}
        default void collectRenderCommands() {}
        default void renderOpaque() {}
        default void renderTransparent() {}
        default void renderFx() {}
        default void endFrame() {}
    }

    public static void execute(Tasks tasks) {
        // A null task set does nothing at all, not even endFrame.
        if (tasks == null) return;
        try {
            tasks.beginFrame();
            tasks.updateTasks();
            tasks.updateAnimation();
            tasks.updateRecoil();
            tasks.updateCamera();
            tasks.updateBoneStatus();
            tasks.updateVisibility();
            tasks.updateFxMarkers();
            tasks.collectRenderCommands();
            tasks.renderOpaque();
            tasks.renderTransparent();
            tasks.renderFx();
        } finally {
            tasks.endFrame();
        }
    }
}
