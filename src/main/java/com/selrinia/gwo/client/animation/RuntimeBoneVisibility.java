/*
 * Keeps process-wide sets of hidden and shown bone names and name prefixes until clear. hide and
 * show act on exact names, and hidePrefix and showPrefix act on prefixes; each moves its entry out
 * of the opposite set, so the latest call wins for that entry. Any show beats any hide: an exact
 * or prefix show makes hidden return false, even for a bone hidden by its exact name.
 */
package com.selrinia.gwo.client.animation;

import java.util.HashSet;
import java.util.Set;

/**
 * Global bone visibility overrides; explicit and prefix shows take
 * precedence over hides.
 */
public final class RuntimeBoneVisibility {
    private static final Set<String> HIDDEN_BONES = new HashSet<>();
    private static final Set<String> SHOWN_BONES = new HashSet<>();
    private static final Set<String> HIDDEN_PREFIXES = new HashSet<>();
    private static final Set<String> SHOWN_PREFIXES = new HashSet<>();

    private RuntimeBoneVisibility() {}

    public static void hide(String bone) {
        if (bone == null || bone.isBlank()) return;
        SHOWN_BONES.remove(bone);
        HIDDEN_BONES.add(bone);
    }

    public static void show(String bone) {
        if (bone == null || bone.isBlank()) return;
        HIDDEN_BONES.remove(bone);
        SHOWN_BONES.add(bone);
    }

    /**
     * Returns true for an exact shown name or any shown prefix match; null gives false.
     */
    public static boolean shown(String bone) {
        if (bone == null) return false;
        if (SHOWN_BONES.contains(bone)) return true;
        for (String prefix : SHOWN_PREFIXES) if (bone.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Example: after hidePrefix("mag_") and show("mag_round_1"), hidden("mag_round_1") is false
     * and hidden("mag_round_2") is true.
     */
    public static boolean hidden(String bone) {
        if (bone == null) return false;
        if (shown(bone)) return false;
        if (HIDDEN_BONES.contains(bone)) return true;
        for (String prefix : HIDDEN_PREFIXES) if (bone.startsWith(prefix)) return true;
        return false;
    }

    public static void hidePrefix(String prefix) {
        // Blank prefixes are refused; an empty one would match every bone name.
        if (prefix == null || prefix.isBlank()) return;
        SHOWN_PREFIXES.remove(prefix);
        HIDDEN_PREFIXES.add(prefix);
    }

    public static void showPrefix(String prefix) {
        if (prefix == null || prefix.isBlank()) return;
        HIDDEN_PREFIXES.remove(prefix);
        SHOWN_PREFIXES.add(prefix);
    }

    public static void clear() {
        HIDDEN_BONES.clear();
        SHOWN_BONES.clear();
        HIDDEN_PREFIXES.clear();
        SHOWN_PREFIXES.clear();
    }
}
