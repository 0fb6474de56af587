/*
 * Runs the vote that lets players end a free day, or a meeting's discussion, early and move on to
 * executions. callEarlyEnd checks the caller, counts the call against a per-player limit and opens
 * a single timed vote. earlyEndConsensusReached compares raised hands with a threshold.
 * completeEarlyEnd closes the vote and hands over to the meeting's execution stage. earlyEndVote
 * and earlyEndCalls are package-visible state shared with the meeting controller.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

final class MeetingEarlyEndCoordinator {
    private final GameSession session;
    private final MeetingController meeting;
    /**
     * Null when no vote is running; callEarlyEnd refuses a second vote while this is set.
     */
    EarlyEndVote earlyEndVote;
    /**
     * Calls made by each player; this class only increments it and never clears it.
     */
    final Map<UUID, Integer> earlyEndCalls = new HashMap<>();

    MeetingEarlyEndCoordinator(GameSession session, MeetingController meeting) {
        this.session = session;
        this.meeting = meeting;
    }

    void callEarlyEnd(UUID callerId) {
        // Checks run in order, so the first failing rule decides which error is thrown.
        if (!open()) throw new GameRuleException("EARLY_END_NOT_OPEN");
        GamePlayer caller = session.findPlayer(callerId);
        if (caller == null) throw new GameRuleException("UNKNOWN_EARLY_END_CALLER");
        if (!session.participation().canCallEarlyEnd(caller)) throw new GameRuleException("EARLY_END_GHOST_CANNOT_CALL");
        if (!caller.connected()) throw new GameRuleException("EARLY_END_CALLER_DISCONNECTED");
        if (earlyEndVote != null) throw new GameRuleException("EARLY_END_ALREADY_ACTIVE");
        // With a limit of 2, a player's third call fails here; the count rises before the vote
        // opens.
        int calls = earlyEndCalls.getOrDefault(callerId, 0);
        if (calls >= callLimit()) throw new GameRuleException("EARLY_END_CALL_LIMIT_REACHED");
        earlyEndCalls.put(callerId, calls + 1);
        // A free day always gets a fixed 30-second vote; a meeting uses the configured length.
        earlyEndVote = new EarlyEndVote(
                callerId,
                TickMath.deadline(
                        session.currentTick(),
                        session.phase() == MatchPhase.FREE_DAY
                                ? VeiledTicks.seconds(30L)
                                : session.config().earlyEndVoteTicks()));
        session.audit("early_end_called", callerId.toString());
        session.resolveEvent(new GameEvent.EarlyEndCalled(callerId));
        session.views().publishAll();
    }

    /**
     * Requires an active vote, since the caller is read from it. Only connected players count: the
     * living on a free day, otherwise those the participation rules admit. An empty electorate
     * never passes.
     */
    boolean earlyEndConsensusReached() {
        List<GamePlayer> electorate = session.players().stream()
                .filter(player -> session.phase() == MatchPhase.FREE_DAY
                        ? player.alive()
                        : session.participation().countsTowardVoteThreshold(player))
                .filter(GamePlayer::connected)
                .toList();
        if (electorate.isEmpty()) return false;
        int required = EarlyEndThresholds.requiredApprovals(electorate.size());
        UUID caller = earlyEndVote.caller();
        // In a meeting the caller counts as approving without a raised hand, so the caller plus
        // two raised hands gives 3; on a free day the caller needs a raised hand too.
        long approvals = electorate.stream()
                .filter(player -> session.handState(player.id()) == HandState.UP
                        || session.phase() != MatchPhase.FREE_DAY && player.id().equals(caller))
                .count();
        return approvals >= required;
    }

    /**
     * Requires an active vote, which is cleared before execution starts.
     */
    void completeEarlyEnd(long tick) {
        UUID caller = earlyEndVote.caller();
        earlyEndVote = null;
        session.audit("early_end_passed", caller.toString());
        meeting.startExecution(tick);
    }

    void cancelEarlyEndVote(String reason) {
        if (earlyEndVote == null) return;
        session.audit("early_end_cancelled", reason + ":" + earlyEndVote.caller());
        earlyEndVote = null;
    }

    boolean earlyEndVoteActive() {
        return earlyEndVote != null;
    }

    /**
     * Clamped at 0 once the deadline has passed, and 0 when no vote is active.
     */
    long earlyEndVoteRemainingTicks(long tick) {
        return earlyEndVote == null ? 0 : Math.max(0, earlyEndVote.endTick() - tick);
    }

    /**
     * Same rules as callEarlyEnd, returned as a boolean instead of thrown.
     */
    boolean canCallEarlyEnd(UUID playerId) {
        if (!open() || earlyEndVote != null) return false;
        var player = session.findPlayer(playerId);
        return player != null
                && session.participation().canCallEarlyEnd(player)
                && player.connected()
                && earlyEndCalls.getOrDefault(playerId, 0) < callLimit();
    }

    private boolean open() {
        return session.phase() == MatchPhase.FREE_DAY
                || (session.phase() == MatchPhase.MEETING
                        && meeting.state() == MeetingState.DISCUSSION);
    }

    private int callLimit() {
        return session.phase() == MatchPhase.FREE_DAY
                ? 1
                : session.config().maxEarlyEndCallsByPlayer();
    }
}
