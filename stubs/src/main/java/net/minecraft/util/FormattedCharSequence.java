// Stand-in for Minecraft's FormattedCharSequence: a styled character sequence ready to draw.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    /** The characters of the sequence (the stand-in keeps no per-character style). */
    String text();

    /**
     * Drops the style, unlike Minecraft.
     */
    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
