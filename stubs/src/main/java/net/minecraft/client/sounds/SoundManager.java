// Stand-in for Minecraft's SoundManager: the sound events declared in the resource packs'
// sounds.json files, and the engine that plays sound instances.
package net.minecraft.client.sounds;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SoundManager {
    private final ResourceManager resources;
    private final SoundEngine soundEngine;

    public SoundManager(ResourceManager resources) {
        this.resources = resources;
        this.soundEngine = new SoundEngine(new SoundBufferLibrary(resources));
    }

    public void play(SoundInstance sound) { soundEngine.play(sound); }

    public void stop(SoundInstance sound) { soundEngine.stop(sound); }

    public boolean isActive(SoundInstance sound) { return soundEngine.isActive(sound); }

    /** The declaration of a sound event in assets/<namespace>/sounds.json, or null if none declares it. */
    @Nullable
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        // Only one sounds.json, the one getResource yields, is read on every call; the game merges
        // all packs' files at reload unless one sets replace.
        Resource declarations = resources.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "sounds.json")).orElse(null);
        if (declarations == null) return null;
        try (InputStream input = declarations.open()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has(id.getPath())) return null;
            List<String> sounds = new ArrayList<>();
            for (JsonElement sound : root.getAsJsonObject(id.getPath()).getAsJsonArray("sounds")) {
                // Object entries keep only their name; their weight is dropped.
                sounds.add(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
            }
            return new WeighedSoundEvents(id, sounds);
        } catch (Exception invalid) {
            return null;
        }
    }
}
