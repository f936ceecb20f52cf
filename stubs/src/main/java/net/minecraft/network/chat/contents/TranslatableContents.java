// Stand-in for Minecraft's TranslatableContents: a translation key with its fallback and arguments.
package net.minecraft.network.chat.contents;

/**
 * Args compare by array identity here; Minecraft's TranslatableContents compares their contents.
 */
public record TranslatableContents(String key, String fallback, Object[] args) {
    public String getKey() { return key; }
}
