// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** Entities in the same level within 128 blocks; this stand-in's levels hold no blocks to block the view. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && other.getEyePosition().distanceToSqr(getEyePosition()) < 128.0 * 128.0;
    }

    public boolean isDeadOrDying() { return !isAlive(); }

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }

    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }
}
