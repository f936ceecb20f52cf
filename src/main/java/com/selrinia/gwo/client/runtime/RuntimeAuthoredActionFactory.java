/*
 * Compiles one catalog action into a runtime task by checking the catalog, the gun's authored
 * animation machine and the selected states, then planning the sequence and handing it to
 * RuntimeGunTasks.plannedAction. optionalFinite reports unusable content as a disabled Result and
 * throws only for continuous actions. requireFinite wraps it and turns a disabled result into an
 * exception.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.AnimationMachinePlanner;
import com.selrinia.gwo.client.animation.AnimationStateSelector;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.runtime.ActionCatalog;

import java.util.List;
import java.util.function.ToLongFunction;

import net.minecraft.world.item.ItemStack;

/**
 * Converts a catalog action plus authored animation-machine content into a {@link RuntimeGunTaskHandler.Task}.
 *
 * <p>Callers decide whether unavailable authored content is merely disabled or required; this factory performs the
 * state validation, planning and task construction.
 */
public final class RuntimeAuthoredActionFactory {
    private RuntimeAuthoredActionFactory() {
    }

    /**
     * Describes a successfully prepared or intentionally disabled finite task.
     */
    public record Result(
            Status status,
            String actionId,
            String state,
            RuntimeGunTaskHandler.Task task,
            String reason
    ) {
        /**
         * Nulls are normalized so callers can read status and strings without null checks: status
         * becomes DISABLED and text fields become empty. The task itself may still be null.
         */
        public Result {
            status = status == null ? Status.DISABLED : status;
            actionId = actionId == null ? "" : actionId;
            state = state == null ? "" : state;
            reason = reason == null ? "" : reason;
        }

        public static Result ready(String actionId, String state, RuntimeGunTaskHandler.Task task) {
            return new Result(Status.READY, actionId, state, task, "");
        }

        public static Result disabled(String actionId, String reason) {
            return new Result(Status.DISABLED, actionId, "", null, reason);
        }

        /**
         * Both conditions are needed, so a READY status paired with a null task is still treated
         * as not ready.
         */
        public boolean ready() {
            return status == Status.READY && task != null;
        }
    }

    /**
     * Compile an authored finite action. Missing definitions, actions or animation states return
     * {@link Status#DISABLED}; continuous actions throw. The returned task is not queued.
     */
    public static Result optionalFinite(
            String actionId,
            String fallbackState,
            GunDefinition definition,
            AnimationStateSelector.Context context,
            int priority,
            boolean blocksShooting,
            boolean blocksSprint,
            float fallbackTransitionSeconds,
            ItemStack equippedGun,
            ToLongFunction<String> durationResolver
    ) {
        // The catalog is checked before the definition, so a continuous action throws even when no
        // weapon definition is available.
        var catalog = ActionCatalog.require(actionId);
        if (!catalog.finite()) {
            throw new IllegalArgumentException("Action '" + actionId + "' is continuous and cannot be compiled as a finite task");
        }
        if (definition == null) {
            return Result.disabled(actionId, "weapon definition is unavailable");
        }
        var authored = definition.animationMachine().action(actionId);
        if (authored == null) {
            return Result.disabled(actionId, "animation_machine.actions." + actionId + " is not declared");
        }
        // Authored content that claims the continuous type contradicts a finite catalog entry, and
        // this is treated as an error rather than a disabled result.
        if ("continuous".equals(authored.type())) {
            throw new IllegalArgumentException("animation_machine.actions." + actionId
                    + " declares type continuous but the action catalog requires a finite action");
        }
        var selection = AnimationStateSelector.resolve(actionId, fallbackState, equippedGun, definition, context);
        String animationState = selection.state();
        // State existence is checked only for visual actions; non-visual actions may select states
        // that have no clip or channel.
        if (authored.visual() && !hasState(definition, animationState)) {
            return Result.disabled(actionId, "selected missing animation state '" + animationState + "'");
        }
        // Without a resolver, every state's duration resolves to 1.
        ToLongFunction<String> durations = durationResolver == null ? state -> 1L : durationResolver;
        var plan = AnimationMachinePlanner.plan(actionId, animationState, definition, context, durations);
        if (authored.visual()) {
            // Every planned step is validated, not just the first selected state, because the
            // planner may expand one action into a sequence of states.
            for (var step : plan.steps()) {
                if (!hasState(definition, step.state())) {
                    return Result.disabled(actionId, "sequence contains a missing animation state");
                }
            }
        }
        // An absent or empty stack gives an empty owner identity rather than null.
        String ownerIdentity = equippedGun == null || equippedGun.isEmpty() ? "" : GunData.identityId(equippedGun);
        // The longer of the two transition times wins: a fallback of 0.1 and a selected 0.25 give
        // 0.25. Non-visual actions get a null stack, so the task carries no gun to animate.
        var task = RuntimeGunTasks.plannedAction(
                actionId,
                priority,
                blocksShooting,
                blocksSprint,
                plan.durationMs(),
                plan,
                Math.max(fallbackTransitionSeconds, selection.transitionSeconds()),
                authored.visual() ? equippedGun : null,
                ownerIdentity,
                List.of()
        );
        return Result.ready(actionId, animationState, task);
    }

    /**
     * Like {@link #optionalFinite}, but throws with the disabled reason instead of returning a disabled result.
     */
    public static RuntimeGunTaskHandler.Task requireFinite(
            String actionId,
            String fallbackState,
            GunDefinition definition,
            AnimationStateSelector.Context context,
            int priority,
            boolean blocksShooting,
            boolean blocksSprint,
            float fallbackTransitionSeconds,
            ItemStack equippedGun,
            ToLongFunction<String> durationResolver
    ) {
        var result = optionalFinite(
                actionId,
                fallbackState,
                definition,
                context,
                priority,
                blocksShooting,
                blocksSprint,
                fallbackTransitionSeconds,
                equippedGun,
                durationResolver
        );
        if (!result.ready()) {
            throw new IllegalArgumentException("Required weapon action '" + actionId + "' is disabled: " + result.reason());
        }
        return result.task();
    }

    /**
     * A state counts as present if it is either a controller channel or a raw clip key of the
     * definition.
     */
    private static boolean hasState(GunDefinition definition, String state) {
        return state != null && !state.isBlank()
                && (definition.animationController().channel(state) != null || definition.animationClips().containsKey(state));
    }

    public enum Status {READY, DISABLED}
}
