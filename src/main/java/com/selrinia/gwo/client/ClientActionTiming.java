/*
 * Derives client-side timing for gun actions from a gun's definition: animation lengths in
 * milliseconds, planned runtime tasks, reload commit and ammo-mask points, reload phase points and
 * phase rules. Most lookups try the concrete action name first and fall back to the logical
 * action; commit timing also falls back from an aimed "_ads" name to its hip name. Missing or
 * inconsistent commit configuration throws IllegalArgumentException, while the other lookups
 * return empty results, null or -1.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.client.animation.AnimationDurationResolver;
import com.selrinia.gwo.client.animation.AnimationStateSelector;
import com.selrinia.gwo.client.runtime.RuntimeAuthoredActionFactory;
import com.selrinia.gwo.client.runtime.RuntimeGunTaskHandler;
import com.selrinia.gwo.client.runtime.RuntimeGunTasks;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class ClientActionTiming {
    private ClientActionTiming() {
    }

    public static long animationMillis(String action, GunDefinition gun, float fallback) {
        // Seconds become truncated milliseconds with a floor of 1 ms: 1.25 s gives 1250, and
        // 0.0004 s gives 0.4, truncated to 0, then raised to 1.
        return Math.max(1L, (long) (AnimationDurationResolver.duration(action, gun, fallback) * 1000f));
    }

    public static RuntimeGunTaskHandler.Task plannedTask(
            String id,
            String action,
            GunDefinition gun,
            AnimationStateSelector.Context context,
            int order,
            boolean blockShoot,
            boolean blockSprint,
            float movementResetSpeed,
            ItemStack stack,
            float defaultDuration) {
        // The factory picks the authored action; the callback converts that action's duration,
        // with defaultDuration as the fallback in seconds, and only the resulting task is
        // returned.
        return RuntimeAuthoredActionFactory.optionalFinite(
                id,
                action,
                gun,
                context,
                order,
                blockShoot,
                blockSprint,
                movementResetSpeed,
                stack,
                authoredAction -> animationMillis(authoredAction, gun, defaultDuration)).task();
    }

    public static long reloadCommitDelayMs(
            String action,
            String logicalAction,
            GunDefinition gun,
            long durationMs) {
        if (gun == null || gun.mechanics() == null) {
            throw new IllegalArgumentException("Reload action '" + action
                    + "' requires mechanics.action_commit_ms");
        }
        Map<String, Integer> commits = gun.mechanics().actionCommitMs();
        // Lookup order is the exact action, then its hip name if it is aimed, then the logical
        // action, then the logical action's hip name; e.g. a missing "reload_ads" with a
        // configured "reload" resolves to "reload".
        String commitName = commits.containsKey(action) ? action : logicalAction;
        if (!commits.containsKey(action) && action != null
                && CodAnimationNames.isAds(action)
                && commits.containsKey(CodAnimationNames.hip(action))) {
            commitName = CodAnimationNames.hip(action);
        } else if ((commitName == null || !commits.containsKey(commitName))
                && logicalAction != null
                && CodAnimationNames.isAds(logicalAction)) {
            commitName = CodAnimationNames.hip(logicalAction);
        }
        // The logical hip name is chosen without checking it exists, so this final check is what
        // rejects a name that is absent everywhere.
        if (commitName == null || commitName.isBlank() || !commits.containsKey(commitName)) {
            throw new IllegalArgumentException("Reload action '" + action
                    + "' requires mechanics.action_commit_ms." + action
                    + " (or logical fallback '" + logicalAction + "')");
        }
        long configured = gun.mechanics().commitDelayMs(commitName, 0);
        // The commit must fall within the visual action: a value equal to durationMs is accepted,
        // anything larger throws.
        if (configured > durationMs) {
            throw new IllegalArgumentException("mechanics.action_commit_ms."
                    + commitName + "=" + configured
                    + " exceeds visual action duration " + durationMs + " ms");
        }
        return configured;
    }

    public static String reloadVisualState(String logicalState, GunDefinition gun) {
        // Returns the name unchanged only when the gun authors it, otherwise null.
        return hasReloadState(logicalState, gun) ? logicalState : null;
    }

    public static String reloadVisualState(
            String logicalState,
            String terminalIntent,
            GunDefinition gun) {
        // Example: a terminal intent of "reload_ads" with logical state "reload" returns null,
        // while a logical state of "reload_ads" goes on to the normal check.
        if (terminalIntent != null && CodAnimationNames.isAds(terminalIntent)
                && (logicalState == null || !CodAnimationNames.isAds(logicalState))) {
            // Never promote a request for an unauthored aimed reload into the hip reload.
            return null;
        }
        return reloadVisualState(logicalState, gun);
    }

    private static boolean hasReloadState(String logicalState, GunDefinition gun) {
        // A state counts as authored when it is an animation clip or a controller channel; null or
        // blank names never count.
        return gun != null && logicalState != null && !logicalState.isBlank()
                && (gun.animationClips().containsKey(logicalState)
                || gun.animationController().channel(logicalState) != null);
    }

    /**
     * An aimed state supports aiming by itself; otherwise an explicit pairing decides alone, and
     * only without one are the "<state>_ads" and "ads_<state>" names tried.
     */
    public static boolean reloadSupportsAiming(String logicalState, GunDefinition gun) {
        if (!hasReloadState(logicalState, gun)) return false;
        if (CodAnimationNames.isAds(logicalState)) return true;
        String paired = gun.pairedAimActions().get(logicalState);
        if (paired != null && !paired.isBlank()) return hasReloadState(paired, gun);
        return hasReloadState(logicalState + "_ads", gun)
                || hasReloadState("ads_" + logicalState, gun);
    }

    public static long reloadMaskDelayMs(String action, String logicalAction, GunDefinition gun) {
        if (gun == null) return -1L;
        // The concrete action's command list replaces the logical one even when empty, so an empty
        // list returns -1; only the first "mask_mag_ammo" command counts.
        var commands = gun.animationCommands().get(action);
        if (commands == null) commands = gun.animationCommands().getOrDefault(logicalAction, List.of());
        for (var command : commands) {
            if ("mask_mag_ammo".equals(command.type())) {
                return Math.max(0L, (long) (command.time() * 1000f));
            }
        }
        return -1L;
    }

    public static List<RuntimeGunTasks.PhasePoint> reloadPhases(
            String action,
            String logicalAction,
            GunDefinition gun) {
        if (gun == null) return List.of();
        var phases = gun.reloadPhases().get(action);
        if (phases == null) phases = gun.reloadPhases().getOrDefault(logicalAction, List.of());
        // Phase times become non-negative milliseconds, and each phase's runtime kind is always
        // looked up under the "reload" machine action, whichever reload action is playing.
        return phases.stream()
                .map(phase -> new RuntimeGunTasks.PhasePoint(
                        phase.name(),
                        explicitPhase(gun, "reload", phase.name()),
                        Math.max(0L, (long) (phase.time() * 1000f))))
                .toList();
    }

    public static RuntimeActionPhase explicitPhase(GunDefinition gun, String action, String state) {
        if (gun == null) return RuntimeActionPhase.ACTION;
        GunDefinition.AnimationMachineAction authoredAction = gun.animationMachine().action(action);
        String phase = authoredAction == null ? null : authoredAction.statePhases().get(state);
        if (phase == null || phase.isBlank()) return RuntimeActionPhase.ACTION;
        // Unauthored phases default to ACTION; an authored name is upper-cased so lower-case data
        // matches, and a name that matches no RuntimeActionPhase constant makes valueOf throw
        // IllegalArgumentException.
        return RuntimeActionPhase.valueOf(phase.toUpperCase(Locale.ROOT));
    }

    public static Map<String, List<GunDefinition.AnimationCommand>> reloadPhaseRules(
            String action,
            String logicalAction,
            GunDefinition gun) {
        if (gun == null) return Map.of();
        var rules = gun.reloadPhaseRules().get(action);
        // The concrete action's rules win whenever present, even if the map is empty.
        return rules == null ? gun.reloadPhaseRules().getOrDefault(logicalAction, Map.of()) : rules;
    }
}
