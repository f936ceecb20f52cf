// Stand-in for Minecraft's Particle: one particle on the client.
package net.minecraft.client.particle;

public class Particle {
    protected double x;
    protected double y;
    protected double z;
    protected int lifetime;

    public Particle(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Ignores the colour; the game stores it.
     */
    public Particle setColor(float red, float green, float blue) { return this; }

    public Particle scale(float scale) { return this; }

    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
}
