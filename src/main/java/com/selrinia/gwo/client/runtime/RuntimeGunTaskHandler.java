/*
 * Runs one gun action task at a time on the client and decides whether each new task is started,
 * queued or rejected using an interrupt policy and then priority checks. An interrupted task is
 * either paused onto a bounded newest-first stack or cancelled, and the newest paused task resumes
 * when the slot frees. start admits a task, gives it a generation and owner token, then fires its
 * start animation events; tick advances the task's action graph, delayed animation dispatches and
 * timed callbacks, and completes it once its duration has elapsed. Transitions update a weapon
 * state snapshot, a bounded debug history and lifecycle snapshots sent to listeners, and animation
 * channels not owned by the active owner id are discarded and counted as repairs.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class RuntimeGunTaskHandler {
    /**
     * Paused tasks beyond this many are cancelled from the oldest end by trimSuspendedStack.
     */
    private static final int MAX_SUSPENDED_TASKS = 8;
    /**
     * History keeps only the newest sixteen entries; debugLines prints at most six of them.
     */
    private static final int MAX_HISTORY = 16;

    private final RuntimeAnimationEventBus events;
    private final RuntimeAnimationChannelHandler animations;
    /**
     * Owner counter used by nextOwner; it only increases and is raised to at least each new
     * generation.
     */
    private long ownerSequence;
    /**
     * Generation of the most recently admitted task; a positive requested sequence at or below it
     * is rejected as stale.
     */
    private long actionGeneration;
    /**
     * The single running task, or null when idle; every public query reads it.
     */
    private ActiveTask active;
    /**
     * Paused tasks, newest first: start pushes to the front and resumeNext pops from the front, so
     * the last task paused resumes first.
     */
    private final Deque<ActiveTask> suspended = new ArrayDeque<>();
    private final Deque<HistoryEntry> history = new ArrayDeque<>();
    /**
     * Returned by variables() while no task is active, so callers always get a non-null variable
     * set; cleared only by clear().
     */
    private final RuntimeTaskVariables idleVariables = new RuntimeTaskVariables();
    /**
     * Copy-on-write, so a listener may add or remove listeners while publishLifecycle iterates
     * without a ConcurrentModificationException.
     */
    private final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * Last published lifecycle snapshot; unforced publications that match it closely enough are
     * dropped.
     */
    private LifecycleSnapshot lastLifecycleSnapshot;
    private WeaponStateSnapshot stateSnapshot = WeaponStateSnapshot.idle(0L);
    /**
     * Running total of foreign-owned channels discarded by enforceAnimationOwnership.
     */
    private int invariantRepairCount;

    /**
     * Without an animation handler, every channel suspend, resume, discard and ownership step
     * below is skipped.
     */
    public RuntimeGunTaskHandler(RuntimeAnimationEventBus events) {
        this(events, null);
    }

    public RuntimeGunTaskHandler(RuntimeAnimationEventBus events, RuntimeAnimationChannelHandler animations) {
        this.events = events;
        this.animations = animations;
    }

    public StartResult start(Task task) {
        return start(task, 0L);
    }

    public StartResult start(Task task, long requestedSequence) {
        return start(task, requestedSequence, null);
    }

    public StartResult start(Task task, long requestedSequence, Runnable onAdmitted) {
        if (task == null) return StartResult.REJECTED;
        ActionCatalog.require(task.id()); // Unknown task IDs fail immediately.
        // A positive sequence must exceed the last admitted generation: with actionGeneration 7, a
        // request for 5 or 7 is rejected while 8 goes on; zero means no sequence was requested.
        if (requestedSequence > 0L && requestedSequence <= actionGeneration) {
            history("reject", task, "stale_sequence_" + requestedSequence);
            return StartResult.REJECTED;
        }
        // With no active task the default resolution is used; otherwise the policy sees the active
        // task, its variables, the incoming task and the active task's progress from 0 to 1.
        var directive = active == null ? AnimationInterruptPolicy.Resolution.DEFAULT
                : AnimationInterruptPolicy.resolve(active.task(), active.variables(), task, progress(active.task()));
        if (active != null && directive.decision() == AnimationInterruptPolicy.Decision.REJECT) {
            history("reject", task, "policy_blocked_by_" + active.task().id());
            return StartResult.REJECTED;
        }
        // QUEUED only records a buffer entry in history; the handler keeps no copy of the incoming
        // task, so nothing here starts it later.
        if (active != null && directive.decision() == AnimationInterruptPolicy.Decision.QUEUE) {
            history("buffer", task, "policy_blocked_by_" + active.task().id());
            return StartResult.QUEUED;
        }
        // INTERRUPT and PAUSE_RESUME skip the priority checks below; every other decision must
        // still pass them.
        boolean policyInterrupt = directive.decision() == AnimationInterruptPolicy.Decision.INTERRUPT
                || directive.decision() == AnimationInterruptPolicy.Decision.PAUSE_RESUME;
        // With the default Task methods both checks compare priority: an incoming priority 3
        // against an active priority 5 is blocked, while equal priorities pass.
        if (active != null && !policyInterrupt
                && (!task.canInterrupt(active.task()) || !active.task().canBeInterruptedBy(task))) {
            if (task.queueWhenBlocked()) {
                history("buffer", task, "blocked_by_" + active.task().id());
                return StartResult.QUEUED;
            }
            history("reject", task, "blocked_by_" + active.task().id());
            return StartResult.REJECTED;
        }
        if (active != null) {
            // The active task is paused for PAUSE_RESUME, or for DEFAULT when it asks to resume;
            // any other admitted decision cancels it.
            if (directive.decision() == AnimationInterruptPolicy.Decision.PAUSE_RESUME
                    || (directive.decision() == AnimationInterruptPolicy.Decision.DEFAULT
                    && active.task().resumeAfterInterrupt())) {
                active.task().onPause(active.variables());
                publishLifecycle(active, LifecycleStatus.PAUSED, true);
                history("pause", active.task(), "by_" + task.id());
                // The task's channels are set aside under its owner id so resumeNext can restore
                // them, or cancellation can discard them.
                RuntimeAnimationChannelHandler.SuspendedChannels paused =
                        animations == null ? null : animations.suspendOwner(active.ownerId());
                // The entry is rebuilt with the pause time so resumeNext can shift the task's
                // timeline by how long it waited.
                active = new ActiveTask(active.task(), active.variables(), System.currentTimeMillis(),
                        active.owner(), paused);
                suspended.addFirst(active);
                trimSuspendedStack();
            } else {
                // Cancelled with resume off so no paused task takes the slot that the new task is
                // about to fill.
                cancelActive("by_" + task.id(), false);
            }
        }
        // A positive requested sequence goes through ActionSequenceClock.observe, otherwise
        // ActionSequenceClock.next supplies the value; either becomes the new task's generation.
        long generation = requestedSequence > 0L
                ? ActionSequenceClock.observe(requestedSequence)
                : ActionSequenceClock.next();
        actionGeneration = generation;
        // started() gives the admitted copy of the task, which runs with fresh variables, no pause
        // time, a new owner token and no suspended channels.
        active = new ActiveTask(task.started(), new RuntimeTaskVariables(), 0L, nextOwner(task, generation), null);
        // The admission callback runs once the task holds the slot but before onStart, graph state
        // or any events.
        if (onAdmitted != null) onAdmitted.run();
        active.task().onStart(active.variables());
        long nowMs = System.currentTimeMillis();
        // Marker is off here, so the first graph state never publishes a MARKER.
        updateActionGraph(active, nowMs, false);
        // Only start events get the policy's transition time as blend; delayed dispatches are
        // fired at zero blend.
        dispatchStartEvents(active.task(), directive.transitionSeconds(), active.owner());
        dispatchTimedAnimationEvents(active, nowMs);
        dispatchTimedCallbacks(active, nowMs);
        // The history reason is "direct" for a DEFAULT decision, otherwise "policy_" plus the
        // lower-case decision name, a colon and the policy's reason.
        history("start", active == null ? null : active.task(), directive.decision() == AnimationInterruptPolicy.Decision.DEFAULT
                ? "direct" : "policy_" + directive.decision().name().toLowerCase(java.util.Locale.ROOT)
                + ":" + directive.reason());
        publishLifecycle(active, LifecycleStatus.STARTED, true);
        enforceAnimationOwnership();
        return StartResult.STARTED;
    }

    /**
     * Does nothing when idle; otherwise it runs the task's own tick, then graph state with marker
     * detection, delayed dispatches and callbacks, publishes an unforced UPDATED, and completes
     * the task once isCompleted reports its duration elapsed.
     */
    public void tick() {
        if (active == null) return;
        long nowMs = System.currentTimeMillis();
        active.task().onTick(nowMs, active.variables());
        updateActionGraph(active, nowMs, true);
        dispatchTimedAnimationEvents(active, nowMs);
        dispatchTimedCallbacks(active, nowMs);
        publishLifecycle(active, LifecycleStatus.UPDATED, false);
        // Active is checked again because callbacks and listeners run above may already have ended
        // the task.
        if (active != null && active.task().isCompleted(nowMs)) {
            publishLifecycle(active, LifecycleStatus.COMPLETED, true);
            active.task().onComplete(active.variables());
            history("complete", active.task(), "duration");
            // Completion releases the task's live animations immediately.
            discardLiveAnimations(active);
            active.variables().clear();
            active = null;
            // The idle snapshot keeps aim, sprint and the other continuous values while clearing
            // the action fields.
            stateSnapshot = idleSnapshot();
            resumeNext();
        }
        enforceAnimationOwnership();
    }

    public boolean hasTask() { return active != null; }
    public boolean hasActiveTask(String id) { return active != null && Objects.equals(active.task().id(), id); }
    /**
     * Unknown task ids give no catalog entry, so the answer is false rather than an exception.
     */
    public boolean hasActiveFamily(ActionCatalog.Family family) {
        if (active == null || family == null) return false;
        ActionCatalog action = ActionCatalog.find(active.task().id());
        return action != null && action.family() == family;
    }

    /**
     * Asks the interrupt policy about an external action by wrapping it in a probe task. ALLOW
     * allows it; REJECT, QUEUE and PAUSE_RESUME refuse it with nothing interrupted; INTERRUPT
     * allows it and, only when cancelActive is set, cancels the active task, resumes a paused one
     * and reports the cancelled id; DEFAULT allows everything except "sprint" while the active
     * task blocks sprinting.
     */
    public ExternalActionResult arbitrateExternalAction(String family, ItemStack stack, boolean cancelActive) {
        // With no family or no active task there is nothing to arbitrate, so the action is
        // allowed.
        if (family == null || family.isBlank() || active == null) return ExternalActionResult.ALLOWED;
        Task incoming = new ExternalActionTask(family, stack);
        var resolution = AnimationInterruptPolicy.resolve(active.task(), active.variables(), incoming, progress(active.task()));
        return switch (resolution.decision()) {
            case ALLOW -> ExternalActionResult.ALLOWED;
            case REJECT, QUEUE, PAUSE_RESUME -> new ExternalActionResult(false, false, "");
            case INTERRUPT -> {
                if (!cancelActive) yield ExternalActionResult.ALLOWED;
                String interrupted = active.task().id();
                cancelActive("external_" + family, true);
                yield new ExternalActionResult(true, true, interrupted);
            }
            case DEFAULT -> new ExternalActionResult(!("sprint".equals(family) && active.task().blockSprinting()),
                    false, "");
        };
    }

    /**
     * Fraction of the active task's duration elapsed: started 400 ms ago with a 1000 ms duration
     * gives 0.4; a non-positive duration reports 1 and idle reports 0.
     */
    public float actionProgressNow() {
        if (active == null) return 0.0f;
        Task task = active.task();
        if (task.durationMs() <= 0L) return 1.0f;
        return Math.clamp((float) (System.currentTimeMillis() - task.startedMs()) / task.durationMs(), 0.0f, 1.0f);
    }

    /**
     * Cancels paused and active tasks whose task matches; a cancelled active task is followed by
     * resuming the newest paused one.
     */
    public boolean cancelIf(Predicate<Task> predicate) {
        return predicate != null && cancelMatching(entry -> predicate.test(entry.task()), "predicate", true);
    }

    /**
     * Matches by owner id, which is unique per admission, so only one task instance is targeted.
     */
    public boolean cancelInstance(String instanceId) {
        return instanceId != null && cancelMatching(entry -> instanceId.equals(entry.ownerId()),
                "instance", true);
    }

    /**
     * Cancels tasks whose owner generation and action id both match; for bound tasks the identity
     * must also match unless identityId is null or blank. A non-positive generation matches
     * nothing, and no paused task is resumed afterwards.
     */
    public boolean cancelRejectedAction(String actionId, String identityId, long generation) {
        if (generation <= 0L) return false;
        String expectedAction = actionId == null ? "" : actionId;
        return cancelMatching(entry -> entry.generation() == generation
                && expectedAction.equals(entry.task().id())
                && (!(entry.task() instanceof RuntimeGunTasks.BoundGunTask bound)
                || identityId == null || identityId.isBlank()
                || identityId.equals(bound.boundIdentityId())), "server_rejected", false);
    }

    /**
     * Paused matches are cancelled first, each publishing CANCELED, running onCancel, dropping its
     * set-aside channels, logging and clearing variables; the active task then goes through
     * cancelActive. Returns true if any entry matched.
     */
    private boolean cancelMatching(Predicate<ActiveTask> predicate, String reason, boolean resumeNext) {
        boolean canceled = false;
        var iterator = suspended.iterator();
        while (iterator.hasNext()) {
            ActiveTask entry = iterator.next();
            if (!predicate.test(entry)) continue;
            iterator.remove();
            publishLifecycle(entry, LifecycleStatus.CANCELED, true);
            entry.task().onCancel(entry.variables());
            if (animations != null) animations.discard(entry.suspendedChannels());
            history("cancel", entry.task(), reason);
            entry.variables().clear();
            canceled = true;
        }
        if (active != null && predicate.test(active)) {
            cancelActive(reason, resumeNext);
            canceled = true;
        }
        return canceled;
    }

    /**
     * A null or blank owner is always accepted; a named owner must be the active task's owner id,
     * so while idle every named owner is refused.
     */
    public boolean acceptsAnimationOwner(String owner) {
        return owner == null || owner.isBlank()
                || (active != null && owner.equals(active.ownerId()));
    }

    /** Lists animation channels owned by a task other than the active one, without repairing them. */
    public List<String> consistencyViolations() {
        if (animations == null) return List.of();
        // While idle the expected owner id is the empty string.
        String expected = active == null ? "" : active.ownerId();
        return animations.foreignOwnedChannels(expected).stream()
                .map(channel -> "animation channel '" + channel + "' is owned by a non-active task")
                .toList();
    }

    public int invariantRepairCount() { return invariantRepairCount; }
    public boolean blockShoot() { return active != null && active.task().blockShoot(); }
    public boolean allowSprinting() { return active == null || !active.task().blockSprinting(); }
    public RuntimeTaskVariables variables() { return active == null ? idleVariables : active.variables(); }


    /** Human-readable task state for debugging. */
    public List<String> debugLines() {
        List<String> lines = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        if (active == null) {
            lines.add("task: none");
        } else {
            Task task = active.task();
            // Elapsed is floored at zero in case startedMs lies ahead of now, such as a task
            // shifted forward on resume.
            long elapsed = Math.max(0L, now - task.startedMs());
            float progress = task.durationMs() <= 0L ? 1.0f
                    : Math.clamp((float) elapsed / task.durationMs(), 0.0f, 1.0f);
            // Falls back to the task id when the graph has not yet written a state.
            String state = active.variables().getString("action_state", task.id());
            lines.add(String.format(java.util.Locale.ROOT,
                    "task: %s state=%s %.0f%% %d/%d ms",
                    task.id(), state, progress * 100.0f, elapsed, task.durationMs()));
            lines.add(taskLine("task.active", active, now));
        }
        if (!suspended.isEmpty()) {
            lines.add("task.suspended: " + suspended.stream().map(entry -> entry.task().id()).toList());
            int index = 0;
            for (ActiveTask entry : suspended) lines.add(taskLine("task.suspended[" + index++ + "]", entry, now));
        }
        if (!history.isEmpty()) {
            int index = 0;
            for (HistoryEntry entry : history) {
                lines.add(String.format(java.util.Locale.ROOT,
                        "task.history[%d]: %s %s reason=%s age=%dms",
                        index++, entry.event(), entry.taskId(), entry.reason(),
                        Math.max(0L, now - entry.timeMs())));
                // History is newest first, so this stops after the six most recent entries.
                if (index >= 6) break;
            }
        }
        List<String> violations = consistencyViolations();
        if (!violations.isEmpty()) {
            lines.addAll(violations.stream().map(value -> "task.invariant: " + value).toList());
        }
        if (invariantRepairCount > 0) lines.add("task.invariant_repairs: " + invariantRepairCount);
        // Uses variables(), so while idle the idle variables are summarised instead.
        addActionSummary(lines, variables());
        lines.addAll(variables().debugLines());
        return lines;
    }

    /**
     * Progress is shown in thousandths: 250 ms into a 1000 ms task prints 250/1000, and a
     * non-positive duration prints 1000/1000.
     */
    private static String taskLine(String prefix, ActiveTask activeTask, long now) {
        Task task = activeTask.task();
        long elapsed = Math.max(0L, now - task.startedMs());
        float progress = task.durationMs() <= 0L ? 1.0f
                : Math.clamp((float) elapsed / task.durationMs(), 0.0f, 1.0f);
        return String.format(java.util.Locale.ROOT,
                "%s: %s group=%s priority=%d progress=%d/1000 blockShoot=%s blockSprint=%s resume=%s",
                prefix, task.id(), task.interruptGroup(), task.priority(), Math.round(progress * 1000.0f),
                task.blockShoot(), task.blockSprinting(), task.resumeAfterInterrupt());
    }

    private static void addActionSummary(List<String> lines, RuntimeTaskVariables variables) {
        String id = variables.getString("action_id", "");
        // Nothing is printed until updateActionGraph has written an action id.
        if (id.isBlank()) return;
        String state = variables.getString("action_state", id);
        String phase = variables.getString("action_phase", "action");
        int progress = variables.getInt("action_progress", 0);
        // Progress is clamped to 0..1000 for display.
        lines.add(String.format(java.util.Locale.ROOT, "action: %s %s phase=%s %d/1000",
                id, state, phase, Math.clamp(progress, 0, 1000)));
    }

    /**
     * Cancels the active task without resuming, then cancels every paused task in stack order
     * before emptying the stack, so each gets its CANCELED publication and onCancel.
     */
    public void clear() {
        if (active != null) cancelActive("clear", false);
        for (ActiveTask entry : suspended) {
            publishLifecycle(entry, LifecycleStatus.CANCELED, true);
            entry.task().onCancel(entry.variables());
            if (animations != null) animations.discard(entry.suspendedChannels());
            history("cancel", entry.task(), "clear_suspended");
            entry.variables().clear();
        }
        suspended.clear();
        active = null;
        stateSnapshot = WeaponStateSnapshot.idle(actionGeneration);
        idleVariables.clear();
        enforceAnimationOwnership();
    }

    /**
     * Pops the newest paused task into the empty slot; the loop repeats only if a callback run
     * during the resume leaves the slot empty again.
     */
    private void resumeNext() {
        while (active == null && !suspended.isEmpty()) {
            ActiveTask next = suspended.removeFirst();
            // Shift the task's timeline by the time it spent paused.
            long pausedMs = next.pausedAtMs() <= 0L ? 0L
                    : Math.max(0L, System.currentTimeMillis() - next.pausedAtMs());
            active = new ActiveTask(next.task().shiftedBy(pausedMs), next.variables(),
                    0L, next.owner(), null);
            // When the set-aside channels are restored, start events are not fired again even if
            // the task asks for them.
            boolean resumedOwnership = animations != null && animations.resume(next.suspendedChannels());
            active.task().onResume(active.variables());
            updateActionGraph(active, System.currentTimeMillis(), false);
            history("resume", active.task(), "suspended");
            if (active.task().dispatchStartEventsOnResume() && !resumedOwnership) {
                dispatchStartEvents(active.task(), 0.0f, active.owner());
            }
            publishLifecycle(active, LifecycleStatus.RESUMED, true);
        }
    }

    /**
     * removeLast drops the oldest paused task: the ninth pause cancels the entry paused longest
     * ago.
     */
    private void trimSuspendedStack() {
        while (suspended.size() > MAX_SUSPENDED_TASKS) {
            ActiveTask dropped = suspended.removeLast();
            publishLifecycle(dropped, LifecycleStatus.CANCELED, true);
            dropped.task().onCancel(dropped.variables());
            if (animations != null) animations.discard(dropped.suspendedChannels());
            history("cancel", dropped.task(), "suspended_overflow");
            dropped.variables().clear();
        }
    }

    /**
     * Null tasks and non-positive durations count as finished, so the policy sees 1.0 for them.
     */
    private static float progress(Task task) {
        if (task == null || task.durationMs() <= 0L) return 1.0f;
        return Math.clamp((float) (System.currentTimeMillis() - task.startedMs())
                / task.durationMs(), 0.0f, 1.0f);
    }

    /**
     * CANCELED is published before onCancel and before variables are cleared, so listeners still
     * see the task's last state, phase and progress.
     */
    private void cancelActive(String reason, boolean resume) {
        if (active == null) return;
        ActiveTask canceled = active;
        publishLifecycle(canceled, LifecycleStatus.CANCELED, true);
        canceled.task().onCancel(canceled.variables());
        history("cancel", canceled.task(), reason);
        discardLiveAnimations(canceled);
        canceled.variables().clear();
        active = null;
        stateSnapshot = idleSnapshot();
        // Resuming is optional so start can cancel without letting a paused task take the slot it
        // is about to fill.
        if (resume) resumeNext();
        enforceAnimationOwnership();
    }

    private void discardLiveAnimations(ActiveTask canceled) {
        if (animations == null || canceled == null) return;
        animations.discardOwner(canceled.ownerId());
    }

    /** Discards animation channels not owned by the active task and counts the repairs. */
    public void enforceAnimationOwnership() {
        // Idle expects the empty owner id; each discarded channel adds one to the repair count.
        if (animations == null) return;
        String expected = active == null ? "" : active.ownerId();
        int discarded = animations.discardForeignOwners(expected);
        invariantRepairCount += discarded;
    }

    private void history(String event, Task task, String reason) {
        // Entries without a task are ignored; new entries go to the front and the oldest are
        // dropped past sixteen.
        if (task == null) return;
        history.addFirst(new HistoryEntry(System.currentTimeMillis(), event, task.id(),
                task.interruptGroup(), reason == null ? "" : reason));
        while (history.size() > MAX_HISTORY) history.removeLast();
    }

    /**
     * Lets callers fire due callbacks between ticks; the per-index fired flags keep each from
     * running twice.
     */
    public void pollTimedCallbacks() {
        if (active != null) dispatchTimedCallbacks(active, System.currentTimeMillis());
    }

    public void addLifecycleListener(LifecycleListener listener) {
        // Duplicate registrations are ignored, so a listener is notified once per publication.
        if (listener != null && !lifecycleListeners.contains(listener)) lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public LifecycleSnapshot lifecycleSnapshot() { return lastLifecycleSnapshot; }

    public WeaponStateSnapshot stateSnapshot() { return stateSnapshot; }

    public long generation() { return actionGeneration; }

    public String activeOwnerId() { return active == null ? "" : active.ownerId(); }

    /** Updates continuous (non-finite) action state such as aim or sprint; finite actions are ignored. */
    public void updateContinuousAction(ActionCatalog action, boolean active, int progress) {
        if (action == null || action.finite()) return;
        boolean aiming = action == ActionCatalog.AIM ? active : stateSnapshot.aiming();
        boolean sprinting = action == ActionCatalog.SPRINT ? active : stateSnapshot.sprinting();
        int aimProgress = action == ActionCatalog.AIM ? progress : stateSnapshot.aimProgress();
        int sprintProgress = action == ActionCatalog.SPRINT ? progress : stateSnapshot.sprintProgress();
        int altModeProgress = action == ActionCatalog.WEAPON_ALT_MODE ? progress : stateSnapshot.altModeProgress();
        int poseProgress = action == ActionCatalog.POSE ? progress : stateSnapshot.poseProgress();
        int chargeProgress = action == ActionCatalog.CHARGE ? progress : stateSnapshot.chargeProgress();
        stateSnapshot = new WeaponStateSnapshot(stateSnapshot.action(), stateSnapshot.state(),
                stateSnapshot.phase(), stateSnapshot.variant(), stateSnapshot.progress(),
                stateSnapshot.generation(), stateSnapshot.hand(), aiming, sprinting,
                aimProgress, sprintProgress, altModeProgress, poseProgress, chargeProgress);
    }

    private void publishLifecycle(ActiveTask value, LifecycleStatus status, boolean force) {
        // With no listeners nothing is built and the last snapshot is left unchanged.
        if (value == null || lifecycleListeners.isEmpty()) return;
        var variables = value.variables();
        Task task = value.task();
        String state = variables.getString("action_state", task.id());
        String phase = variables.getString("action_phase", RuntimeActionPhase.ACTION.id());
        // COMPLETED always reports 1000; otherwise the graph's stored progress is used, falling
        // back to elapsed time in thousandths.
        int variableProgress = status == LifecycleStatus.COMPLETED ? 1000
                : variables.getInt("action_progress", Math.round(progress(task) * 1000f));
        String identityId = task instanceof RuntimeGunTasks.BoundGunTask bound
                ? bound.boundIdentityId() : identity(task);
        LifecycleSnapshot snapshot = new LifecycleSnapshot(value.ownerId(), identityId, task.id(),
                state, phase, variableProgress, value.generation(), status);
        // Unforced updates are dropped when owner, state, phase and status match and progress
        // stays in the same 25-wide bucket: 510 and 520 share bucket 20, while 525 starts bucket
        // 21 and is published.
        if (!force && lastLifecycleSnapshot != null && snapshot.samePublishedState(lastLifecycleSnapshot)) return;
        lastLifecycleSnapshot = snapshot;
        for (LifecycleListener listener : lifecycleListeners) listener.onLifecycle(snapshot);
    }

    /**
     * Uses the stack of the first start event; tasks without start events or with an empty stack
     * give the empty string.
     */
    private static String identity(Task task) {
        if (task instanceof AnimationDispatchTask animationTask
                && !animationTask.startEvents().isEmpty()) {
            var stack = animationTask.startEvents().get(0).stack();
            return stack == null || stack.isEmpty() ? "" : com.selrinia.gwo.item.GunData.identityId(stack);
        }
        return "";
    }

    /**
     * Looks up the graph node for elapsed time, writes action id, state, phase and progress into
     * the task variables, and rebuilds the weapon snapshot while keeping the continuous fields.
     * Progress is in thousandths: 300 ms of 1200 ms gives 250. A MARKER is published only on ticks
     * where a previously set state changes.
     */
    private void updateActionGraph(ActiveTask activeTask, long nowMs, boolean marker) {
        if (activeTask == null) return;
        Task task = activeTask.task();
        var graph = task.actionGraph();
        long elapsed = Math.max(0L, nowMs - task.startedMs());
        var node = graph.nodeAt(elapsed);
        var variables = activeTask.variables();
        String previousState = variables.getString("action_state", "");
        variables.setString("action_id", task.id());
        variables.setString("action_state", node.state());
        int progress = task.durationMs() <= 0L ? 1000
                : Math.round(Math.clamp((float) elapsed / task.durationMs(), 0.0f, 1.0f) * 1000.0f);
        RuntimeActionPhase phase = MeleeActionTiming
                .phase(task, progress, node.phase());
        variables.setString("action_phase", phase.id());
        variables.setInt("action_progress", progress);
        // Throws for ids the catalog does not know, as start does.
        ActionCatalog action = ActionCatalog.require(task.id());
        String variant = task.actionStateName();
        stateSnapshot = new WeaponStateSnapshot(action, node.state(), phase, variant, progress,
                activeTask.generation(), task.hand(), stateSnapshot.aiming(), stateSnapshot.sprinting(),
                stateSnapshot.aimProgress(), stateSnapshot.sprintProgress(),
                stateSnapshot.altModeProgress(), stateSnapshot.poseProgress(),
                stateSnapshot.chargeProgress());
        if (marker && !previousState.isBlank() && !previousState.equals(node.state())) {
            publishLifecycle(activeTask, LifecycleStatus.MARKER, true);
        }
    }

    /**
     * Task contract: by default tasks block shooting, interrupt by priority, never resume after
     * interruption and complete once their duration elapses.
     */
    public interface Task {
        String id();
        int priority();
        long startedMs();
        long durationMs();
        default boolean blockShoot() { return true; }

        /** Hand index of the task. */
        default int hand() { return 0; }

        default boolean blockSprinting() { return false; }
        default boolean resumeAfterInterrupt() { return false; }
        default String interruptGroup() { return id(); }
        default String actionStateName() { return id(); }

        /** Default graph: a single state for the whole task. */
        default RuntimeActionGraph actionGraph() {
            return RuntimeActionGraph.single(id(), actionStateName());
        }

        /** Callbacks are declared in the task definition; the handler fires them exactly once and only while active. */
        default List<TimedCallback> timedCallbacks() { return List.of(); }

        /**
         * Both checks pass for equal priorities, so a task can replace another of the same
         * priority.
         */
        default boolean canInterrupt(Task active) { return active == null || priority() >= active.priority(); }
        default boolean canBeInterruptedBy(Task incoming) { return incoming != null && incoming.priority() >= priority(); }
        default boolean dispatchStartEventsOnResume() { return false; }
        default boolean queueWhenBlocked() { return false; }

        /** Called only when admission succeeds. */
        default Task started() {
            return new BasicTask(id(), priority(), System.currentTimeMillis(),
                    durationMs(), blockShoot(), blockSprinting(), hand());
        }

        /** Default returns the task unchanged; tasks that resume after a pause override it. */
        default Task shiftedBy(long delta) { return this; }
        /**
         * The variable-free hooks are what the matching variable-taking defaults call, so either
         * form can be overridden.
         */
        default void onStart() {}
        default void onStart(RuntimeTaskVariables variables) { onStart(); }
        default void onTick(long nowMs) {}
        default void onTick(long nowMs, RuntimeTaskVariables variables) { onTick(nowMs); }
        default void onCancel() {}
        default void onCancel(RuntimeTaskVariables variables) { onCancel(); }
        default void onPause(RuntimeTaskVariables variables) {}
        default void onResume(RuntimeTaskVariables variables) {}
        default void onComplete() {}
        default void onComplete(RuntimeTaskVariables variables) { onComplete(); }
        /**
         * A non-positive duration never completes here, so such a task runs until it is cancelled
         * or replaced.
         */
        default boolean isCompleted(long nowMs) {
            return durationMs() > 0L && nowMs - startedMs() >= durationMs();
        }
    }

    /**
     * Start events with time zero fire on admission; positive times fire once when the task's
     * elapsed time reaches them.
     */
    public interface AnimationDispatchTask extends Task {
        List<AnimationDispatch> startEvents();
    }

    /** Callback that fires once the task has run for timeMs. */
    public record TimedCallback(long timeMs, Runnable callback) {
        public TimedCallback {
            // Negative times become zero, which fires on the first dispatch after start.
            timeMs = Math.max(0, timeMs);
        }
    }

    public record AnimationDispatch(
            WeaponEvent eventType,
            String stateName,
            ItemStack stack,
            Map<String, String> params,
            long timeMs) {
        public AnimationDispatch(WeaponEvent eventType, String stateName, ItemStack stack,
                                 Map<String, String> params) {
            this(eventType, stateName, stack, params, 0L);
        }

        /**
         * Params and stack are copied, so later changes to the caller's map or stack do not reach
         * the dispatch; negative times become zero.
         */
        public AnimationDispatch {
            params = params == null ? Map.of() : Map.copyOf(params);
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
            timeMs = Math.max(0L, timeMs);
        }
    }

    public record BasicTask(
            String id,
            int priority,
            long startedMs,
            long durationMs,
            boolean blockShoot,
            boolean blockSprinting,
            int hand) implements Task {
        public BasicTask(String id, int priority, long startedMs, long durationMs,
                         boolean blockShoot, boolean blockSprinting) {
            this(id, priority, startedMs, durationMs, blockShoot, blockSprinting, 0);
        }

        public BasicTask {
            // Negative hand indices become zero.
            hand = Math.max(0, hand);
        }

        @Override
        public Task shiftedBy(long delta) {
            return new BasicTask(id, priority, startedMs + Math.max(0L, delta), durationMs,
                    blockShoot, blockSprinting, hand);
        }
    }

    public enum StartResult {
        STARTED,
        QUEUED,
        REJECTED;

        /**
         * QUEUED counts as accepted but not as started now.
         */
        public boolean accepted() { return this != REJECTED; }
        public boolean startedNow() { return this == STARTED; }
    }

    /** Probe task used to ask the interrupt policy about an external action. */
    private record ExternalActionTask(String id, ItemStack stack) implements AnimationDispatchTask {
        private ExternalActionTask {
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }

        @Override public int priority() { return 0; }
        @Override public long startedMs() { return System.currentTimeMillis(); }
        @Override public long durationMs() { return 1L; }
        @Override public boolean blockShoot() { return false; }
        @Override public boolean blockSprinting() { return false; }
        @Override public List<AnimationDispatch> startEvents() {
            return List.of(new AnimationDispatch(WeaponEvent.POSE, id, stack, Map.of()));
        }
    }

    /** Outcome of arbitrating an external action against the active task. */
    public record ExternalActionResult(boolean allowed, boolean interrupted, String interruptedTask) {
        /**
         * Shared result for allowed actions that interrupt nothing.
         */
        private static final ExternalActionResult ALLOWED = new ExternalActionResult(true, false, "");

        public ExternalActionResult {
            interruptedTask = interruptedTask == null ? "" : interruptedTask;
        }
    }

    /**
     * Pause time is zero for a running entry; set-aside channels are only held by paused entries,
     * and a missing owner gives an empty id and generation zero.
     */
    private record ActiveTask(Task task,
                              RuntimeTaskVariables variables,
                              long pausedAtMs,
                              ActionOwnerToken owner,
                              RuntimeAnimationChannelHandler.SuspendedChannels suspendedChannels) {
        String ownerId() { return owner == null ? "" : owner.id(); }
        long generation() { return owner == null ? 0L : owner.generation(); }
    }

    private record HistoryEntry(long timeMs, String event, String taskId, String group, String reason) {}

    public enum LifecycleStatus { STARTED, UPDATED, MARKER, PAUSED, RESUMED, COMPLETED, CANCELED }

    @FunctionalInterface
    public interface LifecycleListener { void onLifecycle(LifecycleSnapshot snapshot); }

    public record LifecycleSnapshot(String instanceId,
                                    String identityId,
                                    String actionId,
                                    String state,
                                    String phase,
                                    int progress,
                                    long generation,
                                    LifecycleStatus status) {
        /**
         * Nulls become empty strings, progress is clamped to 0..1000, generation is floored at
         * zero and a null status becomes UPDATED.
         */
        public LifecycleSnapshot {
            instanceId = instanceId == null ? "" : instanceId;
            identityId = identityId == null ? "" : identityId;
            actionId = actionId == null ? "" : actionId;
            state = state == null ? "" : state;
            phase = phase == null ? "" : phase;
            progress = Math.clamp(progress, 0, 1000);
            generation = Math.max(0L, generation);
            status = status == null ? LifecycleStatus.UPDATED : status;
        }

        /**
         * Identity, action id and generation are not compared, and progress only counts by its
         * 25-wide bucket.
         */
        private boolean samePublishedState(LifecycleSnapshot other) {
            return other != null && instanceId.equals(other.instanceId)
                    && state.equals(other.state) && phase.equals(other.phase)
                    && progress / 25 == other.progress / 25 && status == other.status;
        }
    }

    private void dispatchStartEvents(Task task, float blendSeconds, ActionOwnerToken owner) {
        if (!(task instanceof AnimationDispatchTask animationTask)) return;
        for (AnimationDispatch dispatch : animationTask.startEvents()) {
            // Entries without an event type or state name are skipped, as are delayed ones, which
            // dispatchTimedAnimationEvents handles.
            if (dispatch == null || dispatch.eventType() == null || dispatch.stateName() == null
                    || dispatch.stateName().isBlank()
                    || dispatch.timeMs() > 0L) continue;
            dispatchEvent(dispatch, blendSeconds, owner);
        }
    }

    private void dispatchTimedAnimationEvents(ActiveTask activeTask, long nowMs) {
        if (activeTask == null || !(activeTask.task() instanceof AnimationDispatchTask animationTask)) return;
        long elapsed = Math.max(0L, nowMs - activeTask.task().startedMs());
        List<AnimationDispatch> dispatches = animationTask.startEvents();
        for (int i = 0; i < dispatches.size(); i++) {
            AnimationDispatch dispatch = dispatches.get(i);
            // Fired flags live in the task variables keyed by list index, so a resumed task keeps
            // them and will not refire, while cleared variables forget them.
            if (dispatch == null || dispatch.timeMs() <= 0L || elapsed < dispatch.timeMs()) continue;
            String firedKey = "animation_dispatch_fired_" + i;
            if (activeTask.variables().getBoolean(firedKey, false)) continue;
            activeTask.variables().setBoolean(firedKey, true);
            dispatchEvent(dispatch, 0.0f, activeTask.owner());
        }
    }

    private void dispatchEvent(AnimationDispatch dispatch, float blendSeconds, ActionOwnerToken owner) {
        Map<String, String> params = dispatch.params();
        // Transition time is added only when positive, and the owner id only when named; the map
        // is copied again each time because dispatch params are immutable.
        if (blendSeconds > 0.0f) {
            var mutable = new java.util.HashMap<>(params);
            mutable.put("transition_seconds", Float.toString(blendSeconds));
            params = Map.copyOf(mutable);
        }
        if (owner != null && !owner.id().isBlank()) {
            var mutable = new java.util.HashMap<>(params);
            mutable.put("task_owner", owner.id());
            params = Map.copyOf(mutable);
        }
        Map<String, String> eventParams = params;
        // The bus dispatch runs inside the owner's context so handlers can tell which task sent
        // it.
        ActionOwnerContext.run(owner, () -> events.dispatch(dispatch.eventType(),
                new RuntimeAnimationEventBus.EventContext(dispatch.stateName(), eventParams, dispatch.stack())));
    }

    private static void dispatchTimedCallbacks(ActiveTask activeTask, long nowMs) {
        if (activeTask == null) return;
        List<TimedCallback> callbacks = activeTask.task().timedCallbacks();
        if (callbacks == null || callbacks.isEmpty()) return;
        // Elapsed time counts from task start, not from the first tick.
        long elapsed = Math.max(0L, nowMs - activeTask.task().startedMs());
        for (int i = 0; i < callbacks.size(); i++) {
            TimedCallback callback = callbacks.get(i);
            // A callback at 200 ms is skipped at elapsed 180, fires at 210, and is skipped on
            // later calls by its flag.
            if (callback == null || callback.callback() == null || elapsed < callback.timeMs()) continue;
            String firedKey = "timed_callback_fired_" + i;
            if (activeTask.variables().getBoolean(firedKey, false)) continue;
            activeTask.variables().setBoolean(firedKey, true);
            ActionOwnerContext.run(activeTask.owner(), callback.callback());
        }
    }

    /** The owner sequence never goes backwards and never falls below the task's generation. */
    private ActionOwnerToken nextOwner(Task task, long generation) {
        // With sequence 4 and generation 10 the owner becomes 10; with sequence 10 and generation
        // 10 it becomes 11.
        ownerSequence = Math.max(ownerSequence + 1L, generation);
        return ActionOwnerToken.create(task == null ? "pose" : task.id(), ownerSequence,
                task == null ? 0 : task.hand());
    }

    /**
     * Clears the action, state, variant and progress fields, keeps the current generation and
     * carries over every continuous value.
     */
    private WeaponStateSnapshot idleSnapshot() {
        return new WeaponStateSnapshot(null, "", RuntimeActionPhase.ACTION, "", 0,
                actionGeneration, 0, stateSnapshot.aiming(), stateSnapshot.sprinting(),
                stateSnapshot.aimProgress(), stateSnapshot.sprintProgress(),
                stateSnapshot.altModeProgress(), stateSnapshot.poseProgress(),
                stateSnapshot.chargeProgress());
    }
}
