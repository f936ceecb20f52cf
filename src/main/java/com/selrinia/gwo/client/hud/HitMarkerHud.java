/*
 * Plays one timed, centre-screen hit marker at a time. A call to show records the feedback type
 * and start time, and picks a duration by type. The layer then calls render on each frame, which
 * works out the progress from the elapsed time, fades and scales the marker, and clears the state
 * when time runs out. The type chooses the colour, the marker shape (a headshot or kill cross, or
 * a plain damage icon) and an optional armor or helmet icon drawn below the centre.
 */
package com.selrinia.gwo.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Center-screen hit feedback: hit, headshot and kill markers plus armor and helmet status icons.
 * Feedback types: 1 armor, 2 headshot, 3 helmet, 4 heavy helmet, 5 armor break, 6 helmet break,
 * 7 heavy helmet break, 8 kill, 9 headshot kill.
 */
public final class HitMarkerHud {
    private static final float HUD_SCALE = 0.60F;
    private static final float HEADSHOT_MARKER_SCALE = 0.72F;
    private static final ResourceLocation DAMAGE = texture("damage_feedback.png");
    private static final ResourceLocation SHAPE = texture("hud_hit_marker_shape.png");
    private static final ResourceLocation SHAPE_HEADSHOT = texture("hud_hit_marker_shape_hs.png");
    private static final ResourceLocation ARMOR = texture("hud_icon_feedback_armor.png");
    private static final ResourceLocation ARMOR_BREAK = texture("hud_icon_feedback_armor_break.png");
    private static final ResourceLocation HELMET = texture("hud_icon_feedback_helmet.png");
    private static final ResourceLocation HELMET_BREAK = texture("hud_icon_feedback_helmet_break.png");
    private static final ResourceLocation HELMET_HEAVY = texture("hud_damage_feedback_helmet_heavy.png");
    private static final ResourceLocation HELMET_HEAVY_BREAK = texture("hud_damage_feedback_helmet_break.png");

    /**
     * The value -1 means nothing is showing; render returns at once while it holds.
     */
    private static int type = -1;
    private static long startedNanos;
    private static long durationNanos;

    private HitMarkerHud() {
    }

    /**
     * A new hit replaces any marker still showing and restarts its timer. Break feedback lasts 220
     * ms, kills 260 ms, and other types 170 ms.
     */
    public static void show(int feedbackType) {
        type = feedbackType;
        startedNanos = System.nanoTime();
        durationNanos = switch (feedbackType) {
            case 5, 6, 7 -> 220_000_000L;
            case 8, 9 -> 260_000_000L;
            default -> 170_000_000L;
        };
    }

    public static void render(GuiGraphics graphics) {
        if (graphics == null || type < 0 || durationNanos <= 0L) return;
        // Progress runs from 0 to 1 over the duration; for example, 85 ms into a 170 ms marker
        // gives 0.5.
        float progress = (float) (System.nanoTime() - startedNanos) / (float) durationNanos;
        if (progress >= 1.0F) { clear(); return; }
        // Alpha fades in linearly over the first 12% (progress 0.06 gives 0.5), stays at 1, then
        // eases to 0 between 58% and the end.
        float alpha = progress < 0.12F ? progress / 0.12F : 1.0F - smoothstep(0.58F, 1.0F, progress);
        // The pop scale starts at 1.22 and eases down to 1.0 by 30% progress.
        float pop = 1.0F + 0.22F * (1.0F - smoothstep(0.0F, 0.30F, progress));
        float[] color = color(type);
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
        // Shader colour tints every blit in this method, so it is reset to opaque white at the
        // end, before later layers draw.
        RenderSystem.setShaderColor(color[0], color[1], color[2], alpha);
        int centerX = graphics.guiWidth() / 2; int centerY = graphics.guiHeight() / 2;
        if (type == 2 || type == 9) {
            // Headshot crosses are drawn at 0.72 of the pop; at the start this gives 1.22 * 0.72 ≈
            // 0.88.
            drawBlades(graphics, SHAPE_HEADSHOT, centerX, centerY, pop * HEADSHOT_MARKER_SCALE);
        } else if (type == 8) {
            drawBlades(graphics, SHAPE, centerX, centerY, pop);
        } else {
            // The plain marker is drawn for type 1, types 3 to 7 and any unknown type; its size
            // goes from round(12 * 1.22) = 15 down to 12, and never falls below 10.
            int size = Math.max(10, Math.round(12.0F * pop)); int half = size / 2;
            graphics.blit(DAMAGE, centerX - half, centerY - half, size, size, 0, 0, 64, 64, 64, 64);
        }
        if (type == 1 || type == 5) {
            ResourceLocation texture = type == 5 ? ARMOR_BREAK : ARMOR;
            int size = type == 5 ? 7 : 6; int half = size / 2;
            // Status icons sit 7 units below the centre, and the break variant is drawn 1 unit
            // larger.
            graphics.blit(texture, centerX - half, centerY + 7, size, size, 0, 0, 64, 64, 64, 64);
        } else if (isHelmetFeedback(type)) {
            ResourceLocation texture = switch (type) {
                case 3 -> HELMET;
                case 4 -> HELMET_HEAVY;
                case 6 -> HELMET_BREAK;
                // Only type 7 reaches the default case, because isHelmetFeedback lets in only 3,
                // 4, 6 and 7.
                default -> HELMET_HEAVY_BREAK;
            };
            int size = isHelmetBreak(type) ? 8 : 7; int half = size / 2;
            graphics.blit(texture, centerX - half, centerY + 7, size, size, 0, 0, 64, 64, 64, 64);
        }
        RenderSystem.setShaderColor(1.0F,1.0F,1.0F,1.0F); RenderSystem.disableBlend();
    }

    public static void clear() { type = -1; startedNanos = 0L; durationNanos = 0L; }

    private static void drawBlades(GuiGraphics graphics, ResourceLocation texture, int x, int y, float pop) {
        // At pop 1, each arm is round(6 * 0.6) = 4 wide and round(24 * 0.6) = 14 long; at pop 1.22
        // the length becomes 18. The floors of 3 and 12 keep small headshot crosses visible.
        int shortSpan = Math.max(3, Math.round(6.0F * HUD_SCALE * pop));
        int longSpan = Math.max(12, Math.round(24.0F * HUD_SCALE * pop));
        for (int index = 0; index < 4; index++) {
            graphics.pose().pushPose(); graphics.pose().translate(x, y, 0.0F);
            // The four arms are rotated to 45, 135, 225 and 315 degrees; each starts 1 unit from
            // the centre and points outward, forming a diagonal cross.
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(45.0F + 90.0F * index));
            graphics.blit(texture, -shortSpan / 2, 1, shortSpan, longSpan, 0, 0, 32, 128, 32, 128);
            graphics.pose().popPose();
        }
    }

    private static float[] color(int feedbackType) {
        return switch (feedbackType) {
            case 8, 9 -> new float[]{1.0F, 0.22F, 0.18F};
            case 2 -> new float[]{1.0F, 0.82F, 0.28F};
            // Kill types are red, a plain headshot is gold, and armor and helmet types are blue;
            // type 0 and any other value stay white.
            case 1, 3, 4, 5, 6, 7 -> new float[]{0.34F, 0.76F, 1.0F};
            default -> new float[]{1.0F, 1.0F, 1.0F};
        };
    }

    private static boolean isHelmetFeedback(int feedbackType) {
        return feedbackType == 3
            || feedbackType == 4
            || feedbackType == 6
            || feedbackType == 7;
    }

    private static boolean isHelmetBreak(int feedbackType) {
        return feedbackType == 6
            || feedbackType == 7;
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        // The clamp holds t in [0, 1], so values before edge0 give 0 and values after edge1 give
        // 1, with a smooth cubic curve between.
        float t = Mth.clamp((value - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("gwo", "textures/gui/hit_marker/" + path);
    }
}
