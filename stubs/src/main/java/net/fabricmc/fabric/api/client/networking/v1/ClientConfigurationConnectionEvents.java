// Stand-in for Fabric API's client configuration connection events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/** Fired when the configuration phase completes or its connection closes. */
public final class ClientConfigurationConnectionEvents {
    public static final Event<Complete> COMPLETE = EventFactory.createArrayBacked(Complete.class,
            callbacks -> (handler, client) -> {
                for (var callback : callbacks) {
                    callback.onConfigurationComplete(handler, client);
                }
            });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, client) -> {
                for (var callback : callbacks) {
                    callback.onConfigurationDisconnect(handler, client);
                }
            });

    private ClientConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Complete {
        void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
