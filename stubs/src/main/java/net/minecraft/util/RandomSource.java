// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    double nextDouble();

    float nextFloat();

    int nextInt(int bound);

    int nextInt();

    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public double nextDouble() { return random.nextDouble(); }
            public float nextFloat() { return random.nextFloat(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public int nextInt() { return random.nextInt(); }
        };
    }

    /** A value around center, spread up to deviation either way with a triangular distribution. */
    default double triangle(double center, double deviation) { return center + deviation * (nextDouble() - nextDouble()); }
}
