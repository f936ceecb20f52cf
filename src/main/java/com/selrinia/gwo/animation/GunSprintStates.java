/*
 * Holds sprint animation state names and decides whether a gun can play the super-sprint sequence,
 * which needs its in, loop and out channels all authored on the gun's animation controller.
 */
package com.selrinia.gwo.animation;

import com.selrinia.gwo.content.GunDefinition;

public final class GunSprintStates {
    public static final String SPRINT = "sprint";
    public static final String SPRINT_IN = "sprint_in";
    public static final String SPRINT_LOOP = "sprint_loop";
    public static final String SPRINT_OUT = "sprint_out";
    public static final String SUPER_SPRINT_IN = "super_sprint_in";
    public static final String SUPER_SPRINT_LOOP = "super_sprint_loop";
    public static final String SUPER_SPRINT_OUT = "super_sprint_out";

    private GunSprintStates() {
    }

    public static boolean supportsSuperSprint(GunDefinition gun) {
        if (gun == null || gun.animationController() == null) return false;
        var controller = gun.animationController();
        // The loop channel name is resolved through the animation machine's "super_loop" phase of
        // the sprint state, unlike the in and out names, which are looked up directly.
        return controller.channel(SUPER_SPRINT_IN) != null
                && controller.channel(gun.animationMachine().phaseState(SPRINT, "super_loop", SUPER_SPRINT_LOOP)) != null
                && controller.channel(SUPER_SPRINT_OUT) != null;
    }
}
