/*
 * Shuts a match down in steps that can be resumed. attemptShutdown runs each unfinished step,
 * records success in that step's own flag or set, and gathers exceptions instead of stopping, so a
 * later call retries only what failed. Once the journal, transient state, presentation, positions
 * and every participant release are done, item systems close and a DetachedMatchCleanup is built
 * from the narrative write, photography cleanup and journal drain; only then is the session
 * closed. shutdown runs one attempt, starts the detached cleanup when closed and rethrows the
 * first failure with the others suppressed.
 */
package net.dornerex.veiled.game.session.state;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.output.HistoryDrain;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchAuditOutput;
import net.dornerex.veiled.game.session.lifecycle.MatchLifecycleController;

final class SessionShutdown {
    private final GameSession session;
    private final MatchLifecycleController lifecycle;
    private final MatchAuditOutput auditStore;
    private final MatchAuditLog auditLog;
    private boolean closed;
    /**
     * Package-visible and set by SessionParticipants.activate, so shutdown knows there is a
     * presentation to end.
     */
    boolean presentationStarted;
    private boolean journalClosed;
    /**
     * Captured when the journal closes and handed to the detached cleanup later.
     */
    private HistoryDrain journalDrain;
    private DetachedMatchCleanup detachedCleanup;
    private boolean transientStateCleared;
    private boolean presentationEnded;
    private boolean positionsCleared;
    private boolean itemSystemsClosed;
    private final Set<UUID> releasedParticipants = new HashSet<>();
    private final Set<UUID> endedViews = new HashSet<>();

    SessionShutdown(GameSession session, MatchLifecycleController lifecycle, MatchAuditOutput auditStore, MatchAuditLog auditLog) {
        this.session = session;
        this.lifecycle = lifecycle;
        this.auditStore = auditStore;
        this.auditLog = auditLog;
    }

    ShutdownProgress attemptShutdown() {
        // Once closed, every later call reports success without doing anything.
        if (closed) return new ShutdownProgress(true, true, null, null);
        RuntimeException worldFailure = null;
        // A match that started presenting or has an outcome is driven into game end first, unless
        // history is already sealed.
        if ((presentationStarted || session.outcome() != null) && !session.historySealed()) {
            session.beginGameEnd();
        }
        if (!journalClosed) {
            try {
                if (session.journal() != null) {
                    // A match without an outcome gets an UnresolvedEnd batch before the journal
                    // finishes.
                    if (session.outcome() == null) session.journal().committed(
                            CommittedHistoryBatch.single(new CommittedHistoryBatch.UnresolvedEnd()));
                    journalDrain = session.journal().finishAsync();
                }
                // Set even when there is no journal, so such a session can still count as closed.
                journalClosed = true;
            } catch (RuntimeException exception) {
                worldFailure = appendFailure(worldFailure, exception);
            }
        }
        if (!transientStateCleared) {
            try {
                lifecycle.clearTransientState();
                session.meeting().clearPendingNomineePresentation();
                transientStateCleared = true;
            } catch (RuntimeException exception) { worldFailure = appendFailure(worldFailure, exception); }
        }
        if (!presentationEnded) {
            try {
                if (presentationStarted) session.presentation().endMatch();
                presentationEnded = true;
            } catch (RuntimeException exception) { worldFailure = appendFailure(worldFailure, exception); }
        }
        if (!positionsCleared) {
            try {
                session.positionController().clear();
                positionsCleared = true;
            } catch (RuntimeException exception) { worldFailure = appendFailure(worldFailure, exception); }
        }
        for (GamePlayer gamePlayer : session.players()) {
            UUID id = gamePlayer.id();
            // When a release fails, continue skips this player's view step too; both are retried
            // on the next attempt.
            if (!releasedParticipants.contains(id)) {
                try {
                    session.host().releaseParticipant(id);
                    releasedParticipants.add(id);
                } catch (RuntimeException exception) {
                    worldFailure = appendFailure(worldFailure, exception);
                    continue;
                }
            }
            if (!endedViews.contains(id)) {
                try {
                    session.views().sessionEnded(id);
                    endedViews.add(id);
                } catch (RuntimeException exception) {
                    worldFailure = appendFailure(worldFailure, exception);
                }
            }
        }
        // Item systems close only after every release-critical step, and the cleanup is built only
        // after they close; a failure in either keeps closed false.
        if (releaseCriticalComplete() && !itemSystemsClosed) {
            try {
                session.itemSystems().close();
                itemSystemsClosed = true;
            } catch (RuntimeException exception) { worldFailure = appendFailure(worldFailure, exception); }
        }
        if (releaseCriticalComplete() && itemSystemsClosed && detachedCleanup == null) {
            try {
                detachedCleanup = new DetachedMatchCleanup(session.matchId(), session.seed(), auditStore, auditLog,
                        session.detachNarrativeWrite(), session.photography().detachCleanup(), journalDrain);
            } catch (RuntimeException exception) { worldFailure = appendFailure(worldFailure, exception); }
        }
        // Ended views are not part of this condition; they only appear in
        // pendingAncillaryShutdownSteps.
        closed = releaseCriticalComplete() && detachedCleanup != null;
        // This method always reports ancillaryComplete as true and ancillaryFailure as null.
        return new ShutdownProgress(closed, true, worldFailure, null);
    }

    /**
     * Keeps the first exception as the one thrown and adds later ones as suppressed; a positions
     * failure followed by a release failure gives the positions exception with one suppressed
     * release exception.
     */
    private static RuntimeException appendFailure(RuntimeException current, RuntimeException next) {
        if (next == null) return current;
        if (current == null) return next;
        current.addSuppressed(next);
        return current;
    }

    void shutdown() {
        ShutdownProgress progress = attemptShutdown();
        RuntimeException failure = appendFailure(progress.worldFailure(), progress.ancillaryFailure());
        if (closed) detachedCleanup.start();
        if (failure != null) throw failure;
    }

    boolean readyForWorldRelease() {
        return closed;
    }

    private boolean releaseCriticalComplete() {
        return journalClosed
                && transientStateCleared
                && presentationEnded
                && positionsCleared
                && releasedParticipants.size() == session.players().size();
    }

    DetachedMatchCleanup detachedCleanup() {
        if (!closed || detachedCleanup == null) throw new IllegalStateException("Shutdown cleanup has not been detached");
        return detachedCleanup;
    }

    boolean ancillaryShutdownComplete() {
        return detachedCleanup != null && detachedCleanup.complete();
    }

    /**
     * Lists the work still open, in a fixed order, as an immutable copy.
     */
    List<String> pendingAncillaryShutdownSteps() {
        List<String> pending = new ArrayList<>();
        if (session.narrativePending()) pending.add("narrative");
        if (!journalClosed) pending.add("journal");
        if (detachedCleanup != null) pending.addAll(detachedCleanup.pendingSteps());
        if (!transientStateCleared) pending.add("transient-state");
        if (!presentationEnded) pending.add("presentation");
        if (!positionsCleared) pending.add("positions");
        int missingViews = session.players().size() - endedViews.size();
        // The entry carries a count, so two players not yet told the session ended gives
        // session-ended-views:2.
        if (missingViews > 0) pending.add("session-ended-views:" + missingViews);
        return List.copyOf(pending);
    }

    boolean shutdownComplete() {
        return readyForWorldRelease() && ancillaryShutdownComplete();
    }
}
