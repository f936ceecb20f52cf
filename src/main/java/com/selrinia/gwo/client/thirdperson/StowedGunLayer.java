/*
 * Draws a player's off-hand gun on their body in third person when that gun's content definition
 * enables stowing, using the definition's offset, rotation, scale and distance settings. render
 * first resolves the definition, then applies the visibility checks in visible, then draws the
 * item anchored to the model's body. The static helpers let other client code run the same stowed
 * test, including a stack-only test for hiding the first-person off-hand.
 */
package com.selrinia.gwo.client.thirdperson;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class StowedGunLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public StowedGunLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) { super(parent); }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = player.getOffhandItem();
        // Null unless the off-hand stack is a content weapon whose definition has stowing enabled,
        // so the settings read below always come from a real definition.
        GunDefinition definition = stowedDefinition(player, stack);
        if (definition == null || !visible(player, definition.offhandStowed())) {
            return;
        }
        GunDefinition.OffhandStowedSettings settings = definition.offhandStowed();
        float[] translation = settings.translation();
        float[] rotation = settings.rotation();
        float scale = settings.scale();
        poseStack.pushPose();
        try {
            // Anchoring to the body part first makes the configured offset relative to the torso,
            // so the gun follows that part's pose.
            this.getParentModel().body.translateAndRotate(poseStack);
            poseStack.translate(translation[0], translation[1], translation[2]);
            // Rotation comes after translation, so the gun turns about its offset point, and
            // before scale, so scaling does not stretch the offset.
            poseStack.mulPose(stowedRotation(rotation));
            poseStack.scale(scale, scale, scale);
            // Marks the item render as stowed on this thread until it finishes, which code reached
            // through renderStatic can read with StowedGunRenderContext.active().
            try (StowedGunRenderContext.Scope ignored = StowedGunRenderContext.enter()) {
                Minecraft.getInstance().getItemRenderer().renderStatic(player, stack, ItemDisplayContext.FIXED, false, poseStack, buffers, player.level(), packedLight, OverlayTexture.NO_OVERLAY, player.getId());
            }
        } finally {
            // Because this runs in finally, a failing item render still leaves the pose stack
            // balanced for later layers.
            poseStack.popPose();
        }
    }
    /**
     * Built as Z·Y·X from degrees, so rotation[0], [1] and [2] are the X, Y and Z angles, and X is
     * applied to the model first.
     */
    static Quaternionf stowedRotation(float[] rotation) {
        return new Quaternionf().rotationZ((float) Math.toRadians(rotation[2]))
                .rotateY((float) Math.toRadians(rotation[1]))
                .rotateX((float) Math.toRadians(rotation[0]));
    }

    public static boolean isStowedOffhand(LivingEntity entity, ItemStack stack) {
        return stowedDefinition(entity, stack) != null;
    }

    /**
     * Unlike isStowedOffhand, this needs no entity and skips the off-hand match, judging the stack
     * only by its content id and the enabled flag.
     */
    public static boolean hidesFirstPersonOffhand(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ContentWeaponItem) || GunData.contentId(stack) == null) {
            return false;
        }
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        return definition != null && definition.offhandStowed().enabled();
    }
    /**
     * A limit of zero or less hides the gun at any distance. Otherwise the squares are compared: a
     * limit of 24 gives 576, so a camera 20 blocks away (400) still draws it.
     */
    static boolean withinRenderDistance(double distanceSquared, float maxRenderDistance) {
        return maxRenderDistance > 0.0f && distanceSquared <= (double) maxRenderDistance * maxRenderDistance;
    }

    private static GunDefinition stowedDefinition(LivingEntity entity, ItemStack stack) {
        // Rejects non-players and any stack that differs from the entity's current off-hand item,
        // so a caller's arbitrary stack only counts if it is what is held there.
        if (!(entity instanceof Player) || stack == null || stack.isEmpty() || !ItemStack.matches(stack, entity.getOffhandItem()) || !(stack.getItem() instanceof ContentWeaponItem) || GunData.contentId(stack) == null) {
            return null;
        }
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        return definition != null && definition.offhandStowed().enabled() ? definition : null;
    }

    private static boolean visible(AbstractClientPlayer player, GunDefinition.OffhandStowedSettings settings) {
        Minecraft minecraft = Minecraft.getInstance();
        if (player.isSpectator() || player.isInvisible()) {
            return false;
        }
        if (player == minecraft.player && minecraft.options.getCameraType().isFirstPerson()) {
            return false;
        }
        // During a shader-pack shadow pass, the gun casts a shadow only if its settings allow it.
        if (IrisCompat.isRenderingShadowPass() && !settings.castShadow()) {
            return false;
        }
        double distanceSquared = minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(player.position());
        return withinRenderDistance(distanceSquared, settings.maxRenderDistance());
    }
}
