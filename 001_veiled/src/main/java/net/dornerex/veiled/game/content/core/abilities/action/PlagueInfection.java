/*
 * Helpers for a plague that spreads through statuses. A target's role archetype decides between an
 * immediate special-kind kill and a PLAGUE_INFECTED status tied to the source. The status lasts
 * until the source dies, and infectedBy looks up that status for a given source.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

final class PlagueInfection {
	private PlagueInfection() {
	}

	/**
	 * True only when the target carries a PLAGUE_INFECTED status whose source is the given id.
	 */
	static boolean infectedBy(GameSession session, GamePlayer target, UUID source) {
		return session.statuses().find(target, CoreStatuses.PLAGUE_INFECTED, source).isPresent();
	}

	static void apply(ResolutionAccumulator effects, UUID source, GamePlayer target,
			LifeBoundary sourceLife, GamePlayer sourcePlayer) {
		RoleArchetype archetype = target.role().definition().archetype();
		// Burdeners and accomplices are killed outright instead of being infected.
		if (archetype == RoleArchetype.BURDENER || archetype == RoleArchetype.ACCOMPLICE) {
			effects.lethal(new LethalAttempt(source, target.id(), "plague_infection", AttackKind.SPECIAL,
					LethalPolicy.NORMAL));
			return;
		}
		// The archetype kill above happens before this check, so it is queued even when the source
		// is no longer in the same living life. Ordinary targets get no infection once the
		// source's life has changed.
		if (!sourceLife.sameLivingLife(sourcePlayer)) {
			return;
		}
		// The status ends on the source's death, so each infection is owned by one source.
		effects.status(new StatusApplication(source, target.id(), CoreStatuses.PLAGUE_INFECTED, 0,
				new StatusLifetime.SourceDeath()));
	}
}
