/*
 * Turns per-chunk completions into three staged readiness futures. The plan's positions are split
 * into disjoint initial, phase and background sets, and each chunk counts in the earliest tier
 * that lists it. completed removes a key, and advance completes the futures in tier order. So
 * phase readiness never comes before initial readiness, and all-ready never comes before either.
 * Each first completion adds one to a shared performance counter.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;

final class ChunkReadinessTracker {
    private final Set<Long> initial;
    private final Set<Long> phase;
    private final Set<Long> background;
    private final MatchChunkReadiness readiness = new MatchChunkReadiness(
            new CompletableFuture<>(),
            new CompletableFuture<>(),
            new CompletableFuture<>()
    );

    ChunkReadinessTracker(MatchChunkPlan plan) {
        this.initial = new HashSet<>(plan.initialPositions());
        this.phase = new HashSet<>(plan.phasePositions());
        // A position listed in both the initial and phase plans counts only as initial, and
        // background excludes both earlier tiers.
        this.phase.removeAll(initial);
        this.background = new HashSet<>(plan.background());
        this.background.removeAll(initial);
        this.background.removeAll(phase);
        // An empty plan completes all three futures here at construction.
        advance();
    }

    MatchChunkReadiness readiness() { return readiness; }

    void completed(long key) {
        initial.remove(key);
        phase.remove(key);
        background.remove(key);
        advance();
    }

    private void advance() {
        if (!initial.isEmpty()) {
            return;
        }
        // complete returns true only on the first call, so each counter is added once even though
        // advance runs after every chunk.
        if (readiness.initialReady().complete(null)) {
            PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_INITIAL_READY, 1L);
        }
        if (!phase.isEmpty()) {
            return;
        }
        if (readiness.phaseReady().complete(null)) {
            PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_PHASE_READY, 1L);
        }
        // This is reached only after the initial and phase sets are both empty.
        if (background.isEmpty() && readiness.allReady().complete(null)) {
            PerformanceRegistry.shared.add(PerformanceCounter.CHUNK_BACKGROUND_READY, 1L);
        }
    }

    /**
     * Futures that have already completed keep their result; only the pending ones fail.
     */
    void fail(Throwable failure) {
        readiness.initialReady().completeExceptionally(failure);
        readiness.phaseReady().completeExceptionally(failure);
        readiness.allReady().completeExceptionally(failure);
    }
}
