/*
 * Draws the hip-fire crosshair each frame and picks a reticle style from projectile count,
 * creative category and fire mode. render fades the whole reticle as optic aim rises. It builds a
 * target gap from the player's stance-based spread plus shot bloom. It then eases a shared static
 * gap toward that target with exponential smoothing, so the speed is the same at any frame rate.
 * onShot adds bloom, which decays every rendered frame. clear resets the shared state, and render
 * calls it when an input is missing or the gun stack is empty.
 */
package com.selrinia.gwo.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.math.Axis;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;

/**
 * Smooth hip crosshair built from the crosshair textures. Optic ADS fades the
 * whole reticle out. Shot pulses and spread widen the arms.
 */
public final class DynamicCrosshairHud {

    private static final ResourceLocation LINE = texture("hud_reticle_line_faded.png");
    private static final ResourceLocation TIC = texture("hud_reticle_hip_tic.png");
    private static final ResourceLocation DOT = texture("hud_reticle_hip_dot.png");
    private static final ResourceLocation SEMI_CIRCLE = texture("hud_reticle_circle_semi.png");
    /**
     * Exponential gap rates: the faster attack rate applies while the gap widens, the slower
     * release rate while it narrows.
     */
    private static final float GAP_ATTACK_PER_SECOND = 24.0F;
    private static final float GAP_RELEASE_PER_SECOND = 12.0F;
    /**
     * Bloom is multiplied by exp(-9.5*dt) each frame, about 0.85 per frame at 60 fps.
     */
    private static final float BLOOM_RELEASE_PER_SECOND = 9.5F;
    private static final float MAX_BLOOM = 7.5F;
    /**
     * Upper bound on the target gap in pixels, whatever the spread and bloom.
     */
    private static final float MAX_GAP = 15.0F;
    private static final int DOT_RENDER_SIZE = 3;

    /**
     * Smoothed gap carried between frames; 3.0 is also the value clear restores.
     */
    private static float displayedGap = 3.0F;
    private static float shotBloom;
    /**
     * Zero means no previous frame, so the next dt falls back to 1/60 s.
     */
    private static long lastFrameNanos;

    public static void render(GuiGraphics graphics, Minecraft minecraft, ItemStack gun, GunDefinition definition, float partialTick) {
        if (graphics == null || minecraft == null || minecraft.player == null
                || gun == null || gun.isEmpty() || definition == null) {
            clear();
            return;
        }

        float ads = GunWeaponStatus.INSTANCE.aimingProgress(partialTick);
        float opticAds = GunWeaponStatus.INSTANCE.opticAimProgress(partialTick);
        float alpha = crosshairAlpha(opticAds);
        // This returns before the clock is read, so while the reticle is faded out, bloom and gap
        // stay frozen. The first visible frame afterwards then gets dt clamped to 0.1 s.
        if (alpha <= 0.01F) {
            return;
        }

        long now = System.nanoTime();
        // dt is clamped to 0..0.1 s so that a stall cannot move the smoothing far in one step.
        float frameDt = lastFrameNanos == 0L ? 1.0F / 60.0F : Mth.clamp((now - lastFrameNanos) / 1_000_000_000.0F, 0.0F, 0.1F);
        lastFrameNanos = now;

        shotBloom *= (float) Math.exp(-BLOOM_RELEASE_PER_SECOND * frameDt);

        var type = selectType(definition, GunData.mode(gun));
        float spread = resolveSpread(minecraft.player, gun, definition, ads);
        float centerGap = type == CrosshairType.SINGLE_SMALL ? 2.0F : type == CrosshairType.SPREAD ? 4.5F : 2.75F;
        // Example: SINGLE has center 2.75. With spread 2.0 and bloom 1.4 the target is
        // 2.75+0.96+1.4 = 5.11. The result is clamped to the range [2.75, 15].
        float targetGap = Mth.clamp(centerGap + spread * 0.48F + shotBloom, centerGap, MAX_GAP);
        float rate = targetGap > displayedGap ? GAP_ATTACK_PER_SECOND : GAP_RELEASE_PER_SECOND;
        // Moves a fraction 1-exp(-rate*dt) of the remaining distance. At 60 fps, widening closes
        // about 33% of it per frame and narrowing about 18%.
        displayedGap += (targetGap - displayedGap) * (1.0F - (float) Math.exp(-rate * frameDt));

        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour alpha multiplies every texture drawn below. It is global state, so it
        // is reset to opaque afterwards.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);

        switch (type) {
            case AUTO -> {
                drawFourArms(graphics, centerX, centerY, displayedGap, LINE, 1, 6, 4, 16);
                drawCodCenterDot(graphics, centerX, centerY);
            }
            case BURST -> {
                drawFourArms(graphics, centerX, centerY, displayedGap, LINE, 1, 6, 4, 16);
                // The burst tics sit 2 px further out than the line arms, so both rings stay
                // visible.
                drawFourArms(graphics, centerX, centerY, displayedGap + 2.0F, TIC, 1, 3, 4, 16);
                drawCodCenterDot(graphics, centerX, centerY);
            }
            case SINGLE -> {
                drawFourArms(graphics, centerX, centerY, displayedGap, TIC, 1, 5, 4, 16);
                drawCodCenterDot(graphics, centerX, centerY);
            }
            case SINGLE_SMALL -> {
                drawPistolArms(graphics, centerX, centerY, displayedGap);
                drawCodCenterDot(graphics, centerX, centerY);
            }
            case SPREAD -> {
                drawSpread(graphics, centerX, centerY, displayedGap);
                drawCodCenterDot(graphics, centerX, centerY);
            }
        }

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    public static void onShot(GunDefinition definition) {
        // Multi-projectile guns get the larger impulse. Bloom is capped at MAX_BLOOM; for example,
        // three shotgun shots without decay give 8.25, which is held at 7.5.
        float impulse = definition != null && definition.projectilesPerShot() > 1 ? 2.75F : 1.4F;
        shotBloom = Math.min(MAX_BLOOM, shotBloom + impulse);
    }

    public static void clear() {
        displayedGap = 3.0F;
        shotBloom = 0.0F;
        lastFrameNanos = 0L;
    }

    static float crosshairAlpha(float opticAimProgress) {
        // Alpha stays 1 until optic progress reaches 0.03 and is 0 from 0.42 on. At 0.225 it is
        // 0.5.
        return 1.0F - smoothstep(0.03F, 0.42F, Mth.clamp(opticAimProgress, 0.0F, 1.0F));
    }

    static CrosshairType selectType(GunDefinition definition, FireMode mode) {
        return selectType(
                definition == null ? 1 : definition.projectilesPerShot(),
                definition == null ? "" : definition.creativeCategory(),
                mode);
    }

    /**
     * Precedence is fixed: multiple projectiles win first, then a pistol or sniper_rifle category
     * (case-insensitive), then AUTO or BURST mode. Everything else is SINGLE. A null definition
     * counts as one projectile with an empty category.
     */
    static CrosshairType selectType(int projectilesPerShot, String creativeCategory, FireMode mode) {
        if (projectilesPerShot > 1) {
            return CrosshairType.SPREAD;
        }

        String category = creativeCategory == null ? "" : creativeCategory.toLowerCase(Locale.ROOT);
        if ("pistol".equals(category) || "sniper_rifle".equals(category)) {
            return CrosshairType.SINGLE_SMALL;
        }
        if (mode == FireMode.AUTO) {
            return CrosshairType.AUTO;
        }
        if (mode == FireMode.BURST) {
            return CrosshairType.BURST;
        }
        return CrosshairType.SINGLE;
    }

    static float resolveSpread(LocalPlayer player, ItemStack gun, GunDefinition definition, float aimingProgress) {
        if (player == null || definition == null || definition.inaccuracy() == null) {
            return 0.0F;
        }
        GunDefinition.InaccuracySettings inaccuracy = definition.inaccuracy();
        String key;
        float fallback;
        // Aim spread applies only once aiming is essentially complete. Below that the checks run
        // in order: prone (swimming pose while not swimming), crouching, horizontal velocity above
        // 0.05, then standing.
        if (aimingProgress >= 0.999F) {
            key = "inaccuracy_aim";
            fallback = inaccuracy.aim();
        } else if (!player.isSwimming() && player.getPose() == Pose.SWIMMING) {
            key = "inaccuracy_lie";
            fallback = inaccuracy.lie();
        } else if (player.getPose() == Pose.CROUCHING) {
            key = "inaccuracy_sneak";
            fallback = inaccuracy.sneak();
        } else if (player.getDeltaMovement().horizontalDistance() > 0.05) {
            key = "inaccuracy_move";
            fallback = inaccuracy.move();
        } else {
            key = "inaccuracy_stand";
            fallback = inaccuracy.stand();
        }
        CompoundTag properties = GunData.propertiesTag(gun);
        // A value in the stack's properties tag overrides the definition's value. Negative results
        // are raised to 0.
        float spread = properties.contains(key) ? properties.getFloat(key) : fallback;
        return Math.max(0.0F, spread);
    }

    private static void drawSpread(GuiGraphics graphics, int cx, int cy, float gap) {
        // Arc size grows with the gap. Gap 4.5 gives round(7.99) = 8 and thickness 2; gap 15 gives
        // 10.3, held at 10, with thickness 3. The distance is gap+1 rounded.
        int arcSize = Mth.clamp(Math.round(7.0F + gap * 0.22F), 7, 10);
        int thickness = Math.max(2, arcSize / 3);
        int distance = Math.round(gap + 1.0F);
        BufferBuilder out = CrosshairQuadBatch.begin(SEMI_CIRCLE);
        for (int i = 0; i < 4; i++) {
            graphics.pose().pushPose();
            // Rotating about the centre pixel's midpoint (cx+0.5) places the four copies
            // symmetrically.
            graphics.pose().translate(cx + 0.5F, cy + 0.5F, 0.0F);
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(i * 90.0F));
            // For odd sizes, integer division leaves -(arcSize/2) half a pixel off centre, and
            // this shift recentres it. Even sizes such as 8 already span -4..4.
            if ((arcSize & 1) != 0) {
                graphics.pose().translate(-0.5F, 0.0F, 0.0F);
            }
            CrosshairQuadBatch.quad(out, graphics.pose().last().pose(),
                    -(arcSize / 2), -distance - thickness, arcSize, thickness);
            graphics.pose().popPose();
        }
        CrosshairQuadBatch.end(out);
    }

    private static void drawFourArms(
            GuiGraphics graphics,
            int cx,
            int cy,
            float gap,
            ResourceLocation texture,
            int width,
            int length,
            int textureWidth,
            int textureHeight) {
        int distance = Math.round(gap);
        BufferBuilder out = CrosshairQuadBatch.begin(texture);
        for (int i = 0; i < 4; i++) {
            graphics.pose().pushPose();
            graphics.pose().translate(cx + 0.5F, cy + 0.5F, 0.0F);
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(i * 90.0F));
            // A width of 1 would otherwise span 0..1 in rotated space; the shift makes it span
            // -0.5..0.5 around the centre pixel.
            if ((width & 1) != 0) {
                graphics.pose().translate(-0.5F, 0.0F, 0.0F);
            }
            // Each arm starts distance pixels from the centre and extends outward by length along
            // the rotated +y axis.
            CrosshairQuadBatch.quad(out, graphics.pose().last().pose(), -(width / 2), distance, width, length);
            graphics.pose().popPose();
        }
        CrosshairQuadBatch.end(out);
    }

    private static void drawPistolArms(GuiGraphics graphics, int cx, int cy, float gap) {
        int distance = Math.round(gap);
        BufferBuilder out = CrosshairQuadBatch.begin(TIC);
        // Only three arms are drawn. At 0, 90 and 270 degrees they point down, left and right; the
        // 180-degree arm, which would point up, is left out.
        for (int i : new int[] { 0, 1, 3 }) {
            graphics.pose().pushPose();
            graphics.pose().translate(cx + 0.5F, cy + 0.5F, 0.0F);
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(i * 90.0F));
            // This shift is unconditional because the arm width is fixed at 1. The quad starts at
            // x 0, so it ends up spanning -0.5..0.5.
            graphics.pose().translate(-0.5F, 0.0F, 0.0F);
            CrosshairQuadBatch.quad(out, graphics.pose().last().pose(), 0, distance, 1, 4);
            graphics.pose().popPose();
        }
        CrosshairQuadBatch.end(out);
    }

    private static void drawCodCenterDot(GuiGraphics graphics, int cx, int cy) {
        drawCentered(graphics, DOT, cx, cy, DOT_RENDER_SIZE, DOT_RENDER_SIZE, 16, 16);
    }

    private static void drawCentered(GuiGraphics graphics, ResourceLocation texture, int cx, int cy, int width, int height, int textureWidth, int textureHeight) {
        // The whole texture is scaled into width by height. For the 3 px dot, cx - 3/2 = cx-1
        // gives the span cx-1..cx+2, centred on pixel cx.
        graphics.blit(texture, cx - width / 2, cy - height / 2, width, height, 0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        // Cubic smoothstep 3t^2 - 2t^3, with t clamped to 0..1 so the result stays in 0..1.
        return t * t * (3.0F - 2.0F * t);
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/crosshair/" + name);
    }

    private DynamicCrosshairHud() {
    }

    /**
     * Reticle styles chosen by selectType; each one maps to one branch of the switch in render.
     */
    enum CrosshairType {
        AUTO,
        BURST,
        SINGLE,
        SINGLE_SMALL,
        SPREAD,
    }
}
