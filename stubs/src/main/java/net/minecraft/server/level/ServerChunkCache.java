// Stand-in for Minecraft's ServerChunkCache (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The chunks of a server level and the tickets that keep them loaded. Nothing is generated: a
 * loaded chunk is the level's chunk, empty until blocks are set.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, Integer> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    /** The chunk if it is loaded, without loading it. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunkIfPresent(x, z);
    }

    /** Keeps the chunks within the radius loaded and loads them now. */
    public CompletableFuture<ChunkResult<LevelChunk>> addTicketAndLoadWithRadius(TicketType type, ChunkPos center, int radius) {
        LevelChunk chunk = null;
        synchronized (tickets) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    tickets.merge(ChunkPos.pack(center.x() + dx, center.z() + dz), 1, Integer::sum);
                    LevelChunk loaded = level.getChunk(center.x() + dx, center.z() + dz);
                    if (dx == 0 && dz == 0) chunk = loaded;
                }
            }
        }
        return CompletableFuture.completedFuture(ChunkResult.of(chunk));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos center, int radius) {
        synchronized (tickets) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    tickets.computeIfPresent(ChunkPos.pack(center.x() + dx, center.z() + dz), (k, n) -> n > 1 ? n - 1 : null);
                }
            }
        }
    }

    public boolean hasActiveTickets() {
        synchronized (tickets) {
            return !tickets.isEmpty();
        }
    }

    public int getLoadedChunksCount() {
        return level.getLoadedChunksCount();
    }

    /** Updates which chunks and players a moved player sees; the stand-in sends no chunks. */
    public void move(ServerPlayer player) {
    }
}
