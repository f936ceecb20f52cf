/*
 * Builds the client-side tasks a gun runs (fire, planned actions, reload, inspect, fire-mode
 * switches, hand actions, melee, per-round reload and rechamber) and publishes their live state
 * into a shared RuntimeTaskVariables store under the string keys declared below. The static
 * factories clamp durations, replace null lists and maps with empty ones, and return task values
 * whose startedMs is 0. started() returns a copy stamped with the current wall-clock time, and
 * shiftedBy() returns a copy whose start is moved later by a pause. The hooks onStart, onTick and
 * then onComplete or onCancel write and later remove the variables. ReloadTask alone also keeps
 * mutable progress flags: it walks a timed phase graph, runs phase rules, masks magazine ammo
 * after a delay and runs a send callback at most once.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.AnimationMachinePlanner;
import com.selrinia.gwo.client.animation.ReloadPhaseRuleExecutor;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.IAmmoSource;
import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class RuntimeGunTasks {
    /**
     * Written by ReloadTask.onStart as the plan's expected ammo; maskIfDue later copies it into
     * ACTIVE_MASK_MAG_AMMO once the mask delay has passed, so the active key is present only after
     * masking.
     */
    public static final String MASK_MAG_AMMO = "mask_mag_ammo";
    public static final String ACTIVE_MASK_MAG_AMMO = "active_mask_mag_ammo";
    /**
     * The reload_* keys are written only by ReloadTask.onStart and updatePhase, and are all
     * removed by clearReloadVariables on completion or cancel.
     */
    public static final String RELOAD_STATE = "reload_state";
    public static final String RELOAD_AMMO_BEFORE = "reload_ammo_before";
    public static final String RELOAD_CAPACITY = "reload_capacity";
    public static final String RELOAD_EXPECTED_AMMO = "reload_expected_ammo";
    public static final String RELOAD_IDENTITY = "reload_identity";
    public static final String RELOAD_PHASE = "reload_phase";
    /**
     * The action_* keys are written by every task's onStart and removed by clearActionVariables;
     * ACTION_PROGRESS holds progress in thousandths, from 0 to 1000.
     */
    public static final String ACTION_ID = "action_id";
    public static final String ACTION_STATE = "action_state";
    public static final String ACTION_PHASE = "action_phase";
    public static final String ACTION_PROGRESS = "action_progress";

    private RuntimeGunTasks() {
    }

    /**
     * Priority 0 fire task that blocks sprinting but not shooting; with no events its state name
     * falls back to "fire".
     */
    public static RuntimeGunTaskHandler.Task fire(long durationMs) {
        return task("fire", 0, durationMs, false, true);
    }

    /**
     * The task's state name becomes the state name of the first event built from stateName and
     * stack.
     */
    public static RuntimeGunTaskHandler.Task fire(long durationMs, String stateName, ItemStack stack) {
        return task("fire", 0, durationMs, false, true,
                RuntimeAnimationEvents.event(stateName, stack));
    }

    public static RuntimeGunTaskHandler.Task fire(long durationMs, String logicalState,
                                                  String animationState, float transitionSeconds, ItemStack stack) {
        return task("fire", 0, durationMs, false, true,
                RuntimeAnimationEvents.event(logicalState, animationState, stack, transitionSeconds));
    }

    /**
     * A null events list is treated as empty by task(), so the state name then falls back to
     * "fire".
     */
    public static RuntimeGunTaskHandler.Task fire(long durationMs, List<RuntimeGunTaskHandler.AnimationDispatch> events) {
        return task("fire", 0, durationMs, false, true, events);
    }

    /**
     * Same as the four-argument overload with no timed callbacks.
     */
    public static RuntimeGunTaskHandler.Task fire(long durationMs,
                                                  List<RuntimeGunTaskHandler.AnimationDispatch> events,
                                                  List<PhasePoint> phases) {
        return fire(durationMs, events, phases, List.of());
    }

    /**
     * Unlike task(), this builds the action graph from the phase points instead of a single node;
     * durationMs is clamped to at least 0, and a null phase list yields a graph built from an
     * empty list.
     */
    public static RuntimeGunTaskHandler.Task fire(long durationMs,
                                                  List<RuntimeGunTaskHandler.AnimationDispatch> events,
                                                  List<PhasePoint> phases,
                                                  List<RuntimeGunTaskHandler.TimedCallback> callbacks) {
        // Copied so later changes to the caller's list do not reach the task.
        List<RuntimeGunTaskHandler.AnimationDispatch> safeEvents = events == null ? List.of() : List.copyOf(events);
        String state = safeEvents.isEmpty() ? "fire" : safeEvents.getFirst().stateName();
        RuntimeActionGraph graph = RuntimeActionGraph.of("fire", phases == null ? List.of()
                : phases.stream().map(phase -> new RuntimeActionGraph.TimedState(
                phase.name(), phase.phase(), phase.timeMs())).toList());
        return new GunActionTask("fire", state, 0,
                0L, Math.max(0L, durationMs), false, true, safeEvents, graph, callbacks);
    }

    /**
     * Turns an animation-machine plan into one task: each plan step yields one graph state and,
     * when a stack is given, one animation dispatch. Example: steps A at 0 ms, B at 300 ms, C at
     * 700 ms give three dispatches, graph states A, B, C at those times, and initial state A. The
     * duration here is clamped to at least 1 ms, not 0 as in fire.
     */
    public static RuntimeGunTaskHandler.Task plannedAction(String actionId, int priority,
                                                           boolean blockShoot, boolean blockSprinting,
                                                           long durationMs,
                                                           AnimationMachinePlanner.Plan plan,
                                                           float initialTransitionSeconds,
                                                           ItemStack stack, String identityId,
                                                           List<RuntimeGunTaskHandler.TimedCallback> callbacks) {
        // The action id is checked against the catalog before any task is built.
        ActionCatalog.require(actionId);
        // A null plan becomes a plan with no steps, so the task gets no events, its initial state
        // is the action id, and the graph is built from an empty list.
        AnimationMachinePlanner.Plan safePlan = plan == null
                ? new AnimationMachinePlanner.Plan(Math.max(1L, durationMs), List.of(), List.of()) : plan;
        List<RuntimeGunTaskHandler.AnimationDispatch> events = new ArrayList<>();
        List<RuntimeActionGraph.TimedState> states = new ArrayList<>();
        for (int index = 0; index < safePlan.steps().size(); index++) {
            AnimationMachinePlanner.Step step = safePlan.steps().get(index);
            // Without a stack no dispatches are made, but the graph states are still filled, so
            // phases are tracked without animation events.
            if (stack != null) {
                // Only the first dispatch uses the caller's transition time; later ones get 0
                // seconds and the index > 0 flag.
                events.add(RuntimeAnimationEvents.dispatch(
                        step.state(), stack, index > 0, index == 0 ? initialTransitionSeconds : 0.0F,
                        step.timeMs()));
            }
            states.add(new RuntimeActionGraph.TimedState(step.state(), step.phase(), step.timeMs()));
        }
        // An empty plan falls back to the action id as the state name, which the GunActionTask
        // constructor would also do for a blank name.
        String initialState = safePlan.steps().isEmpty() ? actionId
                : safePlan.steps().getFirst().state();
        RuntimeActionGraph graph = RuntimeActionGraph.of(actionId, states);
        return new GunActionTask(actionId, initialState, priority, 0L, Math.max(1L, durationMs),
                blockShoot, blockSprinting, List.copyOf(events), graph,
                callbacks == null ? List.of() : List.copyOf(callbacks),
                identityId);
    }

    /**
     * Plain reload task with priority 2 that blocks shooting and sprinting; it has no ammo plan,
     * phases or send callback.
     */
    public static RuntimeGunTaskHandler.Task reload(long durationMs) {
        return task("reload", 2, durationMs, true, true);
    }

    /**
     * Negative expected ammo is clamped to 0 before building an allowed plan named "reload".
     */
    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs,
                                                    int expectedAmmo, Runnable sendPacket) {
        return reload(durationMs, sendDelayMs,
                IAmmoSource.ReloadPlan.allowed("reload", Math.max(0, expectedAmmo), 0, Math.max(0, expectedAmmo)),
                sendPacket);
    }

    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs,
                                                    IAmmoSource.ReloadPlan plan, Runnable sendPacket) {
        return reload(durationMs, sendDelayMs, plan, "", sendPacket);
    }

    /**
     * A mask delay of -1 disables masking, because maskIfDue returns at once for any negative
     * delay.
     */
    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs,
                                                    IAmmoSource.ReloadPlan plan, String identityId,
                                                    Runnable sendPacket) {
        return reload(durationMs, sendDelayMs, -1L, plan, identityId, sendPacket);
    }

    /**
     * Passes no phase points, so updatePhase never changes the phase and RELOAD_PHASE stays
     * "start".
     */
    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs, long maskDelayMs,
                                                    IAmmoSource.ReloadPlan plan, String identityId,
                                                    Runnable sendPacket) {
        return reload(durationMs, sendDelayMs, maskDelayMs, List.of(), plan, identityId, sendPacket);
    }

    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs, long maskDelayMs,
                                                    List<PhasePoint> phases, IAmmoSource.ReloadPlan plan,
                                                    String identityId, Runnable sendPacket) {
        return reload(durationMs, sendDelayMs, maskDelayMs, phases, Map.of(), plan, identityId, sendPacket);
    }

    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs, long maskDelayMs,
                                                    List<PhasePoint> phases,
                                                    Map<String, List<GunDefinition.AnimationCommand>> phaseRules,
                                                    IAmmoSource.ReloadPlan plan,
                                                    String identityId, Runnable sendPacket) {
        // No reload bones are passed to the phase rule executor.
        return reload(durationMs, sendDelayMs, maskDelayMs, phases, phaseRules, null,
                plan, identityId, sendPacket);
    }

    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs, long maskDelayMs,
                                                    List<PhasePoint> phases,
                                                    Map<String, List<GunDefinition.AnimationCommand>> phaseRules,
                                                    GunDefinition.ReloadBones reloadBones,
                                                    IAmmoSource.ReloadPlan plan,
                                                    String identityId, Runnable sendPacket) {
        // An empty stack is used when the caller gives none.
        return reload(durationMs, sendDelayMs, maskDelayMs, phases, phaseRules, reloadBones,
                plan, identityId, sendPacket, ItemStack.EMPTY);
    }

    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs, long maskDelayMs,
                                                    List<PhasePoint> phases,
                                                    Map<String, List<GunDefinition.AnimationCommand>> phaseRules,
                                                    GunDefinition.ReloadBones reloadBones,
                                                    IAmmoSource.ReloadPlan plan,
                                                    String identityId, Runnable sendPacket,
                                                    ItemStack stack) {
        // No machine plan and a zero transition, so startEvents sends a single event named after
        // the reload plan's state.
        return reload(durationMs, sendDelayMs, maskDelayMs, phases, phaseRules, reloadBones,
                plan, identityId, sendPacket, stack, null, 0.0F);
    }

    /**
     * Final reload overload: duration is clamped to at least 1 ms and the send delay to at least
     * 0, while the mask delay is kept as given so a negative value still turns masking off.
     */
    public static RuntimeGunTaskHandler.Task reload(long durationMs, long sendDelayMs, long maskDelayMs,
                                                    List<PhasePoint> phases,
                                                    Map<String, List<GunDefinition.AnimationCommand>> phaseRules,
                                                    GunDefinition.ReloadBones reloadBones,
                                                    IAmmoSource.ReloadPlan plan,
                                                    String identityId, Runnable sendPacket,
                                                    ItemStack stack,
                                                    AnimationMachinePlanner.Plan machinePlan,
                                                    float transitionSeconds) {
        return new ReloadTask(0L, Math.max(1L, durationMs), Math.max(0L, sendDelayMs), maskDelayMs,
                phases == null ? List.of() : List.copyOf(phases),
                phaseRules == null ? Map.of() : Map.copyOf(phaseRules), reloadBones, plan, identityId, sendPacket,
                stack, machinePlan, transitionSeconds);
    }

    /**
     * Priority 0 inspect that blocks sprinting but not shooting, with the same state-name fallback
     * as fire.
     */
    public static RuntimeGunTaskHandler.Task inspect(long durationMs) {
        return task("inspect", 0, durationMs, false, true);
    }

    public static RuntimeGunTaskHandler.Task inspect(long durationMs, String stateName, ItemStack stack) {
        return task("inspect", 0, durationMs, false, true,
                RuntimeAnimationEvents.event(stateName, stack));
    }

    public static RuntimeGunTaskHandler.Task inspect(long durationMs, String logicalState,
                                                     String animationState, float transitionSeconds, ItemStack stack) {
        return task("inspect", 0, durationMs, false, true,
                RuntimeAnimationEvents.event(logicalState, animationState, stack, transitionSeconds));
    }

    /**
     * Shares the "switch_fire_mode" id with switchFireMode but uses priority 4 and blocks shooting
     * and sprinting, whereas switchFireMode uses priority 0 and blocks neither.
     */
    public static RuntimeGunTaskHandler.Task transformWeapon(long durationMs, String state, ItemStack stack) {
        return task("switch_fire_mode", 4,
                durationMs, true, true, RuntimeAnimationEvents.event(state, stack));
    }

    /**
     * Priority 0 fire-mode switch that blocks neither shooting nor sprinting.
     */
    public static RuntimeGunTaskHandler.Task switchFireMode(long durationMs) {
        return task("switch_fire_mode", 0,
                durationMs, false, false);
    }

    public static RuntimeGunTaskHandler.Task switchFireMode(long durationMs, String stateName,
                                                            ItemStack stack) {
        return task("switch_fire_mode", 0,
                durationMs, false, false, RuntimeAnimationEvents.event(stateName, stack));
    }

    public static RuntimeGunTaskHandler.Task switchFireMode(long durationMs, String logicalState,
                                                            String animationState, float transitionSeconds,
                                                            ItemStack stack) {
        return task("switch_fire_mode", 0,
                durationMs, false, false, RuntimeAnimationEvents.event(logicalState, animationState,
                        stack, transitionSeconds));
    }

    /**
     * Hand actions use priority 3, block shooting and sprinting, and use the id as both task id
     * and default state name.
     */
    public static RuntimeGunTaskHandler.Task handAction(String id, long durationMs) {
        return task(id, 3, durationMs, true, true);
    }

    public static RuntimeGunTaskHandler.Task handAction(String id, long durationMs, ItemStack stack) {
        return task(id, 3, durationMs, true, true,
                RuntimeAnimationEvents.event(id, stack));
    }

    /**
     * The id is also passed as the event's logical state, while stateName is passed as the event's
     * second argument.
     */
    public static RuntimeGunTaskHandler.Task handAction(String id, long durationMs, String stateName,
                                                        ItemStack stack) {
        return task(id, 3, durationMs, true, true,
                RuntimeAnimationEvents.event(id, stateName, stack));
    }

    public static RuntimeGunTaskHandler.Task handAction(String id, long durationMs, String stateName,
                                                        float transitionSeconds, ItemStack stack) {
        return task(id, 3, durationMs, true, true,
                RuntimeAnimationEvents.event(id, stateName, stack, transitionSeconds));
    }

    /**
     * Duration is clamped to at least 1 ms; MeleeTask fills in the default state, identity and
     * stack.
     */
    public static RuntimeGunTaskHandler.Task melee(long durationMs, String stateName,
                                                   String identityId, ItemStack stack) {
        return new MeleeTask(0L, Math.max(1L, durationMs), stateName, identityId, stack);
    }

    /**
     * Uses the same id "reload" and priority 2 as ReloadTask but carries no ammo plan, phases,
     * masking or send callback.
     */
    public static RuntimeGunTaskHandler.Task perRoundReloadPhase(long durationMs, String stateName,
                                                                 String identityId, ItemStack stack) {
        return new BoundActionTask("reload", 2, 0L,
                Math.max(1L, durationMs), stateName, identityId, true, true, stack);
    }

    /**
     * Rechamber is a bound task with priority 2 that blocks shooting and sprinting, like a
     * per-round reload step.
     */
    public static RuntimeGunTaskHandler.Task rechamber(long durationMs, String stateName,
                                                       String identityId, ItemStack stack) {
        return new BoundActionTask("rechamber", 2, 0L,
                Math.max(1L, durationMs), stateName, identityId, true, true, stack);
    }

    /**
     * Shorthand for a task without animation events.
     */
    private static RuntimeGunTaskHandler.Task task(String id, int priority, long durationMs,
                                                   boolean blockShoot, boolean blockSprinting) {
        return task(id, priority, durationMs, blockShoot, blockSprinting, List.of());
    }

    /**
     * Shared builder for simple tasks: the state name comes from the first event or else the id,
     * the graph is a single node, there are no timed callbacks, and the duration is clamped to at
     * least 0.
     */
    private static RuntimeGunTaskHandler.Task task(String id, int priority, long durationMs,
                                                   boolean blockShoot, boolean blockSprinting,
                                                   List<RuntimeGunTaskHandler.AnimationDispatch> events) {
        List<RuntimeGunTaskHandler.AnimationDispatch> startEvents = events == null ? List.of() : List.copyOf(events);
        String stateName = startEvents.isEmpty() ? id : startEvents.getFirst().stateName();
        return new GunActionTask(id, stateName, priority, 0L, Math.max(0L, durationMs),
                blockShoot, blockSprinting, startEvents, RuntimeActionGraph.single(id, stateName), List.of());
    }

    /**
     * A named timed point in a reload or fire graph; the two-argument constructor and a null phase
     * both give RuntimeActionPhase.ACTION.
     */
    public record PhasePoint(String name, RuntimeActionPhase phase, long timeMs) {
        public PhasePoint(String name, long timeMs) {
            this(name, RuntimeActionPhase.ACTION, timeMs);
        }

        public PhasePoint {
            phase = phase == null ? RuntimeActionPhase.ACTION : phase;
        }
    }

    /**
     * Immutable general task. Each copy made by started() or shiftedBy() keeps every field except
     * startedMs, and boundIdentityId is "" when no identity is bound.
     */
    public record GunActionTask(String id, String stateName, int priority, long startedMs, long durationMs,
                                boolean blockShoot, boolean blockSprinting,
                                List<RuntimeGunTaskHandler.AnimationDispatch> startEvents,
                                RuntimeActionGraph actionGraph,
                                List<RuntimeGunTaskHandler.TimedCallback> timedCallbacks,
                                String boundIdentityId)
            implements RuntimeGunTaskHandler.AnimationDispatchTask, BoundGunTask {
        /**
         * Constructor without an identity; it binds "".
         */
        public GunActionTask(String id, String stateName, int priority, long startedMs, long durationMs,
                             boolean blockShoot, boolean blockSprinting,
                             List<RuntimeGunTaskHandler.AnimationDispatch> startEvents,
                             RuntimeActionGraph actionGraph,
                             List<RuntimeGunTaskHandler.TimedCallback> timedCallbacks) {
            this(id, stateName, priority, startedMs, durationMs, blockShoot, blockSprinting, startEvents,
                    actionGraph, timedCallbacks, "");
        }

        /**
         * Normalises fields in order: stateName is resolved first so a missing graph becomes a
         * single node under the resolved name, and the lists are copied so the record stays
         * immutable.
         */
        public GunActionTask {
            stateName = stateName == null || stateName.isBlank() ? id : stateName;
            startEvents = startEvents == null ? List.of() : List.copyOf(startEvents);
            actionGraph = actionGraph == null ? RuntimeActionGraph.single(id, stateName) : actionGraph;
            timedCallbacks = timedCallbacks == null ? List.of() : List.copyOf(timedCallbacks);
            boundIdentityId = boundIdentityId == null ? "" : boundIdentityId;
        }

        @Override
        public String actionStateName() {
            return stateName;
        }

        @Override
        public RuntimeGunTaskHandler.Task started() {
            // Returns a fresh copy whose start is the current wall-clock time; the receiver is
            // left unchanged.
            return new GunActionTask(id, stateName, priority, System.currentTimeMillis(), durationMs,
                    blockShoot, blockSprinting, startEvents, actionGraph, timedCallbacks, boundIdentityId);
        }

        @Override
        public RuntimeGunTaskHandler.Task shiftedBy(long pausedMs) {
            // Negative pauses are ignored. Example: startedMs 1000 and a 250 ms pause give 1250,
            // so progress resumes where it stopped.
            return new GunActionTask(id, stateName, priority, startedMs + Math.max(0L, pausedMs), durationMs, blockShoot,
                    blockSprinting, startEvents, actionGraph, timedCallbacks, boundIdentityId);
        }

        @Override
        public void onStart(RuntimeTaskVariables variables) {
            variables.setString(ACTION_ID, id);
            variables.setString(ACTION_STATE, stateName);
            // The phase comes from the first graph node, not from a fixed phase.
            variables.setString(ACTION_PHASE, actionGraph.node(0).phase().id());
            variables.setInt(ACTION_PROGRESS, 0);
        }

        @Override
        public void onTick(long nowMs, RuntimeTaskVariables variables) {
            // Progress is stored in thousandths. Example: 300 ms into a 1200 ms task gives 0.25,
            // stored as 250.
            variables.setInt(ACTION_PROGRESS, Math.round(progress(nowMs) * 1000.0F));
        }

        @Override
        public void onCancel(RuntimeTaskVariables variables) {
            clearActionVariables(variables);
        }

        @Override
        public void onComplete(RuntimeTaskVariables variables) {
            clearActionVariables(variables);
        }

        /**
         * A zero or negative duration counts as finished at once. Otherwise elapsed over duration
         * is clamped to 0..1, so times before the start or past the end stay in range. Example:
         * start 1000, duration 400, now 1100 gives 0.25.
         */
        public float progress(long nowMs) {
            if (durationMs <= 0L) return 1.0F;
            return Math.clamp((float) (nowMs - startedMs) / durationMs, 0.0F, 1.0F);
        }
    }

    /**
     * Reload task kept as a mutable class because it tracks whether the packet was sent, whether
     * masking ran and which phase is current; started() builds an instance with these reset, and
     * shiftedBy() carries them over.
     */
    private static final class ReloadTask implements BoundGunTask,
                                                     RuntimeGunTaskHandler.AnimationDispatchTask {
        private final long startedMs;
        private final long durationMs;
        private final long sendDelayMs;
        private final long maskDelayMs;
        private final List<PhasePoint> phases;
        private final RuntimeActionGraph actionGraph;
        private final Map<String, List<GunDefinition.AnimationCommand>> phaseRules;
        private final GunDefinition.ReloadBones reloadBones;
        private final IAmmoSource.ReloadPlan plan;
        private final String identityId;
        private final Runnable sendPacket;
        private final ItemStack stack;
        private final AnimationMachinePlanner.Plan machinePlan;
        private final float transitionSeconds;
        /**
         * Set once sendPacket has run, so it runs at most once per instance.
         */
        private boolean sent;
        /**
         * Set once the mask ammo has been copied into the active key.
         */
        private boolean masked;
        /**
         * -1 means updatePhase has not applied any phase yet.
         */
        private int phaseIndex = -1;

        /**
         * Convenience constructor with an empty stack, no machine plan and zero transition.
         */
        private ReloadTask(long startedMs, long durationMs, long sendDelayMs, long maskDelayMs,
                           List<PhasePoint> phases,
                           Map<String, List<GunDefinition.AnimationCommand>> phaseRules,
                           GunDefinition.ReloadBones reloadBones,
                           IAmmoSource.ReloadPlan plan, String identityId, Runnable sendPacket) {
            this(startedMs, durationMs, sendDelayMs, maskDelayMs, phases, phaseRules, reloadBones,
                    plan, identityId, sendPacket, ItemStack.EMPTY, null, 0.0F);
        }

        private ReloadTask(long startedMs, long durationMs, long sendDelayMs, long maskDelayMs,
                           List<PhasePoint> phases,
                           Map<String, List<GunDefinition.AnimationCommand>> phaseRules,
                           GunDefinition.ReloadBones reloadBones,
                           IAmmoSource.ReloadPlan plan, String identityId, Runnable sendPacket,
                           ItemStack stack,
                           AnimationMachinePlanner.Plan machinePlan,
                           float transitionSeconds) {
            this.startedMs = startedMs;
            this.durationMs = durationMs;
            this.sendDelayMs = sendDelayMs;
            this.maskDelayMs = maskDelayMs;
            this.phases = phases == null ? List.of() : List.copyOf(phases);
            // The phase-point graph is always built; it becomes the task's graph when the machine
            // plan is null or has at most one step.
            RuntimeActionGraph legacyGraph = RuntimeActionGraph.of("reload", this.phases.stream()
                    .map(phase -> new RuntimeActionGraph.TimedState(
                            phase.name(), phase.phase(), phase.timeMs())).toList());
            // A multi-step machine plan takes precedence over the phase points.
            this.actionGraph = machinePlan != null && machinePlan.steps().size() > 1
                    ? RuntimeActionGraph.of("reload", machinePlan.steps().stream()
                    .map(step -> new RuntimeActionGraph.TimedState(
                            step.state(), step.phase(), step.timeMs())).toList())
                    : legacyGraph;
            this.phaseRules = phaseRules == null ? Map.of() : Map.copyOf(phaseRules);
            this.reloadBones = reloadBones;
            // A null plan becomes a full plan built with zeros, so onStart can read its counts
            // without null checks.
            this.plan = plan == null ? IAmmoSource.ReloadPlan.full(0, 0) : plan;
            this.identityId = identityId == null ? "" : identityId;
            this.sendPacket = sendPacket;
            // The stack is copied so later changes to the caller's stack do not change the
            // dispatched animations.
            this.stack = stack == null ? ItemStack.EMPTY : stack.copy();
            this.machinePlan = machinePlan;
            // Negative transition times are clamped to 0.
            this.transitionSeconds = Math.max(0.0F, transitionSeconds);
        }

        @Override
        public String id() {
            return "reload";
        }

        @Override
        public int priority() {
            return 2;
        }

        @Override
        public long startedMs() {
            return startedMs;
        }

        @Override
        public long durationMs() {
            return durationMs;
        }

        @Override
        public RuntimeActionGraph actionGraph() {
            return actionGraph;
        }

        @Override
        public boolean blockShoot() {
            return true;
        }

        @Override
        public boolean blockSprinting() {
            return true;
        }

        @Override
        public String boundIdentityId() {
            return identityId;
        }

        @Override
        public RuntimeGunTaskHandler.Task started() {
            // Builds a fresh instance, so sent, masked and phaseIndex return to their initial
            // values.
            return new ReloadTask(System.currentTimeMillis(), durationMs, sendDelayMs, maskDelayMs,
                    phases, phaseRules, reloadBones, plan, identityId, sendPacket, stack, machinePlan,
                    transitionSeconds);
        }

        @Override
        public RuntimeGunTaskHandler.Task shiftedBy(long pausedMs) {
            // Copies the progress flags as well, so a reload resumed after a pause does not send
            // again, mask again or rerun the current phase's rules.
            ReloadTask shifted = new ReloadTask(startedMs + Math.max(0L, pausedMs), durationMs,
                    sendDelayMs, maskDelayMs, phases, phaseRules, reloadBones, plan, identityId,
                    sendPacket, stack, machinePlan, transitionSeconds);
            shifted.sent = sent;
            shifted.masked = masked;
            shifted.phaseIndex = phaseIndex;
            return shifted;
        }

        @Override
        public List<RuntimeGunTaskHandler.AnimationDispatch> startEvents() {
            // A machine plan with at least one step yields one dispatch per step, even when it has
            // a single step and so does not replace the graph. Otherwise one event named after the
            // reload plan's state is sent.
            if (machinePlan != null && !machinePlan.steps().isEmpty()) {
                List<RuntimeGunTaskHandler.AnimationDispatch> events = new ArrayList<>();
                for (int index = 0; index < machinePlan.steps().size(); index++) {
                    AnimationMachinePlanner.Step step = machinePlan.steps().get(index);
                    events.add(RuntimeAnimationEvents.dispatch(step.state(), stack, index > 0,
                            index == 0 ? transitionSeconds : 0.0F, step.timeMs()));
                }
                return List.copyOf(events);
            }
            return RuntimeAnimationEvents.event(plan.stateName(), plan.stateName(), stack, transitionSeconds);
        }

        @Override
        public void onStart(RuntimeTaskVariables variables) {
            variables.setString(ACTION_ID, id());
            variables.setString(ACTION_STATE, plan.stateName());
            variables.setString(ACTION_PHASE, RuntimeActionPhase.ENTER.id());
            variables.setInt(ACTION_PROGRESS, 0);
            variables.setString(RELOAD_IDENTITY, identityId);
            variables.setString(RELOAD_STATE, plan.stateName());
            variables.setInt(RELOAD_AMMO_BEFORE, plan.ammoLeft());
            variables.setInt(RELOAD_CAPACITY, plan.capacity());
            variables.setInt(RELOAD_EXPECTED_AMMO, plan.expectedAmmo());
            // The magazine visual is cleared before MASK_MAG_AMMO is set.
            ReloadMagazineVisual.clear(variables);
            variables.setInt(MASK_MAG_AMMO, plan.expectedAmmo());
            // Without phase points the phase is "start", even when a machine plan supplied the
            // graph, and updatePhase then never changes it.
            String phase = phases.isEmpty() ? "start" : actionGraph.node(0).state();
            variables.setString(RELOAD_PHASE, phase);
            // Replaces the ENTER phase written above with the first graph node's phase.
            variables.setString(ACTION_PHASE, actionGraph.node(0).phase().id());
            // The rules for the initial phase run right away; a phase with no rules gets an empty
            // list.
            ReloadPhaseRuleExecutor.execute(phaseRules.getOrDefault(phase, List.of()), reloadBones);
            // Removing the active key means masking stays off until maskIfDue copies it back after
            // the delay.
            variables.remove(ACTIVE_MASK_MAG_AMMO);
        }

        @Override
        public void onTick(long nowMs, RuntimeTaskVariables variables) {
            // Order per tick: progress first, then the phase change with its rules, then masking,
            // and last the one-time send.
            variables.setInt(ACTION_PROGRESS, Math.round(progress(nowMs) * 1000.0F));
            updatePhase(nowMs, variables);
            maskIfDue(nowMs, variables);
            sendIfDue(nowMs);
        }

        /**
         * Passing Long.MAX_VALUE forces the final phase, masking and the send, so a reload that
         * completes before its delays still sends exactly once. The variables are then cleared,
         * but phase rules and the send callback have already run.
         */
        @Override
        public void onComplete(RuntimeTaskVariables variables) {
            variables.setInt(ACTION_PROGRESS, 1000);
            updatePhase(Long.MAX_VALUE, variables);
            maskIfDue(Long.MAX_VALUE, variables);
            sendIfDue(Long.MAX_VALUE);
            clearReloadVariables(variables);
            clearActionVariables(variables);
        }

        /**
         * Cancelling never runs sendPacket; a cancelled reload only sends if the delay had already
         * passed on an earlier tick.
         */
        @Override
        public void onCancel(RuntimeTaskVariables variables) {
            clearReloadVariables(variables);
            RuntimeGunTasks.clearActionVariables(variables);
        }

        private float progress(long nowMs) {
            if (durationMs <= 0L) return 1.0F;
            return Math.clamp((float) (nowMs - startedMs) / durationMs, 0.0F, 1.0F);
        }

        /**
         * Example: startedMs 10000 and sendDelayMs 900 wait at 10899 and send at 10900; every
         * later call returns at the first check.
         */
        private void sendIfDue(long nowMs) {
            if (sent || sendPacket == null) return;
            if (nowMs - startedMs < sendDelayMs) return;
            sent = true;
            sendPacket.run();
        }

        /**
         * A negative mask delay disables masking entirely; otherwise the expected ammo is copied
         * into the active key once.
         */
        private void maskIfDue(long nowMs, RuntimeTaskVariables variables) {
            if (masked || maskDelayMs < 0L) return;
            if (nowMs - startedMs < maskDelayMs) return;
            masked = true;
            variables.copyInt(MASK_MAG_AMMO, ACTIVE_MASK_MAG_AMMO);
        }

        private void updatePhase(long nowMs, RuntimeTaskVariables variables) {
            // Only phase-point reloads walk the graph; with no points the phase set in onStart
            // stays.
            if (phases.isEmpty()) return;
            // Long.MAX_VALUE is passed through unchanged so the graph sees the largest elapsed
            // time; a time before a shifted start counts as 0.
            long elapsed = nowMs == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, nowMs - startedMs);
            int nextIndex = actionGraph.indexAt(elapsed);
            // An unchanged index skips the writes, so each phase's rules run once each time that
            // phase is entered.
            if (nextIndex == phaseIndex) return;
            phaseIndex = nextIndex;
            RuntimeActionGraph.Node node = actionGraph.node(phaseIndex);
            String phase = node.state();
            variables.setString(RELOAD_PHASE, phase);
            variables.setString(ACTION_PHASE, node.phase().id());
            ReloadPhaseRuleExecutor.execute(phaseRules.getOrDefault(phase, List.of()), reloadBones);
        }

        /**
         * Removes every reload key, including both mask keys, and clears the magazine visual.
         */
        private static void clearReloadVariables(RuntimeTaskVariables variables) {
            variables.remove(MASK_MAG_AMMO);
            variables.remove(ACTIVE_MASK_MAG_AMMO);
            variables.remove(RELOAD_STATE);
            variables.remove(RELOAD_AMMO_BEFORE);
            variables.remove(RELOAD_CAPACITY);
            variables.remove(RELOAD_EXPECTED_AMMO);
            ReloadMagazineVisual.clear(variables);
            variables.remove(RELOAD_IDENTITY);
            variables.remove(RELOAD_PHASE);
        }
    }

    /**
     * Melee task with fixed id "melee", priority 3, and shooting and sprinting blocked; a blank
     * state name falls back to "melee_miss_01", and the stack is copied.
     */
    public record MeleeTask(long startedMs, long durationMs, String stateName,
                            String boundIdentityId, ItemStack stack)
            implements BoundGunTask, RuntimeGunTaskHandler.AnimationDispatchTask {
        public MeleeTask {
            stateName = stateName == null || stateName.isBlank() ? "melee_miss_01" : stateName;
            boundIdentityId = boundIdentityId == null ? "" : boundIdentityId;
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }

        @Override
        public String id() {
            return "melee";
        }

        @Override
        public int priority() {
            return 3;
        }

        @Override
        public boolean blockShoot() {
            return true;
        }

        @Override
        public boolean blockSprinting() {
            return true;
        }

        @Override
        public String actionStateName() {
            return stateName;
        }

        @Override
        public RuntimeGunTaskHandler.Task started() {
            // Fresh copy stamped with the current time; other fields are unchanged.
            return new MeleeTask(System.currentTimeMillis(), durationMs, stateName, boundIdentityId, stack);
        }

        @Override
        public RuntimeGunTaskHandler.Task shiftedBy(long pausedMs) {
            // Negative pauses are ignored, as in GunActionTask.
            return new MeleeTask(startedMs + Math.max(0L, pausedMs), durationMs, stateName,
                    boundIdentityId, stack);
        }

        @Override
        public List<RuntimeGunTaskHandler.AnimationDispatch> startEvents() {
            // Dispatches one event for the resolved state name.
            return RuntimeAnimationEvents.event(stateName, stack);
        }

        @Override
        public void onStart(RuntimeTaskVariables variables) {
            variables.setString(ACTION_ID, id());
            variables.setString(ACTION_STATE, stateName);
            // Melee always reports the ACTION phase; it has no graph.
            variables.setString(ACTION_PHASE, RuntimeActionPhase.ACTION.id());
            variables.setInt(ACTION_PROGRESS, 0);
        }

        @Override
        public void onTick(long nowMs, RuntimeTaskVariables variables) {
            // Same formula as GunActionTask.progress: 1 for a zero duration, otherwise clamped to
            // 0..1.
            float progress = durationMs <= 0L ? 1.0F
                    : Math.clamp((float) (nowMs - startedMs) / durationMs, 0.0F, 1.0F);
            variables.setInt(ACTION_PROGRESS, Math.round(progress * 1000.0F));
        }

        @Override
        public void onCancel(RuntimeTaskVariables variables) {
            clearActionVariables(variables);
        }

        @Override
        public void onComplete(RuntimeTaskVariables variables) {
            clearActionVariables(variables);
        }
    }

    /**
     * Generic bound task for per-round reload and rechamber steps. A blank id becomes "action"
     * first, so a blank state name then falls back to that resolved id.
     */
    public record BoundActionTask(String id, int priority, long startedMs, long durationMs,
                                  String stateName, String boundIdentityId,
                                  boolean blockShoot, boolean blockSprinting,
                                  ItemStack stack)
            implements BoundGunTask, RuntimeGunTaskHandler.AnimationDispatchTask {
        public BoundActionTask {
            id = id == null || id.isBlank() ? "action" : id;
            stateName = stateName == null || stateName.isBlank() ? id : stateName;
            boundIdentityId = boundIdentityId == null ? "" : boundIdentityId;
            stack = stack == null ? ItemStack.EMPTY : stack.copy();
        }

        @Override
        public String actionStateName() {
            return stateName;
        }

        @Override
        public RuntimeGunTaskHandler.Task started() {
            // Fresh copy stamped with the current time.
            return new BoundActionTask(id, priority, System.currentTimeMillis(), durationMs,
                    stateName, boundIdentityId, blockShoot, blockSprinting, stack);
        }

        @Override
        public RuntimeGunTaskHandler.Task shiftedBy(long pausedMs) {
            return new BoundActionTask(id, priority, startedMs + Math.max(0L, pausedMs), durationMs,
                    stateName, boundIdentityId, blockShoot, blockSprinting, stack);
        }

        @Override
        public List<RuntimeGunTaskHandler.AnimationDispatch> startEvents() {
            // One event for the state name, built from the copied stack.
            return RuntimeAnimationEvents.event(stateName, stack);
        }

        @Override
        public void onStart(RuntimeTaskVariables variables) {
            variables.setString(ACTION_ID, id);
            variables.setString(ACTION_STATE, stateName);
            variables.setString(ACTION_PHASE, RuntimeActionPhase.ACTION.id());
            variables.setInt(ACTION_PROGRESS, 0);
        }

        @Override
        public void onTick(long nowMs, RuntimeTaskVariables variables) {
            // Progress in thousandths, computed as in the other tasks.
            float progress = durationMs <= 0L ? 1.0F
                    : Math.clamp((float) (nowMs - startedMs) / durationMs, 0.0F, 1.0F);
            variables.setInt(ACTION_PROGRESS, Math.round(progress * 1000.0F));
        }

        @Override
        public void onCancel(RuntimeTaskVariables variables) {
            clearActionVariables(variables);
        }

        @Override
        public void onComplete(RuntimeTaskVariables variables) {
            clearActionVariables(variables);
        }
    }

    /**
     * A task tied to an identity string; each task type declared in this class implements it, with
     * "" meaning no identity is bound.
     */
    public interface BoundGunTask extends RuntimeGunTaskHandler.Task {
        String boundIdentityId();
    }

    /**
     * Shared cleanup for the four action keys, used by every task on cancel and completion.
     */
    private static void clearActionVariables(RuntimeTaskVariables variables) {
        variables.remove(ACTION_ID);
        variables.remove(ACTION_STATE);
        variables.remove(ACTION_PHASE);
        variables.remove(ACTION_PROGRESS);
    }
}
