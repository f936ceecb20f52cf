/*
 * Picks the animation state for putting a gun away. The fallback is "drop_empty" when ammo is zero
 * or less and the definition has a clip or controller channel of that name, otherwise "drop".
 * AnimationStateSelector then resolves the "drop" request with a context captured from the stack
 * and updated with that ammo.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.world.item.ItemStack;

/**
 * Selects the holster animation state.
 */
public final class HolsterAnimationSelector {
    private HolsterAnimationSelector() {}

    /**
     * Stack-less variant; the context is captured from a null stack.
     */
    public static String select(GunDefinition definition, int ammo) {
        return select(null, definition, ammo);
    }

    public static String select(ItemStack stack, GunDefinition definition, int ammo) {
        String fallback = ammo <= 0 && supportsEmptyHolster(definition) ? "drop_empty" : "drop";
        AnimationStateSelector.Context context = AnimationStateSelector.Context.capture(stack, definition, false)
                .withShot(ammo, false, false);
        return AnimationStateSelector.resolve("drop", fallback, stack, definition, context).state();
    }

    private static boolean supportsEmptyHolster(GunDefinition definition) {
        return definition != null
                && (definition.animationClips().containsKey("drop_empty")
                || definition.animationController().channel("drop_empty") != null);
    }
}
