// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, level and server.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, data -> {}); }

    /**
     * Opens the provider's menu on the server and sends the client what it needs to open the same
     * menu: the menu id, type and title, and the extra data the writer puts in.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraData.accept(data);
        byte[] bytes = new byte[data.readableBytes()];
        data.readBytes(bytes);
        data.release();
        if (connection != null) connection.send(new OpenScreen(menu.containerId, menu.getType(), provider.getDisplayName(), bytes));
        // The menu is not set up for slot syncing here, unlike the game's openMenu, which calls
        // initMenu on it.
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    /** What the client gets when a menu opens (the screen packet and NeoForge's extra data together). */
    public record OpenScreen(int containerId, net.minecraft.world.inventory.MenuType<?> type, net.minecraft.network.chat.Component title, byte[] data) {
    }
}
