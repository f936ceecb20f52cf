/*
 * Hooks module content into the client animation event bus. register adds one listener per
 * WeaponEvent value at priority -100. Each dispatch checks for a content weapon with an enabled
 * module tree and cached units, then bumps two runtime properties. For every unit it publishes the
 * module's variables into the shared task variables, runs the module's authored commands, and
 * forwards the event to any IModular registered for that module id. Units with no matching
 * definition skip the variables and commands but can still reach a registered runtime.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.GunAnimationCommandDispatcher;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.IModular;
import com.selrinia.gwo.modular.ModuleRegister;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Runtime integration point for module-authored client-render behaviour. */
public final class RuntimeModuleAnimationEventHandler {
    public static final RuntimeModuleAnimationEventHandler INSTANCE = new RuntimeModuleAnimationEventHandler();

    private RuntimeModuleAnimationEventHandler() {
    }

    public void register(RuntimeAnimationEventBus eventBus) {
        for (WeaponEvent event : WeaponEvent.values()) {
            // Each listener captures its own event value, so dispatch knows which event fired.
            eventBus.register(event, -100, context -> dispatch(event, context));
        }
    }

    private void dispatch(WeaponEvent event, RuntimeAnimationEventBus.EventContext context) {
        ItemStack stack = context.stack();
        if (!(stack.getItem() instanceof ContentWeaponItem) || GunData.contentId(stack) == null) {
            return;
        }
        GunDefinition definition = definition(stack, context);
        if (definition == null || !definition.moduleTree().enabled()) {
            return;
        }
        // The units come from the client cache for this stack, not from the definition; an empty
        // list ends dispatch before any property is touched.
        List<ModuleTree.Unit> units = ClientModuleTreeCache.get(stack).units();
        if (units.isEmpty()) {
            return;
        }
        String eventName = event.name().toLowerCase(Locale.ROOT);
        // The count rises once per dispatch, not per unit, and the type holds the event's ordinal,
        // so it depends on the order of WeaponEvent's constants.
        RuntimeGunClient.INSTANCE.properties().set("module_event_count",
                RuntimeGunClient.INSTANCE.properties().intValue("module_event_count", 0) + 1);
        RuntimeGunClient.INSTANCE.properties().set("module_event_type", event.ordinal());
        for (ModuleTree.Unit unit : units) {
            GunDefinition.ModuleDefinition moduleDefinition = definition.moduleTree().modules().get(unit.moduleId());
            if (moduleDefinition != null) {
                publishModuleVariables(unit, moduleDefinition, eventName);
                runEventActions(stack, moduleDefinition, eventName, context.stateName());
            }
            // The runtime lookup does not depend on a definition having been found for this unit.
            IModular runtime = ModuleRegister.get(ResourceLocation.tryParse(unit.moduleId()));
            if (runtime == null) {
                continue;
            }
            runtime.onClientAnimationEvent(stack, unit, eventName, context.stateName(), context.params());
        }
    }

    /**
     * Flattens one InstalledModule through RuntimeModuleAnimationContext.states and writes each
     * key with setString. It applies the same unit-over-definition fallback as installed() but
     * calls isBlank directly, so the unit's slot name, type and anchor node must be non-null.
     */
    private static void publishModuleVariables(ModuleTree.Unit unit, GunDefinition.ModuleDefinition module, String eventName) {
        RuntimeTaskVariables variables = RuntimeGunClient.INSTANCE.tasks().variables();
        RuntimeModuleAnimationContext.states(List.of(new RuntimeModuleAnimationContext.InstalledModule(
                unit.nodeId(), module.id(),
                unit.slotName().isBlank() ? module.slot() : unit.slotName(),
                unit.type().isBlank() ? module.type() : unit.type(),
                unit.anchorNode().isBlank() ? module.anchorNode() : unit.anchorNode(),
                unit.parentId(), module.states()))).forEach(variables::setString);
        // Two extra keys: the event being dispatched and the definition's own slot, which differs
        // from the effective slot when the unit overrides it.
        String prefix = "module.node." + unit.nodeId() + ".";
        variables.setString(prefix + "event", eventName);
        variables.setString(prefix + "definition_slot", module.slot());
    }

    private static void runEventActions(ItemStack stack, GunDefinition.ModuleDefinition module, String eventName, String stateName) {
        runCommands(stack, module.eventActions().get(eventName));
        // The state's actions run after the event's, and are skipped when the state name is null
        // or equals the event name, so one list never runs twice in a dispatch.
        if (stateName != null && !stateName.equals(eventName)) {
            runCommands(stack, module.eventActions().get(stateName));
        }
    }

    private static void runCommands(ItemStack stack, List<GunDefinition.AnimationCommand> commands) {
        if (commands == null || commands.isEmpty()) {
            return;
        }
        // Commands run in list order through the shared dispatcher.
        for (GunDefinition.AnimationCommand command : commands) {
            GunAnimationCommandDispatcher.execute(stack, command);
        }
    }

    private static GunDefinition definition(ItemStack stack, RuntimeAnimationEventBus.EventContext context) {
        // A "content" parameter on the event overrides the stack's own content id; an unparsable
        // parameter gives null and therefore no definition.
        String id = context.param("content");
        ResourceLocation contentId = id == null ? GunData.contentId(stack) : ResourceLocation.tryParse(id);
        return contentId == null ? null : WeaponContentRegistry.get(contentId);
    }

}
