package net.dornerex.veiled.telemetry;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// One process-wide telemetry close under a single deadline. Either an owner quiesces the
/// producers (and drains the evidence) or, if none began, exactly one caller claims the fallback
/// drain. finish then closes the runtime once the owner is done, and may run for every caller.
public final class CloseAttempt {
    private final ShutdownDeadline deadline;
    private final CompletableFuture<OwnerQuiescenceOutcome> quiescence = new CompletableFuture<>();
    private boolean ownerBegan;
    private boolean fallbackClaimed;

    public CloseAttempt(ShutdownDeadline deadline) {
        this.deadline = Objects.requireNonNull(deadline);
    }

    public ShutdownDeadline deadline() {
        return deadline;
    }

    /// True for one caller only, and only while no owner has begun.
    public synchronized boolean claimFallback() {
        if (ownerBegan || fallbackClaimed) return false;
        fallbackClaimed = true;
        return true;
    }

    /// True for the first caller only, and only while the fallback is unclaimed.
    public synchronized boolean tryBeginOwnerQuiescence() {
        if (ownerBegan || fallbackClaimed) return false;
        ownerBegan = true;
        return true;
    }

    public void completeOwnerQuiescence(OwnerQuiescenceOutcome outcome) {
        quiescence.complete(Objects.requireNonNull(outcome));
    }

    /// Waits until the deadline at most; true only if the work completed normally.
    public boolean await(CompletableFuture<?> work) {
        try {
            work.get(deadline.remainingNanos(), TimeUnit.NANOSECONDS);
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | CancellationException | TimeoutException failed) {
            return false;
        }
    }

    /// Closes the runtime (nullable) after the owner's quiescence, all within the deadline. An
    /// owner that did not complete in time, or reported INCOMPLETE, is recorded on the runtime, as
    /// is a drain still running at the deadline.
    public void finish(TelemetryRuntime runtime) {
        boolean owned;
        synchronized (this) {
            owned = ownerBegan;
        }
        boolean quiesced = !owned || (await(quiescence) && quiescence.join() == OwnerQuiescenceOutcome.COMPLETED);
        if (runtime == null) return;
        if (!quiesced) runtime.ownerQuiescenceIncomplete();
        if (!await(runtime.closeFromOwner(deadline))) runtime.noteDrainIncomplete();
    }
}
