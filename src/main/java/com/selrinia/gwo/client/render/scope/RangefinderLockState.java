/*
 * Holds a locked distance in which NaN means unlocked, and toggle switches between locking a
 * sample and unlocking.
 */
package com.selrinia.gwo.client.render.scope;

final class RangefinderLockState {

    enum Result {NOT_AIMING, NO_TARGET, LOCKED, UNLOCKED}

    private double lockedDistance = Double.NaN;

    boolean locked() {
        return Double.isFinite(lockedDistance);
    }

    double distance() {
        return lockedDistance;
    }

    void clear() {
        lockedDistance = Double.NaN;
    }

    Result toggle(boolean aiming, double sample, double maximum) {
        if (!aiming) return Result.NOT_AIMING;
        if (locked()) {
            clear();
            return Result.UNLOCKED;
        }
        // A NaN sample from a missed ray, or one outside 0..maximum, gives NO_TARGET and stays
        // unlocked.
        if (!Double.isFinite(sample) || sample < 0D || sample > maximum) return Result.NO_TARGET;
        lockedDistance = sample;
        return Result.LOCKED;
    }
}
