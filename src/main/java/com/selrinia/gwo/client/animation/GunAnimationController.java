/*
 * Turns events from RuntimeAnimationEventBus into gun animation states on GunAnimationHandler.
 * playState reads its inputs from the event parameters "task_owner", "content", "animation_state",
 * "append" and "transition_seconds", resolves the stack and its GunDefinition, and then appends or
 * starts the state. A start is followed right away by GunAnimationCommandDispatcher.tick, so
 * commands made ready by the start can fire within the same event. The static context builders
 * make contexts this listener can read, each carrying a copy of the stack and its content id.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.runtime.RuntimeAnimationEventBus;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.WeaponEvent;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Subscribes to every weapon event and starts or appends the matching gun
 * animation state.
 */
public final class GunAnimationController {
    public static final GunAnimationController INSTANCE = new GunAnimationController();

    private GunAnimationController() {
    }

    public void register(RuntimeAnimationEventBus eventBus) {
        for (WeaponEvent event : WeaponEvent.values()) {
            // The same listener is registered for every WeaponEvent value, so any weapon event can
            // start an animation.
            eventBus.register(event, 0, this::playState);
        }
    }

    /**
     * A missing or blank task_owner always passes; otherwise the task runtime must accept that
     * owner. The animation_state parameter can name a different clip state, while the event's own
     * stateName is still passed through as the logical state. Only the exact string "true" for
     * append counts as appending, and appending ignores transition_seconds.
     */
    private void playState(RuntimeAnimationEventBus.EventContext context) {
        String taskOwner = context.param("task_owner");
        if (taskOwner != null && !taskOwner.isBlank()
                && !RuntimeGunClient.INSTANCE.tasks().acceptsAnimationOwner(taskOwner)) {
            return;
        }

        ItemStack stack = stack(context);
        if (!(stack.getItem() instanceof ContentWeaponItem) || GunData.contentId(stack) == null) {
            return;
        }
        GunDefinition definition = definition(stack, context);
        if (definition == null) {
            return;
        }
        String animationState = context.param("animation_state");
        if (animationState == null || animationState.isBlank()) {
            animationState = context.stateName();
        }
        if ("true".equals(context.param("append"))) {
            GunAnimationHandler.INSTANCE.appendState(context.stateName(), animationState, definition, stack, taskOwner);
        } else {
            GunAnimationHandler.INSTANCE.startState(
                    context.stateName(),
                    animationState,
                    definition,
                    stack,
                    transitionSeconds(context.param("transition_seconds")),
                    taskOwner
            );
            GunAnimationCommandDispatcher.tick();
        }
    }

    /**
     * Clamps the value to between 0 and 1: "0.25" gives 0.25, "3" gives 1.0, and a blank or
     * unparsable value such as "abc" gives 0.
     */
    private static float transitionSeconds(String value) {
        if (value == null || value.isBlank()) return 0.0F;
        try {
            return Math.clamp(Float.parseFloat(value), 0.0F, 1.0F);
        } catch (final NumberFormatException ignored) {
            return 0.0F;
        }
    }

    /**
     * An empty event stack falls back to the player's main-hand item, or to ItemStack.EMPTY when
     * there is no player.
     */
    private static ItemStack stack(RuntimeAnimationEventBus.EventContext context) {
        ItemStack stack = context.stack();
        if (!stack.isEmpty()) {
            return stack;
        }
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
    }

    /**
     * An explicit content parameter wins over the stack's content id; if it does not parse,
     * tryParse yields null and no definition is returned.
     */
    private static GunDefinition definition(ItemStack stack, RuntimeAnimationEventBus.EventContext context) {
        String content = context.param("content");
        ResourceLocation id = content == null ? GunData.contentId(stack) : ResourceLocation.tryParse(content);
        return id == null ? null : WeaponContentRegistry.get(id);
    }

    /**
     * Builds an event context for the given state, carrying the stack's content id.
     */
    public static RuntimeAnimationEventBus.EventContext context(String stateName, ItemStack stack) {
        // The stack is copied so later changes to the live stack do not change the event, and with
        // no content id the parameters are an empty immutable map.
        ResourceLocation id = GunData.contentId(stack);
        Map<String, String> params = id == null ? Map.of() : Map.of("content", id.toString());
        return new RuntimeAnimationEventBus.EventContext(stateName, params, stack.copy());
    }

    /** Builds an event context with the stack's content id plus the given extra parameters. */
    public static RuntimeAnimationEventBus.EventContext context(String stateName, ItemStack stack, Map<String, String> extraParams) {
        ResourceLocation id = GunData.contentId(stack);
        // The extra parameters are added after "content", so a caller can override the stack's
        // content id.
        HashMap<String, String> params = new HashMap<>();
        if (id != null) {
            params.put("content", id.toString());
        }
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        return new RuntimeAnimationEventBus.EventContext(stateName, params, stack.copy());
    }
}
