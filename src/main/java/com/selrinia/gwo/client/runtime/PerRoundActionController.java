/*
 * Runs client-side per-round reloads and cycle (rechamber) actions for the gun in the main hand.
 * It predicts ammo on the item and in shared task variables, and reports each step to the server.
 * The single shared instance holds at most one reload session and one cycle session. Each tick()
 * advances the reload, then schedules a rechamber if the item needs a cycle and nothing is
 * running, then advances the cycle. Each reload phase and each rechamber is a task on
 * RuntimeGunClient's task handler, and the next step is chosen once that task stops being active.
 * Server results, holstering and drawing are fed in through the public callbacks, which can stop,
 * suspend or resume sessions.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.FirstPersonShellRenderer;
import com.selrinia.gwo.client.animation.AnimationDurationResolver;
import com.selrinia.gwo.client.animation.AnimationStateSelector;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.modular.PerRoundReloadPath;
import com.selrinia.gwo.network.ModPayloads;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PerRoundActionController {
    public static final PerRoundActionController INSTANCE = new PerRoundActionController();

    /**
     * The active reload, or null when none runs. It is replaced whole through the record's
     * with-methods. While it is set, startReload refuses and tick() schedules no rechamber.
     */
    private ReloadSession reload;
    /**
     * The active cycle, or null. startReload refuses while it is set, and scheduleRechamber keeps
     * it when it belongs to the same gun identity.
     */
    private CycleSession cycle;
    /**
     * Gun identities whose uncommitted cycle was interrupted by holstering or by failing
     * validCycle. scheduleRechamber ignores them until onDrawCompleted removes the identity.
     */
    private final Set<String> suspendedCycleIdentities = new HashSet<>();

    private PerRoundActionController() {
    }

    /**
     * Returns false and sends nothing when a session is already active, the stack is null or
     * empty, or the definition has no enabled per-round reload.
     */
    public boolean startReload(ItemStack stack, GunDefinition definition, int targetAmmo) {
        if (reload != null || cycle != null || stack == null || stack.isEmpty() || definition == null
            || definition.perRoundReload() == null || !definition.perRoundReload().enabled()) {
            return false;
        }
        int current = GunData.ammo(stack);
        // Math.clamp throws when its minimum exceeds its maximum, so current ammo must not exceed
        // capacity. For example, current 3 with capacity 5 turns a request of 8 into 5, while a
        // request of 2 becomes 3 and is refused as no progress.
        int safeTarget = Math.clamp(targetAmmo, current, GunData.capacity(stack));
        if (safeTarget <= current) {
            return false;
        }
        String identity = GunData.identityId(stack);
        // The session id comes from a per-identity sequence, and the BEGIN payload uses it as both
        // the request id and the session id.
        long sessionId = ClientGunActionSequences.next(identity);
        // The path is chosen from current ammo and the chamber and cycle flags, and it supplies
        // the keys of the first and completion phases.
        PerRoundReloadPath path = PerRoundReloadPath.resolve(current, GunData.chamberLoaded(stack), GunData.cycleRequired(stack));
        // The session starts with ordinal 0, predicted ammo equal to current ammo and no phase;
        // startReloadPhase fills in the phase and its timing.
        reload = new ReloadSession(identity, sessionId, safeTarget, 0, current, path, false, null, 0L, 0L, false);
        beginVisualAmmoPrediction(identity, current, GunData.capacity(stack));
        PacketDistributor.sendToServer(new ModPayloads.PerRoundReloadPayload(identity, sessionId, sessionId,
            ModPayloads.PerRoundReloadPayload.BEGIN, 0, false));
        // Returns whether the first phase task started. If it was refused, endReload has already
        // sent END and cleared the session. phase() throws for a key that no Phase has.
        return startReloadPhase(stack, definition, phase(reload.path().initialPhaseKey()));
    }

    public void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            // Without a player, all sessions, suspensions, prediction variables and reload or
            // rechamber tasks are dropped, and nothing is sent to the server.
            clear();
            return;
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        // The definition is null for items that are not content weapons, which makes valid and
        // validCycle fail and ends any session on the next step.
        GunDefinition definition = stack.getItem() instanceof ContentWeaponItem
            ? WeaponContentRegistry.get(GunData.contentId(stack))
            : null;
        // The reload ticks before scheduling, so a reload that ends this tick lets a required
        // cycle be scheduled in the same tick.
        tickReload(stack, definition);
        if (cycle == null && reload == null && definition != null && definition.cycleAction() != null
            && definition.cycleAction().enabled() && GunData.cycleRequired(stack)) {
            // The aiming flag is sampled from the use key here and kept for the whole cycle.
            scheduleRechamber(stack, definition, minecraft.options.keyUse.isDown());
        }
        tickCycle(stack, definition);
    }

    /**
     * Only sets the stop flag: the current phase task runs out, then advanceReload picks a
     * finishing phase. Returns whether a reload existed to stop.
     */
    public boolean requestReloadStopForFire() {
        if (reload == null) {
            return false;
        }
        reload = reload.withStopRequested(true);
        return true;
    }

    public boolean reloadActive() {
        return reload != null;
    }

    public boolean cycleActive() {
        return cycle != null;
    }

    /**
     * Only actions with the per-round reload prefix are handled, and the final digit picks the
     * branch. A suffix of 2 clears the prediction whether or not the server accepted. Any other
     * accepted result reasserts the prediction. A rejected 0 or 1 is handled below.
     */
    public void onServerResult(String action, boolean accepted) {
        if (action == null || !action.startsWith("per_round_reload_")) {
            return;
        }
        if (action.endsWith(Integer.toString(2))) {
            clearVisualAmmoPrediction();
        } else if (accepted) {
            reassertVisualAmmoPrediction();
        } else if (action.endsWith(Integer.toString(0))) {
            // The session is dropped here without the END payload that endReload would send.
            RuntimeGunClient.INSTANCE.tasks().cancelIf(task -> "reload".equals(task.id()));
            reload = null;
            clearVisualAmmoPrediction();
        } else if (action.endsWith(Integer.toString(1)) && reload != null) {
            // A rejected insertion: adopt the item's actual ammo count and stop the reload.
            int authoritative = authoritativeAmmo(reload.identity());
            reload = reload.withPredictedAmmo(authoritative);
            setVisualAmmoPrediction(authoritative);
            // The stop only sets a flag: the running phase still finishes before the reload ends.
            reload = reload.withStopRequested(true);
        }
    }

    /**
     * Does nothing for a null or empty stack or a disabled cycle action. It also does nothing when
     * a cycle for this identity already exists or the identity is suspended. A cycle for a
     * different identity is replaced.
     */
    public void scheduleRechamber(ItemStack stack, GunDefinition definition, boolean aiming) {
        if (stack == null || stack.isEmpty() || definition == null || definition.cycleAction() == null
            || !definition.cycleAction().enabled()) {
            return;
        }
        String identity = GunData.identityId(stack);
        if (cycle != null && cycle.identity().equals(identity)) {
            return;
        }
        if (suspendedCycleIdentities.contains(identity)) {
            return;
        }
        GunDefinition.PerRoundReloadSettings settings = definition.cycleAction();
        long now = System.currentTimeMillis();
        long completionReadyAtMs = GunData.cycleReadyAtMs(stack);
        // A new deadline is computed when the item does not yet require a cycle or has no positive
        // stored deadline. For example, now 1000 with delay 200 and commit 300 gives 1500.
        if (!GunData.cycleRequired(stack) || completionReadyAtMs <= 0L) {
            // The completion deadline is stored on the item; an existing one is reused.
            completionReadyAtMs = rechamberCompletionReadyAt(now, settings);
            GunData.setCycleReadyAtMs(stack, completionReadyAtMs);
        }

        // The chamber is empty and waits for a cycle until the rechamber commits.
        GunData.setChamberState(stack, false, true);
        // With that deadline of 1500 and commit 300, the start is max(now, 1200), so the commit
        // lands at the deadline. When scheduling happens after 1200, the start is now.
        long readyAtMs = rechamberStartReadyAt(now, completionReadyAtMs, settings);

        // Presentation starts only after the configured delay and an available
        // task ownership window.
        cycle = new CycleSession(identity, aiming, readyAtMs, false, 0L, false, false);
    }

    /**
     * Only content guns that still require a cycle are suspended. The identity stays suspended
     * until onDrawCompleted is called for it.
     */
    public void onHolsterStarted(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ContentWeaponItem)
            || GunData.contentId(stack) == null || !GunData.cycleRequired(stack)) {
            return;
        }
        String identity = GunData.identityId(stack);
        suspendedCycleIdentities.add(identity);
        // Drop the local presentation; the item keeps its cycle-required state.
        if (cycle != null && cycle.identity().equals(identity)) {
            cycle = null;
        }
        // Every task with id rechamber is cancelled, not only the task for this identity.
        RuntimeGunClient.INSTANCE.tasks().cancelIf(task -> "rechamber".equals(task.id()));
    }

    public void onDrawCompleted(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof ContentWeaponItem)
            || GunData.contentId(stack) == null) {
            return;
        }
        String identity = GunData.identityId(stack);
        // remove returns false for an identity that was not suspended, so a draw with no earlier
        // holster creates no cycle. An identity whose cycle is no longer required is still removed
        // from the set.
        if (!suspendedCycleIdentities.remove(identity) || !GunData.cycleRequired(stack)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The aiming flag is read from the use key at draw completion.
        boolean aiming = minecraft.options.keyUse.isDown();
        // Resume a suspended cycle immediately; the stored cooldown stays on the item.
        cycle = new CycleSession(identity, aiming, System.currentTimeMillis(), false, 0L, false, false);
    }

    /**
     * Resets all local state and cancels reload and rechamber tasks without sending END or any
     * other payload to the server.
     */
    public void clear() {
        reload = null;
        cycle = null;
        suspendedCycleIdentities.clear();
        clearVisualAmmoPrediction();
        RuntimeGunClient.INSTANCE.tasks().cancelIf(task -> "reload".equals(task.id()) || "rechamber".equals(task.id()));
    }

    /**
     * Each tick runs these steps in order: check validity, commit an insert once the phase's delay
     * has passed, then wait while the reload task is active. If another task holds the handler,
     * the reload ends without rechambering; otherwise the next phase starts.
     */
    private void tickReload(ItemStack stack, GunDefinition definition) {
        if (reload == null) {
            return;
        }
        // An invalid stack or a switch to another gun ends the reload without rechambering.
        // endReload writes the ammo only when the identity still matches.
        if (!valid(stack, definition, reload.identity())) {
            endReload(stack, false);
            return;
        }

        GunDefinition.PerRoundReloadSettings settings = definition.perRoundReload();
        long phaseElapsedMs = Math.max(0L, System.currentTimeMillis() - reload.phaseStartedMs());
        // Each phase commits at most once, because withPhase resets committed to false and
        // withCommitted sets it to true.
        if (commitDue(reload.phase().key, reload.committed(), phaseElapsedMs, settings)) {
            int before = reload.predictedAmmo();
            // Once the predicted ammo reaches the target, no insert is sent and committed stays
            // false, so this check repeats each tick until the phase ends.
            if (before < reload.targetAmmo()) {
                ResourceLocation ammoId = GunAmmoResolver.reloadAmmo(stack, definition);
                // The loaded ammo type is set only when a round goes into an empty magazine, so a
                // partial top-up keeps the earlier type.
                if (before <= 0 && ammoId != null) {
                    GunData.setLoadedAmmoType(stack, ammoId);
                }
                int after = before + 1;
                // The ammo is written to the item before the server confirms it; onServerResult
                // may later correct the value.
                GunData.setAmmo(stack, after);
                setVisualAmmoPrediction(after);
                int ordinal = reload.ordinal();
                // The insert carries its phase task's generation, so a refused insert cancels that task.
                long requestId = RuntimeGunClient.INSTANCE.tasks().generation();
                ModPayloads.markClientRequest(reload.identity(), requestId);
                PacketDistributor.sendToServer(new ModPayloads.PerRoundReloadPayload(reload.identity(), requestId,
                    reload.sessionId(), ModPayloads.PerRoundReloadPayload.INSERT, ordinal, false));
                // The ordinal counts inserts sent in this session; each INSERT carries its value
                // before the increment, and END carries the total.
                reload = reload.withCommitted(ordinal + 1, after);
            }
        }

        if (RuntimeGunClient.INSTANCE.tasks().hasActiveTask("reload")) {
            return;
        }
        // Any task other than an active reload task, occupying the handler, ends the reload with
        // the ammo predicted so far.
        if (RuntimeGunClient.INSTANCE.tasks().hasTask()) {
            endReload(stack, false);
            return;
        }
        advanceReload(stack, definition);
    }

    /**
     * Runs only once the current phase task is gone. A stop request or a reached target skips
     * further inserts; for example, target 5 with 5 predicted after START goes to END.
     */
    private void advanceReload(ItemStack stack, GunDefinition definition) {
        switch (reload.phase()) {
            case START -> startReloadPhase(stack, definition,
                reload.stopRequested() || reload.predictedAmmo() >= reload.targetAmmo()
                    ? Phase.END : Phase.INSERT);
            case INSERT -> {
                boolean done = reload.stopRequested() || reload.predictedAmmo() >= reload.targetAmmo();
                if (!done) {
                    startReloadPhase(stack, definition, Phase.INSERT);
                } else {
                    startReloadPhase(stack, definition, completionPhase(reload.path()));
                }
            }
            // END rechambers only when the path says the chamber is completed at the end, while
            // END_RECHAMBER always does.
            case END -> endReload(stack, reload.path().completesChamberAtEnd());
            case END_RECHAMBER -> endReload(stack, true);
            case EMPTY_CHAMBER_START -> startReloadPhase(stack, definition,
                reload.stopRequested() || reload.predictedAmmo() >= reload.targetAmmo()
                    ? Phase.EMPTY_CHAMBER_END : Phase.EMPTY_START);
            case EMPTY_START -> startReloadPhase(stack, definition,
                reload.stopRequested() || reload.predictedAmmo() >= reload.targetAmmo()
                    ? completionPhase(reload.path()) : Phase.INSERT);
            // After an empty-chamber reload, the chamber is filled only if at least one round was
            // predicted in.
            case EMPTY_CHAMBER_END -> endReload(stack, reload.predictedAmmo() > 0);
        }
    }

    /**
     * The clip comes from the settings by phase key and goes through aim pairing. Its duration
     * comes from the animation, or from the phase's fallback. A refused task ends the reload
     * without rechambering and returns false. The phase and its timing are recorded only after the
     * task is accepted.
     */
    private boolean startReloadPhase(ItemStack stack, GunDefinition definition, Phase phase) {
        String state = resolveState("reload", stack, definition, definition.perRoundReload().clip(phase.key));
        long duration = durationMs(state, definition, definition.perRoundReload().fallbackDurationMs(phase.key));
        boolean accepted = RuntimeGunClient.INSTANCE.tasks().start(
            RuntimeGunTasks.perRoundReloadPhase(duration, state, reload.identity(), stack)).startedNow();
        if (!accepted) {
            endReload(stack, false);
            return false;
        }
        long now = System.currentTimeMillis();
        // withPhase clears committed, which allows the new phase to commit its own insert.
        reload = reload.withPhase(phase, now, duration);
        return true;
    }

    /**
     * Predicted ammo is written to the item only when the stack is still the session's gun. When
     * rechambering, the chamber is marked loaded only if predicted ammo is positive, and the
     * cycle-required flag is cleared.
     */
    private void endReload(ItemStack stack, boolean rechamber) {
        if (reload == null) {
            return;
        }
        if (stack != null && !stack.isEmpty() && reload.identity().equals(GunData.identityId(stack))) {
            GunData.setAmmo(stack, reload.predictedAmmo());
            setVisualAmmoPrediction(reload.predictedAmmo());
        }
        if (stack != null && !stack.isEmpty() && rechamber) {
            GunData.setChamberState(stack, reload.predictedAmmo() > 0, false);
        }
        // END uses a fresh sequence number as its request id but carries the session id, the
        // insert count and the rechamber flag.
        long requestId = ClientGunActionSequences.next(reload.identity());
        PacketDistributor.sendToServer(new ModPayloads.PerRoundReloadPayload(reload.identity(), requestId,
            reload.sessionId(), ModPayloads.PerRoundReloadPayload.END,
            reload.ordinal(), rechamber));
        // The prediction variables are left in place; they are cleared by a server result with
        // suffix 2 or by clear().
        reload = null;
    }

    /**
     * Stores the gun identity, the starting ammo (at least 0) and the capacity (at least 1). It
     * removes any earlier magazine-ammo override, so none is set until the first insert.
     */
    private static void beginVisualAmmoPrediction(String identity, int ammo, int capacity) {
        RuntimeTaskVariables variables = RuntimeGunClient.INSTANCE.tasks().variables();
        variables.setString("reload_identity", identity);
        variables.setInt("reload_ammo_before", Math.max(0, ammo));
        variables.setInt("reload_capacity", Math.max(1, capacity));
        variables.remove("active_mask_mag_ammo");
    }

    /**
     * Negative values are clamped to 0.
     */
    private static void setVisualAmmoPrediction(int ammo) {
        RuntimeGunClient.INSTANCE.tasks().variables().setInt(
            "active_mask_mag_ammo", Math.max(0, ammo));
    }

    /**
     * Runs on an accepted server result. It does nothing when no reload runs, there is no player,
     * or the main hand holds another gun.
     */
    private void reassertVisualAmmoPrediction() {
        if (reload == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        if (stack.isEmpty() || !reload.identity().equals(GunData.identityId(stack))) {
            return;
        }
        // The prediction never falls below the ammo already on the item.
        int predicted = Math.max(reload.predictedAmmo(), GunData.ammo(stack));
        reload = reload.withPredictedAmmo(predicted);
        GunData.setAmmo(stack, predicted);
        setVisualAmmoPrediction(predicted);
    }

    /**
     * Returns 0 when there is no player or the main-hand stack is not the gun with this identity.
     */
    private static int authoritativeAmmo(String identity) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return 0;
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        return !stack.isEmpty() && identity.equals(GunData.identityId(stack))
            ? Math.max(0, GunData.ammo(stack)) : 0;
    }

    private static void clearVisualAmmoPrediction() {
        RuntimeTaskVariables variables = RuntimeGunClient.INSTANCE.tasks().variables();
        variables.remove("active_mask_mag_ammo");
        variables.remove("reload_ammo_before");
        variables.remove("reload_capacity");
        variables.remove("reload_identity");
    }

    /**
     * A cycle first waits until it is due and the handler is free, then starts the rechamber task.
     * After that it ejects, commits, and ends or retries once the task is no longer active.
     */
    private void tickCycle(ItemStack stack, GunDefinition definition) {
        if (cycle == null) {
            return;
        }
        if (!validCycle(stack, definition, cycle.identity())) {
            if (!cycle.committed()) {
                // A committed cycle is not suspended, because its chamber state was already
                // written.
                suspendedCycleIdentities.add(cycle.identity());
            }
            cycle = null;
            RuntimeGunClient.INSTANCE.tasks().cancelIf(task -> "rechamber".equals(task.id()));
            return;
        }
        GunDefinition.PerRoundReloadSettings settings = definition.cycleAction();
        if (!cycle.started()) {
            long now = System.currentTimeMillis();
            if (!rechamberDue(now, cycle.readyAtMs())) {
                return;
            }
            // A rechamber may start when the handler is empty or while a fire task is active, and
            // it waits if any other task holds the handler.
            if (RuntimeGunClient.INSTANCE.tasks().hasTask() && !RuntimeGunClient.INSTANCE.tasks().hasActiveTask("fire")) {
                return;
            }
            String state = resolveState("rechamber", stack, definition,
                settings.clip("rechamber"), cycle.aiming());
            long duration = durationMs(state, definition, settings.fallbackDurationMs("rechamber"));
            RuntimeGunTaskHandler.StartResult start = RuntimeGunClient.INSTANCE.tasks().start(
                RuntimeGunTasks.rechamber(duration, state, cycle.identity(), stack));
            if (!start.startedNow()) {
                // A refused start is tried again on the next tick while the item still requires a
                // cycle.
                if (!GunData.cycleRequired(stack)) {
                    // Nothing is left to cycle; drop the scheduled presentation.
                    cycle = null;
                }
                return;
            }
            // startedMs is set to now, and the eject and commit times are measured from it.
            cycle = new CycleSession(cycle.identity(), cycle.aiming(), cycle.readyAtMs(), true,
                now, false, false);
            return;
        }

        long cycleElapsedMs = Math.max(0L, System.currentTimeMillis() - cycle.startedMs());
        // For example, with eject at 150 ms and commit at 300 ms, the shell appears at 150 ms or
        // later and the chamber fills at 300 ms or later. Both can fire in the same tick after a
        // long gap.
        if (!cycle.ejected() && cycleElapsedMs >= settings.rechamberEjectMs()) {
            FirstPersonShellRenderer.requestMechanicalEject();
            cycle = new CycleSession(cycle.identity(), cycle.aiming(), cycle.readyAtMs(), true,
                cycle.startedMs(), true, cycle.committed());
        }
        if (!cycle.committed() && cycleElapsedMs >= settings.rechamberCommitMs()) {
            // After committing, the session stays alive until the rechamber task ends.
            GunData.setChamberState(stack, GunData.ammo(stack) > 0, false);
            // The cycle carries the rechamber task's generation, so a refused cycle cancels that task.
            long requestId = RuntimeGunClient.INSTANCE.tasks().generation();
            ModPayloads.markClientRequest(cycle.identity(), requestId);
            // The CYCLE payload uses the task generation as both the request id and the session
            // id, with ordinal 0 and the flag set to true.
            PacketDistributor.sendToServer(new ModPayloads.PerRoundReloadPayload(cycle.identity(), requestId,
                requestId, ModPayloads.PerRoundReloadPayload.CYCLE, 0, true));
            cycle = new CycleSession(cycle.identity(), cycle.aiming(), cycle.readyAtMs(), true,
                cycle.startedMs(), cycle.ejected(), true);
        }
        // Once the task is gone, a cycle that did not commit but is still required restarts as a
        // fresh session due now; otherwise the cycle ends.
        if (!RuntimeGunClient.INSTANCE.tasks().hasActiveTask("rechamber")) {
            if (unfinishedCycleNeedsRetry(cycle.committed(), GunData.cycleRequired(stack))) {
                // The task ended before committing; schedule another attempt.
                cycle = new CycleSession(cycle.identity(), cycle.aiming(), System.currentTimeMillis(),
                    false, 0L, false, false);
            } else {
                cycle = null;
            }
        }
    }

    /**
     * Takes the aiming flag from the use key as it stands at this call.
     */
    private static String resolveState(String action, ItemStack stack, GunDefinition definition, String state) {
        return resolveState(action, stack, definition, state, Minecraft.getInstance().options.keyUse.isDown());
    }

    /**
     * When aiming, the state is swapped for its paired aim action if one exists. The unpaired
     * state is passed to the selector context as base_state.
     */
    private static String resolveState(String action, ItemStack stack, GunDefinition definition,
                                       String state, boolean aiming) {
        String selected = aiming
            ? definition.pairedAimActions().getOrDefault(state, state) : state;
        return AnimationStateSelector.resolve(action, selected, stack, definition,
            AnimationStateSelector.Context.capture(stack, definition, aiming)
                .withValue("base_state", state)).state();
    }

    /**
     * The fallback is converted to seconds for the resolver, and the result is rounded back to
     * whole milliseconds, at least 1. For example, 0.2504 s gives 250 ms and 0 s gives 1 ms.
     */
    private static long durationMs(String state, GunDefinition definition, long fallbackMs) {
        float seconds = AnimationDurationResolver.duration(state, definition, fallbackMs / 1000.0F);
        return Math.max(1L, Math.round(seconds * 1000.0F));
    }

    /**
     * A negative delay means the phase never commits. For example, delay 120 with 130 ms elapsed
     * returns true, unless the phase has already committed or the settings are null or disabled.
     */
    static boolean commitDue(String phase, boolean committed,
                             long elapsedMs, GunDefinition.PerRoundReloadSettings settings) {
        if (committed || settings == null || !settings.enabled()) {
            return false;
        }
        long delayMs = settings.commitDelayMs(phase);
        return delayMs >= 0L && elapsedMs >= delayMs;
    }

    /**
     * Inclusive: a cycle becomes due exactly at readyAtMs.
     */
    static boolean rechamberDue(long nowMs, long readyAtMs) {
        return nowMs >= readyAtMs;
    }

    static boolean unfinishedCycleNeedsRetry(boolean committed, boolean cycleRequired) {
        return !committed && cycleRequired;
    }

    /**
     * The authored duration is at least 40 ms. With enabled settings, it is raised to the
     * rechamber delay plus 100 ms; for example, 30 authored with delay 200 gives 300.
     */
    public static long fireHandoffDuration(long authoredDurationMs,
                                           GunDefinition.PerRoundReloadSettings settings) {
        long authored = Math.max(40L, authoredDurationMs);
        if (settings == null || !settings.enabled()) {
            return authored;
        }
        return Math.max(authored, Math.max(0L, settings.rechamberDelayMs()) + 100L);
    }

    /**
     * With disabled or null settings, the deadline is now, clamped to zero. Otherwise negative
     * delay and commit times count as zero.
     */
    static long rechamberCompletionReadyAt(long nowMs, GunDefinition.PerRoundReloadSettings settings) {
        if (settings == null || !settings.enabled()) {
            return Math.max(0L, nowMs);
        }
        return Math.max(0L, nowMs)
            + Math.max(0L, settings.rechamberDelayMs())
            + Math.max(0L, settings.rechamberCommitMs());
    }

    /**
     * The start lies commit milliseconds before the completion deadline, but never before now, so
     * a stored deadline from an earlier schedule keeps its timing.
     */
    static long rechamberStartReadyAt(long nowMs, long completionReadyAtMs,
                                      GunDefinition.PerRoundReloadSettings settings) {
        if (settings == null || !settings.enabled()) {
            return Math.max(0L, nowMs);
        }
        if (completionReadyAtMs <= 0L) {
            // No stored deadline: start after the configured delay.
            return Math.max(0L, nowMs) + Math.max(0L, settings.rechamberDelayMs());
        }
        return Math.max(Math.max(0L, nowMs),
            Math.max(0L, completionReadyAtMs - Math.max(0L, settings.rechamberCommitMs())));
    }

    private static Phase completionPhase(PerRoundReloadPath path) {
        return phase(path.completionPhaseKey());
    }

    /**
     * A linear search over Phase; an unknown key throws IllegalArgumentException.
     */
    private static Phase phase(String key) {
        for (Phase phase : Phase.values()) {
            if (phase.key.equals(key)) {
                return phase;
            }
        }
        throw new IllegalArgumentException("Unknown per-round reload phase: " + key);
    }

    /**
     * True only while the stack is the session's gun and its per-round reload is still enabled.
     */
    private static boolean valid(ItemStack stack, GunDefinition definition, String identity) {
        return stack != null
            && !stack.isEmpty()
            && definition != null
            && definition.perRoundReload() != null
            && definition.perRoundReload().enabled()
            && identity.equals(GunData.identityId(stack));
    }

    /**
     * Same checks as valid, but against the cycle action settings.
     */
    private static boolean validCycle(ItemStack stack, GunDefinition definition, String identity) {
        return stack != null
            && !stack.isEmpty()
            && definition != null
            && definition.cycleAction() != null
            && definition.cycleAction().enabled()
            && identity.equals(GunData.identityId(stack));
    }

    /**
     * The keys are the strings used for clip, commit delay and fallback lookups and for the path's
     * phase keys.
     */
    private enum Phase {
        START("start"),
        INSERT("insert"),
        END("end"),
        END_RECHAMBER("end_rechamber"),
        EMPTY_CHAMBER_START("empty_chamber_start"),
        EMPTY_START("empty_start"),
        EMPTY_CHAMBER_END("empty_chamber_end");

        private final String key;

        Phase(String key) {
            this.key = key;
        }
    }

    /**
     * An immutable snapshot of reload progress that each change replaces. committed means the
     * current phase has sent its insert, and ordinal counts inserts sent.
     */
    private record ReloadSession(String identity,
                                 long sessionId,
                                 int targetAmmo,
                                 int ordinal,
                                 int predictedAmmo,
                                 PerRoundReloadPath path,
                                 boolean stopRequested,
                                 Phase phase,
                                 long phaseStartedMs,
                                 long phaseDurationMs,
                                 boolean committed) {
        /**
         * Starting a phase resets committed, so the new phase can commit once.
         */
        ReloadSession withPhase(Phase next, long started, long duration) {
            return new ReloadSession(identity, sessionId, targetAmmo, ordinal, predictedAmmo, path, stopRequested, next, started, duration, false);
        }

        ReloadSession withCommitted(int nextOrdinal, int nextPredictedAmmo) {
            return new ReloadSession(identity, sessionId, targetAmmo, nextOrdinal, nextPredictedAmmo, path, stopRequested, phase, phaseStartedMs, phaseDurationMs, true);
        }

        /**
         * Predicted ammo never goes below 0.
         */
        ReloadSession withPredictedAmmo(int nextPredictedAmmo) {
            return new ReloadSession(identity, sessionId, targetAmmo, ordinal,
                Math.max(0, nextPredictedAmmo), path, stopRequested, phase, phaseStartedMs,
                phaseDurationMs, committed);
        }

        ReloadSession withStopRequested(boolean requested) {
            return new ReloadSession(identity, sessionId, targetAmmo, ordinal, predictedAmmo, path, requested, phase, phaseStartedMs, phaseDurationMs, committed);
        }
    }

    /**
     * readyAtMs is the earliest start. started, startedMs, ejected and committed record progress
     * through one rechamber attempt.
     */
    private record CycleSession(String identity,
                                boolean aiming,
                                long readyAtMs,
                                boolean started,
                                long startedMs,
                                boolean ejected,
                                boolean committed) {
    }
}
