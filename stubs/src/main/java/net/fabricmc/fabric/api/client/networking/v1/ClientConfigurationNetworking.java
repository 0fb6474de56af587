// Stand-in for Fabric API's client configuration networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client side of the configuration phase: receivers per payload type. */
public final class ClientConfigurationNetworking {
    private static final Map<CustomPacketPayload.Type<?>, ConfigurationPayloadHandler<?>> RECEIVERS =
            new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundConfiguration().contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.id() + "\" for clientbound configuration");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Whether the server being joined declared it can receive the type during configuration. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        LocalConnection connection = LocalConnection.client();
        return connection != null && connection.serverReceives(type, false);
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Hands a payload that arrived from the server to its receiver. */
    @SuppressWarnings("unchecked")
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        ConfigurationPayloadHandler<CustomPacketPayload> handler =
                (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return;
        }
        handler.receive(payload, new Context() {
            @Override
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            @Override
            public ClientConfigurationPacketListenerImpl packetListener() {
                return connection.clientConfigurationListener();
            }

            @Override
            public PacketSender responseSender() {
                return connection.clientSender(false);
            }
        });
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        ClientConfigurationPacketListenerImpl packetListener();

        PacketSender responseSender();
    }
}
