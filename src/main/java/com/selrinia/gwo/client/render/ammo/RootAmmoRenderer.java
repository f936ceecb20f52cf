/*
 * Places cartridge instances at the ammo marker nodes of a gun model. render draws them at once
 * through a batched cartridge model, while collectDirect only gathers their matrices into
 * first-person frame data. Both first call prepare, which resolves the visual ammo state, finds a
 * renderable cartridge model for that ammo, builds the slot layout and checks it against the slot
 * settings, returning null when any step fails. Each path then walks the visible slots, skips
 * those its predicate hides and resolves each marker's global matrix. Mismatch warnings are logged
 * once per key until clear empties the key set.
 */
package com.selrinia.gwo.client.render.ammo;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.render.context.AmmoSlotLayout;
import com.selrinia.gwo.client.render.context.AmmoSlotSettings;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.direct.FirstPersonFrameData;
import com.selrinia.gwo.client.render.preview.RefitCartridgeSize;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.VisualAmmoState;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class RootAmmoRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keys of mismatch warnings already logged; add returns true only for the first caller with a
     * key, so each mismatch is logged once even across threads.
     */
    private static final Set<String> SLOT_DIAGNOSTICS = ConcurrentHashMap.newKeySet();
    private RootAmmoRenderer() {}

    /**
     * Passes diagnose as true, so a layout mismatch is logged on this path.
     */
    public static void render(GunRenderContext ctx, SlotFilterFactory filters) {
        PreparedRoot prepared = prepare(ctx, null, true);
        if (prepared == null) return;
        if (RefitCartridgeSize.needsCartridge()) {
            // Stop at the first magazine slot the refit preview accepts.
            for (AmmoSlotLayout.Slot slot : prepared.layout().slots(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN)) {
                if (RefitCartridgeSize.cartridge(ctx.poseStack().last().pose(), marker(ctx, slot.nodeName()))) break;
            }
        }
        // The hidden-slot predicate is built from the same visual state that decides which slots
        // are visible.
        var hidden = filters.create(prepared.visualAmmo());
        List<Matrix4f> matrices = new ArrayList<>();
        // Which slots are visible depends on the current ammo count, whether a round is chambered
        // and the reload magazine visual for this stack and view.
        for (AmmoSlotLayout.Slot slot : prepared.layout().visibleSlots(
                prepared.visualAmmo().ammo(), chamberLoaded(ctx, prepared.visualAmmo()),
                ReloadMagazineVisual.resolve(ctx.stack(), ctx.firstPerson()))) {
            if (hidden.test(slot)) continue;
            Matrix4f global = marker(ctx, slot.nodeName());
            // Markers that resolve to null are skipped rather than drawn.
            if (global != null) matrices.add(global);
        }
        if (matrices.isEmpty()) return;
        // The batch model is sized by the layout's total slot count, not by the number of matrices
        // collected this frame.
        var model = AmmoCartridgeBatchModel.get(prepared.cartridge(), prepared.layout().slots().size());
        if (model != null) model.render(matrices, ctx.poseStack().last(), ctx.buffers(), ctx.packedLight(), ctx.packedOverlay());
    }

    /**
     * Draws nothing; adds marker matrices to the frame's cartridge entry at cartridgeModelIndex.
     * The caller's visual state takes precedence, and mismatches are not logged.
     */
    public static void collectDirect(FirstPersonFrameData frame, int cartridgeModelIndex, GunRenderContext ctx,
                                     VisualAmmoState visualAmmo,
                                     Predicate<AmmoSlotLayout.Slot> magazineHidden) {
        if (frame == null) return;
        PreparedRoot prepared = prepare(ctx, visualAmmo, false);
        if (prepared == null) return;
        var model = AmmoCartridgeBatchModel.get(prepared.cartridge(), prepared.layout().slots().size());
        var data = frame.cartridge(cartridgeModelIndex);
        if (model == null || data == null) return;
        // The model is configured on the frame entry before any matrix is added.
        data.configure(model);
        for (AmmoSlotLayout.Slot slot : prepared.layout().visibleSlots(
                prepared.visualAmmo().ammo(), chamberLoaded(ctx, prepared.visualAmmo()),
                ReloadMagazineVisual.resolve(ctx.stack(), ctx.firstPerson()))) {
            if (magazineHidden.test(slot)) continue;
            Matrix4f global = marker(ctx, slot.nodeName());
            if (global != null) data.add(global);
        }
    }

    /**
     * Lets every mismatch warning be logged again.
     */
    public static void clear() { SLOT_DIAGNOSTICS.clear(); }

    private static PreparedRoot prepare(GunRenderContext ctx, VisualAmmoState preferred, boolean diagnose) {
        if (ctx == null || ctx.definition() == null || ctx.definition().ammoSlotStates().isEmpty()
                || ctx.model() == null || ctx.renderObject() == null) return null;
        // A null preferred state means it is resolved from the stack, as in render.
        VisualAmmoState visual = preferred == null ? VisualAmmoState.resolve(ctx.stack()) : preferred;
        // Loaded ammo wins; with nothing loaded, the selected ammo still sets the cartridge model.
        ResourceLocation ammoId = visual.loadedAmmoId() == null ? visual.selectedAmmoId() : visual.loadedAmmoId();
        AmmoDefinition ammo = AmmoContentRegistry.get(ammoId);
        AmmoDefinition.ModelSettings cartridge = ammo == null || ammo.models() == null ? null : ammo.models().cartridge();
        if (cartridge == null || !cartridge.renderable()) return null;
        AmmoSlotSettings settings = AmmoSlotSettings.fromStates(ctx.definition().ammoSlotStates());
        AmmoSlotLayout layout = ctx.renderObject().gunModel().ammoSlotLayout(settings);
        if (layout.empty()) return null;
        // If the gun's magazine marker count disagrees with the expected slot count, no cartridges
        // are placed at all.
        if (!layout.supportsExpectedSlots(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN, settings)) {
            if (diagnose) warnMismatch(ctx, settings, layout);
            return null;
        }
        return new PreparedRoot(cartridge, layout, visual);
    }

    private static void warnMismatch(GunRenderContext ctx, AmmoSlotSettings settings, AmmoSlotLayout layout) {
        // The key holds the model, expected count and found count, so the same model with a
        // different count warns again.
        String key = "root|" + ctx.definition().gltfModel() + "|" + settings.expectedSlots() + "|"
                + layout.size(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN);
        if (SLOT_DIAGNOSTICS.add(key)) LOGGER.warn("Skipping root cartridge instances for {}: expected {} visible ammo markers, found {}",
                ctx.definition().gltfModel(), settings.expectedSlots(), layout.size(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN));
    }

    private static Matrix4f marker(GunRenderContext ctx, String node) {
        // A pose sampler, when present, supplies animated marker poses; otherwise the gun model's
        // own global marker matrix is used.
        return ctx.poseSampler() == null ? ctx.renderObject().gunModel().markerGlobal(node) : ctx.poseSampler().markerGlobal(node);
    }

    private static boolean chamberLoaded(GunRenderContext ctx, VisualAmmoState visual) {
        // With no ammo, or a null state, nothing counts as chambered.
        if (visual == null || visual.ammo() <= 0) return false;
        var perRound = ctx.definition().perRoundReload();
        // Without per-round reload, any ammo above zero counts as chambered; with it, the stack's
        // chamber flag decides.
        return perRound == null || !perRound.enabled() || GunData.chamberLoaded(ctx.stack());
    }

    /**
     * Lets render's caller build its hidden-slot predicate from the prepared visual ammo state.
     */
    @FunctionalInterface public interface SlotFilterFactory { Predicate<AmmoSlotLayout.Slot> create(VisualAmmoState visualAmmo); }
    /**
     * Everything prepare resolved, shared by render and collectDirect.
     */
    private record PreparedRoot(AmmoDefinition.ModelSettings cartridge, AmmoSlotLayout layout, VisualAmmoState visualAmmo) {}
}
