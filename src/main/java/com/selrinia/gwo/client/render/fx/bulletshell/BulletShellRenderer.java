package com.selrinia.gwo.client.render.fx.bulletshell;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Thrown casings and belt links in first person. A piece is taken from its camera-space pose when
 * pushed into world space, so it keeps flying and falling where it was thrown while the camera
 * moves, and is brought back into camera space on every frame it is drawn. Render thread only.
 */
public final class BulletShellRenderer {
    /** The oldest pieces are dropped past this count. */
    private static final int MAX_PIECES = 64;
    private static final Deque<Piece> PIECES = new ArrayDeque<>();

    private BulletShellRenderer() {
    }

    /**
     * Throws a piece whose launch direction is taken from its own pose, as for casings.
     */
    public static void push(BulletShellDisplay display, BulletShellModel model,
                            Matrix4f objectToView, long nowMs) {
        push(display, model, objectToView, objectToView, nowMs);
    }

    /**
     * Throws a piece from objectToView, launched along the display's local velocity expressed in
     * directionBasis (both camera-space poses). The launch is tilted up by the display's up angle
     * and toward the front (-Z) by its front angle, each with its random spread; speed, spin
     * offsets and spin speeds get their random share too.
     */
    public static void push(BulletShellDisplay display, BulletShellModel model, Matrix4f objectToView,
                            Matrix4f directionBasis, long nowMs) {
        Camera camera = camera();
        if (display == null || model == null || objectToView == null || directionBasis == null
                || camera == null) return;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Vector3f launch = new Vector3f(display.localVelocity);
        if (launch.lengthSquared() < 1.0E-8F) launch.set(1.0F, 0.0F, 0.0F);
        launch.normalize()
                .rotateZ((float) Math.toRadians(display.up + spread(random) * display.upRandomDeg))
                .rotateY((float) Math.toRadians(display.front + spread(random) * display.frontRandomDeg));
        directionBasis.transformDirection(launch);
        if (launch.lengthSquared() < 1.0E-8F) return;
        float speed = Math.max(0.0F, display.velocity * (1.0F + spread(random) * display.velocityRandom));

        // Camera space to world: rotate by the camera, then offset by its position.
        Quaternionf toWorld = new Quaternionf(camera.rotation());
        Vec3 cameraPosition = camera.getPosition();
        Vector3f offset = objectToView.getTranslation(new Vector3f()).rotate(toWorld);
        Piece piece = new Piece(display, model, nowMs,
                new Vector3d(cameraPosition.x + offset.x, cameraPosition.y + offset.y, cameraPosition.z + offset.z),
                launch.normalize().rotate(toWorld).mul(speed),
                new Quaternionf(toWorld).mul(objectToView.getNormalizedRotation(new Quaternionf())),
                objectToView.getScale(new Vector3f()).mul(display.scale),
                spread(random) * display.rotateYawRandomOffset,
                spread(random) * display.rotatePitchRandomOffset,
                display.rotateYawSpeed * (1.0F + spread(random) * display.rotateYawSpeedRandom),
                display.rotatePitchSpeed * (1.0F + spread(random) * display.rotatePitchSpeedRandom));
        PIECES.addLast(piece);
        while (PIECES.size() > MAX_PIECES) PIECES.removeFirst();
    }

    /**
     * Draws every live piece at its current camera-space pose and drops the expired ones. The
     * poses are absolute camera-space matrices like the ones pushed, so the gun pose the pose
     * stack carries is not applied again.
     */
    public static void renderInFirstPerson(PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (PIECES.isEmpty() || buffers == null) return;
        Camera camera = camera();
        if (camera == null) return;
        long now = System.currentTimeMillis();
        Quaternionf toView = new Quaternionf(camera.rotation()).conjugate();
        Vec3 cameraPosition = camera.getPosition();
        List<BulletShellModel> models = new ArrayList<>();
        Matrix4f pose = new Matrix4f();
        Iterator<Piece> iterator = PIECES.iterator();
        while (iterator.hasNext()) {
            Piece piece = iterator.next();
            long age = now - piece.startMs;
            if (age > piece.display.lifeTime) {
                iterator.remove();
                continue;
            }
            float seconds = Math.max(0L, age) / 1000.0F;
            Vector3f position = new Vector3f(
                    (float) (piece.position.x + piece.velocity.x * seconds - cameraPosition.x),
                    (float) (piece.position.y + piece.velocity.y * seconds
                            - 0.5F * piece.display.drop * seconds * seconds - cameraPosition.y),
                    (float) (piece.position.z + piece.velocity.z * seconds - cameraPosition.z))
                    .rotate(toView);
            Quaternionf rotation = new Quaternionf(toView).mul(piece.rotation)
                    .rotateY(piece.yawOffset + piece.yawSpeed * seconds)
                    .rotateX(piece.pitchOffset + piece.pitchSpeed * seconds);
            pose.translationRotateScale(position, rotation, piece.scale);
            piece.model.addInstance(pose, piece.display.material());
            if (!models.contains(piece.model)) models.add(piece.model);
        }
        for (BulletShellModel model : models) model.renderInstances(buffers, packedLight);
    }

    public static void clear() {
        PIECES.clear();
    }

    /** Uniform in -1..1. */
    private static float spread(ThreadLocalRandom random) {
        return random.nextFloat() * 2.0F - 1.0F;
    }

    private static Camera camera() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null || minecraft.gameRenderer == null
                ? null : minecraft.gameRenderer.getMainCamera();
    }

    /**
     * One thrown piece: world position, velocity in blocks per second and world rotation at the
     * throw, plus its spin in radians and radians per second.
     */
    private record Piece(BulletShellDisplay display, BulletShellModel model, long startMs,
                         Vector3d position, Vector3f velocity, Quaternionf rotation, Vector3f scale,
                         float yawOffset, float pitchOffset, float yawSpeed, float pitchSpeed) {
    }
}
