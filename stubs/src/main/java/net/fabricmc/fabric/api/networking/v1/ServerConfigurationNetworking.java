// Stand-in for Fabric API's server configuration networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadReceivers;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Server side of the configuration phase: receivers per payload type and sending to one connection. */
public final class ServerConfigurationNetworking {
    private static final PayloadReceivers RECEIVERS = new PayloadReceivers(PayloadTypeRegistry.serverboundConfiguration());

    private ServerConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.register(type, handler);
    }

    /** Whether the client on this configuring connection declared it can receive the type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload.Type<?> type) {
        LocalConnection connection = LocalConnection.ofListener(listener);
        return connection != null && connection.clientReceives(type, false);
    }

    public static void send(ServerConfigurationPacketListenerImpl listener, CustomPacketPayload payload) {
        LocalConnection connection = LocalConnection.ofListener(listener);
        if (connection == null) {
            throw new IllegalStateException("Configuration listener has no connection");
        }
        connection.sendConfigurationToClient(payload);
    }

    /** The packet a configuration task hands to its sender to deliver the payload. */
    public static Packet<?> createClientboundPacket(CustomPacketPayload payload) {
        if (!PayloadTypeRegistry.clientboundConfiguration().contains(payload.type())) {
            throw new IllegalArgumentException("Payload type " + payload.type().id()
                    + " is not registered for clientbound configuration");
        }
        return new PayloadPacket(payload);
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.has(type);
    }

    /** Hands a payload that arrived from the far end to its receiver. */
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        ConfigurationPayloadHandler<CustomPacketPayload> handler = RECEIVERS.of(payload);
        if (handler == null) {
            return;
        }
        handler.receive(payload, new Context() {
            @Override
            public MinecraftServer server() {
                return connection.server();
            }

            @Override
            public ServerConfigurationPacketListenerImpl packetListener() {
                return connection.serverConfigurationListener();
            }

            @Override
            public PacketSender responseSender() {
                return connection.serverSender(false);
            }
        });
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerConfigurationPacketListenerImpl packetListener();

        PacketSender responseSender();
    }
}
