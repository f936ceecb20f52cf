// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of one player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerGamePacketListenerImpl {
    public final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection) { this.connection = connection; }

    public void send(Object packet) { connection.send(packet); }

    public void disconnect(Component reason) { connection.disconnect(reason); }
}
