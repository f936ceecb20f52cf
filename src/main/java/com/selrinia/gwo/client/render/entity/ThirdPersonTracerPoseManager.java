/*
 * Matches bullet entities to the third-person muzzle pose captured for the same shooter and fire
 * event, whichever of the two arrives first. capture converts a camera-relative muzzle matrix to
 * world space, hands it to SniperSmokeRibbon, stores it and applies it to bullets already queued.
 * claim applies a stored pose or queues the bullet id until capture runs. Entries expire 750 ms of
 * wall-clock time after creation, and each map keeps at most 64 entries, dropping the oldest
 * first.
 */
package com.selrinia.gwo.client.render.entity;

import com.selrinia.gwo.entity.projectile.BulletEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Correlates bullet entities with the third-person muzzle pose captured when the shot was fired. */
public final class ThirdPersonTracerPoseManager {
    private static final int MAX_PENDING = 64;
    private static final long CAPTURE_LIFE_MS = 750L;
    private static final Map<ShotKey, GunPose> POSES = new LinkedHashMap<>();
    private static final Map<ShotKey, WaitingEntities> WAITING_ENTITIES = new LinkedHashMap<>();

    private ThirdPersonTracerPoseManager() {}

    /** Converts a camera-relative muzzle transform to world space and applies it to waiting bullets. */
    public static void capture(Player shooter, long fireEventId, Vec3 cleanShotDirection,
            Matrix4f cameraSpaceMuzzlePose) {
        Minecraft minecraft = Minecraft.getInstance();
        if (shooter == null || fireEventId <= 0L || cameraSpaceMuzzlePose == null || minecraft.level == null) return;
        long now = System.currentTimeMillis();
        prune(now);
        // The matrix translation is an offset from the camera, so the camera position is added to
        // get world space.
        Vector3f local = cameraSpaceMuzzlePose.getTranslation(new Vector3f());
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        Vec3 worldOrigin = camera.add(local.x(), local.y(), local.z());
        // The pose's local +X axis is taken as the barrel direction; a degenerate axis aborts
        // before anything is stored or forwarded.
        Vector3f axis = cameraSpaceMuzzlePose.transformDirection(new Vector3f(1.0F, 0.0F, 0.0F));
        if (axis.lengthSquared() < 1.0E-8F) return;
        Vec3 gunLine = new Vec3(axis.x(), axis.y(), axis.z()).normalize();
        SniperSmokeRibbon.captureMuzzle(shooter.getId(), fireEventId, worldOrigin, gunLine);
        ShotKey key = new ShotKey(shooter.getId(), fireEventId);
        // shotDirection is null when missing or near zero length.
        GunPose pose = new GunPose(worldOrigin, gunLine,
                cleanShotDirection == null || cleanShotDirection.lengthSqr() < 1.0E-12
                        ? null : cleanShotDirection.normalize(), now);
        POSES.put(key, pose);
        trim();
        WaitingEntities waiting = WAITING_ENTITIES.remove(key);
        if (waiting == null) return;
        // Queued ids are looked up again; ids no longer resolving to a BulletEntity are skipped.
        for (int id : waiting.entityIds()) {
            if (minecraft.level.getEntity(id) instanceof BulletEntity bullet) apply(bullet, pose);
        }
    }

    /** Applies the captured pose to the bullet, or queues the bullet until the pose arrives. */
    public static void claim(BulletEntity bullet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Bullets that already have a muzzle origin are skipped, so a pose is applied to each
        // bullet once.
        if (bullet == null || bullet.getShooterId() == 0 || bullet.getFireEventId() <= 0L
                || bullet.getThirdPersonMuzzleOrigin() != null || minecraft.level == null) return;
        long now = System.currentTimeMillis();
        prune(now);
        ShotKey key = new ShotKey(bullet.getShooterId(), bullet.getFireEventId());
        GunPose pose = POSES.get(key);
        if (pose != null) { apply(bullet, pose); return; }
        WaitingEntities waiting = WAITING_ENTITIES.computeIfAbsent(key,
                ignored -> new WaitingEntities(new ArrayList<>(1), now));
        // Prevents the same bullet id being queued twice.
        if (!waiting.entityIds().contains(bullet.getId())) waiting.entityIds().add(bullet.getId());
        trim();
    }

    public static void clear() { POSES.clear(); WAITING_ENTITIES.clear(); }

    /**
     * Returns {muzzle origin, gun direction}, or null when no unexpired pose exists.
     */
    static Vec3[] smokeMuzzle(int shooter, long event) {
        prune(System.currentTimeMillis());
        GunPose pose = POSES.get(new ShotKey(shooter, event));
        return pose == null ? null : new Vec3[] { pose.muzzleOrigin(), pose.gunDirection() };
    }

    private static void apply(BulletEntity bullet, GunPose pose) {
        bullet.setThirdPersonMuzzleOrigin(pose.muzzleOrigin());
        // The gun direction is adjusted with the stored shot direction and the bullet's current
        // velocity.
        bullet.setThirdPersonGunDirection(TracerRenderHelper.spreadAdjustedDirection(
                pose.gunDirection(), pose.shotDirection(), bullet.getDeltaMovement()));
    }

    private static void prune(long now) {
        POSES.values().removeIf(pose -> now - pose.createdAtMs() > CAPTURE_LIFE_MS);
        WAITING_ENTITIES.values().removeIf(waiting -> now - waiting.createdAtMs() > CAPTURE_LIFE_MS);
    }

    private static void trim() {
        trimMap(POSES);
        trimMap(WAITING_ENTITIES);
    }

    /**
     * Removes the first key, the oldest insertion, until the map has at most MAX_PENDING entries.
     */
    private static void trimMap(Map<?, ?> map) {
        while (map.size() > MAX_PENDING) {
            Iterator<?> iterator = map.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private record ShotKey(int shooterId, long fireEventId) {}
    private record GunPose(Vec3 muzzleOrigin, Vec3 gunDirection, Vec3 shotDirection, long createdAtMs) {}
    private record WaitingEntities(List<Integer> entityIds, long createdAtMs) {}
}
