/*
 * Works out which ammo count and ammo types the client should draw for a gun stack. resolve reads
 * the stack's stored data, any active reload mask from the task variables that belongs to this
 * stack's identity, and any client-side ammo prediction. compose then picks among them: reload
 * mask first, then prediction, then stored ammo.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.item.GunData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record VisualAmmoState(int ammo, int capacity, ResourceLocation loadedAmmoId, ResourceLocation selectedAmmoId) {
    public static VisualAmmoState resolve(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return empty();
        }
        String identityId = GunData.identityId(stack);
        int capacity = GunData.capacity(stack);
        int authoritativeAmmo = GunData.ammo(stack);
        ResourceLocation loadedAmmoId = GunData.loadedAmmoType(stack);
        ResourceLocation selectedAmmoId = GunData.selectedAmmoType(stack);
        RuntimeTaskVariables variables = RuntimeGunClient.INSTANCE.tasks().variables();
        // Reload variables count only when reload_identity matches this stack's identity id;
        // otherwise the mask is ignored.
        boolean matchingReload = identityId.equals(variables.getString("reload_identity", ""));
        int maskValue = matchingReload ? variables.getInt("active_mask_mag_ammo", Integer.MIN_VALUE) : Integer.MIN_VALUE;
        Integer reloadMask = maskValue == Integer.MIN_VALUE ? null : maskValue;
        // True only for a matching reload that started from an empty magazine; if
        // reload_ammo_before is unset the current stored ammo is compared instead.
        boolean reloadLoadsSelected = matchingReload && reloadMask != null
                && variables.getInt("reload_ammo_before", authoritativeAmmo) <= 0;
        Integer predictedAmmo = ClientAmmoPrediction.hasPrediction(identityId)
                ? ClientAmmoPrediction.current(identityId, authoritativeAmmo) : null;
        return compose(authoritativeAmmo, capacity, loadedAmmoId, selectedAmmoId,
                reloadMask, reloadLoadsSelected, predictedAmmo);
    }

    static VisualAmmoState compose(int authoritativeAmmo, int capacity, ResourceLocation loadedAmmoId,
                                   ResourceLocation selectedAmmoId, Integer reloadMask,
                                   boolean reloadLoadsSelected, Integer predictedAmmo) {
        // Capacity below 1 becomes 1. The chosen ammo is clamped to 0..capacity, so a mask of 40
        // with capacity 30 shows 30 and a prediction of -2 shows 0.
        int safeCapacity = Math.max(1, capacity);
        int visualAmmo = Math.clamp(reloadMask != null ? reloadMask
                : predictedAmmo == null ? authoritativeAmmo : predictedAmmo, 0, safeCapacity);
        ResourceLocation visualSelected = selectedAmmoId == null ? loadedAmmoId : selectedAmmoId;
        // The loaded type switches to the selected one only during a reload from empty whose mask
        // shows at least one round.
        ResourceLocation visualLoaded = reloadLoadsSelected && reloadMask != null && reloadMask > 0 ? visualSelected : loadedAmmoId;
        // A gun that shows rounds falls back to the selected type rather than having no loaded
        // type.
        if (visualLoaded == null && visualAmmo > 0) {
            visualLoaded = visualSelected;
        }
        return new VisualAmmoState(visualAmmo, safeCapacity, visualLoaded, visualSelected);
    }

    public static VisualAmmoState empty() {
        return new VisualAmmoState(0, 1, null, null);
    }
}
