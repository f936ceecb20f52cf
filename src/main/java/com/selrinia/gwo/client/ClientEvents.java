/*
 * Runs the client side of gun and melee weapons on each game tick. A post-tick handler starts by
 * resetting runtime state whenever the reset gate reports a world, player or weapon change, and it
 * sends the content manifest digest once per session. It then turns queued key presses into
 * buffered actions (reload, fire-mode switch or transformation, laser, inspect, melee), resolves
 * optic and canted aiming, and maps the attack key onto the fire loop, burst or charge behaviour.
 * Every action starts as a task on the shared RuntimeGunClient task handler under a request id
 * from ClientGunActionSequences, and most payloads go to the server only after their task has
 * started. Static fields keep the edge and ownership state that must survive from one tick to the
 * next.
 */
package com.selrinia.gwo.client;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.client.animation.AnimationMachinePlanner;
import com.selrinia.gwo.client.animation.AnimationStateSelector;
import com.selrinia.gwo.client.animation.CantedAimInput;
import com.selrinia.gwo.client.animation.DeferredHotbarHandoff;
import com.selrinia.gwo.client.animation.FirstDrawTracker;
import com.selrinia.gwo.client.animation.GlobalGunAnimationHandler;
import com.selrinia.gwo.client.animation.GunAnimationCommandDispatcher;
import com.selrinia.gwo.client.animation.GunAnimationHandler;
import com.selrinia.gwo.client.animation.GunAnimationStateMachine;
import com.selrinia.gwo.client.animation.GunDrawHolsterHandler;
import com.selrinia.gwo.client.animation.GunSprintingHandler;
import com.selrinia.gwo.client.animation.HolsterAnimationSelector;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.armor.ClientArmorPlateController;
import com.selrinia.gwo.client.camera.GunCameraSystem;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.gui.GunRefitScreen;
import com.selrinia.gwo.client.handoff.ClientWeaponHandoffHandler;
import com.selrinia.gwo.client.hud.DynamicCrosshairHud;
import com.selrinia.gwo.client.hud.HitMarkerHud;
import com.selrinia.gwo.client.input.ClientInputEventHandler;
import com.selrinia.gwo.client.input.MeleeAttackInput;
import com.selrinia.gwo.client.lifecycle.ClientLifecycleEventHandler;
import com.selrinia.gwo.client.render.entity.FirstPersonTracerSnapshotManager;
import com.selrinia.gwo.client.render.fx.BulletDecalManager;
import com.selrinia.gwo.client.render.fx.LaserModuleRenderer;
import com.selrinia.gwo.client.render.scope.RangefinderClient;
import com.selrinia.gwo.client.render.warmup.GwoRenderWarmup;
import com.selrinia.gwo.client.runtime.ClientAmmoPrediction;
import com.selrinia.gwo.client.runtime.ClientFireModePrediction;
import com.selrinia.gwo.client.runtime.ClientGunActionSequences;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.ClientNetworkActionQueue;
import com.selrinia.gwo.client.runtime.ClientTacticalStancePrediction;
import com.selrinia.gwo.client.runtime.MeleeActionTiming;
import com.selrinia.gwo.client.runtime.PerRoundActionController;
import com.selrinia.gwo.client.runtime.ResetReason;
import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler;
import com.selrinia.gwo.client.runtime.RuntimeAnimationEventBus;
import com.selrinia.gwo.client.runtime.RuntimeAnimationEvents;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.runtime.RuntimeGunTaskHandler;
import com.selrinia.gwo.client.runtime.RuntimeGunTasks;
import com.selrinia.gwo.client.runtime.RuntimeInputBuffer;
import com.selrinia.gwo.client.runtime.RuntimeResetGate;
import com.selrinia.gwo.client.sight.HybridSightAnimator;
import com.selrinia.gwo.client.sound.GwoClientSoundManager;
import com.selrinia.gwo.client.thirdperson.StowedGunLayer;
import com.selrinia.gwo.client.thirdperson.ThirdPersonGunPoseStates;
import com.selrinia.gwo.client.thirdperson.ThirdPersonPlayerArmPoseApplier;
import com.selrinia.gwo.content.ContentManifest;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.GunTransformation;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.melee.MeleeAnimationSelector;
import com.selrinia.gwo.melee.MeleeComboSelector;
import com.selrinia.gwo.melee.MeleeTargeting;
import com.selrinia.gwo.modular.AmmoRefitTransaction;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.modular.GunPlayerModePolicy;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.IAmmoSource;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.TacticalStanceEligibility;
import com.selrinia.gwo.modular.fire.GwoFireModes;
import com.selrinia.gwo.modular.fire.IGwoFireMode;
import com.selrinia.gwo.network.ModPayloads;
import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.RuntimeActionPhase;
import com.selrinia.gwo.sound.GwoSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Holds only static state and handlers, so every field below is shared by the whole client
 * session. The fields are cleared explicitly when the player disappears, because nothing else
 * resets them.
 */
public final class ClientEvents {
    /**
     * Single renderer instance, handed to ClientRegistration in ModBus.register so that
     * registration and rendering use the same object.
     */
    static final GltfGunRenderer GUN_RENDERER = new GltfGunRenderer();
    /**
     * Reads the player's presence, death and main-hand identity each tick and reports a
     * ResetReason when the runtime must be reset. The same instance is shared with the handoff and
     * lifecycle handlers, so they all react to the same transitions.
     */
    static final RuntimeResetGate RUNTIME_RESET_GATE = new RuntimeResetGate();
    /**
     * Records which gun identities have already played their first-draw animation. It is cleared
     * on world join, world leave and death, and also when the player is absent.
     */
    static final FirstDrawTracker FIRST_DRAW_TRACKER = new FirstDrawTracker();
    /**
     * Constructed with the same tracker and gate as the rest of this class, so a clear() here is
     * seen by the handoff logic too.
     */
    static final ClientWeaponHandoffHandler WEAPON_HANDOFF =
        new ClientWeaponHandoffHandler(FIRST_DRAW_TRACKER, RUNTIME_RESET_GATE);
    /**
     * Number of consecutive ticks the attack key has been held on a gun. It is incremented before
     * use, so the first held tick reads 1. Charge progress and the charge-release minimum are
     * measured against it, and it returns to 0 on release, on an open screen, or when a melee task
     * is active.
     */
    private static int attackTicks;
    /**
     * Attack key state from the previous tick. Semi, burst and charge start only on the press edge
     * (down now, up last tick), which this field makes detectable.
     */
    private static boolean attackWasDown;
    /**
     * Melee use key state from the previous tick, passed to MeleeAttackInput so that a held key
     * does not retrigger an action.
     */
    private static boolean meleeUseWasDown;
    /**
     * Last aim state for which an aim-transition animation was dispatched. tickAimTransition
     * compares against it and dispatches only when the state changes or the transition needs
     * restoring.
     */
    private static boolean wasAimingGun;
    /**
     * Whether a transient first-person action was active on the previous tick, used to detect the
     * tick on which that action ends.
     */
    private static boolean wasTransientAdsAction;
    /**
     * Long.MIN_VALUE marks "no generation seen yet", so the first valid tick after a reset records
     * the generation without counting as a structural change.
     */
    private static long lastAdsAnimationStructureGeneration = Long.MIN_VALUE;
    /**
     * Aim flag most recently sent in an AimStatePayload. syncThirdPersonAim compares against it to
     * decide whether a new packet is needed.
     */
    private static boolean lastSyncedThirdPersonAiming;
    /**
     * Identity sent with the last aiming packet. It is blank once a non-aiming state has been
     * sent, and a blank value here together with a blank current identity lets syncThirdPersonAim
     * return without sending.
     */
    private static String lastSyncedThirdPersonAimIdentity = "";
    /**
     * Wall-clock time of the last aim packet, which drives the 250 ms keep-alive resend while
     * aiming.
     */
    private static long lastSyncedThirdPersonAimMs;
    /**
     * Reset to false when the player is absent and through the ModBus registration callback, so
     * the manifest digest is sent again in the next session.
     */
    private static boolean contentManifestSent;
    /**
     * Identity of the gun for which a charge-start packet was sent. A blank value means no charge
     * is open, and stopChargeState uses it to send the matching charge-stop packet exactly for
     * that gun.
     */
    private static String activeChargeIdentity = "";
    /**
     * Tracks the pre-fire (first-shot delay) cycle of gated guns: whether it is waiting, which
     * identity it belongs to, and whether a START or WAIT decision applies.
     */
    private static final PreFireCycle PRE_FIRE = new PreFireCycle();
    /**
     * Owner id of the fire_pre task that was started for the pending first shot.
     * cancelPendingPreFire cancels that task instance, and the shoot loop stops when a different
     * owner takes over.
     */
    private static String preFireOwner = "";
    /**
     * Owner id of a reload task that does not allow aiming. While that task is still the active
     * owner, rawAiming is forced off. The field is cleared in clientTick as soon as another owner,
     * or none, is active.
     */
    private static String hipReloadOwner = "";

    static {
        // Hands the fire loop controller its per-step shoot callback and its pre-fire cancel hook.
        // The loop itself lives in ClientFireLoopController and calls back into GameBus.
        ClientFireLoopController.initialize(
            GameBus::handleClientShootLoop,
            GameBus::cancelPendingPreFire
        );
        // Gives the lifecycle handler the same FOV transition, reset gate and first-draw tracker
        // used here, so lifecycle events act on the shared instances.
        ClientLifecycleEventHandler.initialize(
            ClientFovEvents.transition(),
            RUNTIME_RESET_GATE,
            FIRST_DRAW_TRACKER
        );
    }

    /**
     * Result of clientIntentToFire for one fire-loop step.
     */
    private enum FireControl {
        /**
         * Skip this step but keep the loop running, so a later step can fire once the blocking
         * condition (sprint exit, draw, cycle) clears.
         */
        CANCEL_FIRE,
        /**
         * Stop the fire loop entirely.
         */
        EXIT_FIRE_STATE,
        /**
         * Proceed to the shot.
         */
        ALLOW_FIRE
    }

    /**
     * Mod-bus side registration entry point.
     */
    public static final class ModBus {
        private ModBus() {
        }

        /**
         * The last argument is a reset hook that clears contentManifestSent, so a fresh
         * registration causes the manifest digest to be resent on the next tick that has a player.
         */
        public static void register(IEventBus modBus) {
            ClientRegistration.register(
                modBus,
                GUN_RENDERER,
                ClientFovEvents.transition(),
                () -> contentManifestSent = false
            );
        }
    }

    /**
     * Reads ammo from the client prediction rather than the raw stack, so rounds fired but not yet
     * confirmed by the server already count as spent.
     */
    private static int clientAmmo(ItemStack gun) {
        return ClientAmmoPrediction.ammo(gun);
    }

    /**
     * Melee weapons report 1 round, so inspect and holster selection pick the non-empty variants
     * for them instead of "empty" states derived from a magazine they do not have.
     */
    private static int actionAmmo(ItemStack stack, GunDefinition definition) {
        return definition != null && definition.isMeleeWeapon() ? 1 : clientAmmo(stack);
    }

    /**
     * Game-bus subscribers plus the action helpers they call. All helpers run on the client thread
     * and read or write the static state of ClientEvents.
     */
    @EventBusSubscriber(modid = "gwo", value = Dist.CLIENT)
    public static final class GameBus {
        /**
         * True only for a non-empty ContentWeaponItem stack that carries a content id. Plain items
         * and weapon items without content data are rejected.
         */
        static boolean isGwoGun(ItemStack stack) {
            return stack != null && !stack.isEmpty() && stack.getItem() instanceof ContentWeaponItem && GunData.contentId(stack) != null;
        }

        /**
         * The order of steps matters: resets and cleanup come first, then queued inputs are
         * consumed, then aim is resolved, and attack handling comes last so it sees this tick's
         * aim and task state. Several steps read state that an earlier step updated in the same
         * tick.
         */
        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event) {
            // A missing player produces ItemStack.EMPTY and a blank identity, which the reset gate
            // can treat as a change of held weapon.
            Minecraft minecraft = Minecraft.getInstance();
            ItemStack observedGun = minecraft.player == null
                ? ItemStack.EMPTY
                : minecraft.player.getMainHandItem();
            // Only content weapons contribute an identity; any other held item reads as "".
            String observedIdentity = observedGun.getItem() instanceof ContentWeaponItem
                ? GunData.identityId(observedGun)
                : "";
            // The gate compares these three observations with the previous tick and returns null
            // when nothing requires a reset.
            ResetReason resetReason = RUNTIME_RESET_GATE.observe(
                minecraft.player != null,
                minecraft.player != null && minecraft.player.isDeadOrDying(),
                observedIdentity
            );
            // Every reset reason resets the runtime gun client; the checks below add cleanup
            // specific to particular reasons.
            if (resetReason != null) {
                RuntimeGunClient.INSTANCE.reset(resetReason);
                // On world join, world leave or death, every first-draw record is forgotten, so
                // the next draw of each gun may play its first-draw animation again.
                if (
                    resetReason == ResetReason.WORLD_JOIN
                        || resetReason == ResetReason.WORLD_LEAVE
                        || resetReason == ResetReason.PLAYER_DIED
                ) {
                    FIRST_DRAW_TRACKER.clear();
                }
                // Death also drops pending draw/holster work and any deferred hotbar switch, so
                // neither resumes after respawn.
                if (resetReason == ResetReason.PLAYER_DIED) {
                    GunDrawHolsterHandler.INSTANCE.clear();
                    DeferredHotbarHandoff.clear();
                }
            }
            // With no player (menu, disconnect), every per-session cache and the edge state are
            // wiped and the tick ends. Mouse sensitivity is restored after the camera system is
            // cleared, so an aim-time sensitivity does not persist outside the game.
            if (minecraft.player == null) {
                attackTicks = 0;
                attackWasDown = false;
                meleeUseWasDown = false;
                contentManifestSent = false;
                activeChargeIdentity = "";
                ClientFireLoopController.stop();
                wasAimingGun = false;
                wasTransientAdsAction = false;
                lastAdsAnimationStructureGeneration = Long.MIN_VALUE;
                clearThirdPersonAimSync();
                GunAnimationCommandDispatcher.clear();
                GunAnimationHandler.INSTANCE.clear();
                GunDrawHolsterHandler.INSTANCE.clear();
                FIRST_DRAW_TRACKER.clear();
                DeferredHotbarHandoff.clear();
                GunSprintingHandler.INSTANCE.clear(0);
                ClientNetworkActionQueue.clear();
                ClientAmmoPrediction.clear();
                ClientFireModePrediction.clear();
                ClientTacticalStancePrediction.clear();
                ModPayloads.clearClientResponseSequences();
                ClientThirdPersonShotHandler.clearRemoteStates();
                FirstPersonTracerSnapshotManager.clear();
                BulletDecalManager.clear();
                HitFeedbackPlayer.clear();
                DynamicCrosshairHud.clear();
                HitMarkerHud.clear();
                ThirdPersonPlayerArmPoseApplier.clear();
                GunWeaponStatus.INSTANCE.clear();
                HybridSightAnimator.clear();
                ClientFovEvents.clear();
                GunCameraSystem.clear();
                GunCameraSystem.restoreSensitivity();
                return;
            }
            // While dead, pending draw/holster and hotbar handoffs are cleared on every tick and
            // no input is processed.
            if (minecraft.player.isDeadOrDying()) {
                GunDrawHolsterHandler.INSTANCE.clear();
                DeferredHotbarHandoff.clear();
                return;
            }
            // Sent once per session; the flag is reset only by the player-absent branch and the
            // ModBus callback.
            if (!contentManifestSent) {
                PacketDistributor.sendToServer(new ModPayloads.ContentManifestPayload(ContentManifest.digest()));
                contentManifestSent = true;
            }
            // Tells the shell renderer whether the camera is first-person before any shot this
            // tick needs that information.
            FirstPersonShellRenderer.updateCameraView(minecraft.options.getCameraType().isFirstPerson());
            BulletDecalManager.tick();
            HitFeedbackPlayer.tick();
            // Sends network actions queued on earlier ticks, such as the deferred charge-stop
            // packet, before this tick creates new ones.
            ClientNetworkActionQueue.drain();
            // Re-applies predicted ammo to the held stack so that a server update overwriting the
            // stack does not undo rounds still in flight.
            ClientAmmoPrediction.reapply(minecraft.player.getMainHandItem());
            boolean screenOpen = minecraft.screen != null;
            ItemStack armorHandoffStack = minecraft.player.getMainHandItem();
            // Called on every tick before the controller tick below, which needs the listener to
            // be in place.
            ClientArmorPlateController.installWeaponLifecycleListener();
            boolean armorHandoffGun = isGwoGun(armorHandoffStack);
            // Draw ("raise") and holster ("drop") task state is passed in so the plate controller
            // can wait for an animation that is already running.
            boolean armorHolsterActive = RuntimeGunClient.INSTANCE.tasks().hasActiveTask("drop");
            boolean armorDrawActive = RuntimeGunClient.INSTANCE.tasks().hasActiveTask("raise");
            // Returns the weapon handoff the plating flow needs on this tick, or NONE.
            ClientArmorPlateController.WeaponHandoff armorHandoff = ClientArmorPlateController.tick(
                minecraft,
                ClientInputEventHandler.armorPlateDown(),
                minecraft.options.keyShift.isDown(),
                screenOpen,
                armorHandoffGun,
                armorHolsterActive,
                armorDrawActive
            );
            // The animation result is reported back so the plate controller learns whether the
            // holster or draw actually started. A non-gun stack counts as accepted.
            if (armorHandoff != ClientArmorPlateController.WeaponHandoff.NONE) {
                boolean accepted = triggerArmorPlateWeaponHandoff(
                    armorHandoff,
                    armorHandoffStack
                );
                ClientArmorPlateController.confirmWeaponHandoff(armorHandoff, accepted);
            }
            // While plating, reload, fire-mode, inspect, alt input, aiming and attack input are
            // all suppressed below; laser toggling is not.
            boolean plating = ClientArmorPlateController.active();
            // An open screen ends a charge immediately, without deferring, and clears edge state,
            // so closing the screen does not count as a fresh press or release.
            if (screenOpen) {
                stopChargeState(false);
                attackTicks = 0;
                attackWasDown = false;
                meleeUseWasDown = false;
                ClientFireLoopController.stop();
            }
            // Each queued refit press tries to open the refit screen, and the loop ends once a
            // screen is actually open.
            while (!screenOpen && ClientInputEventHandler.consumeRefit()) {
                GunRefitScreen.openForMainHand();
                screenOpen = minecraft.screen != null;
            }
            // Animation, per-round and command dispatch ticks run before input handling, so tasks
            // that finished this tick no longer block the actions requested below.
            GunAnimationHandler.INSTANCE.tick();
            PerRoundActionController.INSTANCE.tick();
            GunAnimationCommandDispatcher.tick();
            GlobalGunAnimationHandler.INSTANCE.clientTick(minecraft.player);
            GwoRenderWarmup.requestHotbar(minecraft.player);
            GwoRenderWarmup.requestCurrentGun(minecraft.player.getMainHandItem());
            // Cancels a handoff task that was bound to a different stack than the one now in the
            // main hand.
            WEAPON_HANDOFF.cancelBoundTaskIfGunChanged(minecraft.player.getMainHandItem());
            // Every queued reload press becomes a buffered request valid for 350 ms. Melee weapons
            // are skipped, and so are presses made while a "reload" task is already active. The
            // use key at execution time selects the tactical (aimed) reload.
            while (!screenOpen && !plating && ClientInputEventHandler.consumeReload()) {
                ItemStack gun = minecraft.player.getMainHandItem();
                GunDefinition reloadDefinition = WeaponContentRegistry.get(GunData.contentId(gun));
                if (
                    (reloadDefinition == null || !reloadDefinition.isMeleeWeapon())
                        && !RuntimeGunClient.INSTANCE.tasks().hasActiveTask("reload")
                ) {
                    // The attempt re-reads the main hand when it runs, because a buffered request
                    // may execute on a later tick.
                    requestBufferedAction("reload", gun, 350L, () -> {
                        return tryStartRealReload(
                            minecraft.player.getMainHandItem(),
                            minecraft.player,
                            minecraft.options.keyUse.isDown()
                        );
                    });
                }
            }
            // Fire-mode presses are buffered for 300 ms. For weapons with a transformation, the
            // same press starts the transformation (see trySwitchFireMode).
            while (!screenOpen && !plating && ClientInputEventHandler.consumeCycleMode()) {
                ItemStack gun = minecraft.player.getMainHandItem();
                GunDefinition modeDefinition = WeaponContentRegistry.get(GunData.contentId(gun));
                if (modeDefinition == null || !modeDefinition.isMeleeWeapon()) {
                    // Re-reads the main hand when it runs, for the same reason as reload.
                    requestBufferedAction("switch_fire_mode", gun, 300L, () -> trySwitchFireMode(
                        minecraft.player.getMainHandItem()
                    ));
                }
            }
            // Laser toggles apply locally at once and are then sent to the server. They are
            // ignored unless the held content weapon has a laser module installed.
            while (!screenOpen && ClientInputEventHandler.consumeToggleLaser()) {
                ItemStack laserGun = minecraft.player.getMainHandItem();
                GunDefinition laserDefinition = WeaponContentRegistry.get(GunData.contentId(laserGun));
                if (
                    laserGun.getItem() instanceof ContentWeaponItem
                        && LaserModuleRenderer.hasInstalledLaser(laserGun, laserDefinition)
                ) {
                    // The next enabled state is computed from the stack before it is written, so
                    // repeated presses within one tick alternate.
                    boolean enabled = LaserModuleRenderer.nextLaserEnabled(laserGun);
                    GunData.setLaserEnabled(laserGun, enabled);
                    PacketDistributor.sendToServer(
                        new ModPayloads.LaserTogglePayload(GunData.identityId(laserGun), enabled)
                    );
                }
            }
            // Advances draw/holster handoff and reports the gun now in hand. The draw/holster
            // animations it needs are started through triggerDrawHolsterAnimation.
            ClientWeaponHandoffHandler.HandoffState handoffState = WEAPON_HANDOFF.tick(
                minecraft.player,
                GameBus::triggerDrawHolsterAnimation
            );
            ItemStack gun = handoffState.gun();
            ResourceLocation heldGun = handoffState.contentId();
            GunDefinition definition = handoffState.definition();
            // Inspect presses are buffered for 300 ms. The attempt uses whatever gun is in hand at
            // execution time, and requestBufferedAction drops the request if that identity differs
            // from the gun captured here.
            while (!screenOpen && !plating && ClientInputEventHandler.consumeInspect()) {
                ItemStack requestedGun = gun;
                requestBufferedAction("inspect", requestedGun, 300L, () -> {
                    ItemStack current = minecraft.player.getMainHandItem();
                    return triggerInspect(current, WeaponContentRegistry.get(GunData.contentId(current)));
                });
            }
            // Once the non-aimable reload is no longer the active task owner, the aim block is
            // lifted.
            if (!hipReloadOwner.equals(RuntimeGunClient.INSTANCE.tasks().activeOwnerId())) {
                hipReloadOwner = "";
            }
            // Aim needs the use key, a content weapon that is not a melee weapon, no screen, no
            // plating, and no reload that blocks aiming.
            boolean rawAiming = hipReloadOwner.isBlank()
                && minecraft.options.keyUse.isDown()
                && gun.getItem() instanceof ContentWeaponItem
                && GunData.contentId(gun) != null
                && (definition == null || !definition.isMeleeWeapon())
                && !screenOpen
                && !plating;
            // The task handler gets the final say on aiming during active tasks.
            if (rawAiming) {
                rawAiming = RuntimeGunClient.INSTANCE.tasks()
                    .arbitrateExternalAction("aim", gun, false)
                    .allowed();
            }
            // Guns with a transformation cannot aim while a "switch_fire_mode" task is running.
            if (
                rawAiming && definition != null && definition.transformation() != null
                    && RuntimeGunClient.INSTANCE.tasks().hasActiveTask("switch_fire_mode")
            ) {
                rawAiming = false;
            }
            // Runs after rawAiming is known, because the tactical key toggles stance or hybrid
            // magnification only while aiming and requests melee otherwise.
            handleWeaponAltInput(minecraft, gun, definition, rawAiming, screenOpen, plating);
            // Whether the gun/definition combination may use the tactical (canted) stance at all.
            TacticalStanceEligibility.Result tacticalEligibility =
                TacticalStanceEligibility.evaluate(gun, definition);
            boolean tacticalStanceEnabled = ClientTacticalStancePrediction.enabled(gun);
            // Combines stance eligibility, the predicted stance toggle, raw aim input, an open
            // screen and animation blocks into separate optic and canted requests.
            CantedAimInput.Resolution aimInput = CantedAimInput.resolve(
                tacticalEligibility.allowed(),
                tacticalStanceEnabled,
                rawAiming,
                screenOpen,
                GunAnimationHandler.INSTANCE.blocksCantedAiming(),
                GunAnimationHandler.INSTANCE.blocksAiming()
            );
            boolean cantedRequested = aimInput.cantedRequested();
            GunDefinition.CantedAimSettings cantedSettings = definition == null ? null : definition.cantedAim();
            boolean opticAiming = aimInput.opticAiming();
            // Previous-tick values are read before GunWeaponStatus and RuntimeGunState are ticked,
            // so the handoff check compares last tick with this tick.
            boolean previousOpticAiming = GunWeaponStatus.INSTANCE.isOpticAiming();
            boolean previousCantedTarget = RuntimeGunState.cantedAimTarget();
            // Detects a switch between optic and canted aim that goes straight across without
            // passing through hip fire.
            boolean directCantedHandoff = AimTransitionLifecycle.directCantedHandoff(
                previousOpticAiming,
                previousCantedTarget,
                opticAiming,
                cantedRequested
            );
            // Dispatches aim-transition animations from the optic state only; canted aim has its
            // own blend below.
            tickAimTransition(gun, definition, opticAiming, directCantedHandoff);
            // Canted aim and optic aim are exclusive: optic aiming overrides a canted request.
            boolean cantedTarget = cantedRequested && !opticAiming;
            // Without canted settings the blend uses response 18 and damping 1.
            RuntimeGunState.tickCantedAim(
                cantedTarget,
                cantedSettings == null ? 18.0F : cantedSettings.response(),
                cantedSettings == null ? 1.0F : cantedSettings.damping()
            );
            // Either optic or canted aim counts as aiming for gameplay, sensitivity and
            // third-person pose.
            boolean gameplayAiming = opticAiming || cantedRequested;
            GunWeaponStatus.INSTANCE.tick(
                minecraft.player,
                gun,
                definition,
                opticAiming,
                gameplayAiming,
                directCantedHandoff
            );
            // Progress runs from 0 (hip) to 1 (fully aimed) and is updated by the status tick just
            // above.
            float aimProgress = GunWeaponStatus.INSTANCE.aimingProgress();
            // The aim action stays active while progress is above 0.001, so the exit animation
            // keeps running after the key is released until progress reaches 0.
            boolean aimLifecycleActive = aimProgress > 0.001F || gameplayAiming;
            // For example, aiming at progress 0.5 gives "enter", aiming at 0.9995 gives "loop",
            // and any non-aiming tick gives "exit".
            String aimPhase = gameplayAiming ? aimProgress >= 0.999F ? "loop" : "enter" : "exit";
            // Maps the phase to a state name; the definition's animation machine can override the
            // defaults.
            String aimState = resolveAimLifecycleState(
                definition,
                aimPhase,
                gameplayAiming,
                aimProgress
            );
            // Publishes aim as a continuous action so other systems can read its state, phase and
            // progress.
            RuntimeGunClient.INSTANCE.continuousActions().update(
                "aim",
                GunData.identityId(gun),
                aimState,
                aimPhase,
                aimProgress,
                aimLifecycleActive
            );
            // When a hybrid sight is active, its magnifier blend is reported as the
            // "weapon_alt_mode" continuous action.
            HybridSightState.ActiveSight activeHybrid = HybridSightState.active(gun, definition);
            if (activeHybrid != null) {
                HybridSightAnimator.Sample sample = HybridSightAnimator.sample(gun, activeHybrid);
                // Settled and magnified gives "loop"; settled and not magnified gives "exit";
                // moving towards magnified gives "enter"; moving away gives "exit".
                String altPhase = sample.settled() ? sample.targetMagnified() ? "loop" : "exit"
                    : sample.targetMagnified() ? "enter" : "exit";
                // Active while magnified or still blending, so a magnifier that is switching off
                // reports until it settles.
                boolean altActive = sample.targetMagnified() || !sample.settled();
                RuntimeGunClient.INSTANCE.continuousActions().update(
                    "weapon_alt_mode",
                    GunData.identityId(gun),
                    "hybrid_" + altPhase,
                    altPhase,
                    sample.magnifiedWeight(),
                    altActive
                );
            } else {
                // Without a hybrid sight the alt action is reported inactive on every tick, which
                // ends any previous hybrid state.
                RuntimeGunClient.INSTANCE.continuousActions().update(
                    "weapon_alt_mode",
                    GunData.identityId(gun),
                    "hybrid_out",
                    "exit",
                    0.0F,
                    false
                );
            }
            // The sprint handler needs to know whether any content gun is held and whether the
            // player is aiming, to decide on sprint poses.
            GunSprintingHandler.INSTANCE.tick(
                minecraft.player,
                heldGun != null,
                GunWeaponStatus.INSTANCE.isAiming()
            );
            // Applies the definition's aim sensitivity; a null definition is passed through as is.
            GunCameraSystem.updateAimSensitivity(definition);
            // Attack input counts only for a content weapon with no screen open and no plating in
            // progress.
            boolean attackDown = !screenOpen
                    && !plating
                    && minecraft.options.keyAttack.isDown()
                    && gun.getItem() instanceof ContentWeaponItem
                    && GunData.contentId(gun) != null;
            // Use-key melee is ignored while the crosshair is on an item frame, leaving the key
            // free to interact with the frame.
            boolean meleeUseDown = !screenOpen
                    && !plating
                    && definition != null
                    && definition.isMeleeWeapon()
                    && minecraft.options.keyUse.isDown()
                    && !(minecraft.hitResult instanceof EntityHitResult hit && hit.getEntity() instanceof ItemFrame);
            // For melee weapons, MeleeAttackInput turns the press and release edges of both keys
            // into an action id. Whether a "melee_heavy" combo exists decides if the use key can
            // produce a heavy attack.
            if (definition != null && definition.isMeleeWeapon()) {
                // Returns null when no action should be requested on this tick.
                String meleeAction = MeleeAttackInput.action(
                    attackDown,
                    attackWasDown,
                    meleeUseDown,
                    meleeUseWasDown,
                    definition.melee().combo("melee_heavy") != null
                );
                // The buffer window comes from the weapon's melee settings, so a press made during
                // another action can still execute when that action ends.
                if (meleeAction != null) {
                    // Window length in milliseconds, used as the buffered request's time to live.
                    long bufferMs = MeleeActionTiming.inputBufferWindowMs(definition.melee());
                    requestBufferedAction(meleeAction, gun, bufferMs, () -> {
                        ItemStack current = minecraft.player.getMainHandItem();
                        return triggerMelee(
                            current,
                            WeaponContentRegistry.get(GunData.contentId(current)),
                            minecraft.player,
                            meleeAction
                        );
                    });
                }
            }
            // Stored after the melee edge check so the check above compared against last tick's
            // value.
            meleeUseWasDown = meleeUseDown;
            // Attack held: fire according to the weapon and mode; the branches below handle
            // release.
            if (attackDown) {
                attackTicks++;
                // An active melee task stops the fire loop and restarts the hold count, so a shot
                // or charge does not begin mid-swing.
                if (RuntimeGunClient.INSTANCE.tasks().hasActiveFamily(ActionCatalog.Family.MELEE)) {
                    ClientFireLoopController.stop();
                    attackTicks = 0;
                } else if (definition != null && definition.isMeleeWeapon()) {
                    // Melee weapons never use the fire loop; their attacks come from the melee
                    // branch above.
                    ClientFireLoopController.stop();
                } else {
                    // Mode comes from the stack; each case decides when the shared fire loop
                    // starts.
                    switch (GunData.mode(gun)) {
                        // Semi starts the loop only on the press edge; the loop stops itself after
                        // the shot.
                        case SEMI -> {
                            if (!attackWasDown) {
                                ClientFireLoopController.start();
                            }
                        }
                        // Burst starts on the press edge; the controller latches the burst so that
                        // releasing early does not cut it short.
                        case BURST -> {
                            if (!attackWasDown) {
                                ClientFireLoopController.startBurst();
                            }
                        }
                        // Auto keeps the loop running while held. If the key was already down and
                        // predicted ammo is 0, the loop is not restarted, so holding an empty gun
                        // does not restart it on every tick.
                        case AUTO -> {
                            if (!(attackWasDown && clientAmmo(gun) <= 0)) {
                                ClientFireLoopController.start();
                            }
                        }
                        // Charge sends a charge-start packet on the press edge and then reports
                        // progress on every held tick; the shot fires on release.
                        case CHARGE -> {
                            // Recording the identity lets stopChargeState send the stop packet for
                            // this gun even if the held stack changes.
                            if (!attackWasDown) {
                                activeChargeIdentity = GunData.identityId(gun);
                                PacketDistributor.sendToServer(
                                    new ModPayloads.ChargeStatePayload(activeChargeIdentity, true)
                                );
                            }
                            // Progress = attackTicks / chargeMaxTicks, clamped to 0..1. For
                            // example, with a maximum of 20 ticks, 10 ticks gives 0.5
                            // ("charge_in") and 20 or more gives 1.0 ("charge_hold"). A maximum of
                            // 0 or less reports 0.
                            float chargeProgress = definition == null
                                || definition.chargeMaxTicks() <= 0
                                ? 0.0F
                                : Math.clamp(
                                    (float) attackTicks / definition.chargeMaxTicks(),
                                    0.0F,
                                    1.0F
                                );
                            // Full charge moves the phase from "enter" to "loop".
                            String chargePhase = chargeProgress >= 1.0F ? "loop" : "enter";
                            // Reports the charge as a continuous action so animations can follow
                            // its progress.
                            RuntimeGunClient.INSTANCE.continuousActions().update(
                                "charge",
                                GunData.identityId(gun),
                                chargeProgress >= 1.0F
                                    ? "charge_hold"
                                    : "charge_in",
                                chargePhase,
                                chargeProgress,
                                true
                            );
                        }
                    }
                }
            } else if (attackWasDown
                    && gun.getItem() instanceof ContentWeaponItem
                    && GunData.mode(gun) == FireMode.CHARGE) {
                // Release of a charge-mode gun: report the release, then fire if the hold reached
                // chargeMinTicks.
                RuntimeGunClient.INSTANCE.continuousActions().update(
                    "charge",
                    GunData.identityId(gun),
                    "charge_release",
                    "exit",
                    1.0F,
                    false
                );
                // For example, with chargeMinTicks 5, a 4-tick tap releases without a shot and 5
                // ticks fires; the hold length is passed as chargeTicks, which marks the shot as
                // charged.
                if (definition != null && attackTicks >= definition.chargeMinTicks()) {
                    triggerClientShot(gun, definition, attackTicks);
                }
                // The counter restarts before the next press.
                attackTicks = 0;
                ClientFireLoopController.stop();
                // Deferred: the charge-stop packet is queued for ClientNetworkActionQueue.drain on
                // a later tick, after the fire packet that triggerClientShot sent just above.
                stopChargeState(true);
            } else {
                // Key up with no charge release: if a charge is still open (for example after the
                // gun or mode changed while holding), report it as cancelled and stop it at once.
                if (!activeChargeIdentity.isBlank()) {
                    RuntimeGunClient.INSTANCE.continuousActions().update(
                        "charge",
                        activeChargeIdentity,
                        "charge_cancel",
                        "exit",
                        0.0F,
                        false
                    );
                    stopChargeState(false);
                }
                // Clears the hold count on every idle tick.
                attackTicks = 0;
                // A latched burst keeps running after release; otherwise the trigger release is
                // passed to the loop controller.
                if (!ClientFireLoopController.burstLatched()) {
                    ClientFireLoopController.releaseTrigger();
                }
            }
            // Stored last, so every branch above saw the previous tick's value.
            attackWasDown = attackDown;
            // Third-person raise uses gameplay aim and current progress.
            boolean thirdPersonAiming = ThirdPersonGunPoseStates.shouldRaiseForAiming(
                gameplayAiming,
                GunWeaponStatus.INSTANCE.aimingProgress()
            );
            ThirdPersonGunPoseStates.tickLocal(
                minecraft.player,
                gun,
                definition,
                thirdPersonAiming
            );
            // Only a held content gun can report aiming to the server; otherwise a non-aiming
            // state is synced.
            syncThirdPersonAim(gun, heldGun != null && thirdPersonAiming);
            // Advances shot poses for other players on the same tick.
            ClientThirdPersonShotHandler.tickRemotePlayers();
        }

        /**
         * Returns the aim state name for a phase. Defaults are "ads_up" while aiming below 0.999
         * progress, "aim_loop" once fully aimed, and "ads_down" when not aiming. A definition can
         * replace them through its animation machine's phaseState for the "aim" action, which
         * receives the default as its fallback.
         */
        static String resolveAimLifecycleState(
            GunDefinition definition,
            String aimPhase,
            boolean gameplayAiming,
            float aimProgress
        ) {
            String fallback = gameplayAiming
                ? aimProgress >= 0.999F ? "aim_loop" : "ads_up"
                : "ads_down";
            return definition == null
                ? fallback
                : definition.animationMachine().phaseState("aim", aimPhase, fallback);
        }

        /**
         * Queues an action in the runtime input buffer under the gun's identity for ttlMs. When
         * the buffer runs the closure, the request is dropped if the player is gone, a screen is
         * open or a different gun is held. Otherwise the attempt runs: success gives EXECUTED, and
         * failure gives BLOCKED while any task is running (so it is retried until the TTL expires)
         * or DROP when nothing is in the way.
         */
        private static void requestBufferedAction(
            String actionId,
            ItemStack gun,
            long ttlMs,
            BooleanSupplier attempt
        ) {
            // The identity is captured at press time, so a request cannot execute against a gun
            // swapped in later.
            String identity = GunData.identityId(gun);
            // The buffer owns timing and retries; this method only decides the outcome of each
            // attempt.
            RuntimeGunClient.INSTANCE.inputs().request(
                actionId,
                identity,
                ttlMs,
                () -> {
                    // Runs at execution time, which may be several ticks after the press.
                    Minecraft minecraft = Minecraft.getInstance();
                    // No player, an open screen or a swapped gun makes the request meaningless, so
                    // it is dropped instead of retried.
                    if (
                        minecraft.player == null
                            || minecraft.screen != null
                            || !identity.equals(GunData.identityId(minecraft.player.getMainHandItem()))
                    ) {
                        return RuntimeInputBuffer.Outcome.DROP;
                    }
                    // A true attempt means the action started now.
                    if (attempt.getAsBoolean()) {
                        return RuntimeInputBuffer.Outcome.EXECUTED;
                    }
                    // A failure caused by a running task may succeed once that task ends; with no
                    // task, retrying cannot help.
                    return RuntimeGunClient.INSTANCE.tasks().hasTask()
                        ? RuntimeInputBuffer.Outcome.BLOCKED
                        : RuntimeInputBuffer.Outcome.DROP;
                }
            );
        }

        /**
         * Starts a fire-mode switch task or, for weapons with a transformation, a transformation.
         * The next mode is predicted locally at once and the CycleModePayload is sent under the
         * same request id. Returns false when nothing started, which lets the buffered request
         * retry or drop.
         */
        private static boolean trySwitchFireMode(ItemStack gun) {
            GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
            // Requires a content weapon with a definition and either more than one fire mode or a
            // transformation.
            if (!(gun.getItem() instanceof ContentWeaponItem)
                || definition == null
                || definition.fireModes().size() <= 1 && definition.transformation() == null) {
                return false;
            }
            // A transformation takes over the fire-mode key entirely.
            if (definition.transformation() != null) {
                return tryTransformWeapon(gun, definition);
            }
            // The target is computed from the predicted mode, so quick repeated presses step
            // through the list instead of repeating the same target.
            FireMode targetMode = nextFireMode(gun, definition);
            // The aimed-shot rule decides whether the aimed variant of the switch animation is
            // used.
            boolean aiming = GunAnimationStateMachine.resolveShotAiming(
                GunWeaponStatus.INSTANCE.isAiming(),
                GunWeaponStatus.INSTANCE.aimingProgress()
            );
            // Built-in state names for the target mode, used when the selector has no override.
            String fallback = switchFireModeState(targetMode, aiming);
            // The target mode is exposed to the selector as the lowercase value
            // "target_fire_mode", so definitions can pick states per mode.
            AnimationStateSelector.Selection selection = AnimationStateSelector.resolve(
                "switch_fire_mode",
                fallback,
                gun,
                definition,
                AnimationStateSelector.Context.capture(gun, definition, aiming)
                    .withValue("target_fire_mode", targetMode.name().toLowerCase(Locale.ROOT))
            );
            String state = selection.state();
            // 0.25 s is the duration used when the chosen state has no timing of its own.
            RuntimeGunTaskHandler.Task switchTask = ClientActionTiming.plannedTask(
                "switch_fire_mode",
                state,
                definition,
                AnimationStateSelector.Context.capture(gun, definition, aiming)
                    .withValue("target_fire_mode", targetMode.name().toLowerCase(Locale.ROOT)),
                0,
                false,
                false,
                selection.transitionSeconds(),
                gun,
                0.25F
            );
            // The loop controller is bound to this gun before the switch starts.
            String identityId = GunData.identityId(gun);
            ClientFireLoopController.bindIdentity(identityId);
            // A new request id is drawn on every attempt, even one that fails to start.
            long requestId = ClientGunActionSequences.next(identityId);
            // Prediction and the packet happen only if the task started now, so a blocked switch
            // leaves the mode unchanged.
            if (!RuntimeGunClient.INSTANCE.tasks().start(switchTask, requestId).startedNow()) {
                return false;
            }
            // The predicted mode is keyed by request id so the server's reply for this id can
            // confirm or replace it.
            ClientFireModePrediction.predict(gun, targetMode, requestId);
            PacketDistributor.sendToServer(
                new ModPayloads.CycleModePayload(identityId, requestId)
            );
            return true;
        }

        /**
         * Starts a weapon transformation. It is refused while any task is running, while the gun's
         * transformation is locked, or when the definition has no target form. On success the fire
         * loop and model recoil stop, and the same CycleModePayload used for mode switches is
         * sent.
         */
        private static boolean tryTransformWeapon(ItemStack gun, GunDefinition definition) {
            // Any task at all blocks a transformation, not only tasks that block shooting.
            if (RuntimeGunClient.INSTANCE.tasks().hasTask()
                || GunTransformation.locked(gun)
                || GunTransformation.target(GunData.contentId(gun), definition, WeaponContentRegistry::get) == null) {
                return false;
            }
            // Leaves sprint so the transformation animation is not layered over a sprint pose.
            GunSprintingHandler.INSTANCE.exitSprinting(20);
            GunDefinition.TransformationSettings form = definition.transformation();
            // The task takes its duration and state from the transformation settings.
            RuntimeGunTaskHandler.Task task = RuntimeGunTasks.transformWeapon(
                form.durationMs(),
                form.state(),
                gun
            );
            String identity = GunData.identityId(gun);
            long requestId = ClientGunActionSequences.next(identity);
            // Nothing is stopped or sent unless the task started now.
            if (!RuntimeGunClient.INSTANCE.tasks().start(task, requestId).startedNow()) {
                return false;
            }
            // Firing and model recoil are stopped only after the task is accepted.
            ClientFireLoopController.stop();
            GunCameraSystem.cancelModelRecoilForAction();
            PacketDistributor.sendToServer(
                new ModPayloads.CycleModePayload(identity, requestId)
            );
            return true;
        }

        /**
         * Standard (non-fast) reload; tactical means the use key was held when the buffered action
         * ran.
         */
        private static boolean tryStartRealReload(ItemStack gun, LocalPlayer player, boolean tactical) {
            return tryStartRealReload(gun, player, tactical, false);
        }

        /**
         * Starts a reload and returns whether a task was accepted. Per-round reloads are handed to
         * PerRoundActionController. Magazine reloads build an ammo plan, choose an animation state
         * (falling back from an aimed variant to the hip one), compute duration and commit delay,
         * and start a reload task whose callback sends ReloadPayload. The fast variant exists only
         * when the animation machine defines "fast_reload".
         */
        private static boolean tryStartRealReload(
                ItemStack gun,
                LocalPlayer player,
                boolean tactical,
                boolean fast
        ) {
            // Any active reload-family task, whether standard, fast or per-round, blocks a new
            // reload.
            if (RuntimeGunClient.INSTANCE.tasks().hasActiveFamily(ActionCatalog.Family.RELOAD)) {
                return false;
            }
            // The definition may be null; the magazine path below tolerates that.
            GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
            String actionId = fast ? "fast_reload" : "reload";
            // A fast reload without an authored "fast_reload" action is refused rather than
            // downgraded.
            if (fast && (definition == null || definition.animationMachine().action(actionId) == null)) {
                return false;
            }
            // Per-round reload: rounds are loaded one at a time up to a target count.
            if (definition != null && definition.perRoundReload() != null && definition.perRoundReload().enabled()) {
                int ammo = GunData.ammo(gun);
                int capacity = GunData.capacity(gun);
                ResourceLocation ammoId = GunAmmoResolver.reloadAmmo(gun, definition);
                if (GunAmmoResolver.ammoChangePending(gun, definition)) {
                    return false;
                }
                // With infinite reserve the reserve is exactly what fills the gun; otherwise it is
                // the matching ammo the player carries.
                int reserve = GunPlayerModePolicy.hasInfiniteReserve(player)
                    ? capacity - ammo
                    : GunPlayerModePolicy.matchingAmmoCount(player, ammoId);
                // For example, 2 of 6 loaded with 10 in reserve gives min(6, 12) = 6; with 3 in
                // reserve it gives min(6, 5) = 5.
                int targetAmmo = Math.min(capacity, ammo + Math.max(0, reserve));
                // Nothing to load (no ammo type, or no gain) means no reload.
                if (ammoId == null || targetAmmo <= ammo) {
                    return false;
                }
                // Sprint is exited before the per-round controller starts.
                GunSprintingHandler.INSTANCE.exitSprinting(20);
                // The controller owns the whole per-round sequence; firing and recoil stop only if
                // it accepted.
                boolean accepted = PerRoundActionController.INSTANCE.startReload(
                    gun,
                    definition,
                    targetAmmo
                );
                if (accepted) {
                    ClientFireLoopController.stop();
                    GunCameraSystem.cancelModelRecoilForAction();
                }
                return accepted;
            }
            // Magazine reload: the module plan is checked against reserve ammo (see reloadPlan).
            IAmmoSource.ReloadPlan reloadPlan = reloadPlan(gun, player, tactical);
            if (!reloadPlan.allowed()) {
                return false;
            }
            String reloadState = reloadPlan.stateName();
            // Fast reload names come from the aim flag and emptiness. For example, a tactical fast
            // reload with 0 rounds left gives "aim_reload_empty_fast", and a hip fast reload with
            // rounds left gives "reload_fast".
            if (fast) {
                boolean empty = reloadPlan.ammoLeft() <= 0;
                // The "aim_" prefix is tied to the tactical flag, not to the aim progress checked
                // below.
                reloadState = (tactical ? "aim_" : "") + (empty ? "reload_empty_fast" : "reload_fast");
            }
            // Aim progress, not just the flag, decides whether the shot-aiming rule treats the
            // player as aimed.
            boolean reloadAiming = GunAnimationStateMachine.resolveShotAiming(
                GunWeaponStatus.INSTANCE.isAiming(),
                GunWeaponStatus.INSTANCE.aimingProgress()
            );
            // The selector may override the state using ammo left and aim context.
            AnimationStateSelector.Selection reloadSelection = AnimationStateSelector.resolve(
                "reload",
                reloadState,
                gun,
                definition,
                AnimationStateSelector.Context.capture(gun, definition, reloadAiming)
                    .withAmmo(reloadPlan.ammoLeft())
            );
            // Returns null when no visual exists for the state, which triggers the hip fallback
            // below.
            String animationState = ClientActionTiming.reloadVisualState(
                reloadSelection.state(),
                reloadState,
                definition
            );
            // An aimed reload with no visual falls back to the hip state. The reload then runs
            // unaimed, and hipReloadOwner is set after acceptance so aiming stays blocked.
            boolean exitAimForReload = animationState == null && CodAnimationNames.isAds(reloadState);
            if (exitAimForReload) {
                reloadState = CodAnimationNames.hip(reloadState);
                reloadAiming = false;
                reloadSelection = AnimationStateSelector.resolve(
                    "reload",
                    reloadState,
                    gun,
                    definition,
                    AnimationStateSelector.Context.capture(gun, definition, false)
                        .withAmmo(reloadPlan.ammoLeft())
                );
                animationState = ClientActionTiming.reloadVisualState(reloadSelection.state(), definition);
            }
            if (animationState == null) {
                return false;
            }
            // When the chosen animation differs from the plan's state, the plan is rebuilt with
            // the same expected ammo, ammo left and capacity, so the task carries the state that
            // actually plays.
            if (!animationState.equals(reloadPlan.stateName())) {
                reloadPlan = IAmmoSource.ReloadPlan.allowed(
                    animationState,
                    reloadPlan.expectedAmmo(),
                    reloadPlan.ammoLeft(),
                    reloadPlan.capacity()
                );
            }
            // One request id ties the task, the ammo plan and the server payload together.
            String reloadIdentity = GunData.identityId(gun);
            long reloadRequestId = ClientGunActionSequences.next(reloadIdentity);
            AnimationStateSelector.Context reloadContext =
                AnimationStateSelector.Context.capture(gun, definition, reloadAiming)
                    .withAmmo(reloadPlan.ammoLeft());
            // Builds the animation-machine plan; any state without timing falls back to 1.6 s.
            AnimationMachinePlanner.Plan reloadMachinePlan = AnimationMachinePlanner.plan(
                actionId,
                animationState,
                definition,
                reloadContext,
                state -> ClientActionTiming.animationMillis(state, definition, 1.6F)
            );
            // The longer of the main state's length and the planned sequence is used, so the task
            // does not end before the plan.
            long durationMs = Math.max(
                ClientActionTiming.animationMillis(animationState, definition, 1.6F),
                reloadMachinePlan.durationMs()
            );
            // Time into the reload at which the ReloadPayload is committed.
            long sendDelayMs;
            try {
                // Invalid timing throws IllegalArgumentException, which is caught below; the
                // reload is then refused before any task or packet exists.
                sendDelayMs = ClientActionTiming.reloadCommitDelayMs(
                    animationState,
                    fast ? actionId : reloadState,
                    definition,
                    durationMs
                );
            } catch (IllegalArgumentException invalidTiming) {
                // Refused with nothing started.
                return false;
            }
            GunSprintingHandler.INSTANCE.exitSprinting(20);
            // Time left after the commit, sent to the server; for example, a 2400 ms reload
            // committing at 1800 ms sends 600. It is clamped at 0 when the delay exceeds the
            // duration.
            long actionRemainingMs = Math.max(0L, durationMs - sendDelayMs);
            // The payload runnable and sendDelayMs are handed to the task rather than run here,
            // together with mask delay, phases, phase rules and reload bones from
            // ClientActionTiming and the definition.
            boolean accepted = RuntimeGunClient.INSTANCE.tasks().start(
                RuntimeGunTasks.reload(
                    durationMs,
                    sendDelayMs,
                    ClientActionTiming.reloadMaskDelayMs(animationState, reloadState, definition),
                    ClientActionTiming.reloadPhases(animationState, reloadState, definition),
                    ClientActionTiming.reloadPhaseRules(animationState, reloadState, definition),
                    definition == null ? null : definition.reloadBones(),
                    reloadPlan,
                    reloadIdentity,
                    () -> PacketDistributor.sendToServer(
                        new ModPayloads.ReloadPayload(
                            actionId,
                            reloadIdentity,
                            reloadRequestId,
                            actionRemainingMs
                        )
                    ),
                    gun,
                    reloadMachinePlan,
                    reloadSelection.transitionSeconds()
                ),
                reloadRequestId
            ).startedNow();
            if (accepted) {
                ClientFireLoopController.stop();
                // The aim block is set only when the reload cannot be aimed, either because it
                // fell back to hip or because the state does not support aiming; otherwise it
                // stays blank.
                hipReloadOwner = !exitAimForReload
                    && ClientActionTiming.reloadSupportsAiming(animationState, definition)
                        ? ""
                        : RuntimeGunClient.INSTANCE.tasks().activeOwnerId();
                GunCameraSystem.cancelModelRecoilForAction();
            }
            return accepted;
        }

        /**
         * Tells the server whether the local player aims a gun, for third-person poses. A packet
         * is sent when the flag or the identity differs from the last one sent, and an aiming
         * state is resent every 250 ms as a keep-alive. Without a gun, the last aimed identity is
         * reused so the server receives the stop for that gun.
         */
        private static void syncThirdPersonAim(ItemStack gun, boolean aiming) {
            String identity = "";
            if (
                gun != null
                    && gun.getItem() instanceof ContentWeaponItem
                    && GunData.contentId(gun) != null
            ) {
                identity = GunData.identityId(gun);
            }
            // No gun now and no remembered aiming identity: there is nothing to report.
            if (identity.isBlank() && lastSyncedThirdPersonAimIdentity.isBlank()) {
                return;
            }
            // When the gun is gone, the stop is reported for the identity that was last aiming.
            String payloadIdentity = identity.isBlank() ? lastSyncedThirdPersonAimIdentity : identity;
            // Without a gun, aiming is always reported false.
            boolean payloadAiming = aiming && !identity.isBlank();
            long now = System.currentTimeMillis();
            // While aiming, a packet goes out at least every 250 ms even if nothing changed.
            boolean keepAlive = payloadAiming && now - lastSyncedThirdPersonAimMs >= 250L;
            // Any difference in flag or identity counts as a change.
            boolean changed = payloadAiming != lastSyncedThirdPersonAiming
                || !payloadIdentity.equals(lastSyncedThirdPersonAimIdentity);
            // Unchanged and not due for keep-alive: nothing is sent.
            if (!changed && !keepAlive) {
                return;
            }
            PacketDistributor.sendToServer(new ModPayloads.AimStatePayload(payloadIdentity, payloadAiming));
            lastSyncedThirdPersonAiming = payloadAiming;
            // The identity is remembered only while aiming, so after a stop has been sent the
            // no-gun case returns early at the top.
            lastSyncedThirdPersonAimIdentity = payloadAiming ? payloadIdentity : "";
            lastSyncedThirdPersonAimMs = now;
        }

        /**
         * Resets the sync memory; the next aiming state is therefore treated as a change.
         */
        private static void clearThirdPersonAimSync() {
            lastSyncedThirdPersonAiming = false;
            lastSyncedThirdPersonAimIdentity = "";
            lastSyncedThirdPersonAimMs = 0L;
        }

        /**
         * Per-step callback of the fire loop. The return value is the delay in steps before the
         * next call: 0 after a stop or a skipped step, 1 while the pre-fire delay runs, and the
         * fire mode's delay after a shot. Gated guns first start a fire_pre task, wait the
         * first-shot delay, and then fire.
         */
        private static int handleClientShootLoop() {
            Minecraft minecraft = Minecraft.getInstance();
            // Without a player, or with a screen open, the loop stops.
            if (
                minecraft.player == null
                    || minecraft.screen != null
            ) {
                ClientFireLoopController.stop();
                return 0;
            }
            ItemStack gun = minecraft.player.getMainHandItem();
            // The held item must be a content weapon with a content id, and it must have a
            // definition.
            if (!(gun.getItem() instanceof ContentWeaponItem)
                    || GunData.contentId(gun) == null) {
                ClientFireLoopController.stop();
                return 0;
            }
            GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
            if (definition == null) {
                ClientFireLoopController.stop();
                return 0;
            }
            // Gated guns have a pre-fire stage and are sensitive to trigger release; see
            // gatedFire.
            boolean gated = gatedFire(definition);
            // Binds the loop to the current identity so it can tell when the gun changes.
            ClientFireLoopController.bindIdentity(GunData.identityId(gun));
            // A dead player cannot continue a gated sequence.
            if (gated && !minecraft.player.isAlive()) {
                ClientFireLoopController.stop();
                return 0;
            }
            // Trigger released on a gated gun: stop, unless a first shot is pending, in which case
            // the release is recorded and that shot still fires.
            if (gated && !minecraft.options.keyAttack.isDown()) {
                if (!ClientFireLoopController.firstShotPending()) {
                    ClientFireLoopController.stop();
                    return 0;
                }
                ClientFireLoopController.releaseTrigger();
            }
            // A pre-fire that is waiting for a different gun stops the loop, so the delay cannot
            // complete for a swapped weapon.
            if (PRE_FIRE.waiting() && !PRE_FIRE.sameIdentity(GunData.identityId(gun))) {
                ClientFireLoopController.stop();
                return 0;
            }
            // Charge shots are fired by clientTick on release, so the loop does nothing for charge
            // mode.
            FireMode mode = GunData.mode(gun);
            if (mode == FireMode.CHARGE) {
                return 0;
            }
            // Supplies the per-mode fire delay and the stop rule.
            IGwoFireMode fireMode = GwoFireModes.get(mode);
            // Decides whether this step may shoot; see FireControl for the three outcomes.
            FireControl fireControl = clientIntentToFire(gun, definition);
            if (fireControl != FireControl.ALLOW_FIRE) {
                if (fireControl == FireControl.EXIT_FIRE_STATE) {
                    ClientFireLoopController.stop();
                }
                return 0;
            }
            // Read before the shot so the delay returned belongs to this mode.
            int delay = fireMode.fireDelaySteps(definition);
            // Pre-fire applies only with predicted rounds left; an empty gated gun goes straight
            // to the dry-fire path.
            if (gated && clientAmmo(gun) > 0) {
                // Either the configured first-shot delay or the fire_pre animation length.
                long preMs = firstShotDelayMillis(definition);
                PreFireCycle.Decision decision = PRE_FIRE.poll(
                    GunData.identityId(gun),
                    System.currentTimeMillis(),
                    preMs
                );
                // START: begin the fire_pre task for preMs, tell the server, latch the first shot
                // and poll again in 1 step.
                if (decision == PreFireCycle.Decision.START) {
                    // A one-step plan that plays "fire_pre" in its enter phase from 0 to preMs.
                    AnimationMachinePlanner.Plan plan = new AnimationMachinePlanner.Plan(
                        preMs,
                        List.of(new AnimationMachinePlanner.Step(
                            "fire_pre",
                            "enter",
                            RuntimeActionPhase.ENTER,
                            0L,
                            preMs
                        )),
                        List.of()
                    );
                    RuntimeGunTaskHandler tasks = RuntimeGunClient.INSTANCE.tasks();
                    // If the task handler refuses the pre-fire task, the loop stops and no prepare
                    // packet is sent.
                    if (!tasks.start(RuntimeGunTasks.plannedAction(
                        "fire", 0, false, true, preMs, plan, 0.0F, gun,
                        GunData.identityId(gun), List.of()
                    )).startedNow()) {
                        ClientFireLoopController.stop();
                        return 0;
                    }
                    // The owner id is remembered so a different owner can be detected and this
                    // task can be cancelled later.
                    preFireOwner = tasks.activeOwnerId();
                    // Lets the server know a first shot is being prepared for this identity.
                    PacketDistributor.sendToServer(new ModPayloads.FirePreparePayload(GunData.identityId(gun)));
                    // The latched first shot survives a trigger release (see the check above).
                    ClientFireLoopController.latchFirstShot();
                    return 1;
                }
                // Every other decision first checks that the pre-fire task still owns the task
                // handler.
                String owner = RuntimeGunClient.INSTANCE.tasks().activeOwnerId();
                // While waiting, another active owner stops the loop. So does an empty task
                // handler when the decision is still WAIT, because the pre-fire task has then
                // ended before its delay elapsed.
                if (
                    PRE_FIRE.waiting()
                        && !owner.equals(preFireOwner)
                        && (!owner.isBlank() || decision == PreFireCycle.Decision.WAIT)
                ) {
                    ClientFireLoopController.stop();
                    return 0;
                }
                // WAIT: the delay has not elapsed yet, so the loop polls again next step.
                if (decision == PreFireCycle.Decision.WAIT) {
                    return 1;
                }
                // The delay has elapsed: the pre-fire ownership is dropped and the shot proceeds.
                preFireOwner = "";
            }
            // Fires immediately; a false result (empty gun or task refused) stops the loop.
            boolean fired = triggerClientShot(gun, definition, 0);
            if (!fired) {
                ClientFireLoopController.stop();
                return 0;
            }
            // Counts shots so the fire mode can stop after a set number.
            GunWeaponStatus.INSTANCE.incrementFireCount();
            // Commits the pre-fire cycle. With preFireMode "per_trigger", the cycle is marked as
            // once per trigger pull.
            if (gated) {
                boolean once = "per_trigger".equals(
                    definition.animationMachine().action("fire").preFireMode()
                );
                PRE_FIRE.committed(once);
                ClientFireLoopController.completeFirstShot();
            }
            // Stops after the shot when a gated trigger was released or the fire mode says this
            // shot was the last, for example the end of a burst.
            if (
                (gated && !minecraft.options.keyAttack.isDown())
                    || fireMode.shouldStopAfterClientShot(definition, GunWeaponStatus.INSTANCE.fireCount())
            ) {
                ClientFireLoopController.stop();
            }
            // The mode's delay becomes the gap before the next loop step.
            return delay;
        }

        /**
         * A gun is gated when its animation machine defines a "fire" action whose preFireMode is
         * anything but "presentation". A null definition or no fire action means ungated.
         */
        private static boolean gatedFire(GunDefinition definition) {
            GunDefinition.AnimationMachineAction action = definition == null
                ? null
                : definition.animationMachine().action("fire");
            // "presentation" is compared by equality, so a null preFireMode also counts as gated.
            return action != null && !"presentation".equals(action.preFireMode());
        }

        /**
         * A configured delay of 0 or more is used as is; a negative value falls back to the length
         * of the "fire_pre" animation, with 0.03 s as the default. Only called for gated guns, so
         * the fire action exists.
         */
        private static long firstShotDelayMillis(GunDefinition definition) {
            int configured = definition.animationMachine().action("fire").firstShotDelayMs();
            // For example, a configured 120 gives 120 ms, while -1 gives the fire_pre clip length.
            return configured >= 0
                ? configured
                : ClientActionTiming.animationMillis("fire_pre", definition, 0.03F);
        }

        /**
         * Cancels only the pre-fire task instance remembered by owner id, leaving other tasks
         * running, and then resets the cycle. Safe to call when nothing is pending.
         */
        private static void cancelPendingPreFire() {
            if (!preFireOwner.isBlank()) {
                RuntimeGunClient.INSTANCE.tasks().cancelInstance(preFireOwner);
            }
            preFireOwner = "";
            PRE_FIRE.reset();
        }

        /**
         * Checks in order whether a fire-loop step may shoot. Melee or a missing definition ends
         * fire state. A per-round reload stop, an active or required cycle, sprint still above
         * 0.08 progress, or an equip below 0.999 skips the step. Tasks that block shooting buffer
         * a fire request for 180 ms and end fire state.
         */
        private static FireControl clientIntentToFire(ItemStack gun, GunDefinition definition) {
            if (RuntimeGunClient.INSTANCE.tasks().hasActiveFamily(ActionCatalog.Family.MELEE)) {
                return FireControl.EXIT_FIRE_STATE;
            }
            // Pressing fire during a per-round reload can ask the controller to stop the reload;
            // the shot itself waits.
            if (definition != null && PerRoundActionController.INSTANCE.requestReloadStopForFire()) {
                return FireControl.CANCEL_FIRE;
            }
            // A pending or running rechamber cycle blocks the shot but keeps the loop alive.
            if (
                definition != null
                    && (PerRoundActionController.INSTANCE.cycleActive() || GunData.cycleRequired(gun))
            ) {
                return FireControl.CANCEL_FIRE;
            }
            if (definition == null) {
                return FireControl.EXIT_FIRE_STATE;
            }
            // A blocking task ends the loop; the press is kept as a 180 ms buffered "fire" request
            // instead.
            if (RuntimeGunClient.INSTANCE.tasks().blockShoot()) {
                String identity = GunData.identityId(gun);
                // The buffered request fires or restarts the loop once the block clears within its
                // lifetime.
                RuntimeGunClient.INSTANCE.inputs().request(
                    "fire",
                    identity,
                    180L,
                    () -> {
                        Minecraft minecraft = Minecraft.getInstance();
                        if (
                            minecraft.player == null
                                || minecraft.screen != null
                        ) {
                            return RuntimeInputBuffer.Outcome.DROP;
                        }
                        ItemStack current = minecraft.player.getMainHandItem();
                        GunDefinition currentDefinition = WeaponContentRegistry.get(GunData.contentId(current));
                        if (!identity.equals(GunData.identityId(current)) || currentDefinition == null) {
                            return RuntimeInputBuffer.Outcome.DROP;
                        }
                        // Still blocked: keep retrying until the request expires.
                        if (RuntimeGunClient.INSTANCE.tasks().blockShoot()) {
                            return RuntimeInputBuffer.Outcome.BLOCKED;
                        }
                        // Gated guns restart the loop, so the pre-fire stage runs again, and only
                        // while the trigger is still held.
                        if (gatedFire(currentDefinition)) {
                            if (!minecraft.options.keyAttack.isDown()) {
                                return RuntimeInputBuffer.Outcome.DROP;
                            }
                            // The loop takes over from here and performs the shot.
                            ClientFireLoopController.start();
                            return RuntimeInputBuffer.Outcome.EXECUTED;
                        }
                        // Ungated guns fire directly; a refused shot drops the request.
                        return triggerClientShot(current, currentDefinition, 0)
                            ? RuntimeInputBuffer.Outcome.EXECUTED
                            : RuntimeInputBuffer.Outcome.DROP;
                    }
                );
                // Returned after the request is queued, so the current loop stops while the buffer
                // holds the press.
                return FireControl.EXIT_FIRE_STATE;
            }
            // The fire press starts leaving sprint before the progress check, so later steps can
            // fire once the sprint pose has blended out.
            GunSprintingHandler.INSTANCE.onFireInput();
            // Above 0.08 sprint progress the shot waits for the blend.
            if (GunSprintingHandler.INSTANCE.progress(1.0F) > 0.08F) {
                return FireControl.CANCEL_FIRE;
            }
            // Shots wait until the draw animation is essentially complete.
            if (GunDrawHolsterHandler.INSTANCE.equipProgress(1.0F) < 0.999F) {
                return FireControl.CANCEL_FIRE;
            }
            return FireControl.ALLOW_FIRE;
        }

        /**
         * Picks the fire sound. Module sounds on the "muzzle" slot are tried from the most
         * specific key to "fire_sound", and the definition's own fire sound is used if none is
         * configured. For example, the last round while aiming tries "fire_last_ads_sound", then
         * "fire_last_sound", then "fire_sound". A non-last automatic shot while aiming tries
         * "fire_auto_ads_sound", "fire_auto_sound", "fire_ads_sound", then "fire_sound".
         */
        private static ResourceLocation fireSound(
            ItemStack gun,
            GunDefinition definition,
            boolean lastRound,
            boolean aiming
        ) {
            ResourceLocation moduleSound = null;
            FireMode mode = GunData.mode(gun);
            // Burst counts as automatic for sound selection.
            boolean automatic = mode == FireMode.AUTO || mode == FireMode.BURST;
            // Last-round keys take precedence over the automatic and aimed keys.
            if (lastRound && aiming) {
                moduleSound = moduleSound(
                    gun,
                    definition,
                    "fire_last_ads_sound",
                    "muzzle"
                );
            }
            if (moduleSound == null && lastRound) {
                moduleSound = moduleSound(
                    gun,
                    definition,
                    "fire_last_sound",
                    "muzzle"
                );
            }
            if (moduleSound == null && !lastRound && automatic && aiming) {
                moduleSound = moduleSound(
                    gun,
                    definition,
                    "fire_auto_ads_sound",
                    "muzzle"
                );
            }
            if (moduleSound == null && !lastRound && automatic) {
                moduleSound = moduleSound(
                    gun,
                    definition,
                    "fire_auto_sound",
                    "muzzle"
                );
            }
            if (moduleSound == null && !lastRound && aiming) {
                moduleSound = moduleSound(
                    gun,
                    definition,
                    "fire_ads_sound",
                    "muzzle"
                );
            }
            // The generic module key is the final module fallback for every case.
            if (moduleSound == null) {
                moduleSound = moduleSound(
                    gun,
                    definition,
                    "fire_sound",
                    "muzzle"
                );
            }
            if (moduleSound != null) {
                return moduleSound;
            }
            // The definition's sound events pick by the same three flags.
            return definition.soundEvents().fire(lastRound, aiming, automatic);
        }

        /**
         * Runs at highest priority so the off-hand render is cancelled before other listeners draw
         * it.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void hideStowedGunInFirstPersonOffhand(RenderHandEvent event) {
            // Only the off-hand render is affected.
            if (event.getHand() != InteractionHand.OFF_HAND) {
                return;
            }
            // A stack that the stowed-gun layer shows on the body is not drawn again in the
            // first-person off hand.
            if (StowedGunLayer.hidesFirstPersonOffhand(event.getItemStack())) {
                event.setCanceled(true);
            }
        }

        /**
         * Interrupt ("tail") sound: a "fire_interrupt_sound" on a muzzle module wins, otherwise
         * the definition's fireInterrupt event.
         */
        private static ResourceLocation fireInterruptSound(
            ItemStack gun,
            GunDefinition definition
        ) {
            ResourceLocation moduleSound = moduleSound(
                gun,
                definition,
                "fire_interrupt_sound",
                "muzzle"
            );
            return moduleSound == null
                ? definition.soundEvents().fireInterrupt()
                : moduleSound;
        }

        /**
         * Looks up a sound id that installed modules configure under stateKey. Units are scanned
         * in snapshot order. A unit matches when slot is blank or equals its slot name or type,
         * ignoring case. The first matching module whose state value parses as a ResourceLocation
         * wins, and unparsable or blank values are skipped. Returns null when nothing matches or
         * the module tree is disabled.
         */
        private static ResourceLocation moduleSound(
            ItemStack gun,
            GunDefinition definition,
            String stateKey,
            String slot
        ) {
            // Missing inputs give null, so callers fall back to definition sounds.
            if (
                gun == null
                    || gun.isEmpty()
                    || definition == null
                    || stateKey == null
                    || stateKey.isBlank()
            ) {
                return null;
            }
            // Definitions without an enabled module tree never supply module sounds.
            if (definition.moduleTree() == null || !definition.moduleTree().enabled()) {
                return null;
            }
            // A cached snapshot of the gun's installed units.
            ClientModuleTreeCache.Snapshot snapshot = ClientModuleTreeCache.get(gun);
            for (ModuleTree.Unit unit : snapshot.units()) {
                // A null or blank slot filter accepts every unit.
                if (
                    slot != null
                        && !slot.isBlank()
                        && !slot.equalsIgnoreCase(unit.slotName())
                        && !slot.equalsIgnoreCase(unit.type())
                ) {
                    continue;
                }
                // Units whose module id is unknown to the definition are skipped.
                GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
                if (module == null) {
                    continue;
                }
                // Module states map keys such as "fire_sound" to id strings.
                String configured = module.states().get(stateKey);
                if (configured == null || configured.isBlank()) {
                    continue;
                }
                // tryParse returns null for a malformed id, and the loop then continues with the
                // next unit.
                ResourceLocation sound = ResourceLocation.tryParse(configured);
                if (sound != null) {
                    return sound;
                }
            }
            return null;
        }

        /**
         * The aimed flag selects the aimed dry-fire variant.
         */
        private static ResourceLocation dryFireSound(GunDefinition definition, boolean aiming) {
            return definition.soundEvents().dryFire(aiming);
        }

        /**
         * Thin entry point; all shot logic is in triggerClientShotProfiled.
         */
        private static boolean triggerClientShot(
            ItemStack gun,
            GunDefinition definition,
            int chargeTicks
        ) {
            return triggerClientShotProfiled(gun, definition, chargeTicks);
        }

        /**
         * Performs one client shot and returns whether a fire task started. With 0 predicted
         * rounds it plays a throttled dry-fire sound, starts a dry-fire task and returns false.
         * Otherwise it plans the fire animation and builds timed sound, recoil and effect
         * callbacks from the plan's events. It then starts a fire task whose commit consumes
         * predicted ammo and records a tracer snapshot, schedules a rechamber when a cycle action
         * is enabled, and sends FirePayload.
         */
        private static boolean triggerClientShotProfiled(
            ItemStack gun,
            GunDefinition definition,
            int chargeTicks
        ) {
            if (definition == null) {
                return false;
            }
            // A task that blocks shooting refuses the shot before any sound or packet.
            if (RuntimeGunClient.INSTANCE.tasks().blockShoot()) {
                return false;
            }
            Minecraft minecraft = Minecraft.getInstance();
            LocalPlayer localPlayer = minecraft.player;
            int ammo = ClientAmmoPrediction.ammo(gun);
            // Empty gun: dry fire, returning false so the fire loop stops.
            if (ammo <= 0) {
                GunSprintingHandler.INSTANCE.exitSprinting(10);
                GunWeaponStatus status = GunWeaponStatus.INSTANCE;
                // The same aiming rule as live shots picks the aimed dry-fire state.
                boolean aimedDryFire = GunAnimationStateMachine.resolveShotAiming(
                    status.isAiming(),
                    status.aimingProgress()
                );
                // The aimed and hip dry-fire states differ only by prefix.
                String dryState = aimedDryFire ? "aim_dry_fire" : "dry_fire";
                // Throttled under the "dry_fire" key with 90 ms, so repeated empty clicks do not
                // stack.
                GwoSounds.playThrottled(
                    1.0F,
                    1.0F,
                    localPlayer,
                    dryFireSound(definition, aimedDryFire),
                    "dry_fire",
                    90L
                );
                // The task's fallback length is the animation length, at least 0.08 s; for
                // example, a 200 ms clip gives 0.2 s.
                long dryMs = ClientActionTiming.animationMillis(dryState, definition, 0.16F);
                // Started without a request id, and the result is ignored.
                RuntimeGunClient.INSTANCE.tasks().start(ClientActionTiming.plannedTask(
                    "dry_fire",
                    dryState,
                    definition,
                    AnimationStateSelector.Context.capture(gun, definition, aimedDryFire),
                    0,
                    false,
                    true,
                    0.0F,
                    gun,
                    Math.max(0.08F, dryMs / 1000.0F)
                ));
                // No round was spent.
                return false;
            }
            String identityId = GunData.identityId(gun);
            // The request id links predicted ammo, the tracer snapshot and the server payload.
            long requestId = ClientGunActionSequences.next(identityId);
            // Exactly one predicted round left means this shot empties the gun.
            boolean lastRound = ammo == 1;
            GunWeaponStatus status = GunWeaponStatus.INSTANCE;
            boolean aiming = GunAnimationStateMachine.resolveShotAiming(
                status.isAiming(),
                status.aimingProgress()
            );
            boolean chargedShot = chargeTicks > 0;
            AnimationStateSelector.Selection shotSelection = GunAnimationStateMachine.resolveShootSelection(
                gun,
                definition,
                ammo,
                aiming,
                chargedShot
            );
            String shotState = shotSelection.state();
            AnimationStateSelector.Context fireContext =
                AnimationStateSelector.Context.capture(gun, definition, aiming)
                    .withShot(ammo, aiming, chargedShot);
            AnimationMachinePlanner.Plan firePlan = AnimationMachinePlanner.plan(
                "fire",
                shotState,
                definition,
                fireContext,
                state -> ClientActionTiming.animationMillis(state, definition, 0.18F)
            );
            // For gated guns the plan is rebuilt by fromShot, because the pre-fire stage already
            // played before this shot.
            if (gatedFire(definition)) {
                firePlan = AnimationMachinePlanner.fromShot(firePlan);
            }
            // Direction from the player's pitch and yaw at the moment of the shot; null when there
            // is no player.
            Vec3 shotDirection = localPlayer == null
                ? null
                : Vec3.directionFromRotation(
                    localPlayer.getXRot(),
                    localPlayer.getYRot()
                );
            // A point 22 blocks along the shot direction from the eyes, sent to the server as the
            // ray endpoint.
            Vec3 rayEndpoint = localPlayer == null || shotDirection == null
                ? null
                : localPlayer.getEyePosition().add(shotDirection.scale(22.0));
            // Identifier shared by the shot effects and the tracer snapshot of this shot.
            long sourceFireEventId = FirstPersonShellRenderer.nextSourceFireEventId();
            // A first-person tracer is captured only in first-person view and only when the tracer
            // effect is absent or enabled.
            final boolean captureFirstPersonTracer =
                (definition.tracerEffect() == null || definition.tracerEffect().enabled())
                    && minecraft.options.getCameraType().isFirstPerson();
            // Passed to the task handler as the commit action rather than run here, so ammo is
            // consumed only for a shot that the handler commits.
            Runnable commitShot = () -> {
                // Consumption is tied to requestId so the server's confirmation can be matched to
                // it.
                ClientAmmoPrediction.consume(gun, requestId);
                GunSprintingHandler.INSTANCE.onFireInput();
                // The cached visual muzzle position and direction are copied into Vec3 values, and
                // either may be null.
                if (captureFirstPersonTracer && localPlayer != null) {
                    Vector3f cachedMuzzle = GunWeaponStatus.INSTANCE.visualFirstPersonMuzzleLocalPosition();
                    Vector3f cachedMuzzleDirection =
                        GunWeaponStatus.INSTANCE.visualFirstPersonMuzzleLocalDirection();
                    Vec3 initialMuzzle = cachedMuzzle == null
                        ? null
                        : new Vec3(
                            cachedMuzzle.x(),
                            cachedMuzzle.y(),
                            cachedMuzzle.z()
                        );
                    Vec3 initialMuzzleDirection = cachedMuzzleDirection == null
                        ? null
                        : new Vec3(
                            cachedMuzzleDirection.x(),
                            cachedMuzzleDirection.y(),
                            cachedMuzzleDirection.z()
                        );
                    FirstPersonTracerSnapshotManager.recordShot(
                        sourceFireEventId,
                        requestId,
                        localPlayer.getEyePosition(),
                        initialMuzzle,
                        initialMuzzleDirection,
                        shotDirection
                    );
                }
            };
            // One timed callback is built for each plan event of a known type, scheduled at that
            // event's time.
            List<RuntimeGunTaskHandler.TimedCallback> fireCallbacks = new ArrayList<>();
            for (AnimationMachinePlanner.Event event : firePlan.events()) {
                // A switch expression produces the runnable for each event type. Unknown types
                // yield null and are skipped, so the plan can carry events this code does not
                // handle.
                java.util.function.Supplier<Runnable> callbackFactory = () -> switch (event.type()) {
                    // Without a local player the sound event becomes a no-op.
                    case "fire_sound" -> {
                        if (localPlayer == null) {
                            yield (() -> {
                            });
                        }
                        yield () -> {
                            float firePitch = 1.0F;
                            // The last shot stops the running local fire tail before its own sound
                            // plays. Non-last shots add the interrupt sound at 0.65 volume under
                            // the "fire_tail" key with no throttle.
                            if (lastRound) {
                                GwoClientSoundManager.stopLocalFireTail();
                            }
                            GwoSounds.playThrottled(
                                1.0F,
                                firePitch,
                                localPlayer,
                                fireSound(gun, definition, lastRound, aiming),
                                "fire",
                                35L
                            );
                            // The interrupt sound is skipped for the last round.
                            if (!lastRound) {
                                GwoSounds.playThrottled(
                                    0.65F,
                                    firePitch,
                                    localPlayer,
                                    fireInterruptSound(gun, definition),
                                    "fire_tail",
                                    0L
                                );
                            }
                        };
                    }
                    // Camera recoil plus the local third-person shot pose.
                    case "recoil" -> () -> {
                        GunCameraSystem.onShoot(definition);
                        if (localPlayer != null) {
                            ThirdPersonGunPoseStates.markShot(localPlayer.getUUID(), gun, definition);
                        }
                    };
                    // Muzzle and shell effects use the same event id, direction and endpoint as
                    // the payload.
                    case "shot_effects" -> () -> FirstPersonShellRenderer.requestShotEffects(
                        gun,
                        definition,
                        sourceFireEventId,
                        shotDirection,
                        rayEndpoint,
                        captureFirstPersonTracer
                    );
                    // Unknown event types have no callback.
                    default -> null;
                };
                Runnable callback = callbackFactory.get();
                if (callback != null) {
                    fireCallbacks.add(new RuntimeGunTaskHandler.TimedCallback(event.timeMs(), callback));
                }
            }
            // The fire task length is derived from the plan's duration and the cycle-action
            // settings.
            long fireTaskMs = PerRoundActionController.fireHandoffDuration(
                firePlan.durationMs(),
                definition.cycleAction()
            );
            // The fire task is started with the request id and the commit action.
            RuntimeGunTaskHandler.StartResult started =
                RuntimeGunClient.INSTANCE.tasks().start(
                    RuntimeGunTasks.plannedAction(
                        "fire", 0, false, true, fireTaskMs,
                        firePlan, shotSelection.transitionSeconds(), gun,
                        identityId, fireCallbacks
                    ),
                    requestId,
                    commitShot
                );
            // Not started now: nothing is scheduled or sent, and the loop treats the shot as
            // failed.
            if (!started.startedNow()) {
                return false;
            }
            // Guns with an enabled cycle action get a rechamber scheduled after each accepted
            // shot.
            if (definition.cycleAction() != null && definition.cycleAction().enabled()) {
                PerRoundActionController.INSTANCE.scheduleRechamber(gun, definition, aiming);
            }
            // The payload carries the request id, fire event id, direction and endpoint computed
            // above; direction and endpoint are null without a player.
            PacketDistributor.sendToServer(
                new ModPayloads.FirePayload(identityId, requestId, sourceFireEventId, shotDirection, rayEndpoint)
            );
            // Widens the dynamic crosshair for this definition.
            DynamicCrosshairHud.onShot(definition);
            return true;
        }

        /**
         * Ends the open charge. The identity is cleared first, so a second call does nothing. The
         * stop packet is either sent now or, when deferred, queued on ClientNetworkActionQueue for
         * a later drain.
         */
        private static void stopChargeState(boolean deferred) {
            String identity = activeChargeIdentity;
            // Cleared before sending, so stop packets are not duplicated.
            activeChargeIdentity = "";
            if (identity.isBlank()) {
                return;
            }
            Runnable send = () -> PacketDistributor.sendToServer(
                new ModPayloads.ChargeStatePayload(identity, false)
            );
            // Deferral keeps the charge-stop packet behind the fire packet sent on the same tick.
            if (deferred) {
                ClientNetworkActionQueue.enqueue(send);
            } else {
                send.run();
            }
        }

        /**
         * Starts an inspect task and returns whether it started now. Inspect is refused while
         * aiming or with aim progress above 0.01. The state is "inspect_empty" when actionAmmo is
         * 0 or less (never for melee weapons), otherwise "inspect", unless the selector overrides
         * it.
         */
        private static boolean triggerInspect(
                ItemStack gun,
                GunDefinition definition
        ) {
            // Inspect needs a definition, a content weapon and a fully lowered aim.
            if (
                definition == null
                    || !(gun.getItem() instanceof ContentWeaponItem)
                    || GunData.contentId(gun) == null
                    || GunWeaponStatus.INSTANCE.isAiming()
                    || GunWeaponStatus.INSTANCE.aimingProgress() > 0.01F
            ) {
                return false;
            }
            GunSprintingHandler.INSTANCE.exitSprinting(20);
            // Predicted ammo, or 1 for melee weapons.
            int actionAmmo = actionAmmo(gun, definition);
            // The empty variant is chosen from ammo alone.
            String inspectState =
                actionAmmo <= 0 ? "inspect_empty" : "inspect";
            AnimationStateSelector.Selection inspectSelection = AnimationStateSelector.resolve(
                "inspect",
                inspectState,
                gun,
                definition,
                AnimationStateSelector.Context.capture(gun, definition, false)
                    .withAmmo(actionAmmo)
            );
            String animationState = inspectSelection.state();
            // 2.0 s is the fallback duration when the chosen state has no timing.
            return RuntimeGunClient.INSTANCE.tasks()
                .start(ClientActionTiming.plannedTask(
                    "inspect",
                    animationState,
                    definition,
                    AnimationStateSelector.Context.capture(gun, definition, false)
                        .withAmmo(actionAmmo),
                    0,
                    false,
                    true,
                    inspectSelection.transitionSeconds(),
                    gun,
                    2.0F
                ))
                .startedNow();
        }

        /**
         * Starts a melee action and returns whether it started now. Melee weapons take the next
         * attack from their combo for the action id. Guns use the base melee settings and a state
         * chosen from the predicted target result. After acceptance the method stops firing and
         * charging, cancels buffered fire, exits sprint for the attack length, clears recoil and
         * sends MeleePayload.
         */
        private static boolean triggerMelee(
                ItemStack gun,
                GunDefinition definition,
                LocalPlayer player,
                String requestedActionId
        ) {
            // Melee needs enabled melee settings and a content weapon, and is refused during
            // reload, draw or holster.
            if (
                player == null
                    || definition == null
                    || definition.melee() == null
                    || !definition.melee().enabled()
                    || !(gun.getItem() instanceof ContentWeaponItem)
                    || GunData.contentId(gun) == null
                    || RuntimeGunClient.INSTANCE.tasks().hasActiveTask("reload")
                    || RuntimeGunClient.INSTANCE.tasks().hasActiveTask("raise")
                    || RuntimeGunClient.INSTANCE.tasks().hasActiveTask("drop")
            ) {
                return false;
            }
            String identityId = GunData.identityId(gun);
            // The request id is also used by MeleeAnimationSelector to vary the chosen animation.
            long requestId = ClientGunActionSequences.next(identityId);
            GunDefinition.MeleeSettings settings = definition.melee();
            String actionId = requestedActionId;
            // With no requested action, a sprinting player uses "melee_sprint" if the machine
            // defines it, otherwise "melee".
            if (actionId == null || actionId.isBlank()) {
                actionId = GunSprintingHandler.INSTANCE.isSprinting()
                        && definition.animationMachine().action("melee_sprint") != null
                    ? "melee_sprint"
                    : "melee";
            }
            GunDefinition.MeleeAttack authoredAttack = null;
            // Melee weapons need both a combo and a machine action for the action id, and a combo
            // step from the selector.
            if (definition.isMeleeWeapon()) {
                GunDefinition.MeleeCombo combo = settings.combo(actionId);
                if (
                    combo == null
                        || definition.animationMachine().action(actionId) == null
                ) {
                    return false;
                }
                // The selector uses the identity, the action and the current time to pick the next
                // combo step.
                authoredAttack = MeleeComboSelector.next(
                    identityId,
                    actionId,
                    combo,
                    System.currentTimeMillis()
                );
                if (authoredAttack == null) {
                    return false;
                }
            }
            // Combo multipliers scale the base settings; for example, range 3 with a multiplier of
            // 1.5 gives 4.5.
            float targetRange = settings.range()
                * (authoredAttack == null ? 1.0F : authoredAttack.rangeMultiplier());
            float targetAngle = settings.angle()
                * (authoredAttack == null ? 1.0F : authoredAttack.angleMultiplier());
            float attackDamage = settings.damage()
                * (authoredAttack == null ? 1.0F : authoredAttack.damageMultiplier());
            // May return null when no target is found within range and angle.
            LivingEntity target = MeleeTargeting
                .findTarget(player, targetRange, targetAngle);
            // Health plus absorption at or below the damage predicts a kill; for example, 4 health
            // + 2 absorption against 6 damage is fatal.
            boolean predictedFatal = target != null
                && target.getHealth() + target.getAbsorptionAmount() <= attackDamage;
            String stateName;
            if (authoredAttack != null) {
                stateName = authoredAttack.animation();
            } else {
                // Plain "melee" picks an animation from hit, fatal and request id out of every
                // channel and clip name in the definition, with duplicates removed.
                if ("melee".equals(actionId)) {
                    stateName = MeleeAnimationSelector.select(
                        target != null,
                        predictedFatal,
                        requestId,
                        identityId,
                        Stream.concat(
                            definition.animationController().channels().keySet().stream(),
                            definition.animationClips().keySet().stream()
                        )
                            .distinct()
                            .toList()
                    );
                } else {
                    // Other actions such as "melee_sprint" start from their default state and are
                    // resolved with "melee_result" set to fatal, hit or miss.
                    GunDefinition.AnimationMachineAction action =
                        definition.animationMachine().action(actionId);
                    stateName = AnimationStateSelector.resolve(
                        actionId,
                        action.defaultState(),
                        gun,
                        definition,
                        AnimationStateSelector.Context.capture(gun, definition, false)
                            .withValue(
                                "melee_result",
                                predictedFatal ? "fatal" : target != null ? "hit" : "miss"
                            )
                    ).state();
                }
            }
            // Combo steps carry their own duration; otherwise the melee settings supply it.
            float duration = authoredAttack == null ? settings.duration() : authoredAttack.duration();
            // The planned task uses the chosen state and the same melee_result context.
            boolean accepted = RuntimeGunClient.INSTANCE.tasks()
                .start(ClientActionTiming.plannedTask(
                    actionId,
                    stateName,
                    definition,
                    AnimationStateSelector.Context.capture(gun, definition, false)
                        .withValue(
                            "melee_result",
                            predictedFatal ? "fatal" : target != null ? "hit" : "miss"
                        ),
                    3,
                    true,
                    true,
                    0.0F,
                    gun,
                    duration
                ), requestId)
                .startedNow();
            if (!accepted) {
                return false;
            }
            // Accepted: firing stops and any buffered fire request for this gun is cancelled, so a
            // shot does not follow the swing.
            ClientFireLoopController.stop();
            // Removes a pending buffered "fire" request for this identity.
            RuntimeGunClient.INSTANCE.inputs().cancel("fire", identityId);
            stopChargeState(false);
            // Sprint is held off for duration × 20, at least 1; for example, 0.6 gives 12.
            GunSprintingHandler.INSTANCE.exitSprinting(Math.max(1, Math.round(duration * 20.0F)));
            // A recoil animation left from an earlier shot is cleared so it does not blend into
            // the swing.
            RuntimeGunClient.INSTANCE.animations().clear("recoil");
            GunCameraSystem.cancelModelRecoilForAction();
            // The server receives the resolved action and state with the request id.
            PacketDistributor.sendToServer(
                new ModPayloads.MeleePayload(actionId, stateName, identityId, requestId)
            );
            return true;
        }

        /**
         * Starts draw and holster animations for the handoff handler and armor plates, and returns
         * whether the event was handled. "raise_complete" only notifies the per-round controller.
         * "drop" starts a holster task chosen from ammo. "raise" starts the event's own action and
         * state and records a first draw. Any other state name, or a stack without a definition,
         * returns false.
         */
        static boolean triggerDrawHolsterAnimation(
                GunDrawHolsterHandler.AnimationEvent animationEvent
        ) {
            ItemStack stack = animationEvent.stack();
            // Completion needs no definition, so it is handled before the lookup.
            if ("raise_complete".equals(animationEvent.stateName())) {
                PerRoundActionController.INSTANCE.onDrawCompleted(stack);
                return true;
            }
            GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(stack));
            if (definition == null) {
                return false;
            }
            // Holster: the per-round controller is told first so it can stop loading, then the
            // holster state is picked by HolsterAnimationSelector.
            if ("drop".equals(animationEvent.stateName())) {
                PerRoundActionController.INSTANCE.onHolsterStarted(stack);
                // Melee weapons count as loaded through actionAmmo.
                String holsterState = HolsterAnimationSelector.select(
                    stack,
                    definition,
                    actionAmmo(stack, definition)
                );
                GunSprintingHandler.INSTANCE.exitSprinting(20);
                RuntimeGunTaskHandler.Task holsterTask = ClientActionTiming.plannedTask(
                    "drop",
                    holsterState,
                    definition,
                    AnimationStateSelector.Context.capture(stack, definition, false),
                    3,
                    true,
                    true,
                    0.0F,
                    stack,
                    0.35F
                );
                // A refused holster task reports false, so the caller can retry or skip it.
                boolean accepted = RuntimeGunClient.INSTANCE.tasks().start(holsterTask)
                    .startedNow();
                if (!accepted) {
                    return false;
                }
            } else if ("raise".equals(animationEvent.stateName())) {
                // Draw: the action id and state come from the event, with 0.6 s as the fallback
                // duration.
                GunSprintingHandler.INSTANCE.exitSprinting(10);
                String drawAction = animationEvent.actionId();
                String drawState = animationEvent.animationState();
                boolean accepted = RuntimeGunClient.INSTANCE.tasks()
                    .start(ClientActionTiming.plannedTask(drawAction, drawState, definition,
                        AnimationStateSelector.Context.capture(stack, definition, false),
                        3,
                        true,
                        true,
                        0.0F,
                        stack,
                        0.6F
                    )).startedNow();
                if (!accepted) {
                    return false;
                }
                // The first-draw record is written only after the task starts, so a refused draw
                // can still play as a first draw later.
                if (animationEvent.firstDraw()) {
                    FIRST_DRAW_TRACKER.markPlayed(GunData.identityId(stack));
                }
            } else {
                // Unknown state names are not handled.
                return false;
            }
            return true;
        }

        /**
         * Holsters or draws the held gun for armor plating. Non-gun stacks report true so plating
         * proceeds without an animation. For guns, firing and charging stop first, and a HOLSTER
         * handoff becomes "drop" while any other becomes "raise".
         */
        private static boolean triggerArmorPlateWeaponHandoff(
                ClientArmorPlateController.WeaponHandoff handoff,
                ItemStack stack
        ) {
            // Nothing to animate, so the handoff counts as accepted.
            if (!isGwoGun(stack)) {
                return true;
            }
            // The charge stop is sent at once, not deferred.
            ClientFireLoopController.stop();
            stopChargeState(false);
            String state = handoff == ClientArmorPlateController.WeaponHandoff.HOLSTER
                ? "drop"
                : "raise";
            // A copy is passed so the event does not share the live main-hand stack.
            return triggerDrawHolsterAnimation(
                new GunDrawHolsterHandler.AnimationEvent(state, stack.copy())
            );
        }

        /**
         * Builds the magazine reload plan. The weapon module proposes a plan; when it is allowed
         * and a player exists, the reserve check in AmmoRefitTransaction decides it. A missing
         * ammo type or a rejected exchange becomes missingAmmo, and an accepted one replaces
         * expected ammo with the exchange's loaded amount. Non-content stacks return full(0, 0),
         * which is not allowed, so no reload starts.
         */
        private static IAmmoSource.ReloadPlan reloadPlan(
            ItemStack gun,
            LocalPlayer player,
            boolean aiming
        ) {
            if (gun.getItem() instanceof ContentWeaponItem contentGun && GunData.contentId(gun) != null) {
                // The aiming flag can make the module pick aimed reload states.
                IAmmoSource.ReloadPlan plan = contentGun.getModule().reloadPlan(gun, aiming);
                // Without a player the module plan is returned unchanged.
                if (plan.allowed() && player != null) {
                    GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
                    ResourceLocation ammoId = GunAmmoResolver.reloadAmmo(gun, definition);
                    int reserveAmmo = GunPlayerModePolicy.matchingAmmoCount(player, ammoId);
                    boolean changingType = GunAmmoResolver.ammoChangePending(gun, definition);
                    // The exchange also accounts for infinite reserve and a pending ammo type
                    // change, so a type swap can reload a full magazine.
                    AmmoRefitTransaction.Plan exchangePlan = AmmoRefitTransaction.plan(
                        GunPlayerModePolicy.hasInfiniteReserve(player),
                        changingType,
                        plan.ammoLeft(),
                        plan.capacity(),
                        reserveAmmo
                    );
                    // Either failure becomes a missing-ammo plan that keeps the ammo left and
                    // capacity.
                    if (ammoId == null || !exchangePlan.accepted()) {
                        return IAmmoSource.ReloadPlan.missingAmmo(plan.ammoLeft(), plan.capacity());
                    }
                    // Keeps the module's state name and counts, but takes expected ammo from the
                    // exchange.
                    plan = IAmmoSource.ReloadPlan.allowed(
                        plan.stateName(),
                        exchangePlan.loadedAmmo(),
                        plan.ammoLeft(),
                        plan.capacity()
                    );
                }
                if (!plan.allowed() && plan.reason() == IAmmoSource.ReloadPlan.Reason.FULL && player != null) {
                }
                return plan;
            }
            // Anything that is not a content weapon is reported as full.
            return IAmmoSource.ReloadPlan.full(0, 0);
        }

        /**
         * Built-in switch animation names for each target mode, with an aimed variant each. SEMI
         * maps to "selectsemi_on", AUTO to "selectsemi_off", and BURST and CHARGE use
         * "switch_to_*"; the aimed forms add "_ads" or "aim_".
         */
        private static String switchFireModeState(FireMode target, boolean aiming) {
            return switch (target) {
                case SEMI -> aiming
                    ? "selectsemi_on_ads"
                    : "selectsemi_on";
                case BURST -> aiming ? "aim_switch_to_burst" : "switch_to_burst";
                // Switching to AUTO plays the selector-off animation.
                case AUTO -> aiming
                    ? "selectsemi_off_ads"
                    : "selectsemi_off";
                case CHARGE -> aiming ? "aim_switch_to_charge" : "switch_to_charge";
            };
        }

        /**
         * Returns the mode after the current predicted one, wrapping at the end. A definition with
         * no modes keeps the stack's mode.
         */
        private static FireMode nextFireMode(ItemStack gun, GunDefinition definition) {
            if (definition == null || definition.fireModes().isEmpty()) {
                return GunData.mode(gun);
            }
            List<FireMode> modes = definition.fireModes();
            // The predicted mode is used so pending switches chain; indexOf gives -1 when it is
            // not listed.
            int current = modes.indexOf(ClientFireModePrediction.mode(gun));
            // For example, with [SEMI, AUTO] and AUTO current, (1 + 1) % 2 = 0 gives SEMI. An
            // unlisted mode gives (-1 + 1) % 2 = 0, the first mode.
            return modes.get((current + 1) % modes.size());
        }

        /**
         * Handles each queued tactical-stance key press in priority order. A rangefinder lock
         * consumes it first. While aiming, it toggles a hybrid sight's magnifier or, if the gun is
         * eligible, the tactical stance, sending the aim state before the toggle. When not aiming,
         * it requests a buffered melee attack.
         */
        private static void handleWeaponAltInput(
            Minecraft minecraft,
            ItemStack gun,
            GunDefinition definition,
            boolean rawAiming,
            boolean screenOpen,
            boolean plating
        ) {
            // Every press is handled separately; an open screen or plating leaves presses
            // unconsumed.
            while (!screenOpen && !plating && ClientInputEventHandler.consumeTacticalStance()) {
                // A handled rangefinder lock consumes the press.
                if (RangefinderClient.handleLockInput(gun, definition, rawAiming)) {
                    continue;
                }
                HybridSightState.ActiveSight hybrid = HybridSightState.active(gun, definition);
                // Hybrid magnifier toggle: the animator starts before the stored flag changes, and
                // the status refresh picks up the new sight.
                if (rawAiming && hybrid != null) {
                    // The new state is the inverse of the stored magnifier flag.
                    boolean enabled = !HybridSightState.magnifierEnabled(gun, hybrid);
                    HybridSightAnimator.start(gun, hybrid, enabled);
                    HybridSightState.setMagnifierEnabled(gun, hybrid, enabled);
                    GunWeaponStatus.INSTANCE.refreshHybridSight(gun);
                    String identityId = GunData.identityId(gun);
                    long requestId = ClientGunActionSequences.next(identityId);
                    // An aim-state packet is sent before the toggle so the server sees the player
                    // aiming when the toggle arrives.
                    PacketDistributor.sendToServer(
                        new ModPayloads.AimStatePayload(identityId, true)
                    );
                    PacketDistributor.sendToServer(
                        new ModPayloads.HybridSightTogglePayload(
                            identityId,
                            requestId,
                            enabled
                        )
                    );
                    continue;
                }
                // While aiming, an ineligible gun simply ignores the press, with no melee
                // fallback.
                if (rawAiming) {
                    TacticalStanceEligibility.Result eligibility =
                        TacticalStanceEligibility.evaluate(gun, definition);
                    if (eligibility.allowed()) {
                        // Stance toggling is predicted locally under the new request id before the
                        // packets are sent.
                        boolean enabled = !ClientTacticalStancePrediction.enabled(gun);
                        String identityId = GunData.identityId(gun);
                        long requestId = ClientGunActionSequences.next(identityId);
                        ClientTacticalStancePrediction.predict(gun, enabled, requestId);
                        PacketDistributor.sendToServer(
                            new ModPayloads.AimStatePayload(identityId, true)
                        );
                        PacketDistributor.sendToServer(new ModPayloads.TacticalStanceTogglePayload(
                            identityId,
                            requestId,
                            enabled
                        ));
                    }
                    // Aiming never falls through to melee.
                    continue;
                }
                // The buffer window comes from melee settings, or 250 ms with no definition.
                long meleeBufferMs = definition == null
                    ? 250L
                    : MeleeActionTiming.inputBufferWindowMs(definition.melee());
                // Not aiming: the key requests melee, and the action is decided when the buffered
                // request runs.
                requestBufferedAction("melee", gun, meleeBufferMs, () -> {
                    ItemStack current = minecraft.player.getMainHandItem();
                    GunDefinition currentDefinition = WeaponContentRegistry.get(GunData.contentId(current));
                    // Melee weapons with a heavy combo use "melee_heavy"; otherwise null lets
                    // triggerMelee choose "melee" or "melee_sprint".
                    String requested = currentDefinition != null
                        && currentDefinition.isMeleeWeapon()
                        && currentDefinition.melee().combo("melee_heavy") != null
                            ? "melee_heavy"
                            : null;
                    return triggerMelee(current, currentDefinition, minecraft.player, requested);
                });
            }
        }

        /**
         * Dispatches aim-in and aim-out transition animations and keeps the first-person dynamic
         * pose valid. The pose is invalidated when a transient action ends or the animation
         * structure changes. When a programmatic canted handoff owns the aim depth, no clips are
         * dispatched, and the transition channel is cleared on the way out. Otherwise
         * AimTransitionLifecycle decides whether to dispatch the aim states, each as an animation
         * event carrying a copy of the gun.
         */
        private static void tickAimTransition(
            ItemStack gun,
            GunDefinition definition,
            boolean aiming,
            boolean directCantedHandoff
        ) {
            boolean validGun = definition != null
                && gun.getItem() instanceof ContentWeaponItem
                && GunData.contentId(gun) != null;
            // Without a valid gun every aim-transition memory resets, so the next valid gun starts
            // fresh.
            if (!validGun) {
                wasAimingGun = false;
                wasTransientAdsAction = false;
                lastAdsAnimationStructureGeneration = Long.MIN_VALUE;
                return;
            }
            // Tracks the transient action across ticks so its end can be detected once.
            boolean transientAction = GunAnimationHandler.INSTANCE
                .activeTransientFirstPersonAction() != null;
            // True only on the first tick after a transient action finishes.
            boolean transientActionEnded = wasTransientAdsAction && !transientAction;
            wasTransientAdsAction = transientAction;
            // A changed structural generation means animation channels were rebuilt.
            long animationGeneration = RuntimeGunClient.INSTANCE.animations().structuralGeneration();
            // The MIN_VALUE sentinel keeps the first observed generation from counting as a
            // change.
            boolean animationStructureChanged = lastAdsAnimationStructureGeneration
                != Long.MIN_VALUE
                && lastAdsAnimationStructureGeneration != animationGeneration;
            lastAdsAnimationStructureGeneration = animationGeneration;
            // The dynamic pose is rebuilt when animations it depends on have ended or changed.
            if (AimTransitionLifecycle.shouldInvalidateDynamicPose(
                transientActionEnded,
                animationStructureChanged,
                transientAction
            )) {
                GltfGunRenderer.invalidateFirstPersonDynamicPose();
            }
            // The current aim_transition channel, if any.
            RuntimeAnimationChannelHandler.Sequence aimTransition =
                RuntimeGunClient.INSTANCE.animations().channel("aim_transition");
            boolean transitionMissing = aimTransition == null;
            // An "ads_up" clip holding in the channel counts as a persistent aim hold for the
            // dispatch decision.
            boolean persistentAimHold = aimTransition != null
                && "ads_up".equals(aimTransition.clipName());
            // When the programmatic optic depth owns the canted handoff, clip-based transitions
            // are skipped.
            boolean programmaticCantedHandoff =
                AimTransitionLifecycle.ownsProgrammaticCantedHandoff(
                    aiming,
                    directCantedHandoff,
                    GunWeaponStatus.INSTANCE.usesProgrammaticOpticAdsDepth()
                );
            // Leaving aim clears the transition channel and rebuilds the pose; in both directions
            // the remembered aim state is updated.
            if (programmaticCantedHandoff) {
                if (!aiming) {
                    RuntimeGunClient.INSTANCE.animations()
                        .clear("aim_transition");
                    GltfGunRenderer.invalidateFirstPersonDynamicPose();
                }
                wasAimingGun = aiming;
                return;
            }
            // Otherwise dispatch only when the lifecycle rules ask for it, for example on an aim
            // change, a missing transition or the end of a transient action.
            if (!AimTransitionLifecycle.shouldDispatch(
                aiming,
                wasAimingGun,
                transitionMissing,
                transientActionEnded,
                persistentAimHold
            )) {
                return;
            }
            // Recorded only when a dispatch happens, so a skipped tick is compared again next
            // time.
            wasAimingGun = aiming;
            // Entering aim blends quickly out of sprint.
            if (aiming) {
                GunSprintingHandler.INSTANCE.fastBlendToAim(gun, 10);
            }
            // The definition may supply several states for the transition.
            List<String> states = GunAnimationHandler.aimTransitionStates(aiming, definition);
            // States are dispatched in order; every state after the first is flagged by index > 0.
            for (int index = 0; index < states.size(); index++) {
                String state = states.get(index);
                // The event type and parameters come from RuntimeAnimationEvents for each state.
                RuntimeGunTaskHandler.AnimationDispatch dispatch =
                    RuntimeAnimationEvents.dispatch(
                        state,
                        gun,
                        index > 0
                    );
                // Each event receives a copy of the gun, so handlers never hold the live stack.
                RuntimeGunClient.INSTANCE.events().dispatch(
                    dispatch.eventType(),
                    new RuntimeAnimationEventBus.EventContext(
                        state,
                        dispatch.params(),
                        gun.copy()
                    )
                );
            }
        }
    }
}
