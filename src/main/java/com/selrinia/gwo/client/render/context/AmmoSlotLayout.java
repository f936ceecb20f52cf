/*
 * Finds ammo marker nodes in a model, meaning names made of a prefix followed by digits. Each
 * marker becomes a slot with its ordinal, bone index, scope and the set of itself plus its
 * ancestors. Scope comes from explicit node lists or from root ancestry in `AmmoSlotSettings`.
 * Slots are sorted by ordinal, then name, and are grouped by scope in that same order.
 * `visibleSlots` walks that order and decides, for an ammo count, chamber state and an optional
 * reload magazine, which rounds to draw.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class AmmoSlotLayout {
    public static final AmmoSlotLayout EMPTY = new AmmoSlotLayout(List.of());

    private final List<Slot> slots;
    /**
     * Holds a key for every scope, so lookups for a scope with no slots return an empty list.
     */
    private final Map<Scope, List<Slot>> byScope;

    private AmmoSlotLayout(List<Slot> slots) {
        this.slots = List.copyOf(slots);
        EnumMap<Scope, List<Slot>> grouped = new EnumMap<>(Scope.class);
        for (Scope scope : Scope.values()) grouped.put(scope, new ArrayList<>());
        for (Slot slot : slots) grouped.get(slot.scope()).add(slot);
        grouped.replaceAll((scope, values) -> List.copyOf(values));
        this.byScope = Collections.unmodifiableMap(grouped);
    }

    public static AmmoSlotLayout scan(GltfModelCache.BakedGltfModel model, AmmoSlotSettings settings) {
        // With no bone lookup, every slot gets bone index -1.
        return scan(model, settings, ignored -> -1);
    }

    static AmmoSlotLayout scan(
        GltfModelCache.BakedGltfModel model,
        AmmoSlotSettings settings,
        ToIntFunction<String> boneIndex
    ) {
        if (model == null) return EMPTY;
        return scan(
            model.nodeNames(),
            name -> {
                GltfModelCache.NodeInfo info = model.nodeInfo(name);
                // An unknown node maps to a null parent, which ends both ancestor walks.
                return info == null ? null : info.parent();
            },
            boneIndex,
            settings
        );
    }

    static AmmoSlotLayout scan(
        Iterable<String> nodeNames,
        Function<String, String> parent,
        ToIntFunction<String> boneIndex,
        AmmoSlotSettings settings
    ) {
        if (nodeNames == null) return EMPTY;
        AmmoSlotSettings resolved = settings == null ? AmmoSlotSettings.DEFAULT : settings;
        List<Slot> result = new ArrayList<>();
        for (String name : nodeNames) {
            int ordinal = ordinal(name, resolved.markerPrefix());
            if (ordinal < 0) continue;
            // Collects the marker itself and each parent up the chain. The walk stops at a null or
            // blank name, a repeated name (a cycle) or after 256 steps.
            Set<String> ancestors = new HashSet<>();
            int guard = 0;
            for (String current = name;
                 guard < 256 && current != null && !current.isBlank() && ancestors.add(current);
                 current = parent == null ? null : parent.apply(current), guard++) {
            }
            result.add(new Slot(
                name,
                ordinal,
                boneIndex.applyAsInt(name),
                scope(name, parent, resolved),
                Set.copyOf(ancestors)
            ));
        }
        // For example, j_ammo_2, j_ammo_10 and j_ammo_1 sort as 1, 2, 10. DESCENDING gives 10, 2,
        // 1 and also reverses the name tie-break.
        Comparator<Slot> comparator = Comparator.comparingInt(Slot::ordinal).thenComparing(Slot::nodeName);
        if (resolved.fillOrder() == AmmoSlotSettings.FillOrder.DESCENDING) {
            comparator = comparator.reversed();
        }
        result.sort(comparator);
        return result.isEmpty() ? EMPTY : new AmmoSlotLayout(result);
    }

    public List<Slot> slots() {
        return slots;
    }

    public List<Slot> slots(Scope scope) {
        return scope == null ? List.of() : byScope.getOrDefault(scope, List.of());
    }

    public int size(Scope scope) {
        return slots(scope).size();
    }

    public boolean empty() {
        return slots.isEmpty();
    }

    public boolean supportsExpectedSlots(Scope scope, AmmoSlotSettings settings) {
        int expected = settings == null ? 0 : settings.expectedSlots();
        // An expected count of zero, or missing settings, means any number of slots is accepted.
        return expected <= 0 || size(scope) >= expected;
    }

    public List<Slot> visibleSlots(int ammo) {
        // Assumes the chamber holds a round whenever ammo is positive.
        return visibleSlots(ammo, ammo > 0);
    }

    public List<Slot> visibleSlots(int ammo, boolean chamberLoaded) {
        return visibleSlots(ammo, chamberLoaded, ReloadMagazineVisual.NONE);
    }

    public List<Slot> visibleSlots(int ammo, boolean chamberLoaded, ReloadMagazineVisual replacement) {
        if (slots.isEmpty()) return List.of();
        int rounds = Math.max(0, ammo);
        // The chamber takes one round first. For example, ammo 5 with a loaded chamber shows the
        // chamber slot plus the first 4 in-gun magazine slots in sort order, while ammo 0 shows
        // neither.
        boolean occupiedChamber = chamberLoaded && rounds > 0;
        int magazineRounds = Math.max(0, rounds - (occupiedChamber ? 1 : 0));
        EnumMap<Scope, Integer> visited = new EnumMap<>(Scope.class);
        List<Slot> visible = new ArrayList<>();
        int replacementIndex = 0;
        for (Slot slot : slots) {
            // A 1-based count of slots seen so far in this slot's scope, following sort order.
            int scopeIndex = visited.merge(slot.scope(), 1, Integer::sum);
            boolean occupied = switch (slot.scope()) {
                case MAGAZINE_IN_GUN -> scopeIndex <= magazineRounds;
                case MAGAZINE_IN_HAND -> true;
                case CHAMBER -> occupiedChamber;
                case OTHER -> false;
            };
            // Non-chamber slots under the replacement magazine root ignore their scope rule. They
            // are counted across scopes in sort order, and only the first `replacement.rounds()`
            // of them show. For example, with rounds 2, the third matching slot is hidden.
            if (!replacement.root().isBlank()
                && slot.scope() != Scope.CHAMBER
                && slot.ancestors().contains(replacement.root())) {
                replacementIndex++;
                occupied = replacementIndex <= replacement.rounds();
            }
            if (occupied) visible.add(slot);
        }
        return List.copyOf(visible);
    }

    private static int ordinal(String name, String prefix) {
        // A name that lacks the prefix, or equals it exactly, is not a marker.
        if (name == null || !name.startsWith(prefix) || name.length() == prefix.length()) return -1;
        String suffix = name.substring(prefix.length());
        for (int i = 0; i < suffix.length(); i++) {
            // Only digit characters may follow the prefix, so signs are rejected. For example,
            // "j_ammo_07" gives 7, and a value too large for an int gives -1.
            if (!Character.isDigit(suffix.charAt(i))) return -1;
        }
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Explicit node lists win over root ancestry and are checked in the order gun, hand, chamber.
     * A marker matching nothing falls back to CHAMBER, unless the settings name a chamber root or
     * chamber nodes, in which case it becomes OTHER.
     */
    private static Scope scope(String name, Function<String, String> parent, AmmoSlotSettings settings) {
        if (settings.magazineInGunNodes().contains(name)) return Scope.MAGAZINE_IN_GUN;
        if (settings.magazineInHandNodes().contains(name)) return Scope.MAGAZINE_IN_HAND;
        if (settings.chamberNodes().contains(name)) return Scope.CHAMBER;
        if (descendantOf(name, settings.magazineInGunRoot(), parent)) return Scope.MAGAZINE_IN_GUN;
        if (descendantOf(name, settings.magazineInHandRoot(), parent)) return Scope.MAGAZINE_IN_HAND;
        if (!settings.chamberRoot().isBlank() && descendantOf(name, settings.chamberRoot(), parent)) {
            return Scope.CHAMBER;
        }
        return settings.explicitlyScopesChamber() ? Scope.OTHER : Scope.CHAMBER;
    }

    private static boolean descendantOf(String name, String root, Function<String, String> parent) {
        if (name == null || root == null || root.isBlank() || parent == null) return false;
        int guard = 0;
        // The check starts at the name itself, so a marker named as the root counts as its own
        // descendant. The walk stops on a null or blank name, a node that is its own parent, or
        // after 256 steps.
        for (String current = name, next = null; guard < 256 && current != null && !current.isBlank();
             current = next, guard++) {
            if (root.equals(current)) return true;
            next = parent.apply(current);
            if (current.equals(next)) return false;
        }
        return false;
    }

    public enum Scope {
        MAGAZINE_IN_GUN,
        MAGAZINE_IN_HAND,
        CHAMBER,
        OTHER
    }

    public record Slot(String nodeName, int ordinal, int boneIndex, Scope scope, Set<String> ancestors) {
        public Slot(String nodeName, int ordinal, int boneIndex, Scope scope) {
            this(nodeName, ordinal, boneIndex, scope, Set.of());
        }
    }
}
