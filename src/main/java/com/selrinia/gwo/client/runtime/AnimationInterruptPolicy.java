/*
 * Decides what happens when a new gun task arrives while another is running. The public resolve
 * takes the gun definition from the incoming task's item stack, falling back to the active task's
 * stack. It then tries the gun's authored interrupt rules, then its melee chain timing, then the
 * runtime arbitration matrix keyed by the two task ids; the first non-DEFAULT answer is used.
 * Authored rules are sorted, filtered by progress window, and matched on task id, interrupt group,
 * state name and phase using pipe-separated expressions.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class AnimationInterruptPolicy {
    private AnimationInterruptPolicy() {
    }

    public static Resolution resolve(
            RuntimeGunTaskHandler.Task active,
            RuntimeTaskVariables activeVariables,
            RuntimeGunTaskHandler.Task incoming,
            float activeProgress
    ) {
        GunDefinition definition = definition(incoming);
        if (definition == null) {
            definition = definition(active);
        }
        if (definition == null) {
            return Resolution.DEFAULT;
        }
        return resolve(definition, active, activeVariables, incoming, activeProgress);
    }

    static Resolution resolve(
            GunDefinition definition,
            RuntimeGunTaskHandler.Task active,
            RuntimeTaskVariables activeVariables,
            RuntimeGunTaskHandler.Task incoming,
            float activeProgress
    ) {
        if (definition == null || active == null || incoming == null) {
            return Resolution.DEFAULT;
        }
        // The state comes from action_state. The raw phase comes from reload_phase and falls back
        // to that state. The normalized phase comes from action_phase and falls back to the ACTION
        // phase id.
        String activeState = activeVariables == null ? "" : activeVariables.getString("action_state", "");
        String rawPhase = activeVariables == null ? "" : activeVariables.getString("reload_phase", activeState);
        String normalizedPhase = activeVariables == null
                ? "" : activeVariables.getString("action_phase", RuntimeActionPhase.ACTION.id());
        // When the two phases differ they are joined with a pipe: raw "x" and normalized "y" give
        // "x|y", which matchesPhase splits back into two values so a rule can name either one.
        String phase = rawPhase.equals(normalizedPhase) || normalizedPhase.isBlank()
                ? rawPhase : rawPhase + "|" + normalizedPhase;
        Resolution authored = resolve(
                definition.animationMachine().interrupts(),
                active,
                activeState,
                phase,
                incoming,
                activeProgress
        );
        // A matching authored rule whose decision parses to DEFAULT also falls through here, so
        // melee timing and then the matrix get their turn.
        if (authored.decision() != Decision.DEFAULT) {
            return authored;
        }
        Resolution meleeChain = MeleeActionTiming.resolve(
                definition.melee(), active, incoming, activeProgress);
        return meleeChain.decision() == Decision.DEFAULT
                ? RuntimeActionArbitrationMatrix.resolve(active.id(), incoming.id())
                : meleeChain;
    }

    static Resolution resolve(
            List<GunDefinition.AnimationInterruptRule> rules,
            RuntimeGunTaskHandler.Task active,
            String activeState,
            String phase,
            RuntimeGunTaskHandler.Task incoming,
            float activeProgress
    ) {
        if (active == null || incoming == null || rules == null || rules.isEmpty()) {
            return Resolution.DEFAULT;
        }
        // Each rule keeps its original index, so the sort can fall back to declaration order and
        // the reason string can name the rule.
        List<IndexedRule> ordered = new ArrayList<>(rules.size());
        for (int index = 0; index < rules.size(); index++) {
            ordered.add(new IndexedRule(index, rules.get(index)));
        }
        // Highest priority first, then most specific, then declaration order.
        ordered.sort(Comparator.comparingInt((IndexedRule value) -> value.rule().priority()).reversed()
                .thenComparing(Comparator.comparingInt(
                        (IndexedRule value) -> specificity(value.rule())).reversed())
                .thenComparingInt(IndexedRule::index));
        // Progress is clamped to 0..1 and then tested against each rule's inclusive window. For
        // example, 0.5 is skipped by a rule with minProgress 0.6.
        float progress = Math.clamp(activeProgress, 0.0F, 1.0F);
        for (IndexedRule indexed : ordered) {
            GunDefinition.AnimationInterruptRule rule = indexed.rule();
            if (progress < rule.minProgress() || progress > rule.maxProgress()) {
                continue;
            }
            // The active expression is checked against the active task's id, interrupt group and
            // action_state. The incoming expression is checked against the incoming task's id,
            // group and first start-event state name.
            if (!matchesTask(rule.active(), active, activeState)
                    || !matchesTask(rule.incoming(), incoming, stateName(incoming))
                    || !matchesPhase(rule.phases(), phase)) {
                continue;
            }
            // The first rule to pass in sorted order decides. An unrecognised decision word parses
            // to DEFAULT.
            return new Resolution(
                    Decision.parse(rule.decision()),
                    rule.transition(),
                    rule.priority(),
                    "content_rule:" + indexed.index()
            );
        }
        return Resolution.DEFAULT;
    }

    private static boolean matchesTask(
            String expression,
            RuntimeGunTaskHandler.Task task,
            String state
    ) {
        return matchesExpression(expression, List.of(
                task.id(),
                task.interruptGroup(),
                state == null ? "" : state));
    }

    private static boolean matchesPhase(List<String> phases, String phase) {
        if (phases == null || phases.isEmpty()) {
            return true;
        }
        // A blank phase becomes one empty value, so a plain name like "x" cannot match it, but "*"
        // or "!x" can.
        List<String> actual = phase == null || phase.isBlank()
                ? List.of("") : List.of(phase.split("\\|"));
        for (String expression : phases) {
            if (matchesExpression(expression, actual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The expression is lowercased and split on "|" into alternatives, and any one alternative can
     * succeed; "!name" succeeds when no actual value equals name. For example, "reload|!fire"
     * against ids [fire, grp, ""] is false: "reload" is absent and "fire" is present. A null
     * expression acts as "*", and a lone "!" is compared literally.
     */
    private static boolean matchesExpression(String expression, List<String> actualValues) {
        String expected = expression == null ? "*" : expression.trim().toLowerCase(Locale.ROOT);
        if (expected.equals("*")) {
            return true;
        }
        for (String alternative : expected.split("\\|")) {
            String candidate = alternative.trim();
            boolean negate = candidate.startsWith("!") && candidate.length() > 1;
            String value = negate ? candidate.substring(1) : candidate;
            boolean matched = actualValues.stream()
                    .filter(actual -> actual != null)
                    .map(actual -> actual.toLowerCase(Locale.ROOT))
                    .anyMatch(actual -> actual.equals(value));
            if (!negate && matched || negate && !matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores 0 to 4: one point each for a non-wildcard active, a non-wildcard incoming, any
     * phases, and a narrowed progress window. Among rules of equal priority, a score of 3 sorts
     * ahead of 2.
     */
    private static int specificity(GunDefinition.AnimationInterruptRule rule) {
        int score = 0;
        if (!"*".equals(rule.active())) {
            score++;
        }
        if (!"*".equals(rule.incoming())) {
            score++;
        }
        if (!rule.phases().isEmpty()) {
            score++;
        }
        if (rule.minProgress() > 0.0F || rule.maxProgress() < 1.0F) {
            score++;
        }
        return score;
    }

    /**
     * Only animation dispatch tasks carry a stack. The definition is looked up by the content id
     * of the first non-empty stack among their start events, so any other task yields null.
     */
    private static GunDefinition definition(RuntimeGunTaskHandler.Task task) {
        ItemStack stack = stack(task);
        ResourceLocation id = stack == null || stack.isEmpty() ? null : GunData.contentId(stack);
        return id == null ? null : WeaponContentRegistry.get(id);
    }

    private static ItemStack stack(RuntimeGunTaskHandler.Task task) {
        if (task instanceof RuntimeGunTaskHandler.AnimationDispatchTask animationTask) {
            for (RuntimeGunTaskHandler.AnimationDispatch dispatch : animationTask.startEvents()) {
                if (dispatch != null && dispatch.stack() != null && !dispatch.stack().isEmpty()) {
                    return dispatch.stack();
                }
            }
        }
        return null;
    }

    private static String stateName(RuntimeGunTaskHandler.Task task) {
        if (task instanceof RuntimeGunTaskHandler.AnimationDispatchTask animationTask) {
            List<RuntimeGunTaskHandler.AnimationDispatch> events = animationTask.startEvents();
            // Falls back to the task id when there are no start events.
            return events.isEmpty() ? task.id() : events.getFirst().stateName();
        }
        return task.id();
    }

    /**
     * DEFAULT means no opinion, which lets resolution move on to the next source.
     */
    public enum Decision {
        DEFAULT,
        ALLOW,
        INTERRUPT,
        REJECT,
        QUEUE,
        PAUSE_RESUME;

        /**
         * Matching ignores case; null or unknown words become DEFAULT.
         */
        static Decision parse(String value) {
            if (value == null) {
                return DEFAULT;
            }
            return switch (value.toLowerCase(Locale.ROOT)) {
                case "allow" -> ALLOW;
                case "interrupt" -> INTERRUPT;
                case "reject" -> REJECT;
                case "queue" -> QUEUE;
                case "pause_resume" -> PAUSE_RESUME;
                default -> DEFAULT;
            };
        }
    }

    public record Resolution(
            Decision decision,
            float transitionSeconds,
            int priority,
            String reason
    ) {
        public static final Resolution DEFAULT = new Resolution(Decision.DEFAULT, 0.0F, 0, "unresolved");

        /**
         * The reason defaults to "runtime_matrix".
         */
        public Resolution(Decision decision, float transitionSeconds, int priority) {
            this(decision, transitionSeconds, priority, "runtime_matrix");
        }

        /**
         * A null decision becomes DEFAULT, the transition is clamped to 0..1 seconds (1.5 becomes
         * 1.0), and a null reason becomes empty.
         */
        public Resolution {
            decision = decision == null ? Decision.DEFAULT : decision;
            transitionSeconds = Math.clamp(transitionSeconds, 0.0F, 1.0F);
            reason = reason == null ? "" : reason;
        }
    }

    private record IndexedRule(int index, GunDefinition.AnimationInterruptRule rule) {
    }
}
