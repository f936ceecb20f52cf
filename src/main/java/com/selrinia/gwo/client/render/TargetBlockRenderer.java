/*
 * Draws a block entity's training target by passing its yaw and partial-tick angle to the shared
 * training target renderer inside a pushed pose. Render bounds come from the model's placement
 * bounds at the entity's position and yaw.
 */
package com.selrinia.gwo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.render.entity.TrainingTargetRenderer;
import com.selrinia.gwo.entity.target.TargetBlockEntity;
import com.selrinia.gwo.entity.target.TrainingTargetModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/** Draws the target bound in a block entity using the shared training target model. */
public final class TargetBlockRenderer implements BlockEntityRenderer<TargetBlockEntity> {
    public TargetBlockRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public AABB getRenderBoundingBox(TargetBlockEntity be) {
        return TrainingTargetModel.placementBounds(be.position(), be.yaw());
    }

    @Override
    public void render(TargetBlockEntity be, float partial, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        poses.pushPose();
        // A half-block shift on X and Z puts the model origin at the block's horizontal center.
        // The push/pop pair keeps this shift out of later draws.
        poses.translate(0.5, 0.0, 0.5);
        TrainingTargetRenderer.renderModel(be.yaw(), be.angle(partial), poses, buffers, light);
        poses.popPose();
    }
}
