/*
 * Two shared ActionPolicy presets, one for information and one deferred to POST_LETHAL; both
 * resolve after the actor dies and check targets only at selection.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.game.ability.PendingActionDeathPolicy;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;

final class CoreActionPolicies {
	private CoreActionPolicies() {
	}

	static final ActionPolicy LOCKED_INFORMATION = ActionPolicy.information()
		.withPendingDeathPolicy(PendingActionDeathPolicy.RESOLVE_AFTER_DEATH)
		.withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
	static final ActionPolicy LOCKED_POST_LETHAL = ActionPolicy.deferred(ResolutionStep.POST_LETHAL)
		.withPendingDeathPolicy(PendingActionDeathPolicy.RESOLVE_AFTER_DEATH)
		.withTargetValidation(TargetValidationPolicy.SELECTION_ONLY);
}
