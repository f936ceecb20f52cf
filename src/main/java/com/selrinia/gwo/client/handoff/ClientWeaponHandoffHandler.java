/*
 * Drives the client side of switching the held weapon, around the shared GunDrawHolsterHandler and
 * RuntimeGunClient singletons. observeBeforeRender feeds the handler the real main-hand stack plus
 * the holster duration of the stack it last observed. tick starts any deferred hotbar holster,
 * builds a draw plan for the held gun and advances the handler; after a deferred switch commits,
 * it asks the reset gate whether to reset runtime state. The publish methods release a pending
 * draw animation, and cancelBoundTaskIfGunChanged drops bound tasks whose gun identity no longer
 * matches. Every animation event produced goes to the caller's sink.
 */
package com.selrinia.gwo.client.handoff;

import com.selrinia.gwo.client.animation.AnimationDurationResolver;
import com.selrinia.gwo.client.animation.DeferredHotbarHandoff;
import com.selrinia.gwo.client.animation.FirstDrawTracker;
import com.selrinia.gwo.client.animation.GunDrawHolsterHandler;
import com.selrinia.gwo.client.animation.GunHandoffTaskIdentityPolicy;
import com.selrinia.gwo.client.animation.HolsterAnimationSelector;
import com.selrinia.gwo.client.render.warmup.GwoRenderWarmup;
import com.selrinia.gwo.client.runtime.ClientAmmoPrediction;
import com.selrinia.gwo.client.runtime.ResetReason;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeGunTasks;
import com.selrinia.gwo.client.runtime.RuntimeResetGate;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Client-side weapon handoff handling: hotbar holster/draw, first-draw selection, and runtime
 * reset/cancel when the held gun changes.
 */
public final class ClientWeaponHandoffHandler {
    /**
     * Consulted only inside drawPlan, and only after the stack is a gun with action ammo above 0,
     * because of the && order there.
     */
    private final FirstDrawTracker firstDrawTracker;
    /**
     * Consulted only when a deferred hotbar switch commits in tick.
     */
    private final RuntimeResetGate resetGate;

    public ClientWeaponHandoffHandler(FirstDrawTracker firstDrawTracker, RuntimeResetGate resetGate) {
        this.firstDrawTracker = Objects.requireNonNull(firstDrawTracker, "firstDrawTracker");
        this.resetGate = Objects.requireNonNull(resetGate, "resetGate");
    }

    public void observeBeforeRender(Minecraft minecraft,
            Consumer<GunDrawHolsterHandler.AnimationEvent> animationSink) {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(animationSink, "animationSink");
        // Observation is skipped when there is no player or the player is dying. onRenderTick
        // below still runs, with an empty stack when there is no player.
        if (minecraft.player != null && !minecraft.player.isDeadOrDying()) {
            ItemStack actualMainHand = minecraft.player.getMainHandItem();
            // Holster timing follows the stack observed by GunDrawHolsterHandler, not the new main-hand item.
            ItemStack outgoing = GunDrawHolsterHandler.INSTANCE.observedStack();
            GunDefinition outgoingDefinition = WeaponContentRegistry.get(GunData.contentId(outgoing));
            String outgoingHolsterState = HolsterAnimationSelector.select(
                    outgoing, outgoingDefinition, actionAmmo(outgoing, outgoingDefinition));
            float outgoingHolsterDuration = AnimationDurationResolver.duration(
                    outgoingHolsterState, outgoingDefinition, 0.35F);
            // Passes the real main hand and selected slot together with the outgoing holster
            // duration, and forwards every returned event in order.
            for (GunDrawHolsterHandler.AnimationEvent event : GunDrawHolsterHandler.INSTANCE
                    .observeBeforeRender(actualMainHand, minecraft.player.getInventory().selected,
                            outgoingHolsterDuration)) {
                animationSink.accept(event);
            }
        }
        GunDrawHolsterHandler.INSTANCE.onRenderTick(
                minecraft.gameRenderer.itemInHandRenderer,
                minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem());
    }

    public void publishPendingDrawIfReady(Minecraft minecraft, ItemStack gun,
            GunDefinition definition,
            Consumer<GunDrawHolsterHandler.AnimationEvent> animationSink) {
        // Any failed condition returns early and leaves the pending draw untouched, so a later
        // call can still publish it. The draw needs no open screen, a first-person camera, a gun
        // stack and render warmup permission.
        if (!GunDrawHolsterHandler.INSTANCE.hasPendingDraw() || minecraft.screen != null
                || !minecraft.options.getCameraType().isFirstPerson() || !isGwoGun(gun)
                || !GwoRenderWarmup.allowFirstPersonRender(gun)) {
            return;
        }
        publishPendingDraw(gun, definition, animationSink);
    }

    /**
     * Skips the screen, camera and warmup checks of publishPendingDrawIfReady. Only the pending
     * flag is checked before the handler is given the gun and a fresh draw plan.
     */
    public void publishPendingDraw(ItemStack gun, GunDefinition definition,
            Consumer<GunDrawHolsterHandler.AnimationEvent> animationSink) {
        if (!GunDrawHolsterHandler.INSTANCE.hasPendingDraw()) {
            return;
        }
        GunDrawHolsterHandler.AnimationEvent event =
                GunDrawHolsterHandler.INSTANCE.onFirstPersonRender(gun, drawPlan(gun, definition));
        // The handler may return no event, and then nothing is published.
        if (event != null) {
            animationSink.accept(event);
        }
    }

    /** Cancels bound tasks that the identity policy rejects for the selected and render-locked guns. */
    public void cancelBoundTaskIfGunChanged(ItemStack currentGun) {
        // A stack that is not a gun maps to an empty identity for both checks. Only BoundGunTask
        // instances are candidates, and the policy decides for each task id.
        String selectedIdentity = isGwoGun(currentGun) ? GunData.identityId(currentGun) : "";
        ItemStack renderLocked = GunDrawHolsterHandler.INSTANCE.renderLockedStack();
        String renderLockedIdentity = isGwoGun(renderLocked) ? GunData.identityId(renderLocked) : "";
        RuntimeGunClient.INSTANCE.tasks().cancelIf(task -> task instanceof RuntimeGunTasks.BoundGunTask bound
                && GunHandoffTaskIdentityPolicy.shouldCancel(
                        task.id(), bound.boundIdentityId(), selectedIdentity, renderLockedIdentity));
    }

    public HandoffState tick(LocalPlayer player, Consumer<GunDrawHolsterHandler.AnimationEvent> animationSink) {
        // This first read serves only the deferred holster, whose duration comes from the stack in
        // the main hand at this point.
        ItemStack gun = player.getMainHandItem();
        ResourceLocation heldGun = contentId(gun);
        GunDefinition definition = heldGun == null ? null : WeaponContentRegistry.get(heldGun);
        String deferredHolsterState = HolsterAnimationSelector.select(
                gun, definition, actionAmmo(gun, definition));
        GunDrawHolsterHandler.AnimationEvent deferredHolster = DeferredHotbarHandoff.beginIfNeeded(player,
                AnimationDurationResolver.duration(deferredHolsterState, definition, 0.35F));
        if (deferredHolster != null) {
            animationSink.accept(deferredHolster);
        }
        // The held stack is read again after beginIfNeeded, so the draw plan and handler tick use
        // whatever the main hand holds now.
        gun = player.getMainHandItem();
        heldGun = contentId(gun);
        definition = heldGun == null ? null : WeaponContentRegistry.get(heldGun);
        GunDrawHolsterHandler.DrawPlan drawPlan = drawPlan(gun, definition);
        // Holster timing here comes from the render-locked stack, not the held one.
        ItemStack holsterStack = GunDrawHolsterHandler.INSTANCE.renderLockedStack();
        GunDefinition holsterDefinition = WeaponContentRegistry.get(GunData.contentId(holsterStack));
        String holsterState = HolsterAnimationSelector.select(
                holsterStack, holsterDefinition, actionAmmo(holsterStack, holsterDefinition));
        float holsterDuration = AnimationDurationResolver.duration(holsterState, holsterDefinition, 0.35F);
        // The same drop-task flag is passed to both the handler's tick and commitIfReady.
        boolean holsterTaskActive = RuntimeGunClient.INSTANCE.tasks().hasActiveTask("drop");
        for (GunDrawHolsterHandler.AnimationEvent event : GunDrawHolsterHandler.INSTANCE.tick(
                gun, player.getInventory().selected, drawPlan, holsterDuration, holsterTaskActive)) {
            animationSink.accept(event);
        }
        // Once a deferred hotbar switch commits, re-read the held gun and reset runtime state if needed.
        if (DeferredHotbarHandoff.commitIfReady(player, holsterTaskActive)) {
            gun = player.getMainHandItem();
            heldGun = contentId(gun);
            definition = heldGun == null ? null : WeaponContentRegistry.get(heldGun);
            // An empty identity stands for no gun. The gate may return null, meaning no reset.
            String committedIdentity = heldGun == null ? "" : GunData.identityId(gun);
            ResetReason handoffReset = resetGate.observe(true, player.isDeadOrDying(), committedIdentity);
            if (handoffReset != null) {
                RuntimeGunClient.INSTANCE.reset(handoffReset);
            }
        }
        // Reports the stack, content id and definition as they stand at the end of the tick, after
        // any commit.
        return new HandoffState(gun, heldGun, definition);
    }

    private GunDrawHolsterHandler.DrawPlan drawPlan(ItemStack stack, GunDefinition definition) {
        if (definition == null) {
            return null;
        }
        // First draw plays only for a gun with action ammo above 0 whose identity the tracker
        // accepts and whose animation controller has a raise_first channel.
        boolean firstDraw = isGwoGun(stack) && actionAmmo(stack, definition) > 0
                && firstDrawTracker.shouldPlay(GunData.identityId(stack))
                && supportsAnimationState(definition, "raise_first");
        String requestedState = firstDraw ? "raise_first" : "raise";
        // The selector receives "raise", the requested state and a first_draw context value. Its
        // chosen state may differ from the request, and that chosen state is the one whose
        // duration is resolved, with 1.85 for first draw or 0.6 otherwise as the third argument.
        com.selrinia.gwo.client.animation.AnimationStateSelector.Selection selection =
                com.selrinia.gwo.client.animation.AnimationStateSelector.resolve(
                        "raise", requestedState, stack, definition,
                        com.selrinia.gwo.client.animation.AnimationStateSelector.Context.capture(
                                stack, definition, false).withValue("first_draw", Boolean.toString(firstDraw)));
        String state = selection.state();
        return new GunDrawHolsterHandler.DrawPlan(
                "raise",
                state,
                AnimationDurationResolver.duration(state, definition, firstDraw ? 1.85F : 0.6F),
                firstDraw);
    }

    private static boolean supportsAnimationState(GunDefinition definition, String state) {
        return definition != null && state != null && !state.isBlank()
                && definition.animationController().channel(state) != null;
    }

    private static int actionAmmo(ItemStack stack, GunDefinition definition) {
        // Melee weapons count as holding 1 round, so holster and first-draw selection treat them
        // as loaded without consulting ammo prediction.
        return definition != null && definition.isMeleeWeapon() ? 1 : ClientAmmoPrediction.ammo(stack);
    }

    private static ResourceLocation contentId(ItemStack stack) {
        return isGwoGun(stack) ? GunData.contentId(stack) : null;
    }

    private static boolean isGwoGun(ItemStack stack) {
        // A gun here is a non-empty stack of a ContentWeaponItem that also carries a content id.
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof ContentWeaponItem
                && GunData.contentId(stack) != null;
    }

    public record HandoffState(ItemStack gun, ResourceLocation contentId, GunDefinition definition) {}
}
