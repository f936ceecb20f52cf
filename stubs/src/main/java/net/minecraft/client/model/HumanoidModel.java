// Stand-in for Minecraft's HumanoidModel: a biped model with its arm poses.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> {
    /**
     * Parts start empty and unposed; the game takes them from a baked root part.
     */
    public final net.minecraft.client.model.geom.ModelPart head = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart body = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart rightArm = new net.minecraft.client.model.geom.ModelPart();
    public final net.minecraft.client.model.geom.ModelPart leftArm = new net.minecraft.client.model.geom.ModelPart();
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
