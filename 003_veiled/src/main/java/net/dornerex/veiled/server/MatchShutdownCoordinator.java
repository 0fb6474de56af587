/*
 * Tears down matches and retries whatever teardown could not finish, driven by per-tick calls and
 * a few admin entry points. A live match is ended through requestTermination and then
 * finishSession. finishSession walks a fixed chain of stages, and pendingTermination remembers the
 * last stage reached so a retry resumes there. tickTermination retries an unfinished teardown with
 * a growing delay. A start that failed gets its own single cleanup slot, and leftover per-match
 * artifacts wait in a map that is polled and restarted on each tick. bind must run before any
 * other method, because all of them go through the bound ports.
 */
package net.dornerex.veiled.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.session.state.DetachedMatchCleanup;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.game.session.state.ShutdownProgress;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.match.MatchShutdownStage;
import net.dornerex.veiled.server.match.MatchTerminationStatus;
import net.dornerex.veiled.server.runtime.RetryPolicy;

public final class MatchShutdownCoordinator {
    /**
     * Assigned once by bind; every other method dereferences it, so calls made before binding fail
     * with a NullPointerException.
     */
    private MatchShutdownPorts.Ports ports;

    /**
     * Holds at most one failed start; cleanupFailedStart assigns it without checking for an
     * earlier entry.
     */
    PendingFailedStartCleanup pendingFailedStartCleanup;
    /**
     * Insertion order keeps retries and status listings in queue order. Queuing the same match id
     * again replaces the earlier entry.
     */
    final Map<MatchId, PendingDetachedCleanup> pendingDetachedCleanups = new LinkedHashMap<>();
    /**
     * Counts consecutive failed automatic finish attempts. Success, or a failure that happens
     * after the runtime was retired, resets it to zero.
     */
    int finishRetryFailures;
    /**
     * Tick before which tryFinishAutomatically does nothing. Zero means no wait.
     */
    long finishRetryNotBeforeTick;
    /**
     * Set in LOBBY_PUBLICATION and cleared only after publishWaiting returns, so a throwing
     * publish leaves it set for retryWaitingPublication.
     */
    private boolean waitingPublicationPending;
    /**
     * Non-null from requestTermination until LOBBY_PUBLICATION completes. Only one session can own
     * it at a time.
     */
    private PendingTermination pendingTermination;

    /**
     * Called with the current stage before each stage of finishSession runs. The default does
     * nothing; an implementation that throws makes that stage fail and be retried like any other
     * stage error.
     */
    ShutdownFaultInjector faultInjector = stage -> { };

    @FunctionalInterface
    interface ShutdownFaultInjector {
        void before(MatchShutdownStage stage);
    }

    private static final class PendingTermination {
        final GameSession session;
        MatchShutdownStage stage = MatchShutdownStage.SESSION_RELEASE;
        /**
         * Captured in SESSION_RELEASE and handed to the detached queue in LOBBY_PUBLICATION, so it
         * survives retries of the stages in between.
         */
        DetachedMatchCleanup detachedCleanup;
        String lastFailure;

        PendingTermination(GameSession session) {
            this.session = session;
        }
    }

    /**
     * The pause is released even for a session that is not the current runtime session. Calling
     * again for the same session reuses its existing record, so stage progress is kept. A
     * different session while one is pending throws.
     */
    void requestTermination(GameSession session) {
        ports.presentation().releasePause(session);
        if (ports.runtime().session() != session) return;
        if (pendingTermination != null && pendingTermination.session != session) {
            throw new IllegalStateException("Another match already owns termination state");
        }
        // Reusing the existing record instead of replacing it is what lets a repeated request
        // resume at the stage that failed.
        if (pendingTermination == null) pendingTermination = new PendingTermination(session);
        // completeLive runs only for sessions that already finished on their own. A forced stop
        // skips it.
        if (session.finished()) ports.presentation().completeLive(session);
        session.matchEnd().admitTermination();
        ports.runtime().active().runtime().acoustics().retireRouting();
        ports.presentation().refreshVoice();
    }

    /**
     * Compares by match id rather than identity, so a different GameSession object with the same
     * id also counts as requested.
     */
    boolean terminationRequested(GameSession session) {
        return pendingTermination != null && pendingTermination.session.matchId().equals(session.matchId());
    }

    void requireNoTermination() {
        if (pendingTermination != null) throw new IllegalStateException("Match termination remains pending");
    }

    /**
     * A finished session is driven to teardown even if nobody requested termination. The
     * waiting-state retry runs every tick whether or not a finish was attempted.
     */
    void tickTermination(long tick) {
        GameSession active = ports.runtime().session();
        if (active != null && (active.finished() || terminationRequested(active))) {
            tryFinishAutomatically(active, tick);
        }
        retryWaitingPublication();
    }

    /**
     * The remaining delay is clamped at zero. For example, notBefore 100 at tick 130 reports 0
     * rather than -30.
     */
    public Optional<MatchTerminationStatus> terminationStatus() {
        if (pendingTermination == null) return Optional.empty();
        return Optional.of(new MatchTerminationStatus(
                pendingTermination.session.matchId(),
                pendingTermination.stage,
                finishRetryFailures,
                Math.max(0L, finishRetryNotBeforeTick - ports.runtime().tick()),
                pendingTermination.lastFailure
        ));
    }

    /**
     * Retry bookkeeping for one match's leftover artifacts. The first retry is due 20 ticks after
     * queueing; for example, queued at tick 500, it is due at 520.
     */
    static final class PendingDetachedCleanup {
        private final DetachedMatchCleanup cleanup;
        private final long queuedAtTick;
        private int failures;
        private long nextAttemptTick;
        private long lastLogTick;
        private String lastFailure;

        private PendingDetachedCleanup(DetachedMatchCleanup cleanup, long queuedAtTick) {
            this.cleanup = cleanup;
            this.queuedAtTick = queuedAtTick;
            this.nextAttemptTick = queuedAtTick + 20L;
        }
    }

    /**
     * Everything needed to undo a start that failed partway. session and activated may be null
     * when the start failed before creating them.
     */
    static final class PendingFailedStartCleanup {
        private final MatchId matchId;
        private final GameSession session;
        private final RuntimeMap runtimeMap;
        private final ActiveMatch activated;
        private final long queuedAtTick;
        private int failures;
        private long nextAttemptTick;
        private long lastLogTick;
        private String lastFailure;

        private PendingFailedStartCleanup(
                MatchId matchId,
                GameSession session,
                RuntimeMap runtimeMap,
                long queuedAtTick,
                ActiveMatch activated
        ) {
            this.matchId = matchId;
            this.session = session;
            this.runtimeMap = runtimeMap;
            this.activated = activated;
            this.queuedAtTick = queuedAtTick;
            this.nextAttemptTick = queuedAtTick + 20L;
        }
    }

    /**
     * complete can be true while failure is non-null: the world was released, but a world or
     * ancillary error was still recorded.
     */
    record FailedStartCleanupAttempt(boolean complete, RuntimeException failure) { }

    MatchShutdownCoordinator() { }

    void bind(MatchShutdownPorts.Ports ports) {
        if (this.ports != null) throw new IllegalStateException("Shutdown inputs already bound");
        this.ports = Objects.requireNonNull(ports);
    }

    /**
     * A null runtime means nothing was allocated, so nothing is queued and null is returned.
     * Otherwise one attempt runs immediately. On failure the entry stays queued with failures at 1
     * and its next attempt delayed by RetryPolicy.failedStartDelay(1). The returned failure may be
     * non-null even when cleanup completed.
     */
    RuntimeException cleanupFailedStart(
            MatchId matchId,
            GameSession session,
            RuntimeMap runtime,
            long tick,
            ActiveMatch activated
    ) {
        if (runtime == null) return null;
        PendingFailedStartCleanup pending = new PendingFailedStartCleanup(
                matchId,
                session,
                runtime,
                tick,
                activated
        );
        // The slot is filled before the first attempt so that, while the attempt runs,
        // retryWaitingPublication and hasPendingCleanup already see cleanup in progress.
        pendingFailedStartCleanup = pending;
        FailedStartCleanupAttempt attempt = attemptFailedStartCleanup(pending);
        if (attempt.complete()) pendingFailedStartCleanup = null;
        if (!attempt.complete()) {
            pending.failures = 1;
            pending.nextAttemptTick = tick + RetryPolicy.failedStartDelay(pending.failures);
            pending.lastFailure = summarizeFailure(attempt.failure());
            pending.lastLogTick = tick;
            pendingFailedStartCleanup = pending;
            Veiled.LOGGER.error(
                    "Match {} failed to start; runtime {} remains owned by the failed-start cleanup queue",
                    matchId,
                    runtime.runtimeId(),
                    attempt.failure()
            );
        }
        return attempt.failure();
    }

    /**
     * Does nothing unless finished is the session of the currently active match. Any stage failure
     * is logged and rethrown, and pendingTermination keeps the failed stage so the next call
     * resumes there.
     */
    public void finishSession(GameSession finished) {
        ActiveMatch active = ports.runtime().active();
        if (active == null || active.session() != finished) return;
        requestTermination(finished);
        PendingTermination pending = pendingTermination;
        try {
            // A stage only advances once it succeeds, so a later attempt resumes at the failed stage.
            while (pending.stage != MatchShutdownStage.COMPLETE) {
                faultInjector.before(pending.stage);
                switch (pending.stage) {
                    case SESSION_RELEASE -> {
                        ports.presentation().capture(finished);
                        // The world failure becomes the thrown exception and the ancillary failure
                        // is attached to it as suppressed. If no world failure is reported, a
                        // generic IllegalStateException is thrown instead.
                        ShutdownProgress progress = finished.attemptShutdown();
                        if (!progress.worldReleaseReady()) {
                            RuntimeException failure = progress.worldFailure();
                            if (failure == null) failure = new IllegalStateException("Match is not ready for world release");
                            if (progress.ancillaryFailure() != null) failure.addSuppressed(progress.ancillaryFailure());
                            throw failure;
                        }
                        // Read only after world release is reported ready, so a failed
                        // SESSION_RELEASE retry does not capture a partial cleanup.
                        pending.detachedCleanup = finished.detachedShutdownCleanup();
                        pending.stage = MatchShutdownStage.OBSERVER_EVACUATION;
                    }
                    case OBSERVER_EVACUATION -> {
                        ports.worlds().evacuate(finished.matchId());
                        pending.stage = MatchShutdownStage.PORTAL_RELEASE;
                    }
                    case PORTAL_RELEASE -> {
                        // Either portal holder may be null, and each is released only when
                        // present.
                        if (active.portalStates() != null) active.portalStates().release();
                        if (active.portalAccess() != null) active.portalAccess().release();
                        pending.stage = MatchShutdownStage.LOCATOR_RESTORE;
                    }
                    case LOCATOR_RESTORE -> {
                        ports.worlds().restoreLocator(active.runtimeMap());
                        pending.stage = MatchShutdownStage.WORLD_RELEASE;
                    }
                    case WORLD_RELEASE -> {
                        ports.worlds().release(active.runtimeMap());
                        pending.stage = MatchShutdownStage.LOBBY_PUBLICATION;
                    }
                    case LOBBY_PUBLICATION -> {
                        // The detached cleanup is queued before retire so its artifacts stay
                        // tracked after the active match is gone.
                        queueOrCompleteDetachedCleanup(
                                pending.detachedCleanup,
                                ports.runtime().tick()
                        );
                        ports.presentation().captureReference(finished);
                        ports.presentation().recordEnded(finished.matchId().value());
                        ports.runtime().retire(active);
                        // The flag is set before pendingTermination is cleared and publishing is
                        // tried. If publishing throws, the catch below rethrows, but the match is
                        // already retired and marked COMPLETE, so only the publication stays
                        // pending.
                        waitingPublicationPending = true;
                        pending.stage = MatchShutdownStage.COMPLETE;
                        pendingTermination = null;
                        publishWaitingState();
                        ports.presentation().verifyWaiting();
                    }
                    // Reached only for COMPLETE or any stage without a case; the loop condition
                    // already stops at COMPLETE.
                    default -> { }
                }
            }
        } catch (RuntimeException failure) {
            // pending.stage is left at the stage that threw, and terminationStatus reports that
            // stage with this summary.
            pending.lastFailure = summarizeFailure(failure);
            Veiled.LOGGER.error("Match {} shutdown failed at stage {}",
                    finished.matchId(),
                    pending.stage,
                    failure);
            throw failure;
        }
    }

    private void publishWaitingState() {
        ports.presentation().publishWaiting();
        waitingPublicationPending = false;
    }

    /**
     * Publication waits while a failed start is still queued. If a session is active or a start is
     * pending, the flag is dropped without publishing. A publish failure is logged and the flag
     * stays set for the next tick.
     */
    void retryWaitingPublication() {
        if (!waitingPublicationPending) return;
        if (pendingFailedStartCleanup != null) return;
        if (ports.runtime().session() != null || ports.runtime().pending()) {
            waitingPublicationPending = false;
            return;
        }
        try {
            publishWaitingState();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Waiting-state publication remains pending", failure);
        }
    }

    /**
     * Cleanup that is already complete is not queued. Otherwise the entry is stored before start()
     * runs, so it is already tracked by the time start() is called.
     */
    private void queueOrCompleteDetachedCleanup(DetachedMatchCleanup cleanup, long tick) {
        if (cleanup.complete()) return;
        PendingDetachedCleanup pending = new PendingDetachedCleanup(cleanup, tick);
        pendingDetachedCleanups.put(cleanup.matchId(), pending);
        cleanup.start();
    }

    /**
     * Unlike finishSession, this keeps no stage progress, so every retry repeats the whole chain
     * from session shutdown through world release. A session that is not ready for world release
     * stops the attempt early as incomplete. An exception from any later step also marks the
     * attempt incomplete, with earlier recorded failures kept as the primary.
     */
    FailedStartCleanupAttempt attemptFailedStartCleanup(PendingFailedStartCleanup pending) {
        RuntimeException failure = null;
        try {
            if (pending.session != null) {
                ShutdownProgress shutdown = pending.session.attemptShutdown();
                // Once world release is ready, a world failure is still recorded but does not stop
                // the attempt; the result is then complete with a failure attached.
                failure = appendFailure(failure, shutdown.worldFailure());
                if (!shutdown.worldReleaseReady()) {
                    failure = appendFailure(failure, shutdown.ancillaryFailure());
                    if (failure == null) {
                        failure = new IllegalStateException("Failed-start session is not ready for world release");
                    }
                    return new FailedStartCleanupAttempt(false, failure);
                }
            }
            // The detached cleanup is fetched only after the session reports readiness, and it is
            // absent when there is no session.
            DetachedMatchCleanup detached = pending.session == null
                    ? null
                    : pending.session.detachedShutdownCleanup();
            ports.worlds().evacuate(pending.matchId);
            if (pending.activated != null) {
                if (pending.activated.portalStates() != null) {
                    pending.activated.portalStates().release();
                }
                if (pending.activated.portalAccess() != null) {
                    pending.activated.portalAccess().release();
                }
            }
            ports.worlds().restoreLocator(pending.runtimeMap);
            ports.worlds().release(pending.runtimeMap);
            if (detached != null) {
                queueOrCompleteDetachedCleanup(
                        detached,
                        ports.runtime().tick()
                );
            }
            return new FailedStartCleanupAttempt(true, failure);
        } catch (RuntimeException exception) {
            return new FailedStartCleanupAttempt(false, appendFailure(failure, exception));
        }
    }

    /**
     * Runs once the stored next-attempt tick is reached. On success the slot is cleared, and a
     * failure carried by a complete attempt is logged as a warning. On failure the count grows and
     * the next attempt is pushed out by failedStartDelay. Logging is throttled through
     * RetryPolicy.shouldLog.
     */
    void retryFailedStartCleanup(long tick) {
        PendingFailedStartCleanup pending = pendingFailedStartCleanup;
        if (pending == null || tick < pending.nextAttemptTick) return;
        FailedStartCleanupAttempt attempt = attemptFailedStartCleanup(pending);
        if (attempt.complete()) {
            pendingFailedStartCleanup = null;
            Veiled.LOGGER.info(
                    "Completed cleanup of failed match startup {} runtime {} after {} retry failure(s)",
                    pending.matchId,
                    pending.runtimeMap.runtimeId(),
                    pending.failures
            );
            if (attempt.failure() != null) {
                Veiled.LOGGER.warn(
                        "Failed-start runtime {} was released, but ancillary cleanup remains pending",
                        pending.runtimeMap.runtimeId(),
                        attempt.failure()
                );
            }
            return;
        }
        // Counting happens before the delay lookup, so the first retry failure uses
        // failedStartDelay(2); the initial attempt already counted as 1.
        pending.failures++;
        long delay = RetryPolicy.failedStartDelay(pending.failures);
        pending.nextAttemptTick = tick + delay;
        pending.lastFailure = summarizeFailure(attempt.failure());
        if (RetryPolicy.shouldLog(pending.failures, tick, pending.lastLogTick)) {
            pending.lastLogTick = tick;
            Veiled.LOGGER.error(
                    "Failed-start cleanup for match {} runtime {} failed on retry {}; next retry in {} ticks",
                    pending.matchId,
                    pending.runtimeMap.runtimeId(),
                    pending.failures,
                    delay,
                    attempt.failure()
            );
        }
    }

    /**
     * Produces the simple class name plus the message. An IllegalStateException with message "x"
     * gives "IllegalStateException: x". A null or blank message gives just
     * "IllegalStateException". A null throwable gives "unknown failure".
     */
    public static String summarizeFailure(Throwable failure) {
        if (failure == null) return "unknown failure";
        String message = failure.getMessage();
        return failure.getClass().getSimpleName()
                + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Each entry moves through three states. If it is not in flight, it is restarted once its next
     * attempt is due. If it is in flight but not ready, it is left alone. If it is ready, it is
     * polled and then either removed as complete or rescheduled with ancillaryDelay.
     */
    void retryDetachedCleanups(long tick) {
        Iterator<Map.Entry<MatchId, PendingDetachedCleanup>> iterator =
                pendingDetachedCleanups.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingDetachedCleanup retry = iterator.next().getValue();
            if (!retry.cleanup.inFlight()) {
                if (tick >= retry.nextAttemptTick) retry.cleanup.start();
                continue;
            }
            if (!retry.cleanup.ready()) continue;
            RuntimeException failure = retry.cleanup.poll();
            if (retry.cleanup.complete()) {
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // entry set is being walked.
                iterator.remove();
                Veiled.LOGGER.info(
                        "Completed deferred shutdown cleanup for match {} after {} failed attempt(s) and {} ticks",
                        retry.cleanup.matchId(),
                        retry.failures,
                        tick - retry.queuedAtTick
                );
                continue;
            }
            retry.failures++;
            retry.nextAttemptTick = tick + RetryPolicy.ancillaryDelay(retry.failures);
            retry.lastFailure = summarizeFailure(failure);
            // The failure count and next-attempt tick are updated on every failure. Only the log
            // line is throttled.
            if (RetryPolicy.shouldLog(retry.failures, tick, retry.lastLogTick)) {
                retry.lastLogTick = tick;
                Veiled.LOGGER.error(
                        "Deferred shutdown cleanup for match {} is still failing after {} attempt(s); pending={}, next retry in {} ticks",
                        retry.cleanup.matchId(),
                        retry.failures,
                        retry.cleanup.pendingSteps(),
                        retry.nextAttemptTick - tick,
                        failure
                );
            }
        }
    }

    /**
     * Failures are swallowed here. If the match is no longer the active one after a failure, the
     * runtime was already retired in LOBBY_PUBLICATION, so the counters reset and no retry is
     * scheduled. Otherwise the delay grows with each consecutive failure; for example, after the
     * first failure at tick 200, the next try waits until 200 + finishDelay(1).
     */
    void tryFinishAutomatically(GameSession active, long tick) {
        if (tick < finishRetryNotBeforeTick) return;
        try {
            finishSession(active);
            finishRetryFailures = 0;
            finishRetryNotBeforeTick = 0L;
        } catch (RuntimeException failure) {
            // The active match disappears only through retire in LOBBY_PUBLICATION, so this
            // identifies a failure that came after release, such as a throwing waiting-state
            // publication.
            if (ports.runtime().active() == null || ports.runtime().active().session() != active) {
                Veiled.LOGGER.error(
                        "Match {} ended with a post-release cleanup failure",
                        active.matchId(),
                        failure
                );
                finishRetryFailures = 0;
                finishRetryNotBeforeTick = 0L;
                return;
            }
            finishRetryFailures++;
            long delay = RetryPolicy.finishDelay(finishRetryFailures);
            finishRetryNotBeforeTick = tick + delay;
            Veiled.LOGGER.error(
                    "Could not finish match {} on attempt {}; runtime remains owned and cleanup will retry in {} ticks",
                    active.matchId(),
                    finishRetryFailures,
                    delay,
                    failure
            );
        }
    }

    /**
     * Age is measured from when the entry was queued, and the remaining delay is clamped at zero
     * once it is overdue.
     */
    public Optional<GameManager.FailedStartCleanupStatus> failedStartCleanupStatus() {
        PendingFailedStartCleanup pending = pendingFailedStartCleanup;
        if (pending == null) return Optional.empty();
        long now = ports.runtime().tick();
        return Optional.of(new GameManager.FailedStartCleanupStatus(
                pending.matchId,
                pending.runtimeMap.runtimeId(),
                pending.failures,
                Math.max(0L, now - pending.queuedAtTick),
                Math.max(0L, pending.nextAttemptTick - now),
                pending.lastFailure
        ));
    }

    /**
     * Builds a snapshot list taken at the current tick; later retries do not change it.
     */
    public List<GameManager.AncillaryCleanupStatus> ancillaryCleanupStatuses() {
        long tick = ports.runtime().tick();
        return pendingDetachedCleanups.values().stream()
                .map(retry -> new GameManager.AncillaryCleanupStatus(
                        retry.cleanup.matchId(),
                        retry.failures,
                        Math.max(0L, tick - retry.queuedAtTick),
                        Math.max(0L, retry.nextAttemptTick - tick),
                        retry.cleanup.pendingSteps(),
                        retry.lastFailure
                ))
                .toList();
    }

    /**
     * Also true when the worlds port reports its own deferred cleanup, even if both queues here
     * are empty.
     */
    public boolean hasPendingCleanup() {
        return pendingFailedStartCleanup != null
                || !pendingDetachedCleanups.isEmpty()
                || ports.worlds().cleanupPending();
    }

    /**
     * Makes every queued retry due at the current tick and runs it. The result counts attempts,
     * not successes. The detached queue counts every entry present beforehand, including entries
     * that were only restarted or were still in flight. Failures of the editor and preview retries
     * are logged so they do not stop the count.
     */
    public int retryCleanupNow() {
        int attempted = 0;
        long tick = ports.runtime().tick();
        if (pendingTermination != null) {
            // Setting the not-before tick to now lets tryFinishAutomatically get past its delay
            // check on this call.
            finishRetryNotBeforeTick = tick;
            tickTermination(tick);
            attempted++;
        }
        if (pendingFailedStartCleanup != null) {
            pendingFailedStartCleanup.nextAttemptTick = tick;
            retryFailedStartCleanup(tick);
            attempted++;
        }
        if (!pendingDetachedCleanups.isEmpty()) {
            pendingDetachedCleanups.values()
                    .forEach(retry -> retry.nextAttemptTick = tick);
            int before = pendingDetachedCleanups.size();
            retryDetachedCleanups(tick);
            attempted += before;
        }
        try {
            attempted += ports.worlds().retryEditors();
        } catch (RuntimeException exception) {
            Veiled.LOGGER.error("Manual deferred map-world cleanup failed", exception);
        }
        try {
            attempted += ports.worlds().retryPreviews();
        } catch (RuntimeException exception) {
            Veiled.LOGGER.error("Manual deferred preview cleanup failed", exception);
        }
        return attempted;
    }


    /**
     * Acts only when the active session's resolution is FAILED. The audit record is written before
     * the stop, so it exists even if teardown then fails.
     */
    public boolean terminateFailedResolution() {
        GameSession active = ports.runtime().session();
        if (active == null
                || active.resolution().status() != ResolutionStatus.FAILED) {
            return false;
        }
        active.audit(
                "admin_terminate_failed_resolution",
                active.resolution().failure()
        );
        return stopGame();
    }

    /**
     * A pending start is cancelled instead of touching any session, and returns true. Teardown
     * failures of an active session are absorbed by tryFinishAutomatically, so true only means a
     * stop was started.
     */
    public boolean stopGame() {
        if (ports.runtime().pending()) {
            ports.runtime().cancelPending();
            return true;
        }
        GameSession active = ports.runtime().session();
        if (active == null) return false;
        requestTermination(active);
        tryFinishAutomatically(active, ports.runtime().tick());
        return true;
    }

    public int pendingDetachedCleanupCount() {
        return pendingDetachedCleanups.size();
    }

    public boolean waitingPublicationPending() {
        return waitingPublicationPending;
    }

    /**
     * Each phase runs in its own try block so one failure does not skip later phases. The first
     * failure is rethrown with later ones suppressed, and any failure takes precedence over a
     * retained outcome. finishSession is called again after stopGame because stopGame swallows
     * teardown errors, whereas here they must be caught and reported.
     */
    DrainOutcome shutdown(ShutdownDeadline deadline) {
        RuntimeException failure = null;
        boolean editorSettled = false;
        try {
            stopGame();
            if (ports.runtime().session() != null) finishSession(ports.runtime().session());
            if (ports.runtime().pending()) ports.runtime().advancePending(ports.runtime().tick());
        } catch (RuntimeException exception) {
            failure = exception;
        }
        try {
            cleanupFailedStartOnShutdown();
        } catch (RuntimeException exception) {
            failure = appendFailure(failure, exception);
        }
        try {
            editorSettled = ports.worlds().shutdownEditors(deadline);
        } catch (RuntimeException exception) {
            failure = appendFailure(failure, exception);
        }
        try {
            ports.worlds().clearPreviews();
        } catch (RuntimeException exception) {
            failure = appendFailure(failure, exception);
        }
        try {
            ports.worlds().retryPreviews();
        } catch (RuntimeException exception) {
            failure = appendFailure(failure, exception);
        }
        boolean detachedSettled = true;
        // The loop walks a copy because completed entries are removed from the map inside it.
        for (PendingDetachedCleanup pending : List.copyOf(pendingDetachedCleanups.values())) {
            // Every remaining entry is started and awaited against the deadline. An entry that
            // times out is left queued and marks the drain as retained rather than failed.
            CompletableFuture<?> completion = pending.cleanup.start();
            if (!ports.runtime().await(completion, deadline)) {
                detachedSettled = false;
                continue;
            }
            RuntimeException artifactFailure = pending.cleanup.poll();
            if (pending.cleanup.complete()) {
                pendingDetachedCleanups.remove(pending.cleanup.matchId());
                continue;
            }
            Veiled.LOGGER.error(
                    "Shutdown retained incomplete artifacts for match {}: {}",
                    pending.cleanup.matchId(),
                    pending.cleanup.pendingSteps(),
                    artifactFailure
            );
            failure = appendFailure(
                    failure,
                    artifactFailure == null
                            ? new IllegalStateException("Detached artifacts remain pending")
                            : artifactFailure
            );
        }
        if (failure != null) throw failure;
        // When both editors and detached writes are unsettled, only the editor message is
        // reported.
        if (!editorSettled || !detachedSettled) {
            return DrainOutcome.retained(
                    "match and editor storage",
                    !editorSettled
                            ? "Editor opening or checkpoints remain pending"
                            : "Detached match writes remain pending"
            );
        }
        return DrainOutcome.settled("match and editor storage");
    }
    /**
     * Makes one attempt with no retry delay. Anything short of completion throws, using a generic
     * exception when the attempt recorded no failure.
     */
    void cleanupFailedStartOnShutdown() {
        PendingFailedStartCleanup pending = pendingFailedStartCleanup;
        if (pending == null) return;
        FailedStartCleanupAttempt attempt = attemptFailedStartCleanup(pending);
        if (attempt.complete()) {
            pendingFailedStartCleanup = null;
            return;
        }
        RuntimeException failure = attempt.failure();
        if (failure == null) failure = new IllegalStateException(
                "Failed-start runtime " + pending.runtimeMap.runtimeId()
                        + " could not be released during shutdown"
        );
        throw failure;
    }
    /**
     * The first failure stays primary and later ones are attached as suppressed. For example, A
     * then B returns A with B suppressed. Note that current is changed in place.
     */
    static RuntimeException appendFailure(RuntimeException current, RuntimeException next) {
        if (next == null) return current;
        if (current == null) return next;
        current.addSuppressed(next);
        return current;
    }
}
