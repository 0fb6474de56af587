/*
 * Issues position assignments and deadlines for each stage of a meeting. Every player goes to
 * their seat at the start, then moves freely in the meeting area; board nominees go into execution
 * slots, and the others go back to their seats. The deadline fields are read elsewhere in the
 * package to decide when a stage may advance; each force deadline is set equal to its plain
 * deadline here.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import java.util.HashSet;
import java.util.List;

import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.PositionAssignments;
import net.dornerex.veiled.position.PositionConstraint;
import net.dornerex.veiled.position.PositionTiming;

final class MeetingPositioningCoordinator {
    private final GameSession session;
    private final MeetingController meeting;
    long positioningDeadline;
    long positioningForceDeadline;
    long returnToSeatsDeadline;
    long executionPositioningDeadline;
    long executionPositioningForceDeadline;

    MeetingPositioningCoordinator(GameSession session, MeetingController meeting) {
        this.session = session;
        this.meeting = meeting;
    }

    /**
     * Each player from session.players() moves to their slot's meeting seat and is held there
     * after arrival; the deadline is the same length as the transition.
     */
    void assignInitialPositions(long tick) {
        var timing = new PositionTiming(session.config().meetingPositioningTicks());
        for (var player : session.players()) {
            session.positionController().assignAndTransition(
                    player.id(),
                    PositionAssignments.containAfterArrival(
                            PositionKind.MEETING_SEAT,
                            session.slot(player).meetingSeat()),
                    tick,
                    timing);
        }
        positioningDeadline = TickMath.deadline(tick, session.config().meetingPositioningTicks());
        positioningForceDeadline = positioningDeadline;
    }

    /**
     * Only players outside the meeting area's horizontal region are teleported, to whatever
     * assignment they hold.
     */
    void teleportOutsideMeetingArea() {
        for (var player : session.players()) {
            if (!session.positionController().inside(
                    player.id(),
                    new PositionConstraint.Horizontal(session.map().meetingArea().horizontalRegion()))) {
                session.positionController().teleportToAssignment(player.id());
            }
        }
    }

    void beginExecutionPositioning(List<BoardEntry> entries, long tick) {
        var timing = new PositionTiming(session.config().executionPositioningTicks());

        // All non-executing players return to ordinary meeting movement.
        allowMeetingMovement();

        positionExecutionBoard(entries, tick, timing);

        // Uses the longer of the positioning time and the prompt timeout; for example, 100 and 200
        // ticks give a deadline of tick + 200.
        executionPositioningDeadline = TickMath.deadline(
                tick,
                Math.max(session.config().executionPositioningTicks(), session.config().triggeredPromptTimeoutTicks()));
        executionPositioningForceDeadline = executionPositioningDeadline;
    }

    void allowMeetingMovement() {
        for (var player : session.players()) {
            // Board nominees are skipped so their execution-slot assignment stays in place.
            if (meeting.executionBoard.contains(player.id())) continue;
            session.positionController().assign(player.id(), PositionAssignments.meetingArea(
                    session.map().meetingArea()));
        }
    }

    /**
     * Nominees left on the board stay in their execution slots; the deadline is taken from the
     * timing's arrival ticks.
     */
    void beginReturnToSeats(long tick) {
        var timing = new PositionTiming(session.config().nominationReturnToSeatsTicks());
        returnToSeatsDeadline = TickMath.deadline(tick, timing.arrivalTicks());
        for (var player : session.players()) {
            if (meeting.executionBoard.contains(player.id())) continue;
            session.positionController().assignAndTransition(
                    player.id(),
                    PositionAssignments.containAfterArrival(
                            PositionKind.MEETING_SEAT,
                            session.slot(player).meetingSeat()),
                    tick,
                    timing);
        }
    }

    /**
     * The first pass records slots already held by a listed nominee, who keeps them; the second
     * pass gives every other nominee the first free slot in map order. With slots A, B and C, X
     * already in B and Y new, Y gets A.
     */
    void positionExecutionBoard(List<BoardEntry> entries, long tick, PositionTiming timing) {
        var occupied = new HashSet<PositionRegion>();
        for (var entry : entries) {
            var current = session.positionFor(entry.nominee());
            if (current != null
                    && current.kind() == PositionKind.EXECUTION_SLOT
                    && session.map().executionPositions().contains(current.target())) {
                occupied.add(current.target());
            }
        }
        for (var entry : entries) {
            var current = session.positionFor(entry.nominee());
            if (current != null
                    && current.kind() == PositionKind.EXECUTION_SLOT
                    && occupied.contains(current.target())) continue;
            // Throws NoSuchElementException when nominees outnumber free execution slots.
            PositionRegion region = (PositionRegion) session.map().executionPositions().stream()
                    .filter(position -> !occupied.contains(position))
                    .findFirst()
                    .orElseThrow();
            occupied.add(region);
            session.positionController().assignAndTransition(
                    entry.nominee(),
                    PositionAssignments.containAfterArrival(
                            PositionKind.EXECUTION_SLOT,
                            region),
                    tick,
                    timing);
        }
    }

    /**
     * Same timing as beginExecutionPositioning, for repositioning after the board changes.
     */
    PositionTiming boardTransitionTiming() {
        return new PositionTiming(session.config().executionPositioningTicks());
    }
}
