/*
 * Chooses the animation clip for a gun input or display context. For a fire input, a fallback clip
 * name is built from whether the shot is charged, uses the last round and is aimed. That name
 * goes, with a context captured from the stack and shot, to AnimationStateSelector.resolve under
 * the state "fire". Any other input is returned as its own name. sample picks a clip and time for
 * each display context, preferring an active first-person action, and otherwise times idle clips
 * by world time at 20 ticks per second.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Selects gun animation clips for shots and item display contexts. */
public final class GunAnimationStateMachine {
    public static final String INPUT_FIRE = "input_fire";

    private GunAnimationStateMachine() {
    }

    public static String resolveShootState(
            ItemStack stack,
            GunDefinition definition,
            int ammoBeforeShot,
            boolean aiming,
            boolean chargedShot
    ) {
        return resolveShootSelection(stack, definition, ammoBeforeShot, aiming, chargedShot).state();
    }

    public static AnimationStateSelector.Selection resolveShootSelection(
            ItemStack stack,
            GunDefinition definition,
            int ammoBeforeShot,
            boolean aiming,
            boolean chargedShot
    ) {
        return resolveInputSelection(INPUT_FIRE, stack, definition, ammoBeforeShot, aiming, chargedShot);
    }

    /** Treats a shot as aimed when aiming is targeted or at least half complete. */
    public static boolean resolveShotAiming(boolean aimingTarget, float aimingProgress) {
        // Example: a target of false with progress 0.6 counts as aimed, while 0.4 does not.
        return aimingTarget || aimingProgress >= 0.5F;
    }

    public static String resolveInput(
            String input,
            ItemStack stack,
            GunDefinition definition,
            int ammoBeforeShot,
            boolean aiming,
            boolean chargedShot
    ) {
        return resolveInputSelection(input, stack, definition, ammoBeforeShot, aiming, chargedShot).state();
    }

    private static AnimationStateSelector.Selection resolveInputSelection(
            String input,
            ItemStack stack,
            GunDefinition definition,
            int ammoBeforeShot,
            boolean aiming,
            boolean chargedShot
    ) {
        // Other inputs skip selection; null or blank becomes an empty name, with 0 as the second
        // value.
        if (!INPUT_FIRE.equals(input)) {
            return new AnimationStateSelector.Selection(input == null || input.isBlank() ? "" : input, 0F);
        }
        // Only exactly one round before the shot counts as the last round.
        boolean lastRound = ammoBeforeShot == 1;
        String fallback;
        // Example: an uncharged shot with 5 rounds while not aiming falls back to the definition's
        // fire clip, or to "fire" without a definition. With 1 round while aiming it is
        // "fire_last_ads". Charged shots ignore aiming.
        if (chargedShot) {
            fallback = lastRound ? "charge_fire_last" : "charge_fire";
        } else if (lastRound) {
            fallback = aiming ? "fire_last_ads" : "fire_last";
        } else {
            fallback = aiming ? "fire_ads" : definition == null ? "fire" : definition.fireAnimation().clip();
        }
        AnimationStateSelector.Context context = AnimationStateSelector.Context
                .capture(stack, definition, aiming)
                .withShot(ammoBeforeShot, aiming, chargedShot);
        return AnimationStateSelector.resolve("fire", fallback, stack, definition, context);
    }

    public static Sample sample(ItemStack stack, ItemDisplayContext context) {
        // Third-person hands, like the ground and any context not listed, always show idle at
        // world time.
        if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return new Sample("idle", worldSeconds());
        }
        if (context == ItemDisplayContext.GROUND) {
            return new Sample("idle", worldSeconds());
        }
        if (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            // A running first-person action wins, with its own clip name and time.
            RuntimeAnimationChannelHandler.Sequence active =
                    GunAnimationHandler.INSTANCE.activeFirstPersonAction();
            if (active != null) {
                return new Sample(active.clipName(), active.timeSeconds());
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Holding use with a ContentWeaponItem in the main hand shows charge_idle only when
            // the given stack is in CHARGE mode; every other case falls through to idle.
            boolean using = minecraft.player != null
                    && minecraft.options.keyUse.isDown()
                    && minecraft.player.getMainHandItem().getItem() instanceof ContentWeaponItem;
            if (using && GunData.mode(stack) == FireMode.CHARGE) {
                return new Sample("charge_idle", worldSeconds());
            }
            if (using) {
                return new Sample("idle", worldSeconds());
            }
            return new Sample("idle", worldSeconds());
        }
        return new Sample("idle", worldSeconds());
    }

    public static float worldSeconds() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level the time is 0; otherwise 100 game ticks give 5.0 seconds.
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        return gameTime / 20.0F;
    }

    public static float worldSeconds(float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        long gameTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        return interpolatedWorldSeconds(gameTime, partialTick);
    }

    static float interpolatedWorldSeconds(long gameTime, float partialTick) {
        // Example: tick 100 with a partial of 0.5 gives 5.025 s, and a partial of 1.5 is clamped
        // to 1, giving 5.05 s.
        return (gameTime + Math.clamp(partialTick, 0F, 1F)) / 20.0F;
    }

    public record Sample(String clipName, float timeSeconds) {
    }
}
