/*
 * Wraps the delayed task queue with its own limit per effect kind, a list of shot requests still
 * waiting for their poses, and a memory of recent shot sources used to drop repeated shots.
 * Pending shots go in through requestPendingShot and leave through the drainPending methods; once
 * resolved they come back through enqueueResolvedShot as SHOT tasks, with stage and frame count
 * chosen by type. Accepting a new pending shot first drops queued muzzle and animation shell
 * tasks. clear resets tasks, pending list and source memory together.
 */
package com.selrinia.gwo.client.render.delayed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class FirstPersonFxTaskQueue
{
    private final DelayedFirstPersonFxTasks tasks;

    private final int maxShots;
    private final int maxMuzzle;
    private final int maxShells;
    /**
     * Insertion-ordered so trimShotEvents evicts the oldest key first.
     */
    private final Set<SourceEventKey> queuedShotEvents = new LinkedHashSet<>();
    private final Deque<PendingShotFxEvent> pendingShots = new ArrayDeque<>();

    public FirstPersonFxTaskQueue(int maxShots, int maxMuzzle, int maxShells)
    {
        this.maxShots = Math.max(1, maxShots);
        this.maxMuzzle = Math.max(1, maxMuzzle);
        this.maxShells = Math.max(1, maxShells);
        // The inner cap is the largest of the three limits, so the per-type checks here are the
        // ones that bind.
        this.tasks = new DelayedFirstPersonFxTasks(Math.max(this.maxShots, Math.max(this.maxMuzzle, this.maxShells)));
    }

    public boolean requestPendingShot(PendingShotFxEvent event)
    {
        if (event == null) return false;
        // Pending shots and queued SHOT tasks share one limit; a request rejected here leaves
        // nothing in the source memory.
        if (pendingShots.size() + tasks.count(DelayedFirstPersonFxTasks.Type.SHOT) >= maxShots) return false;
        final SourceEventKey source = new SourceEventKey(event.sourceGunId(), event.sourceFireEventId());
        // Only keys with a non-zero fire event id are remembered, so a zero id is never treated as
        // a repeat.
        if (source.deduplicated() && !queuedShotEvents.add(source)) return false;
        discardSupersededAnimationEffects();
        pendingShots.addLast(event);
        trimShotEvents();
        return true;
    }

    public List<PendingShotFxEvent> drainPending(List<PendingShotFxEvent> buffer)
    {
        final List<PendingShotFxEvent> drained = buffer == null ? new ArrayList<>() : buffer;
        drained.clear();
        while (!pendingShots.isEmpty()) drained.add(pendingShots.removeFirst());
        return drained;
    }

    public List<PendingShotFxEvent> drainPendingForGun(String sourceGunId, List<PendingShotFxEvent> buffer)
    {
        final List<PendingShotFxEvent> drained = buffer == null ? new ArrayList<>() : buffer;
        drained.clear();
        // A null gun id is compared as "", which matches pending events built with a null id
        // because their constructor turns it into "".
        final String safeSource = sourceGunId == null ? "" : sourceGunId;
        final int size = pendingShots.size();
        for (int i = 0; i < size; i++)
        {
            final PendingShotFxEvent pending = pendingShots.removeFirst();
            if (safeSource.equals(pending.sourceGunId())) drained.add(pending);
            else pendingShots.addLast(pending);
        }
        return drained;
    }

    public boolean enqueueResolvedShot(ShotFxEvent event)
    {
        if (event == null || tasks.count(DelayedFirstPersonFxTasks.Type.SHOT) >= maxShots) return false;
        return request(DelayedFirstPersonFxTasks.Type.SHOT, event.direction(), event, maxShots);
    }

    public boolean requestTracer(Vec3 direction)
    {
        return request(DelayedFirstPersonFxTasks.Type.TRACER, direction, maxShots);
    }

    public boolean requestMuzzle()
    {
        return request(DelayedFirstPersonFxTasks.Type.MUZZLE, null, maxMuzzle);
    }

    public boolean requestAnimationShell()
    {
        return request(DelayedFirstPersonFxTasks.Type.ANIMATION_SHELL, null, maxShells);
    }

    public int count(DelayedFirstPersonFxTasks.Type type)
    {
        return tasks.count(type);
    }

    public List<DelayedFirstPersonFxTasks.Task> drain(DelayedFirstPersonFxTasks.Type type, List<DelayedFirstPersonFxTasks.Task> buffer)
    {
        return tasks.drain(type, buffer);
    }

    public List<DelayedFirstPersonFxTasks.Task> drain(Stage stage, List<DelayedFirstPersonFxTasks.Task> buffer)
    {
        return tasks.drain(stage, buffer);
    }

    public void clear()
    {
        tasks.clear();
        pendingShots.clear();
        queuedShotEvents.clear();
    }

    private void discardSupersededAnimationEffects()
    {
        this.tasks.discard(DelayedFirstPersonFxTasks.Type.MUZZLE);
        this.tasks.discard(DelayedFirstPersonFxTasks.Type.ANIMATION_SHELL);
    }

    private boolean request(DelayedFirstPersonFxTasks.Type type, Vec3 direction, int maxTasks)
    {
        return request(type, direction, null, maxTasks);
    }

    private boolean request(DelayedFirstPersonFxTasks.Type type, Vec3 direction, ShotFxEvent event, int maxTasks)
    {
        if (tasks.count(type) >= maxTasks) return false;
        // The event's flash pose becomes the task pose; requests without an event get no pose.
        return tasks.enqueue(type, direction, event, stageFor(type), lifeFramesFor(type), event == null ? null : event.flashPose());
    }

    private static Stage stageFor(DelayedFirstPersonFxTasks.Type type)
    {
        // The switch has no default, so a new task type without a case here fails to compile.
        return switch (type)
        {
            case SHOT -> Stage.HIGHEST;
            case MUZZLE -> Stage.HIGH;
            case TRACER -> Stage.NORMAL;
            case SHELL, ANIMATION_SHELL -> Stage.LOW;
        };
    }

    private static int lifeFramesFor(DelayedFirstPersonFxTasks.Type type)
    {
        return switch (type)
        {
            case SHOT, TRACER, SHELL, ANIMATION_SHELL -> 1;
            // MUZZLE lives two frames, so two drains return it before it leaves the queue.
            case MUZZLE -> 2;
        };
    }

    private void trimShotEvents()
    {
        // Example: with maxShots 3, a fourth distinct key evicts the first, after which that
        // source can be accepted again.
        while (queuedShotEvents.size() > maxShots)
        {
            final SourceEventKey first = queuedShotEvents.iterator().next();
            queuedShotEvents.remove(first);
        }
    }

    private record SourceEventKey(String gunId, long fireEventId)
    {
        private boolean deduplicated()
        {
            return fireEventId != 0L;
        }
    }
}
