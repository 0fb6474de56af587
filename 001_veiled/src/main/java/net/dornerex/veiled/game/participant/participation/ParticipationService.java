/*
 * Answers participation questions from the player's life state and whether the DEVOURED status is
 * present.
 */
package net.dornerex.veiled.game.participant.participation;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class ParticipationService {
	private final GameSession session;

	public ParticipationService(GameSession session) {
		this.session = session;
	}

	public boolean canNominate(GamePlayer player) {
		return player.alive();
	}

	public boolean contributesVote(GamePlayer player) {
		return player.alive() && !devoured(player);
	}

	/**
	 * Only checks eligibility; how many dead yes votes remain is tracked by the player's
	 * VotingState.
	 */
	public boolean canSpendDeadYes(GamePlayer player) {
		return !player.alive() && !devoured(player);
	}

	/**
	 * Shares the vote rule, so a devoured living player neither votes nor counts toward the
	 * threshold.
	 */
	public boolean countsTowardVoteThreshold(GamePlayer player) {
		return contributesVote(player);
	}

	public boolean canCallEarlyEnd(GamePlayer player) {
		return player.alive();
	}

	public boolean devoured(GamePlayer player) {
		return devouredStatus(player);
	}

	private boolean devouredStatus(GamePlayer player) {
		return session.statuses().find(player, CoreStatuses.DEVOURED).isPresent();
	}
}
