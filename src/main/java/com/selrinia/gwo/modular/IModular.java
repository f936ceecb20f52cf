/*
 * Defines the base contract for a module, where only id() is required. The defaults give a weight
 * of 0, add that weight to property accumulation, do nothing for animation events and tooltips,
 * and accept any item binding.
 */
package com.selrinia.gwo.modular;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 枪械模块基接口。
 * <p>
 * 所有模块（枪械本体 / 配件 / 附属模组实现）均需实现此接口。
 */
public interface IModular {

    ResourceLocation id();

    /** 模块或附件集合声明的重量。 */
    default float weight() {
        return 0f;
    }

    /**
     * Adds this module's weight under the "weight" key once for each unit it is called for. An
     * override that does not call this default loses that contribution.
     */
    default void modifyProperties(PropertyAccumulator accumulator, ModuleTree.Unit unit) {
        accumulator.add("weight", weight());
    }

    default void onClientAnimationEvent(ItemStack stack, ModuleTree.Unit unit,
            String eventName, String stateName, Map<String, String> params) {
    }

    /** Return false when this module is already bound to another item instance. */
    default boolean bindItem(Object item) {
        return true;
    }

    default void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
    }
}
