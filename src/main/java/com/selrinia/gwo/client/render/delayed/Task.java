/*
 * Wraps a render-stage callback with a count of frames it should still run; run invokes the
 * callback and counts down, and done reports when the count reaches zero.
 */
package com.selrinia.gwo.client.render.delayed;

import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@OnlyIn(Dist.CLIENT)
public final class Task
{
    private final Consumer<RenderLevelStageEvent> task;
    private int continueFrameCount;

    public Task(Consumer<RenderLevelStageEvent> task, int continueFrameCount)
    {
        this.task = task;
        this.continueFrameCount = Math.max(1, continueFrameCount);
    }

    public Task(Consumer<RenderLevelStageEvent> task)
    {
        this(task, 1);
    }

    /** Marks the task to run every frame; -1 is never counted down. */
    public Task forever()
    {
        this.continueFrameCount = -1;
        return this;
    }

    void run(RenderLevelStageEvent event)
    {
        this.task.accept(event);
        // Example: a count of 2 is done after two runs; forever's -1 skips the decrement, so done
        // never becomes true.
        if (this.continueFrameCount != -1) this.continueFrameCount--;
    }

    boolean done()
    {
        return this.continueFrameCount == 0;
    }
}
