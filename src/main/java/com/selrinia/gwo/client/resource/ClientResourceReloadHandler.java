/*
 * Hooks the mod's client-side state into resource reloading by registering three listeners in a
 * fixed order. The first is a preloader that checks protected assets can be opened. The second is
 * an inline listener that clears cached models, poses, animation, physics and render state, resets
 * the runtime gun client, and then runs the caller's markManifestDirty callback. The third is a
 * sound preloader.
 */
package com.selrinia.gwo.client.resource;

import com.selrinia.gwo.client.FirstPersonShellRenderer;
import com.selrinia.gwo.client.GltfGunRenderer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.GunAnimationSetCache;
import com.selrinia.gwo.client.animation.RuntimeBoneVisibility;
import com.selrinia.gwo.client.arm.BufferedPlayerArmModel;
import com.selrinia.gwo.client.arm.IndependentArmHandlerModel;
import com.selrinia.gwo.client.camera.ScopeFovTransition;
import com.selrinia.gwo.client.hud.HudWeaponIconRenderer;
import com.selrinia.gwo.client.render.WorkbenchRenderer;
import com.selrinia.gwo.client.render.ammo.AmmoCartridgeBatchModel;
import com.selrinia.gwo.client.render.charm.CharmPhysicsManager;
import com.selrinia.gwo.client.render.charm.PlayerAvatarSkinCache;
import com.selrinia.gwo.client.render.entity.FirstPersonTracerSnapshotManager;
import com.selrinia.gwo.client.render.entity.ProjectileModelRenderer;
import com.selrinia.gwo.client.render.fx.BulletDecalManager;
import com.selrinia.gwo.client.render.fx.bulletshell.BulletShellModel;
import com.selrinia.gwo.client.render.fx.muzzleFlash.ThirdPersonMuzzleFlashRenderer;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GwoFirstPersonDirectRenderer;
import com.selrinia.gwo.client.render.warmup.GwoRenderWarmup;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.ResetReason;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.runtime.RuntimeGunClient;
import com.selrinia.gwo.client.sight.HybridSightAnimator;
import com.selrinia.gwo.client.sound.ProtectedSoundPreloader;
import com.selrinia.gwo.client.thirdperson.ThirdPersonGunPoseStates;
import com.selrinia.gwo.client.thirdperson.ThirdPersonPlayerArmPoseApplier;

import java.util.Objects;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

public final class ClientResourceReloadHandler {
    private ClientResourceReloadHandler() {
    }

    public static void register(
            RegisterClientReloadListenersEvent event,
            ScopeFovTransition hybridScopeFov,
            Runnable markManifestDirty
    ) {
        // Both arguments are checked here, so a missing one fails at registration rather than
        // later inside the reload lambda that captures them.
        Objects.requireNonNull(hybridScopeFov, "hybridScopeFov");
        Objects.requireNonNull(markManifestDirty, "markManifestDirty");
        event.registerReloadListener(new ProtectedAssetPreloader());
        // The cast gives the lambda a functional target type; as a ResourceManagerReloadListener,
        // its body runs on the game executor after the reload's preparation barrier.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            BufferedGltfModelRenderer.clearOnRenderThread();
            GwoFirstPersonDirectRenderer.clearOnRenderThread();
            AmmoCartridgeBatchModel.clear();
            GltfModelCache.clear();
            FirstPersonShellRenderer.clear();
            BulletShellModel.clear();
            PlayerAvatarSkinCache.clear();
            GunAnimationSetCache.clear();
            BufferedPlayerArmModel.clear();
            IndependentArmHandlerModel.clear();
            ThirdPersonGunPoseStates.clear();
            ThirdPersonPlayerArmPoseApplier.clear();
            ThirdPersonMuzzleFlashRenderer.clear();
            CharmPhysicsManager.clear();
            // This is the only step here that uses the new resource manager; the other steps only
            // clear or reset state.
            WorkbenchRenderer.reloadEmissive(manager);
            FirstPersonTracerSnapshotManager.clear();
            ProjectileModelRenderer.clear();
            BulletDecalManager.clear();
            ClientModuleTreeCache.clear();
            RuntimeBonePoseCache.clear();
            RuntimeBoneVisibility.clear();
            HybridSightAnimator.clear();
            hybridScopeFov.clear();
            // The runtime gun client is reset with CONTENT_RELOAD as the reason, after the caches
            // it may read from have been cleared.
            RuntimeGunClient.INSTANCE.reset(ResetReason.CONTENT_RELOAD);
            GltfGunRenderer.clearFirstPersonPoseFrame();
            HudWeaponIconRenderer.clear();
            GwoRenderWarmup.clear();
            // Runs last, so the callback happens only after every cache and state holder above has
            // been cleared or reset.
            markManifestDirty.run();
        });
        event.registerReloadListener(new ProtectedSoundPreloader());
    }
}
