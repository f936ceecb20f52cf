package com.selrinia.gwo.client.armor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.arm.FirstPersonArmRenderState;
import com.selrinia.gwo.client.arm.FirstPersonPlayerArmRenderer;
import com.selrinia.gwo.client.camera.GunCameraAnimationHandler;
import com.selrinia.gwo.client.camera.GunCameraRig;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.GunCoordinateTransforms;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.content.AxisDirection;
import com.selrinia.gwo.content.GunDefinition;

import java.util.Objects;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Draws the armor plate and the player's arms in camera space while a plate is being inserted,
 * and feeds the plate animation's camera bone to the view. The plate model is authored like a gun
 * (Blender gun axes, LEFT_ARM / RIGHT_ARM holders, tag_view / tag_camera camera nodes) and carries
 * its arm rig in the same file; its clips come from ClientArmorPlateController.
 */
public final class ArmorPlateFirstPersonRenderer {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("gwo", "gltf/equipment/armor.glb");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("gwo", "textures/gltf/equipment/armor.png");
    private static final String LEFT_HOLDER = "LEFT_ARM";
    private static final String RIGHT_HOLDER = "RIGHT_ARM";
    /**
     * One arm state for the plate, reused from frame to frame like a gun's arms node.
     */
    private static final FirstPersonArmRenderState ARMS = new FirstPersonArmRenderState();
    /**
     * The camera is sampled before the frame and again in camera setup, and the plate is drawn
     * later; all three read the same clip time, so the pose is built once for them.
     */
    private static Frame cachedFrame;

    private ArmorPlateFirstPersonRenderer() {
    }

    /**
     * Camera rotation follows the plate animation. The plate moves no camera position, so any
     * offset left from the gun is cleared rather than kept on screen during the insert.
     */
    public static void sampleFirstPersonCamera(float partialTick) {
        // Cleared before the model check, so a camera sample left over from the gun is dropped
        // even while the plate model is still loading.
        GunWeaponStatus.INSTANCE.clearCameraSample();
        Frame frame = frame(partialTick);
        if (frame == null) {
            GunCameraAnimationHandler.INSTANCE.clear();
            return;
        }
        GunCameraRig.CameraSample sample = GunCameraRig.sample(frame.sampler(), null, 0.0F);
        // Only the rotation of the sample is applied; its position is never passed on.
        GunCameraAnimationHandler.INSTANCE.setRadians(sample.pitch(), sample.yaw(), sample.roll());
    }

    /**
     * Called from the hand pass with no pose of its own: the model-view is set to identity for the
     * draw, as for the first-person gun, and restored afterwards even if drawing throws.
     */
    public static void renderCameraSpace(MultiBufferSource buffers, int packedLight, float partialTick) {
        Frame frame = frame(partialTick);
        if (frame == null) return;
        // A fresh PoseStack starts at identity, so the model-view set below is identity.
        PoseStack poseStack = new PoseStack();
        // Pushed here and popped in the finally block, so every push has exactly one pop.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().set(poseStack.last().pose());
        RenderSystem.applyModelViewMatrix();
        // The caller's pass is saved and put back afterwards, so code after this draw keeps its
        // own pass.
        GwoRenderPass previousPass = BufferedGltfModelRenderer.renderPass();
        BufferedGltfModelRenderer.setRenderPass(GwoRenderPass.FIRST_PERSON);
        try {
            GunCoordinateTransforms.apply(poseStack, GunDefinition.CoordinateSystem.BLENDER_GUN,
                    AxisDirection.POSITIVE_X, true);
            // Puts the plate's camera node at the eye, so the animation is seen from where it was
            // authored.
            GunCameraRig.applyCameraAnchor(poseStack, frame.sampler(), null);
            // The draw source is closed by try-with-resources even if rendering throws.
            try (var ignored = BufferedGltfModelRenderer.drawSource("armor_plate")) {
                // Every bone is drawn; the arm meshes were already left out when the gun-style
                // model was loaded.
                BufferedGltfModelRenderer.renderBoneMatrices(frame.model(), TEXTURE, poseStack.last().pose(),
                        packedLight, frame.pose()::global, boneName -> true);
            }
            // The arms use the same pose stack as the plate, so they get the same axis transform
            // and camera anchor.
            if (recordArms(frame)) {
                FirstPersonPlayerArmRenderer.renderRecorded(ARMS, poseStack, buffers, packedLight,
                        OverlayTexture.NO_OVERLAY);
            }
        } finally {
            BufferedGltfModelRenderer.setRenderPass(previousPass);
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * The arms hang from the plate's holder bones. The rig sits in the plate file itself, so each
     * holder's bind in that file is the bind the arm parts were placed around.
     */
    private static boolean recordArms(Frame frame) {
        // Loaded without the gun filter, so the arm meshes the gun load drops are present. It may
        // be null while loading; recordArms decides whether the arms are drawn.
        GltfModelCache.BakedGltfModel armModel = GltfModelCache.getIfReady(MODEL);
        return FirstPersonPlayerArmRenderer.recordArms(ARMS, armModel,
                holderPose(frame, LEFT_HOLDER), holderBind(frame, LEFT_HOLDER),
                holderPose(frame, RIGHT_HOLDER), holderBind(frame, RIGHT_HOLDER));
    }

    private static Matrix4f holderPose(Frame frame, String holder) {
        // Null when the model has no such holder node; otherwise a JOML copy, so the arm state
        // never shares the pose's matrix.
        return frame.model().nodeInfo(holder) == null ? null : new Matrix4f(frame.pose().global(holder));
    }

    private static Matrix4f holderBind(Frame frame, String holder) {
        // Same rule as holderPose, but with the bind-pose global.
        return frame.model().nodeInfo(holder) == null ? null : new Matrix4f(frame.pose().bindGlobal(holder));
    }

    /**
     * The plate geometry is loaded the way guns are, with the embedded arm meshes filtered out, so
     * the arms are drawn only once, with the player's skin. Returns null until the model has
     * loaded; loading is started by the first request and never waited for.
     */
    private static Frame frame(float partialTick) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGunIfReady(MODEL);
        // Dropping the cache here means no pose outlives the model it was built from.
        if (model == null || model.isEmpty()) {
            cachedFrame = null;
            return null;
        }
        String clipName = ClientArmorPlateController.clipName();
        float time = ClientArmorPlateController.clipTimeSeconds(partialTick);
        GunAnimationCache.AnimationSet animations = ClientArmorPlateController.animationSet();
        // Read once into a local, so the checks and the return all see the same frame.
        Frame cached = cachedFrame;
        // Model and animations are compared by identity, so a reloaded model or set builds a new
        // frame. Time must match exactly; the calls in one frame pass the same partialTick and so
        // hit the cache.
        if (cached != null && cached.model() == model && cached.animations() == animations
                && Objects.equals(cached.clipName(), clipName) && cached.timeSeconds() == time) {
            return cached;
        }
        // A missing clip leaves the plate in its rest pose instead of borrowing another clip.
        GunAnimationCache.Clip clip = animations == null ? null : animations.exactClip(clipName);
        AnimationPose pose = new AnimationPose(model, clip, time);
        cachedFrame = new Frame(model, animations, clipName, time, pose, JmeBonePoseSampler.createLazy(model, pose));
        return cachedFrame;
    }

    private record Frame(GltfModelCache.BakedGltfModel model,
                         GunAnimationCache.AnimationSet animations,
                         String clipName,
                         float timeSeconds,
                         AnimationPose pose,
                         JmeBonePoseSampler sampler) {
    }
}
