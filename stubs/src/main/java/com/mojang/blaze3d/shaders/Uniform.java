// Stand-in for Minecraft's shader Uniform.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final float[] values = new float[16];

    /**
     * Sends nothing to GL here, unlike the game's Uniform.
     */
    public void upload() {}

    public void set(float value) { values[0] = value; }

    public void set(int value) { values[0] = value; }

    public void set(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    public void set(float x, float y, float z) {
        set(x, y);
        values[2] = z;
    }

    public void set(float x, float y, float z, float w) {
        set(x, y, z);
        values[3] = w;
    }

    public void set(org.joml.Matrix4f matrix) { matrix.get(values); }

    public float[] values() { return values; }
}
