package net.dornerex.veiled.game.mechanics.meeting;

/** Exact rounded-up two-thirds approval threshold for early meeting end. */
public final class EarlyEndThresholds {

    private EarlyEndThresholds() {}

    public static int requiredApprovals(int eligiblePlayers) {
        if (eligiblePlayers < 0) {
            throw new IllegalArgumentException("eligiblePlayers < 0");
        }
        // n - n/3 rounds two-thirds up, so 7 eligible need 7 - 2 = 5 approvals and 0 eligible need
        // 0.
        return eligiblePlayers - eligiblePlayers / 3;
    }
}
