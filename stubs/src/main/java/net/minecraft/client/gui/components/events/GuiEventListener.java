// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse and key input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char character, int modifiers) { return false; }

    default boolean isMouseOver(double mouseX, double mouseY) { return false; }
}
