// Stand-in for NeoForge's RegisterGuiLayersEvent: mods add their GUI layers, drawn after the game's own in order.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
    }

    /** The layers in the order they were registered. */
    public Map<ResourceLocation, LayeredDraw.Layer> layers() { return java.util.Collections.unmodifiableMap(layers); }
}
