/*
 * Tracks a raise progress from 0 (lowered) to 1 (raised) for one weapon, stepped once per tick at
 * fixed speeds and blended between the previous and current tick for rendering. Firing starts a
 * hold counter that keeps the weapon raised after the trigger is released. tick must run each tick
 * before progress is read.
 */
package com.selrinia.gwo.client.thirdperson;

/** Tick-to-tick raise/lower smoothing state for one third-person weapon. */
public final class ThirdPersonGunPoseState {
    public enum PoseTarget { RAISED, LOWERED_BY_SPRINT, LOWERED }
    private float lastProgress;
    private float progress;
    private int shootHoldTicks;
    private boolean aiming;
    private boolean shooting;
    private boolean sprinting;

    public void markShot(int holdTicks) {
        // Keeps the longer of the running hold and the new one, and a negative request adds
        // nothing.
        shootHoldTicks = Math.max(shootHoldTicks, Math.max(0, holdTicks));
    }

    public void tick(boolean aiming, boolean shooting, boolean sprinting, float raiseSpeed, float lowerSpeed, int holdTicks, float sprintWeight) {
        lastProgress = progress;
        if (shooting) {
            markShot(holdTicks);
        }
        boolean active = shootHoldTicks > 0;
        this.aiming = aiming;
        this.shooting = shooting || active;
        this.sprinting = sprinting;
        switch (poseTarget(aiming, shooting, active, sprinting, sprintWeight)) {
            case RAISED -> progress = moveToward(progress, 1.0f, raiseSpeed);
            // Sprint weights below 1 never slow lowering: lowerSpeed 0.1 with weight 2.5 drops
            // progress by 0.25 per tick.
            case LOWERED_BY_SPRINT -> progress = moveToward(progress, 0.0f, lowerSpeed * Math.max(1.0f, sprintWeight));
            case LOWERED -> progress = moveToward(progress, 0.0f, lowerSpeed);
        }
        // The hold counts down only on ticks without a shot, and only after the pose is chosen, so
        // a hold of 5 keeps the weapon raised for 5 ticks after the last shot.
        if (!shooting && shootHoldTicks > 0) {
            shootHoldTicks--;
        }
    }

    static PoseTarget poseTarget(boolean aiming, boolean shooting, boolean shotHold, boolean sprinting, float sprintWeight) {
        if (aiming || shooting || shotHold) {
            return PoseTarget.RAISED;
        }
        return sprinting && sprintWeight > 0.0f ? PoseTarget.LOWERED_BY_SPRINT : PoseTarget.LOWERED;
    }

    public float progress(float partialTick) {
        float alpha = Math.clamp(partialTick, 0.0f, 1.0f);
        // Example: a previous value of 0.4, a current value of 0.6 and a partial tick of 0.5 give
        // 0.5.
        return lastProgress + (progress - lastProgress) * alpha;
    }

    public boolean aiming() { return aiming; }
    public boolean shooting() { return shooting; }
    public boolean sprinting() { return sprinting; }

    public void clear() {
        lastProgress = 0.0f;
        progress = 0.0f;
        shootHoldTicks = 0;
        aiming = false;
        shooting = false;
        sprinting = false;
    }

    private static float moveToward(float value, float target, float speed) {
        // Negative speeds count as zero, and the result stops at the target without overshooting.
        float step = Math.max(0.0f, speed);
        if (value < target) {
            return Math.min(target, value + step);
        }
        if (value > target) {
            return Math.max(target, value - step);
        }
        return value;
    }
}
