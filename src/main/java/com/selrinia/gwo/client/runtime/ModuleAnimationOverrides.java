package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.ModuleActionStateResolver;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves module-authored animation-state overrides for an equipped weapon. A module node may
 * define a state {@code animation_override.<baseState>} whose value names the state to play
 * instead; invalid overrides are ignored and the base state is kept.
 */
public final class ModuleAnimationOverrides {
    public static final String STATE_PREFIX="animation_override.";

    private ModuleAnimationOverrides(){}

    /** Resolve an override for the stack's equipped weapon, or return {@code logicalState} unchanged. */
    public static String resolve(ItemStack stack,String logicalState){
        // A null or blank state is returned as-is, with no lookup.
        if(logicalState==null||logicalState.isBlank()||stack==null||stack.isEmpty())
            return logicalState;
        ResourceLocation id=GunData.contentId(stack);
        var definition=id==null?null:WeaponContentRegistry.get(id);
        // Overrides apply only when the weapon has an enabled module tree.
        if(definition==null||definition.moduleTree()==null||!definition.moduleTree().enabled())
            return logicalState;
        // Units come from the client-side cache for this stack.
        return ModuleActionStateResolver.resolve(ClientModuleTreeCache.get(stack).units(),logicalState,definition);
    }

    /**
     * Resolver over an arbitrary unit map. Among module node keys ending in
     * {@code .state.animation_override.<logicalState>}, the valid value with the last key in
     * ascending order wins; otherwise {@code logicalState} is returned.
     */
    static String resolve(Map<String,String> units,String logicalState,GunDefinition definition){
        if(logicalState==null||logicalState.isBlank()||units==null||units.isEmpty())
            return logicalState;
        var token=STATE_PREFIX+logicalState;
        var winning=units.entrySet().stream()
            .filter(entry->entry.getKey().startsWith("module.node."))
            .filter(entry->entry.getKey().endsWith(".state."+token))
            .sorted(Map.Entry.comparingByKey())
            .map(Map.Entry::getValue)
            .filter(value->ModuleActionStateResolver.valid(value,definition))
            .reduce((first,second)->second)
            .orElse(null);
        return winning==null?logicalState:winning;
    }
}
