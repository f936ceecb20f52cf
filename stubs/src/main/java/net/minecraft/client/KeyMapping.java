// Stand-in for Minecraft's KeyMapping: a named key binding, held or not, counting its presses.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, String category) { this(name, InputConstants.Type.KEYSYM, keyCode, category); }

    /** Every key mapping made so far, by name. */
    public static Map<String, KeyMapping> all() { return java.util.Collections.unmodifiableMap(ALL); }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Key getKey() { return key; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isDown() { return down; }

    /** Pressing counts one click; releasing clears the held state. */
    public void setDown(boolean down) {
        // Counts a click on the press; Minecraft counts clicks in KeyMapping.click, and its
        // setDown only sets the held state.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** True once for each press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A letter or digit key shows as its character, as the keyboard layout names it; other keys by their translation. */
    public Component getTranslatedKeyMessage() {
        int code = key.getValue();
        boolean printable = key.getType() == InputConstants.Type.KEYSYM && (code >= 48 && code <= 57 || code >= 65 && code <= 90);
        return printable ? Component.literal(String.valueOf((char) code)) : Component.translatable(key.getName());
    }
}
