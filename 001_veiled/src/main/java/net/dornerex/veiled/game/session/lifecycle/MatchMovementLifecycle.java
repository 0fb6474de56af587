/*
 * Moves players between day, meeting and house positions through the session's position
 * controller. Free day gives every player a free position around the day spawn and clears locks.
 * Return home gives each player a free house target with a transition timed to the return-home
 * length. Each tick then hardens players found inside their house room and ends the phase once all
 * connected players are home or the force deadline passes, locking everyone into their house room.
 */
package net.dornerex.veiled.game.session.lifecycle;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.position.PositionAssignments;
import net.dornerex.veiled.position.PositionConstraint;
import net.dornerex.veiled.position.PositionTiming;

final class MatchMovementLifecycle {
    private final GameSession session;
    /**
     * Both deadlines are set to the same value in startReturnHome, and only the force deadline is
     * read afterward.
     */
    private long returnHomeArrivalDeadline;
    private long returnHomeForceDeadline;

    MatchMovementLifecycle(GameSession session) {
        this.session = session;
    }

    void beginFreeDay() {
        for (final var player : session.players())
            session.positionController().assign(player.id(),
                    PositionAssignments.free(PositionKind.FREE, session.map().daySpawn()));
        session.positionController().clearLocks();
    }

    boolean allPlayersAtMeetingSeats() {
        return session.positionController().allConnectedPlayersInsideTargets(session.players(),
                player -> session.slot(player).meetingSeat());
    }

    void startReturnHome(long tick) {
        returnHomeArrivalDeadline = TickMath.deadline(tick, session.config().returnHomeTicks());
        returnHomeForceDeadline = returnHomeArrivalDeadline;
        final var timing = new PositionTiming(session.config().returnHomeTicks());
        for (final var player : session.players())
            session.positionController().assignAndTransition(player.id(),
                    PositionAssignments.free(PositionKind.HOUSE, session.slot(player).house()), tick, timing);
        session.views().publishAll();
    }

    /**
     * Returns true when return home should end. At least one player must be connected for the
     * all-home check, so with nobody connected it waits for the force deadline.
     */
    boolean tickReturnHome(long tick) {
        boolean changed = false;
        for (final var player : session.players()) {
            // A player not yet home but inside their house room gets a hard room assignment, keyed
            // by seat index, that keeps them there.
            if (session.home(player.id()))
                continue;
            final var room = session.runtimePositions().houseRoom(player.seatIndex());
            if (!session.positionController().inside(player.id(), new PositionConstraint.Room(room)))
                continue;
            session.positionController().assign(player.id(), PositionAssignments.hardRoom(
                    PositionKind.HOUSE, session.slot(player).house(), room));
            changed = true;
        }
        if (changed)
            session.views().publishAll();
        if (session.players().stream().filter(GamePlayer::connected)
                .allMatch(player -> session.home(player.id()))
                && session.players().stream().anyMatch(GamePlayer::connected)) {
            lockPlayersInHouses();
            return true;
        }
        // At the deadline, every player, connected or not, is forced into position and locked.
        if (tick >= returnHomeForceDeadline) {
            session.positionController().forceAllIntoPosition();
            lockPlayersInHouses();
            return true;
        }
        return false;
    }

    /**
     * Gives each player, connected or not, a hard assignment to the house room matching their seat
     * index.
     */
    void lockPlayersInHouses() {
        for (final var player : session.players())
            session.positionController().assign(player.id(),
                    PositionAssignments.hardRoom(PositionKind.HOUSE, session.slot(player).house(),
                            session.runtimePositions().houseRoom(player.seatIndex())));
    }
}
