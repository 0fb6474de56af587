/*
 * Tears down the active match or a match that failed to start, and keeps retrying any cleanup that
 * could not finish, using server ticks to decide when. finishSession releases the active match's
 * runtime only after the session reports that its world can be released. Leftover detached
 * artifact work goes into pendingDetachedCleanups, and an unreleased failed-start runtime is held
 * in the single pendingFailedStartCleanup slot. The tick-driven retry methods run these entries
 * once their nextAttemptTick is reached and set the next delay from RetryPolicy. shutdown runs
 * every teardown stage in turn, keeps the first failure and attaches later ones as suppressed
 * exceptions.
 */
package net.dornerex.veiled.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.DetachedMatchCleanup;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchId;
import net.dornerex.veiled.game.ShutdownProgress;
import net.dornerex.veiled.map.RuntimeMap;

final class MatchShutdownCoordinator {
    private final GameManager manager;
    /**
     * Null when no failed-start runtime is waiting to be released. cleanupFailedStart sets it, and
     * a completed retry or cleanupFailedStartOnShutdown clears it.
     */
    PendingFailedStartCleanup pendingFailedStartCleanup;
    /**
     * Keyed by match id, so queueing cleanup again for the same match replaces the earlier entry.
     * Insertion order sets the order of retries and of the status list.
     */
    final Map<MatchId, PendingDetachedCleanup> pendingDetachedCleanups = new LinkedHashMap<>();
    /**
     * Counts consecutive failed automatic finish attempts. It and finishRetryNotBeforeTick go back
     * to 0 after a success, or once the match is no longer active.
     */
    int finishRetryFailures;
    long finishRetryNotBeforeTick;

    static final class PendingDetachedCleanup {
        private final DetachedMatchCleanup cleanup;
        private final long queuedAtTick;
        private int failures;
        private long nextAttemptTick;
        private long lastLogTick;
        private String lastFailure;

        private PendingDetachedCleanup(
            final DetachedMatchCleanup cleanup,
            final long queuedAtTick
        ) {
            this.cleanup = cleanup;
            this.queuedAtTick = queuedAtTick;
            // The 20-tick default is a fallback only, because both places that create an entry
            // overwrite nextAttemptTick with a RetryPolicy delay.
            this.nextAttemptTick = queuedAtTick + 20L;
        }
    }

    static final class PendingFailedStartCleanup {
        private final MatchId matchId;
        private final GameSession session;
        private final RuntimeMap runtimeMap;
        private final long queuedAtTick;
        private int failures;
        private long nextAttemptTick;
        private long lastLogTick;
        private String lastFailure;

        private PendingFailedStartCleanup(
            final MatchId matchId,
            final GameSession session,
            final RuntimeMap runtimeMap,
            final long queuedAtTick
        ) {
            this.matchId = matchId;
            this.session = session;
            this.runtimeMap = runtimeMap;
            this.queuedAtTick = queuedAtTick;
            this.nextAttemptTick = queuedAtTick + 20L;
        }
    }

    /**
     * complete means the runtime map was released. failure can still be non-null when complete is
     * true, because it carries world or ancillary errors gathered along the way.
     */
    record FailedStartCleanupAttempt(boolean complete, RuntimeException failure) { }

    MatchShutdownCoordinator(final GameManager manager) {
        this.manager = manager;
    }

    /**
     * Makes one immediate attempt to release a failed start's runtime and parks it for tick-based
     * retry if that attempt does not complete. The result is the attempt's failure, which is null
     * on a clean success and may be non-null even when the runtime was released. A null runtime
     * means nothing needs releasing, so nothing is queued.
     */
    RuntimeException cleanupFailedStart(
        final MatchId matchId,
        final GameSession session,
        final RuntimeMap runtime,
        final long tick
    ) {
        if (runtime == null) {
            return null;
        }
        final PendingFailedStartCleanup pending = new PendingFailedStartCleanup(
            matchId,
            session,
            runtime,
            tick
        );
        final FailedStartCleanupAttempt attempt = attemptFailedStartCleanup(pending);
        if (!attempt.complete()) {
            // The immediate attempt counts as the first failure, so the first retry waits
            // failedStartDelay(1) ticks.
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
     * Ignores any session that is not the current active match, so it does nothing once
     * activeMatch has been cleared. When the world cannot be released it throws and leaves
     * everything owned. The world failure is thrown if there is one, otherwise a generic
     * IllegalStateException, with any ancillary failure suppressed inside it.
     */
    void finishSession(final GameSession finished) {
        final MatchStartupCoordinator.ActiveMatch active = manager.startup.activeMatch;
        if (active == null || active.session() != finished) {
            return;
        }
        final ShutdownProgress progress = finished.attemptShutdown();
        if (!progress.worldReleaseReady()) {
            RuntimeException failure = progress.worldFailure();
            if (failure == null) {
                failure = new IllegalStateException("Match is not ready for world release");
            }
            if (progress.ancillaryFailure() != null) {
                failure.addSuppressed(progress.ancillaryFailure());
            }
            throw failure;
        }

        final DetachedMatchCleanup detached = finished.detachedShutdownCleanup();
        // If any step from here through the world release throws, activeMatch is still set, so
        // tryFinishAutomatically treats the failure as retryable.
        manager.observerCoordinator.evacuateMatch(finished.matchId());
        if (active.portalStates() != null) {
            active.portalStates().release();
        }
        if (active.portalAccess() != null) {
            active.portalAccess().release();
        }
        manager.locatorPolicy.restore(active.runtimeMap().level());
        manager.worldHost.release(active.runtimeMap());
        // Clearing activeMatch marks the runtime as released. tryFinishAutomatically treats any
        // exception after this point as a post-release failure and does not retry it.
        manager.startup.activeMatch = null;
        manager.tabs.publish(true);
        manager.configuration.publishBookReference();
        manager.configuration.publishLobbyPresence();
        // A failure to reset hands is only logged, so detached cleanup and the ownership check
        // still run.
        try {
            manager.connections.resetHands();
        } catch (RuntimeException exception) {
            Veiled.LOGGER.error("Match {} ended, but hand-state cleanup failed", finished.matchId(), exception);
        }
        queueOrCompleteDetachedCleanup(detached, manager.server.getTickCount());
        manager.verifyWaitingOwnership("match-finished");
    }

    /**
     * Runs the detached cleanup once at once. Only if it stays incomplete is it queued, with
     * failures=1 and a first retry after ancillaryDelay(1).
     */
    private void queueOrCompleteDetachedCleanup(
        final DetachedMatchCleanup cleanup,
        final long tick
    ) {
        final RuntimeException failure = cleanup.attempt();
        if (cleanup.complete()) {
            return;
        }
        final PendingDetachedCleanup pending = new PendingDetachedCleanup(cleanup, tick);
        pending.failures = 1;
        pending.lastFailure = summarizeFailure(failure);
        pending.nextAttemptTick = tick + RetryPolicy.ancillaryDelay(pending.failures);
        pending.lastLogTick = tick;
        pendingDetachedCleanups.put(cleanup.matchId(), pending);
        Veiled.LOGGER.error(
            "Match {} runtime was released, but detached artifact cleanup remains pending: {}",
            cleanup.matchId(),
            cleanup.pendingSteps(),
            failure
        );
    }

    /**
     * Makes one pass. A session that is not ready for world release returns complete=false before
     * the runtime is touched. A world failure on a ready session is kept, but release goes ahead
     * anyway. A null session skips both the shutdown and the detached cleanup. If evacuation,
     * locator restore or release throws, the attempt is incomplete and that exception is appended.
     */
    FailedStartCleanupAttempt attemptFailedStartCleanup(final PendingFailedStartCleanup pending) {
        RuntimeException failure = null;
        ShutdownProgress shutdown = null;
        if (pending.session != null) {
            shutdown = pending.session.attemptShutdown();
            failure = appendFailure(failure, shutdown.worldFailure());
            if (!shutdown.worldReleaseReady()) {
                failure = appendFailure(failure, shutdown.ancillaryFailure());
                // Ensures that an incomplete attempt from this branch always carries a non-null
                // failure.
                if (failure == null) {
                    failure = new IllegalStateException("Failed-start session is not ready for world release");
                }
                return new FailedStartCleanupAttempt(false, failure);
            }
        }
        final DetachedMatchCleanup detached = pending.session == null
            ? null
            : pending.session.detachedShutdownCleanup();
        try {
            manager.observerCoordinator.evacuateMatch(pending.matchId);
            manager.locatorPolicy.restore(pending.runtimeMap.level());
            manager.worldHost.release(pending.runtimeMap);
        } catch (RuntimeException exception) {
            return new FailedStartCleanupAttempt(false, appendFailure(failure, exception));
        }
        // Detached cleanup is queued only after the runtime release has succeeded, since an
        // earlier throw returns before this point.
        if (detached != null) {
            queueOrCompleteDetachedCleanup(detached, manager.server.getTickCount());
        }
        return new FailedStartCleanupAttempt(true, failure);
    }

    /**
     * Does nothing until nextAttemptTick is reached. For example, a second failure at tick 1000
     * sets the next attempt to 1000 + failedStartDelay(2).
     */
    void retryFailedStartCleanup(final long tick) {
        final PendingFailedStartCleanup pending = pendingFailedStartCleanup;
        if (pending == null || tick < pending.nextAttemptTick) {
            return;
        }
        final FailedStartCleanupAttempt attempt = attemptFailedStartCleanup(pending);
        if (attempt.complete()) {
            pendingFailedStartCleanup = null;
            Veiled.LOGGER.info(
                "Completed cleanup of failed match startup {} runtime {} after {} retry failure(s)",
                pending.matchId,
                pending.runtimeMap.runtimeId(),
                pending.failures
            );
            // The runtime was freed, but the attempt still recorded a world or ancillary error, so
            // it is logged as a warning rather than dropped.
            if (attempt.failure() != null) {
                Veiled.LOGGER.warn(
                    "Failed-start runtime {} was released, but ancillary cleanup remains pending",
                    pending.runtimeMap.runtimeId(),
                    attempt.failure()
                );
            }
            return;
        }
        pending.failures++;
        final long delay = RetryPolicy.failedStartDelay(pending.failures);
        pending.nextAttemptTick = tick + delay;
        pending.lastFailure = summarizeFailure(attempt.failure());
        // shouldLog throttles the repeated error log using the failure count and lastLogTick,
        // while lastFailure is updated on every failure so status reports stay current.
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
     * Builds a short label for status output. An IllegalStateException with message "x" becomes
     * "IllegalStateException: x", and one with a null or blank message becomes just
     * "IllegalStateException".
     */
    static String summarizeFailure(final Throwable failure) {
        if (failure == null) {
            return "unknown failure";
        }
        final String message = failure.getMessage();
        return failure.getClass().getSimpleName()
            + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Entries that are not yet due are skipped. Completed entries are removed through the iterator
     * so the map can shrink while it is being walked, and queuedAtTick gives the total ticks taken
     * for the completion log.
     */
    void retryDetachedCleanups(final long tick) {
        final Iterator<Map.Entry<MatchId, PendingDetachedCleanup>> iterator =
            pendingDetachedCleanups.entrySet().iterator();
        while (iterator.hasNext()) {
            final PendingDetachedCleanup retry = iterator.next().getValue();
            if (tick < retry.nextAttemptTick) {
                continue;
            }
            final RuntimeException failure = retry.cleanup.attempt();
            if (retry.cleanup.complete()) {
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
            // The delay grows with the failure count. For example, a third failure at tick 400
            // schedules the next try for 400 + ancillaryDelay(3).
            retry.nextAttemptTick = tick + RetryPolicy.ancillaryDelay(retry.failures);
            retry.lastFailure = summarizeFailure(failure);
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
     * Wraps finishSession with backoff and does nothing while tick is before
     * finishRetryNotBeforeTick.
     */
    void tryFinishAutomatically(final GameSession active, final long tick) {
        if (tick < finishRetryNotBeforeTick) {
            return;
        }
        try {
            finishSession(active);
            finishRetryFailures = 0;
            finishRetryNotBeforeTick = 0L;
        } catch (RuntimeException failure) {
            // If activeMatch no longer points at this session, the runtime was already released
            // and only later steps failed, so the failure is logged and the counters are reset.
            // Otherwise the match still owns its runtime, and the next try waits finishDelay(n).
            // For example, a third failure at tick 500 means nothing happens before 500 +
            // finishDelay(3).
            if (manager.startup.activeMatch == null || manager.startup.activeMatch.session() != active) {
                Veiled.LOGGER.error("Match {} ended with a post-release cleanup failure", active.matchId(), failure);
                finishRetryFailures = 0;
                finishRetryNotBeforeTick = 0L;
                return;
            }
            finishRetryFailures++;
            final long delay = RetryPolicy.finishDelay(finishRetryFailures);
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
     * Builds a reporting snapshot. Math.max clamps both values at 0, so an overdue entry reports a
     * wait of 0 rather than a negative number.
     */
    Optional<GameManager.FailedStartCleanupStatus> failedStartCleanupStatus() {
        final PendingFailedStartCleanup pending = pendingFailedStartCleanup;
        if (pending == null) {
            return Optional.empty();
        }
        final long now = manager.server.getTickCount();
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
     * Reads the tick once, so every entry in the list is measured against the same moment.
     */
    List<GameManager.AncillaryCleanupStatus> ancillaryCleanupStatuses() {
        final long tick = manager.server.getTickCount();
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
     * Also counts deferred cleanup held by editorWorlds and previews, not just this class's own
     * queues.
     */
    boolean hasPendingCleanup() {
        return pendingFailedStartCleanup != null
            || !pendingDetachedCleanups.isEmpty()
            || manager.editorWorlds.hasDeferredCleanup()
            || !manager.previews.deferredPreviewCleanup.isEmpty();
    }

    /**
     * Makes every queued retry due by setting its nextAttemptTick to the current tick, then runs
     * the normal retry paths. The return value counts cleanups attempted, not cleanups that
     * succeeded. A failure in the editor or preview retry is logged and does not stop the
     * remaining steps.
     */
    int retryCleanupNow() {
        int attempted = 0;
        final long tick = manager.server.getTickCount();
        if (pendingFailedStartCleanup != null) {
            pendingFailedStartCleanup.nextAttemptTick = tick;
            retryFailedStartCleanup(tick);
            attempted++;
        }
        if (!pendingDetachedCleanups.isEmpty()) {
            pendingDetachedCleanups.values().forEach(retry -> retry.nextAttemptTick = tick);
            // Size is read before retrying because completed entries are removed during the retry.
            final int before = pendingDetachedCleanups.size();
            retryDetachedCleanups(tick);
            attempted += before;
        }
        try {
            attempted += manager.editorWorlds.retryDeferredCleanup();
        } catch (RuntimeException exception) {
            Veiled.LOGGER.error("Manual deferred map-world cleanup failed", exception);
        }
        try {
            attempted += manager.previews.retryDeferredPreviews();
        } catch (RuntimeException exception) {
            Veiled.LOGGER.error("Manual deferred preview cleanup failed", exception);
        }
        return attempted;
    }

    /**
     * A pending start is only flagged for cancellation, not finished here. Returns false only when
     * nothing is starting or active, and finishSession may throw.
     */
    boolean stopGame() {
        if (manager.startup.pendingMatchStart != null) {
            manager.startup.cancelPendingMatchStart = true;
            return true;
        }
        final GameSession active = manager.session();
        if (active == null) {
            return false;
        }
        finishSession(active);
        return true;
    }

    int pendingDetachedCleanupCount() {
        return pendingDetachedCleanups.size();
    }

    /**
     * Runs each stage even if an earlier one throws. The first failure is rethrown at the end with
     * later ones suppressed. A start still pending after stopGame has set its cancel flag is
     * settled at once through finishPendingMatchStart.
     */
    void shutdown() {
        RuntimeException failure = null;
        try {
            stopGame();
            if (manager.startup.pendingMatchStart != null) {
                manager.startup.finishPendingMatchStart(manager.server.getTickCount());
            }
        } catch (RuntimeException exception) {
            failure = exception;
        }
        try {
            cleanupFailedStartOnShutdown();
        } catch (RuntimeException exception) {
            failure = appendFailure(failure, exception);
        }
        try {
            manager.editorWorlds.shutdown();
        } catch (RuntimeException exception) {
            if (failure == null) {
                failure = exception;
            } else {
                failure.addSuppressed(exception);
            }
        }
        try {
            manager.previews.clearMapPreviews();
        } catch (RuntimeException exception) {
            if (failure == null) {
                failure = exception;
            } else {
                failure.addSuppressed(exception);
            }
        }
        try {
            manager.previews.cleanupDeferredPreviewsOnShutdown();
        } catch (RuntimeException exception) {
            failure = appendFailure(failure, exception);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Makes one last attempt with no backoff and throws if the runtime could not be released.
     */
    void cleanupFailedStartOnShutdown() {
        final PendingFailedStartCleanup pending = pendingFailedStartCleanup;
        if (pending == null) {
            return;
        }
        final FailedStartCleanupAttempt attempt = attemptFailedStartCleanup(pending);
        if (attempt.complete()) {
            pendingFailedStartCleanup = null;
            return;
        }
        RuntimeException failure = attempt.failure();
        if (failure == null) {
            failure = new IllegalStateException(
                "Failed-start runtime " + pending.runtimeMap.runtimeId() + " could not be released during shutdown"
            );
        }
        throw failure;
    }

    /**
     * Merges two failures without losing either. For A and B it returns A with B suppressed, and a
     * null on either side returns the other.
     */
    static RuntimeException appendFailure(
        final RuntimeException current,
        final RuntimeException next
    ) {
        if (next == null) {
            return current;
        }
        if (current == null) {
            return next;
        }
        current.addSuppressed(next);
        return current;
    }
}
