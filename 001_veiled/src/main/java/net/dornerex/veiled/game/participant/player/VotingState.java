/*
 * Counts dead yes votes spent against a fixed maximum set when the player is created.
 */
package net.dornerex.veiled.game.participant.player;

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
		// Clamped at 0, so a maximum at or below the used count gives no remaining votes.
		return Math.max(0, deadYesVotesMaximum - deadYesVotesUsed);
	}

	public boolean consumeDeadYes() {
		// Returns false without counting once none are left.
		if (deadYesVotesRemaining() <= 0) return false;
		deadYesVotesUsed++;
		return true;
	}
}
