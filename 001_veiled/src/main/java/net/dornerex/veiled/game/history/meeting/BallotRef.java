package net.dornerex.veiled.game.history.meeting;

public record BallotRef(int round, long nominationId) {
    /**
     * Zero is allowed for both; only negative values are rejected.
     */
    public BallotRef {
        if (round < 0 || nominationId < 0L) throw new IllegalArgumentException("Invalid ballot reference");
    }
}
