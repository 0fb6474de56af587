/*
 * Decides whether a night selection may still be admitted, against the current session state.
 * Staleness checks come first, then the ability's owner-life policy, then the usage, grant,
 * status, team and availability checks in order. The conjunctions short-circuit, so the
 * availability rule runs only when every earlier check has passed.
 */
package net.dornerex.veiled.game.mechanics.action.eligibility;

import net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.action.intent.NightSelection;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class ActionAdmissionEligibility {

	private ActionAdmissionEligibility() {}

	/**
	 * Returns true only if the selection still matches the actor's current state and every ability
	 * check passes.
	 */
	public static boolean allowed(GameSession session, NightSelection selection) {
		GamePlayer actor = session.player(selection.intent().actorId());
		AbilityInstance ability = selection.ability();
		// Rejects stale selections: one made in round 3 but checked in round 4 fails, as does one
		// made before the actor's role generation or life revision changed, or for an ability the
		// actor no longer holds.
		if (selection.nightCycle() != session.round()
			|| actor.roleGeneration() != selection.roleGeneration()
			|| actor.lifeRevision() != selection.lifeRevision()
			|| !actor.abilities().contains(ability)) {
			return false;
		}

		boolean lifeAllowed = switch (ability.definition().ownerLifePolicy()) {
			case ALIVE_ONLY -> actor.alive();
			case DEAD_ONLY -> !actor.alive();
			case ALIVE_OR_DEAD -> true;
			// On-death abilities are never admitted as night selections through this path.
			case ON_DEATH_ONLY -> false;
		};
		if (!lifeAllowed) {
			return false;
		}
		// APPARENT abilities skip the team check; the availability context is built with null as
		// its last argument.
		return ability.hasUses()
			&& session.selectedRoles().grantAvailable(ability)
			&& !session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)
			&& !HarbingerCommitments.replacedNightAttack(session, actor, ability)
			&& (ability.nature() == AbilityNature.APPARENT || RoleCapabilities.teamAllows(actor, ability))
			&& ability.definition().availabilityRule().available(
				new AbilityAvailabilityContext(session, actor, ability, null));
	}
}
