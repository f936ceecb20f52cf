/*
 * Runs local repeated fire: a daemon scheduler thread checks the trigger and, once the next
 * deadline has passed, queues one shot dispatch onto the Minecraft client thread. The dispatcher's
 * return value, counted in scheduler periods, sets the following deadline. A generation counter,
 * raised on a start from idle and on stopping an active loop, makes dispatches queued for an older
 * press discard themselves. stop also reports the bound loop identity to the server; initialize
 * must run first, because the default dispatcher does nothing and returns 0.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.content.FireCadenceClock;
import com.selrinia.gwo.network.ModPayloads;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Local weapon fire cadence loop, driven by a 5 ms scheduler. */
final class ClientFireLoopController {
    private static final FireTriggerState trigger = new FireTriggerState();
    /**
     * 0 means the next tick that sees an active trigger dispatches at once.
     */
    private static volatile long nextFireMs = 0L;
    private static volatile long generation = 0L;
    private static volatile String identity = "";
    private static volatile IntSupplier shotDispatcher = () -> 0;
    private static Runnable cancelPreFire = () -> {};
    /**
     * Keeps at most one dispatch waiting on the client thread; tick skips while it is set, and the
     * queued task clears it.
     */
    private static final AtomicBoolean queued = new AtomicBoolean(false);
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "gwo Weapon Looper");
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Scheduling starts when the class is initialized and nothing here cancels it; idle ticks
        // only reset the deadline.
        SCHEDULER.scheduleAtFixedRate(
                ClientFireLoopController::tick,
                0L,
                5L,
                TimeUnit.MILLISECONDS);
    }

    private ClientFireLoopController() {
    }

    static void initialize(
            IntSupplier dispatcher,
            Runnable pendingShotCanceller) {
        shotDispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
        cancelPreFire = Objects.requireNonNull(pendingShotCanceller, "cancelPending");
    }

    static boolean active() { return trigger.active(); }

    static boolean burstLatched() { return trigger.burstLatched(); }

    static void latchFirstShot() { trigger.latchFirstShot(); }

    static boolean firstShotPending() { return trigger.firstShotPending(); }

    static void completeFirstShot() { trigger.completeFirstShot(); }

    static void releaseTrigger() {
        // While the first shot is pending only the trigger is released and stop is skipped, so
        // cancelPreFire does not run and that shot is not cancelled; otherwise stop runs.
        if (trigger.firstShotPending()) trigger.release();
        else stop();
    }

    static void bindIdentity(String loopId) {
        identity = loopId == null ? "" : loopId;
    }

    static void start() {
        start(false);
    }

    static void startBurst() {
        start(true);
    }

    private static void start(boolean burst) {
        // Pressing again while active keeps the generation, deadline and identity, so a dispatch
        // already queued stays valid.
        if (!active()) {
            generation++;
            nextFireMs = 0L;
            identity = "";
        }
        trigger.start(burst);
    }

    static void stop() {
        cancelPreFire.run();
        boolean wasActive = active();
        // Captured before clearing so the release payload names the loop that was running; a blank
        // identity sends nothing.
        String releasedIdentity = identity;
        // Raising the generation makes any dispatch already queued for this press fail its
        // stillValid check.
        if (wasActive) generation++;
        trigger.stop();
        nextFireMs = 0L;
        identity = "";
        if (releasedIdentity != null && !releasedIdentity.isBlank()) {
            PacketDistributor.sendToServer(
                    new ModPayloads.FireLoopReleasePayload(releasedIdentity));
        }
        GunWeaponStatus.INSTANCE.stopFire();
    }

    private static void tick() {
        if (!active()) {
            nextFireMs = 0L;
            return;
        }
        long now = System.currentTimeMillis();
        // Waits for the deadline, and the compareAndSet lets only one dispatch be queued at a
        // time.
        if (nextFireMs > now || !queued.compareAndSet(false, true)) return;

        Minecraft minecraft = Minecraft.getInstance();
        // Clears the flag when there is no client instance, otherwise no later tick could queue.
        if (minecraft == null) {
            queued.set(false);
            return;
        }
        // Read on the scheduler thread and compared with the live generation once the task runs on
        // the client thread.
        long observedGeneration = generation;
        minecraft.execute(() -> {
            try {
                if (!FireLoopDispatchGate.stillValid(
                        active(), observedGeneration, generation)) {
                    nextFireMs = 0L;
                    return;
                }
                // A non-positive result, or a trigger released during the dispatch, resets the
                // deadline to 0; a result of 20 spaces shots 20 × 5 = 100 ms apart.
                int delayTicks = shotDispatcher.getAsInt();
                if (delayTicks > 0 && active()) {
                    long dispatchCompletedAt = System.currentTimeMillis();
                    // Next deadline is derived from the previous deadline and the dispatch time;
                    // each delay step is one 5 ms scheduler period.
                    nextFireMs = FireCadenceClock.nextDeadline(
                            nextFireMs, dispatchCompletedAt, delayTicks * 5L);
                } else {
                    nextFireMs = 0L;
                }
            } finally {
                // In finally so an exception from the dispatcher cannot leave the flag set and
                // block every later tick.
                queued.set(false);
            }
        });
    }
}
