// Stand-in for Minecraft's SoundEngine: keeps the sounds that are playing; no audio is output.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final SoundBufferLibrary soundBuffers;
    private final List<SoundInstance> playing = new ArrayList<>();

    public SoundEngine(SoundBufferLibrary soundBuffers) { this.soundBuffers = soundBuffers; }

    /**
     * Sounds stay until stopped; none end on their own here.
     */
    public void play(SoundInstance sound) { playing.add(sound); }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
}
