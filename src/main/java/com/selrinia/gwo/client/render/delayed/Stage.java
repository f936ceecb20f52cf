package com.selrinia.gwo.client.render.delayed;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Ordered buckets of render-stage tasks; DelayedRenderTaskHandler runs them from HIGHEST to
 * LOWEST on every level render stage event.
 */
@OnlyIn(Dist.CLIENT)
public enum Stage
{
    HIGHEST, HIGH, NORMAL, LOW, LOWEST;

    /** Tasks handed in from any thread, waiting to join the active list. */
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    /** Tasks being run; only the render thread touches this list. */
    private final List<Task> active = new ArrayList<>();

    /**
     * Queues a task for this stage. It first runs on the next stage event, so a task added while
     * tasks are running waits for the following event instead of changing the running list.
     */
    public void addTask(Task task)
    {
        // A null task is ignored.
        if (task != null) this.incoming.add(task);
    }

    /** Runs every queued task once with the event and drops the finished ones. */
    void run(RenderLevelStageEvent event)
    {
        // The hand-off queue is drained first, so tasks added from other threads since the last
        // event take part in this run.
        Task next;
        while ((next = this.incoming.poll()) != null) this.active.add(next);
        if (this.active.isEmpty()) return;
        // Tasks keep the order they were added in.
        for (Task task : this.active) task.run(event);
        // Only finished tasks leave the list; a task whose done stays false runs again on every
        // later event.
        this.active.removeIf(Task::done);
    }
}
