/*
 * Classifies action names by suffix and prefix: a "_ads" suffix marks the aimed variant, and null
 * input yields false or null.
 */
package com.selrinia.gwo.animation;

public final class CodAnimationNames {
    private CodAnimationNames() {}

    public static boolean isAds(String action) {
        return action != null && action.endsWith("_ads");
    }

    public static String hip(String action) {
        if (action == null) return null;
        // Removing the four-character suffix turns "reload_ads" into "reload", which isReload then
        // matches.
        return action.endsWith("_ads") ? action.substring(0, action.length() - 4) : action;
    }

    public static boolean isReload(String action) {
        String hip = hip(action);
        return hip != null && (hip.equals("reload") || hip.startsWith("reload_"));
    }

    public static boolean isMelee(String action) {
        return action != null && (action.startsWith("melee_") || action.startsWith("gun_butt_"));
    }
}
