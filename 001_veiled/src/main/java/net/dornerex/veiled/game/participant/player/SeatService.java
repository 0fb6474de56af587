/*
 * Walks players in the seat order supplied by the session, wrapping around the table, to find
 * living neighbours and seat distances.
 */
package net.dornerex.veiled.game.participant.player;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;

/** Clockwise seating and living-player traversal. */
public final class SeatService {
	private final GameSession session;

	public SeatService(GameSession session) {
		this.session = session;
	}

	public List<GamePlayer> clockwise() {
		return session.playersBySeat();
	}

	public GamePlayer nextAlive(GamePlayer player) {
		return searchAlive(player, 1);
	}

	public GamePlayer previousAlive(GamePlayer player) {
		return searchAlive(player, -1);
	}

	public int clockwiseDistance(UUID from, UUID to) {
		List<GamePlayer> players = clockwise();
		int fromIndex = players.indexOf(session.player(from));
		int toIndex = players.indexOf(session.player(to));
		// floorMod keeps the distance non-negative: with five seats, from index 3 to index 1 gives
		// floorMod(-2, 5) = 3.
		return Math.floorMod(toIndex - fromIndex, players.size());
	}

	public int circularDistance(UUID first, UUID second) {
		int forward = clockwiseDistance(first, second);
		// Shorter way round: forward 3 and backward 2 gives 2.
		return Math.min(forward, clockwiseDistance(second, first));
	}

	private GamePlayer searchAlive(GamePlayer start, int direction) {
		List<GamePlayer> players = clockwise();
		int index = players.indexOf(start);
		// Visits every other seat once in the given direction; if none is alive, the starting
		// player itself is returned.
		for (int step = 1; step < players.size(); step++) {
			GamePlayer candidate = players.get(Math.floorMod(index + direction * step, players.size()));
			if (candidate.alive()) return candidate;
		}
		return start;
	}
}
