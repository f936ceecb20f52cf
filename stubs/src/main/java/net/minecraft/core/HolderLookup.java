// Stand-in for Minecraft's HolderLookup: registries looked up while saving and loading data.
package net.minecraft.core;

public interface HolderLookup {
    /** The lookup for all registries; this stand-in's saved data needs nothing from it. */
    interface Provider {
    }
}
