/*
 * Plays a named animation state for the weapon in the local player's main hand. It rejects a
 * missing player, a blank state and items without content, and swaps in the paired aim variant
 * while the use key is held. It drops reload requests while a reload channel is already running.
 * Otherwise it sends the resolved event type, parameters and a copy of the stack through the
 * runtime client's event bus.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.client.runtime.RuntimeAnimationEventBus;
import com.selrinia.gwo.client.runtime.RuntimeAnimationEvents;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeGunTaskHandler;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Dispatches animation states for the held content weapon through the runtime event bus.
 */
public final class ClientAnimationTasks {
	private ClientAnimationTasks() {
	}

	public static void play(String state) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || state == null || state.isBlank()) {
			return;
		}
		ItemStack stack = minecraft.player.getMainHandItem();
		if (!(stack.getItem() instanceof ContentWeaponItem) || GunData.contentId(stack) == null) {
			return;
		}
		// Aim substitution runs before the duplicate check, so a reload mapped to an aim variant
		// is tested under its mapped name.
		state = aimingReloadState(state, minecraft, stack);
		if (isDuplicateReloadConfirmation(state)) {
			return;
		}
		RuntimeGunTaskHandler.AnimationDispatch dispatch = RuntimeAnimationEvents.dispatch(state, stack, false);
		// The event carries a copy of the stack, so it keeps the item as it was at dispatch time.
		RuntimeGunClient.INSTANCE.events().dispatch(
				dispatch.eventType(),
				new RuntimeAnimationEventBus.EventContext(state, dispatch.params(), stack.copy())
		);
	}

	private static boolean isDuplicateReloadConfirmation(String state) {
		return CodAnimationNames.isReload(state) && GunAnimationHandler.INSTANCE.channel("reload") != null;
	}

	private static String aimingReloadState(String state, Minecraft minecraft, ItemStack stack) {
		boolean aiming = minecraft.options.keyUse.isDown();
		if (!aiming) {
			return state;
		}
		GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
		return definition == null ? state : definition.pairedAimActions().getOrDefault(state, state);
	}
}
