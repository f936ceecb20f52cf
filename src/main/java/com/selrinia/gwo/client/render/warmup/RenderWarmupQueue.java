/*
 * Runs named warm-up jobs across calls to tick. Jobs are taken from three priority queues in
 * CRITICAL, NORMAL, LOW order, and a tick stops once the time the jobs report for themselves
 * reaches the given budget. enqueue reserves each name in scheduledNames, so the same name cannot
 * be queued again until that job completes, fails or is cancelled. cancelPrefix and promotePrefix
 * edit the queues by name prefix. Counters, the last job and up to eight failures feed debugLines
 * and the status getters, and clear resets all of it.
 */
package com.selrinia.gwo.client.render.warmup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class RenderWarmupQueue {
    /**
     * The constructor fills one deque per priority constant, so looking up any Priority here never
     * yields null.
     */
    private final Map<Priority, Queue<Task>> tasks = new EnumMap<>(Priority.class);
    /**
     * Holds the names currently queued or waiting to retry; a name is freed on completion, failure
     * or cancellation, after which it can be enqueued again.
     */
    private final Set<String> scheduledNames = new HashSet<>();
    private int total;
    private int completed;
    private int failed;
    private String lastTask = "";
    private long lastTaskNanos;
    private boolean started;
    private final List<String> failedTasks = new ArrayList<>();
    private final List<String> failedTaskDetails = new ArrayList<>();

    public RenderWarmupQueue() {
        for (Priority priority : Priority.values()) {
            tasks.put(priority, new ArrayDeque<>());
        }
    }

    public void enqueue(String name, WarmupTask task) {
        enqueue(Priority.NORMAL, name, task);
    }

    public void enqueue(Priority priority, String name, WarmupTask task) {
        if (task == null) {
            return;
        }
        // A null or blank name becomes "unnamed", so only one unnamed task can be queued at a
        // time.
        String resolvedName = name == null || name.isBlank() ? "unnamed" : name;
        // Set.add returns false for a name that is already reserved, so the duplicate is dropped
        // silently and is not counted in total.
        if (!scheduledNames.add(resolvedName)) {
            return;
        }
        Priority resolvedPriority = priority == null ? Priority.NORMAL : priority;
        tasks.get(resolvedPriority).add(new Task(resolvedName, task, resolvedPriority));
        total++;
    }

    public void cancelPrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) {
            return;
        }
        for (Queue<Task> queue : tasks.values()) {
            queue.removeIf(task -> {
                if (!task.name().startsWith(prefix)) {
                    return false;
                }
                scheduledNames.remove(task.name());
                return true;
            });
        }
    }

    public void promotePrefix(String prefix, Priority priority) {
        if (prefix == null || prefix.isBlank() || priority == null) {
            return;
        }
        Queue<Task> destination = tasks.get(priority);
        for (Map.Entry<Priority, Queue<Task>> entry : tasks.entrySet()) {
            // Only queues of lower priority than the target (larger ordinal) are searched, so
            // promoting to NORMAL moves matching LOW tasks but leaves matching CRITICAL ones where
            // they are.
            if (entry.getKey().ordinal() <= priority.ordinal() || entry.getValue().isEmpty()) {
                continue;
            }
            Iterator<Task> iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                if (!task.name().startsWith(prefix)) {
                    continue;
                }
                iterator.remove();
                // Moved tasks go to the tail of the destination in their original order, and their
                // names stay reserved because they are still queued.
                destination.add(new Task(task.name(), task.task(), priority));
            }
        }
    }

    public void clear() {
        tasks.values().forEach(Collection::clear);
        scheduledNames.clear();
        total = 0;
        completed = 0;
        failed = 0;
        lastTask = "";
        lastTaskNanos = 0L;
        started = false;
        failedTasks.clear();
        failedTaskDetails.clear();
    }

    /**
     * The budget is measured in the nanos each task reports, not in wall time, and it is checked
     * before each task, so the last task can overshoot: with a 2 ms budget and tasks reporting 1.5
     * ms each, two tasks run and spent ends at 3 ms.
     */
    public void tick(long budgetNanos) {
        if (budgetNanos <= 0L || pending() <= 0) {
            return;
        }
        started = true;
        long spent = 0L;
        while (pending() > 0 && spent < budgetNanos) {
            Task task = poll();
            if (task == null) {
                return;
            }
            try {
                TaskResult result = task.task().run();
                // Negative reported times are clamped to zero; a task reporting zero adds nothing
                // to spent, so the loop keeps going while work is pending.
                lastTaskNanos = result == null ? 0L : Math.max(0L, result.nanos());
                // A retry goes back to the tail of its own priority queue with its name still
                // reserved, and it ends this tick even if budget remains.
                if (result != null && result.retry()) {
                    tasks.get(task.priority()).add(task);
                    lastTask = task.name();
                    return;
                }
                scheduledNames.remove(task.name());
                completed++;
            } catch (Exception exception) {
                scheduledNames.remove(task.name());
                failed++;
                // Only the first eight failures since the last clear are kept for display, while
                // failed keeps counting past that.
                if (failedTasks.size() < 8) {
                    failedTasks.add(task.name());
                }
                if (failedTaskDetails.size() < 8) {
                    failedTaskDetails.add(task.name() + " -> " + exception.getClass().getSimpleName()
                            + ": " + (exception.getMessage() == null ? "" : exception.getMessage()));
                }
                lastTaskNanos = 0L;
            }
            spent += lastTaskNanos;
            lastTask = task.name();
        }
    }

    public List<String> debugLines() {
        // Reports idle only before the first tick that ran work and while nothing has been
        // enqueued since the last clear.
        if (!started && total == 0) {
            return List.of("warmup: idle");
        }
        List<String> lines = new ArrayList<>();
        lines.add(complete() ? "warmup: complete" : "warmup: running");
        lines.add("warmup.tasks: " + completed + "/" + total + " failed=" + failed + " pending=" + pending());
        lines.add("warmup.priority: critical=" + pending(Priority.CRITICAL)
                + " normal=" + pending(Priority.NORMAL)
                + " low=" + pending(Priority.LOW));
        if (!failedTasks.isEmpty()) {
            lines.add("warmup.failed: " + String.join(", ", failedTasks));
            lines.add("warmup.failed.detail: " + String.join("; ", failedTaskDetails));
        }
        if (!lastTask.isBlank()) {
            // Locale.ROOT keeps the decimal point fixed, so 1,500,000 ns prints as 1.500 ms.
            lines.add(String.format(Locale.ROOT, "warmup.last: %s %.3f ms", lastTask, lastTaskNanos / 1_000_000.0));
        }
        return lines;
    }

    public int total() {
        return total;
    }

    public int completed() {
        return completed;
    }

    public int failed() {
        return failed;
    }

    public int pending() {
        return tasks.get(Priority.CRITICAL).size()
                + tasks.get(Priority.NORMAL).size()
                + tasks.get(Priority.LOW).size();
    }

    public boolean pendingAny(Set<String> names) {
        if (names == null || names.isEmpty()) {
            return false;
        }
        // Scans every queued task across all priorities; a task waiting to retry matches too,
        // since it sits in a queue.
        return tasks.values().stream()
                .flatMap(Collection::stream)
                .anyMatch(task -> names.contains(task.name()));
    }

    public boolean complete() {
        // The total > 0 check keeps a queue that was never used from reading as complete.
        return total > 0 && pending() == 0;
    }

    private Task poll() {
        // values() follows declaration order, so CRITICAL drains before NORMAL and NORMAL before
        // LOW; within one priority, tasks run first in, first out.
        for (Priority priority : Priority.values()) {
            Queue<Task> queue = tasks.get(priority);
            if (!queue.isEmpty()) {
                return queue.poll();
            }
        }
        return null;
    }

    private int pending(Priority priority) {
        Queue<Task> queue = tasks.get(priority);
        return queue == null ? 0 : queue.size();
    }

    public enum Priority {
        CRITICAL,
        NORMAL,
        LOW
    }

    @FunctionalInterface
    public interface WarmupTask {
        TaskResult run() throws Exception;
    }

    public record TaskResult(long nanos, boolean retry) {
        public static TaskResult done(long nanos) {
            return new TaskResult(nanos, false);
        }

        public static TaskResult retry(long nanos) {
            return new TaskResult(nanos, true);
        }
    }

    private record Task(String name, WarmupTask task, Priority priority) {
    }
}
