package com.selrinia.gwo.mixin;

import com.selrinia.gwo.client.thirdperson.ThirdPersonPlayerArmPoseApplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * This applies to every HumanoidModel. The applier leaves every entity except players untouched.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {

    /**
     * Runs after vanilla has set up every arm pose, the swing included, so the gun pose decides
     * the final angles. PlayerModel copies its sleeves from the arms after this method returns,
     * so the sleeves follow without extra work.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void gwo$poseGunArms(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                 float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The compiler sees this class as the mixin, not as the model, so the cast must go through
        // Object. ageInTicks is passed on unchanged as the easing clock.
        ThirdPersonPlayerArmPoseApplier.apply((HumanoidModel<?>) (Object) this, entity, ageInTicks);
    }
}
