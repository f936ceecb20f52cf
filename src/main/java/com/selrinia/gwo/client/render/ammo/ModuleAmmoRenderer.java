/*
 * Turns a magazine module's visible ammo-slot markers into cartridge transforms, either drawn at
 * once or queued for the first-person direct path. prepare() gates both paths in turn: the module
 * must have a magazine role, ammo is resolved from the loaded id with the selected id as fallback,
 * its cartridge settings must be renderable, the slot layout must be non-empty, and the layout
 * must support the expected in-gun slots. render() multiplies the graph pose by each marker and
 * passes the results to the pooled batch model. collectDirect() configures a frame entry and adds
 * pose and marker pairs for later. SLOT_DIAGNOSTICS limits each mismatch warning to one entry
 * until clear().
 */
package com.selrinia.gwo.client.render.ammo;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.AmmoSlotLayout;
import com.selrinia.gwo.client.render.context.AmmoSlotSettings;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.direct.DirectFramePlan;
import com.selrinia.gwo.client.render.direct.FirstPersonFrameData;
import com.selrinia.gwo.client.render.preview.RefitCartridgeSize;
import com.selrinia.gwo.client.runtime.ReloadMagazineVisual;
import com.selrinia.gwo.client.runtime.VisualAmmoState;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Coordinates one magazine's ammunition marker scope and one pooled cartridge visual.
 *
 * <p>The renderer never rebuilds module meshes.  Each visible marker transform is mapped onto an instance bone of the
 * pooled cartridge model and drawn as a single batch.</p>
 */
public final class ModuleAmmoRenderer {
    /** Diagnostic log; mismatched mandatory ammo markers skip cartridge visuals instead of throwing. */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Once-per-mismatch diagnostic set keyed by module, expected slots and found markers. */
    private static final Set<String> SLOT_DIAGNOSTICS = ConcurrentHashMap.newKeySet();

    private ModuleAmmoRenderer() {
    }

    /**
     * Only this path asks prepare() to log slot mismatches. Nothing is drawn when prepare() fails
     * or graphPose is null.
     */
    public static void render(ModuleRenderInstance instance,
                              GltfModelCache.BakedGltfModel moduleModel,
                              GunRenderContext context,
                              Matrix4f graphPose,
                              ModuleBonePose bonePose,
                              SlotFilterFactory filterFactory) {
        PreparedMagazine prepared = prepare(instance, moduleModel, context, null, true);
        if (prepared == null || graphPose == null) {
            return;
        }
        // When a cartridge is requested, in-gun magazine slots are offered in order with the
        // current pose and their graph transform, and the loop stops at the first one accepted.
        if (RefitCartridgeSize.needsCartridge()) {
            for (AmmoSlotLayout.Slot slot : prepared.layout().slots(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN)) {
                Matrix4f local = marker(instance, bonePose, slot.nodeName());
                if (local != null && RefitCartridgeSize.cartridge(context.poseStack().last().pose(),
                        new Matrix4f(graphPose).mul(local))) {
                    break;
                }
            }
        }
        // Without a factory no slot is hidden; a factory builds one predicate per call from the
        // resolved ammo state.
        Predicate<AmmoSlotLayout.Slot> hidden = filterFactory == null
                ? slot -> false
                : filterFactory.create(prepared.visualAmmo());
        List<Matrix4f> matrices = new ArrayList<>();
        // Slot visibility depends on the ammo count, whether a round is chambered, and the reload
        // magazine visual for this stack and view.
        for (AmmoSlotLayout.Slot slot : prepared.layout().visibleSlots(prepared.visualAmmo().ammo(),
                chamberLoaded(context, prepared.visualAmmo()), ReloadMagazineVisual.resolve(context.stack(),
                        context.firstPerson()))) {
            if (hidden.test(slot)) {
                continue;
            }
            Matrix4f marker = marker(instance, bonePose, slot.nodeName());
            if (marker != null) {
                // graphPose is copied before multiplying, so it stays unchanged across slots.
                matrices.add(new Matrix4f(graphPose).mul(marker));
            }
        }
        if (matrices.isEmpty()) {
            return;
        }
        // Capacity is the layout's total slot count, not the number of visible slots, so one
        // cached model serves every ammo count. A layout with more than 256 slots makes get()
        // return null, and nothing is drawn.
        AmmoCartridgeBatchModel batch = AmmoCartridgeBatchModel.get(prepared.cartridge(),
                prepared.layout().slots().size());
        if (batch != null) {
            batch.render(matrices, context.poseStack().last(), context.buffers(), context.packedLight(),
                    context.packedOverlay());
        }
    }

    /**
     * Requires a magazine model plan. It uses the caller's ammo state, and it never logs a
     * mismatch.
     */
    public static void collectDirect(FirstPersonFrameData frame, int modelIndex, DirectFramePlan.ModelPlan modelPlan,
                                     GltfModelCache.BakedGltfModel moduleModel, GunRenderContext context,
                                     Matrix4f graphPose, ModuleBonePose bonePose, VisualAmmoState visualAmmo,
                                     SlotFilterFactory filterFactory) {
        ModuleRenderInstance instance = modelPlan == null ? null : modelPlan.instance();
        if (frame == null || modelPlan == null || !modelPlan.magazine() || graphPose == null) {
            return;
        }
        PreparedMagazine prepared = prepare(instance, moduleModel, context, visualAmmo, false);
        if (prepared == null) {
            return;
        }
        AmmoCartridgeBatchModel batch = AmmoCartridgeBatchModel.get(prepared.cartridge(),
                prepared.layout().slots().size());
        FirstPersonFrameData.CartridgeFrameData direct = frame.cartridge(modelIndex);
        if (batch == null || direct == null) {
            return;
        }
        // The frame entry is configured with the model before any transforms are added.
        direct.configure(batch);
        Predicate<AmmoSlotLayout.Slot> hidden = filterFactory == null
                ? slot -> false
                : filterFactory.create(prepared.visualAmmo());
        for (AmmoSlotLayout.Slot slot : prepared.layout().visibleSlots(prepared.visualAmmo().ammo(),
                chamberLoaded(context, prepared.visualAmmo()), ReloadMagazineVisual.resolve(context.stack(),
                        context.firstPerson()))) {
            if (!hidden.test(slot)) {
                // The marker may be null and is passed on unchanged, so direct.add decides how a
                // missing marker is handled.
                direct.add(graphPose, marker(instance, bonePose, slot.nodeName()));
            }
        }
    }

    /**
     * True when any of type, slot or unit slot equals "magazine", ignoring case.
     */
    static boolean magazineRole(String type, String slot, String unitSlot) {
        return "magazine".equalsIgnoreCase(type)
                || "magazine".equalsIgnoreCase(slot)
                || "magazine".equalsIgnoreCase(unitSlot);
    }

    public static void clear() {
        SLOT_DIAGNOSTICS.clear();
    }

    private static PreparedMagazine prepare(ModuleRenderInstance instance, GltfModelCache.BakedGltfModel moduleModel,
                                            GunRenderContext context, VisualAmmoState suppliedAmmo,
                                            boolean diagnoseMismatch) {
        if (instance == null || instance.module() == null || moduleModel == null || context == null) {
            return null;
        }
        ModuleTree.Unit unit = instance.unit();
        GunDefinition.ModuleDefinition module = instance.module();
        // A missing unit contributes an empty slot name, so only the module's own type or slot can
        // match.
        if (!magazineRole(module.type(), module.slot(), unit == null ? "" : unit.slotName())) {
            return null;
        }
        VisualAmmoState visualAmmo = suppliedAmmo == null
                ? VisualAmmoState.resolve(context.stack())
                : suppliedAmmo;
        // A loaded ammo id takes precedence; the selected id is used only when nothing is loaded.
        ResourceLocation ammoId = visualAmmo.loadedAmmoId() == null
                ? visualAmmo.selectedAmmoId()
                : visualAmmo.loadedAmmoId();
        AmmoDefinition ammo = AmmoContentRegistry.get(ammoId);
        AmmoDefinition.ModelSettings cartridge = ammo == null || ammo.models() == null
                ? null
                : ammo.models().cartridge();
        if (cartridge == null || !cartridge.renderable()) {
            return null;
        }
        AmmoSlotSettings settings = AmmoSlotSettings.fromStates(module.states());
        AmmoSlotLayout layout = instance.modularModel().compiledModel().ammoSlotLayout(settings);
        if (layout.empty()) {
            return null;
        }
        // A mismatch rejects the magazine on both paths, but the warning is logged only when
        // diagnoseMismatch is set.
        if (!layout.supportsExpectedSlots(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN, settings)) {
            if (diagnoseMismatch) {
                warnMismatch(module, settings, layout);
            }
            return null;
        }
        return new PreparedMagazine(cartridge, layout, visualAmmo);
    }

    private static void warnMismatch(GunDefinition.ModuleDefinition module, AmmoSlotSettings settings,
                                     AmmoSlotLayout layout) {
        // The key joins the module id, the expected count and the found count, so the same
        // mismatch logs once, and a different found count logs again.
        String key = module.id() + "|" + settings.expectedSlots() + "|"
                + layout.size(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN);
        if (SLOT_DIAGNOSTICS.add(key)) {
            LOGGER.warn("Skipping cartridge instances for module {}: expected {} visible in-gun ammo markers, "
                            + "found {}", module.id(), settings.expectedSlots(),
                    layout.size(AmmoSlotLayout.Scope.MAGAZINE_IN_GUN));
        }
    }

    /**
     * Prefers the animated bone pose and falls back to the static compiled marker when no pose is
     * supplied.
     */
    private static Matrix4f marker(ModuleRenderInstance instance, ModuleBonePose bonePose, String nodeName) {
        return bonePose != null
                ? bonePose.markerGlobal(nodeName)
                : instance.modularModel().compiledModel().markerGlobal(nodeName);
    }

    /**
     * False without a definition, an ammo state or positive ammo. When per-round reload is absent
     * or disabled, any ammo counts as chambered; otherwise the stack's chamber flag decides.
     */
    private static boolean chamberLoaded(GunRenderContext context, VisualAmmoState visualAmmo) {
        if (context.definition() == null || visualAmmo == null || visualAmmo.ammo() <= 0) {
            return false;
        }
        GunDefinition.PerRoundReloadSettings perRound = context.definition().perRoundReload();
        return perRound == null || !perRound.enabled() || GunData.chamberLoaded(context.stack());
    }

    @FunctionalInterface
    public interface SlotFilterFactory {
        Predicate<AmmoSlotLayout.Slot> create(VisualAmmoState visualAmmo);
    }

    /**
     * Carries prepare()'s resolved cartridge settings, slot layout and ammo state to both render
     * paths.
     */
    private record PreparedMagazine(
            AmmoDefinition.ModelSettings cartridge,
            AmmoSlotLayout layout,
            VisualAmmoState visualAmmo) {
    }
}
