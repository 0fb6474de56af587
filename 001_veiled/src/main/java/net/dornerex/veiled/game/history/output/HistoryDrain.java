package net.dornerex.veiled.game.history.output;

import java.util.concurrent.CompletableFuture;

/**
 * Keeps the output's completion and the worker's finish as separate futures.
 */
public record HistoryDrain(
        CompletableFuture<Void> outputCompletion,
        CompletableFuture<Void> workerFinished
) {
}
