/*
 * Routes Fabric server chunk and level lifecycle events into AcousticRuntime as chunk transitions,
 * and releases a level's runtime state when that level unloads. Each call to register adds another
 * set of listeners.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.minecraft.server.level.FullChunkStatus;

public final class AcousticChunkEvents {

  private AcousticChunkEvents() {}

  public static void register() {
    ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> AcousticRuntime.chunkChanged(level, chunk, AcousticRuntime.ChunkTransition.LOAD));
    ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> AcousticRuntime.chunkChanged(level, chunk, AcousticRuntime.ChunkTransition.REMOVAL));
    // Only changes into or out of INACCESSIBLE are reported; entering it is treated like an
    // unload, leaving it as a promotion, and all other status changes are ignored.
    ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.register((level, chunk, previous, next) -> {
      if (next == FullChunkStatus.INACCESSIBLE) {
        AcousticRuntime.chunkChanged(level, chunk, AcousticRuntime.ChunkTransition.REMOVAL);
      } else if (previous == FullChunkStatus.INACCESSIBLE) {
        AcousticRuntime.chunkChanged(level, chunk, AcousticRuntime.ChunkTransition.PROMOTION);
      }
    });
    ServerLevelEvents.UNLOAD.register((server, level) -> AcousticRuntime.release(level));
  }
}
