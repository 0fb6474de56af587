/*
 * Sets up a match from a role roster. It initializes core match state, then places players in
 * random order across the map's seat slots. It gives each player a role instance and that role's
 * abilities, then runs every role's initial setup hook.
 */
package net.dornerex.veiled.game.setup;

import java.util.ArrayList;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.core.CoreNextRoleSetup;
import net.dornerex.veiled.game.role.RoleInstance;
import net.dornerex.veiled.game.role.RoleRoster;

public final class MatchSetupService {
	private final GameSession session;

	public MatchSetupService(GameSession session) {
		this.session = session;
	}

	public void initialize(RoleRoster roster) {
		CoreNextRoleSetup.initializeMatchState(session, roster);
		var seats = new ArrayList<>(session.random(RandomDomain.SETUP_INFORMATION).shuffled(session.playersBySeat()));
		int lastSeat = session.map().playerSlots().size() - 1;
		for (int index = 0; index < seats.size(); index++) {
			// Spreads seats evenly from 0 to lastSeat. For example, 3 players on 5 slots (lastSeat
			// 4) get seats 0, 2 and 4. A lone player takes seat 0, which avoids dividing by zero.
			int seat = seats.size() == 1 ? 0 : (int) Math.round(index * (double) lastSeat / (seats.size() - 1));
			seats.get(index).setSeatIndex(seat);
		}
		for (var player : session.players()) {
			var role = roster.assignments().get(player.id());
			player.setRole(new RoleInstance(role));
			for (String abilityId : role.abilityIds()) {
				player.abilities().add(session.newAbilityInstance(player, session.content().ability(abilityId)));
			}
		}
		// A separate pass, so every player already has a role and abilities before any hook runs.
		for (var player : session.players()) {
			player.role().definition().setupHook().initialSetup(session, player, player.role());
		}
	}
}
