/*
 * Multiplies rotations onto a pose stack so models authored in Blender axes line up with the
 * render frame. Camera-space first person with BLENDER_GUN gets a single 90° turn about Y. BLENDER
 * gets a −90° X tilt, then a Z turn chosen by the forward axis. Every other combination leaves the
 * pose untouched.
 */
package com.selrinia.gwo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.content.AxisDirection;
import com.selrinia.gwo.content.GunDefinition;

import org.joml.Quaternionf;

/** Converts authored model axes into the render pose's axes. */
public final class GunCoordinateTransforms {
    private GunCoordinateTransforms() {
    }

    public static void apply(
            PoseStack poseStack,
            GunDefinition.CoordinateSystem coordinateSystem,
            AxisDirection forwardAxis,
            boolean cameraSpaceFirstPerson) {
        if (cameraSpaceFirstPerson
                && coordinateSystem == GunDefinition.CoordinateSystem.BLENDER_GUN) {
            poseStack.mulPose(new Quaternionf().rotationXYZ(
                    0.0f, (float) Math.toRadians(90.0), 0.0f));
            return;
        }
        if (coordinateSystem != GunDefinition.CoordinateSystem.BLENDER) {
            return;
        }
        // Picks the turn that brings the forward axis to the front after the tilt; for example,
        // NEGATIVE_X turns −90°.
        float zRotation = switch (forwardAxis) {
            case POSITIVE_X -> 90.0f;
            case NEGATIVE_X -> -90.0f;
            case NEGATIVE_Y -> 180.0f;
            case POSITIVE_Y -> 0.0f;
            // A Z turn cannot make a vertical axis horizontal, so these values fail loudly.
            case POSITIVE_Z, NEGATIVE_Z -> throw new IllegalStateException(
                    "vertical Blender gun forward axis passed validated content parsing");
        };
        // Tilt Blender's Z-up frame, then turn the configured forward axis to the front.
        poseStack.mulPose(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(-90.0), 0.0f, 0.0f));
        // POSITIVE_Y already faces front after the tilt, so the second rotation is skipped.
        if (zRotation != 0.0f) {
            poseStack.mulPose(new Quaternionf().rotationXYZ(
                    0.0f, 0.0f, (float) Math.toRadians(zRotation)));
        }
    }
}
