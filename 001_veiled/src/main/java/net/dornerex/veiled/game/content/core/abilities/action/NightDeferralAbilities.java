/*
 * Registers the ice witch's single deferral. It takes no target and has one use that never resets,
 * so it can be used once per session. It is offered only when no deferral is active and the night
 * is not itself a received deferred night. It resolves deferred at the control step, timed to
 * night lock, and a dysfunctional witch produces no effect. On resolution it records a
 * NightDeferred fact for the current round and posts a public notice.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PublicNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.night.NightDeferralService;

public final class NightDeferralAbilities {
	private NightDeferralAbilities() {
	}

	public static void registerIceWitch() {
		// Both checks must pass, so a deferral can neither overlap another nor be started during a
		// night that is being received as deferred.
		AbilityBuilders.nightAction("ice_witch_defer", TargetRules.NONE, TargetSpec.none(),
				context -> !context.session().nightDeferrals().receivingDeferredNight()
						&& !context.session().nightDeferrals().active(), 1, UseResetPolicy.NEVER,
				ActionPolicy.deferred(ResolutionStep.CONTROL).withResolutionTiming(ResolutionTiming.NIGHT_LOCK),
				DysfunctionPolicy.NO_EFFECT, ActionVisibility.PRIVATE, (context, intent, out) -> {
					out.causalFact(new NightDeferralService.NightDeferred(
							context.session().round(), intent.actorId()));
					// The action's visibility is private, but this notice publicly names the
					// witch.
					out.publicNotice(new PublicNoticeEffect("public.veiled.ice_witch.title",
							"public.veiled.ice_witch.deferred", context.session().playerName(intent.actorId())));
					return true;
				});
	}
}
