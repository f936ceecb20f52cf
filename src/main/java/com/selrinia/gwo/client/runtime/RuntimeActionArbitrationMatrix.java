/*
 * Decides how an incoming action should treat a finite action already running, returning a
 * decision and a transition value. Both ids are normalized, then checked against two id sets built
 * once from the action catalog: finite actions and all the rest. Only a finite active action
 * paired with a known incoming action reaches the rule table; every other pair gets the policy's
 * default resolution. The table branches on the active action's family, then on the incoming
 * family, with the aim and sprint actions handled as individual exceptions.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Client-side arbitration between an active finite action and an incoming action.
 *
 * <p>Each rule is deterministic and derives every action family from the action catalog.</p>
 */
public final class RuntimeActionArbitrationMatrix {
    /**
     * Built once at class load; each catalog id lands in exactly one of the two sets, because
     * every entry is either finite or not.
     */
    private static final Set<String> FINITE = Arrays.stream(ActionCatalog.values())
            .filter(ActionCatalog::finite).map(ActionCatalog::id)
            .collect(Collectors.toUnmodifiableSet());
    private static final Set<String> CONTINUOUS = Arrays.stream(ActionCatalog.values())
            .filter(action -> !action.finite()).map(ActionCatalog::id)
            .collect(Collectors.toUnmodifiableSet());

    private RuntimeActionArbitrationMatrix() {
    }

    public static AnimationInterruptPolicy.Resolution resolve(String active, String incoming) {
        String from = normalize(active);
        String to = normalize(incoming);
        // Read as: active not finite, or incoming in neither set. A continuous active action, or
        // an unknown or null id, falls back to DEFAULT, so require below only ever sees catalog
        // ids.
        if (!FINITE.contains(from) || !FINITE.contains(to) && !CONTINUOUS.contains(to)) {
            return AnimationInterruptPolicy.Resolution.DEFAULT;
        }
        ActionCatalog fromAction = ActionCatalog.require(from);
        ActionCatalog toAction = ActionCatalog.require(to);
        ActionCatalog.Family incomingFamily = toAction.family();
        boolean aim = toAction == ActionCatalog.AIM;
        boolean sprint = toAction == ActionCatalog.SPRINT;
        // Example: an active fire-family action met by a reload-family action is interrupted with
        // 0.03, met by a rechamber-family action with 0.04, met by aim is allowed, and met by
        // anything else is rejected.
        return switch (fromAction.family()) {
            case INSPECT -> incomingFamily == ActionCatalog.Family.FIRE
                    || incomingFamily == ActionCatalog.Family.RELOAD
                    || incomingFamily == ActionCatalog.Family.MELEE
                    || incomingFamily == ActionCatalog.Family.EQUIP || sprint
                    ? interrupt(0.04F) : reject();
            case MODE -> incomingFamily == ActionCatalog.Family.FIRE
                    || incomingFamily == ActionCatalog.Family.RELOAD
                    || incomingFamily == ActionCatalog.Family.MELEE
                    || incomingFamily == ActionCatalog.Family.EQUIP ? interrupt(0.03F)
                    : aim ? allow() : sprint ? interrupt(0.04F) : reject();
            case FIRE -> incomingFamily == ActionCatalog.Family.FIRE
                    || incomingFamily == ActionCatalog.Family.RELOAD
                    || incomingFamily == ActionCatalog.Family.MELEE
                    || incomingFamily == ActionCatalog.Family.EQUIP ? interrupt(0.03F)
                    : incomingFamily == ActionCatalog.Family.RECHAMBER || sprint ? interrupt(0.04F)
                    : aim ? allow() : reject();
            case RELOAD -> incomingFamily == ActionCatalog.Family.EQUIP ? interrupt(0.04F)
                    : aim ? allow() : reject();
            // During a rechamber, a fire action waits in the queue instead of cutting in, with the
            // shortest transition in this table, 0.02.
            case RECHAMBER -> incomingFamily == ActionCatalog.Family.FIRE ? queue(0.02F)
                    : incomingFamily == ActionCatalog.Family.MELEE
                    || incomingFamily == ActionCatalog.Family.EQUIP ? interrupt(0.04F)
                    : aim ? allow() : reject();
            // Melee, like inspect, rejects aim, and it queues a repeated melee instead of
            // restarting it.
            case MELEE -> incomingFamily == ActionCatalog.Family.EQUIP ? interrupt(0.04F)
                    : incomingFamily == ActionCatalog.Family.MELEE ? queue(0.035F) : reject();
            case CHARGE -> incomingFamily == ActionCatalog.Family.FIRE ? interrupt(0.02F)
                    : incomingFamily == ActionCatalog.Family.EQUIP
                    || incomingFamily == ActionCatalog.Family.MELEE ? interrupt(0.04F)
                    : aim ? allow() : reject();
            // While equipping, a finite action other than another equip is queued; continuous ones
            // are rejected, and aim and sprint get no special case here.
            case EQUIP -> incomingFamily == ActionCatalog.Family.EQUIP ? interrupt(0.04F)
                    : toAction.finite() ? queue(0.04F) : reject();
            // Pose yields to nothing, finite or continuous.
            case POSE -> reject();
        };
    }

    /**
     * Both accessors hand out the unmodifiable sets themselves.
     */
    public static Set<String> finiteActions() {
        return FINITE;
    }

    public static Set<String> continuousActions() {
        return CONTINUOUS;
    }

    private static AnimationInterruptPolicy.Resolution allow() {
        return resolution(AnimationInterruptPolicy.Decision.ALLOW, 0.0F);
    }

    private static AnimationInterruptPolicy.Resolution interrupt(float transition) {
        return resolution(AnimationInterruptPolicy.Decision.INTERRUPT, transition);
    }

    private static AnimationInterruptPolicy.Resolution reject() {
        return resolution(AnimationInterruptPolicy.Decision.REJECT, 0.0F);
    }

    private static AnimationInterruptPolicy.Resolution queue(float transition) {
        return resolution(AnimationInterruptPolicy.Decision.QUEUE, transition);
    }

    /**
     * Every resolution carries 0 as its third component, and allow and reject always use a 0
     * transition.
     */
    private static AnimationInterruptPolicy.Resolution resolution(
            AnimationInterruptPolicy.Decision decision, float transition) {
        return new AnimationInterruptPolicy.Resolution(decision, transition, 0);
    }

    /**
     * Null becomes empty, and " FIRE " and "fire" normalize to the same id whatever the JVM's
     * default locale is.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
