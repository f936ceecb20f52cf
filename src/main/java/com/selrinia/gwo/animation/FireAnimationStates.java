/*
 * Names the fire-related animation states and tells whether an action string is one of them by
 * exact, case-sensitive comparison; null matches nothing because every check calls equals on a
 * constant.
 */
package com.selrinia.gwo.animation;

public final class FireAnimationStates {
    public static final String FIRE_PRE = "fire_pre";
    public static final String FIRE = "fire";
    public static final String FIRE_POST = "fire_post";
    public static final String FIRE_SETTLE = "fire_settle";
    /**
     * The aimed fire state follows the "_ads" suffix convention, so CodAnimationNames.hip maps it
     * back to FIRE.
     */
    public static final String AIM_FIRE = "fire_ads";
    public static final String AIM_FIRE_SETTLE = "fire_settle_ads";
    public static final String FIRE_LAST = "fire_last";
    public static final String FIRE_LAST_ADS = "fire_last_ads";
    public static final String FIRE_LAST_SETTLE = "fire_last_settle";
    public static final String AIM_FIRE_LAST_SETTLE = "fire_last_settle_ads";
    public static final String CHARGE_FIRE = "charge_fire";
    public static final String CHARGE_FIRE_LAST = "charge_fire_last";

    private FireAnimationStates() {
    }

    /**
     * Matches the twelve constants plus "dry_fire" and "aim_dry_fire", which have no constant; no
     * prefix matching is done, so "fire_pre_ads" returns false.
     */
    public static boolean isFireAction(String action) {
        return FIRE_PRE.equals(action)
                || FIRE.equals(action)
                || FIRE_POST.equals(action)
                || FIRE_SETTLE.equals(action)
                || AIM_FIRE.equals(action)
                || AIM_FIRE_SETTLE.equals(action)
                || FIRE_LAST.equals(action)
                || FIRE_LAST_ADS.equals(action)
                || FIRE_LAST_SETTLE.equals(action)
                || AIM_FIRE_LAST_SETTLE.equals(action)
                || CHARGE_FIRE.equals(action)
                || CHARGE_FIRE_LAST.equals(action)
                || "dry_fire".equals(action)
                || "aim_dry_fire".equals(action);
    }
}
