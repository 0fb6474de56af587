/*
 * Counts the players that the participation rules let count toward a vote, and derives from that
 * count the yes votes needed.
 */
package net.dornerex.veiled.game.mechanics.meeting;

import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Fixed ceiling threshold calculation.
 */
public final class VoteThresholds {

    private VoteThresholds() {
    }

    public static int livingPlayers(GameSession session) {
        return Math.toIntExact(session.players().stream()
                .filter(session.participation()::countsTowardVoteThreshold)
                .count());
    }

    public static int requiredYes(GameSession session) {
        return requiredYes(livingPlayers(session));
    }

    public static int requiredYes(int livingPlayers) {
        if (livingPlayers < 0) {
            throw new IllegalArgumentException("livingPlayers < 0");
        }
        // Integer division gives half rounded up: 7 players need 4, and 6 players need 3.
        return (livingPlayers + 1) / 2;
    }
}
