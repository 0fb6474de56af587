// Stand-in for Fabric API's server chunk events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/** Fired when a server chunk is loaded, unloaded or changes its full status. */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (level, chunk, generated) -> {
                for (var callback : callbacks) {
                    callback.onChunkLoad(level, chunk, generated);
                }
            });

    public static final Event<Unload> CHUNK_UNLOAD = EventFactory.createArrayBacked(Unload.class,
            callbacks -> (level, chunk) -> {
                for (var callback : callbacks) {
                    callback.onChunkUnload(level, chunk);
                }
            });

    public static final Event<FullChunkStatusChange> FULL_CHUNK_STATUS_CHANGE = EventFactory.createArrayBacked(FullChunkStatusChange.class,
            callbacks -> (level, chunk, oldStatus, newStatus) -> {
                for (var callback : callbacks) {
                    callback.onFullChunkStatusChange(level, chunk, oldStatus, newStatus);
                }
            });

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface FullChunkStatusChange {
        void onFullChunkStatusChange(ServerLevel level, LevelChunk chunk, FullChunkStatus oldStatus, FullChunkStatus newStatus);
    }
}
