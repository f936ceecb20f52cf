// Stand-in for NeoForge's PacketDistributor: sends payloads to one player, to the players that
// track an entity or a chunk (those in the same level within the 10-chunk view distance), or to the server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    private static final int VIEW_DISTANCE_CHUNKS = 10;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        for (CustomPacketPayload other : payloads) player.connection.send(other);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) throw new IllegalStateException("Cannot send clientbound payloads on the client");
        ChunkPos at = new ChunkPos(entity.blockPosition());
        for (ServerPlayer player : level.players()) {
            if (player != entity && inView(player, at)) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (inView(player, chunk)) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        connection.send(payload);
        for (CustomPacketPayload other : payloads) connection.send(other);
    }

    private static boolean inView(ServerPlayer player, ChunkPos chunk) {
        ChunkPos own = new ChunkPos(player.blockPosition());
        // NeoForge follows the entity tracker and the server's view distance; this stub uses a
        // fixed square of 10 chunks each way, so from chunk (0,0) the chunk (10,-10) counts and
        // (11,0) does not.
        return Math.abs(own.x - chunk.x) <= VIEW_DISTANCE_CHUNKS && Math.abs(own.z - chunk.z) <= VIEW_DISTANCE_CHUNKS;
    }
}
