/*
 * Tracks harbinger marks stored as history facts and applies each one a round later: a mark made
 * in round r is read while the session is in round r + 1. The two attackMark lookups find that
 * mark; the second one returns it only for the living bad-team instigator who now holds the
 * marking role after successions. locked records a HarbingerAttackLocked fact when a real
 * harbinger_kill is locked, replacedNightAttack tells whether another lethal night ability is
 * displaced by a mark, and announceMorning publishes each mark to all players.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.role.SuccessionRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.state.GameSession;

public final class HarbingerCommitments {
	private HarbingerCommitments() {}

	public record HarbingerMark(UUID source, UUID target, int round, int roleGeneration) implements HistoryFact {}

	public record HarbingerAttackLocked(ActionExecutionId executionId, HarbingerMark mark, UUID holder, int roleGeneration) implements HistoryFact {}

	/**
	 * Returns the first mark in timeline order whose round is the previous one, without checking
	 * who holds it. In round 5, only marks from round 4 match.
	 */
	public static Optional<HarbingerMark> attackMark(GameSession session) {
		return session.ledger().timeline().stream().map(RecordedFact::value)
				.filter(HarbingerMark.class::isInstance).map(HarbingerMark.class::cast)
				.filter(mark -> mark.round() + 1 == session.round()).findFirst();
	}

	public static Optional<HarbingerMark> attackMark(GameSession session, GamePlayer actor) {
		if (!actor.alive() || actor.effectiveTeam() != Team.BAD
				|| actor.role().definition().archetype() != RoleArchetype.INSTIGATOR) {
			return Optional.empty();
		}
		return session.selectedRoles().facts(HarbingerMark.class).stream()
				.filter(mark -> mark.round() + 1 == session.round())
				.filter(mark -> {
					// Follow role successions from the marking holder to whoever holds the mark now.
					var holder = mark.source();
					var generation = mark.roleGeneration();
					// This is a single pass over the succession facts in their stored order. A
					// mark from A at generation 1, with successions A/1 to B/2 and then B/2 to
					// C/3, ends on C at generation 3. If the second record came first, the pass
					// would stop at B.
					for (var succession : session.selectedRoles().facts(SuccessionRecord.class)) {
						if (succession.predecessor().player().equals(holder)
								&& succession.predecessor().roleGeneration() == generation) {
							holder = succession.successorAfter().player();
							generation = succession.successorAfter().roleGeneration();
						}
					}
					// Both the player id and the role generation must match, so the same player
					// after a role change no longer holds the mark.
					return actor.id().equals(holder) && actor.roleGeneration() == generation;
				})
				.findFirst();
	}

	/**
	 * Apparent uses, and any ability other than harbinger_kill, are ignored. The fact is written
	 * only when the actor holds a mark from the previous round.
	 */
	public static void locked(GameSession session, LockedNightAction action) {
		if (!action.ability().definition().id().equals("harbinger_kill")
				|| action.ability().nature() == AbilityNature.APPARENT) {
			return;
		}
		attackMark(session, session.player(action.actor()))
				.ifPresent(mark -> session.ledger().causalFact(session.factContext(),
						new HarbingerAttackLocked(action.executionId(), mark, action.actor(),
								action.ownerRoleGeneration())));
	}

	public static boolean replacedNightAttack(GameSession session, GamePlayer actor, AbilityInstance ability) {
		// Apparent abilities consult apparentRoles and also exclude hydra_consensus, while real
		// ones need a held mark and an active or each-night trigger. Both kinds need the
		// protection-and-lethal resolution step.
		if (ability.nature() == AbilityNature.APPARENT) {
			return !ability.definition().id().equals("harbinger_kill")
					&& !ability.definition().id().equals("hydra_consensus")
					&& session.apparentRoles().harbingerAttack(actor)
					&& ability.definition().resolutionStep() == ResolutionStep.PROTECTION_AND_LETHAL;
		}
		return !ability.definition().id().equals("harbinger_kill")
				&& attackMark(session, actor).isPresent()
				&& ability.definition().resolutionStep() == ResolutionStep.PROTECTION_AND_LETHAL
				&& (ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT
						|| ability.definition().trigger() == AbilityTrigger.EACH_NIGHT);
	}

	public static void announceMorning(GameSession session) {
		for (var fact : session.ledger().timeline()) {
			// Every matching mark gets its own notice, which is recorded as a declaration and also
			// shown to all players.
			if (fact.value() instanceof HarbingerMark mark && mark.round() + 1 == session.round()) {
				var notice = new PublicNoticeEffect("public.veiled.harbinger.title",
						"public.veiled.harbinger.marked", session.playerName(mark.target()));
				session.recordPublicDeclaration(notice);
				session.presentation().noticeAll(new MatchNotice(
						MatchNotice.Kind.PUBLIC_DECLARATION, notice.titleTranslationKey(),
						notice.subtitleTranslationKey(), notice.argument(), "declaration"));
			}
		}
	}
}
