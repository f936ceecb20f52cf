/*
 * Maps an item display context and two flags to the render pass a gun is drawn in, with helpers
 * that sort display contexts into first-person, third-person and world groups.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.render.GwoRenderPass;

import net.minecraft.world.item.ItemDisplayContext;

public final class GunDisplayContext {
	private GunDisplayContext() {
	}

	/**
	 * The flags win over the context: a stowed gun is always a world item, even on the modify
	 * screen. Otherwise THIRD_PERSON_LEFT_HAND, for example, gives WORLD_ITEM and GUI gives
	 * GUI_ITEM.
	 */
	public static GwoRenderPass renderPass(ItemDisplayContext context, boolean stowed, boolean modifyScreen) {
		if (stowed) {
			return GwoRenderPass.WORLD_ITEM;
		}
		if (modifyScreen) {
			return GwoRenderPass.MODIFY_SCREEN;
		}
		if (isFirstPerson(context)) {
			return GwoRenderPass.FIRST_PERSON;
		}
		return isWorldDisplayContext(context) ? GwoRenderPass.WORLD_ITEM : GwoRenderPass.GUI_ITEM;
	}

	/**
	 * World contexts are both hands in first and third person, plus the ground and fixed displays.
	 */
	public static boolean isWorldDisplayContext(ItemDisplayContext context) {
		return isFirstPerson(context)
			|| isThirdPerson(context)
			|| context == ItemDisplayContext.GROUND
			|| context == ItemDisplayContext.FIXED;
	}

	public static boolean isFirstPerson(ItemDisplayContext context) {
		return context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
			|| context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
	}

	public static boolean isThirdPerson(ItemDisplayContext context) {
		return context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
			|| context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
	}
}
