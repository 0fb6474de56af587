package net.dornerex.veiled.game.history.output;

import java.util.concurrent.CompletableFuture;

public interface MatchHistoryOutput extends AutoCloseable {
    /**
     * NONE keeps every default: already ready, drains at once, ignores batches, closes without
     * effect.
     */
    MatchHistoryOutput NONE = new MatchHistoryOutput() {
    };

    default CompletableFuture<Void> ready() {
        return CompletableFuture.completedFuture(null);
    }

    default HistoryDrain finishAsync() {
        // One completed future serves as both halves of the drain.
        var done = CompletableFuture.<Void>completedFuture(null);
        return new HistoryDrain(done, done);
    }

    default void committed(CommittedHistoryBatch batch) {
    }

    @Override
    default void close() {
    }
}
