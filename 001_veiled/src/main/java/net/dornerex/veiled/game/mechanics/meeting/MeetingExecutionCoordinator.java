/*
 * Carries a meeting through its execution stage. startExecution snapshots the board's order,
 * queues councillors who still hold a veto and starts positioning. tickExecutionPositioning then
 * waits for stable resolution, remaining veto offers and the positioning deadline before switching
 * to EXECUTING. tickExecution executes one living nominee per interval and finishes each only once
 * resolution is stable. It ends the meeting when none remain, or the game when a win condition is
 * met.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.meeting.MeetingRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.position.PositionAssignments;

final class MeetingExecutionCoordinator {
    private final GameSession session;
    private final MeetingController meeting;
    private final MeetingPositioningCoordinator positioning;
    /**
     * Snapshot of the board order taken at startExecution; a veto replaces it with a filtered
     * copy.
     */
    private List<BoardEntry> pendingExecutions = List.of();
    /**
     * Cursor into pendingExecutions; entries before it have been attempted or skipped as dead.
     */
    private int executionIndex;
    /**
     * Set between an execution and its completion while resolution is not yet stable.
     */
    private ExecutionRecord pendingExecution;
    /**
     * No new execution starts before this tick.
     */
    long nextExecutionEndTick;
    private final Deque<UUID> pendingVetoes = new ArrayDeque<>();

    MeetingExecutionCoordinator(GameSession session, MeetingController meeting, MeetingPositioningCoordinator positioning) {
        this.session = session;
        this.meeting = meeting;
        this.positioning = positioning;
    }

    /**
     * nextExecutionEndTick is left as is; beginExecuting sets it before tickExecution reads it.
     */
    void reset() {
        this.pendingExecutions = List.of();
        this.executionIndex = 0;
        this.pendingExecution = null;
        this.pendingVetoes.clear();
    }

    void startExecution(long tick) {
        meeting.clearEarlyEndVote();
        pendingExecutions = meeting.executionBoard.executionOrder();
        executionIndex = 0;
        if (session.journal() != null) {
            session.journal().committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.ExecutionOrder(
                    pendingExecutions)));
        }
        // An empty board ends the meeting at once, after the order has been journalled.
        if (pendingExecutions.isEmpty()) {
            meeting.finishMeeting();
            return;
        }
        positioning.beginExecutionPositioning(pendingExecutions, tick);
        meeting.setState(MeetingState.EXECUTION_POSITIONING);
        // Living players with a usable councillor_veto are queued in seat order.
        session.playersBySeat().stream()
                .filter(player -> player.alive()
                        && player.abilities().stream().anyMatch(ability ->
                        ability.definition().id().equals("councillor_veto") && ability.hasUses()))
                .map(GamePlayer::id)
                .forEach(pendingVetoes::addLast);
        // Each pass offers the next councillor; the loop stops when the queue empties or no
        // executions remain.
        while (offerNextVeto()) {
        }
        session.views().publishAll();
    }

    void tickExecutionPositioning(long tick) {
        if (!session.resolution().stable()) return;
        if (offerNextVeto()) return;
        // The deadline and force deadline are set to the same tick, so nominees still outside when
        // it passes are forced in at once.
        if (tick < positioning.executionPositioningDeadline) return;
        if (pendingExecutions.isEmpty()) {
            meeting.finishMeeting();
            return;
        }
        var players = livingPendingExecutions().stream().map(BoardEntry::nominee).toList();
        if (session.positionController().allConnectedPlayersInside(players.stream().map(session::player).toList())) {
            beginExecuting(tick);
            return;
        }
        if (tick >= positioning.executionPositioningForceDeadline) {
            session.positionController().forceIntoPosition(players);
            beginExecuting(tick);
        }
    }

    private void beginExecuting(long tick) {
        meeting.setState(MeetingState.EXECUTING);
        nextExecutionEndTick = TickMath.deadline(tick, session.config().executionIntervalTicks());
        session.views().publishAll();
    }

    void tickExecution(long tick) {
        if (!session.resolution().stable()) return;
        // A record left waiting for stable resolution is finished before any new execution starts.
        if (pendingExecution != null) {
            completeExecution(tick);
            return;
        }
        if (tick < nextExecutionEndTick) return;
        var next = nextLivingScheduledExecution();
        if (next == null) {
            meeting.finishMeeting();
            return;
        }
        session.positionController().forceIntoPosition(List.of(next.nominee()));
        pendingExecution = session.executePlayerRecord(next.nominee(), next.nominationId());
        // A null record drops that nominee from the board; the cursor has already moved past it,
        // so the next tick tries the following entry.
        if (pendingExecution == null) {
            meeting.executionBoard.remove(next.nominee());
            return;
        }
        // If resolution is already stable the execution completes this tick; otherwise the branch
        // above completes it on a later stable tick.
        if (session.resolution().stable()) completeExecution(tick);
    }

    private void completeExecution(long tick) {
        UUID executed = pendingExecution.player();
        pendingExecution = null;
        meeting.executionBoard.remove(executed);
        // An execution that ended the game needs no win check or further scheduling.
        if (session.phase() == MatchPhase.GAME_END) {
            meeting.executionBoard.clear();
            session.views().publishAll();
            return;
        }
        session.positionController().assign(executed, PositionAssignments.meetingArea(
                session.map().meetingArea()));
        if (session.checkWinConditions()) {
            session.ledger().meeting(
                    session.factContext(), new MeetingRecord(session.round(), meeting.executionAttemptsPerformed()));
            meeting.setState(MeetingState.FINISHED);
            meeting.executionBoard.clear();
            session.beginGameEnd();
            return;
        }
        // Only entries from the cursor onward are checked: with order [A, B, C], cursor 2 and C
        // dead, the meeting finishes.
        boolean hasLivingExecution = pendingExecutions.subList(executionIndex, pendingExecutions.size()).stream()
                .anyMatch(entry -> session.player(entry.nominee()).alive());
        if (!hasLivingExecution) meeting.finishMeeting();
        else {
            nextExecutionEndTick = TickMath.deadline(tick, session.config().executionIntervalTicks());
            session.views().publishAll();
        }
    }

    /**
     * Consumes each entry it passes, so a returned entry is never offered again.
     */
    private BoardEntry nextLivingScheduledExecution() {
        while (executionIndex < pendingExecutions.size()) {
            var entry = pendingExecutions.get(executionIndex++);
            if (session.player(entry.nominee()).alive()) return entry;
        }
        return null;
    }

    private List<BoardEntry> livingPendingExecutions() {
        return pendingExecutions.stream()
                .filter(entry -> session.player(entry.nominee()).alive())
                .toList();
    }

    void repositionLivingScheduledExecutions() {
        positioning.positionExecutionBoard(livingPendingExecutions(), session.currentTick(), positioning.boardTransitionTiming());
    }

    /**
     * Returns true when it offered a councillor, which tickExecutionPositioning treats as a reason
     * to wait this tick.
     */
    private boolean offerNextVeto() {
        if (pendingVetoes.isEmpty() || pendingExecutions.isEmpty()) return false;
        UUID councillor = pendingVetoes.removeFirst();
        session.resolveEvent(new GameEvent.ExecutionBoardFinalized(session.round(), councillor));
        return true;
    }

    /**
     * Only valid while positioning and for the nominee's current nomination. The nominee is
     * removed from the board first so allowMeetingMovement releases them too; then the remaining
     * nominees are placed again.
     */
    void veto(UUID player, long nominationId) {
        var entry = meeting.boardEntry(player);
        if (meeting.state() != MeetingState.EXECUTION_POSITIONING
                || entry == null
                || entry.nominationId() != nominationId) {
            throw new IllegalStateException("Stale execution-board veto");
        }
        meeting.executionBoard.remove(player);
        pendingExecutions = pendingExecutions.stream()
                .filter(value -> value.nominationId() != nominationId)
                .toList();
        positioning.allowMeetingMovement();
        repositionLivingScheduledExecutions();
    }
}
