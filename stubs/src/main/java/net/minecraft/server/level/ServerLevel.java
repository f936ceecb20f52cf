// Stand-in for Minecraft's ServerLevel: the server's world, its players and its particles.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false, server.registryAccess());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Particles are shown by clients; the server sends them and draws nothing. Returns how many players would see them. */
    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Counts every player in the level whatever their distance, unlike the game, which counts
        // only players in range.
        return players().size();
    }
}
