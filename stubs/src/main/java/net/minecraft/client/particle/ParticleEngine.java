// Stand-in for Minecraft's ParticleEngine: the client's particles (kept, not drawn).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /**
     * Ignores options and speed; the game can return null.
     */
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        Particle particle = new Particle(x, y, z);
        particles.add(particle);
        return particle;
    }

    public int count() { return particles.size(); }
}
