/*
 * Runs the client side of putting on armor plates as a static state machine. Each tick reads the
 * key and weapon state and may first ask the caller to holster the held gun. It then plays the
 * raise, loop and drop animation, sends START, COMMIT, STOP or REMOVE payloads tagged with a
 * sequence number, and finally asks for the gun to be drawn back. All state is static and shared
 * by tick, the weapon lifecycle listener and accept, which applies server replies. The caller must
 * act on each returned WeaponHandoff and report the outcome through confirmWeaponHandoff, because
 * the HOLSTER and DRAW phases wait for that confirmation.
 */
package com.selrinia.gwo.client.armor;

import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeGunTaskHandler;
import com.selrinia.gwo.network.ModPayloads;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientArmorPlateController {
    /**
     * HOLSTER and DRAW wait for the gun to be put away or brought back, while RAISE, LOOP and DROP
     * follow the plate animation.
     */
    private enum Phase {
        IDLE,
        HOLSTER,
        RAISE,
        LOOP,
        DROP,
        DRAW,
    }

    /**
     * Request handed from tick to its caller about the held gun; the caller answers through
     * confirmWeaponHandoff.
     */
    public enum WeaponHandoff {
        NONE,
        HOLSTER,
        DRAW,
    }

    private static final ArmorPlateAnimationRuntime ANIMATION = new ArmorPlateAnimationRuntime();
    private static final RuntimeGunTaskHandler.LifecycleListener WEAPON_LIFECYCLE_LISTENER =
            ClientArmorPlateController::onWeaponTaskLifecycle;

    private static Phase phase = Phase.IDLE;
    /**
     * Incremented by each START or REMOVE; server replies carrying any other value are ignored in
     * accept.
     */
    private static long sequence;
    /**
     * Guards COMMIT so it is sent at most once per loop; beginDrop sets it so no commit can follow
     * a drop.
     */
    private static boolean commitSent;
    private static boolean stopSent;
    private static boolean handoffConfirmed;
    /**
     * Set when the key is released during HOLSTER, so the gun is drawn back instead of starting a
     * plate once holstering ends.
     */
    private static boolean cancelAfterHolster;
    /**
     * Previous tick's key state, used so a press acts only on its first tick.
     */
    private static boolean wasDown;
    /**
     * Last points value received from the server; canStartLocally refuses a start at 29.999 or
     * more.
     */
    private static float points;

    private ClientArmorPlateController() {
    }

    public static void installWeaponLifecycleListener() {
        RuntimeGunClient.INSTANCE.tasks().addLifecycleListener(WEAPON_LIFECYCLE_LISTENER);
    }

    public static WeaponHandoff tick(
            Minecraft minecraft,
            boolean keyDown,
            boolean shiftDown,
            boolean blocked,
            boolean holdingGwoGun,
            boolean holsterTaskActive,
            boolean drawTaskActive
    ) {
        long nowMs = System.currentTimeMillis();
        // A blocked input or a missing player counts as a released key, so a running sequence
        // drops instead of continuing.
        if (blocked || minecraft.player == null) {
            keyDown = false;
        }
        if (phase == Phase.IDLE) {
            // Shift plus a fresh press asks the server to remove a plate rather than starting an
            // insert.
            if (keyDown && !wasDown && shiftDown) {
                removeOne();
            } else if (keyDown && !wasDown && canStartLocally(minecraft)) {
                if (holdingGwoGun) {
                    phase = Phase.HOLSTER;
                    handoffConfirmed = false;
                    cancelAfterHolster = false;
                    // Marks the key as held before the early return so the same press cannot
                    // trigger again next tick.
                    wasDown = true;
                    return WeaponHandoff.HOLSTER;
                } else {
                    start();
                }
            }
            wasDown = keyDown;
            return WeaponHandoff.NONE;
        }
        if (phase == Phase.HOLSTER) {
            if (!keyDown) {
                cancelAfterHolster = true;
            }
            // Holstering is finished only when the caller has confirmed it and the holster task is
            // no longer running.
            if (handoffConfirmed && !holsterTaskActive) {
                // A key released mid-holster or no plate left to use sends the sequence straight
                // to drawing the gun back.
                if (cancelAfterHolster || !canStartLocally(minecraft)) {
                    return beginDrawOrFinish(holdingGwoGun);
                }
                start();
            }
            wasDown = keyDown;
            return WeaponHandoff.NONE;
        }
        if (phase == Phase.DRAW) {
            if (handoffConfirmed && !drawTaskActive) {
                phase = Phase.IDLE;
                handoffConfirmed = false;
                cancelAfterHolster = false;
            }
            wasDown = keyDown;
            return WeaponHandoff.NONE;
        }
        // Events are polled both before and after prepare(nowMs), so events raised by advancing
        // the animation this tick are handled before the sample is read.
        processAnimationEvents(ANIMATION.pollEvents(), minecraft, keyDown);
        // Releasing the key during RAISE or LOOP starts the drop; beginDrop itself ignores repeat
        // calls.
        if (!keyDown && phase != Phase.DROP) {
            beginDrop();
        }
        ANIMATION.prepare(nowMs);
        processAnimationEvents(ANIMATION.pollEvents(), minecraft, keyDown);
        ArmorPlateAnimationRuntime.Sample sample = ANIMATION.sample();
        if (sample == null) {
            // A null sample during DROP means the drop animation has ended, so the flags are reset
            // and the gun is drawn back or the phase returns to IDLE.
            if (phase == Phase.DROP) {
                commitSent = false;
                stopSent = false;
                wasDown = keyDown;
                return beginDrawOrFinish(holdingGwoGun);
            }
            wasDown = keyDown;
            return WeaponHandoff.NONE;
        }
        syncAnimationPhase(sample);
        wasDown = keyDown;
        return WeaponHandoff.NONE;
    }

    public static void confirmWeaponHandoff(WeaponHandoff handoff, boolean accepted) {
        if (handoff == WeaponHandoff.NONE) {
            return;
        }
        // A refused handoff abandons the sequence at once without sending anything to the server.
        if (!accepted) {
            phase = Phase.IDLE;
            handoffConfirmed = false;
            cancelAfterHolster = false;
            return;
        }
        handoffConfirmed = true;
    }

    public static void accept(ModPayloads.ArmorPlateStatePayload payload) {
        // A SYNC operation is passed to the HUD with a false flag and skips the sequence check, since
        // it carries only a points update.
        ArmorPlateHud.acceptPoints(payload.points(), payload.operation() != ModPayloads.ArmorPlateActionPayload.SYNC);
        points = payload.points();
        if (payload.operation() == ModPayloads.ArmorPlateActionPayload.SYNC) {
            return;
        }
        // Replies for an older sequence are stale; a rejection of the current one forces a drop,
        // which also sends STOP if it has not been sent yet.
        if (payload.sequence() != sequence) {
            return;
        }
        if (!payload.accepted() && phase != Phase.IDLE) {
            beginDrop();
        }
    }

    public static boolean active() {
        return phase != Phase.IDLE;
    }

    public static boolean rendering() {
        // HOLSTER and DRAW count as active but not rendering, because only the gun animation is
        // shown in those phases.
        return phase == Phase.RAISE || phase == Phase.LOOP || phase == Phase.DROP;
    }

    public static String clipName() {
        return switch (phase) {
            case IDLE, HOLSTER, DRAW -> "armor_plate_idle_non_loop";
            case RAISE -> "armor_plate_raise";
            case LOOP -> "armor_plate_idle";
            case DROP -> "armor_plate_drop";
        };
    }

    public static float clipTimeSeconds(float partialTick) {
        ArmorPlateAnimationRuntime.Sample sample = ANIMATION.sample();
        return sample == null ? 0F : sample.timeSeconds();
    }

    static GunAnimationCache.AnimationSet animationSet() {
        return ANIMATION.animations();
    }

    public static float points() {
        return points;
    }

    private static void start() {
        // Wraps from Long.MAX_VALUE back to 1 so the counter never overflows to a negative value.
        sequence = sequence == Long.MAX_VALUE ? 1L : sequence + 1L;
        phase = Phase.RAISE;
        ANIMATION.startRaise();
        commitSent = false;
        stopSent = false;
        handoffConfirmed = false;
        cancelAfterHolster = false;
        // The raise animation is started locally before the server answers, and a later rejection
        // is handled in accept.
        PacketDistributor.sendToServer(new ModPayloads.ArmorPlateActionPayload(
                sequence,
                ModPayloads.ArmorPlateActionPayload.START
        ));
    }

    private static void removeOne() {
        sequence = sequence == Long.MAX_VALUE ? 1L : sequence + 1L;
        PacketDistributor.sendToServer(new ModPayloads.ArmorPlateActionPayload(
                sequence,
                ModPayloads.ArmorPlateActionPayload.REMOVE
        ));
    }

    private static void beginDrop() {
        if (phase == Phase.DROP || phase == Phase.IDLE || phase == Phase.DRAW) {
            return;
        }
        phase = Phase.DROP;
        ANIMATION.startDrop();
        // Marking the commit as sent keeps an armor_commit event that arrives during the drop from
        // sending COMMIT.
        commitSent = true;
        if (!stopSent) {
            stopSent = true;
            PacketDistributor.sendToServer(new ModPayloads.ArmorPlateActionPayload(
                    sequence,
                    ModPayloads.ArmorPlateActionPayload.STOP
            ));
        }
    }

    private static WeaponHandoff beginDrawOrFinish(boolean holdingGwoGun) {
        if (!holdingGwoGun) {
            phase = Phase.IDLE;
            handoffConfirmed = false;
            cancelAfterHolster = false;
            return WeaponHandoff.NONE;
        }
        phase = Phase.DRAW;
        // Clearing the animation ensures no stale plate sample remains while the gun is drawn.
        ANIMATION.clear();
        handoffConfirmed = false;
        cancelAfterHolster = false;
        return WeaponHandoff.DRAW;
    }

    private static void onWeaponTaskLifecycle(RuntimeGunTaskHandler.LifecycleSnapshot snapshot) {
        // Reacts only during HOLSTER and only to the task whose action id is "drop"; a canceled
        // task aborts to IDLE, and a completed, confirmed one starts the plate without waiting for
        // the next tick, after which tick's HOLSTER branch no longer runs.
        if (phase != Phase.HOLSTER || snapshot == null || !"drop".equals(snapshot.actionId())) {
            return;
        }
        if (snapshot.status() == RuntimeGunTaskHandler.LifecycleStatus.CANCELED) {
            phase = Phase.IDLE;
            handoffConfirmed = false;
            cancelAfterHolster = false;
        } else if (snapshot.status() == RuntimeGunTaskHandler.LifecycleStatus.COMPLETED
                && handoffConfirmed) {
            Minecraft minecraft = Minecraft.getInstance();
            if (!cancelAfterHolster && minecraft.player != null && canStartLocally(minecraft)) {
                start();
            }
        }
    }

    private static void syncAnimationPhase(ArmorPlateAnimationRuntime.Sample sample) {
        // Unrecognised logical states keep the current phase.
        Phase next = switch (sample.logicalState()) {
            case "armor_plate_raise" -> Phase.RAISE;
            case "armor_plate_idle" -> Phase.LOOP;
            case "armor_plate_drop" -> Phase.DROP;
            default -> phase;
        };
        if (next == phase) {
            return;
        }
        phase = next;
    }

    private static void processAnimationEvents(
            List<String> events,
            Minecraft minecraft,
            boolean keyDown
    ) {
        for (String event : events) {
            switch (event) {
                case "armor_open" -> playSound("armor_plate_open");
                case "armor_insert_raise" -> playSound("armor_plate_insert_raise");
                case "armor_loop_begin" -> {
                    // At each loop start the plate continues only if the key is still held and a
                    // plate can still be used; resetting commitSent allows one COMMIT in this
                    // loop.
                    if (keyDown && canStartLocally(minecraft)) {
                        commitSent = false;
                        playSound("armor_plate_insert");
                    } else {
                        beginDrop();
                    }
                }
                case "armor_commit" -> {
                    if (phase != Phase.DROP && !commitSent) {
                        commit();
                    }
                }
                case "armor_close" -> playSound("armor_plate_close");
                default -> {
                }
            }
        }
    }

    private static void commit() {
        commitSent = true;
        PacketDistributor.sendToServer(new ModPayloads.ArmorPlateActionPayload(
                sequence,
                ModPayloads.ArmorPlateActionPayload.COMMIT
        ));
    }

    private static boolean canStartLocally(Minecraft minecraft) {
        if (points >= 29.999F) {
            return false;
        }
        // Players with instabuild can start without an armor plate in their inventory.
        if (minecraft.player.getAbilities().instabuild) {
            return true;
        }
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = minecraft.player.getInventory().getItem(slot);
            if (stack.is(GwoMod.ARMOR_PLATE.get())) {
                return true;
            }
        }
        return false;
    }

    private static void playSound(String path) {
        Minecraft minecraft = Minecraft.getInstance();
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(
                ResourceLocation.fromNamespaceAndPath("gwo", path)
        );
        // Non-positional UI sound at pitch 1 and volume 0.9.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                sound,
                1F,
                0.9F
        ));
    }
}
