/*
 * Links a gun definition to the one it transforms into and switches an item stack between them.
 * target accepts a pair only when each names the other, neither is a melee weapon, and magazine
 * size, ammo settings, module tree and glTF model all match. transform applies a valid pair and
 * sets a ready-at time on the stack that blocks further transforms until it passes.
 */
package com.selrinia.gwo.content;

import com.selrinia.gwo.item.GunData;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunTransformation {
    private GunTransformation() {
    }

    /**
     * Returns null for any rejected pair instead of throwing, so callers only need a null check.
     */
    public static GunDefinition target(
            ResourceLocation sourceId,
            GunDefinition source,
            Function<ResourceLocation, GunDefinition> lookup) {
        if (source == null || source.transformation() == null || source.isMeleeWeapon()) {
            return null;
        }
        ResourceLocation targetId = source.transformation().target();
        // A definition that names itself as its target is rejected.
        if (targetId.equals(sourceId)) {
            return null;
        }
        GunDefinition target = lookup.apply(targetId);
        if (target == null || target.isMeleeWeapon() || target.transformation() == null) {
            return null;
        }
        // The target must point back to the source, so every accepted transformation can be
        // reversed.
        if (!sourceId.equals(target.transformation().target())
                || source.magazineSize() != target.magazineSize()
                || !Objects.equals(source.ammoSettings(), target.ammoSettings())
                || !Objects.equals(source.moduleTree(), target.moduleTree())
                || !Objects.equals(source.gltfModel(), target.gltfModel())) {
            return null;
        }
        return target;
    }

    /**
     * Uses the system clock, while transform compares against the time its caller passes in.
     */
    public static boolean locked(ItemStack stack) {
        return System.currentTimeMillis() < GunData.transformationReadyAtMs(stack);
    }

    /**
     * On success the stack holds the target with a ready time of now plus the source's duration:
     * now 1000 and duration 500 give 1500, before which transform returns false and locked is
     * true.
     */
    public static boolean transform(ItemStack stack, long nowMillis) {
        ResourceLocation sourceId = GunData.contentId(stack);
        GunDefinition source = WeaponContentRegistry.get(sourceId);
        GunDefinition target = target(sourceId, source, WeaponContentRegistry::get);
        if (target == null || nowMillis < GunData.transformationReadyAtMs(stack)) {
            return false;
        }
        GunData.applyTransformation(
                stack,
                source.transformation().target(),
                target,
                nowMillis + source.transformation().durationMs());
        return true;
    }

    /**
     * True only when the same non-blank identity, the same item and a valid transformation from
     * before's content to after's content all hold; a blank identity never matches.
     */
    public static boolean samePhysicalWeapon(ItemStack before, ItemStack after) {
        String identity = GunData.identityId(before);
        if (identity.isBlank()
                || !identity.equals(GunData.identityId(after))
                || before.getItem() != after.getItem()) {
            return false;
        }
        ResourceLocation sourceId = GunData.contentId(before);
        GunDefinition source = WeaponContentRegistry.get(sourceId);
        return source != null
                && source.transformation() != null
                && source.transformation().target().equals(GunData.contentId(after))
                && target(sourceId, source, WeaponContentRegistry::get) != null;
    }
}
