/*
 * Turns per-chunk completions into three readiness gates. Each gate completes once every chunk of
 * its tier and of all earlier tiers is done. The constructor makes the tiers disjoint and checks
 * the gates at once, so an empty tier opens immediately. After that, completed(key) and
 * fail(cause) drive the shared MatchChunkReadiness.
 */
package net.dornerex.veiled.world;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;

final class ChunkReadinessTracker {
  private final Set<Long> initial;
  private final Set<Long> phase;
  private final Set<Long> background;
  private final MatchChunkReadiness readiness =
      new MatchChunkReadiness(
          new CompletableFuture<>(), new CompletableFuture<>(), new CompletableFuture<>());

  ChunkReadinessTracker(MatchChunkPlan plan) {
    initial = new HashSet<>(plan.initialPositions());
    phase = new HashSet<>(plan.phasePositions());
    // Each key counts only in its earliest tier: initial {1,2}, phase {2,3} and background {3,4}
    // leave phase {3} and background {4}.
    phase.removeAll(initial);
    background = new HashSet<>(plan.background());
    background.removeAll(initial);
    background.removeAll(phase);
    advance();
  }

  MatchChunkReadiness readiness() {
    return readiness;
  }

  /**
   * An unknown or repeated key changes no set, but the gates are still re-checked.
   */
  void completed(long key) {
    initial.remove(key);
    phase.remove(key);
    background.remove(key);
    advance();
  }

  /**
   * Gates open strictly in order. If phase chunk 3 finishes before initial chunks 1 and 2, nothing
   * opens until both are done; then initialReady and phaseReady complete together. complete()
   * returns true only the first time, so each counter is added once.
   */
  private void advance() {
    if (!initial.isEmpty()) {
      return;
    }
    if (readiness.initialReady().complete(null)) {
      PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_INITIAL_READY, 1L);
    }
    if (!phase.isEmpty()) {
      return;
    }
    if (readiness.phaseReady().complete(null)) {
      PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_PHASE_READY, 1L);
    }
    if (background.isEmpty() && readiness.allReady().complete(null)) {
      PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_BACKGROUND_READY, 1L);
    }
  }

  /**
   * A gate that has already completed keeps its normal result; only gates still open fail.
   */
  void fail(Throwable cause) {
    readiness.initialReady().completeExceptionally(cause);
    readiness.phaseReady().completeExceptionally(cause);
    readiness.allReady().completeExceptionally(cause);
  }
}
