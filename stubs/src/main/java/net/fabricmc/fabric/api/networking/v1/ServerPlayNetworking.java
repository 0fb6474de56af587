// Stand-in for Fabric API's server play networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Server side of the play phase: receivers per payload type, and sending to one player. */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Registers the receiver of a type; false when the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for serverbound play");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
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
        return RECEIVERS.containsKey(type);
    }

    /** Hands a payload that arrived from the far end to its receiver, on the server thread. */
    @SuppressWarnings("unchecked")
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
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
