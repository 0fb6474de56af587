// Stand-in for Fabric API's client play networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadReceivers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client side of the play phase: receivers per payload type and sending to the server. */
public final class ClientPlayNetworking {
    private static final PayloadReceivers RECEIVERS = new PayloadReceivers(PayloadTypeRegistry.clientboundPlay());

    private ClientPlayNetworking() {
    }

    /** Registers the receiver of a type; false when the type already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.register(type, handler);
    }

    /** Whether the connected server declared it can receive the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        LocalConnection connection = LocalConnection.client();
        return connection != null && connection.serverReceives(type, true);
    }

    /** Sends the payload to the server through the type's serverbound codec. */
    public static void send(CustomPacketPayload payload) {
        LocalConnection connection = LocalConnection.client();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        connection.sendToServer(payload);
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.has(type);
    }

    /** Hands a payload that arrived from the server to its receiver, on the client thread. */
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = RECEIVERS.of(payload);
        if (handler == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            if (!connection.isOpen()) {
                return;
            }
            handler.receive(payload, new Context() {
                @Override
                public Minecraft client() {
                    return client;
                }

                @Override
                public LocalPlayer player() {
                    return client.player;
                }

                @Override
                public PacketSender responseSender() {
                    return connection.clientSender(true);
                }
            });
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
