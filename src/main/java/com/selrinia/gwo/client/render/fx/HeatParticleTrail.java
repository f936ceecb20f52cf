/*
 * Spawns and ages smoke particles from a list of origins. Each update first drops expired
 * particles. Then, at most once per step of 1/7 time unit and only while heat is above 0.08, it
 * spawns one particle from every other origin. Particles are records whose position and alpha are
 * computed from the query time, so nothing is stepped per frame.
 */
package com.selrinia.gwo.client.render.fx;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Частицы дыма от нагретого ствола: простой баллистический дрейф и плавное появление/затухание.
 */
public final class HeatParticleTrail {
    public static final int LIMIT = 160;
    public final java.util.List<Particle> particles = new java.util.ArrayList<>();
    private long smokeStep = Long.MIN_VALUE;

    public void update(double now, float heat, List<Vector3d> origins, List<Vector3f> outward, float smokeSize) {
        // Particles born after now are also removed, which handles time running backwards.
        particles.removeIf(p -> now < p.born || now - p.born >= p.life);
        long step = (long) Math.floor(now * 7.0);
        // smokeStep keeps spawning to once per step, even when update runs several times within
        // it.
        boolean smoke = heat > 0.08f && step != smokeStep;
        smokeStep = step;
        for (int i = 0; i < origins.size(); i++) {
            // outward must hold at least as many entries as origins, paired by index.
            Vector3f normal = outward.get(i);
            // The parity of step+i selects even-index origins on even steps and odd-index origins
            // on odd steps.
            if (smoke && Math.floorMod(step + i, 2) == 0) {
                // The seed lies between 0 and 990 × 0.017. It drives a sideways jitter of ±0.008
                // and becomes the particle's rotation.
                float seed = Math.floorMod(step * 23L + i * 47, 991) * 0.017f;
                Vector3f v = new Vector3f(normal).mul(0.024f)
                        .add((float) Math.sin(seed) * 0.008f, 0.035f, (float) Math.cos(seed) * 0.008f);
                add(new Particle(new Vector3d(origins.get(i)), v, now, 1.05f, smokeSize * 0.9f, 0.65f * (0.3f + 0.7f * heat), seed));
            }
        }
    }

    private void add(Particle p) {
        // At LIMIT, the oldest particle is evicted first.
        if (particles.size() >= LIMIT) particles.removeFirst();
        particles.add(p);
    }

    public record Particle(Vector3d origin, Vector3f velocity, double born, float life, float size, float opacity, float rotation) {
        public Vector3d position(double now) {
            double t = Math.max(0.0, now - born);
            // The 0.025·t² term adds an upward acceleration on top of the initial velocity.
            return new Vector3d(origin).add(velocity.x * t, velocity.y * t + 0.025 * t * t, velocity.z * t);
        }

        public float alpha(double now) {
            float a = (float) Math.max(0.0, Math.min(1.0, (now - born) / life));
            // Alpha fades in over roughly the first seventh of the life, then falls off
            // quadratically to zero. For example, at a = 0.5 alpha is opacity × 0.25.
            return opacity * Math.min(1.0f, a * 7.0f) * (1.0f - a) * (1.0f - a);
        }
    }
}
