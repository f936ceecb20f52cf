// Stand-in for Minecraft's Camera: the view position and rotation.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return position; }

    public Quaternionf rotation() { return rotation; }

    /**
     * Public here; Minecraft's setPosition is protected and only the camera's own setup moves it.
     */
    public void setPosition(Vec3 position) { this.position = position; }

    public org.joml.Vector3f getLookVector() { return rotation.transform(new org.joml.Vector3f(0.0F, 0.0F, -1.0F)); }

    public org.joml.Vector3f getUpVector() { return rotation.transform(new org.joml.Vector3f(0.0F, 1.0F, 0.0F)); }

    public org.joml.Vector3f getLeftVector() { return rotation.transform(new org.joml.Vector3f(-1.0F, 0.0F, 0.0F)); }
}
