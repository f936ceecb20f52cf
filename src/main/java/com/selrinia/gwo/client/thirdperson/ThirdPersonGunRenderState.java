/*
 * Builds a per-frame snapshot of everything needed to draw one gun in third person: the stack, its
 * module tree snapshot and signature, a cached render object, pose flags, muzzle fire state and
 * blended pose progress. The full factory resolves the module snapshot, fetches a render object
 * for the "third_person" context, then reads pose data from ThirdPersonGunPoseStates and fire data
 * from ThirdPersonMuzzleFlashRenderer, both keyed by owner and gun identity. When the owner is the
 * local player, progress also folds in the player's main-hand state and the weapon aiming
 * progress, and sprinting comes from the live player.
 */
package com.selrinia.gwo.client.thirdperson;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.render.context.GunRenderObject;
import com.selrinia.gwo.client.render.context.GunRenderObjectCache;
import com.selrinia.gwo.client.render.fx.muzzleFlash.MuzzleEffectResolver;
import com.selrinia.gwo.client.render.fx.muzzleFlash.ThirdPersonMuzzleFlashRenderer;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record ThirdPersonGunRenderState(
        ItemStack stack,
        GunDefinition definition,
        ResourceLocation contentId,
        String identityId,
        ClientModuleTreeCache.Snapshot moduleSnapshot,
        String moduleTreeIdentity,
        GunRenderObject renderObject,
        UUID ownerId,
        boolean localPlayerView,
        boolean aiming,
        boolean shooting,
        long fireEventId,
        boolean sprinting,
        GunDefinition.MuzzleEffectSettings muzzleModifierState,
        float poseProgress
) {
    /**
     * Without an owner, the view is never local, so progress is only the keyed stack state.
     */
    public static ThirdPersonGunRenderState of(ItemStack stack, GunDefinition definition, float partialTick) {
        return of(null, stack, definition, partialTick, null, null);
    }

    public static ThirdPersonGunRenderState of(
            ItemStack stack,
            GunDefinition definition,
            float partialTick,
            GltfModelCache.BakedGltfModel model,
            ResourceLocation fallbackTexture
    ) {
        return of(null, stack, definition, partialTick, model, fallbackTexture);
    }

    public static ThirdPersonGunRenderState of(
            UUID ownerId,
            ItemStack stack,
            GunDefinition definition,
            float partialTick,
            GltfModelCache.BakedGltfModel model,
            ResourceLocation fallbackTexture
    ) {
        // A null stack becomes ItemStack.EMPTY so identity, module and content lookups always get
        // a stack.
        ItemStack safeStack = stack == null ? ItemStack.EMPTY : stack;
        String identity = GunData.identityId(safeStack);

        ClientModuleTreeCache.Snapshot snapshot =
                ClientModuleTreeCache.get(safeStack);

        // The callback passed to the cache is empty, so nothing runs when it fires.
        GunRenderObject renderObject =
                GunRenderObjectCache.get(
                        definition,
                        snapshot,
                        model,
                        fallbackTexture,
                        "third_person",
                        () -> {
                        }
                );

        Player localPlayer = Minecraft.getInstance().player;
        // This is false when there is no local player (for example, no world is loaded) or when
        // the owner is null.
        boolean localView = isLocalOwner(ownerId, localPlayer == null ? null : localPlayer.getUUID());
        // For remote owners this stored state is the only source of progress; local views may
        // raise it through selectPoseProgress.
        float stackProgress = ThirdPersonGunPoseStates.progress(ownerId, identity, partialTick);
        float progress = selectPoseProgress(
                ownerId,
                localPlayer == null ? null : localPlayer.getUUID(),
                stackProgress,
                localView ? ThirdPersonGunPoseStates.progress(localPlayer, partialTick) : 0.0F,
                localView ? GunWeaponStatus.INSTANCE.aimingProgress(partialTick) : 0.0F
        );
        // A remote owner's sprint flag comes from the stored pose snapshot instead, at the
        // constructor call below.
        boolean sprinting = localView ? localPlayer != null && localPlayer.isSprinting() : false;
        ThirdPersonGunPoseStates.PoseSnapshot poseSnapshot = ThirdPersonGunPoseStates.snapshot(ownerId, identity);
        GunDefinition.MuzzleEffectSettings fallbackMuzzle = MuzzleEffectResolver.effectiveSettings(safeStack, definition);
        ThirdPersonMuzzleFlashRenderer.FireSnapshot fireSnapshot = ThirdPersonMuzzleFlashRenderer.snapshot(ownerId, identity, fallbackMuzzle);

        // Shooting is true if either the pose state or the muzzle fire snapshot reports it, so a
        // shot seen by only one of them still counts.
        return new ThirdPersonGunRenderState(
                safeStack,
                definition,
                GunData.contentId(safeStack),
                identity,
                snapshot,
                snapshot.signature(),
                renderObject,
                ownerId,
                localView,
                poseSnapshot.aiming(),
                poseSnapshot.shooting() || fireSnapshot.shooting(),
                fireSnapshot.fireEventId(),
                localView ? sprinting : poseSnapshot.sprinting(),
                fireSnapshot.muzzleModifierState(),
                progress
        );
    }

    static boolean isLocalOwner(UUID ownerId, UUID localPlayerId) {
        return ownerId != null && ownerId.equals(localPlayerId);
    }

    /**
     * For the local owner this returns the largest clamped value of the three: stack 0.2, player
     * 0.5 and aiming 0.9 give 0.9. For anyone else the stack progress is returned unclamped.
     */
    static float selectPoseProgress(
            UUID ownerId,
            UUID localPlayerId,
            float stackProgress,
            float localPlayerProgress,
            float aimingProgress
    ) {
        return isLocalOwner(ownerId, localPlayerId)
                ? ThirdPersonGunPoseStates.effectiveLocalRenderProgress(stackProgress, localPlayerProgress, aimingProgress)
                : stackProgress;
    }

    public boolean active() {
        // Calls isBlank() on identityId directly, so it needs the identity to be non-null.
        return definition != null && stack != null && !stack.isEmpty() && !identityId.isBlank();
    }
}
