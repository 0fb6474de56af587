/*
 * Tracks how many yes votes a dead player has spent against a fixed maximum.
 */
package net.dornerex.veiled.game.player;

public final class VotingState {
    private int deadYesVotesUsed;
    private final int deadYesVotesMaximum;

    public VotingState(int deadYesVotesMaximum) {
        this.deadYesVotesMaximum = deadYesVotesMaximum;
    }

    public boolean hasDeadYesRemaining() {
        return deadYesVotesRemaining() > 0;
    }

    public int deadYesVotesRemaining() {
        // Clamped at 0, so a negative maximum reads as none remaining.
        return Math.max(0, deadYesVotesMaximum - deadYesVotesUsed);
    }

    public boolean consumeDeadYes() {
        // With none remaining, returns false and leaves the used count unchanged.
        if (deadYesVotesRemaining() <= 0) return false;
        deadYesVotesUsed++;
        return true;
    }
}
