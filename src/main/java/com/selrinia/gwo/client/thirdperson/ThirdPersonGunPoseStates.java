/*
 * Keeps a static, unsynchronized map of third-person gun pose states keyed by owner UUID plus gun
 * identity, with ownerless keys used for previews and stack-only lookups. Public methods taking a
 * Player, ItemStack and GunDefinition first require the gun's pose settings to be enabled, then
 * pass raise and lower speeds, shot hold ticks and sprint weight from those settings to
 * package-level overloads working on raw UUIDs and identity strings. Every path that adds a state
 * for a non-null owner first drops that owner's states for other identities, so the owner keeps
 * only the gun it last used. Renderers then read progress and pose flags back by the same keys.
 */
package com.selrinia.gwo.client.thirdperson;

import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ThirdPersonGunPoseStates {
    /**
     * Used by shouldRaiseForAiming: with rawAiming false, an aiming progress of 0.03 still returns
     * true, while 0.02 returns false.
     */
    private static final float AIMING_PROGRESS_THRESHOLD = 0.02F;
    /**
     * A key's owner may be absent for ownerless entries; those are never pruned by
     * retainOwnerIdentity, because its match needs the key's owner to equal a non-null UUID.
     */
    private static final Map<OwnerQualifiedGunKey, ThirdPersonGunPoseState> PLAYER_STATES = new HashMap<>();

    private ThirdPersonGunPoseStates() {
    }

    /**
     * Unlike tickRemote, this creates a state even when not aiming, and always passes shooting as
     * false, since local shots arrive through markShot. An inactive gun clears by the player's
     * main-hand identity, not by the stack passed in.
     */
    public static void tickLocal(Player player, ItemStack stack, GunDefinition definition, boolean aiming) {
        if (player == null) {
            return;
        }

        if (!active(definition, stack)) {
            clear(player);
            return;
        }

        GunDefinition.ThirdPersonPoseSettings settings = definition.thirdPersonPose();

        UUID playerId = player.getUUID();
        String identity = GunData.identityId(stack);
        // Pruning must come before the lookup so switching guns discards the previous gun's state
        // rather than keeping two.
        retainOwnerIdentity(playerId, identity);

        ThirdPersonGunPoseState state = PLAYER_STATES.computeIfAbsent(OwnerQualifiedGunKey.of(playerId, identity), ignored -> new ThirdPersonGunPoseState());
        state.tick(aiming, false, player.isSprinting(), settings.raiseSpeed(), settings.lowerSpeed(), settings.shootHoldTicks(), settings.sprintLowerWeight());
    }

    /**
     * Records the shot under a key with no owner; whether that key is accepted rests on its
     * valid() check in the package-level overload.
     */
    public static void markShot(ItemStack stack, GunDefinition definition) {
        if (!active(definition, stack)) {
            return;
        }

        markShot(null, GunData.identityId(stack), definition.thirdPersonPose().shootHoldTicks());
    }

    public static void markShot(UUID ownerId, ItemStack stack, GunDefinition definition) {
        if (!active(definition, stack)) {
            return;
        }

        markShot(ownerId, GunData.identityId(stack), definition.thirdPersonPose().shootHoldTicks());
    }

    /**
     * A non-blank identity that differs from the held stack's identity is dropped, so a shot for a
     * gun the player no longer holds does not move the current gun's pose; a null or blank
     * identity is taken to mean the held gun.
     */
    public static void markRemoteShot(Player player, ItemStack stack, GunDefinition definition, String identityId) {
        if (player == null || !active(definition, stack)) {
            return;
        }

        String stackIdentity = GunData.identityId(stack);
        if (identityId != null && !identityId.isBlank() && !identityId.equals(stackIdentity)) {
            return;
        }

        GunDefinition.ThirdPersonPoseSettings settings = definition.thirdPersonPose();

        markRemoteShot(
                player.getUUID(),
                stackIdentity,
                settings.shootHoldTicks(),
                settings.raiseSpeed(),
                settings.lowerSpeed(),
                player.isSprinting(),
                settings.sprintLowerWeight()
        );
    }

    /**
     * With aiming false, the package-level overload only advances an existing state and never
     * creates one.
     */
    public static void tickRemote(Player player, ItemStack stack, GunDefinition definition) {
        tickRemote(player, stack, definition, false);
    }

    public static void tickRemote(Player player, ItemStack stack, GunDefinition definition, boolean aiming) {
        if (player == null) {
            return;
        }

        if (!active(definition, stack)) {
            clear(player);
            return;
        }

        GunDefinition.ThirdPersonPoseSettings settings = definition.thirdPersonPose();

        tickRemote(
                player.getUUID(),
                GunData.identityId(stack),
                aiming,
                player.isSprinting(),
                settings.raiseSpeed(),
                settings.lowerSpeed(),
                settings.shootHoldTicks(),
                settings.sprintLowerWeight()
        );
    }

    /**
     * Unlike markRemoteShot, this calls the state's markShot instead of advancing it by a tick,
     * and it also checks the key's own validity.
     */
    static void markShot(UUID playerId, String identityId, int shootHoldTicks) {
        if (identityId == null || identityId.isBlank()) {
            return;
        }

        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(playerId, identityId);
        if (!key.valid()) return;
        retainOwnerIdentity(playerId, key.gunIdentity());
        ThirdPersonGunPoseState state = PLAYER_STATES.computeIfAbsent(key, ignored -> new ThirdPersonGunPoseState());
        state.markShot(shootHoldTicks);
    }

    /**
     * A remote shot advances the state by one tick with shooting true and aiming false, creating
     * the state if it is missing; both the owner and a non-blank identity are required.
     */
    static void markRemoteShot(
            UUID playerId,
            String identityId,
            int shootHoldTicks,
            float raiseSpeed,
            float lowerSpeed,
            boolean sprinting,
            float sprintLowerWeight
    ) {
        if (playerId == null || identityId == null || identityId.isBlank()) return;
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(playerId, identityId);
        retainOwnerIdentity(playerId, key.gunIdentity());

        ThirdPersonGunPoseState state = PLAYER_STATES.computeIfAbsent(key, ignored -> new ThirdPersonGunPoseState());
        state.tick(false, true, sprinting, raiseSpeed, lowerSpeed, shootHoldTicks, sprintLowerWeight);
    }

    static void tickRemote(
            UUID playerId,
            String identityId,
            boolean aiming,
            boolean sprinting,
            float raiseSpeed,
            float lowerSpeed,
            int shootHoldTicks,
            float sprintLowerWeight
    ) {
        if (playerId == null || identityId == null || identityId.isBlank()) return;
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(playerId, identityId);
        retainOwnerIdentity(playerId, key.gunIdentity());

        // A new state is only created while aiming; otherwise an existing one keeps lowering.
        ThirdPersonGunPoseState state = aiming ? PLAYER_STATES.computeIfAbsent(key, ignored -> new ThirdPersonGunPoseState()) : PLAYER_STATES.get(key);
        if (state == null) {
            return;
        }

        state.tick(aiming, false, sprinting, raiseSpeed, lowerSpeed, shootHoldTicks, sprintLowerWeight);
    }

    /**
     * The caller supplies every flag, including shooting, and the state lives under an ownerless
     * key, so no owner-pruning runs here.
     */
    static void tickOwnerlessPreview(
            String identityId,
            boolean aiming,
            boolean shooting,
            boolean sprinting,
            float raiseSpeed,
            float lowerSpeed,
            int shootHoldTicks,
            float sprintLowerWeight
    ) {
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.ownerless(identityId);
        if (!key.valid()) return;
        ThirdPersonGunPoseState state = PLAYER_STATES.computeIfAbsent(key, ignored -> new ThirdPersonGunPoseState());
        state.tick(aiming, shooting, sprinting, raiseSpeed, lowerSpeed, shootHoldTicks, sprintLowerWeight);
    }

    // Drops every state of this owner that belongs to a different gun identity.
    private static void retainOwnerIdentity(UUID ownerId, String identityId) {
        if (ownerId == null) return;
        // Removing through keySet removes the map entries too. For example, if owner A holds
        // states for g1 and g2 and the call passes g2, only A/g1 is removed; a null identityId
        // removes all of A's keys.
        PLAYER_STATES.keySet().removeIf(key -> ownerId.equals(key.ownerId()) && !key.gunIdentity().equals(identityId));
    }

    /**
     * An empty main hand passes an empty identity, so the keyed lookup finds no state and returns
     * 0.
     */
    public static float progress(Player player, float partialTick) {
        if (player == null) return 0.0F;
        ItemStack stack = player.getMainHandItem();
        return progress(player.getUUID(), stack != null && !stack.isEmpty() ? GunData.identityId(stack) : "", partialTick);
    }

    /**
     * Returns the first state found for this owner in HashMap iteration order; because adding
     * paths keep one identity per owner, this is normally the current gun's state.
     */
    static float progress(UUID playerId, float partialTick) {
        if (playerId == null) return 0.0F;
        ThirdPersonGunPoseState state = PLAYER_STATES.entrySet().stream()
                .filter(entry -> playerId.equals(entry.getKey().ownerId()))
                .map(Map.Entry::getValue).findFirst().orElse(null);
        return state == null ? 0.0F : state.progress(partialTick);
    }

    /**
     * Exact owner-and-identity lookup; an invalid key or a missing state both give 0.
     */
    static float progress(UUID playerId, String identityId, float partialTick) {
        OwnerQualifiedGunKey key = OwnerQualifiedGunKey.of(playerId, identityId);
        ThirdPersonGunPoseState state = key.valid() ? PLAYER_STATES.get(key) : null;
        return state == null ? 0.0F : state.progress(partialTick);
    }

    public static float progress(ItemStack stack, float partialTick) {
        if (stack == null || stack.isEmpty()) return 0.0F;

        return progress(GunData.identityId(stack), partialTick);
    }

    /**
     * Looks only at the ownerless entry for this identity, the same one tickOwnerlessPreview
     * writes and debugLines reads.
     */
    static float progress(String identityId, float partialTick) {
        if (identityId == null || identityId.isBlank()) return 0.0F;
        ThirdPersonGunPoseState state = PLAYER_STATES.get(OwnerQualifiedGunKey.ownerless(identityId));
        return state == null ? 0.0F : state.progress(partialTick);
    }

    public record PoseSnapshot(boolean aiming, boolean shooting, boolean sprinting) {
        /**
         * Returned for any key without a state, so callers see aiming, shooting and sprinting all
         * false instead of null.
         */
        private static final PoseSnapshot EMPTY = new PoseSnapshot(false, false, false);
    }

    public static PoseSnapshot snapshot(Player player, ItemStack stack) {
        UUID ownerId = player == null ? null : player.getUUID();
        String identity = stack == null || stack.isEmpty() ? "" : GunData.identityId(stack);
        return snapshot(ownerId, identity);
    }

    /**
     * No validity check is made, so a null owner or blank identity simply finds no state and
     * yields EMPTY.
     */
    public static PoseSnapshot snapshot(UUID ownerId, String identityId) {
        ThirdPersonGunPoseState state = PLAYER_STATES.get(OwnerQualifiedGunKey.of(ownerId, identityId));
        return state == null
                ? PoseSnapshot.EMPTY
                : new PoseSnapshot(state.aiming(), state.shooting(), state.sprinting());
    }

    /**
     * An empty main hand passes an empty identity, which makes the overload below wipe every state
     * this owner has.
     */
    public static void clear(Player player) {
        if (player == null) {
            return;
        }

        ItemStack stack = player.getMainHandItem();
        clear(player.getUUID(), stack != null && !stack.isEmpty() ? GunData.identityId(stack) : "");
    }

    public static void clear(UUID playerId, String identityId) {
        // A blank identity removes all of the owner's states, a null owner with a blank identity
        // removes nothing, and otherwise only the exact key is removed.
        if (identityId == null || identityId.isBlank()) {
            if (playerId != null) {
                PLAYER_STATES.keySet().removeIf(key -> playerId.equals(key.ownerId()));
            }
            return;
        }
        PLAYER_STATES.remove(OwnerQualifiedGunKey.of(playerId, identityId));
    }

    public static void clear() {
        PLAYER_STATES.clear();
    }

    /**
     * Reports only the ownerless state, read at partial tick 1.0 and formatted with the root
     * locale to three decimals, for example "third_person_pose: 0.500".
     */
    public static List<String> debugLines(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }

        ThirdPersonGunPoseState state = PLAYER_STATES.get(OwnerQualifiedGunKey.ownerless(GunData.identityId(stack)));
        if (state == null) {
            return List.of("third_person_pose: inactive");
        }

        return List.of(String.format(
                Locale.ROOT,
                "third_person_pose: %.3f",
                state.progress(1.0F)
        ));
    }

    public static boolean shouldRaiseForAiming(boolean rawAiming, float aimingProgress) {
        return rawAiming || aimingProgress > AIMING_PROGRESS_THRESHOLD;
    }

    /**
     * Both inputs are clamped before taking the larger, so 1.4 and 0.3 give 1.0, and -0.2 and 0.6
     * give 0.6.
     */
    public static float effectiveRenderProgress(float stateProgress, float weaponAimingProgress) {
        return Math.max(Math.clamp(stateProgress, 0.0F, 1.0F), Math.clamp(weaponAimingProgress, 0.0F, 1.0F));
    }

    /**
     * Takes the largest of three clamped values. For example, stack 0.2, player 0.5 and weapon 0.9
     * give 0.9.
     */
    public static float effectiveLocalRenderProgress(float stackProgress, float playerProgress, float weaponAimingProgress) {
        return Math.max(Math.clamp(stackProgress, 0.0F, 1.0F), effectiveRenderProgress(playerProgress, weaponAimingProgress));
    }

    /**
     * Requires a definition with the pose enabled, a non-empty stack and a non-null content id;
     * the definition is checked first, so thirdPersonPose() is never called on null.
     */
    private static boolean active(GunDefinition definition, ItemStack stack) {
        return definition != null
                && definition.thirdPersonPose().enabled()
                && stack != null
                && !stack.isEmpty()
                && GunData.contentId(stack) != null;
    }
}
