/*
 * Describes one ability as an immutable record that groups target and prompt settings in
 * AbilityInputSpec and timing and usage settings in AbilityLifecycleSpec; flat accessors read
 * through to those two parts. The long positional constructors fill defaults and funnel down: the
 * 15- and 21-argument forms call the 26-argument form, which adds checkpoint and automatic-pass
 * defaults, and the 28-argument form packs the values into the two spec objects before reaching
 * the 13-argument form and then the canonical one. AbilityDefinitionBuilder offers named setters
 * instead and also runs AbilityDefinitionValidator, which none of these constructors call.
 */
package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityRule;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRule;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.DeferredCheckpointPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.DeliveryTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRule;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecResolver;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicy;

public record AbilityDefinition(
	String id, String nameTranslationKey, String descriptionTranslationKey,
	AbilityTrigger trigger, AbilityInputSpec input, AbilityLifecycleSpec lifecycle,
	AbilityEffect effect, AbilityAvailabilityRule availabilityRule,
	TriggerInteraction triggerInteraction, PromptVisibility promptVisibility,
	ActionVisibility actionVisibility, EventRule eventRule,
	DysfunctionPolicy dysfunctionPolicy,
	Set<RuleConcept> concepts) {
	/**
	 * Copying concepts comes first, so a null set or null element fails before the other checks.
	 * Input and lifecycle must be present because every delegating accessor dereferences them. A
	 * null eventRule is replaced by the default for the trigger, so later code can assume a value
	 * here.
	 */
	public AbilityDefinition { concepts = Set.copyOf(concepts); Objects.requireNonNull(input); Objects.requireNonNull(lifecycle); eventRule = eventRule == null ? EventRules.defaultFor(trigger) : eventRule; }
	/**
	 * Gives the definition no rule concepts; withConcepts can add them afterwards.
	 */
	public AbilityDefinition(final String id, final String name, final String description, final AbilityTrigger trigger, final AbilityInputSpec input, final AbilityLifecycleSpec lifecycle, final AbilityEffect effect, final AbilityAvailabilityRule availability, final TriggerInteraction interaction, final PromptVisibility promptVisibility, final ActionVisibility visibility, final EventRule eventRule, final DysfunctionPolicy dysfunction) { this(id, name, description, trigger, input, lifecycle, effect, availability, interaction, promptVisibility, visibility, eventRule, dysfunction, Set.of()); }
	/**
	 * Fills every setting this form lacks: validation at selection and resolution, always
	 * available, no target spec, no resolver, automatic interaction, private prompt and action,
	 * the trigger's default event rule, optional choice, SKIP timeout and NO_EFFECT dysfunction.
	 * An OPTIONAL choice then yields AFTER_400_TICKS automatic passing in the 26-argument form.
	 */
	public AbilityDefinition(final String id, final String name, final String description, final AbilityTrigger trigger, final ActionWindow window, final ResolutionTiming timing, final ResolutionStep step, final DeliveryTiming delivery, final ConsumptionTiming consumption, final UseResetPolicy reset, final OwnerLifePolicy life, final PendingActionDeathPolicy pendingDeath, final int maximumUses, final TargetRule targetRule, final AbilityEffect effect) { this(id, name, description, trigger, window, timing, step, delivery, consumption, reset, life, pendingDeath, TargetValidationPolicy.SELECTION_AND_RESOLUTION, maximumUses, targetRule, effect, AbilityAvailability.ALWAYS, TargetSpec.none(), null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, EventRules.defaultFor(trigger), ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP, DysfunctionPolicy.NO_EFFECT); }
	/**
	 * Same as the 15-argument form but takes validation, availability, target spec, interaction
	 * and the two visibilities from the caller; the resolver is still null, so effectiveTargetSpec
	 * returns the fixed targetSpec.
	 */
	public AbilityDefinition(final String id, final String name, final String description, final AbilityTrigger trigger, final ActionWindow window, final ResolutionTiming timing, final ResolutionStep step, final DeliveryTiming delivery, final ConsumptionTiming consumption, final UseResetPolicy reset, final OwnerLifePolicy life, final PendingActionDeathPolicy pendingDeath, final TargetValidationPolicy validation, final int maximumUses, final TargetRule targetRule, final AbilityEffect effect, final AbilityAvailabilityRule availability, final TargetSpec targetSpec, final TriggerInteraction interaction, final PromptVisibility promptVisibility, final ActionVisibility visibility) { this(id, name, description, trigger, window, timing, step, delivery, consumption, reset, life, pendingDeath, validation, maximumUses, targetRule, effect, availability, targetSpec, null, interaction, promptVisibility, visibility, EventRules.defaultFor(trigger), ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP, DysfunctionPolicy.NO_EFFECT); }
	/**
	 * Derives automatic passing from the choice requirement: OPTIONAL gives AFTER_400_TICKS, while
	 * REQUIRED or any other value gives DISABLED. The checkpoint policy is fixed to CASCADE.
	 */
	public AbilityDefinition(final String id, final String name, final String description, final AbilityTrigger trigger, final ActionWindow window, final ResolutionTiming timing, final ResolutionStep step, final DeliveryTiming delivery, final ConsumptionTiming consumption, final UseResetPolicy reset, final OwnerLifePolicy life, final PendingActionDeathPolicy pendingDeath, final TargetValidationPolicy validation, final int maximumUses, final TargetRule targetRule, final AbilityEffect effect, final AbilityAvailabilityRule availability, final TargetSpec targetSpec, final TargetSpecResolver targets, final TriggerInteraction interaction, final PromptVisibility promptVisibility, final ActionVisibility visibility, final EventRule eventRule, final ChoiceRequirement choice, final PromptTimeoutPolicy timeout, final DysfunctionPolicy dysfunction) { this(id, name, description, trigger, window, timing, step, delivery, consumption, reset, life, pendingDeath, validation, maximumUses, targetRule, effect, availability, targetSpec, targets, interaction, promptVisibility, visibility, eventRule, choice, timeout, dysfunction, DeferredCheckpointPolicy.CASCADE, choice == ChoiceRequirement.OPTIONAL ? AutomaticPassPolicy.AFTER_400_TICKS : AutomaticPassPolicy.DISABLED); }
	/**
	 * Splits the flat values by concern: window, target rule, spec, resolver, choice, timeout and
	 * auto-pass go into the input spec; timing, step, delivery, consumption, reset, uses, life,
	 * pending death, validation and checkpoint go into the lifecycle spec.
	 */
	public AbilityDefinition(final String id, final String name, final String description, final AbilityTrigger trigger, final ActionWindow window, final ResolutionTiming timing, final ResolutionStep step, final DeliveryTiming delivery, final ConsumptionTiming consumption, final UseResetPolicy reset, final OwnerLifePolicy life, final PendingActionDeathPolicy pendingDeath, final TargetValidationPolicy validation, final int maximumUses, final TargetRule targetRule, final AbilityEffect effect, final AbilityAvailabilityRule availability, final TargetSpec targetSpec, final TargetSpecResolver targets, final TriggerInteraction interaction, final PromptVisibility promptVisibility, final ActionVisibility visibility, final EventRule eventRule, final ChoiceRequirement choice, final PromptTimeoutPolicy timeout, final DysfunctionPolicy dysfunction, final DeferredCheckpointPolicy checkpoint, final AutomaticPassPolicy automaticPass) { this(id, name, description, trigger, new AbilityInputSpec(window, targetRule, targetSpec, targets, choice, timeout, automaticPass), new AbilityLifecycleSpec(timing, step, delivery, consumption, reset, maximumUses, life, pendingDeath, validation, checkpoint), effect, availability, interaction, promptVisibility, visibility, eventRule, dysfunction); }
	/**
	 * Returns a new record that keeps every other component and swaps in only the concepts, which
	 * the canonical constructor copies again.
	 */
	public AbilityDefinition withConcepts(final Set<RuleConcept> values) { return new AbilityDefinition(this.id, this.nameTranslationKey, this.descriptionTranslationKey, this.trigger, this.input, this.lifecycle, this.effect, this.availabilityRule, this.triggerInteraction, this.promptVisibility, this.actionVisibility, this.eventRule, this.dysfunctionPolicy, values); }
	public static AbilityDefinitionBuilder builder(final String id) { return new AbilityDefinitionBuilder(id); }
	/**
	 * These accessors keep a flat view over the two spec objects, so callers need not know which
	 * spec holds a setting.
	 */
	public ActionWindow actionWindow() { return this.input.actionWindow(); }
	public TargetRule targetRule() { return this.input.targetRule(); }
	public TargetSpec targetSpec() { return this.input.targetSpec(); }
	public TargetSpecResolver targetSpecResolver() { return this.input.targetSpecResolver(); }
	public ChoiceRequirement choiceRequirement() { return this.input.choiceRequirement(); }
	public PromptTimeoutPolicy promptTimeoutPolicy() { return this.input.promptTimeoutPolicy(); }
	public AutomaticPassPolicy automaticPassPolicy() { return this.input.automaticPassPolicy(); }
	public ResolutionTiming resolutionTiming() { return this.lifecycle.resolutionTiming(); }
	public ResolutionStep resolutionStep() { return this.lifecycle.resolutionStep(); }
	public DeliveryTiming deliveryTiming() { return this.lifecycle.deliveryTiming(); }
	public ConsumptionTiming consumptionTiming() { return this.lifecycle.consumptionTiming(); }
	public UseResetPolicy resetPolicy() { return this.lifecycle.resetPolicy(); }
	public int maximumUses() { return this.lifecycle.maximumUses(); }
	public OwnerLifePolicy ownerLifePolicy() { return this.lifecycle.ownerLifePolicy(); }
	public PendingActionDeathPolicy pendingDeathPolicy() { return this.lifecycle.pendingDeathPolicy(); }
	public TargetValidationPolicy targetValidationPolicy() { return this.lifecycle.targetValidationPolicy(); }
	public DeferredCheckpointPolicy deferredCheckpointPolicy() { return this.lifecycle.deferredCheckpointPolicy(); }
	/**
	 * A resolver, when present, overrides the fixed targetSpec and is asked again for each
	 * context; with no resolver the fixed spec is returned unchanged.
	 */
	public TargetSpec effectiveTargetSpec(final TargetSpecContext context) { return this.input.targetSpecResolver() == null ? this.input.targetSpec() : this.input.targetSpecResolver().resolve(context); }
}
