// Stand-in for Minecraft's Style: the colour and italics of text.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style EMPTY = new Style(null, null);
    private final Integer color;
    private final Boolean italic;

    private Style(Integer color, Boolean italic) {
        this.color = color;
        this.italic = italic;
    }

    public Integer getColor() { return color; }

    public Style withColor(int rgb) { return new Style(rgb, italic); }

    public Style withItalic(Boolean italic) { return new Style(color, italic); }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.ITALIC) return withItalic(true);
        // Other formats, such as bold or RESET, leave the style unchanged here, while the game
        // applies them.
        return format.getColor() == null ? this : withColor(format.getColor());
    }

    @Override
    public boolean equals(Object other) { return other instanceof Style s && Objects.equals(color, s.color) && Objects.equals(italic, s.italic); }

    @Override
    public int hashCode() { return Objects.hash(color, italic); }
}
