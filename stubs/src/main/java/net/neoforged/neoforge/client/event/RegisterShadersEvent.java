// Stand-in for NeoForge's RegisterShadersEvent: mods hand in their core shaders with a callback
// that receives each once loading finishes.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceProvider resources;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceProvider resources) { this.resources = resources; }

    public ResourceProvider getResourceProvider() { return resources; }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        // The callback runs at once in this stub; NeoForge calls it after the shaders finish
        // loading.
        onLoaded.accept(shader);
    }

    public List<ShaderInstance> shaders() { return List.copyOf(shaders); }
}
