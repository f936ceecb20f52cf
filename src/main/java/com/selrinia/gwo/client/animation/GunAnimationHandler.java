/*
 * Turns named gun animation states into playback on the client's runtime animation channels,
 * through one shared instance. Every startState and appendState call funnels into playState.
 * playState looks up the gun definition's settings for the state, picks a channel with
 * resolveActionChannel, and works out loop, last-frame hold, speed, clip window and duration. It
 * then collects the state's commands and starts or queues the segment, following any configured
 * nextState chain on the same channel. The other methods query or cut active channels, so aiming,
 * sight calibration and hip fire settles can react, and list the states for an aim transition.
 */
package com.selrinia.gwo.client.animation;

import com.selrinia.gwo.animation.CodAnimationNames;
import com.selrinia.gwo.animation.FireAnimationStates;
import com.selrinia.gwo.client.runtime.RuntimeAnimationChannelHandler;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.content.GunDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class GunAnimationHandler {
    /**
     * Each constant is an exact state or channel key; go by the values, since several differ from
     * their names (DRAW is "raise", HOLSTER is "drop"). RECOIL, SPRINT, AIM_TRANSITION,
     * EMPTY_STATE, HAND_ACTION and SWITCH_FIRE_MODE double as channel names in
     * resolveActionChannel.
     */
    public static final String DRAW = "raise";
    public static final String FIRE_PRE = "fire_pre";
    public static final String FIRE = "fire";
    public static final String FIRE_POST = "fire_post";
    public static final String FIRE_SETTLE = "fire_settle";
    public static final String AIM_FIRE = "fire_ads";
    public static final String AIM_FIRE_SETTLE = "fire_settle_ads";
    public static final String FIRE_LAST = "fire_last";
    public static final String FIRE_LAST_ADS = "fire_last_ads";
    public static final String FIRE_LAST_SETTLE = "fire_last_settle";
    public static final String AIM_FIRE_LAST_SETTLE = "fire_last_settle_ads";
    public static final String CHARGE_FIRE = "charge_fire";
    public static final String CHARGE_FIRE_LAST = "charge_fire_last";
    public static final String DRY_FIRE = "dry_fire";
    public static final String AIM_DRY_FIRE = "aim_dry_fire";
    public static final String RELOAD = "reload";
    public static final String EMPTY_RELOAD = "reload_empty";
    public static final String AIM_RELOAD = "reload_ads";
    public static final String EMPTY_AIM_RELOAD = "reload_empty_ads";
    public static final String ACTION = "action";
    public static final String HAND_ACTION = "hand_action";
    public static final String INSPECT = "inspect";
    public static final String EMPTY_INSPECT = "inspect_empty";
    public static final String RECOIL = "recoil";
    public static final String HOLSTER = "drop";
    public static final String HOLSTER_EMPTY = "drop_empty";
    public static final String SWITCH_FIRE_MODE = "switch_fire_mode";
    public static final String AIM_SWITCH_FIRE_MODE = "aim_switch_fire_mode";
    public static final String SWITCH_TO_SEMI = "selectsemi_on";
    public static final String SWITCH_TO_BURST = "switch_to_burst";
    public static final String SWITCH_TO_AUTO = "selectsemi_off";
    public static final String SWITCH_TO_CHARGE = "switch_to_charge";
    public static final String AIM_SWITCH_TO_SEMI = "selectsemi_on_ads";
    public static final String AIM_SWITCH_TO_BURST = "aim_switch_to_burst";
    public static final String AIM_SWITCH_TO_AUTO = "selectsemi_off_ads";
    public static final String AIM_SWITCH_TO_CHARGE = "aim_switch_to_charge";
    public static final String FIRE_MODE_STATE = "fire_mode_state";
    public static final String FIREMODE_SEMI_STATIC = "firemode_semi_static";
    public static final String FIREMODE_BURST_STATIC = "firemode_burst_static";
    public static final String FIREMODE_AUTO_STATIC = "firemode_auto_static";
    public static final String FIREMODE_CHARGE_STATIC = "firemode_charge_static";
    public static final String SELECT_FIRE_EMPTY = "select_fire_empty";
    public static final String AIM_SELECT_FIRE_EMPTY = "aim_select_fire_empty";
    public static final String AIM_TRANSITION = "aim_transition";
    public static final String AIM_IN = "ads_up";
    public static final String AIM_OUT = "ads_down";
    public static final String AIM_DOWN_SETTLE = "ads_down_settle";
    public static final String EMPTY_STATE = "empty_state";
    public static final String EMPTY_ADDITIVE = "empty_additive";
    public static final String BULLET_ADDITIVE = "bullet_additive";
    public static final String SPRINT = "sprint";
    public static final String SPRINT_IN = "sprint_in";
    public static final String SPRINT_LOOP = "sprint_loop";
    public static final String SPRINT_OUT = "sprint_out";
    public static final String SUPER_SPRINT_IN = "super_sprint_in";
    public static final String SUPER_SPRINT_LOOP = "super_sprint_loop";
    public static final String SUPER_SPRINT_OUT = "super_sprint_out";
    public static final String MELEE_MISS_01 = "melee_miss_01";
    public static final String MELEE_MISS_02 = "melee_miss_02";
    public static final String MELEE_MISS_03 = "melee_miss_03";
    public static final String MELEE_HIT_01 = "melee_hit_01";
    public static final String MELEE_HIT_02 = "melee_hit_02";
    public static final String MELEE_HIT_03 = "melee_hit_03";
    public static final String MELEE_FATAL_01 = "melee_fatal_01";

    public static final GunAnimationHandler INSTANCE = new GunAnimationHandler();
    /**
     * Taken once from RuntimeGunClient.INSTANCE when INSTANCE is built, and used by every method
     * here except clear.
     */
    private final RuntimeAnimationChannelHandler channels = RuntimeGunClient.INSTANCE.animations();

    private GunAnimationHandler() {
    }

    /**
     * Raw start with no definition lookup, so none of playState's channel choice, clip window,
     * command or nextState logic applies.
     */
    public void start(String channel, String state, float durationSeconds, boolean loop, boolean keepLastFrame) {
        channels.start(channel, state, durationSeconds, loop, keepLastFrame);
    }

    public void start(String channel, String state, float durationSeconds, boolean loop, boolean keepLastFrame, float speed) {
        channels.start(channel, state, durationSeconds, loop, keepLastFrame, speed);
    }

    /**
     * Same as the overload below with speed fixed at 1.0.
     */
    public void append(String channel, String state, float durationSeconds, boolean loop, boolean keepLastFrame) {
        channels.append(channel, state, durationSeconds, loop, keepLastFrame, 1.0F);
    }

    public void append(String channel, String state, float durationSeconds, boolean loop, boolean keepLastFrame, float speed) {
        channels.append(channel, state, durationSeconds, loop, keepLastFrame, speed);
    }

    /**
     * Single-name forms use the state as both logical and playback name, with no fade-in and an
     * empty owner id.
     */
    public void startState(String state, GunDefinition definition) {
        playState(state, definition, false, null);
    }

    public void startState(String state, GunDefinition definition, ItemStack stack) {
        playState(state, definition, false, stack);
    }

    /**
     * The logical state drives channel choice, hold rules and the sequence's logical name. The
     * playback state names the clip that is played; fade-in here is 0 and owner id empty.
     */
    public void startState(String logicalState, String playbackState, GunDefinition definition, ItemStack stack) {
        playState(logicalState, playbackState, definition, false, stack, 0.0F);
    }

    public void startState(String logicalState, String playbackState, GunDefinition definition, ItemStack stack, float fadeInSeconds) {
        startState(logicalState, playbackState, definition, stack, fadeInSeconds, "");
    }

    public void startState(String logicalState, String playbackState, GunDefinition definition, ItemStack stack, float fadeInSeconds, String ownerId) {
        playState(logicalState, playbackState, definition, false, stack, fadeInSeconds, ownerId);
    }

    public void appendState(String state, GunDefinition definition) {
        playState(state, definition, true, null);
    }

    public void appendState(String state, GunDefinition definition, ItemStack stack) {
        playState(state, definition, true, stack);
    }

    public void appendState(String logicalState, String playbackState, GunDefinition definition, ItemStack stack) {
        appendState(logicalState, playbackState, definition, stack, "");
    }

    public void appendState(String logicalState, String playbackState, GunDefinition definition, ItemStack stack, String ownerId) {
        playState(logicalState, playbackState, definition, true, stack, 0.0F, ownerId);
    }

    private void playState(String state, GunDefinition definition, boolean append, ItemStack stack) {
        playState(state, state, definition, append, stack, 0.0F, "");
    }

    private void playState(String logicalState, String playbackState, GunDefinition definition, boolean append, ItemStack stack, float fadeInSeconds) {
        playState(logicalState, playbackState, definition, append, stack, fadeInSeconds, "");
    }

    /**
     * Shared path for every public start and append form; append selects channels.append instead
     * of channels.start.
     */
    private void playState(String logicalState, String playbackState, GunDefinition definition, boolean append, ItemStack stack, float fadeInSeconds, String ownerId) {
        // Either name stands in for the other when blank or null: logical null with playback
        // "fire_ads" gives "fire_ads" for both; logical "reload" with playback "" gives "reload"
        // for both.
        String state = logicalState == null || logicalState.isBlank() ? playbackState : logicalState;
        String sourceState = playbackState == null || playbackState.isBlank() ? state : playbackState;
        // Only a fresh start resets runtime bone visibility; appended segments keep whatever is
        // currently hidden.
        if (!append) {
            RuntimeBoneVisibility.clear();
        }
        // Settings are looked up under the playback name first. If absent, the logical name's
        // settings are used and the played clip switches to the logical state too, so clip,
        // duration and commands stay consistent.
        GunDefinition.AnimationChannel settings = definition == null ? null : definition.animationController().channel(sourceState);
        if (settings == null && definition != null) {
            settings = definition.animationController().channel(state);
            sourceState = state;
        }
        String channel = resolveActionChannel(state, settings, definition);
        boolean loop = settings != null && settings.loop();
        boolean keepLastFrame = shouldKeepLastFrame(state, settings, definition);
        float speed = settings == null ? 1.0F : settings.speed();
        // A negative clip start is clamped to 0 before the duration is derived from it.
        float clipStartTime = settings == null ? 0.0F : Math.max(0.0F, settings.clipStartTime());
        float duration = playbackDuration(sourceState, definition, settings, clipStartTime);
        // Commands come from the playback name, then the logical name, then an empty list.
        List<GunDefinition.AnimationCommand> commands = definition == null
            ? List.of()
            : definition.animationCommands().getOrDefault(sourceState, definition.animationCommands().getOrDefault(state, List.of()));
        // On the reload channel, including per-round clips routed there, "mask_mag_ammo" commands
        // are dropped before playback.
        if ("reload".equals(channel)) {
            commands = commands.stream()
                .filter(command -> !"mask_mag_ammo".equals(command.type()))
                .toList();
        }
        // Fade-in reaches only the start path; an appended first segment gets no fade value.
        if (append) {
            channels.append(channel, sourceState, duration, loop, keepLastFrame, speed, clipStartTime, stack, commands, state, ownerId);
        } else {
            channels.start(channel, sourceState, duration, loop, keepLastFrame, speed, clipStartTime, stack, commands, state, fadeInSeconds, ownerId);
        }
        // The set is seeded with the played state, so a nextState pointing back to it stops the
        // chain instead of looping.
        if (settings != null && settings.nextState() != null && !settings.nextState().isBlank()) {
            appendConfiguredState(channel, settings.nextState(), definition, stack, ownerId, new HashSet<>(Set.of(sourceState)));
        }
    }

    /**
     * Known states map to shared channels; any other state gets a channel named after itself, e.g.
     * "custom_idle" with no settings plays on channel "custom_idle". The overrides below run in a
     * fixed order, and later ones win.
     */
    static String resolveActionChannel(String state, GunDefinition.AnimationChannel settings, GunDefinition definition) {
        String channel = switch (state) {
            case RELOAD, EMPTY_RELOAD, AIM_RELOAD, EMPTY_AIM_RELOAD -> RELOAD;
            case DRAW, "raise_first", HOLSTER, "raise_first_barcomp", HOLSTER_EMPTY -> HAND_ACTION;
            case INSPECT, EMPTY_INSPECT -> INSPECT;
            case SWITCH_FIRE_MODE, AIM_SWITCH_FIRE_MODE, SWITCH_TO_SEMI, SWITCH_TO_BURST, SWITCH_TO_AUTO, SWITCH_TO_CHARGE,
                 AIM_SWITCH_TO_SEMI, AIM_SWITCH_TO_BURST, AIM_SWITCH_TO_AUTO, AIM_SWITCH_TO_CHARGE,
                 SELECT_FIRE_EMPTY, AIM_SELECT_FIRE_EMPTY -> SWITCH_FIRE_MODE;
            case AIM_IN, AIM_OUT, AIM_DOWN_SETTLE, "down_settle" -> AIM_TRANSITION;
            case EMPTY_ADDITIVE, "idle_empty_additive" -> EMPTY_STATE;
            case FIRE_PRE, FIRE, FIRE_POST, FIRE_SETTLE, AIM_FIRE, AIM_FIRE_SETTLE,
                 FIRE_LAST, FIRE_LAST_ADS, FIRE_LAST_SETTLE, AIM_FIRE_LAST_SETTLE,
                 CHARGE_FIRE, CHARGE_FIRE_LAST, DRY_FIRE, AIM_DRY_FIRE -> RECOIL;
            case SPRINT_IN, SPRINT_LOOP, SPRINT_OUT, SUPER_SPRINT_IN, SUPER_SPRINT_LOOP, "super_sprint_loop_proto", SUPER_SPRINT_OUT -> SPRINT;
            default -> state;
        };
        // A per-round reload clip always beats the table and the layer setting.
        String perRoundChannel = perRoundActionChannel(state, definition);
        if (perRoundChannel != null) {
            channel = perRoundChannel;
        } else if (channel.equals(state) && settings != null && settings.layer() != null && !settings.layer().isBlank()) {
            channel = settings.layer();
        }
        // Melee states go to the hand action channel even over per-round and layer choices.
        if (isMeleeState(state)) {
            channel = HAND_ACTION;
        }
        // Applied last, so a fire action with a layer always uses it: "fire" with layer
        // "fire_layer" skips the earlier layer check (channel "recoil" differs from state) but
        // ends on "fire_layer" here, provided FireAnimationStates counts it as a fire action.
        if (isShootState(state) && settings != null && settings.layer() != null && !settings.layer().isBlank()) {
            channel = settings.layer();
        }
        return channel;
    }

    /**
     * Holds the last frame if the settings ask for it, if the state is a fire endpoint of an
     * enabled cycle action, or if it is a per-round reload clip.
     */
    static boolean shouldKeepLastFrame(String state, GunDefinition.AnimationChannel settings, GunDefinition definition) {
        return (settings != null && settings.keepLastFrame())
            || holdsFireEndpointForCycle(state, definition)
            || perRoundActionChannel(state, definition) != null;
    }

    /**
     * Only the four fire endpoints qualify; settles, dry fires and charge fires never do.
     */
    static boolean holdsFireEndpointForCycle(String state, GunDefinition definition) {
        return definition != null
            && definition.cycleAction() != null
            && definition.cycleAction().enabled()
            && (FIRE.equals(state)
                || AIM_FIRE.equals(state)
                || FIRE_LAST.equals(state)
                || FIRE_LAST_ADS.equals(state));
    }

    /**
     * States without channel settings are skipped silently, which also ends the nextState chain,
     * as does a state the chain has already queued, so a nextState cycle stops.
     */
    private void appendConfiguredState(String channel, String state, GunDefinition definition, ItemStack stack, String ownerId, Set<String> queued) {
        GunDefinition.AnimationChannel settings = definition == null ? null : definition.animationController().channel(state);
        // The set is updated only after settings are found, so a state without settings is not
        // recorded; either case ends the chain here.
        if (settings == null || !queued.add(state)) {
            return;
        }
        float clipStartTime = Math.max(0.0F, settings.clipStartTime());
        float duration = playbackDuration(state, definition, settings, clipStartTime);
        // Chained states read commands only under their own name and skip the reload mask filter.
        List<GunDefinition.AnimationCommand> commands = definition.animationCommands().getOrDefault(state, List.of());
        // Every chained segment stays on the channel of the first state rather than resolving its
        // own.
        channels.append(
            channel,
            state,
            duration,
            settings.loop(),
            settings.keepLastFrame(),
            settings.speed(),
            clipStartTime,
            stack,
            commands,
            state,
            ownerId,
            settings.fadeIn() / Math.max(0.001F, settings.speed())
        );
        String nextState = settings.nextState();
        if (nextState != null && !nextState.isBlank()) {
            appendConfiguredState(channel, nextState, definition, stack, ownerId, queued);
        }
    }

    /**
     * Plays from clipStartTime to the configured end, or to the clip's full length when the end is
     * negative. Clip 1.0, end 0.8, start 0.3 gives 0.5; start 1.2 is capped at the end 0.8 and
     * gives 0.
     */
    private static float playbackDuration(String state, GunDefinition definition, GunDefinition.AnimationChannel settings, float clipStartTime) {
        float clipDuration = durationFor(state, definition);
        float clipEnd = settings == null || settings.clipEndTime() < 0.0F ? clipDuration : Math.min(clipDuration, settings.clipEndTime());
        return Math.max(0.0F, clipEnd - Math.min(clipStartTime, clipEnd));
    }

    private static boolean isShootState(String state) {
        return FireAnimationStates.isFireAction(state);
    }

    private static boolean isMeleeState(String state) {
        return CodAnimationNames.isMelee(state);
    }

    /**
     * Advances the whole runtime gun client, not just these channels.
     */
    public void tick() {
        RuntimeGunClient.INSTANCE.tick();
    }

    /**
     * A playing hip fire clip keeps its current cycle but drops its queued segments; a playing settle is cleared.
     */
    public void cancelHipFireSettleForAim() {
        RuntimeAnimationChannelHandler.Sequence recoil = channels.channel(RECOIL);
        if (recoil == null) {
            return;
        }
        // Aim fire states fall to the default branch and are left running.
        switch (recoil.logicalState()) {
            case FIRE -> channels.discardQueuedSegments(RECOIL);
            case FIRE_LAST -> channels.discardQueuedSegments(RECOIL);
            case FIRE_SETTLE, FIRE_LAST_SETTLE -> channels.clear(RECOIL);
            default -> { }
        }
    }

    /**
     * Clears every channel, not only those named here.
     */
    public void clear() {
        RuntimeGunClient.INSTANCE.animations().clearAll();
    }

    /**
     * Includes the aim transition but not sprint, unlike activeTransientFirstPersonAction; the
     * channels are passed to firstActive in this order.
     */
    public RuntimeAnimationChannelHandler.Sequence activeFirstPersonAction() {
        return channels.firstActive(RELOAD, HAND_ACTION, ACTION, SWITCH_FIRE_MODE, AIM_TRANSITION, RECOIL, INSPECT);
    }

    /**
     * Returns the active transient first-person action while it is still moving, otherwise the aim transition
     * while it is still moving, otherwise null.
     */
    public RuntimeAnimationChannelHandler.Sequence activeSightCalibrationAction() {
        RuntimeAnimationChannelHandler.Sequence transientAction = activeTransientFirstPersonAction();
        // A finished sequence that is still held on its last frame does not count.
        if (isStillMoving(transientAction)) {
            return transientAction;
        }
        RuntimeAnimationChannelHandler.Sequence transition = channels.channel(AIM_TRANSITION);
        return isStillMoving(transition) ? transition : null;
    }

    private static boolean isStillMoving(RuntimeAnimationChannelHandler.Sequence sequence) {
        return sequence != null && !sequence.finished();
    }

    public RuntimeAnimationChannelHandler.Sequence activeTransientFirstPersonAction() {
        return channels.firstActive(RELOAD, HAND_ACTION, ACTION, SWITCH_FIRE_MODE, RECOIL, INSPECT, SPRINT);
    }

    /**
     * Only hand actions and inspect block aiming; reload, recoil, fire mode switches and sprint do
     * not.
     */
    public boolean blocksAiming() {
        return channels.firstActive(HAND_ACTION, INSPECT) != null;
    }

    /**
     * Canted aiming is also blocked by reload, action and fire mode switches, but still not by
     * recoil or sprint.
     */
    public boolean blocksCantedAiming() {
        return channels.firstActive(RELOAD, HAND_ACTION, ACTION, SWITCH_FIRE_MODE, INSPECT) != null;
    }

    /**
     * Entering is always just "ads_up". Leaving plays "ads_down", followed by a settle clip only
     * if the definition has settings for it.
     */
    public static List<String> aimTransitionStates(boolean entering, GunDefinition definition) {
        if (entering) {
            return List.of(AIM_IN);
        }
        // Prefers a defined "down_settle" clip over "ads_down_settle".
        String settle = definition != null && definition.animationController().channel("down_settle") != null
            ? "down_settle"
            : AIM_DOWN_SETTLE;
        boolean hasSettle = definition != null && definition.animationController() != null && definition.animationController().channel(settle) != null;
        return hasSettle ? List.of(AIM_OUT, settle) : List.of(AIM_OUT);
    }

    public RuntimeAnimationChannelHandler.Sequence channel(String channel) {
        return channels.channel(channel);
    }

    /**
     * Returns the reload or action channel when the state is one of the enabled per-round clips,
     * or that clip's paired aim action, and null otherwise.
     */
    private static String perRoundActionChannel(String state, GunDefinition definition) {
        if (state == null || state.isBlank() || definition == null || definition.perRoundReload() == null || !definition.perRoundReload().enabled()) {
            return null;
        }
        // Map values are hip clip states and keys name the clip's role; the first matching entry
        // in the map's iteration order decides.
        for (Map.Entry<String, String> clip : definition.perRoundReload().clips().entrySet()) {
            String hipState = clip.getValue();
            if (hipState == null || hipState.isBlank()) {
                continue;
            }
            String aimState = definition.pairedAimActions().get(hipState);
            if (state.equals(hipState) || state.equals(aimState)) {
                // The "rechamber" role goes to the action channel; every other role goes to
                // reload.
                return "rechamber".equals(clip.getKey()) ? ACTION : RELOAD;
            }
        }
        return null;
    }

    private static float durationFor(String state, GunDefinition definition) {
        // The fallback seconds below are passed to AnimationDurationResolver as the third
        // argument.
        return AnimationDurationResolver.clipDuration(state, definition, fallbackDuration(state));
    }

    /**
     * Fixed lengths in seconds by state; any state not listed, custom ones included, gets 0.25.
     */
    private static float fallbackDuration(String state) {
        return switch (state) {
            case DRAW -> 0.6F;
            case AIM_IN, AIM_OUT -> 0.16F;
            case HOLSTER -> 0.35F;
            case FIRE_PRE -> 0.03F;
            case FIRE -> 0.12F;
            case AIM_FIRE, FIRE_LAST, FIRE_LAST_ADS, CHARGE_FIRE, CHARGE_FIRE_LAST -> 0.22F;
            case FIRE_POST -> 0.10F;
            case FIRE_SETTLE, AIM_FIRE_SETTLE, FIRE_LAST_SETTLE, AIM_FIRE_LAST_SETTLE -> 0.73333335F;
            case DRY_FIRE, AIM_DRY_FIRE -> 0.16F;
            case AIM_DOWN_SETTLE -> 0.26666668F;
            case SWITCH_FIRE_MODE, AIM_SWITCH_FIRE_MODE, SWITCH_TO_SEMI, SWITCH_TO_BURST, SWITCH_TO_AUTO, SWITCH_TO_CHARGE,
                 AIM_SWITCH_TO_SEMI, AIM_SWITCH_TO_BURST, AIM_SWITCH_TO_AUTO, AIM_SWITCH_TO_CHARGE,
                 SELECT_FIRE_EMPTY, AIM_SELECT_FIRE_EMPTY -> 0.25F;
            case EMPTY_ADDITIVE -> 1.0F;
            case RELOAD, AIM_RELOAD -> 1.5F;
            case EMPTY_RELOAD, EMPTY_AIM_RELOAD -> 1.7F;
            case INSPECT, EMPTY_INSPECT -> 2.0F;
            case SPRINT_IN, SPRINT_OUT, SUPER_SPRINT_IN, SUPER_SPRINT_OUT -> 0.2F;
            case SPRINT_LOOP, SUPER_SPRINT_LOOP -> 0.6F;
            case MELEE_MISS_01, MELEE_MISS_02, MELEE_MISS_03,
                 MELEE_HIT_01, MELEE_HIT_02, MELEE_HIT_03, MELEE_FATAL_01 -> 1.3F;
            default -> 0.25F;
        };
    }
}
