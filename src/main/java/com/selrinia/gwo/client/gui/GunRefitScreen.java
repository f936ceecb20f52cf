/*
 * Lets the player edit the attachment modules and the ammunition type of the gun held in the main
 * hand, with a live 3D preview of the result. The constructor makes two copies of the stack.
 * sourceStack keeps the held item's data, and its identity tags every network request.
 * previewStack gets its own identity and receives each edited module tree or ammo choice so the
 * renderer can draw it. In OVERVIEW mode a click on a slot card switches to DETAIL mode, where
 * paged module or ammo cards can be hovered for a delayed preview and clicked to install. An
 * accepted change edits workingUnits locally and sends a commit carrying a request id; the reply
 * is applied only if it matches that id.
 */
package com.selrinia.gwo.client.gui;

import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.client.GltfGunRenderer;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.context.GunRenderObject;
import com.selrinia.gwo.client.render.context.GunRenderObjectCache;
import com.selrinia.gwo.client.render.preview.RefitCartridgeSize;
import com.selrinia.gwo.client.render.preview.RefitPreviewCamera;
import com.selrinia.gwo.client.runtime.ClientGunActionSequences;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.AttachmentSlot;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.RefitAmmoSettings;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.modular.GunPlayerModePolicy;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.ModuleTreeEditor;
import com.selrinia.gwo.modular.RefitInventoryTransaction;
import com.selrinia.gwo.network.ModPayloads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GunRefitScreen extends Screen {
    /**
     * One renderer is shared by every instance of this screen, since it is static;
     * renderPreviewGun is its only user here.
     */
    private static final GltfGunRenderer PREVIEW_RENDERER = new GltfGunRenderer();
    /**
     * Pseudo-slot name that has no module entries of its own. overviewSlots appends it only when
     * compatibleAmmo() is non-empty, and selecting it routes clicks, hovers and rendering to the
     * ammo handlers instead of the attachment ones.
     */
    private static final String AMMO_SLOT = "ammo";
    /**
     * Keys are canonical lowercase slot names. slotLabel lowercases the canonical form before the
     * lookup and falls back to the raw slot text when no key matches.
     */
    private static final Map<String, String> SLOT_NAMES = Map.ofEntries(
            Map.entry("muzzle", "gui.gwo.refit.slot.muzzle"),
            Map.entry("handguard", "gui.gwo.refit.slot.handguard"),
            Map.entry("underbarrel", "gui.gwo.refit.slot.underbarrel"),
            Map.entry("grip", "gui.gwo.refit.slot.grip"),
            Map.entry("barrel", "gui.gwo.refit.slot.barrel"),
            Map.entry("laser", "gui.gwo.refit.slot.laser"),
            Map.entry("sight", "gui.gwo.refit.slot.sight"),
            Map.entry("stock", "gui.gwo.refit.slot.stock"),
            Map.entry("comb", "gui.gwo.refit.slot.comb"),
            Map.entry("rear_grip", "gui.gwo.refit.slot.rear_grip"),
            Map.entry("magazine", "gui.gwo.refit.slot.magazine"),
            Map.entry("trigger", "gui.gwo.refit.slot.trigger"),
            Map.entry("bolt", "gui.gwo.refit.slot.bolt"),
            Map.entry("bipod", "gui.gwo.refit.slot.bipod"),
            Map.entry("casing", "gui.gwo.refit.slot.casing"),
            Map.entry("cosmetic", "gui.gwo.refit.slot.cosmetic"),
            Map.entry(AMMO_SLOT, "gui.gwo.refit.slot.ammo")
    );

    /**
     * Copy of the held stack taken at open time. Here it is only read, for its root node id in
     * reset and rootNodeId.
     */
    private final ItemStack sourceStack;
    /**
     * Receives every module tree written by applyPreviewModules and the selected ammo type, so
     * what the preview draws can differ from the held item until a server reply resyncs it.
     */
    private final ItemStack previewStack;
    /**
     * Read from the original stack before previewStack gets its own identity. It is sent with
     * every commit and checked against every reply.
     */
    private final String sourceIdentity;
    /**
     * Null when the content id is not registered. Most methods below return early or draw nothing
     * in that case.
     */
    private final GunDefinition definition;
    private final ResourceLocation gunId;
    /**
     * Current edited module tree. It is mutated in place with clear plus addAll, never reassigned,
     * so the list reference stays fixed for the screen's lifetime.
     */
    private final List<ModuleTree.Unit> workingUnits;
    /**
     * Latest module-commit request id. handleCommitModuleTreeResponse drops any reply carrying a
     * different id, so only the newest commit's reply is applied.
     */
    private long pendingCommitRequestId;
    /**
     * Same role as pendingCommitRequestId, but for ammo changes. The two counters are compared
     * independently.
     */
    private long pendingAmmoRequestId;
    private final RefitSoundFeedback soundFeedback = new RefitSoundFeedback();
    /**
     * Immutable snapshot of the tree at open time. Overview stats compare it against workingUnits;
     * it is not updated by server replies.
     */
    private final List<ModuleTree.Unit> baselineUnits;
    /**
     * The units last written into previewStack. Together with previewToken it lets
     * applyPreviewModules skip rebuilding the preview when the request has not changed.
     */
    private List<ModuleTree.Unit> previewUnits = List.of();
    /**
     * Identifies what the preview shows: "working" for the edited tree, "module:<id>" for a
     * hovered card, "remove:<slot>" for the unload card. An empty string never matches a real
     * request, so it forces the next rebuild.
     */
    private String previewToken = "";
    /**
     * Null when the gun has no glTF model or its baked model is empty. buildPreviewRenderObject
     * rebuilds it whenever the previewed units change.
     */
    private GunRenderObject previewRenderObject;
    /**
     * Per-slot module lists in sorted order. The key order also becomes the order of the overview
     * slots.
     */
    private final Map<String, List<GunDefinition.ModuleDefinition>> modulesBySlot;
    /**
     * Canonical slot to installed module id, derived from workingUnits by
     * rebuildInstalledModuleCache. It must be rebuilt after each change to workingUnits.
     */
    private final Map<String, String> installedModulesBySlot = new HashMap<>();

    private ScreenMode mode = ScreenMode.OVERVIEW;
    private String selectedSlot = "";
    /**
     * Zero-based page of cards shown in DETAIL mode. It is clamped below at 0 and above at maxPage
     * only when paging forward.
     */
    private int detailPage;
    /**
     * Remembers the page per slot, so reopening a slot resumes where the player left it.
     */
    private final Map<String, Integer> detailPagesBySlot = new HashMap<>();
    /**
     * Gates hover previews. requestHoverPreview passes it the hovered token and Util.getMillis(),
     * and the preview is rebuilt only on an APPLY decision.
     */
    private final RefitHoverPreviewDelay hoverPreviewDelay =
            new RefitHoverPreviewDelay(200L);
    /**
     * Prepared in init for the current and next card page, ticked each frame, and closed when the
     * screen closes or is removed.
     */
    private final RefitPreviewResourceManager previewResources = new RefitPreviewResourceManager();
    /**
     * Module id whose conflict warning has already been shown. A second click on that same card
     * confirms the install; clicking any other card re-arms the check.
     */
    private String pendingConflictModuleId = "";
    /**
     * Status text drawn at design position 24,488. Successful commits clear it, and failures or
     * refusals fill it.
     */
    private String message = "";
    private final RefitPreviewCamera previewCamera = new RefitPreviewCamera();
    private final RefitAmmoPreview ammoPreview = new RefitAmmoPreview();

    /**
     * Rebuilt in init from the armory layout. Only mouse handling in OVERVIEW mode reads it.
     */
    private final List<SlotHitArea> slotHitAreas = new ArrayList<>();
    /**
     * Filled by renderDetailCards every frame, so clicks act on exactly the cards drawn last
     * frame, disabled ones included.
     */
    private final List<DetailModuleHitArea> detailModuleHitAreas = new ArrayList<>();
    /**
     * Cleared in init and refilled by renderAmmoCards each frame, with each card's enabled flag as
     * it was drawn.
     */
    private final List<AmmoHitArea> ammoHitAreas = new ArrayList<>();
    /**
     * Maps window coordinates to the fixed design canvas. It is recreated in init whenever the
     * screen is resized.
     */
    private RefitUiTransform uiTransform;
    /**
     * Start as zero-size rectangles; init places the reset and exit buttons at their real boxes.
     */
    private RefitArmoryLayout.Rect resetHitArea = new RefitArmoryLayout.Rect(0, 0, 0, 0);
    private RefitArmoryLayout.Rect exitHitArea = new RefitArmoryLayout.Rect(0, 0, 0, 0);
    /**
     * Detail-view hit boxes are only assigned while the detail view is rendered. When no arrows
     * are shown, the arrow boxes are set back to zero size.
     */
    private RefitAttachmentDetailLayout.Rect detailBackHitArea =
            new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
    private RefitAttachmentDetailLayout.Rect detailRemoveHitArea =
            new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
    private RefitAttachmentDetailLayout.Rect detailPrevHitArea =
            new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
    private RefitAttachmentDetailLayout.Rect detailNextHitArea =
            new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);

    /**
     * Builds all editing state from the given stack: identity, content id, definition, the
     * starting tree and its baseline. updatePreviewModules runs last because it needs gunId,
     * workingUnits and the preview stack already set.
     */
    public GunRefitScreen(ItemStack stack) {
        super(Component.translatable("gui.gwo.refit.title"));
        this.sourceStack = stack.copy();
        this.previewStack = stack.copy();
        this.sourceIdentity = GunData.identityId(stack);
        // buildPreviewRenderObject passes this copy's identity to the render cache, while network
        // traffic keeps using sourceIdentity from the unmodified stack.
        GunData.isolatePreviewIdentity(previewStack);
        this.gunId = GunData.contentId(stack);
        this.definition = WeaponContentRegistry.get(gunId);
        // A mutable copy, so edits never touch the list that ModuleTree.read returned.
        this.workingUnits = new ArrayList<>(ModuleTree.read(GunData.modulesTag(stack)));
        // Immutable copy of the starting tree. Later clear/addAll calls on workingUnits cannot
        // change it.
        this.baselineUnits = List.copyOf(workingUnits);
        this.modulesBySlot = collectModulesBySlot(this.definition);
        updatePreviewModules();
    }

    /**
     * Opens the screen for the local player's main-hand item. It does nothing when there is no
     * player, the item has no content id, or that id has no registered weapon definition.
     */
    public static void openForMainHand() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        ItemStack stack = minecraft.player.getMainHandItem();
        ResourceLocation id = GunData.contentId(stack);
        if (id == null || WeaponContentRegistry.get(id) == null) {
            return;
        }
        minecraft.setScreen(new GunRefitScreen(stack));
    }

    /**
     * Groups the user-visible modules by canonical slot for the detail pages. Modules are sorted
     * by raw slot case-insensitively with null slots last, then by id, and the LinkedHashMap keeps
     * that order; for example slots "barrel" and "Sight" come out barrel first. Modules whose
     * canonical slot is blank are dropped. Both the map and each list are returned unmodifiable.
     */
    private static Map<String, List<GunDefinition.ModuleDefinition>> collectModulesBySlot(GunDefinition definition) {
        if (definition == null) {
            return Map.of();
        }
        Map<String, List<GunDefinition.ModuleDefinition>> modules = new LinkedHashMap<>();
        definition.moduleTree().modules().values().stream()
                .filter(RefitModuleVisibility::userVisible)
                .sorted(Comparator.comparing(GunDefinition.ModuleDefinition::slot, Comparator.nullsLast(String::compareToIgnoreCase)).thenComparing(GunDefinition.ModuleDefinition::id))
                .forEach(module -> {
                    // Canonicalising here means raw slots that map to the same canonical name
                    // share one list.
                    String slot = canonicalSlot(module.slot());
                    if (!slot.isBlank()) {
                        modules.computeIfAbsent(slot, ignored -> new ArrayList<>())
                                .add(module);
                    }
                });
        // Copies each list with List.copyOf into a fresh LinkedHashMap, so the result is read-only
        // while the slot order is kept.
        Map<String, List<GunDefinition.ModuleDefinition>> immutable = new LinkedHashMap<>();
        modules.forEach((slot, values) -> immutable.put(slot, List.copyOf(values)));
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * Runs when the screen opens or is resized, and again on every refreshWidgets call after a
     * state change. Each run rebuilds the transform, the overview hit areas, the preview resources
     * and the fixed button boxes.
     */
    @Override
    protected void init() {
        // The wrapped font is switched into canvas mode between beginCanvas and endCanvas in
        // render. All text drawing here goes through this field.
        this.font = RefitPixelFont.wrap(super.font);
        this.clearWidgets();
        this.slotHitAreas.clear();
        this.ammoHitAreas.clear();
        this.uiTransform = RefitUiTransform.create(this.width, this.height);
        // Without a definition no hit areas are built, so later clicks fall through to the base
        // screen.
        if (this.definition == null) {
            return;
        }
        RefitArmoryLayout layout = designArmoryLayout();
        // The slot hit boxes come from the same layout that renderSlotCards draws, so clicks and
        // drawn cards stay aligned.
        for (RefitArmoryLayout.SlotLayout slot : layout.slots()) {
            this.slotHitAreas.add(new SlotHitArea(slot.slot(), slot.hitBox()));
        }
        preparePreviewResources();
        // Reset and exit sit at fixed design coordinates: 54 by 18 each, at x 24 and 86, on row
        // 510.
        int bottomY = 510;
        this.resetHitArea = new RefitArmoryLayout.Rect(24, bottomY, 54, 18);
        this.exitHitArea = new RefitArmoryLayout.Rect(86, bottomY, 54, 18);
        // Because refreshWidgets calls init, this line runs on every refresh; what is heard
        // depends on what soundFeedback.open() returns on repeated calls.
        RefitSoundPlayer.play(soundFeedback.open());
    }

    /**
     * Creates the transform lazily, in case input or rendering arrives before init has set it.
     */
    private RefitUiTransform uiTransform() {
        if (uiTransform == null) {
            uiTransform = RefitUiTransform.create(width, height);
        }
        return uiTransform;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        RefitUiTransform transform = uiTransform();
        // Hit boxes are stored in design coordinates, so the pointer is converted before any test.
        double x = transform.toDesignX(mouseX);
        double y = transform.toDesignY(mouseY);
        String token = "";
        if (mode == ScreenMode.OVERVIEW) {
            for (SlotHitArea area : slotHitAreas) {
                if (area.rect().contains(x, y)) {
                    token = "slot:" + area.slot();
                    break;
                }
            }
        } else if (AMMO_SLOT.equals(selectedSlot)) {
            for (AmmoHitArea area : ammoHitAreas) {
                if (area.enabled() && area.rect().contains(x, y)) {
                    token = "ammo:" + area.ammoId();
                    break;
                }
            }
        } else if (canUnloadSlot(selectedSlot)
                && detailRemoveHitArea.contains(x, y)) {
            token = "remove:" + selectedSlot;
        } else {
            for (DetailModuleHitArea area : detailModuleHitAreas) {
                if (area.state().enabled() && area.rect().contains(x, y)) {
                    token = "module:" + area.module().id();
                    break;
                }
            }
        }
        RefitSoundPlayer.play(soundFeedback.hover(token));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The raw coordinates are kept because mouseX and mouseY are overwritten with design
        // values, and the fallback to super needs window values.
        double screenMouseX = mouseX;
        double screenMouseY = mouseY;
        RefitUiTransform transform = uiTransform();
        mouseX = transform.toDesignX(mouseX);
        mouseY = transform.toDesignY(mouseY);
        if (button == 0 && definition != null) {
            if (mode == ScreenMode.DETAIL) {
                return AMMO_SLOT.equals(selectedSlot)
                        ? mouseClickedAmmoDetail(mouseX, mouseY)
                        : mouseClickedAttachmentDetail(mouseX, mouseY);
            }
            if (resetHitArea.contains(mouseX, mouseY)) {
                // Snapshot taken before reset, so a commit is sent only when reset actually
                // changed the tree. The confirmation message is shown either way.
                List<ModuleTree.Unit> before = List.copyOf(workingUnits);
                reset();
                if (!before.equals(workingUnits)) {
                    commitLive(RefitSoundEvent.REMOVE);
                }
                message = Component.translatable("gui.gwo.refit.reset_done").getString();
                refreshWidgets();
                return true;
            }
            if (exitHitArea.contains(mouseX, mouseY)) {
                onClose();
                return true;
            }
            for (SlotHitArea area : slotHitAreas) {
                if (area.rect().contains(mouseX, mouseY)) {
                    selectedSlot = area.slot();
                    // Restores the page last viewed for this slot, or the first page for a slot
                    // never opened.
                    detailPage = detailPagesBySlot.getOrDefault(selectedSlot, 0);
                    // Clears any pending hover and shows the working tree again before the detail
                    // view opens.
                    resetHoverPreview();
                    mode = ScreenMode.DETAIL;
                    RefitSoundPlayer.play(RefitSoundEvent.ENTER_SLOT);
                    refreshWidgets();
                    return true;
                }
            }
        }
        return super.mouseClicked(screenMouseX, screenMouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (mode == ScreenMode.DETAIL && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            RefitSoundPlayer.play(RefitSoundEvent.BACK);
            rememberDetailPage();
            mode = ScreenMode.OVERVIEW;
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        if (mode == ScreenMode.OVERVIEW && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        RefitSoundPlayer.play(soundFeedback.close());
        discardPreviewRenderObject();
        super.onClose();
    }

    @Override
    public void removed() {
        soundFeedback.close();
        discardPreviewRenderObject();
        super.removed();
    }

    private void discardPreviewRenderObject() {
        // Dropping the render object and closing the resource manager means nothing prepared for
        // the preview is kept after the screen is gone.
        previewRenderObject = null;
        previewResources.close();
    }

    /**
     * Handles left clicks in an attachment slot's detail view: back, then unload, then module
     * cards, then the page arrows. It returns true for every click, even one on empty space, so
     * detail-mode clicks never reach the base screen.
     */
    private boolean mouseClickedAttachmentDetail(double mouseX, double mouseY) {
        if (detailBackHitArea.contains(mouseX, mouseY)) {
            RefitSoundPlayer.play(RefitSoundEvent.BACK);
            rememberDetailPage();
            mode = ScreenMode.OVERVIEW;
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        if (detailRemoveHitArea.contains(mouseX, mouseY)) {
            // A click on the unload area is swallowed when the installed module cannot be
            // unloaded, and nothing changes.
            if (!canUnloadSlot(selectedSlot)) {
                return true;
            }
            // Snapshot used to send a commit only if uninstall changed the tree.
            List<ModuleTree.Unit> before = List.copyOf(workingUnits);
            uninstall(selectedSlot, true);
            if (!before.equals(workingUnits)) {
                commitLive(RefitSoundEvent.REMOVE);
            }
            refreshWidgets();
            return true;
        }
        for (DetailModuleHitArea area : detailModuleHitAreas) {
            if (area.rect().contains(mouseX, mouseY)) {
                // Uses the hit areas from the last frame, which include disabled cards;
                // installFromCard decides what a click on one does.
                installFromCard(area);
                return true;
            }
        }

        List<GunDefinition.ModuleDefinition> modules = detailModules(selectedSlot);
        RefitAttachmentDetailLayout detail = designDetailLayout();
        // Last valid page index, using integer division. For example 7 cards at 3 per page give
        // (7-1)/3 = 2, so pages 0 to 2. An empty list gives (0-1)/3 = 0 in Java, so maxPage stays
        // 0.
        int maxPage = Math.max(0, (modules.size() - 1) / Math.max(1, detail.pageCapacity()));
        if (detailPrevHitArea.contains(mouseX, mouseY)) {
            detailPage = Math.max(0, detailPage - 1);
            rememberDetailPage();
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        if (detailNextHitArea.contains(mouseX, mouseY)) {
            detailPage = Math.min(maxPage, detailPage + 1);
            rememberDetailPage();
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        return true;
    }

    /**
     * Ammo counterpart of the attachment click handler: back, then ammo cards, then page arrows.
     * Every click is consumed.
     */
    private boolean mouseClickedAmmoDetail(double mouseX, double mouseY) {
        if (detailBackHitArea.contains(mouseX, mouseY)) {
            RefitSoundPlayer.play(RefitSoundEvent.BACK);
            rememberDetailPage();
            mode = ScreenMode.OVERVIEW;
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        for (AmmoHitArea area : ammoHitAreas) {
            if (!area.rect().contains(mouseX, mouseY)) {
                continue;
            }
            // A disabled card only shows the "unavailable" message; no request is sent.
            if (!area.enabled()) {
                message = Component.translatable("gui.gwo.refit.ammo.unavailable").getString();
                return true;
            }
            commitAmmo(area.ammoId());
            return true;
        }

        List<ResourceLocation> ammunition = compatibleAmmo();
        RefitAttachmentDetailLayout detail = designDetailLayout();
        // Same page bound as the attachment view, counted over the compatible ammo list.
        int maxPage = Math.max(
                0,
                (ammunition.size() - 1) / Math.max(1, detail.pageCapacity()));
        if (detailPrevHitArea.contains(mouseX, mouseY)) {
            detailPage = Math.max(0, detailPage - 1);
            rememberDetailPage();
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        if (detailNextHitArea.contains(mouseX, mouseY)) {
            detailPage = Math.min(maxPage, detailPage + 1);
            rememberDetailPage();
            resetHoverPreview();
            refreshWidgets();
            return true;
        }
        return true;
    }

    /**
     * Re-running init rebuilds the hit areas and preview resources from the current mode, slot and
     * page.
     */
    private void refreshWidgets() {
        init();
    }

    /**
     * The layout is built in fixed design units from the current overview slot list, so it changes
     * when the ammo slot appears or disappears.
     */
    private RefitArmoryLayout designArmoryLayout() {
        return RefitArmoryLayout.create(RefitUiTransform.DESIGN_WIDTH, RefitUiTransform.DESIGN_HEIGHT, overviewSlots());
    }

    /**
     * Module slots come first, in modulesBySlot order. The ammo pseudo-slot is appended last, and
     * only when the gun accepts at least one ammo type.
     */
    private List<String> overviewSlots() {
        List<String> visible = new ArrayList<>(modulesBySlot.keySet());
        if (!compatibleAmmo().isEmpty()) {
            visible.add(AMMO_SLOT);
        }
        return List.copyOf(visible);
    }

    /**
     * Skips a blank slot so nothing is stored under an empty key; negative pages are stored as 0.
     */
    private void rememberDetailPage() {
        if (!selectedSlot.isBlank()) {
            detailPagesBySlot.put(selectedSlot, Math.max(0, detailPage));
        }
    }

    /**
     * Resets the hover delay and puts the working tree straight into the preview, without waiting
     * on the delay.
     */
    private void resetHoverPreview() {
        hoverPreviewDelay.reset();
        applyPreviewModules(workingUnits, "working");
    }

    /**
     * The detail layout depends only on the design size, so every caller gets the same card, arrow
     * and panel geometry.
     */
    private static RefitAttachmentDetailLayout designDetailLayout() {
        return RefitAttachmentDetailLayout.create(RefitUiTransform.DESIGN_WIDTH, RefitUiTransform.DESIGN_HEIGHT);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderWindowBackground(graphics);

        RefitUiTransform transform = uiTransform();
        // Floored to whole design units so the int hit tests below match the ones used for clicks.
        int designMouseX = (int) Math.floor(transform.toDesignX(mouseX));
        int designMouseY = (int) Math.floor(transform.toDesignY(mouseY));
        graphics.pose().pushPose();
        graphics.pose().translate(transform.offsetX(), transform.offsetY(), 0.0F);
        graphics.pose().scale(transform.scale(), transform.scale(), 1.0F);
        RefitPixelFont.beginCanvas(font, transform.scale());

        renderArmoryBackground(graphics);
        graphics.flush();
        // The pointer is stored for renderStatBars, and hoveredStat is reset each frame;
        // renderStatTooltip draws only what this frame's stat rows set.
        statsMouseX = designMouseX;
        statsMouseY = designMouseY;
        hoveredStat = null;
        // Runs before the gun is drawn, so a hover preview approved this frame shows up in the
        // same frame.
        updateHoverPreview(designMouseX, designMouseY);
        previewResources.tick();
        boolean ammoDetail = mode == ScreenMode.DETAIL && AMMO_SLOT.equals(selectedSlot);
        Vector3f cartridgeScale = null;
        Vector3f receiverPosition = null;
        if (ammoDetail) {
            // In the ammo view the gun is drawn while RefitCartridgeSize captures its scale and
            // receiver position. The ammo preview needs those values; try-with-resources closes
            // the capture right after.
            try (RefitCartridgeSize capture = new RefitCartridgeSize(graphics.pose().last().pose())) {
                renderPreviewGun(graphics, partialTick);
                cartridgeScale = capture.scale();
                receiverPosition = capture.receiverPosition();
            }
        } else {
            renderPreviewGun(graphics, partialTick);
        }
        if (ammoDetail) {
            // The hovered ammo card if any, otherwise the gun's selected ammo.
            ResourceLocation featured = featuredAmmo(designMouseX, designMouseY);
            boolean rendered = ammoPreview.render(
                    graphics,
                    AmmoContentRegistry.get(featured),
                    designDetailLayout().ammoModelPreview(),
                    cartridgeScale,
                    receiverPosition,
                    definition != null && definition.modifyScreenTransform() != null
                            ? definition.modifyScreenTransform().ammoPreview()
                            : RefitAmmoSettings.DEFAULT);
            // When no cartridge model could be drawn, a grey notice is centred in the model area
            // instead.
            if (!rendered) {
                RefitAttachmentDetailLayout.Rect rect = designDetailLayout().ammoModelPreview();
                graphics.drawCenteredString(
                        font,
                        Component.translatable("gui.gwo.refit.ammo.no_model"),
                        rect.centerX(),
                        rect.centerY(),
                        0xFFAAAAAA);
            }
        }
        graphics.flush();
        // Clear depth so the 2D overlay is drawn on top of the 3D preview.
        RenderSystem.depthMask(true);
        RenderSystem.clearDepth(1.0D);
        RenderSystem.clear(GlConst.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        // Depth testing stays off for the whole 2D overlay and is turned back on at the end of the
        // frame.
        RenderSystem.disableDepthTest();

        RefitArmoryLayout layout = designArmoryLayout();
        if (mode == ScreenMode.DETAIL) {
            if (AMMO_SLOT.equals(selectedSlot)) {
                renderAmmoDetail(graphics, designMouseX, designMouseY);
            } else {
                renderAttachmentDetail(graphics, designMouseX, designMouseY);
            }
        } else {
            renderArmoryOverview(graphics, layout, designMouseX, designMouseY);
        }
        // Status text is drawn in both modes, just above the reset and exit row.
        if (!message.isBlank()) {
            graphics.drawString(font, message, 24, 488, 0xFF9BD68A, true);
        }
        renderStatTooltip(graphics);

        graphics.flush();
        RenderSystem.enableDepthTest();
        RefitPixelFont.endCanvas(font);
        graphics.pose().popPose();
    }

    /**
     * Pushes the overview panels to z 500 so they draw in front of anything the 3D preview left at
     * lower depth.
     */
    private void renderArmoryOverview(GuiGraphics graphics,
                                      RefitArmoryLayout layout,
                                      int mouseX,
                                      int mouseY) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        renderArmoryHeader(graphics);
        renderArmoryStats(graphics, layout);
        renderArmoryActionHints(graphics);
        renderSlotCards(graphics, layout, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Chooses which tree the preview should show for the current pointer position. Hovering the
     * unload card proposes the slot's default tree; hovering an enabled module card proposes that
     * card's preflight tree; everything else, disabled cards included, proposes the working tree.
     * It tests the layout geometry directly rather than last frame's hit areas. The chosen request
     * then goes through the hover delay.
     */
    private void updateHoverPreview(int mouseX, int mouseY) {
        List<ModuleTree.Unit> requestedUnits = workingUnits;
        String requestedToken = "working";
        if (mode == ScreenMode.DETAIL && definition != null && !selectedSlot.isBlank()) {
            String root = rootNodeId();
            // Without a root node neither proposal can be built, so the working tree is requested.
            if (root.isBlank()) {
                requestHoverPreview(requestedUnits, requestedToken);
                return;
            }
            RefitAttachmentDetailLayout detail = designDetailLayout();
            if (canUnloadSlot(selectedSlot) && detail.removeCard().contains(mouseX, mouseY)) {
                requestedUnits = ModuleTreeEditor.restoreDefaultSlot(
                        workingUnits,
                        definition,
                        selectedSlot,
                        root);
                // The token uses the canonical slot, so different spellings of the same slot
                // produce the same token.
                requestedToken = "remove:" + canonicalSlot(selectedSlot);
            } else {
                List<GunDefinition.ModuleDefinition> modules = detailModules(selectedSlot);
                int pageCapacity = Math.max(1, detail.pageCapacity());
                // Clamped, so a page index beyond the list gives start == end and no card is
                // tested.
                int start = Math.min(modules.size(), detailPage * pageCapacity);
                int end = Math.min(modules.size(), start + pageCapacity);
                for (int i = start; i < end; i++) {
                    RefitAttachmentDetailLayout.Rect rect = detail.card(i - start);
                    if (rect.contains(mouseX, mouseY)) {
                        GunDefinition.ModuleDefinition module = modules.get(i);
                        DetailModuleState state = detailModuleState(module);
                        if (state.enabled()) {
                            requestedUnits = state.preflight().proposedUnits();
                            requestedToken = "module:" + module.id();
                        }
                        break;
                    }
                }
            }
        }
        requestHoverPreview(requestedUnits, requestedToken);
    }

    /**
     * Only an APPLY decision from the delay rebuilds the preview. Other decisions leave the
     * current preview as it is.
     */
    private void requestHoverPreview(List<ModuleTree.Unit> units, String token) {
        RefitHoverPreviewDelay.Decision decision =
                hoverPreviewDelay.request(token, Util.getMillis());
        if (decision == RefitHoverPreviewDelay.Decision.APPLY) {
            applyPreviewModules(units, token);
        }
    }

    /**
     * Writes the requested tree into previewStack and rebuilds the render object. It returns early
     * when both the token and the units equal what is already shown, so calling it every frame
     * with the same request costs only the comparison. Null units become an empty tree.
     */
    private void applyPreviewModules(List<ModuleTree.Unit> units, String token) {
        List<ModuleTree.Unit> next = units == null ? List.of() : List.copyOf(units);
        if (token.equals(previewToken) && RefitPreviewModules.same(previewUnits, next)) {
            return;
        }
        previewToken = token;
        previewUnits = next;
        // The renderer and ClientModuleTreeCache read the tree from previewStack, so it must be
        // written before the render object is rebuilt.
        GunData.setModulesTag(previewStack, ModuleTree.write(next));
        previewRenderObject = buildPreviewRenderObject();
    }

    /**
     * Returns null when there is no definition, no glTF model reference, or the baked model is
     * missing or empty. Otherwise it looks up a render object for the preview stack's current
     * module snapshot, using the definition's texture or the white fallback texture.
     */
    private GunRenderObject buildPreviewRenderObject() {
        if (definition == null || definition.gltfModel() == null) {
            return null;
        }
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGun(definition.gltfModel());
        if (model == null || model.isEmpty()) {
            return null;
        }
        ResourceLocation texture = definition.gltfTexture() == null
                ? ResourceLocation.withDefaultNamespace("textures/misc/white.png")
                : definition.gltfTexture();
        ClientModuleTreeCache.Snapshot snapshot =
                ClientModuleTreeCache.get(previewStack);
        return GunRenderObjectCache.get(definition, snapshot, model, texture,
                "modify_screen_preview", GunData.identityId(previewStack), "",
                () -> {});
    }

    /**
     * Fills the whole window in screen coordinates before the design transform is applied,
     * covering any border around the design canvas.
     */
    private void renderWindowBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, width, height, 0xEE030506);
        graphics.fillGradient(0, 0, width, height, 0x660E151C, 0xDD010203);
    }

    /**
     * Fills the design canvas and adds a darker band 820 units wide around centre x 480, from y
     * 200 to 362, behind the gun.
     */
    private void renderArmoryBackground(GuiGraphics graphics) {
        graphics.fill(0, 0, RefitUiTransform.DESIGN_WIDTH, RefitUiTransform.DESIGN_HEIGHT, 0xEE030506);
        graphics.fillGradient(0, 0, RefitUiTransform.DESIGN_WIDTH, RefitUiTransform.DESIGN_HEIGHT, 0x660E151C, 0xDD010203);
        int centerX = 480;
        graphics.fill(centerX - 410, 200, centerX + 410, 362, 0x22000000);
    }

    /**
     * Draws the weapon-type tag, a small "/ name" line, and the name again at 3.2 times scale. The
     * name comes from the item translation key built from gunId, with the definition's display
     * name as fallback; the literal in the code is used when there is no definition or the result
     * is blank.
     */
    private void renderArmoryHeader(GuiGraphics graphics) {
        int x = 28;
        int y = 24;
        graphics.fill(x, y, x + 72, y + 18, 0x55FFFFFF);
        graphics.drawString(font, Component.translatable(RefitWeaponTypeLabels.translationKey(definition)),
                x + 6, y + 5, 0xFFE8E8E8, false);
        String name = definition == null
                ? "M4"
                : Component.translatableWithFallback(
                "item." + gunId.getNamespace() + "." + gunId.getPath(),
                definition.displayName().getString()).getString();
        if (name == null || name.isBlank()) {
            name = "M4";
        }
        graphics.drawString(font, Component.literal("/  " + name), x + 82, y + 5, 0xFFC8C8C8, false);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y + 28, 0.0F);
        graphics.pose().scale(3.2F, 3.2F, 1.0F);
        graphics.drawString(font, Component.literal(name), 0, 0, 0xFFFFFFFF, true);
        graphics.pose().popPose();
    }

    /**
     * Draws the mod-count pips and the overview stat bars. Each pip is 18 wide at a 22-unit step
     * and is orange while its index is below the installed count. For example, capacity 4 with 2
     * installed gives pips at x+40, x+62, x+84 and x+106, the first two orange, and the "2/4" text
     * at x+44+88 = x+132.
     */
    private void renderArmoryStats(GuiGraphics graphics, RefitArmoryLayout layout) {
        if (definition == null) {
            return;
        }
        RefitArmoryLayout.Rect panel = layout.statsPanel();
        int x = panel.x();
        int y = panel.y();
        RefitModProgress.Progress progress =
                RefitModProgress.calculate(
                        definition.moduleTree().modules(),
                        workingUnits,
                        layout.slotOrder());
        graphics.drawString(font, Component.translatable("gui.gwo.refit.armory.mods"),
                x, y, 0xFFFFAC55, false);
        for (int i = 0; i < progress.capacity(); i++) {
            int bx = x + 40 + i * 22;
            graphics.fill(bx, y + 1, bx + 18, y + 13,
                    i < progress.installed() ? 0xFFFFAD4B : 0xFFECECEC);
        }
        int countX = x + 44 + progress.capacity() * 22;
        graphics.drawString(font, Component.literal(progress.installed() + "/" + progress.capacity()),
                countX, y + 3, 0xFFFFB35C, false);

        int rowY = y + 26;
        // Compares the open-time baseline with the working tree, so the overview shows the total
        // effect of this session's edits.
        renderStatBars(graphics, x, rowY, overviewStats.get(
                definition, baselineUnits, workingUnits));
    }

    private void renderArmoryActionHints(GuiGraphics graphics) {
        drawTextButton(graphics, resetHitArea, Component.translatable("gui.gwo.refit.armory.reset"));
        drawTextButton(graphics, exitHitArea, Component.translatable("gui.gwo.refit.armory.exit"));
    }

    /**
     * Flat filled box with the label centred horizontally, 5 units below the top.
     */
    private void drawTextButton(GuiGraphics graphics, RefitArmoryLayout.Rect rect, Component label) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x55303030);
        graphics.drawCenteredString(font, label, rect.centerX(), rect.y() + 5, 0xFFE8E8E8);
    }

    /**
     * Draws one card per layout slot: the ammo card for the pseudo-slot, an empty-slot marker when
     * RefitAttachmentOverviewModules says no installed card applies, otherwise the installed
     * module's card.
     */
    private void renderSlotCards(GuiGraphics graphics,
                                 RefitArmoryLayout layout,
                                 int mouseX,
                                 int mouseY) {
        for (RefitArmoryLayout.SlotLayout slot : layout.slots()) {
            if (AMMO_SLOT.equals(slot.slot())) {
                renderAmmoSlotCard(
                        graphics,
                        slot.hitBox(),
                        selectedSlot.equals(slot.slot()));
                continue;
            }
            String installed = installedModuleId(slot.slot());
            if (!RefitAttachmentOverviewModules
                    .showInstalledCard(installed, definition.moduleTree().modules())) {
                renderEmptySlot(graphics, layout, slot.slot(),
                        selectedSlot.equals(slot.slot()));
                continue;
            }
            // The lookup can return null; the card then falls back to the short form of the
            // installed id.
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(installed);
            renderInstalledSlotCard(graphics, slot.hitBox(), slot.slot(), module,
                    selectedSlot.equals(slot.slot()));
        }
    }

    /**
     * Orange card with a 1-unit border on each side, brighter when this slot is the selected one.
     */
    private void renderInstalledSlotCard(GuiGraphics graphics,
                                         RefitArmoryLayout.Rect rect,
                                         String slot,
                                         GunDefinition.ModuleDefinition module,
                                         boolean selected) {
        int bg = selected ? 0xAA7C460C : 0x885C360E;
        int border = selected ? 0xFFFFAA41 : 0xCCD2913A;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), bg);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, border);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), border);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), border);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), border);

        // Cards narrower than 140 use the compact arrangement: a 16-unit icon at offset 6,13 and
        // text from x+28, instead of a 20-unit icon at 10,10 and text from x+38.
        boolean compact = rect.width() < 140;
        int iconSize = compact ? 16 : 20;
        int iconX = rect.x() + (compact ? 6 : 10);
        int iconY = rect.y() + (compact ? 13 : 10);
        if (module != null && module.iconTexture() != null) {
            graphics.blit(module.iconTexture(), iconX, iconY, iconSize, iconSize, 0.0F, 0.0F, 16, 16, 16, 16);
        }
        int textX = rect.x() + (compact ? 28 : 38);
        // At least 24 units for text even on very narrow cards; trimToWidth then shortens the text
        // with an ellipsis.
        int textWidth = Math.max(24, rect.right() - textX - 5);
        String name = module == null ? shortId(installedModuleId(slot)) : moduleLabel(module);
        graphics.drawString(font, trimToWidth(name, textWidth),
                textX, rect.y() + 8, 0xFFD59A45, false);
        graphics.drawString(font, trimToWidth(slotLabel(slot).getString(), textWidth),
                textX, rect.y() + 24, 0xFF808080, false);
    }

    /**
     * Overview card for ammo, using the same frame and compact rules as module cards. It shows the
     * loaded ammo type and the loaded/capacity count read from previewStack.
     */
    private void renderAmmoSlotCard(GuiGraphics graphics,
                                    RefitArmoryLayout.Rect rect,
                                    boolean selected) {
        ResourceLocation ammoId = GunData.loadedAmmoType(previewStack);
        AmmoDefinition ammunition = AmmoContentRegistry.get(ammoId);
        int bg = selected ? 0xAA7C460C : 0x885C360E;
        int border = selected ? 0xFFFFAA41 : 0xCCD2913A;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), bg);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, border);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), border);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), border);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), border);

        boolean compact = rect.width() < 140;
        int iconSize = compact ? 16 : 20;
        if (ammunition != null) {
            renderAmmoIcon(
                    graphics,
                    ammoId,
                    ammunition,
                    rect.x() + (compact ? 6 : 10),
                    rect.y() + (compact ? 13 : 10),
                    iconSize);
        }

        int textX = rect.x() + (compact ? 28 : 38);
        int textWidth = Math.max(24, rect.right() - textX - 5);
        // Unregistered or missing ammo ids fall back to the id's path; a null id gives an empty
        // name.
        String name = ammunition == null
                ? shortId(ammoId == null ? "" : ammoId.toString())
                : ammunition.displayName().getString();
        graphics.drawString(font, trimToWidth(name, textWidth),
                textX, rect.y() + 8, 0xFFD59A45, false);
        String loaded = Component.translatable(
                "gui.gwo.refit.ammo.loaded",
                GunData.ammo(previewStack),
                ammoCapacity()).getString();
        graphics.drawString(font, trimToWidth(loaded, textWidth),
                textX, rect.y() + 24, 0xFF808080, false);
    }

    /**
     * Draws the "add" marker for a slot with nothing shown: a ring, a plus sign and a label strip.
     * Nothing is drawn when the layout gives no visual for the slot.
     */
    private void renderEmptySlot(GuiGraphics graphics, RefitArmoryLayout layout,
                                 String slot, boolean selected) {
        RefitArmoryLayout.EmptySlotVisual visual = layout.emptySlotVisual(slot);
        if (visual == null) {
            return;
        }
        int circleColor = selected ? 0xCCFFFFFF : 0x99D0D6DC;
        graphics.fill(visual.circle().x(), visual.circle().y(), visual.circle().right(),
                visual.circle().bottom(), 0x22050709);
        drawCircleApprox(graphics, visual.circle(), circleColor);
        graphics.fill(visual.plusHorizontal().x(), visual.plusHorizontal().y(), visual.plusHorizontal().right(), visual.plusHorizontal().bottom(), 0xFFEFEFEF);
        graphics.fill(visual.plusVertical().x(), visual.plusVertical().y(), visual.plusVertical().right(), visual.plusVertical().bottom(), 0xFFEFEFEF);
        graphics.fill(visual.label().x(), visual.label().y(), visual.label().right(), visual.label().bottom(), 0x553A3D40);
        graphics.drawString(font, trimToWidth(slotLabel(slot).getString(), visual.label().width() - 20),
                visual.label().x() + 16, visual.label().y() + 7, 0xBBD2D6DA, false);
    }

    /**
     * Approximates a 1-unit ring with single-pixel fills whose squared distance from the centre
     * lies between (r-1)² and r². For example, width 20 gives r = 10, so offsets with 81 ≤ x²+y² ≤
     * 100 are filled, such as (10,0), (9,4) and (7,7), while (6,6) at 72 is not.
     */
    private void drawCircleApprox(GuiGraphics graphics, RefitArmoryLayout.Rect rect, int color) {
        int cx = rect.centerX();
        int cy = rect.centerY();
        int radius = rect.width() / 2;
        for (int y = -radius; y <= radius; y++) {
            for (int x = -radius; x <= radius; x++) {
                int dist = x * x + y * y;
                if (dist >= (radius - 1) * (radius - 1) && dist <= radius * radius) {
                    graphics.fill(cx + x, cy + y, cx + x + 1, cy + y + 1, color);
                }
            }
        }
    }

    /**
     * Draws the attachment detail view at z 500: the back button, a title, a reticle preview for
     * the sight slot, the stat comparison and the paged cards. It also sets detailBackHitArea,
     * which the click handlers read.
     */
    private void renderAttachmentDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        RefitAttachmentDetailLayout detail = designDetailLayout();
        detailBackHitArea = detail.backButton();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        RenderSystem.disableDepthTest();
        drawDetailBackButton(graphics, detail.backButton(), detail.backButton().contains(mouseX, mouseY));

        GunDefinition.ModuleDefinition selected = selectedDetailModule();
        // The title names the module that selectedDetailModule picks, or the slot label when there
        // is none.
        String title = selected == null
                ? slotLabel(selectedSlot).getString()
                : moduleLabel(selected);
        graphics.drawString(font, Component.literal(title),
                detail.title().x(), detail.title().y(), 0xFFFFFFFF, true);
        if (selectedSlotShowsReticle()) {
            renderReticlePreview(graphics, detail.reticlePreview(), selected);
        }

        renderDetailStats(graphics, detail.statsPanel());
        renderDetailCards(graphics, detail, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Ammo version of the detail view: the title is the featured ammo's name, then the exchange
     * summary, the ammo stats and the paged ammo cards.
     */
    private void renderAmmoDetail(GuiGraphics graphics, int mouseX, int mouseY) {
        RefitAttachmentDetailLayout detail = designDetailLayout();
        detailBackHitArea = detail.backButton();
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 500.0F);
        RenderSystem.disableDepthTest();
        drawDetailBackButton(graphics, detail.backButton(), detail.backButton().contains(mouseX, mouseY));

        List<ResourceLocation> ammunition = compatibleAmmo();
        ResourceLocation featured = featuredAmmo(mouseX, mouseY);
        AmmoDefinition featuredDefinition = AmmoContentRegistry.get(featured);
        String title = featuredDefinition == null
                ? Component.translatable("gui.gwo.refit.slot.ammo").getString()
                : featuredDefinition.displayName().getString();
        graphics.drawString(font, Component.literal(title),
                detail.title().x(), detail.title().y(), 0xFFFFFFFF, true);
        renderAmmoExchangeSummary(graphics, detail, featured);
        renderAmmoStats(graphics, detail.statsPanel(), featuredDefinition);
        renderAmmoCards(graphics, detail, ammunition, mouseX, mouseY);
        graphics.pose().popPose();
    }

    /**
     * Predicts what switching to the target ammo would do. Creative loads a full magazine. With
     * rounds of another type loaded, it loads min(capacity, target in inventory) and returns the
     * loaded rounds. Otherwise it tops up to min(capacity, loaded + inventory). For example,
     * capacity 30 with 12 of type A loaded and 20 of type B carried: choosing B loads 20 and
     * returns 12, while choosing A loads min(30, 12+20) = 30.
     */
    private void renderAmmoExchangeSummary(
            GuiGraphics graphics,
            RefitAttachmentDetailLayout detail,
            ResourceLocation targetAmmoId) {
        ResourceLocation currentAmmoId = GunData.loadedAmmoType(previewStack);
        AmmoDefinition current = AmmoContentRegistry.get(currentAmmoId);
        AmmoDefinition target = AmmoContentRegistry.get(targetAmmoId);
        int loaded = GunData.ammo(previewStack);
        int capacity = ammoCapacity();
        int available = targetAmmoId == null ? 0 : ammoInventoryCount(targetAmmoId);
        LocalPlayer player = Minecraft.getInstance().player;
        boolean creative = player != null && player.isCreative();
        // An empty gun is never counted as changing type, so nothing is shown as returned for it.
        boolean changingType = loaded > 0
                && targetAmmoId != null
                && !targetAmmoId.equals(currentAmmoId);
        int willLoad = creative
                ? capacity
                : changingType
                ? Math.min(capacity, available)
                : Math.min(capacity, loaded + available);
        int returned = changingType && !creative ? loaded : 0;
        String currentName = current == null
                ? shortId(currentAmmoId == null ? "" : currentAmmoId.toString())
                : current.displayName().getString();
        String targetName = target == null
                ? shortId(targetAmmoId == null ? "" : targetAmmoId.toString())
                : target.displayName().getString();
        int x = detail.englishName().x();
        int y = detail.englishName().y();
        graphics.drawString(
                font,
                Component.translatable(
                        "gui.gwo.refit.ammo.current",
                        currentName,
                        loaded,
                        capacity),
                x,
                y,
                0xCCFFFFFF,
                false);
        graphics.drawString(
                font,
                Component.translatable("gui.gwo.refit.ammo.target", targetName),
                x,
                y + 14,
                0xCCFFFFFF,
                false);
        graphics.drawString(
                font,
                Component.translatable(
                        "gui.gwo.refit.ammo.exchange",
                        willLoad,
                        capacity,
                        currentName,
                        returned),
                x,
                y + 28,
                willLoad <= loaded && !changingType ? 0xFFFF6B6B
                        : 0xFFFFB35C,
                false);
    }

    /**
     * Lists five ammo modifiers 18 units apart. The multipliers print as "×" with two decimals,
     * and penetration as a whole percent, so 0.25 shows as 25%. Nothing is drawn for an
     * unregistered ammo type.
     */
    private void renderAmmoStats(GuiGraphics graphics,
                                 RefitAttachmentDetailLayout.Rect panel,
                                 AmmoDefinition ammunition) {
        if (ammunition == null) {
            return;
        }
        int x = panel.x();
        int y = panel.y();
        graphics.drawString(font, Component.translatable(
                "gui.gwo.refit.ammo.stat.damage", multiplier(ammunition.damageMultiplier())),
                x, y, 0xFFEFEFEF, false);
        graphics.drawString(font, Component.translatable(
                "gui.gwo.refit.ammo.stat.velocity", multiplier(ammunition.velocityMultiplier())),
                x, y + 18, 0xFFEFEFEF, false);
        graphics.drawString(font, Component.translatable(
                "gui.gwo.refit.ammo.stat.range", multiplier(ammunition.rangeMultiplier())),
                x, y + 36, 0xFFEFEFEF, false);
        graphics.drawString(font, Component.translatable(
                "gui.gwo.refit.ammo.stat.inaccuracy", multiplier(ammunition.inaccuracyMultiplier())),
                x, y + 54, 0xFFEFEFEF, false);
        graphics.drawString(font, Component.translatable(
                "gui.gwo.refit.ammo.stat.penetration",
                String.format(Locale.ROOT, "%.0f%%", ammunition.armorPenetration() * 100.0F)),
                x, y + 72, 0xFFEFEFEF, false);
    }

    /**
     * Draws one page of ammo cards and records a hit area for each, with its enabled flag. A card
     * is enabled in creative, when the player carries that ammo, or when it is the loaded type
     * with rounds left; && binds tighter than ||, so the last two conditions form one alternative.
     * The arrow boxes become zero-size when the list fits on one page.
     */
    private void renderAmmoCards(GuiGraphics graphics,
                                 RefitAttachmentDetailLayout detail,
                                 List<ResourceLocation> ammunition,
                                 int mouseX,
                                 int mouseY) {
        ammoHitAreas.clear();
        int pageCapacity = Math.max(1, detail.pageCapacity());
        int start = Math.min(ammunition.size(), detailPage * pageCapacity);
        int end = Math.min(ammunition.size(), start + pageCapacity);
        ResourceLocation loadedAmmoId = GunData.loadedAmmoType(previewStack);
        ResourceLocation selectedAmmoId =
                GunAmmoResolver.selectedAmmo(previewStack, this.definition);
        LocalPlayer player = Minecraft.getInstance().player;
        boolean creative = player != null && player.isCreative();
        for (int i = start; i < end; i++) {
            ResourceLocation ammoId = ammunition.get(i);
            // This local shadows the gun definition field; inside the loop it is the ammo's
            // definition.
            AmmoDefinition definition = AmmoContentRegistry.get(ammoId);
            RefitAttachmentDetailLayout.Rect rect = detail.card(i - start);
            int available = ammoInventoryCount(ammoId);
            boolean enabled = creative
                    || available > 0
                    || ammoId.equals(loadedAmmoId)
                    && GunData.ammo(previewStack) > 0;
            boolean selected = ammoId.equals(selectedAmmoId);
            renderAmmoCard(graphics, rect, ammoId, definition, available,
                    creative, enabled, selected,
                    rect.contains(mouseX, mouseY));
            ammoHitAreas.add(new AmmoHitArea(ammoId, rect, enabled));
        }

        boolean showArrows = detail.showArrows(ammunition.size());
        detailPrevHitArea = showArrows
                ? detail.leftArrow()
                : new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
        detailNextHitArea = showArrows
                ? detail.rightArrow()
                : new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
        if (showArrows) {
            drawDetailArrow(graphics, detail.leftArrow(), "<");
            drawDetailArrow(graphics, detail.rightArrow(), ">");
        }
    }

    /**
     * Background priority is selected, then disabled, then hovered. The border brightens on hover
     * only for enabled cards, and the count turns red when the card is disabled.
     */
    private void renderAmmoCard(GuiGraphics graphics,
                                RefitAttachmentDetailLayout.Rect rect,
                                ResourceLocation ammoId,
                                AmmoDefinition ammunition,
                                int available,
                                boolean creative,
                                boolean enabled,
                                boolean selected,
                                boolean hover) {
        int bg = selected
                ? 0xAA7C460C
                : !enabled
                ? 0x88402C2C
                : hover ? 0x99606060 : 0x88404040;
        int border = selected
                ? 0xFFFFAA41
                : hover && enabled ? 0x99FFFFFF : 0x44FFFFFF;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), bg);
        drawDetailCardBorder(graphics, rect, border);
        if (ammunition != null) {
            renderAmmoIcon(
                    graphics,
                    ammoId,
                    ammunition,
                    rect.centerX() - 28,
                    rect.y() + 20,
                    56);
        }
        String name = ammunition == null
                ? shortId(ammoId.toString())
                : ammunition.displayName().getString();
        graphics.drawString(font, trimToWidth(name, rect.width() - 12),
                rect.x() + 6, rect.bottom() - 30,
                enabled ? 0xFFE0E0E0 : 0xFF8C8C8C, false);
        // Creative players draw the infinity sign instead of a count.
        String count = creative ? "∞" : Integer.toString(available);
        graphics.drawString(font, Component.translatable(
                        "gui.gwo.refit.ammo.available", count),
                rect.x() + 6, rect.bottom() - 16,
                enabled ? 0xFFFFB35C : 0xFFFF6B6B, false);
        if (selected) {
            graphics.drawString(font, Component.literal("✓"), rect.x() + 6, rect.y() + 6, 0xFFFFAA41, false);
        }
    }

    private void drawDetailBackButton(GuiGraphics graphics,
                                      RefitAttachmentDetailLayout.Rect rect,
                                      boolean hover) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(),
                hover ? 0x77505050 : 0x55303030);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), 0x66FFFFFF);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, 0x66FFFFFF);
        graphics.drawString(font, Component.translatable("gui.gwo.refit.back"),
                rect.x() + 7, rect.y() + 6, hover ? 0xFFFFFFFF : 0xFFD8D8D8, false);
    }

    /**
     * Shows the sight's reticle texture scaled into the panel, using the source rectangle from
     * reticlePreviewSource. When the module has no reticle texture, a red crosshair with a centre
     * dot is drawn instead.
     */
    private void renderReticlePreview(GuiGraphics graphics,
                                      RefitAttachmentDetailLayout.Rect rect,
                                      GunDefinition.ModuleDefinition module) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x44202020);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, 0x55FFFFFF);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), 0x55FFFFFF);
        graphics.drawString(font, Component.translatable("gui.gwo.refit.reticle_preview"),
                rect.x() + 6, rect.y() + 5, 0xAAFFFFFF, false);
        ResourceLocation reticle = reticleTexture(module);
        if (reticle != null) {
            ReticlePreviewSource source = reticlePreviewSource(module);
            RefitAttachmentDetailLayout.Rect image =
                    RefitAttachmentDetailLayout.reticlePreviewImage(
                            rect,
                            source.displayScale());
            graphics.blit(
                    reticle,
                    image.x(),
                    image.y(),
                    image.width(),
                    image.height(),
                    source.u(),
                    source.v(),
                    source.width(),
                    source.height(),
                    source.textureWidth(),
                    source.textureHeight());
            return;
        }
        RefitAttachmentDetailLayout.Rect image =
                RefitAttachmentDetailLayout.reticlePreviewImage(rect);
        int cx = rect.centerX();
        int cy = image.centerY();
        graphics.fill(cx - 11, cy, cx + 12, cy + 1, 0xDDFF4040);
        graphics.fill(cx, cy - 11, cx + 1, cy + 12, 0xDDFF4040);
        graphics.fill(cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFF3030);
    }

    /**
     * Stat rows are cached separately for the overview (baseline against working) and the detail
     * view (working against preview).
     */
    private final RefitStatsCache overviewStats = new RefitStatsCache();
    private final RefitStatsCache detailStats = new RefitStatsCache();
    /**
     * Design-space pointer copied in render, so renderStatBars can test row hover without taking
     * the pointer as a parameter.
     */
    private int statsMouseX;
    private int statsMouseY;
    /**
     * The row under the pointer in this frame. It is cleared at the start of render and read by
     * renderStatTooltip at the end.
     */
    private RefitStatComparison.Row hoveredStat;

    /**
     * Compares the working tree with the previewed tree. It falls back to the working tree when
     * the preview is empty, in which case no row shows a change.
     */
    private void renderDetailStats(GuiGraphics graphics, RefitAttachmentDetailLayout.Rect panel) {
        if (definition == null) {
            return;
        }
        List<ModuleTree.Unit> units = previewUnits.isEmpty() ? workingUnits : previewUnits;
        renderStatBars(graphics, panel.x(), panel.y(), detailStats.get(
                definition, workingUnits, units));
    }

    /**
     * Draws rows 15 units apart. A row is marked hovered when the pointer is inside its 430 by 14
     * box, and when boxes overlap the later row wins.
     */
    private void renderStatBars(GuiGraphics graphics, int x, int y,
                                List<RefitStatComparison.Row> rows) {
        for (int i = 0; i < rows.size(); i++) {
            RefitStatComparison.Row row = rows.get(i);
            int rowY = y + i * 15;
            drawComparisonBar(graphics, x, rowY,
                    Component.translatable("gui.gwo.refit.compare." + row.key()),
                    row, row.maximum());
            if (statsMouseX >= x && statsMouseX < x + 430
                    && statsMouseY >= rowY && statsMouseY < rowY + 14) {
                hoveredStat = row;
            }
        }
    }

    /**
     * Tooltip for the hovered stat row, drawn at z 1000 above everything else. Its width fits the
     * longer of the two text lines plus 12. It is placed 12 units right of and 16 below the
     * pointer, then clamped so it stays within 4 units of the design edges and its top stays at or
     * above 504.
     */
    private void renderStatTooltip(GuiGraphics graphics) {
        if (hoveredStat == null) {
            return;
        }
        RefitStatComparison.Row row = hoveredStat;
        String values = Component.translatable("gui.gwo.refit.compare.values",
                row.beforeText(), row.afterText()).getString();
        String hint = Component.translatable(row.lowerBetter()
                ? "gui.gwo.refit.compare.lower"
                : "gui.gwo.refit.compare.higher").getString();
        int width = Math.max(font.width(values), font.width(hint)) + 12;
        int x = Math.max(4, Math.min(statsMouseX + 12, RefitUiTransform.DESIGN_WIDTH - width - 4));
        int y = Math.max(4, Math.min(statsMouseY + 16, 504));
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 1000.0F);
        graphics.fill(x, y, x + width, y + 30, 0xF0181C20);
        graphics.drawString(font, values, x + 6, y + 5, row.color(), false);
        graphics.drawString(font, hint, x + 6, y + 17, 0xFFAAAAAA, false);
        graphics.pose().popPose();
    }

    /**
     * Draws a 292-unit bar: light grey up to the smaller fill, and the row colour between the
     * before and after fills when the value changed. The scale max is the larger of nominalMax and
     * 1.1 times the bigger value; for lower-is-better stats the fills are inverted. For example,
     * nominal 100 with before 50 and after 120 gives max 132, fills of 111 and 265, a coloured
     * span between them and a marker at 111.
     */
    private void drawComparisonBar(GuiGraphics graphics,
                               int x,
                               int y,
                               Component label,
                               RefitStatComparison.Row row,
                               float nominalMax) {
        graphics.drawString(font, trimToWidth(label.getString(), 68),
                x, y, 0xFFEFEFEF, false);
        int barX = x + 72;
        int barY = y + 4;
        int width = 292;
        float max = Math.max(nominalMax, Math.max(row.before(), row.after()) * 1.10F);
        float before = Mth.clamp(row.before() / max, 0.0F, 1.0F);
        float after = Mth.clamp(row.after() / max, 0.0F, 1.0F);
        if (row.lowerBetter()) {
            before = 1.0F - before;
            after = 1.0F - after;
        }
        int currentEnd = Math.round(before * width);
        int previewEnd = Math.round(after * width);
        graphics.fill(barX, barY, barX + width, barY + 5, 0x33000000);
        graphics.fill(barX, barY, barX + Math.min(currentEnd, previewEnd), barY + 5, 0xFFE8E8E8);
        if (row.changed()) {
            graphics.fill(barX + Math.min(currentEnd, previewEnd), barY,
                    barX + Math.max(currentEnd, previewEnd), barY + 5, row.color());
            // The marker shows the current value. It is capped at width-1 so it stays inside the
            // bar.
            int marker = barX + Math.min(width - 1, currentEnd);
            graphics.fill(marker, barY - 1, marker + 1, barY + 6, 0xFFE8E8E8);
            String text = row.deltaText();
            graphics.drawString(font, trimToWidth(text, 58),
                    barX + width + 8, y, row.color(), false);
        }
    }

    /**
     * Draws the unload card when the installed module can be unloaded, then one page of module
     * cards. The hit areas are recorded exactly as drawn. The arrow boxes are set to zero size
     * when everything fits on one page.
     */
    private void renderDetailCards(GuiGraphics graphics, RefitAttachmentDetailLayout detail, int mouseX, int mouseY) {
        detailModuleHitAreas.clear();
        boolean canUnload = canUnloadSlot(selectedSlot);
        detailRemoveHitArea = canUnload
                ? detail.removeCard()
                : new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
        if (canUnload) {
            renderDetailRemoveCard(
                    graphics, detail.removeCard(),
                    detail.removeCard().contains(mouseX, mouseY));
        }

        List<GunDefinition.ModuleDefinition> modules = detailModules(selectedSlot);
        int pageCapacity = Math.max(1, detail.pageCapacity());
        int start = Math.min(modules.size(), detailPage * pageCapacity);
        int end = Math.min(modules.size(), start + pageCapacity);
        String installed = installedModuleId(selectedSlot);
        for (int i = start; i < end; i++) {
            RefitAttachmentDetailLayout.Rect rect = detail.card(i - start);
            GunDefinition.ModuleDefinition module = modules.get(i);
            DetailModuleState state = detailModuleState(module);
            renderDetailModuleCard(graphics, rect, module, installed.equals(module.id()),
                    rect.contains(mouseX, mouseY), state);
            detailModuleHitAreas.add(new DetailModuleHitArea(module, rect, state));
        }

        boolean showArrows = detail.showArrows(modules.size());
        detailPrevHitArea = showArrows
                ? detail.leftArrow() : new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
        detailNextHitArea = showArrows
                ? detail.rightArrow() : new RefitAttachmentDetailLayout.Rect(0, 0, 0, 0);
        if (showArrows) {
            drawDetailArrow(graphics, detail.leftArrow(), "<");
            drawDetailArrow(graphics, detail.rightArrow(), ">");
        }
    }

    /**
     * Draws the unload card; the icon is an X built from 3-unit squares along both diagonals
     * around a point 40 units below the card's top.
     */
    private void renderDetailRemoveCard(GuiGraphics graphics, RefitAttachmentDetailLayout.Rect rect, boolean hover) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), hover ? 0x99606060 : 0x88404040);
        drawDetailCardBorder(graphics, rect, hover ? 0x88FFFFFF : 0x44FFFFFF);
        int cx = rect.centerX();
        int cy = rect.y() + 40;
        graphics.fill(cx - 12, cy - 12, cx - 9, cy - 9, 0xFFE8E8E8);
        graphics.fill(cx - 9, cy - 9, cx - 6, cy - 6, 0xFFE8E8E8);
        graphics.fill(cx - 6, cy - 6, cx - 3, cy - 3, 0xFFE8E8E8);
        graphics.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xFFE8E8E8);
        graphics.fill(cx + 3, cy + 3, cx + 6, cy + 6, 0xFFE8E8E8);
        graphics.fill(cx + 6, cy + 6, cx + 9, cy + 9, 0xFFE8E8E8);
        graphics.fill(cx + 9, cy + 9, cx + 12, cy + 12, 0xFFE8E8E8);
        graphics.fill(cx + 9, cy - 12, cx + 12, cy - 9, 0xFFE8E8E8);
        graphics.fill(cx + 6, cy - 9, cx + 9, cy - 6, 0xFFE8E8E8);
        graphics.fill(cx + 3, cy - 6, cx + 6, cy - 3, 0xFFE8E8E8);
        graphics.fill(cx - 6, cy + 3, cx - 3, cy + 6, 0xFFE8E8E8);
        graphics.fill(cx - 9, cy + 6, cx - 6, cy + 9, 0xFFE8E8E8);
        graphics.fill(cx - 12, cy + 9, cx - 9, cy + 12, 0xFFE8E8E8);
        graphics.drawCenteredString(font, Component.translatable("gui.gwo.refit.unload"), rect.centerX(), rect.bottom() - 30, 0xFFE0E0E0);
    }

    /**
     * Module card whose look follows a priority order: disabled (dark red, with the reason),
     * equipped (check mark and banner), hovered ("previewing"), otherwise a conflict badge when
     * installing would require confirmation.
     */
    private void renderDetailModuleCard(GuiGraphics graphics,
                                        RefitAttachmentDetailLayout.Rect rect,
                                        GunDefinition.ModuleDefinition module,
                                        boolean selected,
                                        boolean hover,
                                        DetailModuleState state) {
        boolean enabled = state.enabled();
        int bg = !enabled ? 0x88302C2C
                : selected ? 0xAA7C460C : hover ? 0x99606060 : 0x88404040;
        int border = !enabled ? 0x887D4141
                : selected ? 0xFFFFAA41 : hover ? 0x99FFFFFF : 0x44FFFFFF;
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), bg);
        drawDetailCardBorder(graphics, rect, border);

        int iconSize = 56;
        int iconX = rect.centerX() - iconSize / 2;
        int iconY = rect.y() + 24;
        if (module.iconTexture() != null) {
            graphics.blit(module.iconTexture(), iconX, iconY, iconSize, iconSize, 0.0F, 0.0F, 16, 16, 16, 16);
        } else {
            drawMissingResourceMarker(graphics, iconX, iconY, iconSize, 0x88FFFFFF);
        }
        // A small red marker appears when the preview resources failed to load this module's
        // model.
        if (previewResources.failedModel(module.model())) {
            drawMissingResourceMarker(
                    graphics, rect.right() - 16, rect.y() + 5,
                    10, 0xFFFF6060);
        }

        graphics.drawString(font, trimToWidth(moduleLabel(module), rect.width() - 12), rect.x() + 6, rect.bottom() - 30, 0xFFE0E0E0, false);
        if (!enabled) {
            graphics.fill(rect.x(), rect.bottom() - 22, rect.right(), rect.bottom(), 0xAA4A2424);
            graphics.drawString(font, trimToWidth(state.reason(), rect.width() - 12),
                    rect.x() + 6, rect.bottom() - 16, 0xFFFFA0A0, false);
        } else if (selected) {
            graphics.drawString(font, Component.literal("✓"), rect.x() + 6, rect.y() + 6, 0xFFFFAA41, false);
            graphics.fill(rect.x(), rect.bottom() - 22, rect.right(), rect.bottom(), 0xCCCB7A2A);
            graphics.drawString(font, Component.translatable("gui.gwo.refit.equipped"), rect.x() + 6, rect.bottom() - 16, 0xFFFFFFFF, false);
        } else if (hover) {
            graphics.fill(rect.x(), rect.bottom() - 22, rect.right(), rect.bottom(), 0x883A3D40);
            graphics.drawString(font, Component.translatable("gui.gwo.refit.previewing"),
                    rect.x() + 6, rect.bottom() - 16, 0xFFE8E8E8, false);
        } else if (state.preflight().requiresConfirmation()) {
            graphics.drawString(font, Component.translatable("gui.gwo.refit.conflict_badge"),
                    rect.x() + 6, rect.bottom() - 16, 0xFFFFC06A, false);
        }
    }

    private void drawDetailCardBorder(GuiGraphics graphics, RefitAttachmentDetailLayout.Rect rect, int color) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, color);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), color);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), color);
    }

    /**
     * Draws an X from two diagonal runs of squares, each square size/8 thick with a minimum of 1.
     * For example, size 56 gives thickness 7, and size 10 gives 1.
     */
    private static void drawMissingResourceMarker(GuiGraphics graphics,
                                                  int x,
                                                  int y,
                                                  int size,
                                                  int color) {
        int thickness = Math.max(1, size / 8);
        for (int offset = 0; offset < size; offset++) {
            graphics.fill(
                    x + offset,
                    y + offset,
                    x + offset + thickness,
                    y + offset + thickness,
                    color);
            graphics.fill(
                    x + size - offset - thickness,
                    y + offset,
                    x + size - offset,
                    y + offset + thickness,
                    color);
        }
    }

    /**
     * Tells the resource manager which module models are on the current attachment page and on the
     * next one, so the next page can be prepared early. Outside an attachment detail view both
     * lists are empty and only the gun model is passed. For example, 10 modules at 4 per page on
     * page 1 give current 4–7 and next 8–9.
     */
    private void preparePreviewResources() {
        if (definition == null) {
            return;
        }
        List<GunDefinition.ModuleDefinition> current = List.of();
        List<GunDefinition.ModuleDefinition> next = List.of();
        if (mode == ScreenMode.DETAIL && !AMMO_SLOT.equals(selectedSlot)) {
            List<GunDefinition.ModuleDefinition> modules = detailModules(selectedSlot);
            int capacity = Math.max(1, designDetailLayout().pageCapacity());
            int start = Math.min(modules.size(), detailPage * capacity);
            int end = Math.min(modules.size(), start + capacity);
            int nextEnd = Math.min(modules.size(), end + capacity);
            // The subList views are copied, so the manager does not hold views into the shared
            // module list.
            current = List.copyOf(modules.subList(start, end));
            next = List.copyOf(modules.subList(end, nextEnd));
        }
        previewResources.prepare(definition.gltfModel(), current, next);
    }

    /**
     * Outlined arrow button with the label 18 units below the top.
     */
    private void drawDetailArrow(GuiGraphics graphics, RefitAttachmentDetailLayout.Rect rect, String label) {
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), 0x55303030);
        graphics.fill(rect.x(), rect.y(), rect.right(), rect.y() + 1, 0x88FFFFFF);
        graphics.fill(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), 0x88FFFFFF);
        graphics.fill(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), 0x88FFFFFF);
        graphics.fill(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), 0x88FFFFFF);
        graphics.drawCenteredString(font, Component.literal(label), rect.centerX(), rect.y() + 18, 0xFFE8E8E8);
    }

    /**
     * Draws the previewed gun through the shared renderer. The pose is moved to a fixed
     * design-space anchor, scaled by 8 with Y negated because GUI Y points down, and turned half a
     * turn about Y; the camera then frames the focused slot. endBatch flushes the buffered
     * geometry, and the finally block turns blend and depth off and pops the pose even if
     * rendering throws.
     */
    private void renderPreviewGun(GuiGraphics graphics, float partialTick) {
        if (definition == null || gunId == null) {
            return;
        }
        PoseStack poseStack = graphics.pose();
        poseStack.pushPose();
        poseStack.translate(441.6F, 248.40001F, 360.0F);
        poseStack.scale(8.0F, -8.0F, 8.0F);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        previewCamera.begin(
                poseStack,
                previewFocusSlot(),
                previewUnits);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        try {
            PREVIEW_RENDERER.renderModifyScreen(
                    previewStack,
                    previewRenderObject,
                    poseStack,
                    buffers,
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY,
                    partialTick,
                    previewCamera);
            buffers.endBatch();
        } finally {
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            poseStack.popPose();
        }
    }

    /**
     * The focused slot is the selected attachment slot in detail mode; the ammo view and the
     * overview focus nothing.
     */
    private String previewFocusSlot() {
        return mode == ScreenMode.DETAIL && !AMMO_SLOT.equals(selectedSlot)
                ? safe(selectedSlot)
                : "";
    }

    /**
     * Returns the ammo under the pointer on the current page, otherwise the gun's selected ammo.
     * It uses the layout geometry, so it works before renderAmmoCards has filled the hit areas.
     */
    private ResourceLocation featuredAmmo(int mouseX, int mouseY) {
        RefitAttachmentDetailLayout detail = designDetailLayout();
        List<ResourceLocation> ammunition = compatibleAmmo();
        int capacity = Math.max(1, detail.pageCapacity());
        int start = Math.min(ammunition.size(), detailPage * capacity);
        int end = Math.min(ammunition.size(), start + capacity);
        for (int i = start; i < end; i++) {
            if (detail.card(i - start).contains(mouseX, mouseY)) {
                return ammunition.get(i);
            }
        }
        return GunAmmoResolver.selectedAmmo(previewStack, definition);
    }

    /**
     * Recomputed on every call from the preview stack, so an ammo change shows up at once.
     */
    private List<ResourceLocation> compatibleAmmo() {
        if (definition == null) {
            return List.of();
        }
        return GunAmmoResolver.compatibleAmmo(previewStack, definition);
    }

    /**
     * Sums matching stacks in the player's main inventory list using a long, then clamps to
     * Integer.MAX_VALUE so large totals cannot overflow. It returns 0 when there is no player or
     * no id.
     */
    private int ammoInventoryCount(ResourceLocation ammoId) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || ammoId == null) {
            return 0;
        }
        long count = 0L;
        for (ItemStack stack : player.getInventory().items) {
            if (GunPlayerModePolicy.isMatchingAmmo(stack, ammoId)) {
                count += stack.getCount();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    /**
     * Prefers the weapon item's capacity for this stack and falls back to the stored capacity; the
     * result is at least 1.
     */
    private int ammoCapacity() {
        if (previewStack.getItem() instanceof ContentWeaponItem contentGun) {
            return Math.max(1, contentGun.getGun().getAmmoCapacity(previewStack));
        }
        return Math.max(1, GunData.capacity(previewStack));
    }

    /**
     * Draws an ammo item icon by building a throwaway ammo stack set up with this ammo's id, name
     * and model data. The 16-unit item is scaled to size, so 56 gives 3.5x, and drawn at z 20.
     */
    private void renderAmmoIcon(GuiGraphics graphics,
                                ResourceLocation ammoId,
                                AmmoDefinition ammunition,
                                int x,
                                int y,
                                int size) {
        if (ammoId == null || ammunition == null || size <= 0) {
            return;
        }
        ItemStack stack = new ItemStack(GwoMod.AMMO.get());
        GunData.initializeContentItem(
                stack,
                ammoId,
                ammunition.displayName().getString(),
                ammunition.modelData());
        float scale = size / 16.0F;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 20.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
    }

    /**
     * Formats a multiplier with two decimals in the root locale, so 1.5 shows as ×1.50.
     */
    private static String multiplier(float value) {
        return String.format(Locale.ROOT, "×%.2f", value);
    }

    /**
     * Looks up the slot name exactly as given. The names passed in come from the layout, which is
     * built from modulesBySlot keys, so they are already canonical.
     */
    private List<GunDefinition.ModuleDefinition> availableModules(String slot) {
        if (definition == null || slot == null) {
            return List.of();
        }
        return modulesBySlot.getOrDefault(slot, List.of());
    }

    /**
     * A module counts as available when it needs no inventory item, when it is already in the
     * working tree, or when the main inventory holds an attachment item matching this gun and
     * module.
     */
    private boolean availableToSurvivalPlayer(
            LocalPlayer player,
            GunDefinition.ModuleDefinition module) {
        if (!RefitInventoryTransaction.requiresInventoryItem(module)) {
            return true;
        }
        if (workingUnits.stream()
                .anyMatch(unit -> module.id().equals(unit.moduleId()))) {
            return true;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(GwoMod.ATTACHMENT.get())
                    && GunData.matchesAttachment(stack, gunId, module)) {
                return true;
            }
        }
        return false;
    }

    private List<GunDefinition.ModuleDefinition> detailModules(String slot) {
        return RefitAttachmentDetailModules.cards(availableModules(slot));
    }

    /**
     * Inventory availability is checked before compatibility, so a missing item takes precedence
     * over an incompatibility reason. Without a player, or in creative, the inventory check
     * passes. The preflight result is kept either way, since hover previews and installs use its
     * proposed tree.
     */
    private DetailModuleState detailModuleState(GunDefinition.ModuleDefinition module) {
        RefitAttachmentPreflight.Result preflight = RefitAttachmentPreflight.evaluate(
                workingUnits,
                definition,
                module,
                rootNodeId());
        LocalPlayer player = Minecraft.getInstance().player;
        boolean inventoryAvailable = player == null
                || player.isCreative()
                || availableToSurvivalPlayer(player, module);
        if (!inventoryAvailable) {
            return new DetailModuleState(
                    false,
                    Component.translatable("gui.gwo.refit.unavailable_inventory")
                            .getString(),
                    preflight);
        }
        if (!preflight.installable()) {
            return new DetailModuleState(
                    false,
                    Component.translatable(
                                    "gui.gwo.refit.incompatible",
                                    preflight.reason())
                            .getString(),
                    preflight);
        }
        return new DetailModuleState(true, "", preflight);
    }

    /**
     * Installs the clicked card's module. It does nothing for the module already installed in its
     * slot, and shows the reason for a disabled card. An install that removes other modules needs
     * a second click on the same card: the first click lists what would be removed. An install
     * that would leave the tree unchanged sends nothing; otherwise the tree is applied, committed
     * and the view refreshed.
     */
    private void installFromCard(DetailModuleHitArea area) {
        if (area.module().id().equals(installedModuleId(area.module().slot()))) {
            return;
        }
        DetailModuleState state = area.state();
        if (!state.enabled()) {
            pendingConflictModuleId = "";
            message = state.reason();
            return;
        }

        RefitAttachmentPreflight.Result preflight = state.preflight();
        if (preflight.requiresConfirmation()
                && !area.module().id().equals(pendingConflictModuleId)) {
            pendingConflictModuleId = area.module().id();
            // Joins display names with commas, for example "Red Dot, Long Barrel"; the list is
            // empty when nothing is removed.
            String removed = preflight.removedModuleIds()
                    .stream()
                    .map(this::moduleDisplayName)
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
            message = Component.translatable(
                            "gui.gwo.refit.confirm_conflicts",
                            removed)
                    .getString();
            return;
        }

        pendingConflictModuleId = "";
        if (workingUnits.equals(preflight.proposedUnits())) {
            return;
        }
        applyInstalledUnits(preflight.proposedUnits());
        commitLive(RefitSoundEvent.installed(area.module().slot()));
        refreshWidgets();
    }

    /**
     * Uses the localized module label when the id is known, otherwise the id's path.
     */
    private String moduleDisplayName(String moduleId) {
        GunDefinition.ModuleDefinition module =
                definition.moduleTree().modules().get(moduleId);
        return module == null ? shortId(moduleId) : moduleLabel(module);
    }

    /**
     * Replaces the tree in place and refreshes the preview and the installed-module cache
     * together, so they cannot drift apart.
     */
    private void applyInstalledUnits(List<ModuleTree.Unit> updated) {
        workingUnits.clear();
        workingUnits.addAll(updated);
        updatePreviewModules();
    }

    /**
     * With restoreDefault the slot goes back to its default module; otherwise the slot is emptied.
     * It does nothing for a blank slot, or when no root node can be found.
     */
    private void uninstall(String slot, boolean restoreDefault) {
        if (slot == null || slot.isBlank()) {
            return;
        }
        String root = rootNodeId();
        if (root.isBlank()) {
            return;
        }
        List<ModuleTree.Unit> updated = restoreDefault
                ? ModuleTreeEditor.restoreDefaultSlot(
                workingUnits, definition, slot, root)
                : ModuleTreeEditor.removeSlot(workingUnits, slot);
        workingUnits.clear();
        workingUnits.addAll(updated);
        detailPage = Math.max(0, detailPage);
        updatePreviewModules();
    }

    /**
     * Reset rebuilds the tree locally as the root plus every default-installed module, numbered
     * from 1 in registry order; the caller commits the result when it differs. Types default to
     * "attachment" when blank.
     */
    private void reset() {
        workingUnits.clear();
        // The root node id is the gun's content id when known, otherwise the source stack's stored
        // root id.
        String root = gunId == null ? safe(GunData.rootNodeId(sourceStack)) : gunId.toString();
        // Root unit at index 0 with no parent, slot "ROOT" and type "gun";
        // rebuildInstalledModuleCache skips it because of that slot.
        workingUnits.add(new ModuleTree.Unit(0, root, gunId == null ? root : gunId.toString(), "", "ROOT", "gun", "", 0.0F, false, new CompoundTag()));
        if (definition == null) {
            return;
        }
        // A single-element array serves as a counter the lambda can change, giving indices 1, 2, 3
        // and so on.
        int[] order = new int[] {1};
        definition.moduleTree().modules().values().stream()
                .filter(GunDefinition.ModuleDefinition::defaultInstalled)
                .forEach(module -> workingUnits.add(new ModuleTree.Unit(order[0]++, root + "/" + module.id(), module.id(), root, safe(module.slot()), safe(module.type()).isBlank() ? "attachment" : module.type(), safe(module.anchorNode()), 0.0F, false, new CompoundTag())));
        updatePreviewModules();
    }

    /**
     * Resets the hover delay, shows the working tree and rebuilds the slot cache. It does nothing
     * when the gun id is unknown.
     */
    private void updatePreviewModules() {
        if (gunId == null) {
            return;
        }
        hoverPreviewDelay.reset();
        applyPreviewModules(workingUnits, "working");
        rebuildInstalledModuleCache();
    }

    /**
     * Sends the working tree and clears the status text, removing any earlier conflict prompt or
     * error.
     */
    private void commitLive(RefitSoundEvent sound) {
        commitWorkingUnits(sound);
        message = "";
    }

    /**
     * Takes the next request id for this gun identity and registers it with the sound feedback
     * before sending, so a matching reply can complete it. The payload carries the whole
     * serialized tree, not just the change.
     */
    private void commitWorkingUnits(RefitSoundEvent sound) {
        pendingCommitRequestId = ClientGunActionSequences.next(sourceIdentity);
        soundFeedback.submitModules(pendingCommitRequestId, sound);
        PacketDistributor.sendToServer(new ModPayloads.CommitModuleTreePayload(sourceIdentity, pendingCommitRequestId, ModuleTree.write(workingUnits)));
    }

    /**
     * Asks the server to switch ammo type. It refuses an already-selected type, and in survival
     * refuses a type that is neither loaded nor carried. The preview stack is updated first;
     * clearing previewToken makes applyPreviewModules rebuild even though the tree itself is
     * unchanged. The request id is stored so only the matching reply is applied.
     */
    private void commitAmmo(ResourceLocation ammoId) {
        if (ammoId == null) {
            return;
        }
        ResourceLocation currentAmmoId = GunData.loadedAmmoType(previewStack);
        ResourceLocation selectedAmmoId =
                GunAmmoResolver.selectedAmmo(previewStack, definition);
        int currentLoaded = GunData.ammo(previewStack);
        if (ammoId.equals(selectedAmmoId)) {
            message = Component.translatable(
                    "gui.gwo.refit.ammo.already_selected").getString();
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        boolean creative = player != null && player.isCreative();
        boolean alreadyLoaded = currentLoaded > 0
                && ammoId.equals(currentAmmoId);
        if (!creative && !alreadyLoaded && ammoInventoryCount(ammoId) <= 0) {
            message = Component.translatable(
                    "gui.gwo.refit.ammo.unavailable").getString();
            return;
        }
        GunData.setSelectedAmmoType(previewStack, ammoId);
        previewToken = "";
        applyPreviewModules(workingUnits, "working");
        pendingAmmoRequestId = ClientGunActionSequences.next(sourceIdentity);
        soundFeedback.submitAmmo(pendingAmmoRequestId);
        PacketDistributor.sendToServer(
                new ModPayloads.RefitAmmoPayload(
                        sourceIdentity, pendingAmmoRequestId,
                        ammoId.toString()));
        message = "";
        refreshWidgets();
    }

    /**
     * Applies a module-commit reply only when this screen is open, for the same gun identity, and
     * the id matches the newest commit; replies to older commits are dropped.
     */
    public static void handleCommitModuleTreeResponse(String identityId,
                                                      long requestId,
                                                      CompoundTag data,
                                                      boolean success,
                                                      String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.screen instanceof GunRefitScreen screen)
                || !screen.sourceIdentity.equals(identityId)
                || requestId != screen.pendingCommitRequestId) {
            return;
        }
        screen.syncFromCommitResponse(data, success, message);
        RefitSoundPlayer.play(screen.soundFeedback.completeModules(requestId, success));
    }

    /**
     * Same matching rules as module replies, but checked against the ammo request id. A successful
     * reply replaces the status text with the "queued" notice.
     */
    public static void handleRefitAmmoResponse(String identityId,
                                               long requestId,
                                               CompoundTag data,
                                               boolean success,
                                               String message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.screen instanceof GunRefitScreen screen)
                || !screen.sourceIdentity.equals(identityId)
                || requestId != screen.pendingAmmoRequestId) {
            return;
        }
        screen.syncFromCommitResponse(data, success, message);
        if (success) {
            screen.message = Component.translatable(
                    "gui.gwo.refit.ammo.queued").getString();
        }
        RefitSoundPlayer.play(screen.soundFeedback.completeAmmo(
                requestId, success));
    }

    /**
     * Adopts the server's state when the reply carries data. The tree is read from the
     * "gwo_modules" list of compound tags (NBT type 10), previewStack is fully resynced and given
     * its preview identity again, and the preview is rebuilt directly without the hover delay. The
     * status text shows the server's failure message, or a translated fallback when that is blank.
     * Widgets are refreshed either way.
     */
    private void syncFromCommitResponse(CompoundTag data, boolean success, String message) {
        if (data != null && !data.isEmpty()) {
            ListTag modules = data.getList("gwo_modules", 10).copy();
            workingUnits.clear();
            workingUnits.addAll(ModuleTree.read(modules));
            GunData.fullSyncFromServer(previewStack, data);
            GunData.isolatePreviewIdentity(previewStack);
            previewUnits = List.copyOf(workingUnits);
            previewToken = "working";
            previewRenderObject = buildPreviewRenderObject();
            rebuildInstalledModuleCache();
        }
        this.message = success ? ""
                : Component.literal(message == null || message.isBlank()
                        ? Component.translatable("gui.gwo.refit.apply_failed").getString()
                        : message).getString();
        refreshWidgets();
    }

    /**
     * Canonicalises the slot before the lookup; an empty string means nothing is installed.
     */
    private String installedModuleId(String slot) {
        return installedModulesBySlot.getOrDefault(canonicalSlot(slot), "");
    }

    /**
     * Maps each canonical slot to the first unit found in it. Blank slots and the ROOT slot are
     * skipped, and putIfAbsent keeps the earliest unit when two share a slot.
     */
    private void rebuildInstalledModuleCache() {
        installedModulesBySlot.clear();
        for (ModuleTree.Unit unit : workingUnits) {
            String slot = canonicalSlot(unit.slotName());
            if (!slot.isBlank() && !"ROOT".equalsIgnoreCase(slot)) {
                installedModulesBySlot.putIfAbsent(slot, unit.moduleId());
            }
        }
    }

    /**
     * True only when a module is installed in the slot, a definition exists, and ModuleTreeEditor
     * allows that module to be unloaded.
     */
    private boolean canUnloadSlot(String slot) {
        String installed = installedModuleId(slot);
        return !installed.isBlank()
                && definition != null
                && ModuleTreeEditor.canUnload(
                installed,
                definition.moduleTree().modules());
    }

    /**
     * The root is the first working unit with a blank parent. When the tree has none, the id
     * stored on the source stack is used.
     */
    private String rootNodeId() {
        return workingUnits.stream().filter(unit -> safe(unit.parentId()).isBlank()).map(ModuleTree.Unit::nodeId).findFirst().orElse(GunData.rootNodeId(sourceStack));
    }

    /**
     * Lowercases the canonical slot before the lookup, so "Sight" and "sight" share a key; unknown
     * slots show their raw name.
     */
    private static Component slotLabel(String slot) {
        String key = SLOT_NAMES.get(canonicalSlot(slot).toLowerCase(Locale.ROOT));
        return key == null ? Component.literal(slot) : Component.translatable(key);
    }

    /**
     * Picks the module the detail title and reticle describe: the module the preview puts in the
     * selected slot. If there is none and the working tree is shown, the first card of the current
     * page is used, clamped to the last card. For example, 9 modules at 4 per page on page 3 give
     * min(8, 12) = 8.
     */
    private GunDefinition.ModuleDefinition selectedDetailModule() {
        GunDefinition.ModuleDefinition previewed =
                RefitPreviewModules.moduleForSlot(
                        previewUnits, definition, selectedSlot);
        if (previewed != null || !"working".equals(previewToken)) {
            return previewed;
        }
        List<GunDefinition.ModuleDefinition> modules =
                detailModules(selectedSlot);
        if (modules.isEmpty()) {
            return null;
        }
        RefitAttachmentDetailLayout detail = designDetailLayout();
        int index = Math.min(
                modules.size() - 1,
                detailPage * Math.max(1, detail.pageCapacity()));
        return modules.get(index);
    }

    private boolean selectedSlotShowsReticle() {
        String slot = canonicalSlot(selectedSlot).toLowerCase(Locale.ROOT);
        return "sight".equals(slot);
    }

    private static String canonicalSlot(String slot) {
        return AttachmentSlot.canonical(slot);
    }

    /**
     * Uses the module's explicit reticle texture if it has one. Otherwise it reads the
     * "reticle_texture" state from the default optic mode, or from the module's own states. A
     * blank or unparseable value gives null.
     */
    private static ResourceLocation reticleTexture(GunDefinition.ModuleDefinition module) {
        if (module == null) {
            return null;
        }
        if (module.reticleTexture() != null) {
            return module.reticleTexture();
        }
        Map<String, String> states = module.states();
        if (module.opticModes() != null) {
            states = module.opticModes().mode(module.opticModes().defaultMode()).states();
        }
        String value = states.get("reticle_texture");
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /**
     * Source rectangle and texture size passed to blit, plus the scale used to fit the reticle
     * into the preview panel.
     */
    private record ReticlePreviewSource(
            float displayScale,
            int u,
            int v,
            int width,
            int height,
            int textureWidth,
            int textureHeight) {
    }

    /**
     * Reads the reticle preview settings from the module's states. The defaults are scale 1 within
     * 0.1 to 1, u and v 0 or more, and a full 256 by 256 region of a 256 by 256 texture, with
     * sizes at least 1.
     */
    private static ReticlePreviewSource reticlePreviewSource(
            GunDefinition.ModuleDefinition module) {
        Map<String, String> states = module == null
                ? Map.of()
                : module.states();
        return new ReticlePreviewSource(
                floatState(
                        states,
                        "reticle_preview_scale",
                        1.0F,
                        0.1F,
                        1.0F),
                intState(
                        states,
                        "reticle_preview_u",
                        0,
                        0),
                intState(
                        states,
                        "reticle_preview_v",
                        0,
                        0),
                intState(
                        states,
                        "reticle_preview_width",
                        256,
                        1),
                intState(
                        states,
                        "reticle_preview_height",
                        256,
                        1),
                intState(
                        states,
                        "reticle_preview_texture_width",
                        256,
                        1),
                intState(
                        states,
                        "reticle_preview_texture_height",
                        256,
                        1));
    }

    /**
     * Parses and clamps a float state. For example, "2.5" with max 1 gives 1.0. A malformed value
     * returns the fallback without clamping.
     */
    private static float floatState(
            Map<String, String> states,
            String key,
            float fallback,
            float min,
            float max) {
        try {
            return Mth.clamp(Float.parseFloat(
                    states.getOrDefault(
                            key,
                            Float.toString(fallback))), min, max);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Parses an int state and raises it to min. For example, "-5" with min 0 gives 0. Malformed or
     * out-of-range text such as "99999999999" throws and returns the fallback.
     */
    private static int intState(
            Map<String, String> states,
            String key,
            int fallback,
            int min) {
        try {
            return Math.max(min, Integer.parseInt(
                    states.getOrDefault(
                            key,
                            Integer.toString(fallback))));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Keeps only the text after the last colon, so "gwo:m4" becomes "m4". Text without a colon is
     * returned as is, and null gives "".
     */
    private static String shortId(String id) {
        if (id == null) {
            return "";
        }
        int index = id.lastIndexOf(':');
        return index >= 0 ? id.substring(index + 1) : id;
    }

    /**
     * Returns the text unchanged when it fits; otherwise it cuts the text to maxWidth minus the
     * ellipsis width and appends "...".
     */
    private String trimToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Overview slot hit box. It is built in init from the layout, so it matches the drawn cards.
     */
    private record SlotHitArea(String slot, RefitArmoryLayout.Rect rect) {
    }

    /**
     * Whether a module card can be used, the reason shown when it cannot, and the preflight result
     * whose proposed tree is used for preview and install.
     */
    private record DetailModuleState(
            boolean enabled,
            String reason,
            RefitAttachmentPreflight.Result preflight) {
    }

    /**
     * Module card hit box recorded while rendering, together with the state computed for that
     * frame.
     */
    private record DetailModuleHitArea(
            GunDefinition.ModuleDefinition module,
            RefitAttachmentDetailLayout.Rect rect,
            DetailModuleState state) {
    }

    /**
     * Ammo card hit box with the enabled flag computed when the card was drawn.
     */
    private record AmmoHitArea(
            ResourceLocation ammoId,
            RefitAttachmentDetailLayout.Rect rect,
            boolean enabled) {
    }

    /**
     * OVERVIEW shows every slot; DETAIL shows the cards of the selected slot or of the ammo
     * pseudo-slot.
     */
    private enum ScreenMode {
        OVERVIEW,
        DETAIL
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Looks up the label for the client's currently selected language code each time it is called.
     */
    private static String moduleLabel(GunDefinition.ModuleDefinition module) {
        String language = Minecraft.getInstance()
                .getLanguageManager()
                .getSelected();
        return RefitModuleLabels.localized(module, language);
    }

}
