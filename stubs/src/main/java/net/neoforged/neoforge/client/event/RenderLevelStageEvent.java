// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of drawing the level.
package net.neoforged.neoforge.client.event;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final Camera camera;
    private final net.minecraft.client.DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, Camera camera, net.minecraft.client.DeltaTracker partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }

    /** The camera rotation for this frame, from the pose stack. */
    public Matrix4f getModelViewMatrix() { return poseStack.last().pose(); }

    /**
     * Builds a new frustum from the pose and projection on each call, whereas NeoForge returns the
     * frustum the level renderer uses.
     */
    public net.minecraft.client.renderer.culling.Frustum getFrustum() {
        net.minecraft.client.renderer.culling.Frustum frustum = new net.minecraft.client.renderer.culling.Frustum(getModelViewMatrix(), projectionMatrix);
        frustum.prepare(camera.getPosition().x, camera.getPosition().y, camera.getPosition().z);
        return frustum;
    }

    public PoseStack getPoseStack() { return poseStack; }

    public Matrix4f getProjectionMatrix() { return projectionMatrix; }

    public Camera getCamera() { return camera; }

    public net.minecraft.client.DeltaTracker getPartialTick() { return partialTick; }

    public enum Stage {
        AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_TRANSLUCENT_BLOCKS, AFTER_PARTICLES,
        AFTER_WEATHER, AFTER_LEVEL
    }
}
