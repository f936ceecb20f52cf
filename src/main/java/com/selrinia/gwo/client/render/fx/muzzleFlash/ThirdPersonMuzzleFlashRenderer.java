/*
 * Records third-person gun shots per owner-and-gun key and turns them into short-lived muzzle
 * flash tasks and tracer pose captures during rendering. The mark methods store a FireSnapshot and
 * a pending timestamp for the key. A later render call for the same key consumes that pending
 * entry once, and if it is at most 250 ms old it pushes a flash task holding a copied muzzle pose;
 * owner-qualified renders also hand the raw pose to ThirdPersonTracerPoseManager. Every render
 * call then draws the live tasks of its own key and prunes expired tasks of every key. All state
 * sits in static maps and a deque with no synchronization, and marking an owner-qualified key
 * evicts that owner's entries for other guns.
 */
package com.selrinia.gwo.client.render.fx.muzzleFlash;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.render.entity.ThirdPersonTracerPoseManager;
import com.selrinia.gwo.client.render.fx.FxBudget;
import com.selrinia.gwo.client.thirdperson.OwnerQualifiedGunKey;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Captures third-person shots so delayed snapshots can drive both flash and visible tracer sequencing. */
public final class ThirdPersonMuzzleFlashRenderer {

    /**
     * Per-key shot record. A fireEventId of -1 with shooting false and requestedAtMs 0 is the "no
     * recent shot" value returned by snapshot; a null muzzleModifierState is replaced by the
     * caller's fallback when read.
     */
    public record FireSnapshot(long fireEventId, boolean shooting,
                               GunDefinition.MuzzleEffectSettings muzzleModifierState,
                               Vec3 shotDirection, long requestedAtMs) {}

    /**
     * Upper bound on queued flash tasks across all keys; push drops the oldest task once this is
     * reached.
     */
    private static final int MAX_TASKS = 24;
    /**
     * A flash task is drawn while now - startTime is at most this, inclusive, and is removed on
     * the first renderTasks pass after that.
     */
    private static final long MAX_LIFE_MS = 160L;
    
    /**
     * Window in which a pending shot or stored snapshot still counts: a shot requested at 1000 ms
     * is accepted at 1250 ms but not at 1251 ms.
     */
    private static final long PENDING_LIFE_MS = 250L;
    
    /**
     * Key to the time a shot was requested; each entry is consumed by at most one render, and a
     * newer mark overwrites the older time.
     */
    private static final Map<OwnerQualifiedGunKey, Long> PENDING_SHOTS = new HashMap<>();
    
    private static final Map<OwnerQualifiedGunKey, FireSnapshot> FIRE_SNAPSHOTS = new HashMap<>();
    /**
     * Newest task first, so removeLast in push evicts the oldest.
     */
    private static final Deque<FlashTask> TASKS = new ArrayDeque<>();
    /**
     * Scratch vector reused by renderTasks to read a pose's translation for the distance budget.
     */
    private static final Vector3f BUDGET_POSITION = new Vector3f();
    
    /**
     * Scratch pose stack whose last pose is overwritten for each task before submission.
     */
    private static final PoseStack TASK_POSE = new PoseStack();

    private ThirdPersonMuzzleFlashRenderer() {
    }

    
    /**
     * Local shot: the direction is the normalized vector from eye to target, or null if either
     * point is missing, and inputSequence becomes the snapshot's fireEventId. No modifier state is
     * stored, so snapshot later supplies its fallback. Returns silently when the stack yields no
     * valid key.
     */
    public static void markShot(UUID ownerId, int ownerEntityId, ItemStack stack, long inputSequence,
                                Vec3 shooterEye, Vec3 firedTarget) {
        OwnerQualifiedGunKey key = key(ownerId, stack);
        if (key == null) return;
        Vec3 shotDirection = shooterEye == null || firedTarget == null
                ? null : firedTarget.subtract(shooterEye).normalize();
        FIRE_SNAPSHOTS.put(key, new FireSnapshot(inputSequence, true, null, shotDirection, System.currentTimeMillis()));
        markPendingForKey(key, System.currentTimeMillis());
    }

    public static void markRemoteShot(UUID ownerId, int ownerEntityId, String identityId, long fireEventId,
                                      Vec3 shotDirection, Vec3 shotEndpoint, boolean tracerVisible,
                                      GunDefinition.MuzzleEffectSettings muzzleModifierState) {
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(ownerId, identityId);
        // Owner-qualified remote shots need a real owner; ownerless keys are only made by the
        // gunId-only overload.
        if (!key.valid() || key.ownerless()) {
            return;
        }
        FIRE_SNAPSHOTS.put(key, new FireSnapshot(fireEventId, true, muzzleModifierState,
                shotDirection, System.currentTimeMillis()));
        markPendingForKey(key, System.currentTimeMillis());
    }

    public static void markRemoteShot(UUID ownerId, int ownerEntityId, String identityId, long fireEventId,
                                      Vec3 shotDirection, Vec3 shotEndpoint,
                                      GunDefinition.MuzzleEffectSettings muzzleModifierState) {
        markRemoteShot(ownerId, ownerEntityId, identityId, fireEventId, shotDirection, shotEndpoint,
                true, muzzleModifierState);
    }

    
    /**
     * Ownerless remote shot keyed by gun id alone, with no direction, for callers that do not know
     * the shooter.
     */
    public static void markRemoteShot(String gunId, long fireEventId,
            GunDefinition.MuzzleEffectSettings muzzleModifierState) {
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.ownerless(gunId);
        if (!key.valid()) return;
        FIRE_SNAPSHOTS.put(key, new FireSnapshot(
                fireEventId, true, muzzleModifierState, null, System.currentTimeMillis()));
        markPendingForKey(key, System.currentTimeMillis());
    }

    public static void markRemoteShot(UUID ownerId, String gunId, long fireEventId,
            GunDefinition.MuzzleEffectSettings muzzleModifierState) {
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(ownerId, gunId);
        if (!key.valid() || key.ownerless()) return;
        FIRE_SNAPSHOTS.put(key, new FireSnapshot(
                fireEventId, true, muzzleModifierState, null, System.currentTimeMillis()));
        markPendingForKey(key, System.currentTimeMillis());
    }

    /**
     * Reads with an ownerless key.
     */
    public static FireSnapshot snapshot(String key,
                                        GunDefinition.MuzzleEffectSettings fallbackModifierState) {
        return snapshot(null, key, fallbackModifierState);
    }

    /**
     * Returns the stored snapshot only if it is at most PENDING_LIFE_MS old. A null modifier state
     * is filled in a new record, so the stored one is left unchanged.
     */
    public static FireSnapshot snapshot(UUID ownerId, String key,
                                        GunDefinition.MuzzleEffectSettings fallbackModifierState) {
        OwnerQualifiedGunKey ownerKey = OwnerQualifiedGunKey.of(ownerId, key);
        FireSnapshot snapshot = ownerKey.valid() ? FIRE_SNAPSHOTS.get(ownerKey) : null;
        if (snapshot != null && System.currentTimeMillis() - snapshot.requestedAtMs() <= PENDING_LIFE_MS) {
            return snapshot.muzzleModifierState() == null
                    ? new FireSnapshot(snapshot.fireEventId(), snapshot.shooting(), fallbackModifierState,
                    snapshot.shotDirection(), snapshot.requestedAtMs())
                    : snapshot;
        }
        // A stale snapshot is dropped with its pending entry; the two-argument remove only acts if
        // the map still holds this same snapshot.
        if (snapshot != null) {
            FIRE_SNAPSHOTS.remove(ownerKey, snapshot);
            PENDING_SHOTS.remove(ownerKey);
        }
        // The "no shot" value is also returned for an invalid key or a key with nothing stored.
        return new FireSnapshot(-1L, false, fallbackModifierState, null, 0L);
    }

    public static void discardPending(ItemStack stack) {
        discardPending(null, stack);
    }

    /**
     * Clears only the pending flag; the snapshot stays for tracer and snapshot lookups until it
     * ages out.
     */
    public static void discardPending(UUID ownerId, ItemStack stack) {
        OwnerQualifiedGunKey key = key(ownerId, stack);
        if (key != null) PENDING_SHOTS.remove(key);
    }

    
    /**
     * Ownerless render path driven by a ready muzzle matrix. The pending entry is consumed before
     * the flame check, so a shot whose settings have no visible flame is used up without pushing a
     * task.
     */
    public static void render(ItemStack stack,
                              Matrix4f currentMuzzlePose,
                              MultiBufferSource buffers,
                              GunDefinition.MuzzleEffectSettings settings) {
        if (!capturePassAllowed(IrisCompat.isRenderingShadowPass())) return;
        if (currentMuzzlePose == null || buffers == null) return;
        OwnerQualifiedGunKey key = key(null, stack);
        long now = System.currentTimeMillis();
        if (key != null && consumePendingForKey(key, now) && hasVisibleFlame(settings)) {
            push(key, currentMuzzlePose, settings, now);
        }
        // Runs even without a new shot, so flashes from earlier shots keep drawing at the current
        // muzzle pose until they expire.
        renderTasks(key, buffers, now, currentMuzzlePose);
    }

    
    public static void render(ItemStack stack,
                              MuzzleEffectResolver.MuzzleEffect effect,
                              MultiBufferSource buffers,
                              GunDefinition definition) {
        render(null, stack, effect, buffers, definition);
    }

    
    /**
     * Owner-aware render path. It consumes at most one pending shot, optionally captures the
     * tracer pose for the shooter, queues a flash, then draws this key's live flashes at the
     * effect's pose.
     */
    public static void render(UUID ownerId, ItemStack stack, MuzzleEffectResolver.MuzzleEffect effect,
                              MultiBufferSource buffers, GunDefinition definition) {
        if (!capturePassAllowed(IrisCompat.isRenderingShadowPass())) return;
        // Without a pose or buffers the pending shot is discarded, so it cannot flash on a later
        // frame after the muzzle reappears.
        if (effect == null || effect.rawPose() == null || buffers == null) {
            discardPending(ownerId, stack);
            return;
        }
        OwnerQualifiedGunKey key = key(ownerId, stack);
        long now = System.currentTimeMillis();
        // Fetched before planShotCapture because planning consumes the pending entry. This lookup
        // does not apply the age check that snapshot() does.
        FireSnapshot snapshot = key == null ? null : FIRE_SNAPSHOTS.get(key);
        ShotCapturePlan plan = planShotCapture(key, effect, 0L, now);
        // The tracer pose is handed over only when the shooter is a player in the loaded client
        // level, matched by UUID, and the fire event id and direction come from the stored
        // snapshot.
        if (plan.recordTracerPose() && ownerId != null && snapshot != null
                && Minecraft.getInstance().level != null) {
            for (Player player : Minecraft.getInstance().level.players()) {
                if (ownerId.equals(player.getUUID())) {
                    ThirdPersonTracerPoseManager.capture(player, snapshot.fireEventId(),
                            snapshot.shotDirection(), effect.rawPose());
                    break;
                }
            }
        }
        if (plan.recordFlash()) {
            push(key, effect.pose(), effect.settings(), now);
        }
        renderTasks(key, buffers, now, effect.pose());
    }

    
    /**
     * Shadow passes neither consume pending shots nor push or draw tasks, so a shot is captured in
     * the main pass and not twice per frame.
     */
    static boolean capturePassAllowed(boolean shadowPass) {
        return !shadowPass;
    }

    /**
     * Drops every pending shot, snapshot and task, and also clears the tracer pose manager's
     * state.
     */
    public static void clear() {
        PENDING_SHOTS.clear();
        FIRE_SNAPSHOTS.clear();
        TASKS.clear();
        ThirdPersonTracerPoseManager.clear();
    }

    public static void clearIdentity(String gunId) {
        clearIdentity(null, gunId);
    }

    /**
     * Forgets one owner-and-gun key in all three stores; an invalid key is ignored.
     */
    public static void clearIdentity(UUID ownerId, String gunId) {
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(ownerId, gunId);
        if (!key.valid()) return;
        PENDING_SHOTS.remove(key);
        FIRE_SNAPSHOTS.remove(key);
        TASKS.size();
        TASKS.removeIf(task -> key.equals(task.key()));
    }

    
    /**
     * String form with an ownerless key; returns false when the key is invalid.
     */
    static boolean markPendingForKey(String key, long requestedAt) {
        return markPendingForKey(OwnerQualifiedGunKey.ownerless(key), requestedAt);
    }

    private static boolean markPendingForKey(OwnerQualifiedGunKey key, long requestedAt) {
        if (key == null || !key.valid()) return false;
        // Evicting the owner's other guns first means the new pending time is never removed by its
        // own mark.
        retainOwnerIdentity(key);
        PENDING_SHOTS.put(key, requestedAt);
        return true;
    }

    /**
     * Keeps each owner's state tied to the gun it fired last: if owner A marks gun Y after gun X,
     * X's pending entry, snapshot and tasks are removed. Entries with another or no owner id are
     * kept, and ownerless keys evict nothing.
     */
    private static void retainOwnerIdentity(OwnerQualifiedGunKey active) {
        if (active.ownerless()) return;
        PENDING_SHOTS.keySet().removeIf(key ->
                active.ownerId().equals(key.ownerId()) && !active.equals(key));
        FIRE_SNAPSHOTS.keySet().removeIf(key ->
                active.ownerId().equals(key.ownerId()) && !active.equals(key));
        TASKS.removeIf(task ->
                active.ownerId().equals(task.key().ownerId()) && !active.equals(task.key()));
    }

    static boolean consumePendingForKey(String key, long now) {
        return consumePendingForKey(OwnerQualifiedGunKey.ownerless(key), now);
    }

    /**
     * The entry is removed whether or not it is fresh, so a stale shot is discarded here and never
     * flashes later.
     */
    private static boolean consumePendingForKey(OwnerQualifiedGunKey key, long now) {
        Long requestedAt = PENDING_SHOTS.remove(key);
        return requestedAt != null && now - requestedAt <= PENDING_LIFE_MS;
    }

    static int pendingCount() {
        return PENDING_SHOTS.size();
    }

    /**
     * Ownerless overload of the capture planner.
     */
    static ShotCapturePlan planShotCapture(String gunId,
                                           MuzzleEffectResolver.MuzzleEffect effect,
                                           long pendingBeforeRenderAt,
                                           long now) {
        return planShotCapture(OwnerQualifiedGunKey.ownerless(gunId), effect,
                pendingBeforeRenderAt, now);
    }

    /**
     * Decides whether a render should record a flash and a tracer pose. The pending map is checked
     * first; a positive pendingBeforeRenderAt is a second source tested against the same window.
     * With a shot and a raw pose, a tracer pose is always recorded, while a flash also needs a
     * visible effect, a non-null pose and a visible flame.
     */
    private static ShotCapturePlan planShotCapture(OwnerQualifiedGunKey key,
                                                   MuzzleEffectResolver.MuzzleEffect effect,
                                                   long pendingBeforeRenderAt,
                                                   long now) {
        // Consumes the pending entry even when the effect turns out to be unusable below.
        boolean hadPending = key != null && consumePendingForKey(key, now);
        if (!hadPending && pendingBeforeRenderAt > 0L) {
            hadPending = (now - pendingBeforeRenderAt) <= PENDING_LIFE_MS;
        }
        if (!hadPending || effect == null || effect.rawPose() == null) {
            return ShotCapturePlan.none();
        }
        boolean recordFlash = effect.visible()
                && effect.pose() != null
                && hasVisibleFlame(effect.settings());
        return new ShotCapturePlan(recordFlash, true);
    }

    /**
     * The two outcomes of planning; none() means neither a flash nor a tracer pose is recorded.
     */
    record ShotCapturePlan(boolean recordFlash, boolean recordTracerPose) {
        private static ShotCapturePlan none() {
            return new ShotCapturePlan(false, false);
        }
    }

    private static void push(OwnerQualifiedGunKey key, Matrix4f muzzlePose,
                             GunDefinition.MuzzleEffectSettings settings, long now) {
        if (TASKS.size() >= MAX_TASKS) TASKS.removeLast();
        // The pose is copied into a new matrix so later changes to the caller's matrix do not move
        // the stored flash.
        TASKS.addFirst(new FlashTask(key, now, new Matrix4f(muzzlePose), settings));
    }

    private static void push(String key, Matrix4f muzzlePose,
                             GunDefinition.MuzzleEffectSettings settings, long now) {
        push(OwnerQualifiedGunKey.ownerless(key), muzzlePose, settings, now);
    }

    private static void renderTasks(OwnerQualifiedGunKey key, MultiBufferSource buffers, long now,
                                    Matrix4f currentMuzzlePose) {
        // Draws through the shared muzzle flash renderer, using the settings' flame alpha or 0.9
        // when settings are null; it always reports success.
        renderTasks(key, buffers, now, currentMuzzlePose, (pose, source, startedAt, settings) -> {
            MuzzleFlashRenderer.COMMON.render(pose, source, startedAt, false, settings,
                    settings == null ? 0.9F : settings.flameAlpha(), 0.0F);
            return true;
        });
    }

    static int renderTasks(String key, MultiBufferSource buffers, long now,
                           TaskSubmitter submitter) {
        return renderTasks(OwnerQualifiedGunKey.ownerless(key), buffers, now, null, submitter);
    }

    static int renderTasks(String key, MultiBufferSource buffers, long now,
                           Matrix4f currentMuzzlePose, TaskSubmitter submitter) {
        return renderTasks(OwnerQualifiedGunKey.ownerless(key), buffers, now,
                currentMuzzlePose, submitter);
    }

    /**
     * Walks every task, removing any expired task whatever its key, and submits only live tasks of
     * the given key. Returns how many tasks were submitted successfully for the first time in this
     * call.
     */
    private static int renderTasks(OwnerQualifiedGunKey key, MultiBufferSource buffers, long now,
                                   Matrix4f currentMuzzlePose, TaskSubmitter submitter) {
        int emitted = 0;
        for (Iterator<FlashTask> iter = TASKS.iterator(); iter.hasNext(); ) {
            FlashTask task = iter.next();
            if (!task.alive(now)) {
                iter.remove();
                continue;
            }
            // A null key still prunes but draws nothing; during a shadow pass only pruning
            // happens.
            if (key == null || !key.equals(task.key()) || IrisCompat.isRenderingShadowPass()) continue;

            // A supplied current pose overrides the stored one, so every live flash of this key
            // follows the gun as it moves; the stored copy is used only when no pose is given.
            Matrix4f renderPose = currentMuzzlePose == null ? task.muzzlePose() : currentMuzzlePose;
            renderPose.getTranslation(BUDGET_POSITION);
            // The squared length of the pose's translation serves as the distance for FxBudget
            // priority and its limit check.
            double distSqr = BUDGET_POSITION.lengthSquared();
            if (!FxBudget.allow(FxBudget.Kind.MUZZLE, FxBudget.priority(false, distSqr), distSqr, true)) {
                // A task refused by the budget stays queued and is tried again on the next frame
                // until it expires.
                continue;
            }

            // Only the position matrix of the scratch pose is set before the pose is handed to the
            // submitter.
            TASK_POSE.last().pose().set(renderPose);
            GunDefinition.MuzzleEffectSettings settings = task.settings();
            if (submitter != null
                    && submitter.submit(TASK_POSE.last(), buffers, task.startTime(), settings)
                    && !task.emissionRecorded()) {
                task.recordEmission();
                emitted++;
            }
        }
        return emitted;
    }

    /**
     * Null settings count as visible, so a shot with no settings still gets a flash.
     */
    private static boolean hasVisibleFlame(GunDefinition.MuzzleEffectSettings settings) {
        return settings == null || settings.hasVisibleFlame();
    }

    /**
     * Draw callback for one task; returns whether it drew, which drives the emission count.
     */
    @FunctionalInterface
    interface TaskSubmitter {
        boolean submit(PoseStack.Pose pose, MultiBufferSource buffers, long startTime,
                       GunDefinition.MuzzleEffectSettings settings);
    }

    /**
     * Returns null for a null or empty stack, a stack with no content id, or an invalid key. The
     * key is built from the owner and the stack's identity id.
     */
    private static OwnerQualifiedGunKey key(UUID ownerId, ItemStack stack) {
        if (stack == null || stack.isEmpty() || GunData.contentId(stack) == null) return null;
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(ownerId, GunData.identityId(stack));
        return key.valid() ? key : null;
    }

    /**
     * One queued flash: its key, start time, copied pose, settings, and whether it has been
     * counted as emitted.
     */
    private static final class FlashTask {
        private final OwnerQualifiedGunKey key;
        private final long startTime;
        private final Matrix4f muzzlePose;
        private final GunDefinition.MuzzleEffectSettings settings;
        /**
         * Set once on the first successful submission and never reset.
         */
        private boolean emissionRecorded;

        private FlashTask(OwnerQualifiedGunKey key, long startTime, Matrix4f muzzlePose,
                          GunDefinition.MuzzleEffectSettings settings) {
            this.key = key;
            this.startTime = startTime;
            this.muzzlePose = muzzlePose;
            this.settings = settings;
        }

        private boolean alive(long now) {
            return now - startTime <= MAX_LIFE_MS;
        }

        private OwnerQualifiedGunKey key() {
            return key;
        }

        private long startTime() {
            return startTime;
        }

        private Matrix4f muzzlePose() {
            return muzzlePose;
        }

        private GunDefinition.MuzzleEffectSettings settings() {
            return settings;
        }

        private boolean emissionRecorded() {
            return emissionRecorded;
        }

        private void recordEmission() {
            emissionRecorded = true;
        }
    }
}
