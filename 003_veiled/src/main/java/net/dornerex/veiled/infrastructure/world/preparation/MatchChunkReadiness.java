/*
 * Three futures for the moments when a match's initial, phase and full chunk sets are ready.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.concurrent.CompletableFuture;

public record MatchChunkReadiness(
        CompletableFuture<Void> initialReady,
        CompletableFuture<Void> phaseReady,
        CompletableFuture<Void> allReady) {
}
