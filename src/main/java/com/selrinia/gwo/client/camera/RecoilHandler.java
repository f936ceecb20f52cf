/*
 * Singleton that holds the current definition next to a RecoilUpdater; most of its methods pass
 * through to that updater. setDefinition passes RecoilData to the updater when recoil is enabled
 * and clears the updater otherwise. onShoot sets the definition again before firing, then marks
 * the shot in GunWeaponStatus, whose time since the last shot RecoilCameraHandler uses for
 * recovery and roll.
 */
package com.selrinia.gwo.client.camera;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.content.GunDefinition;

import org.joml.Vector2f;

public final class RecoilHandler {
    public static final RecoilHandler INSTANCE = new RecoilHandler();

    private final RecoilUpdater recoilUpdater = new RecoilUpdater();
    private GunDefinition activeDefinition;

    private RecoilHandler() {
    }

    public void setDefinition(GunDefinition definition) {
        // The definition is stored even when recoil is disabled, because RecoilCameraHandler reads
        // it for its auto-recovery and timing settings.
        activeDefinition = definition;
        if (definition == null || !definition.recoilSettings().enabled()) {
            recoilUpdater.clear();
            return;
        }
        recoilUpdater.setRecoilData(RecoilData.from(definition));
    }

    public void update(float deltaSeconds) {
        recoilUpdater.update(deltaSeconds);
    }

    public void onShoot(GunDefinition definition) {
        if (definition == null || !definition.recoilSettings().enabled()) {
            return;
        }
        setDefinition(definition);
        recoilUpdater.onShoot();
        // The shot is marked after the updater fires, which restarts the time-since-last-shot used
        // for the recovery delay.
        GunWeaponStatus.INSTANCE.markShoot();
    }

    public void applyTransformPost(PoseStack poseStack) {
        recoilUpdater.applyTransformPost(poseStack);
    }

    public Vector2f cameraSpeed() {
        return recoilUpdater.getCameraSpeed();
    }

    public float cameraShakeRoll(float timeSinceShot) {
        return recoilUpdater.getCamShakeZ(timeSinceShot);
    }

    public float recoilHeat() {
        return recoilUpdater.getRecoilHeat();
    }

    public float cameraControlSpeed() {
        return recoilUpdater.cameraControlSpeed();
    }

    public void cancelMotionForAction() {
        recoilUpdater.cancelMotionForAction();
    }

    public GunDefinition activeDefinition() {
        return activeDefinition;
    }

    public void clear() {
        activeDefinition = null;
        recoilUpdater.clear();
    }
}
