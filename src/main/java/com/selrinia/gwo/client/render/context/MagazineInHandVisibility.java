package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.runtime.RenderPreparationOptions;

import java.util.Map;
import java.util.function.Function;

/**
 * Visibility policy for the in-hand magazine subtree.
 *
 * <p>The configured action list is an allow-list: when the key is present, the
 * magazine subtree is shown only in first person while a listed action (or an
 * action whose animation override names the current clip) is active, and hidden
 * otherwise. States without the key are never affected.</p>
 */
public final class MagazineInHandVisibility {
    public static final String VISIBLE_ACTIONS_KEY = "magazine_in_hand_visible_actions";

    private MagazineInHandVisibility() {}

    /**
     * Return true when the bone lies in the in-hand magazine subtree and no
     * configured action currently allows it to be shown. States without the key
     * never hide anything.
     */
    public static boolean shouldHide(Map<String, String> states, String boneName,
                                     boolean firstPersonView,
                                     String firstPersonAction,
                                     String resolvedAnimationClip,
                                     Function<String, String> parentResolver) {
        // Without the key the policy is off, so nothing is hidden regardless of view or action.
        if (states == null || !states.containsKey(VISIBLE_ACTIONS_KEY) || boneName == null
                || boneName.isBlank()) return false;
        String root = magazineRoot(states);
        return inSubtree(boneName, root, parentResolver) && !visibleForConfiguredAction(
                states, firstPersonView, firstPersonAction, resolvedAnimationClip);
    }

    /** Whether the configured actions allow the magazine to be shown. */
    public static boolean visibleForConfiguredAction(Map<String, String> states,
                                                     boolean firstPersonView,
                                                     String firstPersonAction,
                                                     String resolvedAnimationClip) {
        // Absent key means always visible; a present key with no matching action means hidden.
        if (states == null || !states.containsKey(VISIBLE_ACTIONS_KEY)) return true;
        String configured = states.get(VISIBLE_ACTIONS_KEY);
        // Third person never shows the subtree once the key is set, whatever the action.
        return firstPersonView && (matchesAction(configured, firstPersonAction)
                || matchesAction(configured, resolvedAnimationClip)
                || matchesAnimationOverride(states, configured, firstPersonAction)
                || matchesAnimationOverride(states, configured, resolvedAnimationClip));
    }

    /**
     * Match a configured action whose animation override names the given clip.
     */
    private static boolean matchesAnimationOverride(Map<String, String> states, String configured,
                                                    String actualClip) {
        // Splits configured on commas, semicolons and whitespace; for "reload, inspect" each
        // action's "animation_override.<action>" state is compared case-insensitively with the
        // trimmed clip.
        if (configured == null || configured.isBlank() || actualClip == null || actualClip.isBlank()) return false;
        int start = 0;
        // Running to length() inclusive treats the end of the string as a final separator so the
        // last token is checked.
        for (int i = 0; i <= configured.length(); i++) {
            boolean separator = i == configured.length() || configured.charAt(i) == ','
                    || configured.charAt(i) == ';' || Character.isWhitespace(configured.charAt(i));
            if (!separator) continue;
            // Consecutive separators yield empty tokens, which this length check skips.
            if (i > start) {
                String action = configured.substring(start, i);
                String override = states.get("animation_override." + action);
                if (override != null && override.equalsIgnoreCase(actualClip.trim())) return true;
            }
            start = i + 1;
        }
        return false;
    }

    /**
     * Same tokenisation as above; the action is trimmed by index bounds and compared
     * case-insensitively by length plus regionMatches, without allocating substrings.
     */
    static boolean matchesAction(String configured, String action) {
        if (configured == null || configured.isBlank() || action == null || action.isBlank()) return false;
        int actionStart = 0;
        int actionEnd = action.length();
        while (actionStart < actionEnd && Character.isWhitespace(action.charAt(actionStart))) actionStart++;
        while (actionEnd > actionStart && Character.isWhitespace(action.charAt(actionEnd - 1))) actionEnd--;
        int start = 0;
        for (int i = 0; i <= configured.length(); i++) {
            boolean separator = i == configured.length() || configured.charAt(i) == ','
                    || configured.charAt(i) == ';' || Character.isWhitespace(configured.charAt(i));
            if (!separator) continue;
            if (i > start && i - start == actionEnd - actionStart && configured.regionMatches(true,
                    start, action, actionStart, actionEnd - actionStart)) return true;
            start = i + 1;
        }
        return false;
    }


    /**
     * Both branches are expected to yield the same root; the option only picks the cheaper one.
     */
    static String magazineRoot(Map<String, String> states) {
        // The fast path reads the root straight from the states instead of
        // building the complete AmmoSlotSettings.
        return RenderPreparationOptions.magazineRoot()
                ? AmmoSlotSettings.magazineInHandRootFromStates(states)
                : AmmoSlotSettings.fromStates(states).magazineInHandRoot();
    }
    static boolean inSubtree(String boneName, String root,
                             Function<String, String> parentResolver) {
        if (root == null || root.isBlank()) return false;
        String current = boneName;
        // Bound the walk in case the parent chain forms a cycle.
        for (int guard = 0; guard < 256 && current != null && !current.isBlank(); guard++) {
            // Matches the root itself or a path under it: root "mag" matches "mag/round" but not
            // "magazine".
            if (root.equals(current) || current.length() > root.length()
                    && current.charAt(root.length()) == '/' && current.startsWith(root)) {
                return true;
            }
            if (parentResolver == null) return false;
            String parent = parentResolver.apply(current);
            // A resolver that returns its own input would otherwise loop until the guard.
            if (current.equals(parent)) return false;
            current = parent;
        }
        return false;
    }

}
