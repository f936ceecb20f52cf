/*
 * Keeps short-lived records of where the local player fired from, keyed by fire event id, so that
 * bullets arriving later can be given first-person origin data. recordShot stores the shot origin,
 * and it converts the muzzle offset and direction from camera space to world orientation using the
 * camera rotation at fire time. captureMuzzle can later replace the muzzle data through that same
 * stored rotation. claim copies a record onto a matching local bullet, and smokeMuzzle reads one
 * for smoke. Records leave through a 1000 ms expiry, a 48-entry cap, confirm with a rejected
 * tracer, cancelRequest or clear, all acting on one static insertion-ordered map.
 */
package com.selrinia.gwo.client.render.entity;

import com.selrinia.gwo.entity.projectile.BulletEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FirstPersonTracerSnapshotManager {

    /**
     * Upper bound on stored records; the oldest records are evicted first when recording at the
     * cap.
     */
    private static final int MAX_PENDING = 48;
    /**
     * Records older than this many milliseconds are dropped by prune.
     */
    private static final long SNAPSHOT_LIFETIME_MS = 1000L;
    /**
     * Used when no muzzle offset is given: 0.15 down and 0.35 along negative z in camera space.
     */
    private static final Vec3 DEFAULT_MUZZLE_CAMERA_SPACE = new Vec3(0.0, -0.15, -0.35);
    /**
     * Insertion order makes the first key the oldest record, which the eviction loop in recordShot
     * relies on.
     */
    private static final Map<Long, Snapshot> SNAPSHOTS = new LinkedHashMap<>();

    private FirstPersonTracerSnapshotManager() {
    }

    public static void recordShot(long fireEventId,
                                  long requestId,
                                  Vec3 shotOriginWorld,
                                  Vec3 muzzleOffsetCameraSpace,
                                  Vec3 muzzleDirectionCameraSpace,
                                  Vec3 fallbackShotDirectionWorld) {
        Minecraft minecraft = Minecraft.getInstance();
        // Both ids must be positive, and a shot is only recorded while a world and a local player
        // exist.
        if (fireEventId <= 0L || requestId <= 0L || shotOriginWorld == null
                || minecraft.level == null || minecraft.player == null) {
            return;
        }

        prune();
        // After pruning, the oldest entries are removed until fewer than 48 remain, so the put
        // leaves at most 48.
        while (SNAPSHOTS.size() >= MAX_PENDING) {
            Iterator<Long> iterator = SNAPSHOTS.keySet().iterator();
            iterator.next();
            iterator.remove();
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        // The copy freezes the fire-time rotation, which captureMuzzle reuses after the camera has
        // moved.
        Quaternionf shotCameraRotation = new Quaternionf(camera.rotation());
        Vec3 muzzleOffset = muzzleOffsetCameraSpace != null ? muzzleOffsetCameraSpace : DEFAULT_MUZZLE_CAMERA_SPACE;
        // Recording an id that is already present replaces its record.
        SNAPSHOTS.put(fireEventId, new Snapshot(requestId, shotOriginWorld,
                cameraSpaceToWorldRelative(muzzleOffset, shotCameraRotation),
                cameraDirectionToWorld(muzzleDirectionCameraSpace, shotCameraRotation),
                normalizedOrNull(fallbackShotDirectionWorld), shotCameraRotation,
                System.currentTimeMillis()));
    }

    /**
     * Returns false when no offset is given or no record exists. A null or near-zero direction
     * keeps the stored direction while the offset is still replaced.
     */
    public static boolean captureMuzzle(long fireEventId,
                                        Vec3 muzzleOffsetCameraSpace,
                                        Vec3 muzzleDirectionCameraSpace) {
        if (muzzleOffsetCameraSpace == null) return false;
        Snapshot snapshot = SNAPSHOTS.get(fireEventId);
        if (snapshot == null) return false;
        snapshot.muzzleOffset = cameraSpaceToWorldRelative(muzzleOffsetCameraSpace, snapshot.shotCameraRotation);
        Vec3 direction = cameraDirectionToWorld(muzzleDirectionCameraSpace, snapshot.shotCameraRotation);
        if (direction != null) snapshot.muzzleDirection = direction;
        return true;
    }

    /**
     * Only bullets from the local player with a positive fire event id and no first-person origin
     * yet are filled, so each bullet is filled at most once. The record stays in the map after
     * claiming.
     */
    public static void claim(BulletEntity bullet) {
        if (bullet == null || bullet.getFireEventId() <= 0L) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || bullet.getShooterId() != minecraft.player.getId()) return;
        if (bullet.getFirstPersonShotOrigin() != null) return;

        // Pruning first keeps a record older than 1000 ms from being applied.
        prune();
        Snapshot snapshot = SNAPSHOTS.get(bullet.getFireEventId());
        if (snapshot == null) return;
        bullet.setFirstPersonShotOrigin(snapshot.shotOrigin);
        bullet.setFirstPersonRenderOffset(snapshot.muzzleOffset);
        // The gun direction is adjusted by the spread helper from the muzzle direction, the
        // recorded shot direction and the bullet's actual velocity.
        bullet.setFirstPersonGunDirection(TracerRenderHelper.spreadAdjustedDirection(
                snapshot.muzzleDirection, snapshot.shotDirection, bullet.getDeltaMovement()));
    }

    /**
     * Returns the world muzzle point and a direction, which falls back to the recorded shot
     * direction and can be null. This does not prune, so an expired record can still be read until
     * the next prune.
     */
    static Vec3[] smokeMuzzle(long fireEventId) {
        Snapshot snapshot = SNAPSHOTS.get(fireEventId);
        return snapshot == null ? null : new Vec3[] {
                snapshot.shotOrigin.add(snapshot.muzzleOffset),
                snapshot.muzzleDirection == null ? snapshot.shotDirection : snapshot.muzzleDirection
        };
    }

    /**
     * Only a rejected tracer drops the record; an accepted one stays until it expires or is
     * evicted.
     */
    public static void confirm(long fireEventId, boolean tracerAccepted) {
        if (!tracerAccepted) {
            SNAPSHOTS.remove(fireEventId);
        }
    }

    public static void cancelRequest(long requestId) {
        if (requestId <= 0L) return;
        // Drops every record made under this request id.
        SNAPSHOTS.values().removeIf(snapshot -> snapshot.requestId == requestId);
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }

    /**
     * Rotates a camera-space vector into world orientation without translating it. A null vector
     * gives zero, which recordShot cannot pass because it substitutes the default offset first.
     */
    static Vec3 cameraSpaceToWorldRelative(Vec3 cameraSpaceOffset, Quaternionf cameraRotation) {
        if (cameraSpaceOffset == null) return Vec3.ZERO;
        Vector3f relative = cameraSpaceOffset.toVector3f();
        relative.rotate(cameraRotation);
        return new Vec3(relative.x(), relative.y(), relative.z());
    }

    static Vec3 cameraDirectionToWorld(Vec3 cameraSpaceDirection, Quaternionf cameraRotation) {
        // A direction with squared length below 1e-12 gives null; otherwise it is normalized both
        // before and after rotation.
        if (cameraSpaceDirection == null || cameraSpaceDirection.lengthSqr() < 1.0e-12) return null;
        return cameraSpaceToWorldRelative(cameraSpaceDirection.normalize(), cameraRotation).normalize();
    }

    private static Vec3 normalizedOrNull(Vec3 vector) {
        return vector == null || vector.lengthSqr() < 1.0e-12 ? null : vector.normalize();
    }

    private static void prune() {
        long now = System.currentTimeMillis();
        SNAPSHOTS.values().removeIf(snapshot -> now - snapshot.createdAtMs > SNAPSHOT_LIFETIME_MS);
    }

    /**
     * Only muzzleOffset and muzzleDirection are mutable, because captureMuzzle rewrites them after
     * the shot has been recorded.
     */
    private static final class Snapshot {
        private final long requestId;
        private final Vec3 shotOrigin;
        private Vec3 muzzleOffset;
        private Vec3 muzzleDirection;
        private final Vec3 shotDirection;
        private final Quaternionf shotCameraRotation;
        private final long createdAtMs;

        private Snapshot(long requestId, Vec3 shotOrigin, Vec3 muzzleOffset,
                         Vec3 muzzleDirection, Vec3 shotDirection,
                         Quaternionf shotCameraRotation, long createdAtMs) {
            this.requestId = requestId;
            this.shotOrigin = shotOrigin;
            this.muzzleOffset = muzzleOffset;
            this.muzzleDirection = muzzleDirection;
            this.shotDirection = shotDirection;
            this.shotCameraRotation = shotCameraRotation;
            this.createdAtMs = createdAtMs;
        }
    }
}
