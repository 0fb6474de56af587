/*
 * Runs the end-of-match storage steps off the game thread. The steps are saving the prepared audit
 * write, saving the narrative when one exists, and removing photographs once the repository
 * reports idle. start submits a Work holding a copy of the current State to a shared two-thread
 * pool. The worker returns an Attempt with the new State and any failure, and only poll copies
 * that back into this object, under its lock. Steps already flagged done are skipped on later
 * starts, so calling start again after a failure retries only what is left, and complete also
 * waits for the history drain's worker when one is given.
 */
package net.dornerex.veiled.game.session.state;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.game.history.output.DetachedHistoryWork;
import net.dornerex.veiled.game.history.output.HistoryDrain;
import net.dornerex.veiled.game.items.photography.PhotographRepository;
import net.dornerex.veiled.game.session.contract.MatchAuditOutput;

public final class DetachedMatchCleanup {
    private final MatchId matchId;
    private final HistoryDrain journal;
    private final MatchAuditOutput.PreparedWrite audit;
    private final DetachedHistoryWork narrative;
    private final PhotographRepository photography;
    /**
     * Progress flags; replaced only in poll from a finished Attempt and never written by the
     * worker thread.
     */
    private State state;
    /**
     * Attempt in flight, or null when none; poll clears it once the future is done.
     */
    private CompletableFuture<Attempt> pending;
    /**
     * Failure of the latest finished attempt; kept until the next start clears it, so repeated
     * poll calls keep reporting it.
     */
    private RuntimeException lastFailure;

    private record State(boolean auditSaved, boolean narrativeSaved, boolean photographsRemoved) {}

    private record Attempt(State state, RuntimeException failure) {}

    /**
     * Shared by every instance: two daemon threads and a queue of 16 tasks, and with AbortPolicy a
     * submit beyond that throws RejectedExecutionException instead of blocking.
     */
    private static final ThreadPoolExecutor WORKERS = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16),
            task -> {
                Thread thread = new Thread(task, "Veiled-Detached-Storage");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    DetachedMatchCleanup(final MatchId matchId,
                         final long seed,
                         final MatchAuditOutput auditOutput,
                         final MatchAuditLog audit,
                         final DetachedHistoryWork narrative,
                         final PhotographRepository photography,
                         final HistoryDrain journal) {
        this.matchId = matchId;
        this.journal = journal;
        this.audit = auditOutput.prepare(matchId, seed, audit);
        this.narrative = narrative;
        this.photography = photography;
        // A null narrative counts as already saved, so that step is never run or listed as
        // pending.
        this.state = new State(false, narrative == null, false);
    }

    public MatchId matchId() {
        return matchId;
    }

    public synchronized CompletableFuture<?> start() {
        // Harvest a finished attempt first, so a done future is not mistaken for one still
        // running.
        poll();
        if (pending != null) {
            // A second start while work runs returns the same attempt instead of submitting
            // another.
            return journal == null ? pending : CompletableFuture.allOf(pending, journal.workerFinished());
        }
        if (complete()) {
            return CompletableFuture.completedFuture(null);
        }
        // Work starts from the current flags, so only steps still undone are retried.
        var task = new Work(matchId, audit, narrative, photography, state);
        lastFailure = null;
        try {
            pending = CompletableFuture.supplyAsync(task::run, WORKERS);
        } catch (final RejectedExecutionException rejected) {
            pending = CompletableFuture.failedFuture(rejected);
        }
        return journal == null ? pending : CompletableFuture.allOf(pending, journal.workerFinished());
    }

    public synchronized boolean inFlight() {
        return pending != null;
    }

    public synchronized boolean ready() {
        return pending != null && pending.isDone();
    }

    /**
     * Records a finished background step and returns its terminal failure.
     */
    public synchronized RuntimeException poll() {
        if (pending != null && pending.isDone()) {
            try {
                // Work catches step failures itself, so join throws when the future itself failed,
                // such as after a rejected submit; the flags then stay as they were.
                var attempt = pending.join();
                state = attempt.state();
                lastFailure = attempt.failure();
            } catch (final RuntimeException failure) {
                lastFailure = failure;
            }
            pending = null;
            return lastFailure;
        }
        return lastFailure;
    }

    private record Work(MatchId matchId,
                        MatchAuditOutput.PreparedWrite audit,
                        DetachedHistoryWork narrative,
                        PhotographRepository photography,
                        State previous) {
        /**
         * Tries each undone step in the fixed order audit, narrative, photographs, and keeps going
         * after a failure; the first failure is the primary exception and later ones are attached
         * as suppressed. Example: audit throws, narrative saves, cleanup returns false, giving
         * State(false, true, false) with the audit failure.
         */
        Attempt run() {
            var auditSaved = previous.auditSaved();
            var narrativeSaved = previous.narrativeSaved();
            var photographsRemoved = previous.photographsRemoved();
            RuntimeException failure = null;
            if (!auditSaved) {
                try {
                    audit.save();
                    auditSaved = true;
                } catch (final IOException | RuntimeException exception) {
                    failure = new IllegalStateException(
                            "Could not save audit log for match " + matchId, exception);
                }
            }
            if (!narrativeSaved) {
                try {
                    narrative.save();
                    narrativeSaved = true;
                } catch (final IOException | RuntimeException exception) {
                    RuntimeException saveFailure = new IllegalStateException(
                            "Could not save narrative for match " + matchId, exception);
                    if (failure == null) {
                        failure = saveFailure;
                    } else {
                        failure.addSuppressed(saveFailure);
                    }
                }
            }
            if (!photographsRemoved) {
                try {
                    // A false result leaves the step undone without any failure, so it is simply
                    // retried on a later start.
                    photographsRemoved = photography.cleanupWhenIdle();
                } catch (final IOException | RuntimeException exception) {
                    RuntimeException cleanupFailure = new IllegalStateException(
                            "Could not remove photographs for match " + matchId, exception);
                    if (failure == null) {
                        failure = cleanupFailure;
                    } else {
                        failure.addSuppressed(cleanupFailure);
                    }
                }
            }
            return new Attempt(new State(auditSaved, narrativeSaved, photographsRemoved), failure);
        }
    }

    public synchronized boolean complete() {
        poll();
        // Done only when all three flags are set and any history drain worker has finished.
        return state.auditSaved()
                && state.narrativeSaved()
                && state.photographsRemoved()
                && (journal == null || journal.workerFinished().isDone());
    }

    public synchronized List<String> pendingSteps() {
        poll();
        // Listed in the fixed order journal, audit, narrative, photographs, and returned as an
        // unmodifiable copy.
        var steps = new ArrayList<String>();
        if (journal != null && !journal.workerFinished().isDone()) {
            steps.add("journal");
        }
        if (!state.auditSaved()) {
            steps.add("audit");
        }
        if (!state.narrativeSaved()) {
            steps.add("narrative");
        }
        if (!state.photographsRemoved()) {
            steps.add("photographs");
        }
        return List.copyOf(steps);
    }
}
