// Stand-in for Fabric API's server configuration connection events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Fired before and while a connection is configured, and when it closes during configuration. */
public final class ServerConfigurationConnectionEvents {
    /**
     * Holds three array-backed events, before configuration, configuration and disconnect during
     * configuration, whose invokers call each registered callback in turn with the configuration
     * handler and the server.
     */
    public static final Event<Configure> BEFORE_CONFIGURE = EventFactory.createArrayBacked(Configure.class,
            callbacks -> (handler, server) -> {
                for (var callback : callbacks) {
                    callback.onSendConfiguration(handler, server);
                }
            });

    public static final Event<Configure> CONFIGURE = EventFactory.createArrayBacked(Configure.class,
            callbacks -> (handler, server) -> {
                for (var callback : callbacks) {
                    callback.onSendConfiguration(handler, server);
                }
            });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, server) -> {
                for (var callback : callbacks) {
                    callback.onConfigureDisconnect(handler, server);
                }
            });

    private ServerConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
