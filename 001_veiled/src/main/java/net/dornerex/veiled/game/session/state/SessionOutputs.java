/*
 * Tracks the end-of-match outputs of a GameSession: the sealed final history snapshot, the match
 * end state and a one-shot narrative write. sealRecapHistory snapshots the ledger only in GAME_END
 * with settled resolution, seals that snapshot into the presentation, then prepares the narrative.
 * detachNarrativeWrite hands the prepared work out at most once, going through the session's
 * sealRecapHistory first if nothing was prepared. Until sealing, historySnapshot builds a fresh
 * snapshot on every call.
 */
package net.dornerex.veiled.game.session.state;

import net.dornerex.veiled.game.history.output.DetachedHistoryWork;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.session.ending.MatchEndState;

final class SessionOutputs {
    private final GameSession session;
    private final MatchEndState matchEnd = new MatchEndState();
    private boolean narrativeDetached;
    private DetachedHistoryWork preparedNarrative;
    private FinalHistorySnapshot finalHistory;

    SessionOutputs(GameSession session) {
        this.session = session;
    }

    FinalHistorySnapshot historySnapshot() {
        return finalHistory == null ? session.ledger().snapshot(FinalResultCapture.capture(session)) : finalHistory;
    }

    MatchEndState matchEnd() {
        return matchEnd;
    }

    boolean historySealed() {
        return session.presentation().historySealed();
    }

    void sealRecapHistory() {
        // A repeat call after sealing takes this branch and only retries preparing the narrative,
        // so the snapshot is never taken twice.
        if (historySealed()) {
            prepareNarrative();
            return;
        }
        if (session.phase() != MatchPhase.GAME_END) {
            throw new IllegalStateException("Cannot seal recap before match end");
        }
        // A match with an outcome must have stable resolution before its result is captured; with
        // no outcome this check is skipped.
        if (session.outcome() != null && !session.resolution().stable()) {
            throw new IllegalStateException("Recap requested before stable finalisation");
        }
        finalHistory = session.ledger().snapshot(FinalResultCapture.capture(session));
        session.presentation().sealHistory(finalHistory);
        prepareNarrative();
    }

    boolean narrativePending() {
        return (session.outcome() != null || historySealed())
                && !narrativeDetached
                && session.presentation().finalHistoryAvailable();
    }

    DetachedHistoryWork detachNarrativeWrite() {
        if (!narrativePending()) return null;
        // Seals lazily when nothing was prepared; if preparation still yields nothing, the
        // detached flag stays false so a later call can retry.
        if (preparedNarrative == null) session.sealRecapHistory();
        if (preparedNarrative == null) return null;
        narrativeDetached = true;
        return preparedNarrative;
    }

    void prepareNarrative() {
        // Preparation happens once; the cached work is kept until it is detached.
        if (!narrativePending() || preparedNarrative != null) return;
        preparedNarrative = session.presentation().prepareFinalHistory();
    }
}
