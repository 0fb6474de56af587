/*
 * Computes how many approvals are needed to end a meeting early.
 */
package net.dornerex.veiled.game.meeting;

public final class EarlyEndThresholds {
    private EarlyEndThresholds() {
    }

    public static int requiredApprovals(int eligiblePlayers) {
        if (eligiblePlayers < 0) throw new IllegalArgumentException("eligiblePlayers < 0");
        // The result is n minus floor(n/3), which is two thirds rounded up: 10 players need 7
        // approvals and 4 players need 3.
        return eligiblePlayers - (eligiblePlayers / 3);
    }
}
