// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) { maxLength = length; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /**
     * Ignored here; the game keeps it for drawing.
     */
    public void setBordered(boolean bordered) {}

    public void setHint(Component hint) {}

    public boolean canConsumeInput() { return visible && focused && active; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!focused || !active) return false;
        setValue(value + character);
        return true;
    }
}
