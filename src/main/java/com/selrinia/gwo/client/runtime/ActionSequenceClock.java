/*
 * Issues positive request sequence numbers from one process-wide atomic counter. observe lets a
 * sequence seen elsewhere push the counter forward, so later next() calls return larger values.
 */
package com.selrinia.gwo.client.runtime;

import java.util.concurrent.atomic.AtomicLong;

public final class ActionSequenceClock {
    private static final AtomicLong NEXT = new AtomicLong();

    private ActionSequenceClock() {
    }

    public static long next() {
        // Wraps back to 1 before overflowing so sequences stay positive.
        return NEXT.updateAndGet(value -> value >= Long.MAX_VALUE - 1L ? 1L : value + 1L);
    }

    public static long observe(long sequence) {
        // Non-positive sequences count as absent and are replaced by a newly issued one.
        if (sequence <= 0L) {
            return next();
        }
        // Math.max stops the counter from moving backwards: with the counter at 10, observe(7)
        // leaves it at 10 and returns 7.
        NEXT.updateAndGet(value -> Math.max(value, sequence));
        return sequence;
    }

    static void resetForTests() {
        NEXT.set(0L);
    }
}
