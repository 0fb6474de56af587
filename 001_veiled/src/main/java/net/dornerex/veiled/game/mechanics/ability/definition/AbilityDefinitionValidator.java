/*
 * Checks an AbilityDefinition against cross-field rules and throws IllegalArgumentException,
 * naming the ability id, at the first rule it breaks. Checks run in a fixed order, and later ones
 * rely on earlier ones having passed.
 */
package net.dornerex.veiled.game.mechanics.ability.definition;

import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindowRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;

public final class AbilityDefinitionValidator {
	private AbilityDefinitionValidator() { }
	public static void validate(final AbilityDefinition ability) {
		// A value of -1 is the lowest accepted; -2 is rejected.
		if (ability.maximumUses() < -1) throw invalid(ability, "maximumUses must be >= -1");
		// Abilities with no action window are never selected or locked, so they cannot consume at
		// those moments. ON_LOCK with a NONE window fails here before the more specific ON_LOCK
		// check.
		if (ability.actionWindow() == ActionWindow.NONE && (ability.consumptionTiming() == ConsumptionTiming.ON_SELECTION || ability.consumptionTiming() == ConsumptionTiming.ON_LOCK)) throw invalid(ability, "automatic/triggered abilities cannot consume on selection or lock");
		// ON_LOCK needs a NIGHT window and must resolve at NIGHT_END or NIGHT_LOCK; IMMEDIATE
		// resolution fails.
		if (ability.consumptionTiming() == ConsumptionTiming.ON_LOCK) { if (ability.actionWindow() != ActionWindow.NIGHT) throw invalid(ability, "ON_LOCK requires a NIGHT action window"); if (ability.resolutionTiming() != ResolutionTiming.NIGHT_END && ability.resolutionTiming() != ResolutionTiming.NIGHT_LOCK) throw invalid(ability, "ON_LOCK requires night resolution"); }
		// Any window that ActionWindowRules counts as daytime must resolve IMMEDIATE.
		if (ActionWindowRules.isDaytime(ability.actionWindow()) && ability.resolutionTiming() != ResolutionTiming.IMMEDIATE) throw invalid(ability, "daytime ability cannot resolve at NIGHT_END");
		// The minimum must be at least 0 and the maximum at least the minimum: 0 and 0 pass, but 2
		// and 1 fail.
		if (ability.targetSpec().minimumPlayers() < 0 || ability.targetSpec().maximumPlayers() < ability.targetSpec().minimumPlayers()) throw invalid(ability, "invalid target player count");
		// This null check must come first, because the next two rules call methods on the timeout
		// policy.
		if (ability.triggerInteraction() != TriggerInteraction.AUTOMATIC && ability.promptTimeoutPolicy() == null) throw invalid(ability, ability.choiceRequirement() == ChoiceRequirement.REQUIRED ? "required prompted ability must define timeout behavior" : "prompted ability has no timeout policy");
		// A prompted, required ability must have a timeout policy that guarantees recovery when
		// the player disconnects.
		if (ability.triggerInteraction() != TriggerInteraction.AUTOMATIC && ability.choiceRequirement() == ChoiceRequirement.REQUIRED && !ability.promptTimeoutPolicy().guaranteesDisconnectedRecovery()) throw invalid(ability, "required prompted ability must define disconnect recovery");
		// Skipped when a resolver exists, since the target kind then comes from the context rather
		// than the fixed targetSpec.
		if (ability.triggerInteraction() != TriggerInteraction.AUTOMATIC && ability.choiceRequirement() == ChoiceRequirement.REQUIRED && ability.targetSpecResolver() == null && !ability.promptTimeoutPolicy().supportsDisconnectedRecovery(ability.targetSpec().kind())) throw invalid(ability, "disconnect recovery policy does not support target kind " + ability.targetSpec().kind());
		// EACH_NIGHT abilities fire without player input, so their window must be NONE.
		if (ability.trigger() == AbilityTrigger.EACH_NIGHT && ability.actionWindow() != ActionWindow.NONE) throw invalid(ability, "automatic nightly ability must not have an action window");
		// Target rule and effect may be null when the builder or constructors are used, so their
		// absence is caught here.
		if (ability.eventRule() == null || ability.targetRule() == null || ability.effect() == null) throw invalid(ability, "incomplete ability definition");
		// A START_OF_GAME ability must use the NEVER reset policy.
		if (ability.trigger() == AbilityTrigger.START_OF_GAME && ability.resetPolicy() != UseResetPolicy.NEVER) throw invalid(ability, "starting information cannot reset");
	}
	/**
	 * Builds the exception without throwing it, so each check reads as throw invalid(...) and the
	 * message takes the form "Invalid ability <id>: <reason>".
	 */
	private static IllegalArgumentException invalid(final AbilityDefinition ability, final String message) { return new IllegalArgumentException("Invalid ability " + ability.id() + ": " + message); }
}
