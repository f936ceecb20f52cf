/*
 * Read-only queries on a gun stack: the content id and definition, ammo and fire mode, stuck
 * state, the selected sight and reticle, handling stats, and the module-tree NBT with its
 * identity, modify id and changed flag.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IGunView {
    ResourceLocation contentId(ItemStack stack);
    GunDefinition definition(ItemStack stack);
    /**
     * These signatures match IAmmoSource, so a type implementing both interfaces needs only one
     * method for each.
     */
    int getAmmoLeft(ItemStack stack);
    int getAmmoCapacity(ItemStack stack);
    FireMode getFireMode(ItemStack stack);

    boolean isStuck(ItemStack stack);
    String getUsingSightId(ItemStack stack);

    float getWeight(ItemStack stack);
    float getStability(ItemStack stack);
    float getRecoilControl(ItemStack stack);
    float getAgility(ItemStack stack);
    float getImpulse(ItemStack stack);
    float getAimingSpeed(ItemStack stack);
    float getScopeRate(ItemStack stack);

    String getReticleNode(ItemStack stack);

    String rootNodeId(ItemStack stack);

    CompoundTag rootNodeTag(ItemStack stack);

    ListTag getModulesTag(ItemStack stack);

    String getIdentityId(ItemStack stack);

    int getModifyId(ItemStack stack);

    boolean dataChanged(ItemStack stack);
}
