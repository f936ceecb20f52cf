// Stand-in for Minecraft's ClientLevel: the client's copy of the world.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(net.minecraft.core.RegistryAccess registries) {
        super(true, registries);
    }

    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> players() {
        java.util.List<net.minecraft.client.player.AbstractClientPlayer> players = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities()) {
            if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) players.add(player);
        }
        return players;
    }

    /** Plays a sound at a position for this client only (there is no audio output here). */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, boolean distanceDelay) {}

    public net.minecraft.client.multiplayer.ClientChunkCache getChunkSource() { return chunkSource; }

    private final net.minecraft.client.multiplayer.ClientChunkCache chunkSource = new net.minecraft.client.multiplayer.ClientChunkCache();
}
