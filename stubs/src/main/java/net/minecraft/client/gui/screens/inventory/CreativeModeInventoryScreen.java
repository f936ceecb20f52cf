// Stand-in for Minecraft's CreativeModeInventoryScreen (the mod only checks for it).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class CreativeModeInventoryScreen extends net.minecraft.client.gui.screens.Screen {
    public CreativeModeInventoryScreen() { super(Component.translatable("itemGroup.search")); }
}
