/*
 * Coordinates durable writes and checks of a hosted room's state snapshot, allowing only one
 * outstanding write or verification at a time. persist and verifySnapshot run on the server
 * thread, hand storage work to a worker, and record a pending entry. tickPersistence must then be
 * called repeatedly on the server thread to settle finished work and to resubmit failed
 * reconciliations or verifications after a one-second delay. A settled write either adopts the
 * candidate snapshot and its source lease, rejects it and closes the candidate lease, or stays
 * pending as uncertain. drain followed by finishShutdown ends the lifecycle, failing whatever is
 * still pending and closing every held lease.
 */
package net.dornerex.veiled.server.hosting.map;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.server.hosting.HostedRoomStateStore;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

/**
 * Tracks at most one pending room write or snapshot verification at a time. Persistence methods
 * check that they run on the server thread; storage work is submitted to the I/O executor.
 */
final class RoomCommitCoordinator {
    /**
     * Submission seam; when the longer constructor receives null, submissions go to the built-in
     * executor instead.
     */
    interface Storage {
        <T> WorldIoExecutor.Submission<T> submit(Callable<T> operation);
    }

    /**
     * One second in nanoseconds: the wait before resubmitting a verification or reconciliation
     * whose submission was refused or whose run failed.
     */
    private static final long RETRY_DELAY_NANOS = 1_000_000_000L;

    /**
     * Default target for submissions, and always the executor that drain waits on, even when a
     * custom Storage is injected.
     */
    final WorldIoExecutor storage = new WorldIoExecutor("Veiled-Room-Storage", 16);
    /**
     * Lease for the currently adopted selection; replaced when a replacement write is adopted and
     * closed by finishShutdown.
     */
    InstalledPackageRegistry.Lease source;
    /**
     * Last adopted snapshot, used as the prior state of each write; persist with a null snapshot
     * is rejected because Optional.of throws.
     */
    HostedRoomStateStore.Snapshot snapshot;
    private PendingPersist pendingPersist;
    private PendingVerification verification;

    private final HostedRoomStateStore store;
    private final Storage submissions;
    private final Consumer<HostedRoomStateStore.Snapshot> adopt;
    private final Runnable advertise;
    /**
     * Run whenever a write becomes uncertain; any exception it throws is logged and ignored.
     */
    private final Runnable uncertainNotice;
    private final BooleanSupplier closing;
    private final BooleanSupplier onServerThread;
    /**
     * Nanosecond clock; deadlines are compared by subtraction, so wraparound of the counter does
     * not break retry timing.
     */
    private final LongSupplier clock;

    RoomCommitCoordinator(
            HostedRoomStateStore store,
            Consumer<HostedRoomStateStore.Snapshot> adopt,
            Runnable advertise,
            Runnable uncertainNotice,
            BooleanSupplier closing,
            BooleanSupplier onServerThread
    ) {
        this(store, adopt, advertise, uncertainNotice, closing, onServerThread, System::nanoTime, null);
    }

    RoomCommitCoordinator(
            HostedRoomStateStore store,
            Consumer<HostedRoomStateStore.Snapshot> adopt,
            Runnable advertise,
            Runnable uncertainNotice,
            BooleanSupplier closing,
            BooleanSupplier onServerThread,
            LongSupplier clock,
            Storage submissions
    ) {
        this.store = store;
        this.adopt = adopt;
        this.advertise = advertise;
        this.uncertainNotice = uncertainNotice;
        this.closing = closing;
        this.onServerThread = onServerThread;
        this.clock = clock;
        // A null Storage falls back to the built-in executor.
        this.submissions = submissions == null ? this.storage::submit : submissions;
    }

    /**
     * Also true while an uncertain item waits for its retry, so new writes and verifications stay
     * refused until it resolves.
     */
    boolean blocked() {
        return pendingPersist != null || verification != null;
    }

    /**
     * A failed verification keeps its failure until a later retry succeeds and clears the entry; a
     * write keeps its failure until it settles.
     */
    boolean uncertain() {
        return (pendingPersist != null && pendingPersist.failure != null)
                || (verification != null && verification.failure != null);
    }

    /**
     * Unlike persist, refuses by throwing when closing or blocked; a refused submission instead
     * returns a failed future and records nothing. Callers get a copy, so completing or cancelling
     * it cannot alter the internal future.
     */
    CompletableFuture<Void> verifySnapshot() {
        requireServerThread();
        if (closing.getAsBoolean() || blocked()) {
            throw saving();
        }
        var expected = snapshot;
        var submitted = submitVerification(expected);
        if (!submitted.admitted()) {
            return CompletableFuture.failedFuture(saving());
        }
        verification = new PendingVerification(expected, afterWorker(submitted));
        return verification.completion.copy();
    }

    /**
     * The coordinator takes ownership of a non-null candidate lease: it is closed on every
     * rejection, or becomes the source on adoption, after which the prior source is closed. A null
     * candidate means a configuration-only write that must keep the current selection and release
     * ID.
     */
    CompletableFuture<Void> persist(HostedRoomStateStore.Snapshot next, InstalledPackageRegistry.Lease candidate) {
        requireServerThread();
        // Not closed here, because closing it would close the live source lease.
        if (candidate != null && candidate == source) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Replacement needs a distinct source lease"));
        }
        if (closing.getAsBoolean() || blocked()) {
            return reject(candidate, saving());
        }
        HostedRoomStateStore.WriteAttempt attempt;
        try {
            // Built inside the try so that an NPE from a null snapshot is handled by reject like
            // any other invalid input.
            attempt = new HostedRoomStateStore.WriteAttempt(Optional.of(snapshot), next);
            if (candidate == null) {
                if (!Objects.equals(next.selection(), snapshot.selection())
                        || !Objects.equals(next.releaseId(), snapshot.releaseId())) {
                    throw new IllegalArgumentException("Configuration-only writes must retain the selected source");
                }
            } else {
                // Its result is unused; a RuntimeException it throws is routed to reject like a
                // mismatch below.
                candidate.root();
                if (!candidate.selection().equals(next.selection())
                        || !candidate.release().releaseId().equals(next.releaseId())) {
                    throw new IllegalArgumentException("Replacement source differs from the accepted selection");
                }
            }
        } catch (RuntimeException invalid) {
            return reject(candidate, invalid);
        }

        // Captured so settlement can detect a source swap and knows which lease to close after
        // adoption.
        var priorSource = source;
        // An Unresolved write result triggers one immediate reconciliation in the same task; other
        // results are returned unchanged.
        var submitted = submissions.submit(() -> {
            var result = store.write(attempt);
            return result instanceof HostedRoomStateStore.WriteResult.Unresolved
                    ? store.reconcile(attempt)
                    : result;
        });
        if (!submitted.admitted()) {
            return reject(candidate, saving());
        }
        pendingPersist = new PendingPersist(attempt, priorSource, candidate, afterWorker(submitted));
        return pendingPersist.completion.copy();
    }

    /**
     * Must run on the server thread. Settling comes first, so an item that just failed is not
     * retried in the same tick: its deadline was set one second ahead. While closing, finished
     * work is still settled but nothing is resubmitted.
     */
    void tickPersistence() {
        settleFinishedWork();
        if (closing.getAsBoolean()) {
            return;
        }
        var read = verification;
        if (read != null && read.io == null && clock.getAsLong() - read.retryAt >= 0L) {
            var submitted = submitVerification(read.expected);
            if (submitted.admitted()) {
                read.io = afterWorker(submitted);
            } else {
                read.retryAt = clock.getAsLong() + RETRY_DELAY_NANOS;
            }
        }
        var pending = pendingPersist;
        // A write the store reported as CandidateCommitted is never reconciled again, so if
        // adoption failed it keeps the coordinator blocked until finishShutdown.
        if (pending != null && !pending.candidateCommitted && pending.io == null
                && clock.getAsLong() - pending.retryAt >= 0L) {
            submitReconciliation(pending);
        }
    }

    private void settleFinishedWork() {
        requireServerThread();
        settleFinishedVerification();
        settleFinishedWrite();
    }

    /**
     * join cannot block here because the future is done; both CompletionException and
     * CancellationException are RuntimeExceptions.
     */
    private void settleFinishedVerification() {
        var read = verification;
        if (read == null || read.io == null || !read.io.isDone()) {
            return;
        }
        try {
            read.io.join();
        } catch (RuntimeException failure) {
            read.io = null;
            read.failure = failure;
            read.retryAt = clock.getAsLong() + RETRY_DELAY_NANOS;
            if (!read.completion.isDone()) {
                read.completion.completeExceptionally(failure);
            }
            return;
        }
        verification = null;
        if (!read.completion.isDone()) {
            read.completion.complete(null);
        }
    }

    private void settleFinishedWrite() {
        var pending = pendingPersist;
        if (pending == null || pending.io == null || !pending.io.isDone()) {
            return;
        }
        // Cleared before joining, so every outcome below leaves no outstanding work and
        // retainUnresolved can schedule a reconciliation.
        var io = pending.io;
        pending.io = null;
        HostedRoomStateStore.WriteResult result;
        try {
            result = io.join();
        } catch (RuntimeException failure) {
            retainUnresolved(pending, failure);
            return;
        }
        if (result == null || !pending.attempt.identity().equals(result.identity())) {
            retainUnresolved(pending, new IllegalStateException("Room write result has the wrong attempt identity"));
            return;
        }
        // Recorded before the state check, so even a write refused below as stale is never
        // reconciled again.
        if (result instanceof HostedRoomStateStore.WriteResult.CandidateCommitted) {
            pending.candidateCommitted = true;
        }
        // orElseThrow cannot fail because persist always builds the prior with Optional.of.
        if (!snapshot.equals(pending.attempt.prior().orElseThrow())
                || source != pending.priorSource) {
            retainUnresolved(pending, new IllegalStateException("Room state changed during a pending write"));
            return;
        }
        // PriorRetained and NotCommitted end the write as failed; Unresolved keeps it pending for
        // another reconciliation.
        switch (result) {
            case HostedRoomStateStore.WriteResult.CandidateCommitted ignored -> adoptCandidate(pending);
            case HostedRoomStateStore.WriteResult.PriorRetained ignored -> rejectWrite(pending,
                    new IOException("The prior room snapshot was retained"));
            case HostedRoomStateStore.WriteResult.NotCommitted rejected -> rejectWrite(pending, rejected.cause());
            case HostedRoomStateStore.WriteResult.Unresolved unresolved -> retainUnresolved(pending, unresolved.cause());
        }
    }

    /**
     * If adopt throws, snapshot and source stay unchanged and the entry remains as an uncertain
     * committed write.
     */
    private void adoptCandidate(PendingPersist pending) {
        try {
            adopt.accept(pending.attempt.candidate());
        } catch (RuntimeException failure) {
            pending.failure = failure;
            notifyUncertain();
            Veiled.LOGGER.error("Durable room commit {} could not be adopted", pending.attempt.candidate().commitId(), failure);
            return;
        }
        snapshot = pending.attempt.candidate();
        if (pending.candidate != null) {
            source = pending.candidate;
        }
        // Cleared before completing, so dependents that run synchronously on completion are not
        // refused as blocked.
        pendingPersist = null;
        pending.completion.complete(null);
        try {
            advertise.run();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Committed selection advertisement will retry", failure);
        }
        // A configuration-only write keeps the same source, so nothing is closed for it.
        if (pending.candidate != null) {
            closeLease(pending.priorSource);
        }
    }

    private void rejectWrite(PendingPersist pending, IOException failure) {
        pendingPersist = null;
        pending.completion.completeExceptionally(failure);
        closeLease(pending.candidate);
    }

    /**
     * Keeps the entry and its candidate lease, and makes uncertain() true until the write settles.
     */
    private void retainUnresolved(PendingPersist pending, Throwable failure) {
        pending.failure = failure;
        pending.retryAt = clock.getAsLong() + RETRY_DELAY_NANOS;
        notifyUncertain();
        Veiled.LOGGER.warn("Room commit {} awaits reconciliation", pending.attempt.candidate().commitId(), failure);
    }

    private void notifyUncertain() {
        try {
            uncertainNotice.run();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.warn("Could not publish room persistence diagnostic", failure);
        }
    }

    private WorldIoExecutor.Submission<Void> submitVerification(HostedRoomStateStore.Snapshot expected) {
        return submissions.submit(() -> {
            store.verify(expected);
            return null;
        });
    }

    private void submitReconciliation(PendingPersist pending) {
        var submitted = submissions.submit(() -> store.reconcile(pending.attempt));
        if (submitted.admitted()) {
            pending.io = afterWorker(submitted);
        } else {
            pending.retryAt = clock.getAsLong() + RETRY_DELAY_NANOS;
        }
    }

    /**
     * Does not check the thread; finishShutdown relies on it to ensure no worker task is still
     * running.
     */
    boolean workerFinished() {
        return (pendingPersist == null || pendingPersist.io == null || pendingPersist.io.isDone())
                && (verification == null || verification.io == null || verification.io.isDone());
    }

    /**
     * Settles once, then submits one final reconciliation for an unresolved, uncommitted write,
     * ignoring both the retry deadline and closing.
     */
    CompletableFuture<Void> drain() {
        settleFinishedWork();
        var pending = pendingPersist;
        if (pending != null && pending.io == null && !pending.candidateCommitted) {
            submitReconciliation(pending);
        }
        return storage.drain();
    }

    /**
     * Fails any remaining write or verification with an UnresolvedShutdownException that carries
     * its last recorded failure, then closes every held lease.
     */
    void finishShutdown() {
        if (!workerFinished()) {
            throw new IllegalStateException("Room storage is still running");
        }
        settleFinishedWork();
        var pending = pendingPersist;
        var read = verification;
        pendingPersist = null;
        verification = null;
        if (pending != null) {
            var failure = new HostedMapService.UnresolvedShutdownException(pending.candidateCommitted
                    ? "Durable room snapshot could not be adopted before shutdown"
                    : "Room write remained unresolved at shutdown", pending.failure);
            Veiled.LOGGER.warn(failure.getMessage(), failure);
            pending.completion.completeExceptionally(failure);
            closeLease(pending.candidate);
            // When the prior lease is still the source it is closed once, below, instead of twice.
            if (pending.priorSource != source) {
                closeLease(pending.priorSource);
            }
        }
        if (read != null && !read.completion.isDone()) {
            read.completion.completeExceptionally(new HostedMapService.UnresolvedShutdownException(
                    "Room verification remained unresolved at shutdown", read.failure));
        }
        closeLease(source);
        source = null;
    }

    private void requireServerThread() {
        if (!onServerThread.getAsBoolean()) {
            throw new IllegalStateException("Room persistence requires the server thread");
        }
    }

    /**
     * The returned future settles only after workerFinished completes and then takes the task's
     * own outcome; a failed workerFinished fails it directly.
     */
    private static <T> CompletableFuture<T> afterWorker(WorldIoExecutor.Submission<T> submitted) {
        return submitted.workerFinished().thenCompose(ignored -> submitted.completion());
    }

    private static VeiledOperationException saving() {
        return VeiledOperationException.translated("error.veiled.setup.saving");
    }

    private static CompletableFuture<Void> reject(InstalledPackageRegistry.Lease candidate, RuntimeException failure) {
        var completion = CompletableFuture.<Void>failedFuture(failure);
        closeLease(candidate);
        return completion;
    }

    /**
     * Tolerates null and logs close failures, so cleanup paths never throw.
     */
    private static void closeLease(InstalledPackageRegistry.Lease lease) {
        if (lease == null) {
            return;
        }
        try {
            lease.close();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Could not release room selection lease", failure);
        }
    }

    /**
     * State of the single outstanding write; io is null whenever no worker task is outstanding for
     * it.
     */
    private static final class PendingPersist {
        final HostedRoomStateStore.WriteAttempt attempt;
        final InstalledPackageRegistry.Lease priorSource;
        final InstalledPackageRegistry.Lease candidate;
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        CompletableFuture<HostedRoomStateStore.WriteResult> io;
        long retryAt;
        Throwable failure;
        /**
         * Once set, no reconciliation is submitted for this write again.
         */
        boolean candidateCommitted;

        PendingPersist(HostedRoomStateStore.WriteAttempt attempt, InstalledPackageRegistry.Lease priorSource,
                InstalledPackageRegistry.Lease candidate,
                CompletableFuture<HostedRoomStateStore.WriteResult> io) {
            this.attempt = attempt;
            this.priorSource = priorSource;
            this.candidate = candidate;
            this.io = io;
        }
    }

    /**
     * State of the single outstanding verification; expected stays fixed across retries.
     */
    private static final class PendingVerification {
        final HostedRoomStateStore.Snapshot expected;
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        CompletableFuture<Void> io;
        long retryAt;
        Throwable failure;

        PendingVerification(HostedRoomStateStore.Snapshot expected, CompletableFuture<Void> io) {
            this.expected = expected;
            this.io = io;
        }
    }
}
