/*
 * After vanilla camera setup, samples the first-person camera pose and then nudges the camera by a
 * weapon-driven offset. In views that are not mirrored, it samples from the armor-plate renderer
 * while that is rendering, and otherwise from the glTF gun renderer when a content weapon is in
 * the main hand. It then reads the offset from GunWeaponStatus in the same call. When the camera
 * is not detached, it caps that offset's length and adds it along the camera's own left, up and
 * look axes.
 */
package com.selrinia.gwo.mixin;

import com.selrinia.gwo.client.GltfGunRenderer;
import com.selrinia.gwo.client.armor.ArmorPlateFirstPersonRenderer;
import com.selrinia.gwo.client.armor.ClientArmorPlateController;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.item.ContentWeaponItem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow public abstract Vec3 getPosition();
    @Shadow public abstract boolean isDetached();

    @Inject(method = "setup", at = @At("TAIL"))
    private void gwo$applyGunCameraNode(BlockGetter level, Entity entity, boolean detached,
                                        boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !mc.options.getCameraType().isMirrored()) {
            ItemStack held = mc.player.getMainHandItem();
            // Armor-plate rendering takes precedence over the held weapon, so only one sampler
            // runs per setup.
            if (ClientArmorPlateController.rendering())
                ArmorPlateFirstPersonRenderer.sampleFirstPersonCamera(partialTick);
            else if (held.getItem() instanceof ContentWeaponItem)
                GltfGunRenderer.sampleFirstPersonCamera(held, partialTick);
        }
        // Detached (third-person) cameras keep their vanilla position, even though sampling above
        // may already have run.
        if (this.isDetached() || !GunWeaponStatus.INSTANCE.hasCamera()) return;
        Vec3 local = GunWeaponStatus.INSTANCE.cameraLocalOffset();
        // Offsets shorter than 1.0E-4 (squared length below 1.0E-8) are treated as no offset.
        if (local.lengthSqr() < 1.0E-8) return;
        local = clamp(local, GunWeaponStatus.INSTANCE.cameraPositionMax());
        Camera camera = (Camera) (Object) this;
        Vector3f left = camera.getLeftVector(), up = camera.getUpVector(), forward = camera.getLookVector();
        // x moves along left, y along up and z along forward. For example, (0.1, 0, 0.2) shifts
        // the camera 0.1 to the left and 0.2 ahead.
        Vec3 offset = new Vec3(left.x, left.y, left.z).scale(local.x)
                .add(new Vec3(up.x, up.y, up.z).scale(local.y))
                .add(new Vec3(forward.x, forward.y, forward.z).scale(local.z));
        this.setPosition(this.getPosition().add(offset));
    }

    /**
     * Shortens a vector to length max and keeps its direction. For example, (3, 4, 0) has length
     * 5, so with max 2.5 it is scaled by 0.5 to (1.5, 2, 0). Near-zero vectors are returned
     * unchanged to avoid dividing by almost nothing.
     */
    private static Vec3 clamp(Vec3 value, double max) {
        double length = value.length();
        if (length <= max || length <= 1.0E-8) return value;
        return value.scale(max / length);
    }
}
