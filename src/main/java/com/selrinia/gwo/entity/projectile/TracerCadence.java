/*
 * With interval n ≥ 0, every (n+1)th positive sequence shows a tracer: n=2 shows 3, 6, 9, and a
 * negative n shows none.
 */
package com.selrinia.gwo.entity.projectile;

public final class TracerCadence {
    private TracerCadence() {}

    public static boolean visible(long sequence, int tracerCountInterval) {
        return tracerCountInterval >= 0
                && sequence > 0L
                && Math.floorMod(sequence, tracerCountInterval + 1L) == 0L;
    }
}
