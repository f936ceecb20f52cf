// Stand-in for Minecraft's FontSet: the glyph provider of one font.
package net.minecraft.client.gui.font;

public class FontSet {
}
