/*
 * Produces one-dimensional value noise: each integer point gets a fixed pseudo-random value by
 * hashing it with the seed, and sample blends the two neighbouring points with smoothstep. The
 * output therefore changes continuously with t, lies roughly in −1 to 1 and repeats for the same
 * seed.
 */
package com.selrinia.gwo.client.camera;

// 1D smooth value noise for camera-local pitch/yaw.
final class SmoothRecoilNoise {
    private final long seed;
    SmoothRecoilNoise(long seed) { this.seed = seed; }

    float sample(float t) {
        int x0 = fastFloor(t); int x1 = x0 + 1; float local = t - x0;
        float smooth = local * local * (3.0f - 2.0f * local);
        return lerp(randomValue(x0), randomValue(x1), smooth);
    }

    private float randomValue(int x) {
        long n = x * 49632L + seed * 325176L;
        n = (n << 13) ^ n;
        long result = n * (n * n * 15731L + 789221L) + 1376312589L;
        // Keeps the low 31 bits and maps them from 1 down to just above −1.
        return 1.0f - (result & 0x7fffffffL) / 1073741824.0f;
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Casting truncates toward zero, so negatives step down one; −1.5 gives −2.
     */
    private static int fastFloor(float x) { return x >= 0f ? (int) x : (int) x - 1; }
}
