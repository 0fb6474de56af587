// Stand-in for Fabric API's client configuration networking (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.LocalConnection;
import net.fabricmc.fabric.impl.networking.PayloadReceivers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client side of the configuration phase: receivers per payload type. */
public final class ClientConfigurationNetworking {
    private static final PayloadReceivers RECEIVERS = new PayloadReceivers(PayloadTypeRegistry.clientboundConfiguration());

    private ClientConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.register(type, handler);
    }

    /** Whether the server being joined declared it can receive the type during configuration. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        LocalConnection connection = LocalConnection.client();
        return connection != null && connection.serverReceives(type, false);
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.has(type);
    }

    /** Hands a payload that arrived from the server to its receiver. */
    public static void deliver(LocalConnection connection, CustomPacketPayload payload) {
        ConfigurationPayloadHandler<CustomPacketPayload> handler = RECEIVERS.of(payload);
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
