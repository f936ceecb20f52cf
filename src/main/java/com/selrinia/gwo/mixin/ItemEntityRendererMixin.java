/*
 * Wraps the dropped-item renderer so content weapons on the ground render inside a
 * GroundWeaponPlacement scope, while every other item goes straight to the vanilla render. The
 * scope is pushed on the pose stack with the current bob height before the vanilla render runs.
 * Try-with-resources closes it afterwards, even if rendering throws.
 */
package com.selrinia.gwo.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GroundWeaponPlacement;
import com.selrinia.gwo.item.ContentWeaponItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ItemEntityRenderer.class)
public abstract class ItemEntityRendererMixin {

    @WrapMethod(method = "render(Lnet/minecraft/world/entity/item/ItemEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V")
    private void gwo$groundClearance(ItemEntity entity, float yRot, float partialTicks, PoseStack poseStack,
                                     MultiBufferSource buffers, int packedLight, Operation<Void> original) {
        ItemStack stack = entity.getItem();
        if (!(stack.getItem() instanceof ContentWeaponItem)) {
            // Non-weapon stacks take the unmodified vanilla path.
            original.call(entity, yRot, partialTicks, poseStack, buffers, packedLight);
            return;
        }
        // Same bob height the vanilla renderer applies, so the placement can account for it.
        float bob = IClientItemExtensions.of(stack).shouldBobAsEntity(stack)
                ? Mth.sin((entity.getAge() + partialTicks) / 10.0F + entity.bobOffs) * 0.1F + 0.1F : 0.0F;
        // bob stays between 0 and 0.2 because sin lies in [-1, 1], is scaled by 0.1 and is shifted
        // by 0.1. For example, sin = -1 gives 0, and items that do not bob always get 0.
        try (GroundWeaponPlacement.Scope ignored
                     = GroundWeaponPlacement.push(poseStack, bob)) {
            original.call(entity, yRot, partialTicks, poseStack, buffers, packedLight);
        }
    }
}
