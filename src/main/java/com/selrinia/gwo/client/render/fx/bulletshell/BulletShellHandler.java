/*
 * Spawns bullet-shell and link effects by turning a gun's current first-person bone pose into an
 * object-to-view matrix and passing it, with a cached display and model, to
 * BulletShellRenderer.push along with the current wall-clock time. Plain shells go through
 * resolveInitialPose, which multiplies the first-person pose by the loaded ammo display's
 * bind-bone marker matrix. The matrix-taking throwShell overloads then check the stuck state, the
 * enabled flag and the model. Link effects follow a parallel path that also resolves a second
 * marker for direction. Displays are cached per gun, and for shells also per ammo, until
 * clearCache runs.
 */
package com.selrinia.gwo.client.render.fx.bulletshell;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.FirstPersonGunRenderContext;
import com.selrinia.gwo.client.render.context.RenderGraphMarkerResolver;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunViews;
import com.selrinia.gwo.modular.IGunView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Resolves bullet-shell throw poses and cached displays from the skeleton metadata and loaded ammo.
 */
public final class BulletShellHandler {
    private BulletShellHandler() {
    }

    /**
     * Outer keys are weak, so a gun definition no longer referenced elsewhere drops its whole
     * per-ammo map. The inner HashMap also accepts a null ammo key if the registry lookup yields
     * null.
     */
    private static final Map<GunDefinition, Map<AmmoDefinition, BulletShellDisplay>> DISPLAY_CACHE =
            new WeakHashMap<>();

    /**
     * One link display per gun. BulletShellDisplay.link returns null for a gun without a link
     * effect, and computeIfAbsent stores nothing in that case.
     */
    private static final Map<GunDefinition, BulletShellDisplay> LINK_CACHE =
            new WeakHashMap<>();

    /**
     * Resolves the motion marker at the display's bind bone and places the link's single-bone
     * model part there, offset by the configured translation. The direction-anchor marker's frame
     * serves as the direction basis. A missing input, a stuck gun, an unresolved marker or an
     * invalid model ends the call without spawning.
     */
    public static void throwLink(ItemStack stack,
                                 GunDefinition gun,
                                 JmeBonePoseSampler sampler,
                                 PoseStack firstPersonPose,
                                 FirstPersonGunRenderContext renderContext) {
        if (gun == null || gun.linkEffect() == null || sampler == null || firstPersonPose == null) return;
        if (!shouldThrowBulletShell(stack)) return;

        BulletShellDisplay display = LINK_CACHE.computeIfAbsent(gun, BulletShellDisplay::link);
        RenderGraphMarkerResolver.ResolvedMarker motionMarker =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext,
                        sampler,
                        display.bindBoneName,
                        null,
                        true);
        if (motionMarker == null) return;

        // The part is looked up by model id and source bone. A null model id, which occurs when
        // the link appearance is not renderable, gives null and stops here.
        BulletShellModel shellModel = BulletShellModel.get(
                display.modelId,
                gun.linkEffect().sourceBone()
        );
        if (shellModel == null || !shellModel.valid()) return;

        // Copies the pose-stack matrix before multiplying so the shared first-person pose is not
        // modified.
        Matrix4f objectToView = new Matrix4f(firstPersonPose.last().pose())
                .mul(motionMarker.modelMatrix());
        // translate post-multiplies, so the offset is applied in the marker's local frame rather
        // than in view space. The array must hold at least three values.
        float[] translation = gun.linkEffect().translation();
        objectToView.translate(translation[0], translation[1], translation[2]);

        RenderGraphMarkerResolver.ResolvedMarker directionMarker =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext,
                        sampler,
                        gun.linkEffect().directionAnchorBone(),
                        null,
                        true);
        if (directionMarker == null) return;
        // Built like objectToView but without the translation, giving the direction anchor's
        // frame.
        Matrix4f directionBasis = new Matrix4f(firstPersonPose.last().pose())
                .mul(directionMarker.modelMatrix());

        BulletShellRenderer.push(
                display,
                shellModel,
                objectToView,
                directionBasis,
                System.currentTimeMillis()
        );
    }

    public static void throwShell(ItemStack stack,
                                  GunDefinition gun,
                                  JmeBonePoseSampler sampler,
                                  PoseStack firstPersonPose) {
        // The marker resolver receives null as the render context.
        throwShell(stack, gun, sampler, firstPersonPose, null);
    }

    public static void throwShell(ItemStack stack,
                                  GunDefinition gun,
                                  JmeBonePoseSampler sampler,
                                  PoseStack firstPersonPose,
                                  FirstPersonGunRenderContext renderContext) {
        Matrix4f objectToView = resolveInitialPose(
                stack,
                gun,
                sampler,
                firstPersonPose,
                renderContext
        );
        // If resolveInitialPose returns null, the next overload returns false without spawning.
        throwShell(stack, gun, objectToView);
    }

    /**
     * Returns firstPersonPose × bind-bone marker matrix for the loaded ammo's display, or null
     * when gun, sampler or pose is missing. A blank or unresolvable bind bone contributes
     * identity, which places the shell at the first-person pose's origin.
     */
    public static Matrix4f resolveInitialPose(ItemStack stack,
                                              GunDefinition gun,
                                              JmeBonePoseSampler sampler,
                                              PoseStack firstPersonPose,
                                              FirstPersonGunRenderContext renderContext) {
        if (gun == null || sampler == null || firstPersonPose == null) return null;

        BulletShellDisplay display = display(gun, GunData.loadedAmmoType(stack));
        Matrix4f offsetPose = getOffsetPose(
                stack,
                gun,
                display,
                sampler,
                renderContext
        );
        return new Matrix4f(firstPersonPose.last().pose()).mul(offsetPose);
    }

    public static boolean throwShell(ItemStack stack,
                                     GunDefinition gun,
                                     Matrix4f objectToView) {
        return throwShell(stack, gun, GunData.loadedAmmoType(stack), objectToView);
    }

    /**
     * Returns true only when a shell was pushed. Missing shell settings count as enabled. A
     * display lacking a model id or texture, which happens whenever the ammo has no renderable
     * casing, never spawns.
     */
    public static boolean throwShell(ItemStack stack,
                                     GunDefinition gun,
                                     ResourceLocation ammoType,
                                     Matrix4f objectToView) {
        if (gun == null || objectToView == null) return false;
        if (!shouldThrowBulletShell(stack)) return false;

        GunDefinition.ShellEffectSettings settings = gun.shellEffect();
        if (settings != null && !settings.enabled()) return false;

        BulletShellDisplay display = display(gun, ammoType);
        if (display.modelId == null || display.texture == null) return false;

        BulletShellModel shellModel = BulletShellModel.get(display.modelId);
        if (shellModel == null || !shellModel.valid()) return false;

        BulletShellRenderer.push(
                display,
                shellModel,
                objectToView,
                System.currentTimeMillis()
        );
        return true;
    }

    public static void clearCache() {
        DISPLAY_CACHE.clear();
        LINK_CACHE.clear();
    }

    private static BulletShellDisplay display(GunDefinition gun,
                                              ResourceLocation ammoId) {
        // Without a gun, a fresh default display is built on every call and never cached.
        if (gun == null) return BulletShellDisplay.from(null, null);
        AmmoDefinition ammo = AmmoContentRegistry.get(ammoId);
        return DISPLAY_CACHE.computeIfAbsent(gun, ignored -> new HashMap<>())
                .computeIfAbsent(ammo, resolvedAmmo ->
                        BulletShellDisplay.from(gun, resolvedAmmo));
    }

    /**
     * Shells are thrown when the stack has no gun view, and suppressed only while the view reports
     * the gun as stuck.
     */
    private static boolean shouldThrowBulletShell(ItemStack stack) {
        IGunView view = GunViews.view(stack);
        return view == null || !view.isStuck(stack);
    }

    private static Matrix4f getOffsetPose(ItemStack stack,
                                          GunDefinition gun,
                                          BulletShellDisplay display,
                                          JmeBonePoseSampler sampler,
                                          FirstPersonGunRenderContext renderContext) {
        if (display.bindBoneName == null || display.bindBoneName.isBlank()) {
            return new Matrix4f();
        }
        RenderGraphMarkerResolver.ResolvedMarker marker =
                RenderGraphMarkerResolver.resolveIndexed(
                        renderContext,
                        sampler,
                        display.bindBoneName,
                        null,
                        true);
        // Returns a fresh matrix in both cases, so the caller owns the result.
        return marker == null ? new Matrix4f() : new Matrix4f(marker.modelMatrix());
    }
}
