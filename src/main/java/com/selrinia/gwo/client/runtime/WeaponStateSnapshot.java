/*
 * Immutable record of a weapon's animation state. Its progress fields are per-mille integers that
 * the compact constructor clamps to 0–1000, and the weight methods read them back as floats from 0
 * to 1.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

public record WeaponStateSnapshot(
        ActionCatalog action,
        String state,
        RuntimeActionPhase phase,
        String variant,
        int progress,
        long generation,
        int hand,
        boolean aiming,
        boolean sprinting,
        int aimProgress,
        int sprintProgress,
        int altModeProgress,
        int poseProgress,
        int chargeProgress
) {
    /**
     * Short form that derives the aim and sprint blends from the flags alone: aiming true gives
     * aimProgress 1000, that is aimWeight 1.0. Alt mode, pose and charge progress start at 0.
     */
    public WeaponStateSnapshot(
            ActionCatalog action,
            String state,
            RuntimeActionPhase phase,
            String variant,
            int progress,
            long generation,
            int hand,
            boolean aiming,
            boolean sprinting
    ) {
        this(
                action,
                state,
                phase,
                variant,
                progress,
                generation,
                hand,
                aiming,
                sprinting,
                aiming ? 1000 : 0,
                sprinting ? 1000 : 0,
                0,
                0,
                0
        );
    }

    /**
     * Normalizes every instance, including those built by the short constructor and by idle. A
     * null state becomes empty and a null phase becomes ACTION. A null or blank variant takes the
     * state's value, so variant " " with state "reload" yields "reload". Progress 1500 becomes
     * 1000, and a negative generation or hand becomes 0.
     */
    public WeaponStateSnapshot {
        state = state == null ? "" : state;
        phase = phase == null ? RuntimeActionPhase.ACTION : phase;
        variant = variant == null || variant.isBlank() ? state : variant;
        progress = Math.clamp(progress, 0, 1000);
        generation = Math.max(0L, generation);
        hand = Math.max(0, hand);
        aimProgress = Math.clamp(aimProgress, 0, 1000);
        sprintProgress = Math.clamp(sprintProgress, 0, 1000);
        altModeProgress = Math.clamp(altModeProgress, 0, 1000);
        poseProgress = Math.clamp(poseProgress, 0, 1000);
        chargeProgress = Math.clamp(chargeProgress, 0, 1000);
    }

    /**
     * Snapshot with no action and every progress value at zero; only the generation is kept.
     */
    public static WeaponStateSnapshot idle(long generation) {
        return new WeaponStateSnapshot(null, "", RuntimeActionPhase.ACTION, "", 0, Math.max(0L, generation), 0,
                false, false, 0, 0, 0, 0, 0);
    }

    /**
     * False for the idle snapshot, since it has no action.
     */
    public boolean hasFiniteAction() {
        return this.action != null && this.action.finite();
    }

    public String actionId() {
        return this.action == null ? "" : this.action.id();
    }

    /**
     * Divides by 1000, so aimProgress 250 gives 0.25; the other weight methods scale the same way.
     */
    public float aimWeight() {
        return this.aimProgress / 1000.0F;
    }

    public float sprintWeight() {
        return this.sprintProgress / 1000.0F;
    }

    public float altModeWeight() {
        return this.altModeProgress / 1000.0F;
    }

    public float poseWeight() {
        return this.poseProgress / 1000.0F;
    }

    public float chargeWeight() {
        return this.chargeProgress / 1000.0F;
    }
}
