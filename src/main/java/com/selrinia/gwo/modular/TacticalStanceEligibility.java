/*
 * The checks run in order and the first hit decides. A weapon or definition that cannot use canted
 * aim is unsupported; an active hybrid sight or a root scope_rate above 1 makes it supported but
 * blocked; otherwise it is allowed. Result keeps supported apart from allowed so callers can tell
 * a weapon that never offers the stance from one that is blocked for now.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Decides whether a firearm with canted aim enabled may use the tactical
 * stance; hybrid and magnified optics block it.
 */
public final class TacticalStanceEligibility {
    private TacticalStanceEligibility() {
    }

    public static Result evaluate(ItemStack stack, GunDefinition definition) {
        if (stack == null || stack.isEmpty()
                || !(stack.getItem() instanceof ContentWeaponItem)
                || definition == null
                || definition.isMeleeWeapon()
                || definition.cantedAim() == null
                || !definition.cantedAim().enabled()) {
            return new Result(false, false, Reason.UNSUPPORTED);
        }
        if (HybridSightState.active(stack, definition) != null) {
            return new Result(true, false, Reason.HYBRID_OPTIC);
        }
        CompoundTag root = GunData.rootNodeTag(stack);
        // A missing scope_rate means no magnification (1). The 1.0001 threshold ignores float
        // rounding just above 1. NaN or infinite rates fall through to AVAILABLE.
        float scopeRate = root.contains("scope_rate") ? root.getFloat("scope_rate") : 1.0F;
        if (Float.isFinite(scopeRate) && scopeRate > 1.0001F) {
            return new Result(true, false, Reason.MAGNIFIED_OPTIC);
        }
        return new Result(true, true, Reason.AVAILABLE);
    }

    public enum Reason {
        AVAILABLE,
        UNSUPPORTED,
        MAGNIFIED_OPTIC,
        HYBRID_OPTIC
    }

    public record Result(boolean supported, boolean allowed, Reason reason) {
    }
}
