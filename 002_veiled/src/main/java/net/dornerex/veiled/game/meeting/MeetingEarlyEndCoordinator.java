/*
 * Tracks the single open early-end vote of a meeting's discussion and how many early-end calls
 * each player has made. callEarlyEnd validates a caller and opens the vote with a tick deadline.
 * earlyEndConsensusReached counts approvals among connected, vote-counting players.
 * completeEarlyEnd then clears the vote and hands over to the meeting controller's execution
 * start, while cancelEarlyEndVote clears it with no execution. earlyEndVote is null whenever no
 * vote is open, and nothing in this class resets earlyEndCalls.
 */
package net.dornerex.veiled.game.meeting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.server.GameRuleException;

final class MeetingEarlyEndCoordinator {
    private final GameSession session;
    private final MeetingController meeting;
    EarlyEndVote earlyEndVote;
    /**
     * Per-player count of accepted early-end calls, checked against maxEarlyEndCallsByPlayer.
     */
    final Map<UUID, Integer> earlyEndCalls = new HashMap<>();

    MeetingEarlyEndCoordinator(GameSession session, MeetingController meeting) {
        this.session = session;
        this.meeting = meeting;
    }

    /**
     * The checks run in a fixed order, so the first broken rule names the error. The counter is
     * only raised after every check passes, so a rejected call uses none of the player's
     * allowance.
     */
    void callEarlyEnd(UUID callerId) {
        if (session.phase() != MatchPhase.MEETING || meeting.state() != MeetingState.DISCUSSION) {
            throw new GameRuleException("EARLY_END_NOT_OPEN");
        }
        GamePlayer caller = session.findPlayer(callerId);
        if (caller == null) {
            throw new GameRuleException("UNKNOWN_EARLY_END_CALLER");
        }
        if (!session.participation().canCallEarlyEnd(caller)) {
            throw new GameRuleException("EARLY_END_GHOST_CANNOT_CALL");
        }
        if (!caller.connected()) {
            throw new GameRuleException("EARLY_END_CALLER_DISCONNECTED");
        }
        if (earlyEndVote != null) {
            throw new GameRuleException("EARLY_END_ALREADY_ACTIVE");
        }
        // With a limit of 2, calls with recorded counts 0 and 1 succeed, and a third call sees
        // used=2 and throws.
        int used = earlyEndCalls.getOrDefault(callerId, 0);
        if (used >= session.config().maxEarlyEndCallsByPlayer()) {
            throw new GameRuleException("EARLY_END_CALL_LIMIT_REACHED");
        }
        earlyEndCalls.put(callerId, used + 1);
        earlyEndVote = new EarlyEndVote(callerId, TickMath.deadline(session.currentTick(), session.config().earlyEndVoteTicks()));
        session.audit("early_end_called", callerId.toString());
        session.resolveEvent(new GameEvent.EarlyEndCalled(callerId));
        session.views().publishAll();
    }

    /**
     * Requires an open vote, because earlyEndVote.caller() is read directly. The caller counts as
     * approving whatever their hand state is. Everyone else approves only with a raised hand. An
     * empty electorate returns false, so a vote never passes with nobody eligible.
     */
    boolean earlyEndConsensusReached() {
        List<GamePlayer> electorate = session.players().stream().filter(session.participation()::countsTowardVoteThreshold).filter(GamePlayer::connected).toList();
        if (electorate.isEmpty()) {
            return false;
        }
        int required = EarlyEndThresholds.requiredApprovals(electorate.size());
        UUID caller = earlyEndVote.caller();
        long approvals = electorate.stream().filter(player -> player.id().equals(caller) || session.handState(player.id()) == HandState.UP).count();
        return approvals >= required;
    }

    /**
     * Requires an open vote. The vote is cleared before startExecution runs, so the execution step
     * never sees an early-end vote still active.
     */
    void completeEarlyEnd(long tick) {
        UUID caller = earlyEndVote.caller();
        earlyEndVote = null;
        session.audit("early_end_passed", caller.toString());
        meeting.startExecution(tick);
    }

    /** Cancels `earlyEndVote` and applies the domain cancellation rules. */
    void cancelEarlyEndVote(String reason) {
        if (earlyEndVote == null) {
            return;
        }
        session.audit("early_end_cancelled", reason + ":" + earlyEndVote.caller());
        earlyEndVote = null;
    }

    boolean earlyEndVoteActive() {
        return earlyEndVote != null;
    }

    /**
     * Clamped at zero, so once the deadline has passed this reports 0 rather than a negative
     * count.
     */
    long earlyEndVoteRemainingTicks(long tick) {
        return earlyEndVote == null ? 0L : Math.max(0L, earlyEndVote.endTick() - tick);
    }

    /**
     * Returns a boolean for the same rules callEarlyEnd enforces by throwing; both must change
     * together to stay consistent.
     */
    boolean canCallEarlyEnd(UUID playerId) {
        if (session.phase() != MatchPhase.MEETING || meeting.state() != MeetingState.DISCUSSION || earlyEndVote != null) {
            return false;
        }
        GamePlayer player = session.findPlayer(playerId);
        return player != null && session.participation().canCallEarlyEnd(player) && player.connected() && earlyEndCalls.getOrDefault(playerId, 0) < session.config().maxEarlyEndCallsByPlayer();
    }
}
