/*
 * Lets a queued fire dispatch run only while active and still in its queued generation.
 */
package com.selrinia.gwo.client;

final class FireLoopDispatchGate {
    private FireLoopDispatchGate() {}

    static boolean stillValid(boolean active, long queuedGeneration, long currentGeneration) {
        return active && queuedGeneration == currentGeneration;
    }
}
