// Stand-in for Fabric API's server configuration networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Server side of the configuration phase: receivers per payload type and sending to one connection. */
public final class ServerConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS =
            new ConcurrentHashMap<>();

    private ServerConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundConfiguration().contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for serverbound configuration");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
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
        return RECEIVERS.containsKey(type);
    }

    /** Hands a payload that arrived from the far end to its receiver. */
    @SuppressWarnings("unchecked")
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        ConfigurationPayloadHandler<CustomPacketPayload> handler =
                (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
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
