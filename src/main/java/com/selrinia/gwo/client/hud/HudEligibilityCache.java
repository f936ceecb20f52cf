/*
 * Caches the last tactical-stance eligibility result for the HUD and recomputes it only when the
 * stack, its custom data, the gun definition or the stack's emptiness differs from the previous
 * call. get reads the custom data and emptiness from the stack and hands them to resolve, which
 * does the comparison and stores the new inputs alongside the result.
 */
package com.selrinia.gwo.client.hud;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.TacticalStanceEligibility;

import java.util.function.BiFunction;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class HudEligibilityCache {
    private final BiFunction<ItemStack, GunDefinition, TacticalStanceEligibility.Result> evaluate;
    private ItemStack stack;
    private CustomData data;
    private GunDefinition definition;
    private boolean empty;
    private TacticalStanceEligibility.Result result;

    HudEligibilityCache() {
        this(TacticalStanceEligibility::evaluate);
    }

    HudEligibilityCache(BiFunction<ItemStack, GunDefinition, TacticalStanceEligibility.Result> evaluate) {
        this.evaluate = evaluate;
    }

    TacticalStanceEligibility.Result get(ItemStack current, GunDefinition currentDefinition) {
        CustomData currentData = current.get(DataComponents.CUSTOM_DATA);
        return resolve(current, currentData, currentDefinition, current.isEmpty());
    }

    TacticalStanceEligibility.Result resolve(ItemStack current, CustomData currentData,
                                             GunDefinition currentDefinition, boolean currentEmpty) {
        // All inputs are compared by reference, so an equal but distinct stack or CustomData
        // instance still forces a re-evaluation. A null result also forces one, so an evaluator
        // that returns null is called every time.
        if (result == null
                || stack != current
                || data != currentData
                || definition != currentDefinition
                || empty != currentEmpty) {
            result = evaluate.apply(current, currentDefinition);
            stack = current;
            data = currentData;
            definition = currentDefinition;
            empty = currentEmpty;
        }
        return result;
    }
}
