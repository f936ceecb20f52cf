package com.selrinia.gwo.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.thirdperson.ThirdPersonRenderOwner;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The handler name carries the gwo$ prefix so it cannot clash with ItemRenderer's own methods or
 * with handlers other mods add to the same class.
 */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

    /**
     * Every item drawn for an entity passes here: the held items of the item-in-hand layer (and
     * the first-person hand) and the stowed gun of StowedGunLayer. The entity is published as the
     * render owner for the whole draw, so the gun renderer can find who holds the stack; the scope
     * closes even if rendering throws.
     */
    @WrapMethod(method = "renderStatic(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V")
    private void gwo$scopeRenderOwner(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
                                      boolean leftHand, PoseStack poseStack, MultiBufferSource buffers,
                                      Level level, int packedLight, int packedOverlay, int seed,
                                      Operation<Void> original) {
        try (ThirdPersonRenderOwner.Scope ignored = ThirdPersonRenderOwner.enter(entity)) {
            // Every argument is passed through unchanged and in order, so the draw itself is the
            // same as without the wrap; only the published owner differs.
            original.call(entity, stack, displayContext, leftHand, poseStack, buffers, level, packedLight,
                    packedOverlay, seed);
        }
    }
}
