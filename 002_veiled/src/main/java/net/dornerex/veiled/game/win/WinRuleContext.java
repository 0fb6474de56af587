package net.dornerex.veiled.game.win;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;

/**
 * Context for one role-owned rule: the session, the owning player and that player's role
 * definition.
 */
public record WinRuleContext(GameSession session, GamePlayer owner, RoleDefinition role) {
	public long livingPlayers() {
		return session.players().stream().filter(GamePlayer::alive).count();
	}

	/**
	 * Counts living players whose current role definition has the archetype; zero living players
	 * gives zero.
	 */
	public long livingArchetype(RoleArchetype archetype) {
		return session.players().stream()
				.filter(GamePlayer::alive)
				.filter(player -> player.role().definition().archetype() == archetype)
				.count();
	}

	public boolean hasLivingArchetype(RoleArchetype archetype) {
		return livingArchetype(archetype) > 0;
	}
}
