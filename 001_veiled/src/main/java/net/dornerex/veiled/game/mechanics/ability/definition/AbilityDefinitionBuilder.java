/*
 * Builds an AbilityDefinition through named setters and validates it before returning it. Each
 * setter overwrites the prior value and returns the same builder, so calls chain in any order
 * before build. Interaction, visibilities, dysfunction, availability and concepts start with
 * defaults; input and lifecycle have none and must be set.
 */
package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityRule;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRule;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;

public final class AbilityDefinitionBuilder {
	private final String id; private String name; private String description; private AbilityTrigger trigger; private EventRule eventRule;
	/**
	 * Defaults mirror those the positional constructors supply: automatic interaction and private
	 * prompt and action visibility.
	 */
	private AbilityInputSpec input; private AbilityLifecycleSpec lifecycle; private TriggerInteraction interaction = TriggerInteraction.AUTOMATIC;
	private PromptVisibility promptVisibility = PromptVisibility.PRIVATE; private ActionVisibility visibility = ActionVisibility.PRIVATE;
	/**
	 * Unless replaced, the ability is always available and has no effect on dysfunction.
	 */
	private DysfunctionPolicy dysfunction = DysfunctionPolicy.NO_EFFECT; private AbilityAvailabilityRule availability = AbilityAvailability.ALWAYS;
	private AbilityEffect effect; private Set<RuleConcept> concepts = Set.of();
	/**
	 * Package-private, so outside code reaches it through AbilityDefinition.builder.
	 */
	AbilityDefinitionBuilder(final String id) { this.id = Objects.requireNonNull(id); }
	public AbilityDefinitionBuilder text(final String name, final String description) { this.name = name; this.description = description; return this; }
	/**
	 * Trigger and event rule are set together; a null event rule is later replaced with the
	 * trigger's default by the record constructor.
	 */
	public AbilityDefinitionBuilder trigger(final AbilityTrigger trigger, final EventRule eventRule) { this.trigger = trigger; this.eventRule = eventRule; return this; }
	public AbilityDefinitionBuilder input(final AbilityInputSpec input) { this.input = input; return this; }
	public AbilityDefinitionBuilder lifecycle(final AbilityLifecycleSpec lifecycle) { this.lifecycle = lifecycle; return this; }
	public AbilityDefinitionBuilder interaction(final TriggerInteraction interaction, final PromptVisibility promptVisibility) { this.interaction = interaction; this.promptVisibility = promptVisibility; return this; }
	public AbilityDefinitionBuilder visibility(final ActionVisibility visibility) { this.visibility = visibility; return this; }
	public AbilityDefinitionBuilder dysfunction(final DysfunctionPolicy dysfunction) { this.dysfunction = dysfunction; return this; }
	public AbilityDefinitionBuilder availability(final AbilityAvailabilityRule availability) { this.availability = availability; return this; }
	public AbilityDefinitionBuilder effect(final AbilityEffect effect) { this.effect = effect; return this; }
	/**
	 * Set.of rejects duplicate or null concepts, and each call replaces the previous set rather
	 * than adding to it.
	 */
	public AbilityDefinitionBuilder concepts(final RuleConcept... concepts) { this.concepts = Set.of(concepts); return this; }
	public AbilityDefinition build() {
		// Input and lifecycle are checked here, so a missing one fails with a NullPointerException
		// before any validation message is produced.
		final var i = Objects.requireNonNull(this.input); final var l = Objects.requireNonNull(this.lifecycle);
		final AbilityDefinition definition = new AbilityDefinition(this.id, this.name, this.description, this.trigger, i, l, this.effect, this.availability, this.interaction, this.promptVisibility, this.visibility, this.eventRule, this.dysfunction, this.concepts);
		// Validation runs on the finished record; a failing rule throws IllegalArgumentException,
		// and no definition is returned.
		AbilityDefinitionValidator.validate(definition);
		return definition;
	}
}
