/*
 * Turns the match ledger into a bounded list of observer events, reading new facts incrementally
 * from a cursor. Vote locks, ballot checkpoints, interrupted ballots and action resolutions become
 * events directly. A vote outcome is held until its ballot close arrives, then emitted with the
 * board disposition. Callers poll revision() to learn when snapshot() has changed.
 */
package net.dornerex.veiled.server.observer;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.meeting.BallotCheckpointRecord;
import net.dornerex.veiled.game.history.meeting.BallotCloseRecord;
import net.dornerex.veiled.game.history.meeting.VoteLockedRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardUpdate;
import net.dornerex.veiled.network.view.observer.ObserverEvent;

public final class ObserverEventProjector {
    // Maximum number of ledger facts scanned per advance call.
    private static final int SCAN_BUDGET = 256;
    /**
     * Caps both the event window and the number of held outcomes; the oldest is dropped first.
     */
    private static final int WINDOW = 128;
    private final ArrayDeque<ObserverEvent> window = new ArrayDeque<>();
    /**
     * Insertion-ordered, so the first key is the oldest held outcome when the cap is exceeded.
     */
    private final Map<Long, RecordedFact<VoteOutcomeRecord>> outcomes = new LinkedHashMap<>();
    /**
     * Id of the last fact read; every id from here up to latestFactId must exist, since a missing
     * one makes orElseThrow throw.
     */
    private long cursor;
    private long revision;
    /**
     * Immutable copy rebuilt only when an event was appended, so callers may keep it while the
     * window changes.
     */
    private List<ObserverEvent> snapshot = List.of();

    /**
     * Reads at most SCAN_BUDGET facts per call; with cursor 100 and latest id 1000 it reads facts
     * 101 to 356, leaving the rest for later calls.
     */
    public void advance(MatchLedger ledger) {
        long end = Math.min(ledger.latestFactId(), cursor + SCAN_BUDGET);
        boolean changed = false;
        while (cursor < end) {
            RecordedFact<?> fact = ledger.fact(++cursor).orElseThrow();
            Object value = fact.value();
            if (value instanceof VoteLockedRecord vote) {
                append(event(fact, new ObserverEvent.LockedVote(vote.nominationId(), vote.voter(),
                        vote.shown(), vote.sequence())));
                changed = true;
            } else if (value instanceof BallotCheckpointRecord checkpoint) {
                List<ObserverEvent.Row> rows = checkpoint.votes().stream().map(row ->
                        new ObserverEvent.Row(row.voter(), row.shown(), row.counted(),
                                row.baseCause(), row.changes().stream()
                                .map(change -> change.cause().reasonId()).toList())).toList();
                append(event(fact, new ObserverEvent.Checkpoint(checkpoint.nominationId(), rows)));
                changed = true;
            } else if (value instanceof VoteOutcomeRecord outcome) {
                // Outcomes are held until the matching ballot close reports the board update.
                outcomes.put(outcome.nominationId(), new RecordedFact<>(fact.id(), fact.context(), outcome));
                // Past WINDOW held outcomes the oldest is evicted; its ballot close then yields no
                // outcome event.
                if (outcomes.size() > WINDOW) outcomes.remove(outcomes.keySet().iterator().next());
            } else if (value instanceof BallotCloseRecord close) {
                // The held outcome is removed whether or not the close produces an event.
                RecordedFact<VoteOutcomeRecord> pendingOutcome = outcomes.remove(close.nominationId());
                // An interrupted ballot emits Interrupted even when an outcome was held,
                // discarding that outcome.
                if (close.status() == BallotCloseRecord.Status.INTERRUPTED_BY_MATCH_END) {
                    append(event(fact, new ObserverEvent.Interrupted(close.nominationId())));
                    changed = true;
                } else if (pendingOutcome != null && close.boardUpdate() != null) {
                    VoteOutcomeRecord result = pendingOutcome.value();
                    // Any board update other than Added or Replaced maps to REJECTED.
                    var board = close.boardUpdate() instanceof BoardUpdate.Added
                            ? ObserverEvent.BoardDisposition.ADDED
                            : close.boardUpdate() instanceof BoardUpdate.Replaced
                            ? ObserverEvent.BoardDisposition.REPLACED
                            : ObserverEvent.BoardDisposition.REJECTED;
                    // The outcome event carries the outcome fact's id, round and phase, not those
                    // of the close.
                    append(event(pendingOutcome, new ObserverEvent.Outcome(result.nominationId(),
                            result.nominee(), result.yesVotes(), result.requiredVotes(), result.qualified(),
                            result.placementScore(), board)));
                    changed = true;
                }
            } else if (value instanceof ActionResolutionRecord action) {
                append(event(fact, new ObserverEvent.ActionResolution(action.executionId().value(),
                        action.actor(), action.abilityId(), action.status())));
                changed = true;
            }
        }
        // Revision advances once per call that produced events, however many were appended.
        if (changed) {
            snapshot = List.copyOf(window);
            revision++;
        }
    }

    private static ObserverEvent event(RecordedFact<?> fact, ObserverEvent.Detail detail) {
        return new ObserverEvent(fact.id(), fact.context().round(), fact.context().phase(), detail);
    }

    private void append(ObserverEvent event) {
        window.addLast(event);
        if (window.size() > WINDOW) window.removeFirst();
    }

    public long revision() {
        return revision;
    }

    public List<ObserverEvent> snapshot() {
        return snapshot;
    }
}
