/*
 * Registers two night choices that act by recording causal facts for other systems, not by
 * changing players directly. Both are available every night and target one other living player.
 * The censor's ObservationDelay is recorded at the information-modifier step for the current
 * round. The ballot thief's FirstYesVoteRule is recorded at the control step for the next round.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.FirstYesVoteRule;
import net.dornerex.veiled.game.mechanics.schedule.ObservationDelay;

public final class MeetingControlAbilities {
	private MeetingControlAbilities() {
	}

	public static void registerCensor() {
		AbilityBuilders.requiredNightAction("censor_choose", TargetRules.OTHER_LIVING_PLAYER,
				TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
				ResolutionStep.INFORMATION_MODIFIERS, (context, intent, out) -> {
					// Records who chose whom, tagged with the round in which the choice resolves.
					out.causalFact(new ObservationDelay(intent.actorId(),
							((AbilityTarget.PlayerTarget) intent.target()).playerId(), context.session().round()));
					return true;
				});
	}

	public static void registerBallotThief() {
		AbilityBuilders.requiredNightAction("ballot_thief_choose", TargetRules.OTHER_LIVING_PLAYER,
				TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
				ResolutionStep.CONTROL, (context, intent, out) -> {
					java.util.UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
					// The rule key includes the execution id, so each use gets its own key. It
					// applies one round later; for example, a choice made in round 3 yields a rule
					// for round 4.
					out.causalFact(new FirstYesVoteRule(intent.actorId(), target,
							"ballot_thief:" + context.executionId(), "ballot_thief_choose",
							context.session().round() + 1, 20));
					return true;
				});
	}
}
