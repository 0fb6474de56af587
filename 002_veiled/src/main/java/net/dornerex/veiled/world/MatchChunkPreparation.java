/*
 * Tracks one preparation handle plus any handles required later, along with a readiness record
 * whose phase and all gates also wait on those additions. It stays pending until
 * transferToRuntime() or cancel(); after either call, require() refuses new handles. cancel()
 * cancels every handle it owns, once.
 */
package net.dornerex.veiled.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Owns pending chunk preparation work until it is transferred or cancelled. */
public final class MatchChunkPreparation {
  private MatchChunkReadiness readiness;
  private final ChunkPreparationHandle handle;
  private final List<ChunkPreparationHandle> required = new ArrayList<>();
  private boolean transferred;
  private boolean cancelled;

  MatchChunkPreparation(MatchChunkReadiness readiness, ChunkPreparationHandle handle) {
    this.readiness = readiness;
    this.handle = handle;
  }

  public MatchChunkReadiness readiness() {
    return readiness;
  }

  public int completedChunks() {
    return handle.completedChunks();
  }

  public int requiredChunks() {
    return handle.requiredChunks();
  }

  /**
   * A refused handle is cancelled before the exception is thrown, so it is not left running. An
   * accepted handle replaces readiness, so callers must read readiness() again to see the added
   * wait. initialReady is kept as it was, and allOf fails if either side fails.
   */
  public void require(ChunkPreparationHandle additional) {
    if (cancelled || transferred) {
      additional.cancel();
      throw new IllegalStateException("Chunk preparation is no longer pending");
    }
    required.add(additional);
    var ready = additional.future().thenApply(ignored -> (Void) null);
    readiness =
        new MatchChunkReadiness(
            readiness.initialReady(),
            CompletableFuture.allOf(readiness.phaseReady(), ready),
            CompletableFuture.allOf(readiness.allReady(), ready));
  }

  public void transferToRuntime() {
    if (cancelled || transferred) {
      throw new IllegalStateException("Chunk preparation is no longer pending");
    }
    transferred = true;
  }

  /**
   * The flag makes repeat calls no-ops, so release() after cancel() cancels nothing twice.
   */
  public void cancel() {
    if (cancelled) {
      return;
    }
    cancelled = true;
    handle.cancel();
    required.forEach(ChunkPreparationHandle::cancel);
  }

  public void release() {
    cancel();
  }
}
