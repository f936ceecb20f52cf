/*
 * Delays hotbar slot changes while a content weapon is held. A request only records the target
 * slot and warms up its rendering. beginIfNeeded later starts a deferred holster animation for the
 * held weapon, and commitIfReady writes the target into the inventory once the holster allows it,
 * then syncs the carried item with the game mode. All state is static and shared, so calls are
 * expected in the order request, begin, commit, and clear resets everything.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.render.warmup.GwoRenderWarmup;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.mixin.MultiPlayerGameModeAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Holds a new hotbar target until an outgoing animation has finished.
 */
public final class DeferredHotbarHandoff {
	private static final int HOTBAR_SIZE = 9;
	/**
	 * -1 means no pending target; any hotbar index from 0 to 8 marks the handoff as active.
	 */
	private static int targetSlot = -1;
	private static long requestGeneration;
	/**
	 * Set to the request counter when a holster starts, so beginIfNeeded starts at most one
	 * holster per pending handoff; -1 means none has started.
	 */
	private static long startedRequestGeneration = -1L;
	/**
	 * Generation returned by the holster handler, used later to ask whether that same holster
	 * finished and to accept the selection.
	 */
	private static long handoffGeneration = -1L;

	private DeferredHotbarHandoff() {
	}

	/** Requests a hotbar target while leaving the selected slot unchanged. */
	public static boolean requestSlot(Inventory inventory, int requestedSlot) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null
				|| inventory != minecraft.player.getInventory()
				|| requestedSlot < 0
				|| requestedSlot >= HOTBAR_SIZE
				|| requestedSlot == inventory.selected) {
			return false;
		}
		// A new handoff only begins from a held content weapon; once one is active, further
		// requests just retarget it.
		if (!active() && !isGwo(inventory.getSelected())) {
			return false;
		}
		targetSlot = requestedSlot;
		GwoRenderWarmup.requestTarget(inventory.getItem(requestedSlot));
		requestGeneration++;
		return true;
	}

	public static boolean requestScroll(Inventory inventory, double scrollDelta) {
		// While a handoff is active, scrolling steps from the pending target rather than from the
		// visibly held slot, so repeated scrolls add up.
		int requestedSlot = scrolledSlot(active() ? targetSlot : inventory.selected, scrollDelta);
		// Scrolling back onto the held slot retargets it, so beginIfNeeded drops the handoff.
		if (active() && requestedSlot == inventory.selected) {
			targetSlot = requestedSlot;
			return true;
		}
		return requestedSlot >= 0 && requestSlot(inventory, requestedSlot);
	}

	public static GunDrawHolsterHandler.AnimationEvent beginIfNeeded(LocalPlayer player, float duration) {
		if (player == null || targetSlot < 0) {
			return null;
		}
		Inventory inventory = player.getInventory();
		// A target equal to the held slot, for example after scrolling back, drops the handoff
		// without starting any holster.
		if (targetSlot == inventory.selected) {
			clear();
			return null;
		}
		ItemStack current = inventory.getSelected();
		// A holster is already running for this handoff; retargeting during it changes where the
		// commit lands without restarting the animation.
		if (startedRequestGeneration >= 0L) {
			return null;
		}
		if (!isGwo(current)) {
			clear();
			return null;
		}
		GunDrawHolsterHandler.DeferredHolsterStart start =
				GunDrawHolsterHandler.INSTANCE.beginDeferredHolster(current, duration);
		if (start == null) {
			clear();
			return null;
		}
		startedRequestGeneration = requestGeneration;
		handoffGeneration = start.generation();
		return start.animationEvent();
	}

	/** Commits the target slot once the started holster handoff is allowed to complete. */
	public static boolean commitIfReady(LocalPlayer player, boolean holsterTaskActive) {
		boolean localHolsterComplete = GunDrawHolsterHandler.INSTANCE.deferredHolsterComplete(handoffGeneration);
		if (player == null
				|| startedRequestGeneration < 0L
				|| !GunDrawHandoffPolicy.canCommitDeferredHandoff(
						localHolsterComplete, holsterTaskActive)) {
			return false;
		}
		Inventory inventory = player.getInventory();
		int slot = targetSlot;
		commitSlot(inventory, slot);
		ItemStack selected = inventory.getSelected();
		boolean accepted = GunDrawHolsterHandler.INSTANCE.acceptDeferredSelection(
				handoffGeneration, selected, slot);
		// The handoff state is reset whether or not the holster handler accepted the selection.
		clear();
		if (accepted) {
			syncSelectedSlot();
		}
		return accepted;
	}

	public static void clear() {
		targetSlot = -1;
		startedRequestGeneration = -1L;
		handoffGeneration = -1L;
		GwoRenderWarmup.clearTarget();
	}

	/** Returns the hotbar slot a scroll moves to, or -1 when the scroll has no direction. */
	static int scrolledSlot(int selectedSlot, double scrollDelta) {
		// Only the scroll direction matters: from slot 0, a delta of +1 gives floorMod(-1, 9) = 8,
		// and a delta of -2.5 gives slot 1.
		int step = (int) Math.signum(scrollDelta);
		return step == 0 ? -1 : Math.floorMod(selectedSlot - step, HOTBAR_SIZE);
	}

	private static boolean active() {
		return targetSlot >= 0;
	}

	private static boolean isGwo(ItemStack stack) {
		return stack != null
				&& !stack.isEmpty()
				&& stack.getItem() instanceof ContentWeaponItem
				&& GunData.contentId(stack) != null;
	}

	private static void commitSlot(Inventory inventory, int slot) {
		inventory.selected = slot;
	}

	private static void syncSelectedSlot() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gameMode instanceof MultiPlayerGameModeAccessor accessor) {
			accessor.gwo$ensureHasSentCarriedItem();
		}
	}
}
