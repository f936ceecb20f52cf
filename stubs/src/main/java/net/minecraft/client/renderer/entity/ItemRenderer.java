// Stand-in for Minecraft's ItemRenderer: draws item stacks (through their custom renderer when they have one).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        var renderer = net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.of(stack).getCustomRenderer();
        // Items without a custom renderer draw nothing here; the game draws their baked model.
        if (renderer != null) renderer.renderByItem(stack, context, poseStack, buffers, light, overlay);
    }
}
