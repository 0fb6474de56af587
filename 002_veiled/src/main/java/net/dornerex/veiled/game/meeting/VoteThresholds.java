/*
 * Counts the players who count toward the vote threshold and derives the yes votes needed as half
 * that count, rounded up.
 */
package net.dornerex.veiled.game.meeting;

import net.dornerex.veiled.game.GameSession;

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
        if (livingPlayers < 0) throw new IllegalArgumentException("livingPlayers < 0");
        // Half rounded up: 5 players need 3, 4 need 2, and 0 need 0.
        return (livingPlayers + 1) / 2;
    }
}
