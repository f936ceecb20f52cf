// Stand-in for Minecraft's Connection: one end of the link between a client and the server. What
// one end sends is encoded to bytes with the payload's registered codec and queued at the other
// end, which decodes and handles it on its own tick, as a network would deliver it.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    private final boolean serverSide;
    private final RegistryAccess registries;
    private final Queue<Runnable> inbox = new ArrayDeque<>();
    private final Queue<Runnable> work = new ArrayDeque<>();
    private Connection peer;
    private Player player;
    private Consumer<Object> vanillaHandler = packet -> {};
    private Component disconnectReason;

    public Connection(boolean serverSide, RegistryAccess registries) {
        this.serverSide = serverSide;
        this.registries = registries;
    }

    /** Links a server end and a client end. */
    public static void link(Connection server, Connection client) {
        server.peer = client;
        client.peer = server;
    }

    /** The player this end's handlers act for: the server's player on the server end, the local player on the client end. */
    public void setPlayer(Player player) { this.player = player; }

    /** Where this end hands vanilla (non-payload) packets. */
    public void setVanillaHandler(Consumer<Object> handler) { vanillaHandler = handler; }

    public boolean isConnected() { return peer != null && disconnectReason == null; }

    @Nullable
    public Component getDisconnectReason() { return disconnectReason; }

    /** Sends a payload or a vanilla packet to the other end. */
    @SuppressWarnings("unchecked")
    public void send(Object packet) {
        if (!isConnected()) return;
        if (!(packet instanceof CustomPacketPayload payload)) {
            peer.inbox.add(() -> peer.vanillaHandler.accept(packet));
            return;
        }
        PayloadRegistrar.Registration<CustomPacketPayload> registration =
                (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.registration(payload.type().id());
        if (registration == null || registration.toServer() != peer.serverSide) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go " + (peer.serverSide ? "to the server" : "to the client"));
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        registration.codec().encode(buffer, payload);
        peer.inbox.add(() -> {
            CustomPacketPayload decoded = registration.codec().decode(buffer);
            buffer.release();
            registration.handler().handle(decoded, peer.context());
        });
    }

    private IPayloadContext context() {
        return new IPayloadContext() {
            @Override
            public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                // Queued work runs only when tick is called, after the inbox; NeoForge runs it on
                // the game's main thread.
                work.add(() -> {
                    try {
                        task.run();
                        done.complete(null);
                    } catch (RuntimeException failure) {
                        done.completeExceptionally(failure);
                        throw failure;
                    }
                });
                return done;
            }
        };
    }

    /** Handles what arrived, then the work the handlers queued for this side's main thread. */
    public void tick() {
        Runnable next;
        while ((next = inbox.poll()) != null) next.run();
        while ((next = work.poll()) != null) next.run();
    }

    /** Closes the link; both ends keep the reason. */
    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        if (peer != null && peer.disconnectReason == null) peer.disconnectReason = reason;
    }
}
