/*
 * Registers six client GUI layers and draws the weapon panel for the gun held in the main hand.
 * Four of the layer callbacks return early when the GUI is hidden, and the gun-related ones also
 * return when there is no player or the item is a melee weapon. The panel path runs through
 * renderGunHud, which moves the pose into panel space, then renderGunHudPanel for the icon, ammo
 * counts and divider, then renderWeaponModeHud for the fire-mode and tactical-stance rows. Text
 * and fills are queued in the shared PANEL_BATCH between begin and draw, while icon textures are
 * blitted at once.
 */
package com.selrinia.gwo.client.hud;

import com.selrinia.gwo.client.GltfGunRenderer;
import com.selrinia.gwo.client.ProjectedReticleFrame;
import com.selrinia.gwo.client.armor.ClientArmorPlateController;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.runtime.ClientTacticalStancePrediction;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Adds the client-only gun HUD layers above the vanilla GUI stack. */
public final class GunHudEventHandler {
    /**
     * Used by hudWeaponIcon when a definition is null or has no icon of its own.
     */
    private static final net.minecraft.resources.ResourceLocation HUD_WEAPON_M4 = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hud/hud_icon_weapon_ar_m4.png");
    private static final net.minecraft.resources.ResourceLocation HUD_SWITCH_SEMI = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hud/ui_switch_semi.png");
    private static final net.minecraft.resources.ResourceLocation HUD_SWITCH_BURST = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hud/ui_switch_burst.png");
    private static final net.minecraft.resources.ResourceLocation HUD_SWITCH_AUTO = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hud/ui_switch_auto.png");
    private static final net.minecraft.resources.ResourceLocation HUD_CANTED_AIM = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hud/jup_ui_hud_icon_tactical_stance_on.png");
    private static final net.minecraft.resources.ResourceLocation HUD_NORMAL_AIM = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hud/jup_ui_hud_icon_tactical_stance_off.png");
    /**
     * Brightness factor for unselected mode icons and for the grey of an inactive tactical-stance
     * key: 255 * 0.55 = 140.25 rounds to 140, which is 0x8C per channel.
     */
    private static final float HUD_INACTIVE_BRIGHTNESS = 0.55f;
    /**
     * One batch shared by every panel method; entries only reach the screen when renderGunHudPanel
     * calls draw after begin.
     */
    private static final HudPanelBatch PANEL_BATCH = new HudPanelBatch();
    /**
     * Looked up once per frame in renderWeaponModeHud; its Result decides whether the stance row
     * exists (supported) and whether its key is lit (allowed).
     */
    private static final HudEligibilityCache TACTICAL_CACHE = new HudEligibilityCache();
    
    private GunHudEventHandler() {}
    
    /**
     * Each registerAboveAll call puts its layer above everything registered before it, so the
     * layers stack in the order they are registered here.
     */
    public static void register(RegisterGuiLayersEvent event, GltfGunRenderer gunRenderer, KeyMapping fireModeKey, KeyMapping tacticalStanceKey) {
        event.registerAboveAll(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "projected_reticle"),
            (graphics, deltaTracker) -> ProjectedReticleFrame.render(
                graphics,
                net.minecraft.client.Minecraft.getInstance(),
                deltaTracker.getGameTimeDeltaPartialTick(false)
            )
        );

        event.registerAboveAll(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "gun_hud"), (graphics, deltaTracker) -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            // Checked before the main-hand item is read, because getMainHandItem needs a player.
            if (minecraft.player == null || minecraft.options.hideGui) {
                return;
            }

            net.minecraft.world.item.ItemStack stack = minecraft.player.getMainHandItem();
            com.selrinia.gwo.modular.IGunView view =
                com.selrinia.gwo.modular.GunViews.view(stack);
            // A stack without a gun view or content id is not a weapon, so no panel is drawn.
            if (view == null || view.contentId(stack) == null) {
                return;
            }

            // Melee weapons get no gun HUD.
            com.selrinia.gwo.content.GunDefinition definition =
                view.definition(stack);
            // A null definition still gets the panel; the helpers below fall back to the default
            // icon and to the current fire mode.
            if (definition != null && definition.isMeleeWeapon()) {
                return;
            }

            renderGunHud(graphics, minecraft, view, stack, gunRenderer, fireModeKey, tacticalStanceKey);
        });

        event.registerAboveAll(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "gun_crosshair_dot"), (graphics, deltaTracker) -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft.player == null || minecraft.options.hideGui) return;
            net.minecraft.world.item.ItemStack stack = minecraft.player.getMainHandItem();
            // This layer finds the definition through GunData and WeaponContentRegistry directly
            // rather than through IGunView, and passes a possibly null definition on to
            // DynamicCrosshairHud.
            if (!(stack.getItem() instanceof com.selrinia.gwo.item.ContentWeaponItem)
                    || com.selrinia.gwo.item.GunData.contentId(stack) == null) return;
            com.selrinia.gwo.content.GunDefinition definition =
                com.selrinia.gwo.content.WeaponContentRegistry.get(com.selrinia.gwo.item.GunData.contentId(stack));
            if (definition != null && definition.isMeleeWeapon()) return;
            DynamicCrosshairHud.render(graphics, minecraft, stack, definition, deltaTracker.getGameTimeDeltaPartialTick(false));
        });

        event.registerAboveAll(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "hit_marker"), (graphics, deltaTracker) -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            // No player check is made here; HitMarkerHud.render draws nothing unless show has been
            // called and its timer is still running.
            if (minecraft.options.hideGui) return;
            HitMarkerHud.render(graphics);
        });

        event.registerAboveAll(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "armor_plates"), (graphics, deltaTracker) -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft.player == null || minecraft.options.hideGui) return;
            float current = ClientArmorPlateController.points();
            com.selrinia.gwo.client.armor.ArmorPlateHud.render(graphics, minecraft, current);
        });

        // This layer makes no player or hideGui check of its own, so TargetReadingHud.render is
        // called on every frame.
        event.registerAboveAll(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gwo", "target_reading"), (graphics, deltaTracker) -> TargetReadingHud.render(graphics));
        
    }
    
    private static void renderGunHud(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.Minecraft minecraft,
        com.selrinia.gwo.modular.IGunView view,
        net.minecraft.world.item.ItemStack stack,
        GltfGunRenderer gunRenderer,
        KeyMapping fireModeKey,
        KeyMapping tacticalStanceKey
    ) {
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        // Layout gives the top-left corner and scale of the 178 x 62 panel; all drawing after the
        // translate and scale uses panel-local units.
        GunHudLayout layout = GunHudLayout.forWindow(window.getWidth(), window.getHeight(), window.getGuiScale());
        graphics.pose().pushPose();
        graphics.pose().translate(layout.x(), layout.y(), 0.0f);
        graphics.pose().scale(layout.scale(), layout.scale(), 1.0f);
        // The finally block pops the pose even if drawing throws, so later layers do not inherit
        // the translate and scale.
        try {
            renderGunHudPanel(graphics, minecraft, view, stack, gunRenderer, fireModeKey, tacticalStanceKey);
        } finally {
            graphics.pose().popPose();
        }
    }

    private static void renderGunHudPanel(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.Minecraft minecraft,
        com.selrinia.gwo.modular.IGunView view,
        net.minecraft.world.item.ItemStack stack,
        GltfGunRenderer gunRenderer,
        KeyMapping fireModeKey,
        KeyMapping tacticalStanceKey
    ) {
        // Clears the batch for this frame; text and fills added from here until draw are emitted
        // together.
        PANEL_BATCH.begin();
        final int x = 0;
        final int y = 0;
        // The magazine count comes from client prediction, while the reserve is counted from the
        // player's inventory in clientReserveAmmo.
        int ammo = com.selrinia.gwo.client.runtime.ClientAmmoPrediction.ammo(stack);
        int reserve = clientReserveAmmo(stack);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();

        String ammoText = Integer.toString(ammo);

        int ammoX = x + 108;
        int reserveX = x + 137;
        // The divider is a 1-unit-wide line at x 158 from y 17 to 45, to the right of the reserve
        // count.
        int dividerX = x + 158;
        int dividerY1 = y + 17;
        int dividerY2 = y + 45;

        // Weapon icon is 76x38 at (14, 14); falls back to a texture when no model is drawn.
        int iconSize = 38;
        int iconWidth = 76;
        int iconX = x + 14;
        // With dividerY1 at 17, the icon top lands at 14, so its 38-unit height ends at 52.
        int iconY = dividerY1 - 3;
        boolean renderedGunModel = HudWeaponIconRenderer.render(
            graphics, stack, view.definition(stack), gunRenderer, iconX, iconY, iconWidth, iconSize
        );
        if (!renderedGunModel) {
            // The 512 x 256 texture has the same 2:1 shape as the 76 x 38 slot, so it scales
            // without distortion.
            graphics.blit(hudWeaponIcon(view.definition(stack)), iconX, iconY, iconWidth, iconSize, 0, 0, 512, 256, 512, 256);
        }

        drawScaledText(graphics, minecraft, ammoText, ammoX, y + 27, 2.25f, 0xFFFFFFFF, true);
        // The reserve text is centred vertically between the divider ends; with the vanilla 9-unit
        // line height this gives (17 + 45 - 9) / 2 = 26.
        PANEL_BATCH.text(reserveText(reserve), reserveX, (dividerY1 + dividerY2 - minecraft.font.lineHeight) / 2, 1.0f, 0xFFD8D8D8, false);
        PANEL_BATCH.fill(graphics, dividerX, dividerY1, dividerX + 1, dividerY2, 0xAAFFFFFF);

        // The mode row is centred under the icon: centre x is 14 + 38 = 52, and its top is 14 + 38
        // + 1 = 53.
        int modeCenterX = iconX + iconWidth / 2;
        int modeY = iconY + iconSize + 1;
        renderWeaponModeHud(graphics, minecraft, view, stack, modeCenterX, modeY, fireModeKey, tacticalStanceKey);
        // The queued text and fills are drawn here, after every blit above, so they appear over
        // the icons.
        PANEL_BATCH.draw(graphics, minecraft.font);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
    }

    private static void renderWeaponModeHud(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.Minecraft minecraft,
        com.selrinia.gwo.modular.IGunView view,
        net.minecraft.world.item.ItemStack stack,
        int centerX,
        int y,
        KeyMapping fireModeKey,
        KeyMapping tacticalStanceKey
    ) {
        java.util.List<com.selrinia.gwo.item.FireMode> modes = fireModesForHud(view, stack);
        if (modes.isEmpty()) {
            return;
        }

        com.selrinia.gwo.content.GunDefinition definition = view.definition(stack);
        // The cache is keyed by the stack and the definition.
        com.selrinia.gwo.modular.TacticalStanceEligibility.Result tacticalStance = TACTICAL_CACHE.get(stack, definition);
        int fireWidth = fireModeHudWidth(modes);
        int tacticalWidth = tacticalStance.supported() ? tacticalStanceHudWidth() : 0;
        int groupGap = tacticalWidth > 0 ? 5 : 0;
        // The stance group sits left of the fire group and both are centred together. For example,
        // with three fire modes and stance supported: 46 + 5 + 39 = 90, so x = 52 - 45 = 7 and the
        // fire group starts at 7 + 39 + 5 = 51.
        int x = centerX - (fireWidth + groupGap + tacticalWidth) / 2;
        if (tacticalWidth > 0) {
            renderTacticalStanceHud(graphics, minecraft, stack, tacticalStance, x, y, tacticalStanceKey);
        }
        renderFireModeHud(graphics, minecraft, view, stack, modes, x + tacticalWidth + groupGap, y, fireModeKey);
    }

    private static int fireModeHudWidth(java.util.List<com.selrinia.gwo.item.FireMode> modes) {
        // The width is the key box (9), a gap (6), the first icon (9), then 11 for each further
        // icon (a 9-unit icon plus a 2-unit gap); three modes give 46.
        return 9 + 6 + 9 + (modes.size() - 1) * 11;
    }

    private static int tacticalStanceHudWidth() {
        // The width is the key box, the gap and two 11-unit icons with a 2-unit gap between them
        // (11 + 2 + 11 = 24).
        return 9 + 6 + 24;
    }

    private static void renderFireModeHud(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.Minecraft minecraft,
        com.selrinia.gwo.modular.IGunView view,
        net.minecraft.world.item.ItemStack stack,
        java.util.List<com.selrinia.gwo.item.FireMode> modes,
        int startX,
        int y,
        KeyMapping fireModeKey
    ) {
        com.selrinia.gwo.item.FireMode current = view.getFireMode(stack);
        int keySize = 9;
        int iconSize = 9;
        int iconGap = 2;
        int spacing = iconSize + iconGap;
        int iconsStartX = startX + keySize + 6;
        int iconY = y + 1;

        // The key box starts 1 unit below y so it lines up with the 9-unit icons, which also start
        // at y + 1.
        fillRoundedRect(graphics, startX, y + 1, keySize, keySize, 1, 0xFFFFFFFF);
        String keyLabel = fireModeKey.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        int labelWidth = minecraft.font.width(keyLabel);
        // Centres the label in the 9-unit box with integer rounding; a 5-unit-wide label gets (9 -
        // 5 + 1) / 2 = 2.
        PANEL_BATCH.text(keyLabel, startX + (keySize - labelWidth + 1) / 2, y + 2, 1.0f, 0xFF111111, false);

        int selectedIndex = modes.indexOf(current);
        // If the current mode is not in the list, the first mode is shown as selected instead, so
        // there is always one highlighted slot.
        if (selectedIndex < 0) {
            selectedIndex = 0;
            current = modes.getFirst();
        }

        for (int i = 0; i < modes.size(); i++) {
            com.selrinia.gwo.item.FireMode mode = modes.get(i);
            // Enum identity comparison; the selected slot is skipped here and drawn at full
            // brightness after the loop.
            if (mode == current) {
                continue;
            }
            HudTintedIcon.draw(
                graphics,
                fireModeIcon(mode),
                iconsStartX + i * spacing,
                iconY,
                iconSize,
                HUD_INACTIVE_BRIGHTNESS
            );
        }

        int selectedX = iconsStartX + selectedIndex * spacing;
        graphics.blit(fireModeIcon(current), selectedX, iconY, iconSize, iconSize, 0, 0, 100, 100, 100, 100);
        // Underline 2 units below the selected icon, inset 1 unit on each side (7 units wide, 1
        // unit tall).
        PANEL_BATCH.fill(graphics, selectedX + 1, iconY + iconSize + 1, selectedX + iconSize - 1, iconY + iconSize + 2, 0xFFFFFFFF);
    }

    private static void renderTacticalStanceHud(
        net.minecraft.client.gui.GuiGraphics graphics,
        net.minecraft.client.Minecraft minecraft,
        net.minecraft.world.item.ItemStack stack,
        com.selrinia.gwo.modular.TacticalStanceEligibility.Result eligibility,
        int startX,
        int y,
        KeyMapping tacticalStanceKey
    ) {
        int keySize = 9;
        int iconSize = 11;
        int iconGap = 2;
        int spacing = iconSize + iconGap;
        int iconsStartX = startX + keySize + 6;
        // Active means the stance is allowed and the player is aiming; this only changes the key
        // colours, while enabled chooses which icon is highlighted.
        boolean active = eligibility.allowed() && GunWeaponStatus.INSTANCE.isAiming();
        boolean enabled = ClientTacticalStancePrediction.enabled(stack);

        // The ternary binds more loosely than the shifts and ORs, so the inactive branch builds
        // opaque grey 0xFF8C8C8C from the brightness factor.
        int keyColor = active ? 0xFFFFFFFF : 0xFF000000 | Math.round(255f * HUD_INACTIVE_BRIGHTNESS) << 16
            | Math.round(255f * HUD_INACTIVE_BRIGHTNESS) << 8 | Math.round(255f * HUD_INACTIVE_BRIGHTNESS);
        fillRoundedRect(graphics, startX, y + 1, keySize, keySize, 1, keyColor);
        String keyLabel = tacticalStanceKey.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        int labelWidth = minecraft.font.width(keyLabel);
        PANEL_BATCH.text(keyLabel, startX + (keySize - labelWidth + 1) / 2, y + 2, 1.0f, active ? 0xFF111111 : 0xFF666666, false);

        net.minecraft.resources.ResourceLocation[] icons = { HUD_NORMAL_AIM, HUD_CANTED_AIM };
        // Index 0 is the normal-aim icon and index 1 the canted one; the other index is drawn
        // dimmed in its own slot 13 units away.
        int selectedIndex = enabled ? 1 : 0;
        int inactiveIndex = 1 - selectedIndex;
        HudTintedIcon.draw(graphics, icons[inactiveIndex], iconsStartX + inactiveIndex * spacing, y, iconSize, HUD_INACTIVE_BRIGHTNESS);
        int selectedX = iconsStartX + selectedIndex * spacing;
        // Stance icons are 11 units and start at y rather than y + 1, unlike the fire-mode icons;
        // the source art is 96 x 96.
        graphics.blit(icons[selectedIndex], selectedX, y, iconSize, iconSize, 0, 0, 96, 96, 96, 96);
        PANEL_BATCH.fill(graphics, selectedX + 1, y + iconSize + 1, selectedX + iconSize - 1, y + iconSize + 2, 0xFFFFFFFF);
    }

    /**
     * The MIN_VALUE sentinel makes the first call with any other value compute the text.
     */
    private static int cachedReserve = Integer.MIN_VALUE;
    private static String cachedReserveText = "";

    /**
     * Pads counts 0 to 99 to three digits (7 becomes "007", 42 becomes "042"); 100 and above, and
     * negative values, use plain Integer.toString. The string is rebuilt only when the value
     * changes between calls.
     */
    static String reserveText(int reserve) {
        if (reserve != cachedReserve) {
            cachedReserve = reserve;
            cachedReserveText = reserve >= 0 && reserve < 10
                ? "00" + reserve
                : reserve >= 0 && reserve < 100 ? "0" + reserve : Integer.toString(reserve);
        }
        return cachedReserveText;
    }

    /**
     * Static and shared across frames; clientReserveAmmo hands it the stack's custom data and
     * definition as a pair, together with a supplier that calls GunAmmoResolver.policy.
     */
    private static final com.selrinia.gwo.client.runtime.IdentityPairSnapshot<com.selrinia.gwo.modular.GunAmmoResolver.Policy> AMMO_POLICY =
        new com.selrinia.gwo.client.runtime.IdentityPairSnapshot<>();

    private static int clientReserveAmmo(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) {
            // Without a local player there is no inventory to count, so the reserve shows as 0.
            return 0;
        }
        com.selrinia.gwo.content.GunDefinition definition =
            com.selrinia.gwo.content.WeaponContentRegistry.get(com.selrinia.gwo.item.GunData.contentId(stack));
        net.minecraft.world.item.component.CustomData token =
            stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY);
        com.selrinia.gwo.modular.GunAmmoResolver.Policy policy = AMMO_POLICY.get(
            token,
            definition,
            () -> com.selrinia.gwo.modular.GunAmmoResolver.policy(stack, definition)
        );
        net.minecraft.resources.ResourceLocation ammoId =
            com.selrinia.gwo.modular.GunAmmoResolver.reloadAmmoWithPolicy(stack, policy);
        // The displayed reserve comes from the infinite-reserve flag and the inventory count of
        // the ammo item that a reload would use.
        return com.selrinia.gwo.modular.GunPlayerModePolicy.displayedReserveAmmo(
            com.selrinia.gwo.modular.GunPlayerModePolicy.hasInfiniteReserve(player),
            com.selrinia.gwo.modular.GunPlayerModePolicy.matchingAmmoCount(player, ammoId)
        );
    }

    private static void fillRoundedRect(
        net.minecraft.client.gui.GuiGraphics graphics,
        int x,
        int y,
        int width,
        int height,
        int radius,
        int color
    ) {
        // Two crossing bands, one inset by radius horizontally and one vertically, plus an inner
        // core. With radius 1 on the 9 x 9 key box, every pixel except the four corners is filled.
        PANEL_BATCH.fill(graphics, x + radius, y, x + width - radius, y + height, color);
        PANEL_BATCH.fill(graphics, x, y + radius, x + width, y + height - radius, color);
        PANEL_BATCH.fill(graphics, x + 1, y + 1, x + width - 1, y + height - 1, color);
    }
    
    private static java.util.List<com.selrinia.gwo.item.FireMode> fireModesForHud(com.selrinia.gwo.modular.IGunView view, net.minecraft.world.item.ItemStack stack) {
        com.selrinia.gwo.content.GunDefinition definition = view.definition(stack);
        if (definition != null && !definition.fireModes().isEmpty()) {
            return definition.fireModes();
        }
        // Guns without a defined mode list show a single icon for the current mode.
        return java.util.List.of(view.getFireMode(stack));
    }
    
    private static void drawScaledText(net.minecraft.client.gui.GuiGraphics graphics, net.minecraft.client.Minecraft minecraft, String text, int x, int y, float scale, int color, boolean dropShadow) {
        // Scale and shadow are handled by the batch.
        PANEL_BATCH.text(text, x, y, scale, color, dropShadow);
    }

    private static net.minecraft.resources.ResourceLocation fireModeIcon(com.selrinia.gwo.item.FireMode mode) {
        // The switch expression must cover every FireMode constant, so adding a constant will not
        // compile until it is given an icon here; CHARGE reuses the semi icon.
        return switch (mode) {
            case AUTO -> HUD_SWITCH_AUTO;
            case BURST -> HUD_SWITCH_BURST;
            case SEMI, CHARGE -> HUD_SWITCH_SEMI;
        };
    }

    private static net.minecraft.resources.ResourceLocation hudWeaponIcon(com.selrinia.gwo.content.GunDefinition definition) {
        return definition != null && definition.hudWeaponIcon() != null ? definition.hudWeaponIcon() : HUD_WEAPON_M4;
    }

}
