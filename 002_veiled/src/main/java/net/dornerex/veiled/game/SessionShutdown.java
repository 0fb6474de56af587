/*
 * Tears down a game session in retryable steps: closing the journal, clearing lifecycle and
 * meeting state, ending the presentation, clearing positions, then releasing each player from the
 * host and ending their view. Each step records its own success flag or id set, so a later
 * attemptShutdown call retries only what failed and does not repeat finished work. Once every step
 * has succeeded it builds one DetachedMatchCleanup and marks the session closed, which
 * readyForWorldRelease reports. shutdown runs an attempt and, when closed, the detached cleanup
 * too, then throws the combined failures.
 */
package net.dornerex.veiled.game;

import java.util.UUID;

import net.dornerex.veiled.debug.MatchAuditLog;
import net.dornerex.veiled.debug.MatchAuditStore;
import net.dornerex.veiled.game.lifecycle.MatchLifecycleController;

final class SessionShutdown {
    private final GameSession session;
    private final MatchLifecycleController lifecycle;
    private final MatchAuditStore auditStore;
    private final MatchAuditLog auditLog;
    /**
     * Set only when every critical step succeeded and the detached cleanup exists; after that
     * attemptShutdown returns at once.
     */
    private boolean closed;
    /**
     * Set outside this class; while false, the presentation step is marked done without calling
     * endMatch.
     */
    boolean presentationStarted;
    private boolean journalClosed;
    private DetachedMatchCleanup detachedCleanup;
    private boolean transientStateCleared;
    private boolean presentationEnded;
    private boolean positionsCleared;
    /**
     * Hold the ids of players already released or whose view was ended; their sizes are compared
     * against the player count to decide completion.
     */
    private final java.util.Set<UUID> releasedParticipants = new java.util.HashSet<>();
    private final java.util.Set<UUID> endedViews = new java.util.HashSet<>();

    SessionShutdown(
            GameSession session,
            MatchLifecycleController lifecycle,
            MatchAuditStore auditStore,
            MatchAuditLog auditLog) {
        this.session = session;
        this.lifecycle = lifecycle;
        this.auditStore = auditStore;
        this.auditLog = auditLog;
    }

    ShutdownProgress attemptShutdown() {
        // A closed shutdown reports itself ready with no failures and touches nothing further.
        if (closed) {
            return new ShutdownProgress(
                    true,
                    true,
                    null,
                    null);
        }
        // Keeps the first failure of this attempt, with later ones attached as suppressed, so each
        // remaining step still runs.
        RuntimeException worldFailure = null;
        if (!journalClosed) try {
            if (this.session.journal() != null) {
                // A journal for a match with no outcome gets a closing note before it closes; a
                // null journal counts as closed.
                if (this.session.outcome() == null) {
                    this.session.journal().section("Match End");
                    this.session.journal().line("The match ended without a resolved winner.");
                }
                this.session.journal().close();
            }
            journalClosed = true;
        } catch (RuntimeException exception) {
            worldFailure = appendFailure(worldFailure, exception);
        }
        if (!transientStateCleared) try {
            this.lifecycle.clearTransientState();
            this.session.meeting().clearPendingNomineePresentation();
            transientStateCleared = true;
        } catch (RuntimeException exception) {
            worldFailure = appendFailure(worldFailure, exception);
        }
        if (!presentationEnded) {
            try {
                if (this.presentationStarted) this.session.presentation().endMatch();
                presentationEnded = true;
            } catch (RuntimeException exception) {
                worldFailure = appendFailure(worldFailure, exception);
            }
        }
        if (!positionsCleared) try {
            this.session.positionController().clear();
            positionsCleared = true;
        } catch (RuntimeException exception) {
            worldFailure = appendFailure(worldFailure, exception);
        }

        // Release comes before the view end for each player; if release throws, continue skips
        // that player's view, so both are retried together on the next attempt.
        for (var player : this.session.players()) {
            java.util.UUID id = player.id();
            if (!releasedParticipants.contains(id)) {
                try {
                    this.session.host().releaseParticipant(id);
                    releasedParticipants.add(id);
                } catch (RuntimeException exception) {
                    worldFailure = appendFailure(worldFailure, exception);
                    continue;
                }
            }
            if (!endedViews.contains(id)) {
                try {
                    this.session.views().sessionEnded(id);
                    endedViews.add(id);
                } catch (RuntimeException exception) {
                    worldFailure = appendFailure(worldFailure, exception);
                }
            }
        }

        // The cleanup is built once, only after all critical steps finished, and takes over the
        // narrative write detached from the session.
        if (releaseCriticalComplete() && detachedCleanup == null) {
            try {
                detachedCleanup = new DetachedMatchCleanup(
                        this.session.matchId(),
                        this.session.seed(),
                        this.auditStore,
                        this.auditLog,
                        this.session.detachNarrativeWrite());
            } catch (RuntimeException exception) {
                worldFailure = appendFailure(worldFailure, exception);
            }
        }

        // If the cleanup constructor threw, closed stays false and the next attempt retries only
        // that construction.
        this.closed = releaseCriticalComplete() && detachedCleanup != null;
        return new ShutdownProgress(this.closed, true, worldFailure, null);
    }

    /**
     * Merges failures without losing any: a journal failure A followed by a positions failure B
     * returns A with B suppressed; null inputs are ignored.
     */
    private static RuntimeException appendFailure(RuntimeException current, RuntimeException next) {
        if (next == null) return current;
        if (current == null) return next;
        current.addSuppressed(next);
        return current;
    }

    /**
     * Once closed, each call also runs detachedCleanup.attempt() and adds its failure; the merged
     * failure is thrown only after all of this call's work is done.
     */
    void shutdown() {
        ShutdownProgress progress = attemptShutdown();
        RuntimeException failure = appendFailure(progress.worldFailure(), progress.ancillaryFailure());
        if (this.closed) {
            failure = appendFailure(failure, this.detachedCleanup.attempt());
        }
        if (failure != null) throw failure;
    }

    boolean readyForWorldRelease() {
        return this.closed;
    }

    /**
     * Critical work is the four flags plus a release and a view end for every current player.
     */
    private boolean releaseCriticalComplete() {
        return journalClosed
                && transientStateCleared
                && presentationEnded
                && positionsCleared
                && releasedParticipants.size() == this.session.players().size()
                && endedViews.size() == this.session.players().size();
    }

    /**
     * Hands out the cleanup only after shutdown has closed; before that it throws
     * IllegalStateException.
     */
    DetachedMatchCleanup detachedCleanup() {
        if (this.closed && this.detachedCleanup != null) return this.detachedCleanup;
        throw new IllegalStateException("Shutdown cleanup has not been detached");
    }

    boolean ancillaryShutdownComplete() {
        return this.detachedCleanup != null && this.detachedCleanup.complete();
    }

    /**
     * Lists unfinished work by label in a fixed order, with the cleanup's own pending steps
     * spliced in; 5 players with 3 ended views add session-ended-views:2. The result is
     * unmodifiable.
     */
    java.util.List<String> pendingAncillaryShutdownSteps() {
        java.util.List<String> pending = new java.util.ArrayList<>();
        if (this.session.narrativePending()) pending.add("narrative");
        if (!journalClosed) pending.add("journal");
        if (this.detachedCleanup != null) pending.addAll(this.detachedCleanup.pendingSteps());
        if (!transientStateCleared) pending.add("transient-state");
        if (!presentationEnded) pending.add("presentation");
        if (!positionsCleared) pending.add("positions");
        int missingViews = this.session.players().size() - endedViews.size();
        if (missingViews > 0) pending.add("session-ended-views:" + missingViews);
        return java.util.List.copyOf(pending);
    }

    /**
     * True only when the session is closed and the detached cleanup reports complete.
     */
    boolean shutdownComplete() {
        return readyForWorldRelease() && ancillaryShutdownComplete();
    }

}
