package net.dornerex.veiled.world;

import java.util.concurrent.CompletableFuture;

/** Independent asynchronous gates for the first playable, phase, and complete chunk set. */
public record MatchChunkReadiness(
    CompletableFuture<Void> initialReady,
    CompletableFuture<Void> phaseReady,
    CompletableFuture<Void> allReady) {}
