/*
 * Keeps the committed lobby roster document and at most one pending candidate, and runs each
 * storage write on a worker so the server tick never waits on I/O. `submit` builds a candidate
 * from the committed preferences and starts its write. `tick` collects the finished result: it
 * adopts and commits a candidate the store confirms, rejects one whose prior document is proven
 * still committed, and otherwise keeps it pending and retries reconciliation every `RETRY_TICKS`.
 * Every public method except `revision`, `blocksStart` and `uncertain` checks for the server
 * thread. Shutdown calls `beginClose` first and, once the worker has finished, `finishClose`.
 */
package net.dornerex.veiled.server.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.MinecraftServer;

/** Serializes preference publication away from the server tick. */
public final class LobbyRosterPersistence {
    /**
     * Delay in server ticks before another reconciliation attempt after an uncertain or refused
     * write.
     */
    private static final int RETRY_TICKS = 100;
    private final MinecraftServer server;
    private final LobbyRosterDocumentStore store;
    private final Consumer<LobbyRosterDocument> adopt;
    private final WorldIoExecutor worker = new WorldIoExecutor("Veiled-Roster-Storage", 1);
    private LobbyRosterDocument committed;
    /**
     * Non-null from an admitted `submit` until `tick` or `finishClose` resolves it; while set,
     * `blocksStart` is true and further submits fail.
     */
    private Pending pending;
    private boolean closing;
    private WorldIoExecutor.Submission<Void> closeJob;

    public LobbyRosterPersistence(MinecraftServer server, LobbyRosterDocumentStore.Opened opened,
            Consumer<LobbyRosterDocument> adopt) {
        this.server = server;
        this.store = opened.store();
        this.committed = opened.committed();
        this.adopt = adopt;
    }

    public long revision() { return committed.preferenceRevision(); }
    public boolean blocksStart() { return pending != null; }

    /** Admits a contiguous candidate and returns one completion for the current mutation. */
    public CompletableFuture<Void> submit(UUID player, String name, JoinState state, UUID operation, String digest, long expectedRevision) {
        requireServerThread();
        // One mutation at a time: a second submit while a write is unresolved, or any submit after
        // `beginClose`, is refused rather than queued.
        if (closing || pending != null) throw VeiledOperationException.translated("error.veiled.setup.saving");
        // Optimistic check: the caller passes the revision it last saw. For example, with
        // committed revision 5, a request expecting 4 is rejected as a conflict.
        if (expectedRevision != committed.preferenceRevision()) throw VeiledOperationException.translated("error.veiled.setup.conflict");
        ArrayList<WaitingRoster.Entry> entries = new ArrayList<>(committed.preferences());
        var previous = entries.stream().filter(entry -> entry.playerId().equals(player)).findFirst().orElse(null);
        JoinState current = previous == null ? JoinState.UNDECIDED : previous.state();
        // An unchanged state returns an already completed future without a write or a revision
        // bump.
        if (state == current) return CompletableFuture.completedFuture(null);
        // `UNDECIDED` is stored as absence. A changed choice is removed and re-added, which moves
        // that player to the end of the list.
        entries.remove(previous);
        if (state != JoinState.UNDECIDED) entries.add(new WaitingRoster.Entry(player, name, state));
        // The new document gets a fresh random commit id and revision expected+1. `incrementExact`
        // throws rather than wrapping at `Long.MAX_VALUE`.
        var candidate = new LobbyRosterDocument(UUID.randomUUID(), Math.incrementExact(expectedRevision), operation, digest, entries);
        var prior = committed;
        // Captures the document that was committed at submit time, so the worker never reads the
        // mutable field.
        var submission = worker.submit(() -> store.write(prior, candidate));
        if (!submission.admitted()) throw VeiledOperationException.translated("error.veiled.setup.saving");
        // The stored future waits for the worker to finish and then for the submission's own
        // completion. The caller's future is a separate one that only `tick` or `finishClose`
        // completes.
        pending = new Pending(candidate, submission.workerFinished().thenCompose(ignored -> submission.completion()));
        return pending.completion;
    }

    public boolean uncertain() { return pending != null && pending.uncertainty != null; }

    /** Adopts durable results and maintains a finite reconciliation cadence. */
    public void tick(long tick) {
        requireServerThread();
        Pending current = pending;
        if (current == null) return;
        // Reconciliation starts only when no I/O is in flight, shutdown has not begun, and the
        // retry tick has passed; a refused submission pushes the attempt 100 ticks later.
        if (current.io == null && !closing && tick >= current.retryAt) {
            var prior = committed;
            var retry = worker.submit(() -> store.reconcile(prior, current.candidate));
            if (retry.admitted()) current.io = retry.workerFinished().thenCompose(ignored -> retry.completion());
            else current.retryAt = tick + RETRY_TICKS;
        }
        if (current.io == null || !current.io.isDone()) return;
        var io = current.io;
        // Cleared before joining, so any path below that keeps the candidate pending leaves room
        // for a retry.
        current.io = null;
        LobbyRosterDocumentStore.WriteResult result;
        boolean accepted;
        try {
            result = io.join();
            // Counts as success only when the store reports a commit carrying this candidate's own
            // commit id.
            accepted = result instanceof LobbyRosterDocumentStore.WriteResult.Committed committedWrite
                    && committedWrite.commitId().equals(current.candidate.commitId());
            // Adoption runs inside the try. If the callback throws, the candidate is neither
            // committed nor rejected and stays pending as uncertain.
            if (accepted) adopt.accept(current.candidate);
        } catch (RuntimeException failure) {
            retainUncertain(current, tick, failure);
            return;
        }
        if (accepted) {
            committed = current.candidate;
            pending = null;
            current.completion.complete(null);
        } else if (result instanceof LobbyRosterDocumentStore.WriteResult.NotCommitted rejected && current.uncertainty == null) {
            reject(current, rejected.cause());
        } else if (result instanceof LobbyRosterDocumentStore.WriteResult.PriorRetained prior
                && prior.commitId().equals(committed.commitId()) && current.uncertainty != null) {
            reject(current, new IOException("The prior roster remained committed", current.uncertainty));
        } else {
            retainUncertain(current, tick, result instanceof LobbyRosterDocumentStore.WriteResult.Uncertain uncertain
                    ? uncertain.cause()
                    : new IllegalStateException("Roster write returned an unexpected commit identity"));
        }
    }

    /** The observed result proves the prior document remained committed. */
    private void reject(Pending current, Throwable failure) {
        pending = null;
        current.completion.completeExceptionally(failure);
    }

    /** Keeps the candidate pending and schedules another reconciliation attempt. */
    private void retainUncertain(Pending current, long tick, Throwable failure) {
        // Logs only on the first uncertainty, so repeated retries do not flood the log.
        if (current.uncertainty == null)
            Veiled.LOGGER.error("Roster preference write requires reconciliation; match start is blocked", failure);
        current.uncertainty = failure;
        current.retryAt = tick + RETRY_TICKS;
    }

    private void requireServerThread() {
        if (!server.isSameThread()) throw new IllegalStateException("Roster publication requires the server thread");
    }

    /**
     * Idempotent: the first call sets `closing`, which stops new submits and retries, queues the
     * store close and drains the worker. Later calls return the same future.
     */
    public CompletableFuture<Void> beginClose() {
        requireServerThread();
        if (closeJob == null) {
            closing = true;
            closeJob = worker.submit(() -> { store.close(); return null; });
            worker.drain();
        }
        return closeJob.workerFinished();
    }

    /** A pending mutation completes only if this release actually observes success. */
    public void finishClose() {
        requireServerThread();
        // A final tick collects any result the worker finished before close.
        tick(server.getTickCount());
        UnresolvedPreferenceException unresolved = null;
        if (pending != null) {
            // Anything still pending here has no observed outcome, so its caller gets an
            // unresolved failure rather than a guessed success or rejection.
            unresolved = new UnresolvedPreferenceException(pending.uncertainty);
            pending.completion.completeExceptionally(unresolved);
        }
        try {
            closeJob.completion().join();
        } catch (RuntimeException failure) {
            // A close failure is thrown alone only when no preference is unresolved; otherwise it
            // is attached as suppressed to the unresolved failure.
            if (unresolved == null) throw new IllegalStateException("Could not release roster storage", failure);
            unresolved.addSuppressed(failure);
        }
        if (unresolved != null) throw new IllegalStateException("Roster preferences require recovery after shutdown", unresolved);
    }

    /** Shutdown must not fabricate either a prior result or a success. */
    public static final class UnresolvedPreferenceException extends IOException {
        public UnresolvedPreferenceException(Throwable cause) {
            super("Roster preference result remains unresolved at shutdown", cause);
        }
    }

    /**
     * Mutable state of the one in-flight candidate: the current I/O future, the next retry tick
     * and the first-seen uncertainty cause.
     */
    private static final class Pending {
        final LobbyRosterDocument candidate;
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        CompletableFuture<LobbyRosterDocumentStore.WriteResult> io;
        long retryAt;
        Throwable uncertainty;

        Pending(LobbyRosterDocument candidate, CompletableFuture<LobbyRosterDocumentStore.WriteResult> io) {
            this.candidate = candidate;
            this.io = io;
        }
    }
}
