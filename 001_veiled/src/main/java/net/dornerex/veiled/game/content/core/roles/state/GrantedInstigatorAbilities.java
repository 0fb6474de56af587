/*
 * Adds kill abilities to every seated player whose role archetype is instigator. It grants
 * hostage_kill when any player holds the hostage role, and harbinger_kill when harbinger is a
 * possible role id. Each grant is skipped if the ability is already present, so calling this again
 * adds nothing twice, and it never removes an ability.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class GrantedInstigatorAbilities {
	private GrantedInstigatorAbilities() {}

	public static void refreshPermissions(GameSession session) {
		for (GamePlayer actor : session.playersBySeat()) {
			if (actor.role() != null
					&& actor.role().definition().archetype() == RoleArchetype.INSTIGATOR) {
				var hostage = session.players().stream().anyMatch(player ->
						player.role() != null && player.role().definition().id().equals("hostage"));
				if (hostage && actor.abilities().stream().noneMatch(ability ->
						ability.definition().id().equals("hostage_kill"))) {
					actor.abilities().add(
							session.newAbilityInstance(actor, session.content().ability("hostage_kill")));
				}
				if (session.possibleRoleIds().contains("harbinger")
						&& actor.abilities().stream().noneMatch(ability ->
						ability.definition().id().equals("harbinger_kill"))) {
					actor.abilities().add(
							session.newAbilityInstance(actor, session.content().ability("harbinger_kill")));
				}
			}
		}
	}
}
