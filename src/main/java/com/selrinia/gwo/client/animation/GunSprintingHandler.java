/*
 * Drives the sprint animation while a gun is held. Each client tick, tick decides whether sprint
 * is allowed and feeds that into a super-sprint input state to get a mode. It fires one-shot
 * animation dispatches when the mode changes, tells the server when super sprint starts or stops,
 * and advances a 0–1 blend progress that is reported as a continuous action. exitSprinting,
 * onFireInput, fastBlendToAim and clear interrupt this from outside, sharing the cooldown, mode
 * and network-identity fields with tick. All state lives on the single INSTANCE.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.animation.GunSprintStates;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.runtime.RuntimeAnimationEventBus;
import com.selrinia.gwo.client.runtime.RuntimeAnimationEvents;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeGunTaskHandler;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.network.ModPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sprint state machine. It only enters sprint when the player is already
 * sprinting in the world.
 */
public final class GunSprintingHandler {

    public static final GunSprintingHandler INSTANCE = new GunSprintingHandler();
    /**
     * Transition time passed to dispatch when entering super sprint; the exit constant below is
     * used when dropping from super back to normal sprint.
     */
    private static final float SUPER_ENTER_BLEND_SECONDS = 0.1f;
    private static final float SUPER_EXIT_BLEND_SECONDS = 0.15f;

    private float sprintingProgress;   // 0 = not sprinting, 1 = full sprint
    /**
     * Progress from the previous tick, kept so progress(partialTick) can interpolate between
     * ticks.
     */
    private float lastSprintingProgress;
    // Blend speed derived from weapon weight and agility.
    private float exitSpeed = 0.12f;

    /**
     * Set from the allowed-sprint result each tick; fastBlendToAim and clear drop it at once while
     * the blend progress may still be above zero.
     */
    private boolean sprinting;         // logical state
    /**
     * Counts down by one per tick, and while it is positive shouldSprint is not evaluated at all;
     * exitSprinting only ever raises it.
     */
    private int cooldownTicks;         // blocks sprint re-entry
    /**
     * Ticks left during which the blend step is forced to at least 0.42.
     */
    private int fastAimBlendTicks;
    /**
     * Set by fastBlendToAim. It suppresses the exit-clip dispatch on the next drop to NONE, and
     * once progress reaches zero it causes the sprint animation channel to be cleared.
     */
    private boolean aimBlendOut;
    private final SuperSprintInputState superSprintInput = new SuperSprintInputState();
    private SuperSprintInputState.Mode mode = SuperSprintInputState.Mode.NONE;
    /**
     * Identity last announced to the server as super sprinting; blank means nothing is announced.
     */
    private String networkSuperSprintIdentity = "";

    private GunSprintingHandler() {}

    /** Called every client tick. */
    public void tick(LocalPlayer player, boolean holdingGun, boolean aiming) {
        // Snapshot before any change so interpolation spans exactly this tick's step.
        lastSprintingProgress = sprintingProgress;

        // With no player or gun, the continuous action is reported inactive in its exit phase and
        // everything is reset with no cooldown.
        if (player == null || !holdingGun) {
            RuntimeGunClient.INSTANCE.continuousActions().update("sprint", "",
                    "sprint_out", "exit", 0f, false);
            clear(0);
            return;
        }
        boolean shouldSprint = false;
        // During cooldown the decrement replaces evaluation, so sprint counts as not allowed; for
        // example, a 10-tick cooldown blocks re-entry for ten ticks.
        if (cooldownTicks > 0) {
            cooldownTicks--;
        } else {
            shouldSprint = shouldSprint(player, aiming);
        }
        ItemStack stack = player.getMainHandItem();
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        // Mode comes from the allowed flag, whether the sprint key is held, and whether this gun's
        // definition supports super sprint.
        SuperSprintInputState.Mode nextMode = superSprintInput.update(shouldSprint,
                Minecraft.getInstance().options.keySprint.isDown(), GunSprintStates.supportsSuperSprint(definition));
        // Must run before mode is overwritten, because updateSprintAnimation compares the new mode
        // with the previous one.
        updateSprintAnimation(stack, nextMode);
        mode = nextMode;
        syncSuperSprintNetwork(stack, mode == SuperSprintInputState.Mode.SUPER);
        sprinting = shouldSprint;

        // Heavier weapons blend more slowly; agility speeds the blend up.
        float weightFactor = (float) Math.exp(-GunWeaponStatus.INSTANCE.weight() * 0.25f);
        float agility      = GunWeaponStatus.INSTANCE.agility() * 0.16f;
        // Example: weight 0 and agility 0 give 0.05 + 1 × 0.1 = 0.15; weight 4 and agility 1 give
        // 0.05 + (0.368 + 0.16) × 0.1 ≈ 0.103. The result is clamped to 0.05–0.25.
        float baseExitSpeed = Mth.clamp(0.05f + (weightFactor + agility) * 0.1f, 0.05f, 0.25f);
        if (fastAimBlendTicks > 0) {
            fastAimBlendTicks--;
            // At 0.42 per tick, full progress falls 1 → 0.58 → 0.16 → 0 in three ticks.
            exitSpeed = Math.max(baseExitSpeed, 0.42f);
        } else exitSpeed = baseExitSpeed;

        // Progress moves linearly by the same step in both directions; at 0.15 it reaches full
        // sprint in seven ticks.
        if (shouldSprint) sprintingProgress = Math.min(1f, sprintingProgress + exitSpeed);
        else              sprintingProgress = Math.max(0f, sprintingProgress - exitSpeed);
        // The small epsilon tolerates float rounding when deciding the blend-out has finished.
        if (aimBlendOut && sprintingProgress <= 0.001f) {
            aimBlendOut = false;
            RuntimeGunClient.INSTANCE.animations().clear("sprint");
        }

        // This is the default state name; the definition may replace it below.
        String sprintState = mode == SuperSprintInputState.Mode.SUPER
                ? (sprinting ? "super_sprint_loop" : "super_sprint_out")
                : (sprinting ? "sprint_loop" : "sprint_out");
        // The phase is exit whenever sprint is not allowed, loop once progress is effectively 1,
        // and enter in between; super mode prefixes it with "super_".
        String sprintPhase = !sprinting ? "exit"
                : sprintingProgress >= 0.999f ? "loop" : "enter";
        String machinePhase = mode == SuperSprintInputState.Mode.SUPER
                ? "super_" + sprintPhase : sprintPhase;
        if (definition != null) {
            sprintState = definition.animationMachine().phaseState(
                    "sprint", machinePhase, sprintState);
        }
        // The action stays active until progress decays below 0.001, so the exit blend keeps being
        // reported after sprint itself ends.
        RuntimeGunClient.INSTANCE.continuousActions().update("sprint",
                GunData.identityId(stack), sprintState, sprintPhase, sprintingProgress,
                sprinting || sprintingProgress > 0.001f);
    }

    /**
     * Has side effects: aiming or a denied arbitration also imposes a 10-tick cooldown.
     */
    private boolean shouldSprint(LocalPlayer player, boolean aiming) {
        if (aiming) {
            exitSprinting(10);
            return false;
        }
        // The sprint request needs world sprint, no attack key held, no flying and no crouching;
        // the cooldown test is always true here because tick only calls this once the cooldown is
        // zero.
        boolean requested = player.isSprinting()
                && !Minecraft.getInstance().options.keyAttack.isDown()
                && !player.getAbilities().flying
                && !player.isCrouching()
                && cooldownTicks == 0;
        if (!requested) return false;
        // Other runtime tasks may veto the sprint for the held stack.
        RuntimeGunTaskHandler.ExternalActionResult arbitration = RuntimeGunClient.INSTANCE.tasks()
                .arbitrateExternalAction("sprint", player.getMainHandItem(), true);
        if (!arbitration.allowed()) {
            exitSprinting(10);
            return false;
        }
        return true;
    }

    /** Any fire input clears sprint and prevents an immediate re-trigger. */
    public void onFireInput() {
        // The short cooldown keeps sprint from restarting on the very next tick after firing.
        exitSprinting(2);
    }

    public void exitSprinting(int cooldownTicks) {
        // Taking the max means a shorter request never shortens a longer pending cooldown; for
        // example, a pending 10 stays 10 after onFireInput's 2.
        this.cooldownTicks = Math.max(this.cooldownTicks, cooldownTicks);
    }

    /** Quickly blends out of sprint toward aiming. */
    public void fastBlendToAim(ItemStack stack, int cooldownTicks) {
        exitSprinting(cooldownTicks);
        this.fastAimBlendTicks = Math.max(fastAimBlendTicks, 6);
        aimBlendOut = true;
        sprinting = false;
        mode = SuperSprintInputState.Mode.NONE;
        superSprintInput.clear();
        syncSuperSprintNetwork(stack, false);
    }

    /** Interpolated sprint factor: 0 = not sprinting, 1 = full sprint. */
    public float progress(float partialTick) {
        // partialTick 0 gives last tick's value and 1 gives this tick's value.
        return Mth.lerp(partialTick, lastSprintingProgress, sprintingProgress);
    }
    public boolean isSprinting() { return sprinting; }
    public boolean isSuperSprinting() {
        return mode == SuperSprintInputState.Mode.SUPER;
    }

    /**
     * Unlike exitSprinting, this sets the cooldown exactly, even lower, and zeroes progress with
     * no blend-out.
     */
    public void clear(int cooldownTicks) {
        syncSuperSprintNetwork(ItemStack.EMPTY, false);
        sprinting = false;
        mode = SuperSprintInputState.Mode.NONE;
        superSprintInput.clear();
        sprintingProgress = 0f;
        lastSprintingProgress = 0f;
        this.cooldownTicks = cooldownTicks;
        fastAimBlendTicks = 0;
        aimBlendOut = false;
        RuntimeGunClient.INSTANCE.animations().clear("sprint");
    }

    /**
     * Acts only on mode changes. NONE to NORMAL plays sprint_in, then appends sprint_loop; SUPER
     * to NORMAL returns to the loop over 0.15 s; entering SUPER plays super_sprint_in over 0.1 s,
     * then appends its loop; dropping to NONE plays the matching out clip unless an aim blend-out
     * is under way.
     */
    private void updateSprintAnimation(ItemStack stack, SuperSprintInputState.Mode nextMode) {
        if (nextMode == mode) return;
        if (nextMode == SuperSprintInputState.Mode.NORMAL) {
            aimBlendOut = false;
            if (mode == SuperSprintInputState.Mode.NONE) {
                dispatch(stack, "sprint_in", false, 0.0f);
                dispatch(stack, "sprint_loop", true, 0.0f);
            } else {
                dispatch(stack, "sprint_loop", false, SUPER_EXIT_BLEND_SECONDS);
            }
        } else if (nextMode == SuperSprintInputState.Mode.SUPER) {
            aimBlendOut = false;
            dispatch(stack, "super_sprint_in", false, SUPER_ENTER_BLEND_SECONDS);
            dispatch(stack, "super_sprint_loop", true, 0.0f);
        } else {
            if (aimBlendOut) return;
            if (mode == SuperSprintInputState.Mode.SUPER) {
                dispatch(stack, "super_sprint_out", false, 0.0f);
            } else {
                dispatch(stack, "sprint_out", false, 0.0f);
            }
        }
    }

    /**
     * At most one identity is announced at a time. Re-announcing the same identity is skipped, a
     * changed or stopped one is retracted with a false payload before any new one is sent, and a
     * null or blank identity counts as inactive.
     */
    private void syncSuperSprintNetwork(ItemStack stack, boolean active) {
        String currentIdentity = active ? GunData.identityId(stack) : "";
        if (currentIdentity == null) currentIdentity = "";
        if (active && currentIdentity.isBlank()) active = false;
        if (active && currentIdentity.equals(networkSuperSprintIdentity)) return;

        Minecraft minecraft = Minecraft.getInstance();
        // Without a connection nothing is sent, and the remembered identity is just forgotten.
        if (minecraft.getConnection() == null) {
            networkSuperSprintIdentity = "";
            return;
        }
        if (!networkSuperSprintIdentity.isBlank()) {
            PacketDistributor.sendToServer(new ModPayloads.SuperSprintPayload(networkSuperSprintIdentity, false));
            networkSuperSprintIdentity = "";
        }
        if (active) {
            PacketDistributor.sendToServer(new ModPayloads.SuperSprintPayload(currentIdentity, true));
            networkSuperSprintIdentity = currentIdentity;
        }
    }

    /**
     * Turns a state name into a machine phase: "sprint_out" becomes "out", then "exit";
     * "super_sprint_in" becomes "super_in", then "super_enter"; "sprint_loop" becomes "loop". The
     * definition may then remap it. The event carries a copy of the stack.
     */
    private static void dispatch(ItemStack stack, String stateName, boolean append, float transitionSeconds) {
        GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
        if (definition != null) {
            String phase = stateName.replace("super_sprint_", "super_").replace("sprint_", "");
            phase = phase.equals("in") ? "enter" : phase.equals("out") ? "exit"
                    : phase.equals("super_in") ? "super_enter" : phase.equals("super_out") ? "super_exit" : phase;
            stateName = definition.animationMachine().phaseState(
                    "sprint", phase, stateName);
        }
        RuntimeGunTaskHandler.AnimationDispatch dispatch =
                RuntimeAnimationEvents.dispatch(stateName, stack, append, transitionSeconds);
        RuntimeGunClient.INSTANCE.events().dispatch(
                dispatch.eventType(),
                new RuntimeAnimationEventBus.EventContext(stateName, dispatch.params(), stack.copy()));
    }
}
