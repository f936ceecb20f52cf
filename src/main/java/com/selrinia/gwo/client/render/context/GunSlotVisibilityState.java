package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.Map;
import java.util.Set;

/**
 * Expansion of one gun's slot visibility configuration for a given set of
 * occupied slots.
 * <p>
 * {@link #of(GunDefinition.GunBoneVisibility, Set)} collects the show and hide
 * rules that apply to the current occupancy. Per-bone queries then compare the
 * bone name against those rules, walking the baked ancestry when a model is given.
 */
public final class GunSlotVisibilityState {
    /**
     * Shared result for a null or disabled config, no slot rules, or rules that produce nothing;
     * visibility() returns null for it.
     */
    public static final GunSlotVisibilityState EMPTY =
            new GunSlotVisibilityState(java.util.List.of(), java.util.List.of());

    private final java.util.List<String> showRules;
    private final java.util.List<String> hideRules;

    private GunSlotVisibilityState(java.util.List<String> showRules,
                                   java.util.List<String> hideRules) {
        this.showRules = showRules;
        this.hideRules = hideRules;
    }

    /** Prepare one gun's slot-rule set for the current slot occupancy. */
    public static GunSlotVisibilityState of(GunDefinition.GunBoneVisibility config,
                                            Set<String> activeSlotIds) {
        if (config == null || !config.enabled() || config.slotRules().isEmpty()) return EMPTY;
        Set<String> active = activeSlotIds == null ? Set.of() : activeSlotIds;
        java.util.List<String> show = new java.util.ArrayList<>();
        java.util.List<String> hide = new java.util.ArrayList<>();
        // Every slot rule contributes, occupied or not: an occupied slot adds its occupied lists,
        // an empty slot its empty lists, so one rule set mixes both.
        for (Map.Entry<String, GunDefinition.GunBoneSlotVisibility> entry
                : config.slotRules().entrySet()) {
            GunDefinition.GunBoneSlotVisibility rule = entry.getValue();
            // Null rule values are skipped instead of failing the whole configuration.
            if (rule == null) continue;
            boolean occupied = active.contains(entry.getKey());
            show.addAll(occupied ? rule.occupiedShow() : rule.emptyShow());
            hide.addAll(occupied ? rule.occupiedHide() : rule.emptyHide());
        }
        // Rules that expand to no names collapse to EMPTY, so callers can treat "no rules" and "no
        // applicable rules" alike.
        if (show.isEmpty() && hide.isEmpty()) return EMPTY;
        return new GunSlotVisibilityState(java.util.List.copyOf(show),
                java.util.List.copyOf(hide));
    }

    /**
     * Resolve the override for {@code boneName}. A null result means this state
     * holds no rules at all; otherwise the result tells whether the bone is hidden.
     */
    public Boolean visibility(String boneName, GltfModelCache.BakedGltfModel model) {
        // Null tells the caller this state has no opinion, as distinct from false, which means
        // "shown".
        if (showRules.isEmpty() && hideRules.isEmpty()) return null;
        // Show rules win over hide rules; an unmatched bone is not hidden.
        if (matchesAny(boneName, showRules, model)) return false;
        if (matchesAny(boneName, hideRules, model)) return true;
        return false;
    }

    public boolean empty() {
        return showRules.isEmpty() && hideRules.isEmpty();
    }

    private static boolean matchesAny(String boneName,
                                      java.util.List<String> rules,
                                      GltfModelCache.BakedGltfModel model) {
        for (String rule : rules) {
            if (boneMatchesRule(boneName, rule, model)) return true;
        }
        return false;
    }

    /**
     * Match exact names and path prefixes, then walk the baked ancestry for a
     * parent named by the rule. Without a model only the name and path-prefix
     * cases apply.
     */
    private static boolean boneMatchesRule(String boneName,
                                           String rule,
                                           GltfModelCache.BakedGltfModel model) {
        // A blank rule would otherwise match every path through the prefix test below.
        if (boneName == null || rule == null || rule.isBlank()) return false;
        if (boneName.equals(rule)) return true;
        // The appended slash keeps rule "mag" from matching bone "magazine"; it matches "mag/clip"
        // only.
        if (boneName.startsWith(rule + "/")) return true;
        String current = boneName;
        // The walk ends only when a node has no info or no parent; it has no step bound, so a
        // cyclic parent chain would never return.
        while (model != null) {
            GltfModelCache.NodeInfo info = model.nodeInfo(current);
            if (info == null || info.parent() == null || info.parent().isBlank()) return false;
            if (info.parent().equals(rule)) return true;
            current = info.parent();
        }
        return false;
    }
}
