// Stand-in for Minecraft's ClientPacketListener: the client's side of its connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    public void send(Object packet) { connection.send(packet); }
}
