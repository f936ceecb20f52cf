/*
 * A single shared client-side state machine watches the selected hotbar slot and stack, and plays
 * a holster-then-draw animation when the main hand switches between guns. tick runs once per tick:
 * observeTransition compares the new slot and stack with the last ones seen, asks
 * GunDrawHandoffPolicy for an action and switches state, then updateProgress moves a tick timer
 * whose smoothstep-eased value becomes equipProgress. A draw can be held in WAITING_FOR_RENDER
 * until onFirstPersonRender sees the target gun drawn. A generation counter, raised by every new
 * or dropped transition, lets callers detect stale pending draws and deferred holsters. The
 * returned "drop", "raise" and "raise_complete" events are left to the caller to play, while
 * onRenderTick makes the renderer keep showing the outgoing gun during a holster.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.client.accessor.DualHandItemAccessor;
import com.selrinia.gwo.content.GunTransformation;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public final class GunDrawHolsterHandler {

    public static final GunDrawHolsterHandler INSTANCE = new GunDrawHolsterHandler();

    /**
     * Slot seen on the last observation; -1 means none yet, so the first observation always counts
     * as a slot change.
     */
    private int lastSelected = -1;
    private State state = State.IDLE;
    private float equipProgress = 0.0f;
    private float lastEquipProgress = 0.0f;
    private float timer;
    private float durationTicks = 1.0f;
    /**
     * Raised whenever a transition starts, is retargeted or is dropped; the generation fields
     * below compare against it to tell whether their transition is still the current one.
     */
    private long transitionGeneration;
    /**
     * Generation at which the current wait for a first render began, or -1 when no draw is
     * pending; onFirstPersonRender only fires while the two still match.
     */
    private long pendingDrawGeneration = -1L;
    private long deferredHandoffGeneration = -1L;
    /**
     * Set by markSelectedCreativeReplacement and used once by the next observeTransition on the
     * same slot, which then treats forcedOutgoingStack as the previous stack.
     */
    private boolean forcedInventoryReplacement;
    private int forcedReplacementSlot = -1;
    private ItemStack forcedOutgoingStack = ItemStack.EMPTY;
    private ItemStack previousStack = ItemStack.EMPTY;
    private ItemStack targetStack = ItemStack.EMPTY;
    /**
     * Stack the renderer is forced to show; it holds the outgoing gun while holstering and the
     * drawn gun while drawing.
     */
    private ItemStack renderLockedStack = ItemStack.EMPTY;
    private ItemStack lastRenderLockedStack = ItemStack.EMPTY;

    private GunDrawHolsterHandler() {
    }

    public List<AnimationEvent> tick(ItemStack newStack, int selectedSlot,
                                     DrawPlan drawPlan, float holsterDurationSeconds,
                                     boolean holsterTaskActive) {
        List<AnimationEvent> events = new ArrayList<>(2);
        observeTransition(newStack, selectedSlot, holsterDurationSeconds, events);
        updateProgress(drawPlan, holsterTaskActive, events);
        return events;
    }

    public List<AnimationEvent> observeBeforeRender(ItemStack newStack, int selectedSlot,
                                                    float holsterDurationSeconds) {
        List<AnimationEvent> events = new ArrayList<>(1);
        observeTransition(newStack, selectedSlot, holsterDurationSeconds, events);
        return events;
    }

    private void observeTransition(ItemStack newStack, int selectedSlot,
                                    float holsterDurationSeconds,
                                    List<AnimationEvent> events) {
        boolean forcedReplacement = forcedReplacement(selectedSlot);
        ItemStack transitionPrevious = forcedReplacement ? forcedOutgoingStack : previousStack;
        boolean previousIsGun = isGun(transitionPrevious);
        boolean currentIsGun = isGun(newStack);
        // While waiting for a render, only a different gun than the target counts as a change.
        // Otherwise a forced replacement, or a swap between two distinct guns in the same slot,
        // counts, e.g. the same slot going from gun A to gun B.
        boolean selectionChanged = lastSelected != selectedSlot || (
                state == State.WAITING_FOR_RENDER
                        ? isGunChanged(targetStack, newStack)
                        : forcedReplacement || (previousIsGun && currentIsGun
                        && isGunChanged(transitionPrevious, newStack))
        );
        GunDrawHandoffPolicy.Action action = GunDrawHandoffPolicy.decide(
                state == State.WAITING_FOR_RENDER,
                state == State.HOLSTERING,
                previousIsGun,
                currentIsGun,
                selectionChanged
        );

        switch (action) {
            case WAIT_FOR_FIRST_RENDER -> waitForFirstRender(newStack);
            case RELEASE_TO_EXTERNAL -> releaseToExternalItem();
            case HOLSTER_TO_GWO -> startHolster(transitionPrevious, newStack,
                    holsterDurationSeconds, events);
            case RETARGET_HOLSTER -> retargetHolster(newStack);
            default -> {
            }
        }

        // These updates come after the switch, so the action above still sees the old slot and
        // stack; the copy keeps later changes to the live stack out of the comparison.
        lastSelected = selectedSlot;
        previousStack = newStack.copy();
        if (forcedReplacement) {
            clearForcedInventoryReplacement();
        }
    }

    public void markSelectedCreativeReplacement(ItemStack outgoingStack,
                                                ItemStack incomingStack,
                                                int selectedSlot) {
        if (selectedSlot < 0 || !isGun(outgoingStack) || !isGun(incomingStack)) {
            return;
        }
        if (!isGunChanged(outgoingStack, incomingStack)) {
            return;
        }
        // If several replacements land before the next observation, the first outgoing gun is kept
        // as the real previous stack.
        if (!forcedInventoryReplacement) {
            forcedOutgoingStack = outgoingStack.copy();
        }
        forcedInventoryReplacement = true;
        forcedReplacementSlot = selectedSlot;
    }

    public boolean hasPendingDraw() {
        return PendingDrawGate.ready(state == State.WAITING_FOR_RENDER,
                pendingDrawGeneration, transitionGeneration);
    }

    public AnimationEvent onFirstPersonRender(ItemStack renderedStack, DrawPlan drawPlan) {
        if (state != State.WAITING_FOR_RENDER
                || pendingDrawGeneration != transitionGeneration
                || !isGun(renderedStack)
                || isGunChanged(targetStack, renderedStack)
                || drawPlan == null) {
            // Any mismatch leaves the pending draw untouched, so a later render of the right gun
            // can still start it.
            return null;
        }
        List<AnimationEvent> events = new ArrayList<>(1);
        startDraw(renderedStack, drawPlan, events);
        pendingDrawGeneration = -1L;
        // startDraw always adds exactly one "raise" event, so getFirst is that event.
        return events.getFirst();
    }

    public DeferredHolsterStart beginDeferredHolster(ItemStack stack,
                                                     float holsterDurationSeconds) {
        if (!isGun(stack)) {
            return null;
        }

        // The new generation makes any earlier pending draw or deferred handle stale; the caller
        // keeps it to check completion later.
        transitionGeneration++;
        deferredHandoffGeneration = transitionGeneration;
        pendingDrawGeneration = -1L;

        // A gun is already being holstered, so only the target is cleared to let the holster end
        // in IDLE, and no second "drop" event is made.
        if (state == State.HOLSTERING && isGun(renderLockedStack)) {
            targetStack = ItemStack.EMPTY;
            return new DeferredHolsterStart(deferredHandoffGeneration, null);
        }

        List<AnimationEvent> events = new ArrayList<>(1);
        startHolster(stack, ItemStack.EMPTY, holsterDurationSeconds, events);
        // The stack is a gun here, so startHolster has added exactly one "drop" event.
        return new DeferredHolsterStart(deferredHandoffGeneration, events.getFirst());
    }

    public boolean deferredHolsterComplete(long generation) {
        // Any later transition raises transitionGeneration, so an old handle returns false from
        // then on; IDLE means the holster with an empty target has finished.
        return generation >= 0L
                && generation == deferredHandoffGeneration
                && generation == transitionGeneration
                && state == State.IDLE;
    }

    public boolean acceptDeferredSelection(long generation, ItemStack selectedStack,
                                           int selectedSlot) {
        if (!deferredHolsterComplete(generation)) {
            return false;
        }
        deferredHandoffGeneration = -1L;
        lastSelected = selectedSlot;
        previousStack = selectedStack.copy();

        // A gun waits for its first render before drawing; any other item drops the transition
        // entirely.
        if (isGun(selectedStack)) {
            waitForFirstRender(selectedStack);
        } else {
            releaseToExternalItem();
            // releaseToExternalItem empties previousStack and resets tracking, so the selection is
            // recorded again afterwards.
            lastSelected = selectedSlot;
            previousStack = selectedStack.copy();
        }
        return true;
    }

    private void updateProgress(DrawPlan drawPlan, boolean holsterTaskActive,
                                List<AnimationEvent> events) {
        // Saved before any change so equipProgress(partialTick) interpolates across exactly this
        // tick.
        lastEquipProgress = equipProgress;

        if (state == State.IDLE || state == State.WAITING_FOR_RENDER) {
            return;
        }

        timer++;
        // Example: 0.5 s gives 10 ticks; after 3 ticks t = 0.3 and smoothStep gives 0.216, so a
        // holster shows 0.784 progress.
        float t = Mth.clamp(timer / Math.max(1.0f, durationTicks), 0.0f, 1.0f);
        float eased = smoothStep(t);

        if (state == State.HOLSTERING) {
            equipProgress = 1.0f - eased;
            if (t >= 1.0f) {
                // Pinned at zero so the pose stays fully lowered while it waits for the holster
                // task to end.
                equipProgress = 0.0f;
                if (!GunDrawHandoffPolicy.canFinishHolsterPose(true, holsterTaskActive)) {
                    // The holster pose has finished, but the holster task is still
                    // active. Keep the outgoing stack rendered until it ends.
                    return;
                }
                if (isGun(targetStack)) {
                    // The policy decides, from whether a plan exists and whether it is a first
                    // draw, whether to wait for a render or draw right away.
                    if (GunDrawHandoffPolicy.shouldWaitForFirstRenderableDraw(
                            drawPlan != null, drawPlan != null && drawPlan.firstDraw())) {
                        waitForFirstRender(targetStack);
                    } else {
                        startDraw(targetStack, drawPlan, events);
                    }
                } else {
                    // The holster had no gun to hand off to, so the handler goes idle and stops
                    // forcing the outgoing stack.
                    state = State.IDLE;
                    renderLockedStack = ItemStack.EMPTY;
                    targetStack = ItemStack.EMPTY;
                }
            }
        } else if (state == State.DRAWING) {
            equipProgress = eased;
            if (t >= 1.0f) {
                equipProgress = 1.0f;
                state = State.IDLE;
                events.add(new AnimationEvent("raise_complete", renderLockedStack.copy()));
            }
        }
    }

    private void startHolster(ItemStack from, ItemStack to, float durationSeconds,
                              List<AnimationEvent> events) {
        state = State.HOLSTERING;
        timer = 0.0f;
        // Seconds become ticks at 20 per second, at least one, e.g. 0.3 s gives 6 ticks.
        durationTicks = Math.max(1.0f, durationSeconds * 20.0f);
        lastEquipProgress = equipProgress;
        renderLockedStack = from.copy();
        targetStack = to.copy();
        if (isGun(from)) {
            events.add(new AnimationEvent("drop", from.copy()));
        }
    }

    private void startDraw(ItemStack stack, DrawPlan plan, List<AnimationEvent> events) {
        // A missing plan falls back to a 0.6 s plain raise, which is 12 ticks.
        DrawPlan drawPlan = plan == null ? DrawPlan.standard(0.60f) : plan;
        state = State.DRAWING;
        timer = 0.0f;
        durationTicks = Math.max(1.0f, drawPlan.durationSeconds() * 20.0f);
        lastEquipProgress = equipProgress;
        renderLockedStack = stack.copy();
        targetStack = ItemStack.EMPTY;
        events.add(new AnimationEvent(
                "raise", stack.copy(), drawPlan.actionId(), drawPlan.animationState(),
                drawPlan.firstDraw()));
    }

    private void retargetHolster(ItemStack stack) {
        // Only a holster that already shows a gun can be pointed at a new gun; in any other case
        // the call does nothing.
        if (state != State.HOLSTERING || !isGun(renderLockedStack) || !isGun(stack)) {
            return;
        }
        transitionGeneration++;
        pendingDrawGeneration = -1L;
        deferredHandoffGeneration = -1L;
        targetStack = stack.copy();
    }

    private void waitForFirstRender(ItemStack stack) {
        transitionGeneration++;
        pendingDrawGeneration = transitionGeneration;
        state = State.WAITING_FOR_RENDER;
        timer = 0.0f;
        durationTicks = 1.0f;
        // Progress is zeroed so the hand stays lowered until the draw starts, and no stack is
        // forced on the renderer.
        equipProgress = 0.0f;
        lastEquipProgress = 0.0f;
        renderLockedStack = ItemStack.EMPTY;
        targetStack = stack.copy();
    }

    private void releaseToExternalItem() {
        transitionGeneration++;
        clearTransition();
    }

    public ItemStack renderLockedStack() {
        return renderLockedStack;
    }

    public void onRenderTick(ItemInHandRenderer renderer, ItemStack actualMainHandStack) {
        // The copy is refreshed only when the forced stack really changes, so the same gun with a
        // new stack object does not count as new.
        if (isRenderLockedStackChanged(lastRenderLockedStack, renderLockedStack)) {
            lastRenderLockedStack = renderLockedStack.copy();
        }

        if (!(renderer instanceof DualHandItemAccessor accessor)) {
            return;
        }

        // Checked before the accessor override, so a forced gun is never pushed onto a hand that
        // holds no gun.
        if (!isGun(actualMainHandStack)) {
            // The main hand no longer holds a gun: if the renderer still shows one,
            // let vanilla re-equip the actual main-hand item.
            if (isGun(accessor.gwo$getMainHandItem())) {
                renderer.itemUsed(InteractionHand.MAIN_HAND);
            }
            return;
        }

        // While the outgoing gun owns the render, it replaces the renderer's main-hand item so it
        // stays visible until the holster ends.
        if (shouldRenderLockedStack()) {
            accessor.gwo$setMainHandItem(renderLockedStack);
        }
    }

    public boolean shouldRenderLockedStack() {
        return GunDrawHandoffPolicy.outgoingOwnsRender(
                state == State.HOLSTERING, isGun(renderLockedStack));
    }

    public ItemStack observedStack() {
        return forcedInventoryReplacement ? forcedOutgoingStack : previousStack;
    }

    public float equipProgress(float partialTick) {
        // Example: last 0.2, current 0.4 and partialTick 0.5 give 0.3.
        return Mth.lerp(partialTick, lastEquipProgress, equipProgress);
    }

    public void clear() {
        lastSelected = -1;
        // The generation is raised so outstanding deferred handles and pending draws no longer
        // match.
        transitionGeneration++;
        clearTransition();
    }

    private void clearTransition() {
        state = State.IDLE;
        equipProgress = 0.0f;
        lastEquipProgress = 0.0f;
        timer = 0.0f;
        durationTicks = 1.0f;
        pendingDrawGeneration = -1L;
        deferredHandoffGeneration = -1L;
        previousStack = ItemStack.EMPTY;
        targetStack = ItemStack.EMPTY;
        renderLockedStack = ItemStack.EMPTY;
        lastRenderLockedStack = ItemStack.EMPTY;
        clearForcedInventoryReplacement();
    }

    private static boolean isGun(ItemStack stack) {
        // Counts as a gun only if the item is a ContentWeaponItem and the stack has a content id.
        return stack != null
                && !stack.isEmpty()
                && stack.getItem() instanceof ContentWeaponItem
                && GunData.contentId(stack) != null;
    }

    private static boolean isGunChanged(ItemStack previous, ItemStack current) {
        // Stacks that GunTransformation.samePhysicalWeapon matches are never a change, whatever
        // their ids.
        if (GunTransformation.samePhysicalWeapon(previous, current)) {
            return false;
        }
        ResourceLocation previousId = GunData.contentId(previous);
        ResourceLocation currentId = GunData.contentId(current);
        return previous.getItem() != current.getItem()
                || GunDrawHandoffPolicy.gunInstanceChanged(
                previousId == null ? "" : previousId.toString(),
                currentId == null ? "" : currentId.toString(),
                GunData.identityId(previous),
                GunData.identityId(current)
        );
    }

    private boolean forcedReplacement(int selectedSlot) {
        return forcedInventoryReplacement
                && forcedReplacementSlot == selectedSlot
                && isGun(forcedOutgoingStack);
    }

    private void clearForcedInventoryReplacement() {
        forcedInventoryReplacement = false;
        forcedReplacementSlot = -1;
        forcedOutgoingStack = ItemStack.EMPTY;
    }

    private static boolean isRenderLockedStackChanged(ItemStack oldStack, ItemStack newStack) {
        // Reference-equal stacks are unchanged, and two empty stacks are unchanged as well.
        if (oldStack == newStack) {
            return false;
        }
        if (oldStack.isEmpty() != newStack.isEmpty()) {
            return true;
        }
        if (oldStack.isEmpty()) {
            return false;
        }
        return isGunChanged(oldStack, newStack);
    }

    private static float smoothStep(float value) {
        float t = Mth.clamp(value, 0.0f, 1.0f);
        // The smoothstep curve 3t² − 2t³ starts and ends with zero slope, e.g. t = 0.25 gives
        // 0.15625.
        return t * t * (3.0f - 2.0f * t);
    }

    private enum State {
        IDLE,
        WAITING_FOR_RENDER,
        HOLSTERING,
        DRAWING
    }

    public record DrawPlan(String actionId, String animationState,
                           float durationSeconds, boolean firstDraw) {
        public DrawPlan {
            // A blank action id becomes "raise", and a blank animation state takes the action id;
            // durations are at least 0.05 s, which is one tick.
            actionId = actionId == null || actionId.isBlank() ? "raise" : actionId;
            animationState = animationState == null || animationState.isBlank()
                    ? actionId : animationState;
            durationSeconds = Math.max(0.05f, durationSeconds);
        }

        public static DrawPlan standard(float durationSeconds) {
            return new DrawPlan("raise", "raise", durationSeconds, false);
        }
    }

    public record AnimationEvent(String stateName, ItemStack stack,
                                 String actionId, String animationState,
                                 boolean firstDraw) {
        public AnimationEvent(String stateName, ItemStack stack) {
            // The state name is reused as both the action id and the animation state, with
            // firstDraw false.
            this(stateName, stack, stateName, stateName, false);
        }
    }

    public record DeferredHolsterStart(long generation, AnimationEvent animationEvent) {
    }
}
