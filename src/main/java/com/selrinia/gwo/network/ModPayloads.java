/*
 * Registers every custom network payload and handles both directions. Client requests for firing,
 * reloading, refits, toggles, melee, action states and armor plates are checked and run on the
 * server, and server results, shot visuals and snapshots are passed to client classes. Server
 * handlers defer their work with enqueueWork and, in most cases, require the player to be in
 * VERIFIED_CLIENTS, which only handleContentManifest fills once the client's content digest
 * matches the server's. Request-style handlers pass the request id through acceptServerRequest,
 * find the gun by identity id in the main hand, act on it, and answer with an authoritative
 * result, using findGun to report the gun's state when it has left the hand. Per-player state
 * lives in static maps that the timing checks read and that Lifecycle clears, while client-bound
 * handlers reach client classes by reflective lookup by name and drop any lookup or invocation
 * failure.
 */
package com.selrinia.gwo.network;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.armor.ArmorPlateSystem;
import com.selrinia.gwo.client.armor.ClientArmorPlateController;
import com.selrinia.gwo.content.ContentManifest;
import com.selrinia.gwo.content.GunCooldowns;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.GunTransformation;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentGunItem;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.melee.ServerMeleeSystem;
import com.selrinia.gwo.modular.AmmoRefitTransaction;
import com.selrinia.gwo.modular.ContentGunModule;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.modular.GunPlayerModePolicy;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.ModuleActionStateResolver;
import com.selrinia.gwo.modular.ModuleAttachmentRules;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.ModuleTreeEditor;
import com.selrinia.gwo.modular.PerRoundReloadPath;
import com.selrinia.gwo.modular.PerRoundReloadTransaction;
import com.selrinia.gwo.modular.RefitInventoryTransaction;
import com.selrinia.gwo.modular.TacticalStanceEligibility;
import com.selrinia.gwo.movement.ServerSuperSprintSystem;
import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.MechanicalWeaponSnapshot;
import com.selrinia.gwo.runtime.RuntimeActionPhase;
import com.selrinia.gwo.sound.GwoSounds;
import com.selrinia.gwo.workbench.WorkbenchMenu;

import io.netty.buffer.ByteBuf;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static-only holder. The state maps are keyed either by player UUID or by composite strings that
 * start with the player UUID followed by '|', such as 'uuid|identity' or 'uuid|identity|action'.
 * That prefix is what lets Lifecycle drop all of a player's entries with one match.
 */
public final class ModPayloads {
    /**
     * Count of reflective failures in handleThirdPersonShot. Only the first 8 are logged; later
     * failures just keep incrementing the counter.
     */
    private static int shotCallbackErrors;
    /**
     * Maps client-supplied fire event ids to canonical ids per shooter and gun identity. The
     * canonical id is what goes out in ThirdPersonShotPayload, and a shooter's entries are dropped
     * on logout.
     */
    private static final CanonicalFireEventIds FIRE_EVENT_IDS = new CanonicalFireEventIds();
    /**
     * Latest aim report per player. An entry counts only while its identity matches the gun asked
     * about and it was refreshed within AIM_STATE_TIMEOUT_MS (see validServerAimState).
     */
    private static final Map<UUID, ServerAimState> AIM_STATES = new HashMap();
    /**
     * Charge start per player as a System.nanoTime value. authoritativeChargeTicks removes the
     * entry when a charge shot is processed, so each recorded start is consumed by at most one
     * shot.
     */
    private static final Map<UUID, ServerChargeState> CHARGE_STATES = new HashMap();
    /**
     * Players whose content manifest digest matched the server's; most server handlers ignore
     * requests from anyone not in this set.
     */
    private static final java.util.Set<UUID> VERIFIED_CLIENTS = new HashSet();
    /**
     * Per-round reload session per 'uuid|identity' key. It holds the session id, the ordinal the
     * next INSERT must carry and the earliest time that INSERT may commit.
     */
    private static final Map<String, ServerPerRoundReloadSession> PER_ROUND_RELOAD_SESSIONS = new HashMap();
    /**
     * Live action state per 'uuid|identity|action' key; handlers access it only inside
     * synchronized blocks on the map itself. An entry is removed when a COMPLETED or CANCELED
     * status for it is accepted.
     */
    private static final Map<String, ServerActionState> ACTION_STATES = new HashMap();
    /**
     * Armor plate insertion session per player, used to pace COMMIT operations; read and written
     * only inside synchronized blocks on this map in handleArmorPlateAction.
     */
    private static final Map<UUID, ArmorPlateSession> ARMOR_PLATE_SESSIONS = new HashMap();
    /**
     * Largest angle, in degrees, between the client's shot direction and the server's view
     * direction for which the client direction is still used; beyond it validatedAimDirection
     * returns the server direction.
     */
    private static final double MAX_AIM_DIRECTION_DEGREES = 35.0;
    /**
     * An aim state not refreshed for longer than this many milliseconds is treated as not aiming
     * and removed on the next lookup.
     */
    private static final long AIM_STATE_TIMEOUT_MS = 1000L;
    /**
     * Upper bound on the number of entries a submitted module tree may contain, checked before
     * normalization; larger submissions are answered as failures.
     */
    private static final int MAX_MODULE_UNITS = 128;

    private ModPayloads() {
    }

    /**
     * Binds each payload type to its codec and handler under one registrar created with the
     * version string given here. playToServer entries are requests handled on the server;
     * playToClient entries are messages handled on the client, mostly by forwarding to client
     * classes through reflection.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("21");
        // Workbench crafting is not gated by VERIFIED_CLIENTS. It only needs the player's open
        // menu to be a WorkbenchMenu whose container id equals the one the client sent and that is
        // still valid for the player, so a packet aimed at a closed or replaced menu does nothing.
        registrar.playToServer(ModPayloads.WorkbenchCraftPayload.TYPE, ModPayloads.WorkbenchCraftPayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                Player player = context.player();
                AbstractContainerMenu containerMenu = player.containerMenu;
                if (containerMenu instanceof WorkbenchMenu menu) {
                    if (menu.containerId == payload.menuId() && menu.stillValid(player)) {
                        menu.craft(player, payload.recipe(), payload.batches());
                    }
                }

            });
        });
        // Starts fire preparation for the given gun identity once the client is verified. No
        // response is sent from here; a later FirePayload for the same gun may be intercepted by
        // ServerFirePreparation in handleFire.
        registrar.playToServer(ModPayloads.FirePreparePayload.TYPE, ModPayloads.FirePreparePayload.STREAM_CODEC, (payload, context) -> {
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) {
                    if (verified(player)) {
                        ServerFirePreparation.begin(player, payload.identityId());
                    }
                }
            });
        });
        // The remaining server-bound payloads go to named handlers below; each one schedules its
        // work on the main thread through enqueueWork before touching the player.
        registrar.playToServer(ModPayloads.ContentManifestPayload.TYPE, ModPayloads.ContentManifestPayload.STREAM_CODEC, ModPayloads::handleContentManifest);
        registrar.playToServer(ModPayloads.ReloadPayload.TYPE, ModPayloads.ReloadPayload.STREAM_CODEC, ModPayloads::handleReload);
        registrar.playToServer(ModPayloads.PerRoundReloadPayload.TYPE, ModPayloads.PerRoundReloadPayload.STREAM_CODEC, ModPayloads::handlePerRoundReload);
        registrar.playToServer(ModPayloads.CycleModePayload.TYPE, ModPayloads.CycleModePayload.STREAM_CODEC, ModPayloads::handleCycleMode);
        registrar.playToServer(ModPayloads.RefitAmmoPayload.TYPE, ModPayloads.RefitAmmoPayload.STREAM_CODEC, ModPayloads::handleRefitAmmo);
        registrar.playToServer(ModPayloads.MeleePayload.TYPE, ModPayloads.MeleePayload.STREAM_CODEC, ModPayloads::handleMelee);
        registrar.playToServer(ModPayloads.LaserTogglePayload.TYPE, ModPayloads.LaserTogglePayload.STREAM_CODEC, ModPayloads::handleLaserToggle);
        registrar.playToServer(ModPayloads.HybridSightTogglePayload.TYPE, ModPayloads.HybridSightTogglePayload.STREAM_CODEC, ModPayloads::handleHybridSightToggle);
        registrar.playToServer(ModPayloads.TacticalStanceTogglePayload.TYPE, ModPayloads.TacticalStanceTogglePayload.STREAM_CODEC, ModPayloads::handleTacticalStanceToggle);
        registrar.playToServer(ModPayloads.SuperSprintPayload.TYPE, ModPayloads.SuperSprintPayload.STREAM_CODEC, ModPayloads::handleSuperSprint);
        registrar.playToServer(ModPayloads.FirePayload.TYPE, ModPayloads.FirePayload.STREAM_CODEC, ModPayloads::handleFire);
        registrar.playToServer(ModPayloads.FireLoopReleasePayload.TYPE, ModPayloads.FireLoopReleasePayload.STREAM_CODEC, ModPayloads::handleFireLoopRelease);
        registrar.playToServer(ModPayloads.ChargeStatePayload.TYPE, ModPayloads.ChargeStatePayload.STREAM_CODEC, ModPayloads::handleChargeState);
        registrar.playToServer(ModPayloads.PlaySoundPayload.TYPE, ModPayloads.PlaySoundPayload.STREAM_CODEC, ModPayloads::handlePlaySound);
        registrar.playToServer(ModPayloads.AimStatePayload.TYPE, ModPayloads.AimStatePayload.STREAM_CODEC, ModPayloads::handleAimState);
        registrar.playToServer(ModPayloads.CommitModuleTreePayload.TYPE, ModPayloads.CommitModuleTreePayload.STREAM_CODEC, ModPayloads::handleCommitModuleTree);
        registrar.playToServer(ModPayloads.ActionStatePayload.TYPE, ModPayloads.ActionStatePayload.STREAM_CODEC, ModPayloads::handleActionState);
        registrar.playToServer(ModPayloads.ArmorPlateActionPayload.TYPE, ModPayloads.ArmorPlateActionPayload.STREAM_CODEC, ModPayloads::handleArmorPlateAction);
        // Client-bound payloads: these handlers run on the receiving client and mostly forward the
        // payload to client-side classes looked up by name.
        registrar.playToClient(ModPayloads.AnimationTaskPayload.TYPE, ModPayloads.AnimationTaskPayload.STREAM_CODEC, ModPayloads::handleAnimationTask);
        registrar.playToClient(ModPayloads.ThirdPersonShotPayload.TYPE, ModPayloads.ThirdPersonShotPayload.STREAM_CODEC, ModPayloads::handleThirdPersonShot);
        registrar.playToClient(ModPayloads.ThirdPersonAimPayload.TYPE, ModPayloads.ThirdPersonAimPayload.STREAM_CODEC, ModPayloads::handleThirdPersonAim);
        registrar.playToClient(ModPayloads.RemoteFireTailPayload.TYPE, ModPayloads.RemoteFireTailPayload.STREAM_CODEC, ModPayloads::handleRemoteFireTail);
        registrar.playToClient(ModPayloads.CommitModuleTreeResponsePayload.TYPE, ModPayloads.CommitModuleTreeResponsePayload.STREAM_CODEC, ModPayloads::handleCommitModuleTreeResponse);
        registrar.playToClient(ModPayloads.RefitAmmoResponsePayload.TYPE, ModPayloads.RefitAmmoResponsePayload.STREAM_CODEC, ModPayloads::handleRefitAmmoResponse);
        registrar.playToClient(ModPayloads.GunActionResultPayload.TYPE, ModPayloads.GunActionResultPayload.STREAM_CODEC, ModPayloads::handleGunActionResult);
        registrar.playToClient(ModPayloads.HybridSightToggleResponsePayload.TYPE, ModPayloads.HybridSightToggleResponsePayload.STREAM_CODEC, ModPayloads::handleHybridSightToggleResponse);
        registrar.playToClient(ModPayloads.TacticalStanceToggleResponsePayload.TYPE, ModPayloads.TacticalStanceToggleResponsePayload.STREAM_CODEC, ModPayloads::handleTacticalStanceToggleResponse);
        // Energy impact and target reading payloads are forwarded inline to the
        // ClientPayloadHandlers methods of the same name, in the same way as the named forwarding
        // handlers further down.
        registrar.playToClient(ModPayloads.EnergyImpactPayload.TYPE, ModPayloads.EnergyImpactPayload.STREAM_CODEC, (p, c) -> {
            c.enqueueWork(() -> {
                invokeClientPayloadHandler("handleEnergyImpact", ModPayloads.EnergyImpactPayload.class, p);
            });
        });
        registrar.playToClient(ModPayloads.BlockImpactPayload.TYPE, ModPayloads.BlockImpactPayload.STREAM_CODEC, ModPayloads::handleBlockImpact);
        registrar.playToClient(ModPayloads.TargetReadingPayload.TYPE, ModPayloads.TargetReadingPayload.STREAM_CODEC, (p, c) -> {
            c.enqueueWork(() -> {
                invokeClientPayloadHandler("handleTargetReading", ModPayloads.TargetReadingPayload.class, p);
            });
        });
        registrar.playToClient(ModPayloads.HitFeedbackPayload.TYPE, ModPayloads.HitFeedbackPayload.STREAM_CODEC, ModPayloads::handleHitFeedback);
        registrar.playToClient(ModPayloads.ActionStateSnapshotPayload.TYPE, ModPayloads.ActionStateSnapshotPayload.STREAM_CODEC, ModPayloads::handleActionStateSnapshot);
        registrar.playToClient(ModPayloads.ArmorPlateStatePayload.TYPE, ModPayloads.ArmorPlateStatePayload.STREAM_CODEC, ModPayloads::handleArmorPlateState);
    }

    /**
     * Runs a small per-player session for inserting armor plates. START opens a session if a plate
     * can be inserted. COMMIT inserts one plate when the sequence matches and enough time has
     * passed. STOP closes the session, and REMOVE closes it and takes one plate out. Every
     * verified request is answered with the player's current armor points and whether the
     * operation was accepted.
     */
    private static void handleArmorPlateAction(ModPayloads.ArmorPlateActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (verified(player)) {
                    // The clock is read once before the lock, so the same time is used both for
                    // the pacing check and as the stored commit time.
                    long now = System.currentTimeMillis();
                    boolean accepted = false;
                    synchronized(ARMOR_PLATE_SESSIONS) {
                        ArmorPlateSession session = ARMOR_PLATE_SESSIONS.get(player.getUUID());
                        // A START replaces any existing session, so a new sequence always restarts
                        // the first-commit wait.
                        if (payload.operation() == ArmorPlateActionPayload.START) {
                            accepted = ArmorPlateSystem.canInsert(player);
                            if (accepted) {
                                ARMOR_PLATE_SESSIONS.put(player.getUUID(), new ArmorPlateSession(payload.sequence(), now, 0L, 0));
                            }
                        } else if (payload.operation() == ArmorPlateActionPayload.COMMIT) {
                            if (session != null && payload.sequence() == session.sequence()) {
                                // The first commit must come at least 850 ms after START, and each
                                // later one at least 550 ms after the previous commit. Example:
                                // START at 1000, COMMIT at 1900 passes (900 >= 850); a second
                                // COMMIT at 2400 fails (500 < 550), and one at 2450 passes.
                                long minimum = session.commits() == 0 ? 850L : 550L;
                                long reference = session.commits() == 0 ? session.startedAtMs() : session.lastCommitMs();
                                // Because of the short-circuit, insertOne is called only after the
                                // timing check passes, so a too-early commit changes nothing on
                                // the player.
                                accepted = now - reference >= minimum && ArmorPlateSystem.insertOne(player);
                                if (accepted) {
                                    // The session keeps its original sequence and start time; only
                                    // the last commit time and the commit count move forward.
                                    ARMOR_PLATE_SESSIONS.put(player.getUUID(), new ArmorPlateSession(session.sequence(), session.startedAtMs(), now, session.commits() + 1));
                                }
                            }
                        } else if (payload.operation() == ArmorPlateActionPayload.STOP) {
                            // STOP reports acceptance only for the current session's sequence, but
                            // the session is removed whatever sequence was sent.
                            accepted = session != null && payload.sequence() == session.sequence();
                            ARMOR_PLATE_SESSIONS.remove(player.getUUID());
                        } else if (payload.operation() == ArmorPlateActionPayload.REMOVE) {
                            // REMOVE needs neither a session nor a matching sequence; it ends any
                            // insertion session before taking a plate out.
                            ARMOR_PLATE_SESSIONS.remove(player.getUUID());
                            accepted = ArmorPlateSystem.removeOne(player);
                        }
                    }

                    // The reply echoes the request's sequence and operation so the client can
                    // match it to its pending action. It always carries the server's armor points,
                    // even on rejection.
                    PacketDistributor.sendToPlayer(player, new ModPayloads.ArmorPlateStatePayload(payload.sequence(), payload.operation(), ArmorPlateSystem.points(player), accepted), new CustomPacketPayload[0]);
                }
            }
        });
    }

    /**
     * Client side: hands the state straight to ClientArmorPlateController on the main thread,
     * without the reflective lookup the other client handlers use.
     */
    private static void handleArmorPlateState(ModPayloads.ArmorPlateStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientArmorPlateController.accept(payload);
        });
    }

    /**
     * Pushes the player's armor points outside any request, using sequence 0, the SYNC operation
     * and accepted set to true.
     */
    public static void sendArmorPlateState(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ModPayloads.ArmorPlateStatePayload(0L, ArmorPlateActionPayload.SYNC, ArmorPlateSystem.points(player), true), new CustomPacketPayload[0]);
    }

    /**
     * Records the client's progress through a catalogued action so later commit requests can check
     * timing against it. A state is accepted only for the main-hand gun with a valid descriptor, a
     * non-blank instance and a positive sequence, and only when the transition from the stored
     * state is allowed. The sender always gets a snapshot with the verdict; other players tracking
     * the sender see it only when it was accepted.
     */
    private static void handleActionState(ModPayloads.ActionStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (verified(player)) {
                    ItemStack gun = mainHandGun(player, payload.identityId());
                    // Sequence 0 is refused here. Because the payload constructor clamps negative
                    // sequences to 0, any non-positive sequence is rejected.
                    boolean accepted = !gun.isEmpty() && validActionDescriptor(payload.actionId(), payload.phase(), payload.progress()) && !payload.instanceId().isBlank() && payload.sequence() > 0L;
                    // One slot per player, gun identity and action id, so different actions on the
                    // same gun are tracked independently.
                    String key = String.valueOf(player.getUUID()) + "|" + payload.identityId() + "|" + payload.actionId();
                    synchronized(ACTION_STATES) {
                        ServerActionState previous = ACTION_STATES.get(key);
                        boolean terminal = payload.status() == ActionStatePayload.COMPLETED || payload.status() == ActionStatePayload.CANCELED;
                        // With no stored state, any otherwise valid payload is accepted, whatever
                        // its status.
                        if (accepted && previous != null) {
                            accepted = acceptsActionStateTransition(previous.instanceId(), previous.sequence(), payload);
                        }

                        // The start time carries over only while the instance id stays the same; a
                        // new instance restarts the clock that serverActionReady measures commit
                        // delays from.
                        long startedAtMs = previous != null && previous.instanceId().equals(payload.instanceId()) ? previous.startedAtMs() : System.currentTimeMillis();
                        // Accepted non-terminal statuses store the new state, and accepted
                        // COMPLETED or CANCELED statuses remove the slot. Rejected payloads leave
                        // the map untouched.
                        if (accepted && !terminal) {
                            ACTION_STATES.put(key, new ServerActionState(payload.instanceId(), payload.sequence(), payload.actionId(), payload.state(), payload.phase(), payload.progress(), startedAtMs));
                        } else if (accepted) {
                            ACTION_STATES.remove(key);
                        }
                    }

                    // An accepted cancel of a melee-family action also cancels the server's
                    // scheduled melee for that instance.
                    if (accepted && payload.status() == ActionStatePayload.CANCELED) {
                        ActionCatalog action = ActionCatalog.find(payload.actionId());
                        if (action != null && action.family() == ActionCatalog.Family.MELEE) {
                            ServerMeleeSystem.cancel(player.getUUID(), payload.identityId(), payload.instanceId());
                        }
                    }

                    // The snapshot carries the acting player's entity id so that tracking clients
                    // can apply it to the right entity.
                    ModPayloads.ActionStateSnapshotPayload snapshot = new ActionStateSnapshotPayload(player.getId(), payload.identityId(), payload.instanceId(), payload.sequence(), payload.actionId(), payload.state(), payload.phase(), payload.progress(), payload.status(), accepted);
                    PacketDistributor.sendToPlayer(player, snapshot, new CustomPacketPayload[0]);
                    // Only accepted states are relayed to other clients; a rejected one goes back
                    // to the sender alone, so the sender can roll back.
                    if (accepted) {
                        PacketDistributor.sendToPlayersTrackingEntity(player, snapshot, new CustomPacketPayload[0]);
                    }
                }
            }
        });
    }

    /**
     * Every per-round operation except CYCLE must act on the gun held in the main hand; CYCLE may
     * act on the gun wherever findGun locates it.
     */
    static boolean perRoundOperationRequiresMainHand(int operation) {
        return operation != PerRoundReloadPayload.CYCLE;
    }

    /**
     * An action descriptor is valid when ActionCatalog knows the action id, the phase is non-blank
     * and accepted by RuntimeActionPhase.parse, and progress lies in 0..1000. A parse failure is
     * turned into false rather than propagated.
     */
    static boolean validActionDescriptor(String actionId, String phase, int progress) {
        if (ActionCatalog.find(actionId) == null) {
            return false;
        } else if (phase != null && !phase.isBlank() && progress >= 0 && progress <= 1000) {
            try {
                RuntimeActionPhase.parse(phase);
                return true;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A new state must have a strictly larger sequence than the stored one, and must either
     * continue the same instance or start a new one. Example: stored instance 'a' at sequence 5.
     * 'a' UPDATED at 6 passes, 'b' UPDATED at 6 fails, 'b' STARTED at 6 passes, and anything at 5
     * or below fails.
     */
    static boolean acceptsActionStateTransition(String previousInstanceId, long previousSequence, ModPayloads.ActionStatePayload incoming) {
        if (incoming == null) {
            return false;
        } else {
            if (incoming.sequence() > previousSequence) {
                // A null stored instance is compared as an empty string, so then only a STARTED
                // status or an empty incoming instance passes.
                String previous = previousInstanceId == null ? "" : previousInstanceId;
                return previous.equals(incoming.instanceId()) || incoming.status() == ActionStatePayload.STARTED;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks that the client announced the action through handleActionState before committing it.
     * The stored state for this player, gun and action must belong to the instance named action id
     * + '#' + request id, and enough time must have passed since that instance started. Example:
     * action 'reload' with request 42 needs the stored instance 'reload#42'.
     */
    private static boolean serverActionReady(ServerPlayer player, String identityId, String actionId, long requestId, int delayMs) {
        if (player != null && identityId != null && !identityId.isBlank()) {
            // A zero or negative request id never matches an announced action.
            if (requestId <= 0L) {
                return false;
            } else {
                String key = String.valueOf(player.getUUID()) + "|" + identityId + "|" + actionId;
                synchronized(ACTION_STATES) {
                    ServerActionState state = ACTION_STATES.get(key);
                    if (state == null || !state.instanceId().equals(actionId + "#" + requestId)) {
                        return false;
                    } else {
                        long now = System.currentTimeMillis();
                        return actionCommitReady(state.startedAtMs(), now, delayMs);
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Elapsed time is measured with both clocks floored at 0 and given 50 ms of slack; a negative
     * delay counts as 0. Example: started at 1000 with a delay of 300. At 1260, 260 + 50 = 310 >=
     * 300, so the commit is ready; at 1240 it is not (290 < 300).
     */
    static boolean actionCommitReady(long startedAtMs, long nowMs, int delayMs) {
        long elapsed = Math.max(0L, nowMs) - Math.max(0L, startedAtMs);
        return elapsed + 50L >= (long)Math.max(0, delayMs);
    }

    /**
     * The only place a player is added to VERIFIED_CLIENTS. Digests are compared ignoring case. On
     * a mismatch the player is removed from the set and disconnected with both digests in the
     * message, so a client that later sends a bad manifest loses verification too.
     */
    private static void handleContentManifest(ModPayloads.ContentManifestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                String serverDigest = ContentManifest.digest();
                if (!serverDigest.equalsIgnoreCase(payload.digest())) {
                    VERIFIED_CLIENTS.remove(player.getUUID());
                    player.connection.disconnect(Component.literal("GWO content pack mismatch. Client=" + payload.digest() + " Server=" + serverDigest));
                } else {
                    VERIFIED_CLIENTS.add(player.getUUID());
                }
            }
        });
    }

    /**
     * Magazine reload. After the request id is accepted, the main-hand gun must be a registered
     * firearm that is not a melee weapon, not transformation-locked and not using per-round
     * reload. The reload state is then chosen from the action and the current ammo, its commit
     * delay is looked up, and the reload runs only once the announced action has lasted that long.
     * Every path past the verification check ends in exactly one action result.
     */
    private static void handleReload(ModPayloads.ReloadPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                ActionCatalog reloadAction = ActionCatalog.find(payload.actionId());
                // Only the plain and fast reload catalogue entries are handled here; any other
                // action id is rejected before the request id is checked.
                boolean validReloadAction = reloadAction == ActionCatalog.RELOAD || reloadAction == ActionCatalog.FAST_RELOAD;
                if (!validReloadAction || !acceptServerRequest(player, payload.actionId(), payload.identityId(), payload.requestId())) {
                    // Rejections made before the main-hand check report the gun wherever findGun
                    // finds it, so the client still receives authoritative ammo and mode data.
                    sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                if (!gun.isEmpty() && gun.getItem() instanceof ContentGunItem contentGun && WeaponContentRegistry.firearm(GunData.contentId(gun)) != null) {
                    com.selrinia.gwo.content.GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
                    if (definition != null && !definition.isMeleeWeapon() && !GunTransformation.locked(gun)) {
                        // Guns with per-round reload enabled must go through handlePerRoundReload,
                        // so a magazine reload request for them is refused.
                        if (definition != null && definition.perRoundReload() != null && definition.perRoundReload().enabled()) {
                            sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, gun);
                            return;
                        }

                        // A fast reload needs a 'fast_reload' action in the gun's animation
                        // machine.
                        if (reloadAction == ActionCatalog.FAST_RELOAD && definition.animationMachine().action("fast_reload") == null) {
                            sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, gun);
                            return;
                        }

                        int before = GunData.ammo(gun);
                        // Empty guns use the empty variants. Example: a fast reload with 0 rounds
                        // gives 'reload_empty_fast', and a plain reload with 5 rounds gives
                        // 'reload'.
                        String reloadState = reloadAction == ActionCatalog.FAST_RELOAD ? (before <= 0 ? "reload_empty_fast" : "reload_fast") : (before <= 0 ? "reload_empty" : "reload");
                        // The module resolver may swap the state for one specific to the installed
                        // modules. The resolved state's commit timing is used when the gun's
                        // mechanics define one; otherwise the fallback key is used, which is
                        // 'fast_reload' for fast reloads and the unresolved state for plain ones.
                        // Example: a fast reload on an empty gun whose resolved state has no
                        // timing falls back to 'fast_reload'.
                        String resolvedReloadState = ModuleActionStateResolver.resolve(gun, reloadState, definition);
                        String fallbackCommit = reloadAction == ActionCatalog.FAST_RELOAD ? "fast_reload" : reloadState;
                        Map<String, Integer> commits = definition.mechanics().actionCommitMs();
                        String commitKey = commits.containsKey(resolvedReloadState) ? resolvedReloadState : fallbackCommit;
                        // A reload without any commit timing is refused rather than applied
                        // immediately.
                        if (!commits.containsKey(commitKey)) {
                            sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, gun);
                            return;
                        }

                        int commitDelayMs = definition.mechanics().commitDelayMs(commitKey, 0);
                        // The reload commits only once the client's announced action for this
                        // request has run for the commit delay (see serverActionReady).
                        if (!serverActionReady(player, payload.identityId(), payload.actionId(), payload.requestId(), commitDelayMs)) {
                            sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, gun);
                            return;
                        }

                        // The result counts as accepted when the reload changed either the round
                        // count or the loaded ammo type; a reload that leaves both unchanged
                        // reports false. The client's remaining action time is passed on to the
                        // module reload.
                        ResourceLocation beforeAmmoId = GunData.loadedAmmoType(gun);
                        contentGun.getModule().reload(gun, player, payload.actionRemainingMs());
                        sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), GunData.ammo(gun) != before || !Objects.equals(beforeAmmoId, GunData.loadedAmmoType(gun)), gun);
                        return;
                    }

                    sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, gun);
                    return;
                }

                sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
            }
        });
    }

    /**
     * Per-round reload protocol. BEGIN plans a reload and opens a session. Each INSERT commits one
     * round when it carries the matching session id and the next expected ordinal and arrives on
     * time. END closes the session and can rechamber, and CYCLE rechambers without a session. The
     * request id is checked under an action name built from the operation number, for example
     * 'per_round_reload_1' for INSERT.
     */
    private static void handlePerRoundReload(ModPayloads.PerRoundReloadPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                String action = "per_round_reload_" + payload.operation();
                if (!acceptServerRequest(player, action, payload.identityId(), payload.requestId())) {
                    sendActionResult(player, action, payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = perRoundOperationRequiresMainHand(payload.operation()) ? mainHandGun(player, payload.identityId()) : findGun(player, payload.identityId());
                com.selrinia.gwo.content.GunDefinition definition = gun.isEmpty() ? null : WeaponContentRegistry.get(GunData.contentId(gun));
                boolean cycleOperation = payload.operation() == PerRoundReloadPayload.CYCLE;
                // CYCLE needs an enabled cycle action in the gun definition; the other operations
                // need per-round reload to be enabled.
                boolean supported = cycleOperation ? definition != null && definition.cycleAction() != null && definition.cycleAction().enabled() : definition != null && definition.perRoundReload() != null && definition.perRoundReload().enabled();
                if (!gun.isEmpty() && supported) {
                    String sessionKey = String.valueOf(player.getUUID()) + "|" + payload.identityId();
                    long now = System.currentTimeMillis();
                    boolean accepted = false;
                    switch (payload.operation()) {
                        // BEGIN replaces any open session for this gun, so a restarted reload
                        // begins again at ordinal 0.
                        case PerRoundReloadPayload.BEGIN:
                            PerRoundReloadTransaction.Plan plan = PerRoundReloadTransaction.plan(gun, definition, player);
                            if (plan.accepted()) {
                                // The first insert is due after the commit delay of the path's
                                // initial phase. That path depends on the rounds loaded, whether a
                                // round is chambered and whether a cycle is pending.
                                PerRoundReloadPath reloadPath = PerRoundReloadPath.resolve(GunData.ammo(gun), GunData.chamberLoaded(gun), GunData.cycleRequired(gun));
                                long firstCommitAt = now + Math.max(0L, definition.perRoundReload().commitDelayMs(reloadPath.initialPhaseKey()));
                                PER_ROUND_RELOAD_SESSIONS.put(sessionKey, new ServerPerRoundReloadSession(payload.sessionId(), 0, firstCommitAt));
                                accepted = true;
                            }
                            break;
                        case PerRoundReloadPayload.INSERT:
                            ServerPerRoundReloadSession session = PER_ROUND_RELOAD_SESSIONS.get(sessionKey);
                            // An INSERT must name the open session, carry exactly the next ordinal
                            // and arrive no more than 75 ms before the due time. Example: with a
                            // due time of 2000, an insert at 1930 passes (2005 >= 2000) and one at
                            // 1920 fails. A repeated or skipped ordinal is rejected without
                            // changing the session.
                            if (session != null && session.sessionId() == payload.sessionId() && session.nextOrdinal() == payload.ordinal() && now + 75L >= session.nextCommitAtMs()) {
                                PerRoundReloadTransaction.Result result = PerRoundReloadTransaction.commitOne(gun, definition, player);
                                accepted = result.accepted();
                                if (accepted) {
                                    // After a committed round, the next one is due one fallback
                                    // 'insert' duration later and the expected ordinal advances by
                                    // one. A rejected commit leaves both the timing and the
                                    // ordinal unchanged.
                                    long nextCommitAt = now + definition.perRoundReload().fallbackDurationMs("insert");
                                    PER_ROUND_RELOAD_SESSIONS.put(sessionKey, new ServerPerRoundReloadSession(session.sessionId(), session.nextOrdinal() + 1, nextCommitAt));
                                }
                            }
                            break;
                        case PerRoundReloadPayload.END:
                            // END removes the session even when the session id does not match, but
                            // then reports false. A rechamber is attempted only for a matching
                            // session, and its outcome becomes the result.
                            ServerPerRoundReloadSession removedSession = PER_ROUND_RELOAD_SESSIONS.remove(sessionKey);
                            accepted = removedSession != null && removedSession.sessionId() == payload.sessionId();
                            if (accepted && payload.rechamber()) {
                                accepted = PerRoundReloadTransaction.completeReloadRechamber(gun);
                            }
                            break;
                        case PerRoundReloadPayload.CYCLE:
                            // CYCLE does not look at the session map at all.
                            accepted = PerRoundReloadTransaction.completeRechamber(gun);
                    }

                    sendActionResult(player, action, payload.identityId(), payload.requestId(), accepted, gun);
                    return;
                }

                // An unsupported gun or an identity not held as required is reported with the
                // stack as found, which may be empty; sendActionResult then fills in default
                // values.
                sendActionResult(player, action, payload.identityId(), payload.requestId(), false, gun);
            }
        });
    }

    /**
     * Fire mode change. Guns with a transformation definition transform instead, which needs the
     * player to be alive and not a spectator. Registered firearms cycle through their module, and
     * any other content weapon cycles through GunData.cycleMode. Melee weapons and unknown
     * definitions are refused.
     */
    private static void handleCycleMode(ModPayloads.CycleModePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!acceptServerRequest(player, "cycle_mode", payload.identityId(), payload.requestId())) {
                    sendActionResult(player, "cycle_mode", payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                if (gun.isEmpty()) {
                    sendActionResult(player, "cycle_mode", payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                com.selrinia.gwo.content.GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
                if (definition == null || definition.isMeleeWeapon()) {
                    sendActionResult(player, "cycle_mode", payload.identityId(), payload.requestId(), false, gun);
                    return;
                }

                if (definition.transformation() != null) {
                    boolean accepted = player.isAlive() && !player.isSpectator() && GunTransformation.transform(gun, System.currentTimeMillis());
                    if (accepted) {
                        // After a transformation, the inventory is marked changed and the
                        // inventory menu broadcasts its changes, so the updated stack reaches the
                        // client.
                        player.getInventory().setChanged();
                        player.inventoryMenu.broadcastChanges();
                    }

                    sendActionResult(player, "cycle_mode", payload.identityId(), payload.requestId(), accepted, gun);
                    return;
                }

                if (gun.getItem() instanceof ContentGunItem contentGun && WeaponContentRegistry.firearm(GunData.contentId(gun)) != null) {
                    contentGun.getModule().cycleFireMode(gun);
                } else {
                    GunData.cycleMode(gun, definition);
                }

                // Mode cycling is not checked for success; the request is always reported as
                // accepted once this point is reached.
                sendActionResult(player, "cycle_mode", payload.identityId(), payload.requestId(), true, gun);
            }
        });
    }

    /**
     * Melee attack request. The action id must be a melee-family catalogue entry, the request id
     * must be accepted, and the main-hand weapon must have melee enabled and an animation action
     * for this id. Weapons that are themselves melee weapons also need an attack defined for this
     * action and animation state, while firearms with melee need only the action. The attack is
     * scheduled in ServerMeleeSystem and the scheduling outcome is reported.
     */
    private static void handleMelee(ModPayloads.MeleePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                ActionCatalog action = ActionCatalog.find(payload.actionId());
                if (action == null || action.family() != ActionCatalog.Family.MELEE || !acceptServerRequest(player, payload.actionId(), payload.identityId(), payload.requestId())) {
                    sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                if (gun.isEmpty()) {
                    sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                com.selrinia.gwo.content.GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
                if (definition != null && definition.melee() != null && definition.melee().enabled() && definition.animationMachine().action(payload.actionId()) != null && (!definition.isMeleeWeapon() || definition.melee().attack(payload.actionId(), payload.animationState()) != null)) {
                    boolean scheduled = ServerMeleeSystem.schedule(player, gun, payload.identityId(), payload.actionId(), payload.animationState(), payload.requestId(), definition);
                    sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), scheduled, gun);
                    return;
                }

                sendActionResult(player, payload.actionId(), payload.identityId(), payload.requestId(), false, gun);
            }
        });
    }

    /**
     * Changes the ammunition type of the main-hand firearm through AmmoRefitTransaction, using the
     * gun's current capacity. The reply is a RefitAmmoResponsePayload carrying a full copy of the
     * gun's data and the transaction's message and success flag.
     */
    private static void handleRefitAmmo(ModPayloads.RefitAmmoPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!acceptServerRequest(player, "refit_ammo", payload.identityId(), payload.requestId())) {
                    ItemStack authoritative = findGun(player, payload.identityId());
                    // A request id rejected by acceptServerRequest is answered with the data of
                    // the gun wherever it is found, or with an empty tag when it is not found.
                    PacketDistributor.sendToPlayer(player, new ModPayloads.RefitAmmoResponsePayload(payload.identityId(), payload.requestId(), copyData(authoritative), "stale or duplicate ammunition refit request", false), new CustomPacketPayload[0]);
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                // An unparsable ammo id gives null, which sends the request to the failure reply
                // below.
                ResourceLocation ammoId = ResourceLocation.tryParse(payload.ammoId());
                com.selrinia.gwo.content.GunDefinition definition = gun.isEmpty() ? null : WeaponContentRegistry.get(GunData.contentId(gun));
                if (gun.getItem() instanceof ContentGunItem contentGun && definition != null && ammoId != null && WeaponContentRegistry.firearm(GunData.contentId(gun)) != null) {
                    int capacity = contentGun.getGun().getAmmoCapacity(gun);
                    AmmoRefitTransaction.Result result = AmmoRefitTransaction.apply(player, gun, definition, ammoId, capacity);
                    if (result.accepted()) {
                        // The gun is told its data changed only when the refit was accepted.
                        contentGun.getGun().notifyDataChanged(gun);
                    }

                    PacketDistributor.sendToPlayer(player, new ModPayloads.RefitAmmoResponsePayload(payload.identityId(), payload.requestId(), GunData.copyData(gun), result.message(), result.accepted()), new CustomPacketPayload[0]);
                    return;
                }

                PacketDistributor.sendToPlayer(player, new ModPayloads.RefitAmmoResponsePayload(payload.identityId(), payload.requestId(), copyData(gun), "gun identity is no longer in the main hand or ammunition is invalid", false), new CustomPacketPayload[0]);
            }
        });
    }

    /**
     * Sets the laser flag on the main-hand gun with the given identity. There is no request id and
     * no reply, and an identity that is not in the main hand is ignored.
     */
    private static void handleLaserToggle(ModPayloads.LaserTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                if (gun.isEmpty()) {
                    return;
                }

                GunData.setLaserEnabled(gun, payload.enabled());
            }
        });
    }

    /**
     * Forwards the sprint state to ServerSuperSprintSystem with the identity exactly as sent; the
     * gun is not looked up here.
     */
    private static void handleSuperSprint(ModPayloads.SuperSprintPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                ServerSuperSprintSystem.request(player, payload.identityId(), payload.active());
            }
        });
    }

    /**
     * Toggles the magnifier of the active hybrid sight. Acceptance needs an active hybrid sight on
     * the main-hand gun and a current server aim state for this identity. The reply always reports
     * the magnifier state actually stored on the gun.
     */
    private static void handleHybridSightToggle(ModPayloads.HybridSightTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!acceptServerRequest(player, "hybrid_sight", payload.identityId(), payload.requestId())) {
                    sendHybridSightResult(player, payload, false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                com.selrinia.gwo.content.GunDefinition definition = gun.isEmpty() ? null : WeaponContentRegistry.get(GunData.contentId(gun));
                HybridSightState.ActiveSight active = HybridSightState.active(gun, definition);
                boolean accepted = active != null && serverAiming(player, payload.identityId());
                if (accepted) {
                    HybridSightState.setMagnifierEnabled(gun, active, payload.enabled());
                }

                sendHybridSightResult(player, payload, accepted, gun);
            }
        });
    }

    /**
     * Toggles tactical stance on the main-hand gun. The flag changes only while the server sees
     * the player aiming with this identity and TacticalStanceEligibility allows it, and the reply
     * reports the flag as stored.
     */
    private static void handleTacticalStanceToggle(ModPayloads.TacticalStanceTogglePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!acceptServerRequest(player, "tactical_stance", payload.identityId(), payload.requestId())) {
                    sendTacticalStanceResult(player, payload, false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                com.selrinia.gwo.content.GunDefinition definition = gun.isEmpty() ? null : WeaponContentRegistry.get(GunData.contentId(gun));
                boolean accepted = !gun.isEmpty() && serverAiming(player, payload.identityId()) && TacticalStanceEligibility.evaluate(gun, definition).allowed();
                if (accepted) {
                    GunData.setTacticalStanceEnabled(gun, payload.enabled());
                }

                sendTacticalStanceResult(player, payload, accepted, gun);
            }
        });
    }

    /**
     * Fire request. After the verification and request id checks, the main-hand gun must have a
     * non-melee definition and the player must be alive and not a spectator. ServerFirePreparation
     * and then ServerAutomaticFireQueue may take over the request; otherwise the shot is processed
     * at once.
     */
    private static void handleFire(ModPayloads.FirePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!acceptServerRequest(player, "fire", payload.identityId(), payload.requestId())) {
                    sendActionResult(player, "fire", payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                if (gun.isEmpty()) {
                    sendActionResult(player, "fire", payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
                    return;
                }

                com.selrinia.gwo.content.GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
                if (definition == null || definition.isMeleeWeapon()) {
                    sendActionResult(player, "fire", payload.identityId(), payload.requestId(), false, gun);
                    return;
                }

                // Dead or spectating players get a rejected fire result through the same helper
                // used for deferred requests.
                if (!player.isAlive() || player.isSpectator()) {
                    rejectDeferredFireRequest(player, payload);
                    return;
                }

                // When preparation intercepts the request, this handler stops without sending any
                // result itself.
                if (ServerFirePreparation.intercept(player, payload, definition)) {
                    return;
                }

                // When the automatic fire queue defers the request, no result is sent here either.
                if (ServerAutomaticFireQueue.deferIfRequired(player, payload, gun, definition)) {
                    return;
                }

                processAcceptedFireRequest(player, payload);
            }
        });
    }

    /**
     * Ends held fire for a gun identity by releasing both the automatic fire queue and fire
     * preparation. It is not gated by verification and sends no reply.
     */
    private static void handleFireLoopRelease(ModPayloads.FireLoopReleasePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                ServerAutomaticFireQueue.release(player, payload.identityId());
                ServerFirePreparation.release(player, payload.identityId());
            }
        });
    }

    /**
     * Runs one fire request that has passed all gates. The gun is looked up again from the main
     * hand by identity, so a gun that has left the hand is reported as rejected. On a successful
     * shot it plays the remote fire sound, sends the fire tail to tracking players, may echo an
     * animation to the shooter, and sends the confirmed shot visuals to tracking players and the
     * shooter. The action result always follows.
     */
    static void processAcceptedFireRequest(ServerPlayer player, ModPayloads.FirePayload payload) {
        ItemStack gun = mainHandGun(player, payload.identityId());
        if (gun.getItem() instanceof ContentGunItem contentGun && WeaponContentRegistry.firearm(GunData.contentId(gun)) != null) {
            String identityId = GunData.identityId(gun);
            // The client's direction is used only if it lies within MAX_AIM_DIRECTION_DEGREES of
            // the server's view direction.
            Vec3 aimDirection = validatedAimDirection(player, payload.shotDirection());
            int ammoBeforeShot = GunData.ammo(gun);
            com.selrinia.gwo.content.GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
            boolean aiming = serverAiming(player, identityId);
            float aimingProgress = serverAimProgress(player, identityId, definition);
            // A value of -1 means the gun is in charge mode but no charge start was recorded for
            // this identity; the shot is then refused without calling triggerShot.
            int chargeTicks = authoritativeChargeTicks(player, gun, definition);
            // The client's fire event id is turned into a server-side canonical id scoped by
            // shooter and gun identity, and that id is the one other clients receive.
            long canonicalFireEventId = FIRE_EVENT_IDS.canonicalize(player.getUUID().toString(), identityId, payload.fireEventId());
            boolean accepted = chargeTicks >= 0 && contentGun.triggerShot(player, gun, chargeTicks, aiming, aimingProgress, 0.0F, 0.0F, aimDirection, canonicalFireEventId);
            if (accepted) {
                // The sound is chosen from whether this was the last round (ammo was 1 before the
                // shot) and whether the player was aiming.
                ResourceLocation sound = definition == null ? null : ContentGunModule.fireSound(gun, definition, ammoBeforeShot == 1, aiming);
                float soundVolume = 3.5F;
                float soundPitch = 1.0F;
                // Listeners hear the definition's remote variant of the fire sound at volume 3.5
                // and pitch 1.0.
                broadcastRemoteFireSound(player, definition == null ? sound : definition.soundEvents().remote(sound), soundVolume, soundPitch);
                ResourceLocation fireTail = definition == null ? null : ContentGunModule.fireInterruptSound(gun, definition);
                // Tracking players receive the interrupt tail sound at volume 0.65, or an empty
                // name when the gun has none; the last-round flag travels as stopOnly.
                PacketDistributor.sendToPlayersTrackingEntity(player, new ModPayloads.RemoteFireTailPayload(player.getId(), fireTail == null ? "" : fireTail.toString(), 0.65F, soundPitch, ammoBeforeShot == 1), new CustomPacketPayload[0]);
                String fireState = fireAnimationState(ammoBeforeShot, chargeTicks, aiming);
                if (shouldEchoFirstPersonAnimationToShooter(fireState)) {
                    PacketDistributor.sendToPlayer(player, new ModPayloads.AnimationTaskPayload(fireState), new CustomPacketPayload[0]);
                }

                // The direction recorded by the module is preferred; only when none was recorded
                // does the direction fall back to the player's rotation.
                ContentGunModule.ShotResult shotResult = contentGun.getModule().consumeLastShotResult(player, gun);
                Vec3 direction = shotResult == null ? null : shotResult.direction();
                if (direction == null) {
                    direction = canonicalDirection(player, payload);
                }

                // Visual endpoints are capped at the gun's range and never go beyond 22 blocks.
                // Example: a range of 50 gives 22 and a range of 10 gives 10; with no definition,
                // 22 is used.
                double maxEndpointDistance = definition == null ? 22.0 : Math.min(definition.range(), 22.0);
                // canonicalEndpoint returns null for a missing, backward or non-finite endpoint,
                // and the codec then sends that endpoint as absent.
                Vec3 endpoint = canonicalEndpoint(player.getEyePosition(), direction, payload.shotEndpoint(), maxEndpointDistance);
                // Without a shot result, the tracer is treated as visible.
                ModPayloads.ThirdPersonShotPayload shotPayload = new ModPayloads.ThirdPersonShotPayload(player.getId(), identityId, canonicalFireEventId, direction, endpoint, shotResult == null || shotResult.tracerVisible(), MuzzleModifierState.resolve(gun, definition));
                PacketDistributor.sendToPlayersTrackingEntity(player, shotPayload, new CustomPacketPayload[0]);
                // The shooter also receives the confirmed shot, so its own visuals use the same
                // canonical id and endpoint as everyone else's.
                PacketDistributor.sendToPlayer(player, shotPayload, new CustomPacketPayload[0]);
            }

            // The result uses the identity read from the gun, which equals the requested one
            // because mainHandGun matched it.
            sendActionResult(player, "fire", identityId, payload.requestId(), accepted, gun);
        } else {
            sendActionResult(player, "fire", payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
        }
    }

    /**
     * Sends a rejected fire result for a request that will not be run; null arguments are ignored.
     */
    static void rejectDeferredFireRequest(ServerPlayer player, ModPayloads.FirePayload payload) {
        if (player == null || payload == null) {
            return;
        }

        sendActionResult(player, "fire", payload.identityId(), payload.requestId(), false, findGun(player, payload.identityId()));
    }

    /**
     * Tracks when a charge started. A stop report clears the stored charge only if it belongs to
     * the same identity, so a stop for another gun cannot cancel the current charge. A start
     * report needs the main-hand gun in CHARGE mode; it stores the current nanoTime and replaces
     * any earlier start.
     */
    private static void handleChargeState(ModPayloads.ChargeStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!payload.charging()) {
                    ServerChargeState current = CHARGE_STATES.get(player.getUUID());
                    if (current != null && current.identityId().equals(payload.identityId())) {
                        CHARGE_STATES.remove(player.getUUID());
                    }

                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                com.selrinia.gwo.content.GunDefinition definition = gun.isEmpty() ? null : WeaponContentRegistry.get(GunData.contentId(gun));
                if (definition == null || GunData.mode(gun) != FireMode.CHARGE) {
                    return;
                }

                CHARGE_STATES.put(player.getUUID(), new ServerChargeState(payload.identityId(), System.nanoTime()));
            }
        });
    }

    /**
     * Plays the sound at the shooter's position through GwoSounds.playThrottled, with a throttle
     * key built from the shooter's entity id.
     */
    private static void broadcastRemoteFireSound(ServerPlayer player, ResourceLocation sound, float volume, float pitch) {
        GwoSounds.playThrottled(volume, pitch, player.getX(), player.getY(), player.getZ(), player, sound, "remote_fire:" + player.getId(), 20L);
    }

    /**
     * Records whether the player is aiming and relays it. With a content weapon in the main hand,
     * the identity comes from the gun, and the payload may name only that gun or nothing. Without
     * one, only a stop-aiming report is honored, using the identity sent, so aim can still be
     * cleared after the weapon leaves the hand.
     */
    private static void handleAimState(ModPayloads.AimStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                ItemStack gun = player.getMainHandItem();
                String identity = "";
                if (gun.getItem() instanceof ContentWeaponItem && GunData.contentId(gun) != null) {
                    identity = GunData.identityId(gun);
                    if (!payload.identityId().isBlank() && !payload.identityId().equals(identity)) {
                        return;
                    }
                } else if (!payload.aiming()) {
                    identity = payload.identityId();
                }

                // A blank identity, such as a start report while no content weapon is held, is
                // dropped without any update or relay.
                if (identity != null && !identity.isBlank()) {
                    if (payload.aiming()) {
                        long now = System.currentTimeMillis();
                        ServerAimState previous = AIM_STATES.get(player.getUUID());
                        // Example: aim starts at 1000 and is reported again at 1600 for the same
                        // gun. startedAtMs stays 1000 and lastSeenAtMs becomes 1600, so aim
                        // progress keeps growing while the timeout restarts.
                        long startedAtMs = previous != null && previous.aiming() && identity.equals(previous.identityId()) ? previous.startedAtMs() : now;
                        AIM_STATES.put(player.getUUID(), new ServerAimState(identity, true, startedAtMs, now));
                    } else {
                        AIM_STATES.remove(player.getUUID());
                    }

                    PacketDistributor.sendToPlayersTrackingEntity(player, new ModPayloads.ThirdPersonAimPayload(player.getId(), identity, payload.aiming()), new CustomPacketPayload[0]);
                }
            }
        });
    }

    /**
     * Plays an animation sound that the client asked for. Only sounds named by an animation
     * command of the main-hand gun's definition are allowed, and each is replaced by the
     * definition's remote variant before it plays. The throttle key uses the sound name as sent.
     */
    private static void handlePlaySound(ModPayloads.PlaySoundPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                com.selrinia.gwo.content.GunDefinition definition = gun.isEmpty() ? null : WeaponContentRegistry.get(GunData.contentId(gun));
                ResourceLocation sound = ResourceLocation.tryParse(payload.soundName());
                if (definition == null || sound == null || !allowedAnimationSound(definition, sound)) {
                    return;
                }

                sound = definition.soundEvents().remote(sound);
                GwoSounds.playThrottled(1.0F, 1.0F, player.getX(), player.getY(), player.getZ(), player, sound, "animation:" + payload.soundName(), 75L);
            }
        });
    }

    /**
     * Picks the fire animation from charge, last round and aiming. Examples: 1 round left with no
     * charge while aiming gives 'fire_last_ads'; 5 rounds with 3 charge ticks gives 'charge_fire',
     * because charged shots ignore aiming.
     */
    private static String fireAnimationState(int ammoBeforeShot, int chargeTicks, boolean aiming) {
        boolean lastRound = ammoBeforeShot == 1;
        if (chargeTicks > 0) {
            return lastRound ? "charge_fire_last" : "charge_fire";
        } else {
            return lastRound ? (aiming ? "fire_last_ads" : "fire_last") : (aiming ? "fire_ads" : "fire");
        }
    }

    /**
     * Null or blank states, and any state outside the listed fire and reload names, return true;
     * the listed names return false.
     */
    public static boolean shouldEchoFirstPersonAnimationToShooter(String state) {
        return state == null || state.isBlank() || switch (state) {
            case "fire", "fire_ads", "fire_last", "fire_last_ads", "charge_fire", "charge_fire_last", "reload", "reload_empty", "reload_ads",
                 "reload_empty_ads" -> false;
            default -> true;
        };
    }

    /**
     * Applies a submitted module tree to the main-hand weapon. The submission is normalized
     * against the gun's root node and module definitions, validated against attachment rules,
     * checked so loaded ammunition stays compatible, and settled against the player's inventory.
     * Only then are the modules and migrated states written, with ammo adjusted if the magazine
     * slot changed. Every failure replies with the unchanged original data and a message.
     */
    private static void handleCommitModuleTree(ModPayloads.CommitModuleTreePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                if (!verified(player)) {
                    return;
                }

                if (!acceptServerRequest(player, "commit_module_tree", payload.identityId(), payload.requestId())) {
                    ItemStack authoritative = findGun(player, payload.identityId());
                    PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), copyData(authoritative), "stale or duplicate refit request", false), new CustomPacketPayload[0]);
                    return;
                }

                ItemStack gun = mainHandGun(player, payload.identityId());
                if (gun.getItem() instanceof ContentWeaponItem contentGun) {
                    CompoundTag original = GunData.copyData(gun);
                    com.selrinia.gwo.content.GunDefinition definition = WeaponContentRegistry.get(GunData.contentId(gun));
                    // An empty list, or one with more than MAX_MODULE_UNITS entries, is refused
                    // before any normalization.
                    if (definition != null && !payload.modules().isEmpty() && payload.modules().size() <= MAX_MODULE_UNITS) {
                        ResourceLocation contentId = GunData.contentId(gun);
                        ListTag currentModules = GunData.modulesTag(gun);
                        List<ModuleTree.Unit> currentUnits = ModuleTree.read(currentModules);
                        ListTag normalizedModules = ModuleTreeEditor.normalizeSubmittedTree(GunData.rootNodeId(gun), contentId.toString(), definition.moduleTree().modules(), payload.modules());
                        List<ModuleTree.Unit> normalizedUnits = ModuleTree.read(normalizedModules);
                        ModuleAttachmentRules.Result result = ModuleAttachmentRules.validate(contentId, definition, normalizedModules);
                        if (!result.valid()) {
                            PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), original, result.message(), false), new CustomPacketPayload[0]);
                            return;
                        }

                        ResourceLocation loadedAmmoId = GunData.loadedAmmoType(gun);
                        // A gun holding rounds cannot take a tree whose ammo policy rejects the
                        // loaded ammo type. An empty gun, or one with no loaded type, skips this
                        // check.
                        if (GunData.ammo(gun) > 0 && loadedAmmoId != null && !GunAmmoResolver.policy(definition, normalizedUnits).accepts(loadedAmmoId)) {
                            PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), original, "empty the weapon before installing a caliber-conversion attachment", false), new CustomPacketPayload[0]);
                            return;
                        }

                        // The inventory transaction runs after all checks on the tree and before
                        // the gun is changed, so a refused transaction leaves the gun's data as it
                        // was.
                        RefitInventoryTransaction.Result inventoryResult = RefitInventoryTransaction.apply(player, contentId, definition.moduleTree().modules(), currentUnits, normalizedUnits);
                        if (!inventoryResult.accepted()) {
                            PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), original, inventoryResult.message(), false), new CustomPacketPayload[0]);
                            return;
                        }

                        // States are migrated from the old units to the new ones before the
                        // modules are written, so that both land in a single write.
                        CompoundTag migratedStates = ModuleTreeEditor.migrateStates(GunData.statesTag(gun), currentUnits, normalizedUnits);
                        boolean magazineChanged = ModuleTreeEditor.slotModuleChanged(currentUnits, normalizedUnits, "magazine");
                        // Ammo is read before the new modules are written and capacity is read
                        // after, since capacity can depend on the installed magazine.
                        int previousAmmo = contentGun.getGun().getAmmoLeft(gun);
                        GunData.setModulesAndStatesTag(gun, normalizedModules, migratedStates);
                        // Only a change of the module in the 'magazine' slot adjusts ammo, using
                        // GunPlayerModePolicy with the old count and the new capacity.
                        if (magazineChanged) {
                            int newCapacity = contentGun.getGun().getAmmoCapacity(gun);
                            contentGun.getGun().setAmmoLeft(gun, GunPlayerModePolicy.ammoAfterMagazineChange(previousAmmo, newCapacity));
                        }

                        contentGun.getGun().notifyDataChanged(gun);
                        // A success reply carries a fresh copy of the updated data and an empty
                        // message.
                        PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), GunData.copyData(gun), "", true), new CustomPacketPayload[0]);
                        return;
                    }

                    PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), original, "missing gun definition or empty module tree", false), new CustomPacketPayload[0]);
                } else {
                    ItemStack authoritative = findGun(player, payload.identityId());
                    PacketDistributor.sendToPlayer(player, new ModPayloads.CommitModuleTreeResponsePayload(payload.identityId(), payload.requestId(), copyData(authoritative), "gun identity is no longer in the main hand", false), new CustomPacketPayload[0]);
                }
            }
        });
    }

    /**
     * Client side: plays an animation state through ClientAnimationTasks.play(String), found by
     * name. A missing class or method, or an exception thrown inside play, is swallowed.
     */
    private static void handleAnimationTask(ModPayloads.AnimationTaskPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> tasks = Class.forName("com.selrinia.gwo.client.animation.ClientAnimationTasks");
                tasks.getMethod("play", String.class).invoke(null, payload.state());
            } catch (ReflectiveOperationException ignored) {
            }

        });
    }

    /**
     * Client side: passes the confirmed shot to ClientThirdPersonShotHandler.markRemoteShot,
     * looked up by name with the parameter types int, String, long, two Vec3 and four boolean.
     * This list must match the client method exactly, or the lookup fails.
     */
    private static void handleThirdPersonShot(ModPayloads.ThirdPersonShotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> shotHandler = Class.forName("com.selrinia.gwo.client.ClientThirdPersonShotHandler");
                shotHandler.getMethod("markRemoteShot", Integer.TYPE, String.class, Long.TYPE, Vec3.class, Vec3.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE)
                        .invoke(
                                null,
                                payload.entityId(),
                                payload.identityId(),
                                payload.fireEventId(),
                                payload.shotDirection(),
                                payload.shotEndpoint(),
                                payload.tracerVisible(),
                                payload.muzzleModifierState().enabled(),
                                payload.muzzleModifierState().flameEnabled(),
                                payload.muzzleModifierState().smokeEnabled()
                        );
            } catch (ReflectiveOperationException failure) {
                // Failures are counted on every call but logged only while the count before the
                // increment is below 8, so at most eight are logged.
                if (shotCallbackErrors++ < 8) {
                    LogUtils.getLogger().error("Unable to process confirmed shot visual effects", failure);
                }
            }
        });
    }

    /**
     * Client side: passes another player's aim state to markRemoteAiming(int, String, boolean) by
     * reflection; failures are ignored.
     */
    private static void handleThirdPersonAim(ModPayloads.ThirdPersonAimPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class<?> shotHandler = Class.forName("com.selrinia.gwo.client.ClientThirdPersonShotHandler");
                shotHandler.getMethod("markRemoteAiming", Integer.TYPE, String.class, Boolean.TYPE).invoke(null, payload.entityId(), payload.identityId(), payload.aiming());
            } catch (ReflectiveOperationException ignored) {
            }

        });
    }

    /**
     * This and the following client handlers forward the payload unchanged, on the main thread, to
     * the ClientPayloadHandlers method of the same name.
     */
    private static void handleRemoteFireTail(ModPayloads.RemoteFireTailPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleRemoteFireTail", ModPayloads.RemoteFireTailPayload.class, payload);
        });
    }

    private static void handleCommitModuleTreeResponse(ModPayloads.CommitModuleTreeResponsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleCommitModuleTreeResponse", ModPayloads.CommitModuleTreeResponsePayload.class, payload);
        });
    }

    private static void handleRefitAmmoResponse(ModPayloads.RefitAmmoResponsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleRefitAmmoResponse", ModPayloads.RefitAmmoResponsePayload.class, payload);
        });
    }

    private static void handleGunActionResult(ModPayloads.GunActionResultPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleGunActionResult", ModPayloads.GunActionResultPayload.class, payload);
        });
    }

    private static void handleHybridSightToggleResponse(ModPayloads.HybridSightToggleResponsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleHybridSightToggleResponse", ModPayloads.HybridSightToggleResponsePayload.class, payload);
        });
    }

    private static void handleTacticalStanceToggleResponse(ModPayloads.TacticalStanceToggleResponsePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleTacticalStanceToggleResponse", ModPayloads.TacticalStanceToggleResponsePayload.class, payload);
        });
    }

    private static void handleBlockImpact(ModPayloads.BlockImpactPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleBlockImpact", ModPayloads.BlockImpactPayload.class, payload);
        });
    }

    private static void handleHitFeedback(ModPayloads.HitFeedbackPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleHitFeedback", ModPayloads.HitFeedbackPayload.class, payload);
        });
    }

    private static void handleActionStateSnapshot(ModPayloads.ActionStateSnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            invokeClientPayloadHandler("handleActionStateSnapshot", ModPayloads.ActionStateSnapshotPayload.class, payload);
        });
    }

    /**
     * Looks up ClientPayloadHandlers, and the named method taking exactly payloadType, on every
     * call. Every ReflectiveOperationException is swallowed. That covers a missing class or method
     * and, because InvocationTargetException is one of them, an exception thrown by the handler
     * itself.
     */
    private static void invokeClientPayloadHandler(String methodName, Class<?> payloadType, Object payload) {
        try {
            Class<?> handlers = Class.forName("com.selrinia.gwo.client.ClientPayloadHandlers");
            handlers.getMethod(methodName, payloadType).invoke(null, payload);
        } catch (ReflectiveOperationException ignored) {
        }

    }

    /**
     * A null player is never verified.
     */
    private static boolean verified(ServerPlayer player) {
        return player != null && VERIFIED_CLIENTS.contains(player.getUUID());
    }

    /**
     * Null becomes an empty string, and longer text is cut to maxLength characters. Example:
     * 'abcdef' with a limit of 4 gives 'abcd'.
     */
    private static String safe(String value, int maxLength) {
        String normalized = value == null ? "" : value;
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * Returns the main-hand stack only when it is a content weapon whose identity id equals the
     * one asked for. Otherwise, and for a null or blank identity, it returns ItemStack.EMPTY.
     * Handlers use this so an action applies only to the gun the client named.
     */
    private static ItemStack mainHandGun(ServerPlayer player, String identityId) {
        if (player != null && identityId != null && !identityId.isBlank()) {
            ItemStack gun = player.getMainHandItem();
            return gun.getItem() instanceof ContentWeaponItem && identityId.equals(GunData.identityId(gun)) ? gun : ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Finds a content weapon by identity so its state can be reported back. It checks the main
     * hand first, then the offhand, then every inventory slot in order, and returns the first
     * match or ItemStack.EMPTY.
     */
    private static ItemStack findGun(ServerPlayer player, String identityId) {
        if (player != null && identityId != null && !identityId.isBlank()) {
            ItemStack main = player.getMainHandItem();
            if (main.getItem() instanceof ContentWeaponItem && identityId.equals(GunData.identityId(main))) {
                return main;
            } else {
                ItemStack off = player.getOffhandItem();
                if (off.getItem() instanceof ContentWeaponItem && identityId.equals(GunData.identityId(off))) {
                    return off;
                } else {
                    for(int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
                        ItemStack candidate = player.getInventory().getItem(slot);
                        if (candidate.getItem() instanceof ContentWeaponItem && identityId.equals(GunData.identityId(candidate))) {
                            return candidate;
                        }
                    }

                    return ItemStack.EMPTY;
                }
            }
        } else {
            return ItemStack.EMPTY;
        }
    }

    public static boolean acceptClientResponse(String action, String identityId, long requestId) {
        return ActionRequestSequences.acceptClientResponse(action, identityId, requestId);
    }

    public static void markClientRequest(String identityId, long requestId) {
        ActionRequestSequences.markClientRequest(identityId, requestId);
    }

    /**
     * Server-side request id gate used by most request handlers. Each handler passes its own
     * action name, such as 'fire' or 'refit_ammo', along with the identity and request id.
     */
    static boolean acceptServerRequest(UUID playerId, String action, String identityId, long requestId) {
        return ActionRequestSequences.acceptServerRequest(playerId, action, identityId, requestId);
    }

    static void clearServerRequestSequences() {
        ActionRequestSequences.clearServerRequestSequences();
    }

    /**
     * Per-player variant, called from Lifecycle on logout.
     */
    private static void clearServerRequestSequences(UUID playerId) {
        ActionRequestSequences.clearServerRequestSequences(playerId);
    }

    public static void clearClientResponseSequences() {
        ActionRequestSequences.clearClientResponseSequences();
    }

    /**
     * A null player is always refused.
     */
    private static boolean acceptServerRequest(ServerPlayer player, String action, String identityId, long requestId) {
        return player != null && acceptServerRequest(player.getUUID(), action, identityId, requestId);
    }

    /**
     * Builds a MechanicalWeaponSnapshot from the gun and sends it with the verdict. For a null or
     * empty stack, the snapshot uses ammo -1, capacity 0, mode ordinal 0, modify id 0, empty ammo
     * ids and false flags. The remaining cycle time is measured against the current clock and is
     * never negative: a cycle ready at 5000 gives 300 at 4700 and 0 at 5200.
     */
    private static void sendActionResult(ServerPlayer player, String action, String identityId, long requestId, boolean accepted, ItemStack gun) {
        int ammo = gun != null && !gun.isEmpty() ? GunData.ammo(gun) : -1;
        int capacity = gun != null && !gun.isEmpty() ? GunData.capacity(gun) : 0;
        int mode = gun != null && !gun.isEmpty() ? GunData.mode(gun).ordinal() : 0;
        int modifyId = gun != null && !gun.isEmpty() ? GunData.modifyId(gun) : 0;
        ResourceLocation loadedAmmoId = gun != null && !gun.isEmpty() ? GunData.loadedAmmoType(gun) : null;
        ResourceLocation selectedAmmoId = gun != null && !gun.isEmpty() ? GunData.selectedAmmoType(gun) : null;
        boolean chamberLoaded = gun != null && !gun.isEmpty() && GunData.chamberLoaded(gun);
        boolean cycleRequired = gun != null && !gun.isEmpty() && GunData.cycleRequired(gun);
        long cycleReadyRemainingMs = gun != null && !gun.isEmpty() ? Math.max(0L, GunData.cycleReadyAtMs(gun) - System.currentTimeMillis()) : 0L;
        MechanicalWeaponSnapshot snapshot = new MechanicalWeaponSnapshot(ammo, capacity, loadedAmmoId == null ? "" : loadedAmmoId.toString(), selectedAmmoId == null ? "" : selectedAmmoId.toString(), mode, modifyId, chamberLoaded, cycleRequired, cycleReadyRemainingMs);
        PacketDistributor.sendToPlayer(player, new ModPayloads.GunActionResultPayload(action, identityId, requestId, accepted, snapshot), new CustomPacketPayload[0]);
    }

    /**
     * Reports the magnifier state stored on the gun, which keeps its previous value when a request
     * is rejected. It reports false when there is no active hybrid sight.
     */
    private static void sendHybridSightResult(ServerPlayer player, ModPayloads.HybridSightTogglePayload request, boolean accepted, ItemStack gun) {
        com.selrinia.gwo.content.GunDefinition definition = gun != null && !gun.isEmpty() ? WeaponContentRegistry.get(GunData.contentId(gun)) : null;
        HybridSightState.ActiveSight active = HybridSightState.active(gun, definition);
        boolean enabled = active != null && HybridSightState.magnifierEnabled(gun, active);
        PacketDistributor.sendToPlayer(player, new ModPayloads.HybridSightToggleResponsePayload(request.identityId(), request.requestId(), enabled, accepted), new CustomPacketPayload[0]);
    }

    /**
     * Reports the stored tactical stance flag, or false for a missing gun.
     */
    private static void sendTacticalStanceResult(ServerPlayer player, ModPayloads.TacticalStanceTogglePayload request, boolean accepted, ItemStack gun) {
        boolean enabled = gun != null && !gun.isEmpty() && GunData.tacticalStanceEnabled(gun);
        PacketDistributor.sendToPlayer(player, new ModPayloads.TacticalStanceToggleResponsePayload(request.identityId(), request.requestId(), enabled, accepted), new CustomPacketPayload[0]);
    }

    /**
     * Null or empty stacks give a new empty tag, so responses always carry data.
     */
    private static CompoundTag copyData(ItemStack gun) {
        return gun != null && !gun.isEmpty() ? GunData.copyData(gun) : new CompoundTag();
    }

    /**
     * A sound is allowed when any command in any of the definition's animation command lists names
     * exactly this sound.
     */
    private static boolean allowedAnimationSound(com.selrinia.gwo.content.GunDefinition definition, ResourceLocation sound) {
        return definition != null && sound != null && definition.animationCommands().values().stream().flatMap(Collection::stream).anyMatch((command) -> sound.equals(command.sound()));
    }

    /**
     * Charge duration in ticks for a shot. Outside charge mode the result is 0. In charge mode
     * without a stored start for this gun it is -1, and the shot is refused. Otherwise elapsed
     * nanoseconds are divided by 50,000,000 and clamped to 0..max(1, chargeMaxTicks): 1.23 s gives
     * 24 ticks, capped to 20 when chargeMaxTicks is 20. In charge mode the stored start is removed
     * whether or not it matches.
     */
    private static int authoritativeChargeTicks(ServerPlayer player, ItemStack gun, com.selrinia.gwo.content.GunDefinition definition) {
        if (definition != null && GunData.mode(gun) == FireMode.CHARGE) {
            ServerChargeState state = CHARGE_STATES.remove(player.getUUID());
            if (state != null && state.identityId().equals(GunData.identityId(gun))) {
                long elapsedNanos = Math.max(0L, System.nanoTime() - state.startedNanos());
                long elapsedTicks = elapsedNanos / 50000000L;
                return (int)Math.clamp(elapsedTicks, 0L, (long)Math.max(1, definition.chargeMaxTicks()));
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns the player's current view direction; the payload is not consulted.
     */
    private static Vec3 canonicalDirection(ServerPlayer player, ModPayloads.FirePayload payload) {
        return Vec3.directionFromRotation(player.getXRot(), player.getYRot());
    }

    /**
     * Uses the client's direction only when it is finite, not near zero length, and within
     * MAX_AIM_DIRECTION_DEGREES of the server's view direction; otherwise it returns the server
     * direction. The dot product is clamped before acos, because a rounding error slightly above 1
     * would give NaN. Example: a client vector 30 degrees off is kept, and one 40 degrees off is
     * replaced.
     */
    static Vec3 validatedAimDirection(ServerPlayer player, Vec3 requested) {
        Vec3 serverDirection = Vec3.directionFromRotation(player.getXRot(), player.getYRot()).normalize();
        if (finite(requested) && !(requested.lengthSqr() < 1.0E-6)) {
            Vec3 normalized = requested.normalize();
            double dot = Mth.clamp(serverDirection.dot(normalized), -1.0, 1.0);
            double angleDegrees = Math.toDegrees(Math.acos(dot));
            return angleDegrees <= MAX_AIM_DIRECTION_DEGREES ? normalized : serverDirection;
        } else {
            return serverDirection;
        }
    }

    private static boolean serverAiming(ServerPlayer player, String identityId) {
        return validServerAimState(player, identityId) != null;
    }

    /**
     * Aim progress from 0 to 1, based on how long the current aim state has lasted; it is 0 when
     * the player is not aiming with this identity.
     */
    private static float serverAimProgress(ServerPlayer player, String identityId, com.selrinia.gwo.content.GunDefinition definition) {
        ServerAimState state = validServerAimState(player, identityId);
        return state == null ? 0.0F : aimProgress(state.startedAtMs(), System.currentTimeMillis(), definition);
    }

    /**
     * Returns the stored aim state only when it has the same identity, was refreshed within
     * AIM_STATE_TIMEOUT_MS and is marked as aiming. A timed-out state is removed; a state for a
     * different identity is left in place and null is returned.
     */
    private static ModPayloads.ServerAimState validServerAimState(ServerPlayer player, String identityId) {
        ServerAimState state = AIM_STATES.get(player.getUUID());
        if (state != null && identityId != null && identityId.equals(state.identityId())) {
            if (System.currentTimeMillis() - state.lastSeenAtMs() > AIM_STATE_TIMEOUT_MS) {
                AIM_STATES.remove(player.getUUID());
                return null;
            } else {
                return state.aiming() ? state : null;
            }
        } else {
            return null;
        }
    }

    /**
     * Example: with a 250 ms transition, aiming for 100 ms gives 0.4. After 300 ms the value
     * clamps to 1.0, and a start time in the future clamps to 0.
     */
    static float aimProgress(long startedAtMs, long nowMs, com.selrinia.gwo.content.GunDefinition definition) {
        long durationMs = aimTransitionDurationMs(definition);
        return Math.clamp((float)(nowMs - startedAtMs) / durationMs, 0.0F, 1.0F);
    }

    /**
     * Milliseconds for the 'ads_up' channel: its duration in seconds times 1000, divided by its
     * speed. A channel without a positive duration uses 0.25 s, still divided by its own speed;
     * with no channel at all, the speed is 1. Speed is floored at 0.001 and the result at 1 ms.
     * Example: duration 0.3 at speed 1.5 gives 200 ms, and no channel gives 250 ms.
     */
    static long aimTransitionDurationMs(com.selrinia.gwo.content.GunDefinition definition) {
        GunDefinition.AnimationChannel channel = definition != null && definition.animationController() != null ? definition.animationController().channel("ads_up") : null;
        float duration = channel != null && !(channel.duration() <= 0.0F) ? channel.duration() : 0.25F;
        float speed = channel == null ? 1.0F : Math.max(0.001F, channel.speed());
        return Math.max(1L, Math.round(duration * 1000.0F / speed));
    }

    /**
     * Projects the requested endpoint onto the shot line from the origin and clamps the distance
     * to maxDistance, so the result always lies on that line. Example: origin (0,0,0), direction
     * (0,0,2) and requested (3,0,10) give a projected distance of 10 and the result (0,0,10); with
     * a maximum of 8 the result is (0,0,8). The result is null when any input is non-finite, the
     * direction is near zero, maxDistance is not positive, or the endpoint is at or behind the
     * origin.
     */
    static Vec3 canonicalEndpoint(Vec3 origin, Vec3 direction, Vec3 requestedEndpoint, double maxDistance) {
        if (finite(origin) && finite(direction) && !(direction.lengthSqr() < 1.0E-6) && finite(requestedEndpoint) && Double.isFinite(maxDistance) && !(maxDistance <= 0.0)) {
            Vec3 normalized = direction.normalize();
            double projectedDistance = requestedEndpoint.subtract(origin).dot(normalized);
            if (Double.isFinite(projectedDistance) && !(projectedDistance <= 0.0)) {
                return origin.add(normalized.scale(Math.min(projectedDistance, maxDistance)));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Null, or any NaN or infinite component, counts as not finite.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Writes a presence flag followed by three doubles; null and non-finite vectors are both sent
     * as absent.
     */
    private static void writeOptionalVec3(ByteBuf buffer, Vec3 value) {
        boolean present = finite(value);
        buffer.writeBoolean(present);
        if (present) {
            buffer.writeDouble(value.x);
            buffer.writeDouble(value.y);
            buffer.writeDouble(value.z);
        }

    }

    /**
     * Reads what writeOptionalVec3 wrote and also maps decoded non-finite values to null, so
     * receivers only ever see null or finite vectors.
     */
    private static Vec3 readOptionalVec3(ByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        } else {
            Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            return finite(value) ? value : null;
        }
    }

    /**
     * Clears the server-side state kept by this class and related systems when a player leaves or
     * the server stops.
     */
    @EventBusSubscriber(modid = "gwo")
    public static final class Lifecycle {
        private Lifecycle() {
        }

        @SubscribeEvent
        public static void playerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
            GunCooldowns.removePlayer(event.getEntity().getUUID());
            ServerFirePreparation.removePlayer(event.getEntity().getUUID());
            ModPayloads.FIRE_EVENT_IDS.removeShooter(event.getEntity().getUUID().toString());
            ModPayloads.AIM_STATES.remove(event.getEntity().getUUID());
            ModPayloads.CHARGE_STATES.remove(event.getEntity().getUUID());
            ServerMeleeSystem.removePlayer(event.getEntity().getUUID());
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerSuperSprintSystem.removePlayer(player);
            }

            ModPayloads.VERIFIED_CLIENTS.remove(event.getEntity().getUUID());
            ModPayloads.clearServerRequestSequences(event.getEntity().getUUID());
            // Composite keys begin with the UUID followed by '|', so a prefix match drops every
            // gun and action entry belonging to this player.
            String prefix = String.valueOf(event.getEntity().getUUID()) + "|";
            ModPayloads.PER_ROUND_RELOAD_SESSIONS.keySet().removeIf((key) -> key.startsWith(prefix));
            ModPayloads.ACTION_STATES.keySet().removeIf((key) -> key.startsWith(prefix));
            ModPayloads.ARMOR_PLATE_SESSIONS.remove(event.getEntity().getUUID());
        }

        @SubscribeEvent
        public static void serverStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
            GunCooldowns.clear();
            ServerFirePreparation.clear();
            ModPayloads.FIRE_EVENT_IDS.clear();
            ModPayloads.AIM_STATES.clear();
            ModPayloads.CHARGE_STATES.clear();
            ServerMeleeSystem.clear();
            ServerSuperSprintSystem.clear(event.getServer());
            ModPayloads.VERIFIED_CLIENTS.clear();
            ModPayloads.clearServerRequestSequences();
            ModPayloads.clearClientResponseSequences();
            ModPayloads.PER_ROUND_RELOAD_SESSIONS.clear();
            ModPayloads.ACTION_STATES.clear();
            ModPayloads.ARMOR_PLATE_SESSIONS.clear();
        }
    }

    /**
     * startedAtMs drives aim progress, and lastSeenAtMs drives the timeout.
     */
    private record ServerAimState(String identityId, boolean aiming, long startedAtMs, long lastSeenAtMs) {
    }

    /**
     * Charge start in System.nanoTime units, tied to a single gun identity.
     */
    private record ServerChargeState(String identityId, long startedNanos) {
    }

    /**
     * The ordinal and earliest commit time that the next INSERT must meet.
     */
    private record ServerPerRoundReloadSession(long sessionId, int nextOrdinal, long nextCommitAtMs) {
    }

    /**
     * Last accepted action state. startedAtMs is when this instance was first seen, and commit
     * delays are measured from it.
     */
    private record ServerActionState(String instanceId, long sequence, String actionId, String state, String phase, int progress, long startedAtMs) {
    }

    /**
     * lastCommitMs and commits stay 0 until the first accepted commit.
     */
    private record ArmorPlateSession(long sequence, long startedAtMs, long lastCommitMs, int commits) {
    }

    /**
     * The client's content manifest digest, sent so the server can verify it before accepting
     * gameplay requests.
     */
    public record ContentManifestPayload(String digest) implements CustomPacketPayload {
        public static final Type<ContentManifestPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "content_manifest"));
        public static final StreamCodec<ByteBuf, ContentManifestPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ContentManifestPayload::digest, ContentManifestPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Magazine reload request; actionId selects a plain or a fast reload.
     */
    public record ReloadPayload(String actionId, String identityId, long requestId, long actionRemainingMs) implements CustomPacketPayload {
        public static final Type<ReloadPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "reload"));
        public static final StreamCodec<ByteBuf, ReloadPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.actionId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeLong(payload.actionRemainingMs());
        }, (buf) -> {
            return new ReloadPayload(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readLong());
        });

        /**
         * A null action id becomes empty, and the client's remaining action time is clamped to
         * 0..10000 ms. Example: 15000 becomes 10000, and -5 becomes 0.
         */
        public ReloadPayload {
            actionId = actionId == null ? "" : actionId;
            actionRemainingMs = Math.clamp(actionRemainingMs, 0L, 10000L);
        }

        /**
         * Convenience constructor for a plain reload.
         */
        public ReloadPayload(String identityId, long requestId, long actionRemainingMs) {
            this("reload", identityId, requestId, actionRemainingMs);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Per-round reload request. operation is one of the constants below, ordinal numbers the
     * INSERTs within a session starting from 0, and rechamber is read only for END.
     */
    public record PerRoundReloadPayload(String identityId, long requestId, long sessionId, int operation, int ordinal, boolean rechamber) implements CustomPacketPayload {
        public static final int BEGIN = 0;
        public static final int INSERT = 1;
        public static final int END = 2;
        public static final int CYCLE = 3;
        public static final Type<PerRoundReloadPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "per_round_reload"));
        public static final StreamCodec<ByteBuf, PerRoundReloadPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeLong(payload.sessionId());
            ByteBufCodecs.VAR_INT.encode(buf, payload.operation());
            ByteBufCodecs.VAR_INT.encode(buf, payload.ordinal());
            buf.writeBoolean(payload.rechamber());
        }, (buf) -> {
            return new PerRoundReloadPayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readLong(), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Fire mode cycle request, identified by gun identity and request id.
     */
    public record CycleModePayload(String identityId, long requestId) implements CustomPacketPayload {
        public static final Type<CycleModePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "cycle_mode"));
        public static final StreamCodec<ByteBuf, CycleModePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
        }, (buf) -> {
            return new CycleModePayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Melee request; for weapons that are themselves melee weapons, animationState selects the
     * attack.
     */
    public record MeleePayload(String actionId, String animationState, String identityId, long requestId) implements CustomPacketPayload {
        public static final Type<MeleePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "melee"));
        public static final StreamCodec<ByteBuf, MeleePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.actionId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.animationState());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
        }, (buf) -> {
            return new MeleePayload(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong());
        });

        /**
         * Convenience constructor with an empty animation state.
         */
        public MeleePayload(String actionId, String identityId, long requestId) {
            this(actionId, "", identityId, requestId);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Laser on or off for the gun with this identity; no request id is carried, so no reply is
     * matched to it.
     */
    public record LaserTogglePayload(String identityId, boolean enabled) implements CustomPacketPayload {
        public static final Type<LaserTogglePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "laser_toggle"));
        public static final StreamCodec<ByteBuf, LaserTogglePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, LaserTogglePayload::identityId, ByteBufCodecs.BOOL, LaserTogglePayload::enabled, LaserTogglePayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Requested sprint state, tagged with a gun identity.
     */
    public record SuperSprintPayload(String identityId, boolean active) implements CustomPacketPayload {
        public static final Type<SuperSprintPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "super_sprint"));
        public static final StreamCodec<ByteBuf, SuperSprintPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SuperSprintPayload::identityId, ByteBufCodecs.BOOL, SuperSprintPayload::active, SuperSprintPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Magnifier toggle request carrying the desired state.
     */
    public record HybridSightTogglePayload(String identityId, long requestId, boolean enabled) implements CustomPacketPayload {
        public static final Type<HybridSightTogglePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "hybrid_sight_toggle"));
        public static final StreamCodec<ByteBuf, HybridSightTogglePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeBoolean(payload.enabled());
        }, (buf) -> {
            return new HybridSightTogglePayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reply with the magnifier state actually stored and whether the request was accepted.
     */
    public record HybridSightToggleResponsePayload(String identityId, long requestId, boolean enabled, boolean accepted) implements CustomPacketPayload {
        public static final Type<HybridSightToggleResponsePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "hybrid_sight_toggle_response"));
        public static final StreamCodec<ByteBuf, HybridSightToggleResponsePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeBoolean(payload.enabled());
            buf.writeBoolean(payload.accepted());
        }, (buf) -> {
            return new HybridSightToggleResponsePayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readBoolean(), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tactical stance toggle request carrying the desired state.
     */
    public record TacticalStanceTogglePayload(String identityId, long requestId, boolean enabled) implements CustomPacketPayload {
        public static final Type<TacticalStanceTogglePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "tactical_stance_toggle"));
        public static final StreamCodec<ByteBuf, TacticalStanceTogglePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeBoolean(payload.enabled());
        }, (buf) -> {
            return new TacticalStanceTogglePayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reply with the stance flag actually stored and whether the request was accepted.
     */
    public record TacticalStanceToggleResponsePayload(String identityId, long requestId, boolean enabled, boolean accepted) implements CustomPacketPayload {
        public static final Type<TacticalStanceToggleResponsePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "tactical_stance_toggle_response"));
        public static final StreamCodec<ByteBuf, TacticalStanceToggleResponsePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeBoolean(payload.enabled());
            buf.writeBoolean(payload.accepted());
        }, (buf) -> {
            return new TacticalStanceToggleResponsePayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readBoolean(), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Fire request. Direction and endpoint are optional and each is sent with a presence flag, so
     * either may decode as null.
     */
    public record FirePayload(String identityId, long requestId, long fireEventId, Vec3 shotDirection, Vec3 shotEndpoint) implements CustomPacketPayload {
        public static final Type<FirePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "fire"));
        public static final StreamCodec<ByteBuf, FirePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeLong(payload.fireEventId());
            ModPayloads.writeOptionalVec3(buf, payload.shotDirection());
            ModPayloads.writeOptionalVec3(buf, payload.shotEndpoint());
        }, (buf) -> {
            return new FirePayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readLong(), ModPayloads.readOptionalVec3(buf), ModPayloads.readOptionalVec3(buf));
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Announces that the client is preparing to fire the gun with this identity.
     */
    public record FirePreparePayload(String identityId) implements CustomPacketPayload {
        public static final Type<FirePreparePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "fire_prepare"));
        public static final StreamCodec<ByteBuf, FirePreparePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, FirePreparePayload::identityId, FirePreparePayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record FireLoopReleasePayload(String identityId) implements CustomPacketPayload {
        public static final Type<FireLoopReleasePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "fire_loop_release"));
        public static final StreamCodec<ByteBuf, FireLoopReleasePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, FireLoopReleasePayload::identityId, FireLoopReleasePayload::new);

        /**
         * A null identity becomes empty, so the codec can always write it.
         */
        public FireLoopReleasePayload {
            identityId = identityId == null ? "" : identityId;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Start or stop of charging for the gun with this identity.
     */
    public record ChargeStatePayload(String identityId, boolean charging) implements CustomPacketPayload {
        public static final Type<ChargeStatePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "charge_state"));
        public static final StreamCodec<ByteBuf, ChargeStatePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, ChargeStatePayload::identityId, ByteBufCodecs.BOOL, ChargeStatePayload::charging, ChargeStatePayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Animation state sent to the shooter's own client, played by ClientAnimationTasks.
     */
    public record AnimationTaskPayload(String state) implements CustomPacketPayload {
        public static final Type<AnimationTaskPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "animation_task"));
        public static final StreamCodec<ByteBuf, AnimationTaskPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, AnimationTaskPayload::state, AnimationTaskPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Muzzle flash and smoke flags for a shot, carried inside ThirdPersonShotPayload.
     */
    public record MuzzleModifierState(boolean enabled, boolean flameEnabled, boolean smokeEnabled) {
        /**
         * Starts from the definition's muzzle settings, with all flags true when there are none,
         * then walks the installed modules in tree order. The first module whose definition sets
         * muzzle_flash_override or muzzle_smoke_override to true decides the overridden flags and
         * ends the search, after which enabled becomes flame or smoke. Example: base flags all
         * true plus a module with a flash override and muzzle_flash_enabled false give flame
         * false, smoke true and enabled true.
         */
        private static MuzzleModifierState resolve(ItemStack stack, com.selrinia.gwo.content.GunDefinition definition) {
            com.selrinia.gwo.content.GunDefinition.MuzzleEffectSettings base = definition == null ? null : definition.muzzleEffect();
            boolean enabled = base == null || base.enabled();
            boolean flame = base == null || base.flameEnabled();
            boolean smoke = base == null || base.smokeEnabled();
            if (definition != null) {
                for(ModuleTree.Unit unit : ModuleTree.read(GunData.modulesTag(stack))) {
                    GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
                    if (module != null) {
                        // State values go through Boolean.parseBoolean, so anything other than
                        // 'true' in any letter case counts as false.
                        boolean flashOverride = Boolean.parseBoolean(module.states().getOrDefault("muzzle_flash_override", "false"));
                        boolean smokeOverride = Boolean.parseBoolean(module.states().getOrDefault("muzzle_smoke_override", "false"));
                        if (flashOverride || smokeOverride) {
                            if (flashOverride) {
                                flame = Boolean.parseBoolean(module.states().getOrDefault("muzzle_flash_enabled", Boolean.toString(flame)));
                            }

                            if (smokeOverride) {
                                smoke = Boolean.parseBoolean(module.states().getOrDefault("muzzle_smoke_enabled", Boolean.toString(smoke)));
                            }

                            enabled = flame || smoke;
                            break;
                        }
                    }
                }
            }

            return new MuzzleModifierState(enabled, flame, smoke);
        }
    }

    /**
     * Confirmed shot for third-person visuals. Direction and endpoint are optional, and the muzzle
     * state travels as three booleans after the tracer flag.
     */
    public record ThirdPersonShotPayload(int entityId, String identityId, long fireEventId, Vec3 shotDirection, Vec3 shotEndpoint, boolean tracerVisible, MuzzleModifierState muzzleModifierState) implements CustomPacketPayload {
        public static final Type<ThirdPersonShotPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "third_person_shot"));
        public static final StreamCodec<ByteBuf, ThirdPersonShotPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.VAR_INT.encode(buf, payload.entityId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.fireEventId());
            ModPayloads.writeOptionalVec3(buf, payload.shotDirection());
            ModPayloads.writeOptionalVec3(buf, payload.shotEndpoint());
            buf.writeBoolean(payload.tracerVisible());
            buf.writeBoolean(payload.muzzleModifierState().enabled());
            buf.writeBoolean(payload.muzzleModifierState().flameEnabled());
            buf.writeBoolean(payload.muzzleModifierState().smokeEnabled());
        }, (buf) -> {
            return new ThirdPersonShotPayload(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), ModPayloads.readOptionalVec3(buf), ModPayloads.readOptionalVec3(buf), buf.readBoolean(), new MuzzleModifierState(buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        });

        /**
         * The convenience constructors default the tracer to visible, and the shorter one sends no
         * direction or endpoint.
         */
        public ThirdPersonShotPayload(int entityId, String identityId, long fireEventId, Vec3 shotDirection, Vec3 shotEndpoint, MuzzleModifierState muzzleModifierState) {
            this(entityId, identityId, fireEventId, shotDirection, shotEndpoint, true, muzzleModifierState);
        }

        public ThirdPersonShotPayload(int entityId, String identityId, long fireEventId, MuzzleModifierState muzzleModifierState) {
            this(entityId, identityId, fireEventId, null, null, true, muzzleModifierState);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record AimStatePayload(String identityId, boolean aiming) implements CustomPacketPayload {
        public static final Type<AimStatePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "aim_state"));
        public static final StreamCodec<ByteBuf, AimStatePayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, AimStatePayload::identityId, ByteBufCodecs.BOOL, AimStatePayload::aiming, AimStatePayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ThirdPersonAimPayload(int entityId, String identityId, boolean aiming) implements CustomPacketPayload {
        public static final Type<ThirdPersonAimPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "third_person_aim"));
        public static final StreamCodec<ByteBuf, ThirdPersonAimPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, ThirdPersonAimPayload::entityId, ByteBufCodecs.STRING_UTF8, ThirdPersonAimPayload::identityId, ByteBufCodecs.BOOL, ThirdPersonAimPayload::aiming, ThirdPersonAimPayload::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Tail sound for other clients, where an empty soundName means the gun has none. The entity id
     * is written here as a fixed four-byte int, unlike the VarInt used by the other entity-bearing
     * payloads.
     */
    public record RemoteFireTailPayload(int entityId, String soundName, float volume, float pitch, boolean stopOnly) implements CustomPacketPayload {
        public static final Type<RemoteFireTailPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "remote_fire_tail"));
        public static final StreamCodec<ByteBuf, RemoteFireTailPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeInt(payload.entityId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.soundName());
            buf.writeFloat(payload.volume());
            buf.writeFloat(payload.pitch());
            buf.writeBoolean(payload.stopOnly());
        }, (buf) -> {
            return new RemoteFireTailPayload(buf.readInt(), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readFloat(), buf.readFloat(), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Damage and distance reading for a target hit by the given fire event.
     */
    public record TargetReadingPayload(long fireEventId, int targetEntityId, float damage, double distance) implements CustomPacketPayload {
        public static final Type<TargetReadingPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "target_reading"));
        public static final StreamCodec<ByteBuf, TargetReadingPayload> STREAM_CODEC = StreamCodec.of((buf, value) -> {
            buf.writeLong(value.fireEventId());
            buf.writeInt(value.targetEntityId());
            buf.writeFloat(value.damage());
            buf.writeDouble(value.distance());
        }, (buf) -> {
            return new TargetReadingPayload(buf.readLong(), buf.readInt(), buf.readFloat(), buf.readDouble());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Hit marker feedback for a fire event; feedbackType is one of the constants below.
     */
    public record HitFeedbackPayload(long fireEventId, int targetEntityId, int feedbackType, Vec3 hitLocation) implements CustomPacketPayload {
        public static final int BODY = 0;
        public static final int ARMOR = 1;
        public static final int HEADSHOT = 2;
        public static final int HELMET = 3;
        public static final int HELMET_HEAVY = 4;
        public static final int ARMOR_BREAK = 5;
        public static final int HELMET_BREAK = 6;
        public static final int HELMET_HEAVY_BREAK = 7;
        public static final int KILL = 8;
        public static final int HEADSHOT_KILL = 9;
        public static final Type<HitFeedbackPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "hit_feedback"));
        /**
         * hitLocation is written without a presence flag; the compact constructor replaces null
         * with Vec3.ZERO so there is always a value to write.
         */
        public static final StreamCodec<ByteBuf, HitFeedbackPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeLong(payload.fireEventId());
            ByteBufCodecs.VAR_INT.encode(buf, payload.targetEntityId());
            ByteBufCodecs.VAR_INT.encode(buf, payload.feedbackType());
            buf.writeDouble(payload.hitLocation().x);
            buf.writeDouble(payload.hitLocation().y);
            buf.writeDouble(payload.hitLocation().z);
        }, (buf) -> {
            return new HitFeedbackPayload(buf.readLong(), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        });

        /**
         * Out-of-range feedback types are clamped into BODY..HEADSHOT_KILL; for example, 12
         * becomes 9.
         */
        public HitFeedbackPayload {
            feedbackType = Math.clamp(feedbackType, BODY, HEADSHOT_KILL);
            hitLocation = hitLocation == null ? Vec3.ZERO : hitLocation;
        }

        /**
         * Picks the most significant feedback. Kills come first, then a broken helmet on a
         * headshot, then broken armor, then a helmeted headshot, then a plain headshot, and
         * finally an armored or plain body hit. Example: a non-lethal headshot that breaks a heavy
         * helmet gives HELMET_HEAVY_BREAK, and a body shot that breaks armor gives ARMOR_BREAK.
         */
        public static int classify(boolean headshot, boolean killed, boolean armored, boolean armorBroken, boolean helmetArmored, boolean helmetHeavy, boolean helmetBroken) {
            if (headshot && killed) {
                return HEADSHOT_KILL;
            } else if (killed) {
                return KILL;
            } else if (headshot && helmetBroken) {
                return helmetHeavy ? HELMET_HEAVY_BREAK : HELMET_BREAK;
            } else if (armorBroken) {
                return ARMOR_BREAK;
            } else if (headshot && helmetArmored) {
                return helmetHeavy ? HELMET_HEAVY : HELMET;
            } else if (headshot) {
                return HEADSHOT;
            } else {
                return armored ? ARMOR : BODY;
            }
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client request to play an animation sound. Its strings use FriendlyByteBuf writeUtf and
     * readUtf with their default maximum length.
     */
    public record PlaySoundPayload(String identityId, String soundName) implements CustomPacketPayload {
        public static final Type<PlaySoundPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "play_sound"));
        public static final StreamCodec<FriendlyByteBuf, PlaySoundPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeUtf(payload.identityId());
            buf.writeUtf(payload.soundName());
        }, (buf) -> {
            return new PlaySoundPayload(buf.readUtf(), buf.readUtf());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Module tree submission. Decoding limits the NBT read through an accounter of 2,097,152
     * bytes.
     */
    public record CommitModuleTreePayload(String identityId, long requestId, ListTag modules) implements CustomPacketPayload {
        public static final Type<CommitModuleTreePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "commit_module_tree"));
        public static final StreamCodec<FriendlyByteBuf, CommitModuleTreePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeUtf(payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeNbt(payload.modules());
        }, (buf) -> {
            return new CommitModuleTreePayload(buf.readUtf(), buf.readLong(), (ListTag)buf.readNbt(NbtAccounter.create(2097152L)));
        });

        /**
         * A null identity or module list becomes an empty value; handleCommitModuleTree later
         * refuses an empty list.
         */
        public CommitModuleTreePayload {
            identityId = identityId == null ? "" : identityId;
            modules = modules == null ? new ListTag() : modules;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Refit reply with the gun data to adopt, a message and a success flag. Its NBT is read under
     * the same 2,097,152 byte limit.
     */
    public record CommitModuleTreeResponsePayload(String identityId, long requestId, CompoundTag data, String message, boolean success) implements CustomPacketPayload {
        public static final Type<CommitModuleTreeResponsePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "commit_module_tree_response"));
        public static final StreamCodec<FriendlyByteBuf, CommitModuleTreeResponsePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeUtf(payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeNbt(payload.data());
            buf.writeUtf(payload.message());
            buf.writeBoolean(payload.success());
        }, (buf) -> {
            return new CommitModuleTreeResponsePayload(buf.readUtf(), buf.readLong(), (CompoundTag)buf.readNbt(NbtAccounter.create(2097152L)), buf.readUtf(), buf.readBoolean());
        });

        /**
         * Nulls become empty values so the codec can write every field.
         */
        public CommitModuleTreeResponsePayload {
            identityId = identityId == null ? "" : identityId;
            data = data == null ? new CompoundTag() : data;
            message = message == null ? "" : message;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Ammunition refit request naming the new ammo type as a resource location string.
     */
    public record RefitAmmoPayload(String identityId, long requestId, String ammoId) implements CustomPacketPayload {
        public static final Type<RefitAmmoPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "refit_ammo"));
        public static final StreamCodec<ByteBuf, RefitAmmoPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.ammoId());
        }, (buf) -> {
            return new RefitAmmoPayload(ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), ByteBufCodecs.STRING_UTF8.decode(buf));
        });

        /**
         * Nulls become empty strings; an empty ammo id later fails ResourceLocation.tryParse or
         * the refit transaction.
         */
        public RefitAmmoPayload {
            identityId = identityId == null ? "" : identityId;
            ammoId = ammoId == null ? "" : ammoId;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Ammunition refit reply with the gun data to adopt, a message and a success flag.
     */
    public record RefitAmmoResponsePayload(String identityId, long requestId, CompoundTag data, String message, boolean success) implements CustomPacketPayload {
        public static final Type<RefitAmmoResponsePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "refit_ammo_response"));
        public static final StreamCodec<FriendlyByteBuf, RefitAmmoResponsePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeUtf(payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeNbt(payload.data());
            buf.writeUtf(payload.message());
            buf.writeBoolean(payload.success());
        }, (buf) -> {
            return new RefitAmmoResponsePayload(buf.readUtf(), buf.readLong(), (CompoundTag)buf.readNbt(NbtAccounter.create(2097152L)), buf.readUtf(), buf.readBoolean());
        });

        public RefitAmmoResponsePayload {
            identityId = identityId == null ? "" : identityId;
            data = data == null ? new CompoundTag() : data;
            message = message == null ? "" : message;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Result of a gun action, with a mechanical snapshot flattened into fields. The decoder floors
     * the remaining cycle time at 0.
     */
    public record GunActionResultPayload(String action, String identityId, long requestId, boolean accepted, int ammo, int capacity, String loadedAmmoId, String selectedAmmoId, int fireModeOrdinal, int modifyId, boolean chamberLoaded, boolean cycleRequired, long cycleReadyRemainingMs) implements CustomPacketPayload {
        public static final Type<GunActionResultPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "gun_action_result"));
        public static final StreamCodec<ByteBuf, GunActionResultPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.action());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            buf.writeLong(payload.requestId());
            buf.writeBoolean(payload.accepted());
            ByteBufCodecs.VAR_INT.encode(buf, payload.ammo());
            ByteBufCodecs.VAR_INT.encode(buf, payload.capacity());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.loadedAmmoId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.selectedAmmoId());
            ByteBufCodecs.VAR_INT.encode(buf, payload.fireModeOrdinal());
            ByteBufCodecs.VAR_INT.encode(buf, payload.modifyId());
            buf.writeBoolean(payload.chamberLoaded());
            buf.writeBoolean(payload.cycleRequired());
            buf.writeLong(payload.cycleReadyRemainingMs());
        }, (buf) -> {
            return new GunActionResultPayload(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), buf.readBoolean(), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), buf.readBoolean(), buf.readBoolean(), Math.max(0L, buf.readLong()));
        });

        /**
         * A null snapshot gives the same defaults that sendActionResult uses for a missing gun:
         * ammo -1, capacity 0, and empty or false values for the rest.
         */
        public GunActionResultPayload(String action, String identityId, long requestId, boolean accepted, MechanicalWeaponSnapshot snapshot) {
            this(action, identityId, requestId, accepted, snapshot == null ? -1 : snapshot.ammo(), snapshot == null ? 0 : snapshot.capacity(), snapshot == null ? "" : snapshot.loadedAmmoId(), snapshot == null ? "" : snapshot.selectedAmmoId(), snapshot == null ? 0 : snapshot.fireModeOrdinal(), snapshot == null ? 0 : snapshot.modifyId(), snapshot != null && snapshot.chamberLoaded(), snapshot != null && snapshot.cycleRequired(), snapshot == null ? 0L : snapshot.cycleReadyRemainingMs());
        }

        /**
         * Rebuilds the snapshot from the flattened fields.
         */
        public MechanicalWeaponSnapshot mechanicalSnapshot() {
            return new MechanicalWeaponSnapshot(this.ammo, this.capacity, this.loadedAmmoId, this.selectedAmmoId, this.fireModeOrdinal, this.modifyId, this.chamberLoaded, this.cycleRequired, this.cycleReadyRemainingMs);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client report of an action's lifecycle; status is one of the constants below.
     */
    public record ActionStatePayload(String identityId, String instanceId, long sequence, String actionId, String state, String phase, int progress, int status) implements CustomPacketPayload {
        public static final int STARTED = 0;
        public static final int UPDATED = 1;
        public static final int PAUSED = 2;
        public static final int RESUMED = 3;
        public static final int COMPLETED = 4;
        public static final int CANCELED = 5;
        public static final Type<ActionStatePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "action_state"));
        public static final StreamCodec<ByteBuf, ActionStatePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.identityId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.instanceId());
            buf.writeLong(payload.sequence());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.actionId());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.state());
            ByteBufCodecs.STRING_UTF8.encode(buf, payload.phase());
            ByteBufCodecs.VAR_INT.encode(buf, payload.progress());
            ByteBufCodecs.VAR_INT.encode(buf, payload.status());
        }, (buf) -> {
            return new ActionStatePayload(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readLong(), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf));
        });

        /**
         * Text fields are cut to fixed lengths of 128 or 64 characters, with nulls turned into
         * empty strings. The sequence is floored at 0, progress is clamped to 0..1000 and status
         * to STARTED..CANCELED. Example: status 9 becomes CANCELED, and progress 1500 becomes
         * 1000.
         */
        public ActionStatePayload {
            identityId = ModPayloads.safe(identityId, 128);
            instanceId = ModPayloads.safe(instanceId, 128);
            actionId = ModPayloads.safe(actionId, 64);
            state = ModPayloads.safe(state, 128);
            phase = ModPayloads.safe(phase, 64);
            sequence = Math.max(0L, sequence);
            progress = Math.clamp(progress, 0, 1000);
            status = Math.clamp(status, STARTED, CANCELED);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Action state echoed back with the acting player's entity id and the server's verdict.
     */
    public record ActionStateSnapshotPayload(int entityId, String identityId, String instanceId, long sequence, String actionId, String state, String phase, int progress, int status, boolean accepted) implements CustomPacketPayload {
        public static final Type<ActionStateSnapshotPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "action_state_snapshot"));
        /**
         * The inner fields reuse ActionStatePayload's codec, so they pass through its
         * normalization on both encode and decode.
         */
        public static final StreamCodec<ByteBuf, ActionStateSnapshotPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.VAR_INT.encode(buf, payload.entityId());
            ActionStatePayload.STREAM_CODEC.encode(buf, new ActionStatePayload(payload.identityId(), payload.instanceId(), payload.sequence(), payload.actionId(), payload.state(), payload.phase(), payload.progress(), payload.status()));
            buf.writeBoolean(payload.accepted());
        }, (buf) -> {
            int entityId = ByteBufCodecs.VAR_INT.decode(buf);
            ActionStatePayload state = ActionStatePayload.STREAM_CODEC.decode(buf);
            return new ActionStateSnapshotPayload(entityId, state.identityId(), state.instanceId(), state.sequence(), state.actionId(), state.state(), state.phase(), state.progress(), state.status(), buf.readBoolean());
        });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Armor plate request; the operation is sent as one byte and read back unsigned.
     */
    public record ArmorPlateActionPayload(long sequence, int operation) implements CustomPacketPayload {
        public static final int START = 0;
        public static final int COMMIT = 1;
        public static final int STOP = 2;
        public static final int REMOVE = 3;
        public static final int SYNC = 4;
        public static final Type<ArmorPlateActionPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "armor_plate_action"));
        public static final StreamCodec<ByteBuf, ArmorPlateActionPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeLong(payload.sequence());
            buf.writeByte(payload.operation());
        }, (buf) -> {
            return new ArmorPlateActionPayload(buf.readLong(), buf.readUnsignedByte());
        });

        /**
         * Operations above REMOVE are clamped to REMOVE and negative sequences to 0; for example,
         * operation 4 is read as 3.
         */
        public ArmorPlateActionPayload {
            sequence = Math.max(0L, sequence);
            operation = Math.clamp(operation, START, REMOVE);
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Armor plate reply, or an unsolicited sync, carrying the player's armor points.
     */
    public record ArmorPlateStatePayload(long sequence, int operation, float points, boolean accepted) implements CustomPacketPayload {
        public static final Type<ArmorPlateStatePayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "armor_plate_state"));
        public static final StreamCodec<ByteBuf, ArmorPlateStatePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
            buf.writeLong(payload.sequence());
            buf.writeByte(payload.operation());
            buf.writeFloat(payload.points());
            buf.writeBoolean(payload.accepted());
        }, (buf) -> {
            return new ArmorPlateStatePayload(buf.readLong(), buf.readUnsignedByte(), buf.readFloat(), buf.readBoolean());
        });

        /**
         * The operation is clamped to START..SYNC and the points to 0..30; NaN or infinite points
         * are sent as 0.
         */
        public ArmorPlateStatePayload {
            sequence = Math.max(0L, sequence);
            operation = Math.clamp(operation, ArmorPlateActionPayload.START, ArmorPlateActionPayload.SYNC);
            points = Float.isFinite(points) ? Math.clamp(points, 0.0F, 30.0F) : 0.0F;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Impact position and int color for an energy hit effect; location must be non-null for
     * encoding.
     */
    public record EnergyImpactPayload(Vec3 location, int color) implements CustomPacketPayload {
        public static final Type<EnergyImpactPayload> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("gwo", "energy_impact"));
        public static final StreamCodec<ByteBuf, EnergyImpactPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
            buf.writeDouble(p.location.x);
            buf.writeDouble(p.location.y);
            buf.writeDouble(p.location.z);
            buf.writeInt(p.color);
        }, buf -> new EnergyImpactPayload(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readInt()));

        public Type<EnergyImpactPayload> type() {
            return TYPE;
        }
    }

    /**
     * Block impact effect in compact form. The block position is packed into a long, and the hit
     * point inside the block is quantized per axis to 0..4095. The face ordinal, material and size
     * each take one byte, followed by a seed and the block state id as a VarInt.
     */
    public record BlockImpactPayload(long packedBlockPos, int localX, int localY, int localZ, int face, int material, int halfSize, int seed, int blockStateId)
            implements CustomPacketPayload {
        public static final Type<BlockImpactPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("gwo", "block_impact"));

        public static final StreamCodec<ByteBuf, BlockImpactPayload> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeLong(payload.packedBlockPos());
                    buf.writeShort(payload.localX());
                    buf.writeShort(payload.localY());
                    buf.writeShort(payload.localZ());
                    buf.writeByte(payload.face());
                    buf.writeByte(payload.material());
                    buf.writeByte(payload.halfSize());
                    buf.writeInt(payload.seed());
                    ByteBufCodecs.VAR_INT.encode(buf, payload.blockStateId());
                },
                buf -> new BlockImpactPayload(
                        buf.readLong(),
                        buf.readUnsignedShort(),
                        buf.readUnsignedShort(),
                        buf.readUnsignedShort(),
                        buf.readUnsignedByte(),
                        buf.readUnsignedByte(),
                        buf.readUnsignedByte(),
                        buf.readInt(),
                        ByteBufCodecs.VAR_INT.decode(buf)
                )
        );

        /**
         * Clamps fields to what the codec can carry and decode. Local coordinates go to 0..4095,
         * face to a valid Direction ordinal, material to one byte, half size to 16..192 in 1/1024
         * block units (0.015625 to 0.1875 blocks), and the state id to non-negative values.
         */
        public BlockImpactPayload {
            localX = Math.clamp(localX, 0, 4095);
            localY = Math.clamp(localY, 0, 4095);
            localZ = Math.clamp(localZ, 0, 4095);
            face = Math.clamp(face, 0, Direction.values().length - 1);
            material = Math.clamp(material, 0, 255);
            halfSize = Math.clamp(halfSize, 16, 192);
            blockStateId = Math.max(0, blockStateId);
        }

        /**
         * Builds the payload from a world hit. Example: a hit at x 10.5 on the block at x 10 gives
         * a local offset of 0.5, quantized to round(2047.5) = 2048. A half size of 0.1 blocks
         * gives round(102.4) = 102.
         */
        public static BlockImpactPayload create(
                BlockPos pos,
                Vec3 hit,
                Direction face,
                int material,
                float halfSizeBlocks,
                int seed,
                int blockStateId
        ) {
            return new BlockImpactPayload(
                    pos.asLong(),
                    quantize(hit.x - pos.getX()),
                    quantize(hit.y - pos.getY()),
                    quantize(hit.z - pos.getZ()),
                    face.ordinal(),
                    material,
                    Math.round(halfSizeBlocks * 1024.0F),
                    seed,
                    blockStateId
            );
        }

        public BlockPos blockPos() {
            return BlockPos.of(packedBlockPos);
        }

        /**
         * Reverses the quantization, so positions come back within about 1/8190 of a block of the
         * original. Example: localX 2048 gives an offset of about 0.50012.
         */
        public Vec3 hitLocation() {
            BlockPos pos = blockPos();
            return new Vec3(
                    pos.getX() + localX / 4095.0D,
                    pos.getY() + localY / 4095.0D,
                    pos.getZ() + localZ / 4095.0D
            );
        }

        /**
         * Index into Direction.values(); the compact constructor keeps face in range.
         */
        public Direction direction() {
            return Direction.values()[face];
        }

        /**
         * Half size in blocks; for example, 102 gives about 0.0996.
         */
        public float halfSizeBlocks() {
            return halfSize / 1024.0F;
        }

        /**
         * Offsets outside 0..1 are clamped first, so a hit slightly outside the block lands on its
         * edge.
         */
        private static int quantize(double value) {
            return (int) Math.round(Math.clamp(value, 0.0D, 1.0D) * 4095.0D);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Workbench craft request: the client's open menu id, a recipe index and the number of
     * batches, each sent as a four-byte int.
     */
    public record WorkbenchCraftPayload(int menuId, int recipe, int batches) implements CustomPacketPayload {
        public static final Type<WorkbenchCraftPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("gwo", "workbench_craft"));

        public static final StreamCodec<ByteBuf, WorkbenchCraftPayload> STREAM_CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeInt(payload.menuId());
                    buffer.writeInt(payload.recipe());
                    buffer.writeInt(payload.batches());
                },
                buffer -> new WorkbenchCraftPayload(buffer.readInt(), buffer.readInt(), buffer.readInt())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
