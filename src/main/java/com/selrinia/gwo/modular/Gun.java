/*
 * Abstract gun module base that maps the gun interface's accessors onto data stored on the item
 * stack through GunData. It resolves the definition from the stack's content id and reads flags,
 * sight and reticle from the root node tag. Stat getters read floats from the properties tag, each
 * defaulting to 1 when absent.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public abstract class Gun extends Module implements IGunModule {
	protected Gun(ResourceLocation id) {
		super(id);
	}
	@Override
	public ResourceLocation contentId(ItemStack stack) {
		return GunData.contentId(stack);
	}
	@Override
	public GunDefinition definition(ItemStack stack) {
		return WeaponContentRegistry.get(this.contentId(stack));
	}
	@Override
	public FireMode getFireMode(ItemStack stack) {
		return GunData.mode(stack);
	}
	@Override
	public boolean isStuck(ItemStack stack) {
		// A missing "stuck" key reads as false.
		return this.rootNodeTag(stack).getBoolean("stuck");
	}
	@Override
	public String getUsingSightId(ItemStack stack) {
		String value = this.rootNodeTag(stack).getString("using_sight");
		// A blank or missing sight id becomes "__none__" so callers always get a non-empty id.
		return value.isBlank() ? "__none__" : value;
	}
	@Override
	public int getAmmoLeft(ItemStack stack) {
		return GunData.ammo(stack);
	}
	@Override
	public void setAmmoLeft(ItemStack stack, int ammo) {
		GunData.setAmmo(stack, ammo);
	}
	@Override
	public int getAmmoCapacity(ItemStack stack) {
		return GunData.capacity(stack);
	}
	@Override
	public String rootNodeId(ItemStack stack) {
		return GunData.rootNodeId(stack);
	}
	@Override
	public CompoundTag rootNodeTag(ItemStack stack) {
		return GunData.rootNodeTag(stack);
	}
	@Override
	public ListTag getModulesTag(ItemStack stack) {
		return GunData.modulesTag(stack);
	}
	@Override
	public void setModulesTag(ItemStack stack, ListTag modules) {
		GunData.setModulesTag(stack, modules);
	}
	@Override
	public void setPropertiesTag(ItemStack stack, CompoundTag properties) {
		GunData.setPropertiesTag(stack, properties);
	}
	@Override
	public String getIdentityId(ItemStack stack) {
		return GunData.identityId(stack);
	}
	@Override
	public int getModifyId(ItemStack stack) {
		return GunData.modifyId(stack);
	}
	@Override
	public void setModifyId(ItemStack stack, int modifyId) {
		GunData.setModifyId(stack, modifyId);
	}
	@Override
	public void notifyDataChanged(ItemStack stack) {
		GunData.notifyDataChanged(stack);
	}
	@Override
	public boolean dataChanged(ItemStack stack) {
		return GunData.dataChanged(stack);
	}
	/**
	 * Checks contains first so an absent key yields the fallback instead of the tag's zero
	 * default.
	 */
	protected float property(ItemStack stack, String key, float fallback) {
		CompoundTag properties = GunData.propertiesTag(stack);
		return properties.contains(key) ? properties.getFloat(key) : fallback;
	}
	@Override
	public float getWeight(ItemStack stack) {
		return this.property(stack, "weight", 1F);
	}
	@Override
	public float getStability(ItemStack stack) {
		return this.property(stack, "stability", 1F);
	}
	@Override
	public float getRecoilControl(ItemStack stack) {
		return this.property(stack, "recoil_control", 1F);
	}
	@Override
	public float getAgility(ItemStack stack) {
		return this.property(stack, "agility", 1F);
	}
	@Override
	public float getImpulse(ItemStack stack) {
		return this.property(stack, "impulse", 1F);
	}
	@Override
	public float getAimingSpeed(ItemStack stack) {
		return this.property(stack, "aiming_speed", 1F);
	}
	@Override
	public float getScopeRate(ItemStack stack) {
		CompoundTag root = this.rootNodeTag(stack);
		// Scope rate is floored at 1, so a stored 0.5 reads as 1, and a missing key also gives 1.
		return root.contains("scope_rate") ? Math.max(1F, root.getFloat("scope_rate")) : 1F;
	}
	@Override
	public String getReticleNode(ItemStack stack) {
		String value = this.rootNodeTag(stack).getString("reticle_node");
		// Whitespace-only reticle names collapse to "".
		return value.isBlank() ? "" : value;
	}
}
