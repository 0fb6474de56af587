/*
 * Holds the chunk keys a preparation ticketed in a level. release() hands each key to the release
 * callback, at most once once it has succeeded.
 */
package net.dornerex.veiled.world;

import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.server.level.ServerLevel;

/** Owns the chunk tickets held for a preparation and releases them once on the server thread. */
public final class PreparedChunkLease {
  private final ServerLevel level;
  private final Set<Long> chunks;
  private final int radius;
  private final LongConsumer releaseTicket;
  private boolean released;

  PreparedChunkLease(
      ServerLevel level, Set<Long> chunks, int radius, LongConsumer releaseTicket) {
    this.level = level;
    this.chunks = chunks;
    this.radius = radius;
    this.releaseTicket = releaseTicket;
  }

  public int chunkCount() {
    return chunks.size();
  }

  public int radius() {
    return radius;
  }

  public boolean released() {
    return released;
  }

  /**
   * A second call returns before the thread check. A first call off the server thread throws
   * without releasing anything. released is set only after the loop, so a throwing callback leaves
   * the lease unreleased, and a retry starts again from the first key.
   */
  public void release() {
    if (released) {
      return;
    }
    if (!level.getServer().isSameThread()) {
      throw new IllegalStateException("Chunk preparation lease must be released on the server thread");
    }
    for (long packed : chunks) {
      releaseTicket.accept(packed);
    }
    released = true;
  }
}
