// Stand-in for NeoForge's RegisterClientExtensionsEvent: binds items to their client extensions.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // A second registration for an item replaces the first in this stub; NeoForge throws on
        // duplicates.
        for (Item item : items) IClientItemExtensions.BY_ITEM.put(item, extensions);
    }
}
