/*
 * Makes joining depend on a handshake during the configuration phase. Both directions of the
 * marker payload are registered, and each configuring connection that cannot receive that channel
 * is disconnected. Every other connection gets a task that records its handler as pending and
 * sends the marker. The client's echo is handled on the server thread, where removing the handler
 * from the pending set completes the task. A second or unsolicited echo finds nothing to remove
 * and disconnects the client, and disconnects clear the set so entries do not outlive their
 * connection.
 */
package net.dornerex.veiled.network.compatibility;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Installs a configuration task that the client must acknowledge with the release payload;
 * completing this task is therefore a prerequisite for leaving configuration.
 */
public final class ReleaseCompatibility {
    private static final ConfigurationTask.Type TASK = new ConfigurationTask.Type("veiled:release_contract_v12");
    /**
     * A concurrent key set, so the configure, receive and disconnect callbacks can add and remove
     * entries without extra locking.
     */
    private static final Set<ServerConfigurationPacketListenerImpl> pending = ConcurrentHashMap.newKeySet();

    private ReleaseCompatibility() {}

    public static void registerTypes() {
        PayloadTypeRegistry.clientboundConfiguration().register(ReleaseProtocolPayload.TYPE, ReleaseProtocolPayload.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(ReleaseProtocolPayload.TYPE, ReleaseProtocolPayload.CODEC);
    }

    public static void registerServer() {
        ServerConfigurationNetworking.registerGlobalReceiver(ReleaseProtocolPayload.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    // remove returns true at most once per started task, so an echo that comes
                    // before the task starts, or a repeated echo, leads to disconnect.
                    if (pending.remove(context.packetListener())) context.packetListener().completeTask(TASK);
                    else context.packetListener().disconnect(reason());
                }));
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            // Clients that did not declare the channel are rejected before any task is queued.
            if (!ServerConfigurationNetworking.canSend(handler, ReleaseProtocolPayload.TYPE)) {
                handler.disconnect(reason()); return;
            }
            handler.addTask(new ConfigurationTask() {
                public void start(Consumer<Packet<?>> sender) {
                    pending.add(handler);
                    sender.accept(ServerConfigurationNetworking.createClientboundPacket(new ReleaseProtocolPayload()));
                }
                public Type type() { return TASK; }
            });
        });
        // Without this removal, a connection that closed in the middle of the task would stay in
        // the set.
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> pending.remove(handler));
    }

    public static Component reason() {
        return Component.translatable("disconnect.veiled.release_protocol");
    }
}
