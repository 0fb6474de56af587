/*
 * A handle shared between the lobby job and its callers. The job advances the stage and completes
 * or fails the result, while callers read copies of the futures, check stage timeouts and may
 * cancel. The stage start time comes from an injectable clock and is reset on each advance. Only
 * the first completion of the result counts, so later completions do not change the outcome.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import net.dornerex.veiled.server.lobby.LobbyPreparationStage;

public final class OwnedSpatialPreparation {
    private final CompletableFuture<PreparedSpatialRuntime> result = new CompletableFuture<>();
    /**
     * Completes normally however the result ends, so waiters do not have to handle the failure.
     */
    private final CompletableFuture<Void> settled = result.handle((ignored, failure) -> null);
    private final CompletableFuture<Void> workersFinished;
    private final CompletableFuture<Void> artifactCleanup;
    private final Runnable cancel;
    private final LongSupplier clock;

    private LobbyPreparationStage stage = LobbyPreparationStage.VERIFYING_ARTIFACTS;
    private long stageStartedNanos;

    OwnedSpatialPreparation(
            CompletableFuture<Void> workersFinished,
            CompletableFuture<Void> artifactCleanup,
            Runnable cancel) {
        this(workersFinished, artifactCleanup, cancel, System::nanoTime);
    }

    OwnedSpatialPreparation(
            CompletableFuture<Void> workersFinished,
            CompletableFuture<Void> artifactCleanup,
            Runnable cancel,
            LongSupplier clock) {
        this.workersFinished = Objects.requireNonNull(workersFinished);
        this.artifactCleanup = Objects.requireNonNull(artifactCleanup);
        this.cancel = Objects.requireNonNull(cancel);
        this.clock = Objects.requireNonNull(clock);
        stageStartedNanos = clock.getAsLong();
    }

    public CompletableFuture<PreparedSpatialRuntime> result() {
        // Copies are handed out so that a caller completing or cancelling its future cannot change
        // the internal one.
        return result.copy();
    }

    public CompletableFuture<Void> workersFinished() {
        return workersFinished.copy();
    }

    public CompletableFuture<Void> settled() {
        return settled.copy();
    }

    public CompletableFuture<Void> artifactCleanup() {
        return artifactCleanup.copy();
    }

    public LobbyPreparationStage stage() {
        return stage;
    }

    /**
     * Measures time spent in the current stage only: started at 1,000,000,000 ns, now
     * 1,600,000,000 ns and a 500 ms limit (500,000,000 ns) give true, because the check is
     * strictly greater.
     */
    public boolean timedOut(long timeoutMillis) {
        return clock.getAsLong() - stageStartedNanos > TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    public void cancel() {
        // The result is finished first, so the job's next tick sees a terminal state; the callback
        // still runs even if the result was already done.
        result.completeExceptionally(new CancellationException("Lobby preparation cancelled"));
        cancel.run();
    }

    boolean terminal() {
        return result.isDone();
    }

    void advance(LobbyPreparationStage next) {
        stage = Objects.requireNonNull(next);
        // Each advance restarts the stage timer, so every stage gets its full timeout.
        stageStartedNanos = clock.getAsLong();
    }

    void complete(PreparedSpatialRuntime prepared) {
        result.complete(prepared);
    }

    void fail(Throwable failure) {
        result.completeExceptionally(failure);
    }
}
