// Stand-in for Minecraft's Style: text formatting (none is kept here).
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style();
}
