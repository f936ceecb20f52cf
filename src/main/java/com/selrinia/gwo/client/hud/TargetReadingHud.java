package com.selrinia.gwo.client.hud;

import com.selrinia.gwo.network.ModPayloads;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Training-range readout: the damage and the launch-to-impact distance of the last front-plate
 * hit on a training target or target block, shown beside the crosshair for a few seconds. Pellets
 * of one shot on one target add up into a single reading. Nothing clears this on world leave, so
 * a reading expires by itself and is hidden without a player or with the GUI hidden.
 */
public final class TargetReadingHud {
    /**
     * Three seconds in total, counting the half-second fade.
     */
    private static final long SHOW_NANOS = 3_000_000_000L;
    /** The reading fades out over the last half second of its time. */
    private static final long FADE_NANOS = 500_000_000L;

    private static Reading current;

    private TargetReadingHud() {
    }

    public static void accept(ModPayloads.TargetReadingPayload payload) {
        if (payload == null) return;
        // nanoTime is monotonic, so a change to the wall clock neither shortens nor extends a
        // reading.
        current = merge(current, payload, System.nanoTime());
    }

    public static void render(GuiGraphics graphics) {
        Reading reading = current;
        if (graphics == null || reading == null) return;
        long age = System.nanoTime() - reading.receivedNanos();
        // An expired reading is dropped on the next render, so it needs no timer.
        if (age >= SHOW_NANOS) { current = null; return; }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) return;
        Font font = minecraft.font;
        // Font treats an alpha below 4 as opaque, so the fade stops at 8.
        int alpha = Math.max(8, Math.round(255.0F * opacity(age)));
        String damage = reading.hits() > 1
                ? String.format(Locale.ROOT, "%.1f DMG x%d", reading.damage(), reading.hits())
                : String.format(Locale.ROOT, "%.1f DMG", reading.damage());
        String distance = String.format(Locale.ROOT, "%.1f M", reading.distance());
        // Two lines 14 px right of and 10 px below the screen centre, clear of the crosshair and
        // the hit marker icons under it.
        int x = graphics.guiWidth() / 2 + 14;
        int y = graphics.guiHeight() / 2 + 10;
        int width = Math.max(font.width(damage), font.width(distance));
        // The black backing peaks at alpha 96: an alpha of 255 gives 96, and 128 gives 48.
        graphics.fill(x - 3, y - 3, x + width + 3, y + font.lineHeight * 2 + 3, (alpha * 96 / 255) << 24);
        graphics.drawString(font, damage, x, y, alpha << 24 | 0xFFFFFF, true);
        // The second line sits one pixel below the first line's height.
        graphics.drawString(font, distance, x, y + font.lineHeight + 1, alpha << 24 | 0xD8D8D8, true);
    }

    /**
     * Another payload for the same shot and target adds its damage and keeps the newest distance;
     * anything else starts a new reading. Either way the display time restarts.
     */
    static Reading merge(Reading previous, ModPayloads.TargetReadingPayload payload, long nowNanos) {
        // Merging needs both the same fire event and the same target; a hit on another target
        // replaces the reading.
        if (previous != null
                && previous.fireEventId() == payload.fireEventId()
                && previous.targetId() == payload.targetEntityId()) {
            return new Reading(previous.fireEventId(), previous.targetId(),
                    previous.damage() + payload.damage(), payload.distance(), previous.hits() + 1, nowNanos);
        }
        return new Reading(payload.fireEventId(), payload.targetEntityId(), payload.damage(),
                payload.distance(), 1, nowNanos);
    }

    /** 1 until the fade starts, then linear down to 0 at the end of the show time. */
    static float opacity(long ageNanos) {
        // Example: at an age of 2.9 s, 0.1 s is left, giving 0.1 / 0.5 = 0.2.
        long left = SHOW_NANOS - ageNanos;
        if (left <= 0L) return 0.0F;
        return left >= FADE_NANOS ? 1.0F : (float) left / (float) FADE_NANOS;
    }

    /** The target id is an entity id, or a block position hash for target blocks. */
    record Reading(long fireEventId, int targetId, float damage, double distance, int hits,
                   long receivedNanos) {
    }
}
