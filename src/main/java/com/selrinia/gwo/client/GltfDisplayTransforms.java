package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Quaternionf;

public final class GltfDisplayTransforms {

    private GltfDisplayTransforms() {
    }

    /**
     * Roll angle (radians) applied to the standard {@code THIRD_PERSON_RIGHT_HAND} / {@code THIRD_PERSON_LEFT_HAND}
     * display transform in {@code applyDisplayTransform}.
     */
    public static float thirdPersonDefaultRollRadians() {
        return 0.0F;
    }

    /**
     * Applies the {@link GunDefinition} display transform for the given context, if one applies.
     *
     * <p>{@code FIXED} uses the modify-screen transform when {@code isModifyScreenRender} is set.
     */
    public static void applyContentDisplayTransform(PoseStack poseStack, GunDefinition definition,
                                                    ItemDisplayContext displayContext, boolean isModifyScreenRender) {
        // Only first-person, ground and fixed contexts take a content transform; every other
        // context returns below without touching the pose stack.
        GunDefinition.DisplayTransform transform = switch (displayContext) {
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> definition.firstPersonTransform();
            // No content transform is applied in third person.
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> null;
            case GROUND -> definition.groundTransform();
            case FIXED -> isModifyScreenRender ? definition.modifyScreenTransform() : definition.fixedTransform();
            default -> null;
        };
        if (transform == null) {
            return;
        }

        // The translation and rotation arrays are read at indices 0 to 2, so each needs at least
        // three entries. Rotation values are in degrees.
        float[] t = transform.translation();
        float[] r = transform.rotation();
        // The order is translate, then rotate, then scale, so the rotation and scale act about the
        // translated origin. For example, a 90 degree Y entry becomes about 1.5708 radians.
        poseStack.translate(t[0], t[1], t[2]);
        poseStack.mulPose(new Quaternionf().rotationXYZ(
                (float) Math.toRadians(r[0]),
                (float) Math.toRadians(r[1]),
                (float) Math.toRadians(r[2])
        ));
        // A single uniform scale is used for all three axes, so this transform never mirrors the
        // model.
        poseStack.scale(transform.scale(), transform.scale(), transform.scale());
    }

    /**
     * Default transforms per {@link ItemDisplayContext}; {@code BLENDER_GUN} models use their own
     * first-person and fixed-frame values.
     */
    public static void applyDisplayTransform(PoseStack poseStack, ItemDisplayContext displayContext,
                                             GunDefinition.CoordinateSystem coordinateSystem) {
        // Only BLENDER_GUN changes the first-person and fixed-frame values. The GUI, ground,
        // third-person and default cases are the same for every coordinate system.
        boolean gun = coordinateSystem == GunDefinition.CoordinateSystem.BLENDER_GUN;
        switch (displayContext) {
            case GUI -> {
                poseStack.translate(0.5F, 0.5F, 0.5F);
                poseStack.mulPose(new Quaternionf().rotationXYZ(0.35F, -0.75F, 0.0F));
                // The negative Y and Z scale turns the model upside down and mirrors depth.
                // Ground, fixed and default use the same flip, but the hand contexts do not.
                poseStack.scale(0.65F, -0.65F, -0.65F);
            }
            case FIRST_PERSON_RIGHT_HAND -> {
                poseStack.translate(gun ? 0.0F : 0.35F, gun ? 0.95F : 0.25F, gun ? -0.75F : 0.15F);
                // 1.57 radians is about 90 degrees about Y. The left hand uses -1.57 so it mirrors
                // this turn.
                poseStack.mulPose(new Quaternionf().rotationXYZ(0.0F, 1.57F, 0.0F));
                float s = gun ? 0.9F : 0.7F;
                poseStack.scale(s, s, s);
            }
            case FIRST_PERSON_LEFT_HAND -> {
                poseStack.translate(gun ? 0.0F : 0.65F, gun ? 0.95F : 0.25F, gun ? -0.75F : 0.15F);
                poseStack.mulPose(new Quaternionf().rotationXYZ(0.0F, -1.57F, 0.0F));
                float s = gun ? 0.9F : 0.7F;
                poseStack.scale(s, s, s);
            }
            case GROUND -> {
                poseStack.translate(0.5F, 0.2F, 0.5F);
                poseStack.scale(0.4F, -0.4F, -0.4F);
            }
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> {
                poseStack.translate(0.5F, 0.45F, 0.5F);
                // The roll comes from thirdPersonDefaultRollRadians, which currently returns zero,
                // so third person turns only about Y.
                poseStack.mulPose(new Quaternionf().rotationXYZ(0.0F, 1.57F, thirdPersonDefaultRollRadians()));
                poseStack.scale(0.45F, 0.45F, 0.45F);
            }
            case FIXED -> {
                // centred in the frame with no rotation
                poseStack.translate(0.5F, 0.5F, 0.48F);
                float s = gun ? 0.42F : 0.36F;
                poseStack.scale(s, -s, -s);
            }
            default -> {
                poseStack.translate(0.5F, 0.5F, 0.5F);
                poseStack.scale(0.5F, -0.5F, -0.5F);
            }
        }
    }

    /**
     * Pose for the stowed gun: turns the model 90° about Y, rolls it by {@code modelRollDegrees}
     * about X and scales it down.
     */
    public static void applyStowedDisplayTransform(PoseStack poseStack, float modelRollDegrees) {
        poseStack.mulPose(new Quaternionf().rotationXYZ(0.0F, (float) Math.toRadians(90.0), 0.0F));
        poseStack.mulPose(new Quaternionf().rotationX((float) Math.toRadians(modelRollDegrees)));
        poseStack.scale(0.45F, 0.45F, 0.45F);
    }
}
