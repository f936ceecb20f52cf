/*
 * Turns an animation-machine action into a plan of timed steps and events in milliseconds. plan
 * picks the first matching sequence by priority and lays its steps end to end using the supplied
 * duration function. It records where each marker and state starts, then places each matching
 * event at its marker time plus its offset. fromShot rebases an existing plan so the step marked
 * shot starts at zero, dropping anything earlier.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * Resolves one declarative animation-machine action into a deterministic timeline plan.
 */
public final class AnimationMachinePlanner {
    private AnimationMachinePlanner() {
    }

    public static Plan plan(
            String actionId,
            String selectedState,
            GunDefinition definition,
            AnimationStateSelector.Context context,
            ToLongFunction<String> durationResolver
    ) {
        // A null or blank selected state falls back to the action id, and a missing duration
        // resolver makes every state last 1 ms.
        String safeState = selectedState == null || selectedState.isBlank() ? actionId : selectedState;
        ToLongFunction<String> durations = durationResolver == null ? state -> 1L : durationResolver;
        GunDefinition.AnimationMachineAction action = definition == null
                ? null
                : definition.animationMachine().action(actionId);
        Map<String, String> values = context == null
                ? Map.of("selected_state", safeState)
                : withSelectedState(context.values(safeState), safeState);
        GunDefinition.AnimationMachineSequence sequence = selectSequence(action, values);
        // Without a matching sequence, the plan uses one step that plays the selected state under
        // the shot marker.
        List<GunDefinition.AnimationMachineStep> authoredSteps = sequence == null
                ? List.of(new GunDefinition.AnimationMachineStep(safeState, "shot"))
                : sequence.steps();
        List<Step> steps = new ArrayList<>(authoredSteps.size());
        Map<String, Long> markers = new LinkedHashMap<>();
        long cursor = 0L;
        for (GunDefinition.AnimationMachineStep authored : authoredSteps) {
            // Each step lasts at least 1 ms and steps run back to back: durations 200 and 300
            // start at 0 and 200.
            long duration = Math.max(1L, durations.applyAsLong(authored.state()));
            steps.add(new Step(
                    authored.state(),
                    authored.marker(),
                    RuntimeActionPhase.parse(authored.phase()),
                    cursor,
                    duration
            ));
            // putIfAbsent keeps the first occurrence, so a marker or state name reused by a later
            // step still resolves to its earliest start.
            markers.putIfAbsent(authored.marker(), cursor);
            markers.putIfAbsent(authored.state(), cursor);
            cursor += duration;
        }
        // Chained follow-up states of the last step count towards the action's duration.
        if (!authoredSteps.isEmpty()) {
            cursor += followUpDuration(authoredSteps.getLast().state(), definition, durations);
        }
        // action and shot resolve to 0 unless a step already claimed those names.
        markers.putIfAbsent("action", 0L);
        markers.putIfAbsent("shot", 0L);
        List<Event> events = new ArrayList<>();
        if (action != null) {
            for (GunDefinition.AnimationMachineEvent event : action.events()) {
                // Events whose conditions do not match the values are skipped before their marker
                // is checked.
                if (!AnimationStateSelector.matches(event.conditions(), values)) {
                    continue;
                }
                Long markerTime = markers.get(event.marker());
                if (markerTime == null) {
                    // An event naming a marker that no step, state or default provides fails the
                    // whole plan rather than being dropped.
                    throw new IllegalArgumentException(
                            "animation_machine action " + actionId + " event references missing marker: "
                                    + event.marker()
                    );
                }
                events.add(new Event(event.type(), markerTime + event.offsetMs()));
            }
        }
        events.sort(Comparator.comparingLong(Event::timeMs));
        // The plan lasts until the later of the step end and 1 ms past the last event. With no
        // events, the -1 + 1 term is 0 and adds nothing.
        long eventEnd = events.stream().mapToLong(Event::timeMs).max().orElse(-1L) + 1L;
        return new Plan(Math.max(Math.max(1L, cursor), eventEnd), List.copyOf(steps), List.copyOf(events));
    }

    /**
     * Walks the nextState chain from the last step and sums durations. It stops at a missing or
     * blank next state, a state already visited, a missing channel or a looping channel. For
     * example, reload to reload_end (400 ms) to a looping idle adds 400.
     */
    private static long followUpDuration(
            String lastState,
            GunDefinition definition,
            ToLongFunction<String> durations
    ) {
        if (definition == null || lastState == null || lastState.isBlank()) {
            return 0L;
        }
        Set<String> visited = new HashSet<>();
        visited.add(lastState);
        long duration = 0L;
        String state = lastState;
        while (true) {
            GunDefinition.AnimationChannel channel = definition.animationController().channel(state);
            if (channel == null || channel.nextState() == null || channel.nextState().isBlank()) {
                return duration;
            }
            String next = channel.nextState();
            if (!visited.add(next)) {
                return duration;
            }
            GunDefinition.AnimationChannel nextChannel = definition.animationController().channel(next);
            // A looping continuation has no finite end, so it is not counted.
            if (nextChannel == null || nextChannel.loop()) {
                return duration;
            }
            long nextDuration = Math.max(1L, durations.applyAsLong(next));
            // Saturates at Long.MAX_VALUE instead of wrapping on overflow.
            duration = Long.MAX_VALUE - duration < nextDuration
                    ? Long.MAX_VALUE
                    : duration + nextDuration;
            state = next;
        }
    }

    private static GunDefinition.AnimationMachineSequence selectSequence(
            GunDefinition.AnimationMachineAction action,
            Map<String, String> values
    ) {
        if (action == null || action.sequences().isEmpty()) {
            return null;
        }
        List<IndexedSequence> sequences = new ArrayList<>(action.sequences().size());
        for (int index = 0; index < action.sequences().size(); index++) {
            sequences.add(new IndexedSequence(index, action.sequences().get(index)));
        }
        // Tries sequences with higher priority first, then those with more conditions, then in
        // declaration order, so the most specific sequence is tried before catch-alls.
        sequences.sort(Comparator.comparingInt((IndexedSequence value) -> value.sequence().priority()).reversed()
                .thenComparing(Comparator.comparingInt(
                        (IndexedSequence value) -> value.sequence().conditions().size()).reversed())
                .thenComparingInt(IndexedSequence::index));
        for (IndexedSequence candidate : sequences) {
            if (AnimationStateSelector.matches(candidate.sequence().conditions(), values)) {
                return candidate.sequence();
            }
        }
        return null;
    }

    private static Map<String, String> withSelectedState(
            Map<String, String> values,
            String selectedState
    ) {
        // selected_state overwrites any existing value under that key, and the returned map is
        // unmodifiable.
        HashMap<String, String> result = new HashMap<>(values);
        result.put("selected_state", selectedState);
        return Map.copyOf(result);
    }

    public static Plan fromShot(Plan plan) {
        // Throws when no step carries the shot marker. Steps and events before the first shot step
        // are discarded and the rest shifted: a shot at 150 in a 600 ms plan gives a 450 ms plan.
        long offset = plan.steps().stream()
                .filter(s -> "shot".equals(s.marker()))
                .mapToLong(Step::timeMs).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Gated fire sequence needs a shot marker"));

        return new Plan(plan.durationMs() - offset,
                plan.steps().stream()
                        .filter(s -> s.timeMs() >= offset)
                        .map(s -> new Step(s.state(), s.marker(), s.phase(),
                                s.timeMs() - offset, s.durationMs()))
                        .toList(),
                plan.events().stream()
                        .filter(e -> e.timeMs() >= offset)
                        .map(e -> new Event(e.type(), e.timeMs() - offset))
                        .toList());

    }

    public record Plan(long durationMs, List<Step> steps, List<Event> events) {
        public Plan {
            // Normalizes any input: the duration is at least 1 ms, and null lists become empty
            // immutable lists.
            durationMs = Math.max(1L, durationMs);
            steps = steps == null ? List.of() : List.copyOf(steps);
            events = events == null ? List.of() : List.copyOf(events);
        }
    }

    public record Step(String state, String marker, RuntimeActionPhase phase,
            long timeMs, long durationMs) {
    }

    public record Event(String type, long timeMs) {
    }

    private record IndexedSequence(int index, GunDefinition.AnimationMachineSequence sequence) {
    }
}
