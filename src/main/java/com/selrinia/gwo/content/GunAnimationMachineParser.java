/*
 * Turns a gun's JSON content definition into immutable animation settings: clip and event name
 * maps, paired aim actions and a validated animation machine. parse reads each section on its own,
 * and animationMachine does most of the work. It parses every named action with its variants,
 * sequences and events through the per-kind helpers, then reads the interrupt rules and only
 * afterwards checks that they name declared actions. A malformed or unsupported value raises
 * IllegalArgumentException and aborts the parse, except where a helper drops non-primitive map
 * values or skips rules with blank action fields.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrinia.gwo.client.runtime.WeaponCondition;
import com.selrinia.gwo.runtime.ActionCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class GunAnimationMachineParser {
    private GunAnimationMachineParser() {}

    /**
     * Java evaluates the arguments left to right, so an error in animation_clips is reported
     * before an error in the machine.
     */
    static Settings parse(JsonObject json) {
        return new Settings(
                animationClips(json),
                animationEvents(json),
                stringMap(json, "paired_aim_actions"),
                animationMachine(json));
    }

    /**
     * A missing or non-object section gives an empty map. Unlike animationEvents, every value goes
     * through getAsString, so non-primitive values are not filtered out here.
     */
    private static Map<String, String> animationClips(JsonObject json) {
        if (!json.has("animation_clips") || !json.get("animation_clips").isJsonObject()) {
            return Map.of();
        }
        Map<String, String> clips = new HashMap<>();
        JsonObject object = json.getAsJsonObject("animation_clips");
        object.entrySet().forEach(entry -> clips.put(entry.getKey(), entry.getValue().getAsString()));
        return Map.copyOf(clips);
    }

    /**
     * Same shape as animationClips, but any value that is not a JSON primitive is dropped, so
     * nested objects or arrays under animation_events are ignored.
     */
    private static Map<String, String> animationEvents(JsonObject json) {
        if (!json.has("animation_events") || !json.get("animation_events").isJsonObject()) {
            return Map.of();
        }
        Map<String, String> events = new HashMap<>();
        JsonObject object = json.getAsJsonObject("animation_events");
        object.entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive()) {
                events.put(entry.getKey(), entry.getValue().getAsString());
            }
        });
        return Map.copyOf(events);
    }

    private static GunDefinition.AnimationMachine animationMachine(JsonObject json) {
        // The older top-level rule keys are rejected even when a valid animation_machine is also
        // present, so such definitions fail instead of having their rules dropped.
        if (json.has("animation_state_rules") || json.has("animation_interrupt_rules")) {
            throw new IllegalArgumentException(
                    "animation_state_rules and animation_interrupt_rules were removed; use animation_machine");
        }
        // A definition with no machine is allowed and gets the empty machine, but a present value
        // that is not an object is an error.
        if (!json.has("animation_machine")) {
            return GunDefinition.AnimationMachine.empty();
        }
        if (!json.get("animation_machine").isJsonObject()) {
            throw new IllegalArgumentException("animation_machine must be an object");
        }
        JsonObject machine = json.getAsJsonObject("animation_machine");
        // Min and max are both 2, so only version 2 is accepted, and an absent version defaults to
        // 2.
        int version = integer(machine, "version", 2, 2, 2);
        JsonObject actionObject = GunJsonValues.object(machine, "actions");
        Map<String, GunDefinition.AnimationMachineAction> actions = new HashMap<>();
        actionObject.entrySet().forEach(entry -> {
            // Keys are trimmed, so " fire" and "fire" become the same id, and the entry read later
            // overwrites the earlier one in the HashMap.
            String actionId = entry.getKey().trim();
            if (actionId.isEmpty() || !entry.getValue().isJsonObject()) {
                throw new IllegalArgumentException("animation_machine.actions entries must be named objects");
            }
            // The catalog entry's type must agree with the declared type: catalog-continuous
            // actions must declare continuous, and all others must not.
            ActionCatalog catalogAction = ActionCatalog.require(actionId);
            JsonObject action = entry.getValue().getAsJsonObject();
            // The type defaults to finite and is compared after trimming and lowercasing, so
            // "Continuous" counts as continuous.
            String type = GunJsonValues.string(action, "type", "finite").trim().toLowerCase(Locale.ROOT);
            if (!List.of("finite", "continuous", "per_round").contains(type)) {
                throw new IllegalArgumentException("Unsupported animation action type: " + type);
            }
            if (catalogAction.type() == ActionCatalog.Type.CONTINUOUS && !"continuous".equals(type)) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " must use type continuous");
            }
            if (catalogAction.type() != ActionCatalog.Type.CONTINUOUS && "continuous".equals(type)) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " cannot use type continuous");
            }
            // Continuous actions may omit default_state and then get an empty string, while finite
            // and per_round actions must supply a non-blank one.
            String defaultState = "continuous".equals(type)
                    ? GunJsonValues.string(action, "default_state", "").trim()
                    : GunJsonValues.requiredString(action, "default_state").trim();
            if (!"continuous".equals(type) && defaultState.isEmpty()) {
                throw new IllegalArgumentException(
                        "animation_machine finite action " + actionId + " requires a non-blank default_state");
            }
            // phase_states keys are matched case-sensitively against the allowed list, which
            // includes the super_ phases that state_phases values may not use.
            Map<String, String> phaseStates = stringMap(action, "phase_states");
            for (String phase : phaseStates.keySet()) {
                if (!List.of("enter", "loop", "exit", "action", "super_enter", "super_loop", "super_exit")
                        .contains(phase)) {
                    throw new IllegalArgumentException("Unsupported animation_machine phase '" + phase
                            + "' in action " + actionId);
                }
            }
            // Continuous actions need non-blank states for enter, loop and exit, so phase_states
            // {enter: a, loop: b} fails on exit.
            if ("continuous".equals(type)) {
                for (String requiredPhase : List.of("enter", "loop", "exit")) {
                    String state = phaseStates.get(requiredPhase);
                    if (state == null || state.isBlank()) {
                        throw new IllegalArgumentException("animation_machine continuous action " + actionId
                                + " requires phase_states." + requiredPhase);
                    }
                }
            }
            // state_phases maps a state name to one of the four normalized phases; values are not
            // trimmed or lowercased, so "Loop" is rejected.
            Map<String, String> statePhases = stringMap(action, "state_phases");
            for (Map.Entry<String, String> statePhase : statePhases.entrySet()) {
                if (statePhase.getKey().isBlank()) {
                    throw new IllegalArgumentException(
                            "animation_machine action " + actionId + " contains a blank state_phases key");
                }
                if (!List.of("enter", "loop", "exit", "action").contains(statePhase.getValue())) {
                    throw new IllegalArgumentException("Unsupported animation_machine normalized phase '"
                            + statePhase.getValue() + "' in action " + actionId);
                }
            }
            List<GunDefinition.AnimationStateRule> variants = animationStateRules(action, actionId);
            // visual defaults to true and pre_fire_mode to presentation. first_shot_delay_ms is -1
            // when absent and is otherwise taken as given, with no range check.
            actions.put(actionId, new GunDefinition.AnimationMachineAction(
                    type,
                    GunJsonValues.booleanValue(action, "visual", true),
                    defaultState,
                    phaseStates,
                    statePhases,
                    variants,
                    animationMachineSequences(action, actionId),
                    animationMachineEvents(action, actionId),
                    GunJsonValues.string(action, "pre_fire_mode", "presentation"),
                    action.has("first_shot_delay_ms") ? action.get("first_shot_delay_ms").getAsInt() : -1));
        });
        // Interrupts are read only after every action is in the map, because the reference check
        // needs the full set of declared ids.
        List<GunDefinition.AnimationInterruptRule> interrupts = animationInterruptRules(machine, "interrupts");
        validateAnimationMachineReferences(actions, interrupts);
        return new GunDefinition.AnimationMachine(version, Map.copyOf(actions), interrupts);
    }

    /**
     * Each variant object gives a target state, a priority range-checked to -10000..10000 (default
     * 0), when conditions checked by WeaponCondition.validate, and a transition in 0..1 (default
     * 0). Array order is kept in the returned immutable list.
     */
    private static List<GunDefinition.AnimationStateRule> animationStateRules(
            JsonObject action, String actionId) {
        if (!action.has("variants")) return List.of();
        if (!action.get("variants").isJsonArray()) {
            throw new IllegalArgumentException(
                    "animation_machine action " + actionId + " variants must be an array");
        }
        List<GunDefinition.AnimationStateRule> parsed = new ArrayList<>();
        action.getAsJsonArray("variants").forEach(element -> {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " contains a non-object variant");
            }
            JsonObject rule = element.getAsJsonObject();
            String state = GunJsonValues.requiredString(rule, "state").trim();
            Map<String, String> conditions = stringMap(rule, "when");
            WeaponCondition.validate(conditions, "animation_machine action " + actionId + " variant");
            parsed.add(new GunDefinition.AnimationStateRule(state,
                    integer(rule, "priority", 0, -10000, 10000),
                    conditions, decimal(rule, "transition", 0F, 0F, 1F)));
        });
        return List.copyOf(parsed);
    }

    /**
     * Each sequence must hold a non-empty steps array, and every step names a state and a phase. A
     * step's marker defaults to its state name, and the sequence's priority and when conditions
     * are checked as for variants.
     */
    private static List<GunDefinition.AnimationMachineSequence> animationMachineSequences(
            JsonObject action, String actionId) {
        if (!action.has("sequences")) return List.of();
        if (!action.get("sequences").isJsonArray()) {
            throw new IllegalArgumentException(
                    "animation_machine action " + actionId + " sequences must be an array");
        }
        List<GunDefinition.AnimationMachineSequence> parsed = new ArrayList<>();
        action.getAsJsonArray("sequences").forEach(element -> {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " contains a non-object sequence");
            }
            JsonObject sequence = element.getAsJsonObject();
            if (!sequence.has("steps") || !sequence.get("steps").isJsonArray()) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " sequence requires a steps array");
            }
            List<GunDefinition.AnimationMachineStep> steps = new ArrayList<>();
            sequence.getAsJsonArray("steps").forEach(stepElement -> {
                if (!stepElement.isJsonObject()) {
                    throw new IllegalArgumentException(
                            "animation_machine action " + actionId + " contains a non-object sequence step");
                }
                JsonObject step = stepElement.getAsJsonObject();
                String state = GunJsonValues.requiredString(step, "state").trim();
                String phase = GunJsonValues.requiredString(step, "phase").trim()
                        .toLowerCase(Locale.ROOT);
                // The phase is lowercased before this check, so "LOOP" is accepted as loop, unlike
                // state_phases values.
                if (!List.of("enter", "loop", "exit", "action").contains(phase)) {
                    throw new IllegalArgumentException(
                            "Unsupported animation_machine sequence phase in action " + actionId + ": " + phase);
                }
                steps.add(new GunDefinition.AnimationMachineStep(state,
                        GunJsonValues.string(step, "marker", state).trim(), phase));
            });
            // An empty steps array passes the array check above, so emptiness is rejected here.
            if (steps.isEmpty()) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " sequence cannot be empty");
            }
            Map<String, String> conditions = stringMap(sequence, "when");
            WeaponCondition.validate(conditions, "animation_machine action " + actionId + " sequence");
            parsed.add(new GunDefinition.AnimationMachineSequence(
                    integer(sequence, "priority", 0, -10000, 10000), conditions, List.copyOf(steps)));
        });
        return List.copyOf(parsed);
    }

    /**
     * Each event names one of three effect types and a marker (default "action"). Its offset must
     * be 0 to 60000 ms (default 0), and it may be gated by when conditions.
     */
    private static List<GunDefinition.AnimationMachineEvent> animationMachineEvents(
            JsonObject action, String actionId) {
        if (!action.has("events")) return List.of();
        if (!action.get("events").isJsonArray()) {
            throw new IllegalArgumentException(
                    "animation_machine action " + actionId + " events must be an array");
        }
        List<GunDefinition.AnimationMachineEvent> parsed = new ArrayList<>();
        action.getAsJsonArray("events").forEach(element -> {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException(
                        "animation_machine action " + actionId + " contains a non-object event");
            }
            JsonObject event = element.getAsJsonObject();
            String type = GunJsonValues.requiredString(event, "type").trim().toLowerCase(Locale.ROOT);
            if (!List.of("shot_effects", "fire_sound", "recoil").contains(type)) {
                throw new IllegalArgumentException(
                        "Unsupported animation_machine event type in action " + actionId + ": " + type);
            }
            Map<String, String> conditions = stringMap(event, "when");
            WeaponCondition.validate(conditions, "animation_machine action " + actionId + " event");
            parsed.add(new GunDefinition.AnimationMachineEvent(type,
                    GunJsonValues.string(event, "marker", "action").trim(),
                    integer(event, "offset_ms", 0, 0, 60000), conditions));
        });
        return List.copyOf(parsed);
    }

    private static List<GunDefinition.AnimationInterruptRule> animationInterruptRules(
            JsonObject owner, String key) {
        if (!owner.has(key)) return List.of();
        if (!owner.get(key).isJsonArray()) {
            // The message always says animation_machine.interrupts, whatever key was passed in.
            throw new IllegalArgumentException("animation_machine.interrupts must be an array");
        }
        List<GunDefinition.AnimationInterruptRule> parsed = new ArrayList<>();
        owner.getAsJsonArray(key).forEach(element -> {
            if (!element.isJsonObject()) {
                throw new IllegalArgumentException(
                        "animation_machine.interrupts contains a non-object rule");
            }
            JsonObject rule = element.getAsJsonObject();
            // A missing active or incoming field defaults to "*".
            String active = GunJsonValues.string(rule, "active", "*").trim();
            String incoming = GunJsonValues.string(rule, "incoming", "*").trim();
            String decision = GunJsonValues.string(rule, "decision", "default")
                    .trim().toLowerCase(Locale.ROOT);
            // A rule whose active or incoming is blank after trimming is skipped before decision
            // or reason are checked. Returning from the lambda skips only this element.
            if (active.isEmpty() || incoming.isEmpty()) return;
            if (!List.of("default", "allow", "interrupt", "reject", "queue", "pause_resume").contains(decision)) {
                throw new IllegalArgumentException("Unsupported animation interrupt decision: " + decision);
            }
            String reason = GunJsonValues.requiredString(rule, "reason").trim();
            if (reason.isEmpty()) {
                throw new IllegalArgumentException(
                        "animation_machine.interrupts reason cannot be blank");
            }
            // The progress bounds default to the full 0..1 window. A min of 0.6 with a max of 0.4
            // is rejected, while 0.4 with 0.4 is allowed.
            float minProgress = decimal(rule, "min_progress", 0F, 0F, 1F);
            float maxProgress = decimal(rule, "max_progress", 1F, 0F, 1F);
            if (minProgress > maxProgress) {
                throw new IllegalArgumentException(
                        "animation interrupt min_progress cannot exceed max_progress");
            }
            parsed.add(new GunDefinition.AnimationInterruptRule(active, incoming, decision,
                    minProgress, maxProgress,
                    GunJsonValues.stringList(rule, "phases", List.of()),
                    integer(rule, "priority", 0, -10000, 10000),
                    decimal(rule, "transition", 0F, 0F, 1F), reason));
        });
        return List.copyOf(parsed);
    }

    /**
     * The active and incoming expressions of each interrupt must name only keys of the parsed
     * action map.
     */
    private static void validateAnimationMachineReferences(
            Map<String, GunDefinition.AnimationMachineAction> actions,
            List<GunDefinition.AnimationInterruptRule> interrupts) {
        for (GunDefinition.AnimationInterruptRule rule : interrupts) {
            validateAnimationActionExpression(actions, rule.active(), "active");
            validateAnimationActionExpression(actions, rule.incoming(), "incoming");
        }
    }

    private static void validateAnimationActionExpression(
            Map<String, GunDefinition.AnimationMachineAction> actions, String expression, String field) {
        // Expressions are pipe-separated: "reload | fire" splits into reload and fire, and each
        // must be a declared action. "*" and empty segments, as in "fire||reload", pass.
        for (String raw : expression.split("\\|")) {
            String action = raw.trim();
            if (!action.isEmpty() && !"*".equals(action) && !actions.containsKey(action)) {
                throw new IllegalArgumentException(
                        "animation_machine.interrupts references undeclared " + field + " action: " + action);
            }
        }
    }

    /**
     * Reads an int or uses the fallback, then rejects anything outside min..max inclusive. The
     * fallback is checked too, so a priority of 10001 throws while an absent one gives 0.
     */
    private static int integer(JsonObject json, String key, int fallback, int min, int max) {
        int value = json.has(key) ? json.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Float counterpart of integer with the same inclusive bounds, so a transition of 1.5 throws.
     */
    private static float decimal(
            JsonObject json, String key, float fallback, float min, float max) {
        float value = json.has(key) ? json.get(key).getAsFloat() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Keeps only primitive values, read as strings, so numbers and booleans become their string
     * form and nested values are dropped. The returned copy is immutable.
     */
    private static Map<String, String> stringMap(JsonObject json, String key) {
        JsonObject object = GunJsonValues.object(json, key);
        Map<String, String> values = new HashMap<>();
        object.entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive()) {
                values.put(entry.getKey(), entry.getValue().getAsString());
            }
        });
        return Map.copyOf(values);
    }

    /**
     * Immutable bundle returned by parse; pairedAimActions holds the primitive string entries of
     * paired_aim_actions.
     */
    record Settings(
            Map<String, String> clips,
            Map<String, String> events,
            Map<String, String> pairedAimActions,
            GunDefinition.AnimationMachine machine) {}
}
