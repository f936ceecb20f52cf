package com.selrinia.gwo.client.render.delayed;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Runs the tasks queued on each {@link Stage} for every level render stage event; each task
 * checks the event stage itself when it only wants one of them.
 */
@OnlyIn(Dist.CLIENT)
public final class DelayedRenderTaskHandler
{
    private DelayedRenderTaskHandler()
    {
    }

    /**
     * Runs once per level render stage event, so each task runs several times a frame unless it
     * checks the event stage.
     */
    public static void onRenderLevel(RenderLevelStageEvent event)
    {
        // Stage order is declaration order, so HIGHEST tasks run before LOWEST ones.
        for (Stage stage : Stage.values()) stage.run(event);
    }
}
