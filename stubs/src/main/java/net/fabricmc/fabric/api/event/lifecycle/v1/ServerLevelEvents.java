// Stand-in for Fabric API's server level events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Fired when a server level is loaded or unloaded. */
public final class ServerLevelEvents {
    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (server, level) -> {
                for (var callback : callbacks) {
                    callback.onLevelLoad(server, level);
                }
            });

    public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class,
            callbacks -> (server, level) -> {
                for (var callback : callbacks) {
                    callback.onLevelUnload(server, level);
                }
            });

    private ServerLevelEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onLevelLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
