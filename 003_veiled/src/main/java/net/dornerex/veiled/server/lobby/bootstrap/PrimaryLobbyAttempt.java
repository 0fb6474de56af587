/*
 * Runs each installation phase of one lobby attempt on a single dedicated worker thread and
 * settles the attempt afterwards. await sets the phase label, submits the operation with
 * cancellation checks around it and waits up to phaseTimeout. settleFailure cancels the active
 * submission and, once its worker is done, runs installer recovery on the same worker with a fresh
 * token; finishWithoutInstallation only closes the installer. State ends as SETTLED or
 * RECOVERY_REQUIRED, and waitForSettlement bounds that wait by settlementTimeout.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.storage.IoCancellation;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;

/** Per-attempt worker, cancellation, and gated writer-completion state. */
final class PrimaryLobbyAttempt {
    enum State { PREPARING, CANCELLING, RECOVERING, SETTLED, RECOVERY_REQUIRED, INSTALLED }

    @FunctionalInterface
    interface Operation<T> {
        T run(IoCancellation cancellation) throws Exception;
    }

    /**
     * One thread and an unbounded queue run submissions one at a time, so cleanup queued by
     * afterWriter starts only after earlier work.
     */
    final WorldIoExecutor worker = new WorldIoExecutor(new ThreadPoolExecutor(1, 1,
            0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
            Thread.ofPlatform().name("veiled-primary-lobby").factory()));
    final SpatialArtifactPins pins = new SpatialArtifactPins();
    final AtomicReference<State> state = new AtomicReference<>(State.PREPARING);
    private final IoCancellation cancellation = new IoCancellation();
    private final Duration phaseTimeout;
    private final Duration settlementTimeout;
    volatile PrimaryLobbyInstaller installer;
    volatile String phase = "construction";
    volatile String checkpoint = "none";
    /**
     * Latest submission from await; null until the first phase runs, in which case afterWriter
     * proceeds at once.
     */
    private WorldIoExecutor.CancellableSubmission<?> active;

    PrimaryLobbyAttempt(Duration phaseTimeout, Duration settlementTimeout) {
        this.phaseTimeout = phaseTimeout;
        this.settlementTimeout = settlementTimeout;
    }

    <T> T await(String name, Operation<T> operation)
            throws ExecutionException, InterruptedException, TimeoutException {
        this.phase = name;
        WorldIoExecutor.CancellableSubmission<T> submission = worker.submitCancellable(() -> {
            cancellation.check();
            T result = operation.run(cancellation);
            cancellation.check();
            return result;
        }, cancellation::request);
        active = submission;
        // A TimeoutException leaves the submission running; settleFailure is what cancels it.
        return submission.completion().get(phaseTimeout.toNanos(), TimeUnit.NANOSECONDS);
    }

    CompletableFuture<Void> settleFailure() {
        state.set(State.CANCELLING);
        cancellation.request();
        if (active != null) {
            active.cancel();
        }
        return afterWriter(true);
    }

    CompletableFuture<Void> finishWithoutInstallation() { return afterWriter(false); }

    private CompletableFuture<Void> afterWriter(boolean recover) {
        // Chains on workerFinished rather than on completion, so cleanup waits for the worker's
        // run to end even when the result future is already cancelled.
        CompletableFuture<Void> finished = active == null
                ? CompletableFuture.completedFuture(null) : active.workerFinished();
        return finished.thenCompose(ignored -> {
            WorldIoExecutor.Submission<Void> cleanup = worker.submit(() -> {
                if (installer != null) {
                    try {
                        if (recover) {
                            state.set(State.RECOVERING);
                            // A fresh token, since the attempt's own token may already be cancelled.
                            installer.recover(new IoCancellation());
                        }
                    } finally {
                        installer.close();
                    }
                }
                return null;
            });
            // Waits for the cleanup run, then its result, so a recovery or close failure reaches
            // whenComplete.
            return cleanup.workerFinished().thenCompose(returned -> cleanup.completion());
        }).whenComplete((ignored, failure) -> {
            state.set(failure == null ? State.SETTLED : State.RECOVERY_REQUIRED);
            worker.drain();
        });
    }

    void waitForSettlement(CompletableFuture<Void> settlement, Throwable originalFailure) {
        // The interrupt flag is restored at the end if the original failure was an interruption or
        // this wait is interrupted.
        boolean interrupted = originalFailure instanceof InterruptedException;
        try {
            settlement.get(settlementTimeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (InterruptedException suppressed) {
            interrupted = true;
            requireRecovery();
        } catch (TimeoutException deadline) {
            requireRecovery();
        } catch (ExecutionException | CancellationException suppressed) {
            // A settlement failure is attached to the original failure as suppressed unless it is
            // that very throwable.
            Throwable cause = suppressed.getCause() == null ? suppressed : suppressed.getCause();
            if (cause != originalFailure) originalFailure.addSuppressed(cause);
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void requireRecovery() {
        // Timeout or interruption marks recovery required unless settlement already reached
        // SETTLED.
        state.updateAndGet(current -> current == State.SETTLED ? current
                : State.RECOVERY_REQUIRED);
    }

    String diagnostics() {
        return phase + ", journal checkpoint " + checkpoint + ", settlement " + state.get();
    }
}
