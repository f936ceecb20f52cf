package com.selrinia.gwo.client.render.entity;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;

/**
 * World-space render state for the smoke ribbon pass: the level's projection and an identity
 * model-view, so vertices already carrying the camera transform land where the level drew. Close
 * restores the projection and model-view that were set before; use it with try-with-resources.
 */
public final class SmokeWorldRenderState implements AutoCloseable {
    public SmokeWorldRenderState(Matrix4f projection) {
        RenderSystem.backupProjectionMatrix();
        // A copy, so later changes to the caller's matrix do not move the projection while this
        // state is open.
        RenderSystem.setProjectionMatrix(new Matrix4f(projection), VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
    }

    @Override
    public void close() {
        // Undone in reverse order of the constructor: the model-view first, then the projection
        // backed up there.
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.restoreProjectionMatrix();
    }
}
