/*
 * Switches a player to a new role mid-game. It invalidates and replaces the player's abilities,
 * resets role state, runs the new role's transform hook, records the change in the ledger, shows a
 * splash notice, and returns a RoleChanged event that names the old and new role ids.
 */
package net.dornerex.veiled.game.role;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.RoleChangeRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.network.notice.UiNoticePriority;

public final class RoleService {
	private final GameSession session;

	public RoleService(GameSession session) {
		this.session = session;
	}

	public GameEvent.RoleChanged transform(UUID playerId, RoleDefinition newRole) {
		var player = session.player(playerId);
		// Invalidate all old abilities before they are replaced by the new role's abilities.
		for (var ability : player.abilities()) {
			session.actions().invalidateAbility(ability.instanceId());
		}
		// Read before the definition is replaced; afterwards it would already be the new id, and
		// the record and event would name the new role twice.
		var previous = player.role().definition().id();
		// Current and apparent definitions both become the new role, so any earlier gap between
		// them is dropped.
		player.role().setCurrentDefinition(newRole);
		player.role().setApparentDefinition(newRole);
		player.role().memory().clear();
		player.nextRoleGeneration();
		// Cleared only after the loop above has invalidated the old instances; the list is then
		// rebuilt from the new role's ability ids.
		player.abilities().clear();
		for (var abilityId : newRole.abilityIds()) {
			player.abilities().add(session.newAbilityInstance(player, session.content().ability(abilityId)));
		}
		// Called after the abilities are rebuilt and the role state is reset, so the hook sees the
		// new role's fresh state.
		newRole.setupHook().onTransformInto(session, player, player.role());
		session.ledger().roleChanged(session.factContext(), new RoleChangeRecord(
				session.round(),
				playerId,
				previous,
				newRole.id()
		));
		session.presentation().splash(playerId, "feedback.veiled.role_changed", "", newRole.nameTranslationKey(), UiNoticePriority.LIFE_EVENT, "life");
		return new GameEvent.RoleChanged(playerId, previous, newRole.id());
	}
}
