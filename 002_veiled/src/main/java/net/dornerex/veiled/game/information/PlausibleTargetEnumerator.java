/*
 * Lists every target an ability could legally take. It builds all raw targets of the spec's shape
 * from the players in seat order, then keeps only those that AbilityTargetValidator accepts.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTargetValidator;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.player.GamePlayer;

public final class PlausibleTargetEnumerator {
	private PlausibleTargetEnumerator() {
	}

	public static List<AbilityTarget> enumerate(
			GameSession session,
			GamePlayer actor,
			AbilityInstance ability,
			TargetSpec spec) {
		List<AbilityTarget> candidates = new ArrayList<>();
		switch (spec.kind()) {
			case NONE -> candidates.add(new AbilityTarget.NoTarget());
			case PLAYER -> session.playersBySeat()
					.forEach(player -> candidates.add(new AbilityTarget.PlayerTarget(player.id())));
			case PLAYER_LIST -> {
				List<UUID> players = session.playersBySeat().stream().map(GamePlayer::id).toList();
				// Every size from minimum to maximum is tried: with 5 players and sizes 2 to 3
				// this gives 10 + 10 = 20 lists, and a minimum above the maximum gives none.
				for (int size = spec.minimumPlayers(); size <= spec.maximumPlayers(); size++) {
					combinations(players, size, 0, new ArrayList<>(), candidates);
				}
			}
			// Other target kinds return an empty list without running the validator.
			default -> {
				return List.of();
			}
		}
		return candidates.stream()
				.filter(target -> AbilityTargetValidator.valid(session, actor, ability, spec, target))
				.toList();
	}

	/**
	 * Builds combinations in seat order by picking only later indexes, so each set appears once. A
	 * required size of 0 adds one empty list.
	 */
	private static void combinations(
			List<UUID> players,
			int required,
			int start,
			List<UUID> current,
			List<AbilityTarget> output) {
		if (current.size() == required) {
			output.add(new AbilityTarget.PlayerListTarget(current));
			return;
		}
		for (int index = start; index < players.size(); index++) {
			// Each branch gets its own copy, so a finished list is never changed afterwards.
			List<UUID> next = new ArrayList<>(current);
			next.add(players.get(index));
			combinations(players, required, index + 1, next, output);
		}
	}
}
