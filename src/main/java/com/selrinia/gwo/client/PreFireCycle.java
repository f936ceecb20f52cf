package com.selrinia.gwo.client;

/** Client-side pre-fire wait with deadline + once-per-trigger consumption. */
final class PreFireCycle {
    enum Decision {START, WAIT, FIRE}

    private String identity = "";
    private long deadline;
    private boolean waiting;
    private boolean primed; // wait already consumed for this trigger

    /**
     * A different gun identity drops all wait state first. START arms the deadline, WAIT holds
     * until it passes, and FIRE is returned once it is reached or while already primed.
     */
    Decision poll(String gunIdentity, long now, long durationMs) {
        if (!identity.equals(gunIdentity)) {
            reset();
            identity = gunIdentity;
        }
        if (primed) return Decision.FIRE;
        if (!waiting) {
            waiting = true;
            // Negative durations clamp to zero, so the next poll fires immediately.
            deadline = now + Math.max(0L, durationMs);
            return Decision.START;
        }
        return now >= deadline ? Decision.FIRE : Decision.WAIT;
    }

    /** Fire committed; when the wait runs once per trigger, later polls fire without waiting. */
    void committed(boolean oncePerTrigger) {
        waiting = false;
        primed = oncePerTrigger;
    }

    boolean waiting() {
        return waiting;
    }

    boolean sameIdentity(String value) {
        return identity.equals(value);
    }

    void reset() {
        identity = "";
        deadline = 0L;
        waiting = false;
        primed = false;
    }
}
