/*
 * Draws the armor HUD panel: three 10-point plate pips filled from a smoothed point value, an
 * outline, a short pulse on the plate that just changed, and a count of armor plates in the
 * inventory. acceptPoints sets the target value and may start a pulse; render resyncs the target
 * with the authoritative points, eases the displayed value toward it, and then draws the panel in
 * a scaled local space. All state is static, so one panel is shared across calls, and the first
 * accepted value snaps both the target and the displayed value with no animation.
 */
package com.selrinia.gwo.client.armor;

import com.mojang.blaze3d.systems.RenderSystem;
import com.selrinia.gwo.GwoMod;
import com.selrinia.gwo.client.hud.HudViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class ArmorPlateHud {
    private static final ResourceLocation BACKGROUND = texture("hud_icon_armor_background.png");
    private static final ResourceLocation MASK = texture("hud_icon_armor_mask.png");
    private static final ResourceLocation OUTLINE = texture("hud_icon_armor_outline.png");
    private static final ResourceLocation PIP = texture("hud_icon_armor_pip.png");
    private static final ResourceLocation PIP_OUTLINE = texture("hud_icon_armor_pip_outline.png");
    private static final int SOURCE_WIDTH = 256;
    private static final int SOURCE_HEIGHT = 32;
    /**
     * The pip texture is 84 source pixels wide, drawn 31 wide; pips sit every 32 local units, so
     * plates start at x 0, 32 and 64 inside the 96-unit panel.
     */
    private static final int PIP_SOURCE_WIDTH = 84;
    private static final int WIDTH = 96;
    private static final int HEIGHT = 12;
    private static final int PIP_WIDTH = 31;
    private static final int PIP_STEP = 32;
    private static final float COUNT_SCALE = 0.75F;
    private static final long PULSE_NANOS = 360_000_000L;

    private static boolean initialized;
    private static float targetPoints;
    private static float displayedPoints;
    /**
     * Zero means no frame has been drawn yet, so the first frame uses a 1/60 s step.
     */
    private static long lastFrameNanos;
    private static long pulseStartedNanos;
    /**
     * -1 together with Pulse.NONE means no pulse is running.
     */
    private static int pulseSegment = -1;
    private static Pulse pulse = Pulse.NONE;

    private ArmorPlateHud() {
    }

    /** Applies authoritative armor points, optionally pulsing the affected plate. */
    public static void acceptPoints(float points, boolean animate) {
        // Clamped to 0 to 30, which is three plates of 10 points each.
        float next = Mth.clamp(points, 0f, 30F);
        if (!initialized) {
            initialized = true;
            targetPoints = next;
            displayedPoints = next;
            return;
        }
        float previous = targetPoints;
        targetPoints = next;
        // A pulse starts only for an animated change of at least 0.001; an unanimated call snaps
        // the displayed value, and an animated call leaves it for render to ease toward.
        if (animate && !(Math.abs(next - previous) < 0.001F)) {
            pulse = next > previous ? Pulse.INSERT : Pulse.DAMAGE;
            float affected = next > previous ? next : previous;
            // The segment holding the higher of the two values: going from 20 to 25 gives
            // ceil(2.5) - 1 = 2, a drop from 15 to 8 gives 1, and exactly 10 gives 0.
            pulseSegment = Mth.clamp((int) Math.ceil(Math.max(affected, 0.001F) / 10F) - 1, 0, 2);
            pulseStartedNanos = System.nanoTime();
        } else if (!animate) {
            displayedPoints = next;
        }
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft, float authoritativePoints) {
        if (graphics == null || minecraft == null || minecraft.player == null || minecraft.player.isSpectator()) return;
        if (!initialized) {
            acceptPoints(authoritativePoints, false);
        } else if (Math.abs(authoritativePoints - targetPoints) > 0.001F) {
            acceptPoints(authoritativePoints, false);
        }
        var player = minecraft.player;
        int reserve = reserveCount(player);
        // The panel stays hidden with no points, no reserve plates and no active plate controller.
        if (targetPoints <= 0f && reserve <= 0 && !ClientArmorPlateController.active()) return;

        long now = System.nanoTime();
        // Exponential smoothing of the displayed points toward the target.
        float dt = lastFrameNanos == 0L ? 1f / 60f : Mth.clamp((now - lastFrameNanos) / 1_000_000_000F, 0f, 0.1F);
        lastFrameNanos = now;
        float response = targetPoints > displayedPoints ? 18F : 24F;
        // Rising uses rate 18 and falling uses 24; at 1/60 s a rise covers 1 - e^-0.3, about 26%
        // of the gap, so 10 toward 20 reaches about 12.6.
        displayedPoints += (targetPoints - displayedPoints) * (1f - (float) Math.exp(-response * dt));
        if (Math.abs(displayedPoints - targetPoints) < 0.005F) displayedPoints = targetPoints;

        var window = minecraft.getWindow();
        var viewport = HudViewport.forWindow(window.getWidth(), window.getHeight(), window.getGuiScale());
        graphics.pose().pushPose();
        // Centers the scaled 96-unit panel horizontally and puts its bottom edge 48 GUI units
        // above the screen bottom.
        graphics.pose().translate(
                (graphics.guiWidth() - WIDTH * viewport.scale()) * 0.5F,
                panelTop(graphics.guiHeight(), viewport.scale()),
                0F);
        graphics.pose().scale(viewport.scale(), viewport.scale(), 1F);
        // The finally block keeps the pose stack balanced even if drawing throws.
        try {
            renderPanel(graphics, minecraft, player, reserve, now);
        } finally {
            graphics.pose().popPose();
        }
    }

    static float panelTop(int guiHeight, float scale) {
        return guiHeight - 48F - HEIGHT * scale;
    }

    private static void renderPanel(GuiGraphics graphics, Minecraft minecraft, LocalPlayer player, int reserve, long now) {

        int x = 0, y = 0;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        tint(0.035F, 0.055F, 0.075F, 0.78F);
        drawFull(graphics, BACKGROUND, x, y);
        tint(0.12F, 0.19F, 0.24F, 0.72F);
        drawFull(graphics, MASK, x, y);
        for (int plate = 0; plate < 3; plate++) {
            int pipX = x + plate * PIP_STEP;
            float fill = segmentFill(displayedPoints, plate);
            if (fill > 0F) {
                // At least one pixel shows for any nonzero fill; half a plate gives round(15.5) =
                // 16 pixels.
                int filledPixels = Math.max(1, Math.round(PIP_WIDTH * fill));
                enablePanelScissor(graphics, pipX, y, pipX + filledPixels, y + HEIGHT);
                tint(0.72F, 0.91F, 1.0F, 1.0F);
                drawPip(graphics, PIP, pipX, y);
                graphics.disableScissor();
            }
            tint(0.72F, 0.84F, 0.9F, 0.72F);
            drawPip(graphics, PIP_OUTLINE, pipX, y);
        }
        tint(0.93F, 0.97F, 1.0F, 0.92F);
        drawFull(graphics, OUTLINE, x, y);
        renderPulse(graphics, x, y, now);

        // One exact count after, never inside, the plate slot.
        String count = player.getAbilities().instabuild ? "∞" : Integer.toString(reserve);
        int countX = x + WIDTH + 4;
        int scaledLineHeight = Math.round(minecraft.font.lineHeight * COUNT_SCALE);
        // Vertically centers the 0.75-scaled text in the 12-unit panel; a 9-unit line height
        // scales to 7, giving y 2.
        int countY = y + (HEIGHT - scaledLineHeight) / 2;
        graphics.pose().pushPose();
        graphics.pose().translate(countX, countY, 0F);
        graphics.pose().scale(COUNT_SCALE, COUNT_SCALE, 1F);
        graphics.drawString(minecraft.font, count, 0, 0, 0xFFEAF7FF, true);
        graphics.pose().popPose();
        // Shader color is global render state, so it is reset to white before other HUD drawing.
        tint(1F, 1F, 1F, 1F);
        RenderSystem.disableBlend();
    }

    /** Returns the filled fraction of one ten-point armor plate represented by its separate PNG. */
    static float segmentFill(float points, int segment) {
        // Segments outside 0 to 2 are empty; for 15 points segment 0 is full, segment 1 is 0.5 and
        // segment 2 is 0.
        if (segment < 0 || segment >= 3) return 0F;
        return Mth.clamp((points - segment * 10F) / 10F, 0f, 1f);
    }

    static int reserveCount(LocalPlayer player) {
        // Sums stack sizes of armor plates across every inventory slot.
        if (player == null) return 0;
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack.is(GwoMod.ARMOR_PLATE.get())) count += stack.getCount();
        }
        return count;
    }

    private static void renderPulse(GuiGraphics graphics, int x, int y, long now) {
        if (pulse == Pulse.NONE || pulseSegment < 0) return;
        // A pulse lasts 360 ms and is cleared on the first frame at or past its end.
        float progress = (now - pulseStartedNanos) / (float) PULSE_NANOS;
        if (progress >= 1F) {
            pulse = Pulse.NONE;
            pulseSegment = -1;
            return;
        }
        // Alpha fades linearly while |sin(4πp)| flashes four times; at p = 0.125 it is 0.875.
        float alpha = (1F - progress) * (0.55F + 0.45F * (float) Math.abs(Math.sin(progress * Math.PI * 4.0)));
        int left = x + pulseSegment * PIP_STEP;
        int filledPixels = Math.round(PIP_WIDTH * segmentFill(displayedPoints, pulseSegment));
        // If the pulsed plate shows no fill, as after damage empties it, nothing is drawn, but the
        // pulse still runs until it times out.
        if (filledPixels <= 0) return;
        enablePanelScissor(graphics, left, y, Math.min(x + WIDTH, left + filledPixels), y + HEIGHT);
        if (pulse == Pulse.INSERT) tint(0.65F, 0.95F, 1F, alpha);
        else tint(1F, 1F, 1F, alpha);
        drawPip(graphics, PIP, left, y);
        graphics.disableScissor();
    }

    private static void drawFull(GuiGraphics graphics, ResourceLocation texture, int x, int y) {
        // Squeezes the whole 256x32 texture into the 96x12 panel.
        graphics.blit(texture, x, y, WIDTH, HEIGHT, 0F, 0F, SOURCE_WIDTH, SOURCE_HEIGHT, SOURCE_WIDTH, SOURCE_HEIGHT);
    }

    private static void enablePanelScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        // Maps local panel coordinates through the current pose's x and y scale and translation,
        // flooring the start and ceiling the end so that partly covered pixels stay inside the
        // clip.
        var matrix = graphics.pose().last().pose();
        graphics.enableScissor(
                (int) Math.floor(matrix.m00() * left + matrix.m30()),
                (int) Math.floor(matrix.m11() * top + matrix.m31()),
                (int) Math.ceil(matrix.m00() * right + matrix.m30()),
                (int) Math.ceil(matrix.m11() * bottom + matrix.m31()));
    }

    private static void drawPip(GuiGraphics graphics, ResourceLocation texture, int x, int y) {
        // Squeezes the 84x32 pip texture into one 31x12 plate.
        graphics.blit(texture, x, y, PIP_WIDTH, HEIGHT, 0F, 0F, PIP_SOURCE_WIDTH, SOURCE_HEIGHT, PIP_SOURCE_WIDTH, SOURCE_HEIGHT);
    }

    private static void tint(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/armor/" + name);
    }

    private enum Pulse { NONE, INSERT, DAMAGE }
}
