/*
 * Describes an ability as an immutable record of its text keys, timing, use limits, targeting,
 * visibility, prompting and effect. The canonical constructor fills in only a null eventRule,
 * deriving it from the trigger; every other null component is kept. Shorter constructors delegate
 * to it and supply fixed defaults for the trailing components, so callers name only what differs.
 * effectiveTargetSpec chooses between the static targetSpec and an optional resolver.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.prompt.PromptTimeoutPolicy;

/**
 * maximumUses seeds the AbilityInstance counter: a negative value never runs out, zero starts with
 * no uses, and a positive value counts down.
 */
public record AbilityDefinition(
        String id,
        String nameTranslationKey,
        String descriptionTranslationKey,
        AbilityTrigger trigger,
        ActionWindow actionWindow,
        ResolutionTiming resolutionTiming,
        ResolutionStep resolutionStep,
        DeliveryTiming deliveryTiming,
        ConsumptionTiming consumptionTiming,
        UseResetPolicy resetPolicy,
        OwnerLifePolicy ownerLifePolicy,
        PendingActionDeathPolicy pendingDeathPolicy,
        TargetValidationPolicy targetValidationPolicy,
        int maximumUses,
        TargetRule targetRule,
        AbilityEffect effect,
        AbilityAvailabilityRule availabilityRule,
        TargetSpec targetSpec,
        TargetSpecResolver targetSpecResolver,
        TriggerInteraction triggerInteraction,
        PromptVisibility promptVisibility,
        ActionVisibility actionVisibility,
        EventRule eventRule,
        ChoiceRequirement choiceRequirement,
        PromptTimeoutPolicy promptTimeoutPolicy,
        DysfunctionPolicy dysfunctionPolicy) {
    /**
     * Any caller passing a null eventRule, directly or through a delegating constructor, gets
     * EventRules.defaultFor(trigger).
     */
    public AbilityDefinition {
        eventRule = eventRule == null ? EventRules.defaultFor(trigger) : eventRule;
    }

    /**
     * Minimal form: validation at selection and resolution, always available, no targets, no
     * resolver, automatic private prompt and action, the trigger's default event rule, optional
     * choice, skip on timeout and no effect when dysfunctional.
     */
    public AbilityDefinition(
            String id,
            String nameTranslationKey,
            String descriptionTranslationKey,
            AbilityTrigger trigger,
            ActionWindow actionWindow,
            ResolutionTiming resolutionTiming,
            ResolutionStep resolutionStep,
            DeliveryTiming deliveryTiming,
            ConsumptionTiming consumptionTiming,
            UseResetPolicy resetPolicy,
            OwnerLifePolicy ownerLifePolicy,
            PendingActionDeathPolicy pendingDeathPolicy,
            int maximumUses,
            TargetRule targetRule,
            AbilityEffect effect) {
        this(id, nameTranslationKey, descriptionTranslationKey, trigger, actionWindow,
                resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming,
                resetPolicy, ownerLifePolicy, pendingDeathPolicy,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION, maximumUses, targetRule, effect,
                AbilityAvailability.ALWAYS, TargetSpec.none(), null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                EventRules.defaultFor(trigger), ChoiceRequirement.OPTIONAL,
                PromptTimeoutPolicies.SKIP, DysfunctionPolicy.NO_EFFECT);
    }

    /**
     * Adds availability, target spec, interaction and visibility to the minimal form; the resolver
     * stays null, so the static target spec always applies, and event rule, choice, timeout and
     * dysfunction take the same defaults.
     */
    public AbilityDefinition(
            String id,
            String nameTranslationKey,
            String descriptionTranslationKey,
            AbilityTrigger trigger,
            ActionWindow actionWindow,
            ResolutionTiming resolutionTiming,
            ResolutionStep resolutionStep,
            DeliveryTiming deliveryTiming,
            ConsumptionTiming consumptionTiming,
            UseResetPolicy resetPolicy,
            OwnerLifePolicy ownerLifePolicy,
            PendingActionDeathPolicy pendingDeathPolicy,
            TargetValidationPolicy targetValidationPolicy,
            int maximumUses,
            TargetRule targetRule,
            AbilityEffect effect,
            AbilityAvailabilityRule availabilityRule,
            TargetSpec targetSpec,
            TriggerInteraction triggerInteraction,
            PromptVisibility promptVisibility,
            ActionVisibility actionVisibility) {
        this(id, nameTranslationKey, descriptionTranslationKey, trigger, actionWindow,
                resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming,
                resetPolicy, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy,
                maximumUses, targetRule, effect, availabilityRule, targetSpec, null,
                triggerInteraction, promptVisibility, actionVisibility,
                EventRules.defaultFor(trigger), ChoiceRequirement.OPTIONAL,
                PromptTimeoutPolicies.SKIP, DysfunctionPolicy.NO_EFFECT);
    }

    /**
     * Takes a resolver and an explicit event rule; choice stays optional, with skip on timeout and
     * no effect when dysfunctional.
     */
    public AbilityDefinition(
            String id,
            String nameTranslationKey,
            String descriptionTranslationKey,
            AbilityTrigger trigger,
            ActionWindow actionWindow,
            ResolutionTiming resolutionTiming,
            ResolutionStep resolutionStep,
            DeliveryTiming deliveryTiming,
            ConsumptionTiming consumptionTiming,
            UseResetPolicy resetPolicy,
            OwnerLifePolicy ownerLifePolicy,
            PendingActionDeathPolicy pendingDeathPolicy,
            TargetValidationPolicy targetValidationPolicy,
            int maximumUses,
            TargetRule targetRule,
            AbilityEffect effect,
            AbilityAvailabilityRule availabilityRule,
            TargetSpec targetSpec,
            TargetSpecResolver targetSpecResolver,
            TriggerInteraction triggerInteraction,
            PromptVisibility promptVisibility,
            ActionVisibility actionVisibility,
            EventRule eventRule) {
        this(id, nameTranslationKey, descriptionTranslationKey, trigger, actionWindow,
                resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming,
                resetPolicy, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy,
                maximumUses, targetRule, effect, availabilityRule, targetSpec,
                targetSpecResolver, triggerInteraction, promptVisibility, actionVisibility,
                eventRule, ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP,
                DysfunctionPolicy.NO_EFFECT);
    }

    /**
     * Takes a choice requirement and dysfunction policy but derives the timeout; with PROMPTED and
     * REQUIRED it throws, so such abilities must use the canonical constructor with an explicit
     * timeout policy.
     */
    public AbilityDefinition(
            String id,
            String nameTranslationKey,
            String descriptionTranslationKey,
            AbilityTrigger trigger,
            ActionWindow actionWindow,
            ResolutionTiming resolutionTiming,
            ResolutionStep resolutionStep,
            DeliveryTiming deliveryTiming,
            ConsumptionTiming consumptionTiming,
            UseResetPolicy resetPolicy,
            OwnerLifePolicy ownerLifePolicy,
            PendingActionDeathPolicy pendingDeathPolicy,
            TargetValidationPolicy targetValidationPolicy,
            int maximumUses,
            TargetRule targetRule,
            AbilityEffect effect,
            AbilityAvailabilityRule availabilityRule,
            TargetSpec targetSpec,
            TargetSpecResolver targetSpecResolver,
            TriggerInteraction triggerInteraction,
            PromptVisibility promptVisibility,
            ActionVisibility actionVisibility,
            EventRule eventRule,
            ChoiceRequirement choiceRequirement,
            DysfunctionPolicy dysfunctionPolicy) {
        this(id, nameTranslationKey, descriptionTranslationKey, trigger, actionWindow,
                resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming,
                resetPolicy, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy,
                maximumUses, targetRule, effect, availabilityRule, targetSpec,
                targetSpecResolver, triggerInteraction, promptVisibility, actionVisibility,
                eventRule, choiceRequirement,
                defaultPromptTimeout(triggerInteraction, choiceRequirement),
                dysfunctionPolicy);
    }

    public AbilityDefinition(
            String id,
            String nameTranslationKey,
            String descriptionTranslationKey,
            AbilityTrigger trigger,
            ActionWindow actionWindow,
            ResolutionTiming resolutionTiming,
            ResolutionStep resolutionStep,
            DeliveryTiming deliveryTiming,
            ConsumptionTiming consumptionTiming,
            UseResetPolicy resetPolicy,
            OwnerLifePolicy ownerLifePolicy,
            PendingActionDeathPolicy pendingDeathPolicy,
            TargetValidationPolicy targetValidationPolicy,
            int maximumUses,
            TargetRule targetRule,
            AbilityEffect effect,
            AbilityAvailabilityRule availabilityRule,
            TargetSpec targetSpec,
            TriggerInteraction triggerInteraction,
            PromptVisibility promptVisibility,
            ActionVisibility actionVisibility,
            EventRule eventRule) {
        // Passing a null resolver routes through the resolver-and-event-rule constructor, which
        // then adds the fixed choice, timeout and dysfunction defaults.
        this(id, nameTranslationKey, descriptionTranslationKey, trigger, actionWindow,
                resolutionTiming, resolutionStep, deliveryTiming, consumptionTiming,
                resetPolicy, ownerLifePolicy, pendingDeathPolicy, targetValidationPolicy,
                maximumUses, targetRule, effect, availabilityRule, targetSpec, null,
                triggerInteraction, promptVisibility, actionVisibility, eventRule);
    }

    /**
     * Only the choice-and-dysfunction constructor calls this; every other combination falls back
     * to skipping on timeout.
     */
    private static PromptTimeoutPolicy defaultPromptTimeout(
            TriggerInteraction interaction,
            ChoiceRequirement requirement) {
        // OPTIONAL choices and AUTOMATIC interaction never throw here; PROMPTED with OPTIONAL gets
        // SKIP.
        if (interaction == TriggerInteraction.PROMPTED
                && requirement == ChoiceRequirement.REQUIRED) {
            throw new IllegalArgumentException(
                    "Required prompted abilities require an explicit timeout policy");
        }
        return PromptTimeoutPolicies.SKIP;
    }

    /**
     * A resolver, when present, overrides the static spec on every call, so targets can depend on
     * the context.
     */
    public TargetSpec effectiveTargetSpec(TargetSpecContext context) {
        return targetSpecResolver == null ? targetSpec : targetSpecResolver.resolve(context);
    }
}
