/*
 * Hooks the player inventory for gun draw and holster handling. DeferredHotbarHandoff can take
 * over hotbar scrolling, which cancels the vanilla slot change. Each setItem call is bracketed:
 * the HEAD hook snapshots the stack being replaced and the TAIL hook compares it with the incoming
 * one. When the selected slot's gun is replaced in the creative screen, the TAIL hook reports it
 * to GunDrawHolsterHandler. It also suppresses the pickup pop when the same content weapon is put
 * back. The snapshot is only meaningful between these two hooks.
 */
package com.selrinia.gwo.mixin;

import com.selrinia.gwo.client.animation.DeferredHotbarHandoff;
import com.selrinia.gwo.client.animation.GunDrawHolsterHandler;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class InventoryMixin {

    @Shadow public abstract ItemStack getItem(int slot);

    @Unique private ItemStack gwo$previousStack = ItemStack.EMPTY;

    @Inject(method = "swapPaint", at = @At("HEAD"), cancellable = true)
    private void gwo$deferScrollSelection(double scrollDirection, CallbackInfo ci) {
        // When the handoff accepts the scroll, vanilla swapPaint is skipped and the selected slot
        // stays as it is for now.
        if (DeferredHotbarHandoff.requestScroll((Inventory) (Object) this, scrollDirection)) {
            ci.cancel();
        }
    }

    @Inject(method = "setItem", at = @At("HEAD"))
    private void gwo$capturePreviousGunStack(int slot, ItemStack stack, CallbackInfo ci) {
        // The stack is copied, so later changes to that object during setItem cannot alter the
        // snapshot. A negative slot snapshots EMPTY.
        this.gwo$previousStack = slot >= 0 ? this.getItem(slot).copy() : ItemStack.EMPTY;
    }

    @Inject(method = "setItem", at = @At("TAIL"))
    private void gwo$suppressGunStatusPop(int slot, ItemStack stack, CallbackInfo ci) {
        Inventory inventory = (Inventory) (Object) this;
        Minecraft minecraft = Minecraft.getInstance();
        // All must hold: this is the local player's inventory, the creative inventory screen is
        // open, the slot is the selected one, and both the old and new stacks are content weapons
        // with an id.
        if (minecraft.player != null && inventory == minecraft.player.getInventory()
                && minecraft.screen instanceof CreativeModeInventoryScreen && slot == inventory.selected
                && isGwo(this.gwo$previousStack) && isGwo(this.getItem(slot))) {
            GunDrawHolsterHandler.INSTANCE.markSelectedCreativeReplacement(this.gwo$previousStack, this.getItem(slot), slot);
        }
        // A popTime of 0 stops the hotbar bob animation when a weapon is replaced by one with the
        // same content id.
        if (sameGwo(this.gwo$previousStack, stack)) stack.setPopTime(0);
        // Cleared so a later setItem never sees a stale snapshot.
        this.gwo$previousStack = ItemStack.EMPTY;
    }

    @Unique
    private static boolean sameGwo(ItemStack before, ItemStack after) {
        if (!(before.getItem() instanceof ContentWeaponItem) || !(after.getItem() instanceof ContentWeaponItem)) return false;
        ResourceLocation first = GunData.contentId(before);
        ResourceLocation second = GunData.contentId(after);
        // A null id never counts as a match, even when both ids are null.
        return first != null && first.equals(second);
    }
    @Unique
    private static boolean isGwo(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ContentWeaponItem
                && GunData.contentId(stack) != null;
    }
}
