package com.selrinia.gwo.client.render;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.animation.FireAnimationStates;

/** Decides when a newly active first-person animation may build a sight pose. */
public final class SightCalibrationGate {
    private SightCalibrationGate() {
    }

    /** Capture needs full aim, no sprint, and any ADS-up state to have finished. */
    public static boolean canCapture(float aimProgress,
                                     String activeState,
                                     float activeProgress,
                                     float sprintProgress) {
        // The 0.999 and 0.001 bounds allow for float drift near the fully aimed and not-sprinting
        // ends.
        if (aimProgress < 0.999F || sprintProgress > 0.001F) {
            return false;
        }
        // With no active animation, the pose is already settled.
        if (activeState == null || activeState.isBlank()) {
            return true;
        }
        return "ads_up".equals(activeState) && activeProgress >= 0.999F;
    }

    /**
     * A provisional solve is allowed while fully aimed with a named state,
     * but never during an ADS transition or a fire-mode switch.
     */
    public static boolean canUseProvisional(float aimProgress,
                                            String activeState,
                                            float sprintProgress) {
        if (aimProgress < 0.999F
                || sprintProgress > 0.001F
                || activeState == null
                || activeState.isBlank()) {
            return false;
        }
        return !"ads_up".equals(activeState)
                && !"ads_down".equals(activeState)
                && !"ads_down_settle".equals(activeState)
                && !isFireModeSwitch(activeState);
    }

    /**
     * Returns the strength with which a live ADS anchor may correct a provisional
     * sight solve, eased in over the last tenth of a reload or of a recoil that
     * has no further segment queued.
     */
    public static float provisionalReleaseWeight(String activeState,
                                                 String logicalState,
                                                 float activeProgress,
                                                 boolean hasQueuedSegment) {
        // A reload always eases in. A recoil eases in only when no further segment is queued,
        // because another queued shot would move the pose again.
        boolean reload = isReload(logicalState) || isReload(activeState);
        boolean recoil = FireAnimationStates.isFireAction(logicalState)
                || FireAnimationStates.isFireAction(activeState);
        if (!reload && (!recoil || hasQueuedSegment)) {
            return 0.0F;
        }
        // A smoothstep over activeProgress from 0.9 to 1.0. For example, 0.95 gives a linear value
        // of 0.5, and the weight is also 0.5.
        float linear = Math.clamp((activeProgress - 0.90F) / 0.10F, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    private static boolean isReload(String activeState) {
        return CodAnimationNames.isReload(activeState);
    }

    /**
     * Named states that play a fire-mode switch, plain or ADS. Any state not listed counts as not
     * a switch.
     */
    private static boolean isFireModeSwitch(String activeState) {
        return switch (activeState) {
            case "switch_fire_mode",
                    "aim_switch_fire_mode",
                    "selectsemi_on",
                    "switch_to_burst",
                    "selectsemi_off",
                    "switch_to_charge",
                    "selectsemi_on_ads",
                    "aim_switch_to_burst",
                    "selectsemi_off_ads",
                    "aim_switch_to_charge",
                    "select_fire_empty",
                    "aim_select_fire_empty" -> true;
            default -> false;
        };
    }
}
