/*
 * A pending draw is ready only while it is waiting and its recorded generation equals the current
 * generation.
 */
package com.selrinia.gwo.client.animation;

final class PendingDrawGate {
    static boolean ready(boolean waiting, long pendingGeneration, long currentGeneration) {
        return waiting && pendingGeneration == currentGeneration;
    }
}
