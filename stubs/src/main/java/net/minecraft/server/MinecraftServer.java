// Stand-in for Minecraft's MinecraftServer: the registries, the level, the players, the tick count,
// the commands and the operator permission levels.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final RegistryAccess registries;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();
    private ServerLevel level;
    private int tickCount;

    public MinecraftServer(RegistryAccess registries) { this.registries = registries; }

    public RegistryAccess registryAccess() { return registries; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return level; }

    public void setLevel(ServerLevel level) { this.level = level; }

    public int getTickCount() { return tickCount; }

    /** One server tick of the level; the launcher posts the tick events around it. */
    public void tickLevel() {
        tickCount++;
        level.tick();
    }

    public CommandDispatcher<CommandSourceStack> getCommands() { return commands; }

    /** 0 for a player who isn't an operator, else the operator's level (4 for a single-player host). */
    public int getProfilePermissions(UUID player) { return permissionLevels.getOrDefault(player, 0); }

    /**
     * Only levels set here are reported, unlike the game's server, which reads its operator list.
     */
    public void setPermissionLevel(UUID player, int level) { permissionLevels.put(player, level); }
}
