/*
 * A single shared instance keeps the last rotation passed to setRadians until it is replaced or
 * cleared, so every camera-angle event reuses that value.
 */
package com.selrinia.gwo.client.camera;

import net.neoforged.neoforge.client.event.ViewportEvent;

/** Adds the first-person gun-camera rotation to the vanilla camera angles. */
public final class GunCameraAnimationHandler {
    public static final GunCameraAnimationHandler INSTANCE = new GunCameraAnimationHandler();

    private float pitch;
    private float yaw;
    private float roll;

    private GunCameraAnimationHandler() {}

    public void setRadians(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public void apply(ViewportEvent.ComputeCameraAngles event) {
        // A zero rotation leaves the event angles untouched.
        if (this.pitch == 0F && this.yaw == 0F && this.roll == 0F) {
            return;
        }
        // Stored values are radians, while the event uses degrees; for example, 0.1 rad adds about
        // 5.73 degrees.
        event.setPitch(event.getPitch() + (float) Math.toDegrees(this.pitch));
        event.setYaw(event.getYaw() + (float) Math.toDegrees(this.yaw));
        event.setRoll(event.getRoll() + (float) Math.toDegrees(this.roll));
    }

    public void clear() {
        this.pitch = 0F;
        this.yaw = 0F;
        this.roll = 0F;
    }
}
