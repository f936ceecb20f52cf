/*
 * Keeps a FIFO queue of first-person effect tasks and caps how many tasks of one type may wait at
 * once. Callers enqueue tasks, then drain them by type or by stage. A drained task whose
 * lifeFrames is above one is put back with one frame fewer, so later drains return it again until
 * its frames run out. discard drops every task of a type without returning it.
 */
package com.selrinia.gwo.client.render.delayed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class DelayedFirstPersonFxTasks
{
    /**
     * Per-type limit, at least 1; it bounds enqueue calls but not the copies that drains put back.
     */
    private final int maxTasks;

    private final Deque<Task> tasks = new ArrayDeque<>();

    public DelayedFirstPersonFxTasks(int maxTasks)
    {
        this.maxTasks = Math.max(1, maxTasks);
    }

    public boolean enqueue(Type type)
    {
        return enqueue(type, null, null);
    }

    public boolean enqueue(Type type, Vec3 direction)
    {
        return enqueue(type, direction, null);
    }

    public boolean enqueue(Type type, Vec3 direction, ShotFxEvent event)
    {
        return enqueue(type, direction, event, Stage.NORMAL, 1, null);
    }

    public boolean enqueue(Type type, Vec3 direction, ShotFxEvent event, Stage stage, int lifeFrames, Matrix4f pose)
    {
        if (type == null) return false;
        // count scans the whole queue, so each enqueue takes time linear in the number of waiting
        // tasks.
        if (count(type) >= maxTasks) return false;
        final Task task = new Task(type, direction, event, stage, lifeFrames, pose);
        tasks.addLast(task);
        return true;
    }

    public int count(Type type)
    {
        int count = 0;
        for (Task task : tasks) if (task.type() == type) count++;
        return count;
    }

    public int discard(Type type)
    {
        if (type == null || tasks.isEmpty()) return 0;
        int discarded = 0;
        final int size = tasks.size();
        // The size is read before the loop, so each original task is taken from the front once and
        // the kept ones return in their old order.
        for (int i = 0; i < size; i++)
        {
            final Task task = tasks.removeFirst();
            if (task.type() == type) discarded++;
            else tasks.addLast(task);
        }
        return discarded;
    }

    public List<Task> drain(Type type)
    {
        return drain(type, new ArrayList<>());
    }

    public List<Task> drain(Type type, List<Task> drained)
    {
        if (drained == null) return drain(type);
        drained.clear();
        if (type == null || tasks.isEmpty()) return drained;
        final int size = tasks.size();
        for (int i = 0; i < size; i++)
        {
            final Task task = tasks.removeFirst();
            if (task.type() == type)
            {
                drained.add(task);
                // Re-queued copies land past the captured size, so this pass does not see them
                // again. Example: a task with lifeFrames 2 is returned now and re-queued with 1;
                // the next drain returns it and drops it.
                retainRemainingLifetime(task);
            }
            else tasks.addLast(task);
        }
        return drained;
    }

    public List<Task> drain(Stage stage, List<Task> drained)
    {
        if (drained == null) drained = new ArrayList<>();
        else drained.clear();
        if (stage == null || tasks.isEmpty()) return drained;
        final int size = tasks.size();
        for (int i = 0; i < size; i++)
        {
            final Task task = tasks.removeFirst();
            if (task.stage() == stage)
            {
                drained.add(task);
                retainRemainingLifetime(task);
            }
            else tasks.addLast(task);
        }
        return drained;
    }

    private void retainRemainingLifetime(Task task)
    {
        if (task.lifeFrames() > 1) tasks.addLast(task.nextFrame());
    }

    public void clear()
    {
        tasks.clear();
    }

    public enum Type
    {
        SHOT, TRACER, SHELL, ANIMATION_SHELL, MUZZLE
    }

    public record Task(Type type, Vec3 direction, ShotFxEvent event, Stage stage, int lifeFrames, Matrix4f pose)
    {
        public Task(Type type, Vec3 direction)
        {
            this(type, direction, null);
        }

        public Task(Type type, Vec3 direction, ShotFxEvent event)
        {
            this(type, direction, event, Stage.NORMAL, 1, null);
        }

        /**
         * Stage defaults to NORMAL, lifeFrames is raised to at least 1 and the pose is copied, so
         * later changes to the caller's matrix do not reach the task.
         */
        public Task
        {
            stage = stage == null ? Stage.NORMAL : stage;
            lifeFrames = Math.max(1, lifeFrames);
            pose = pose == null ? null : new Matrix4f(pose);
        }

        public Matrix4f pose()
        {
            // Returns a copy so callers cannot change the stored pose.
            return this.pose == null ? null : new Matrix4f(this.pose);
        }

        public String sourceGunId()
        {
            // Without an event the task reports an empty gun id and fire event id 0.
            return this.event == null ? "" : this.event.sourceGunId();
        }

        public long sourceFireEventId()
        {
            return this.event == null ? 0L : this.event.sourceFireEventId();
        }

        private Task nextFrame()
        {
            return new Task(type, direction, event, stage, lifeFrames - 1, pose);
        }
    }
}
