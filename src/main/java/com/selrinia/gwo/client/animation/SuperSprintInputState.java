/*
 * Counts consecutive updates in which the player sprints with the sprint key held and super sprint
 * supported, returning SUPER once the count reaches HOLD_TICKS and NORMAL before that; any break
 * resets the count.
 */
package com.selrinia.gwo.client.animation;

final class SuperSprintInputState {
    static final int HOLD_TICKS = 4;

    enum Mode {
        NONE,
        NORMAL,
        SUPER
    }

    private int heldTicks;

    Mode update(boolean sprinting, boolean sprintKeyDown, boolean superSprintSupported) {
        if (!sprinting) {
            heldTicks = 0;
            return Mode.NONE;
        }

        if (!sprintKeyDown || !superSprintSupported) {
            heldTicks = 0;
            return Mode.NORMAL;
        }

        heldTicks = Math.min(HOLD_TICKS, heldTicks + 1);
        return heldTicks >= HOLD_TICKS ? Mode.SUPER : Mode.NORMAL;
    }

    void clear() {
        heldTicks = 0;
    }
}
