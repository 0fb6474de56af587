// Stand-in for Fabric API's server play networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadReceivers;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server side of the play phase: receivers per payload type, and sending to one player. */
public final class ServerPlayNetworking {
    private static final PayloadReceivers RECEIVERS = new PayloadReceivers(PayloadTypeRegistry.serverboundPlay());

    private ServerPlayNetworking() {
    }

    /** Registers the receiver of a type; false when the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.register(type, handler);
    }

    /** Whether the player's client declared it can receive the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        LocalConnection connection = LocalConnection.of(player.getUUID());
        return connection != null && connection.clientReceives(type, true);
    }

    /** Sends the payload to the player's client through the type's clientbound codec. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        LocalConnection connection = LocalConnection.of(player.getUUID());
        if (connection == null) {
            throw new IllegalStateException("Player " + player.getUUID() + " has no connection");
        }
        connection.sendToClient(payload);
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.has(type);
    }

    /** Hands a payload that arrived from the far end to its receiver, on the server thread. */
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = RECEIVERS.of(payload);
        if (handler == null) {
            return;
        }
        MinecraftServer server = connection.server();
        server.execute(() -> {
            ServerPlayer player = connection.player();
            if (player != null && connection.isOpen()) {
                handler.receive(payload, new Context() {
                    @Override
                    public MinecraftServer server() {
                        return server;
                    }

                    @Override
                    public ServerPlayer player() {
                        return player;
                    }

                    @Override
                    public PacketSender responseSender() {
                        return connection.serverSender(true);
                    }
                });
            }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
