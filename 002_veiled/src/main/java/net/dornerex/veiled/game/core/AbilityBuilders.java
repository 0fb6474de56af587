/*
 * Turns short calls for each kind of ability into fully populated AbilityDefinition records and
 * hands each one to AbilityRegistry.register. Each public helper fixes the trigger, action window,
 * resolution step and delivery timing that fit its kind of ability: start-of-game information,
 * nightly information, night actions, day actions or event triggers. Most helpers funnel into a
 * chain of register overloads, each of which adds one more default (resolution timing,
 * pending-death policy, dysfunction policy, choice requirement, prompt timeout, target validation)
 * until the last overload builds the definition. Helpers that take an ActionPolicy copy its
 * timing, step, delivery, consumption, owner-life, pending-death and validation values instead of
 * using fixed ones. The class holds no state, and each call builds at most one definition and
 * passes it to the registry.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityAvailabilityRule;
import net.dornerex.veiled.game.ability.AbilityDefinition;
import net.dornerex.veiled.game.ability.AbilityEffect;
import net.dornerex.veiled.game.ability.AbilityRegistry;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ActionVisibility;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.ActionWindowRules;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.ConsumptionTiming;
import net.dornerex.veiled.game.ability.DeliveryTiming;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.EventRule;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PendingActionDeathPolicy;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.ResolutionTiming;
import net.dornerex.veiled.game.ability.TargetRule;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetSpecResolver;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.prompt.PromptTimeoutPolicy;

/**
 * Final, with a private constructor, so it is used only through its static helpers.
 */
public final class AbilityBuilders {
    private AbilityBuilders() {}

    /**
     * Registers a start-of-game information ability: automatic and private, with one use that
     * never resets, resolved in the INFORMATION step and delivered immediately while its owner is
     * alive. The short register overload fills in NO_EFFECT as the dysfunction policy.
     */
    public static void startInfo(String id, AbilityEffect effect) {
        register(id, AbilityTrigger.START_OF_GAME, ActionWindow.NONE, ResolutionStep.INFORMATION, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.NEVER, OwnerLifePolicy.ALIVE_ONLY, TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, null);
    }

    /**
     * Same settings as the two-argument startInfo, but it spells out the chain defaults itself so
     * that the caller's dysfunction policy can take the place of NO_EFFECT.
     */
    public static void startInfo(String id, DysfunctionPolicy policy, AbilityEffect effect) {
        register(id, AbilityTrigger.START_OF_GAME, ActionWindow.NONE, ResolutionTiming.IMMEDIATE, ResolutionStep.INFORMATION, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.NEVER, OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, null, policy);
    }

    /**
     * Nightly information ability that fires each night and resets its single use each night. It
     * delivers its result the next morning rather than at once, and the availability rule decides
     * on which nights it applies.
     */
    public static void nightlyInfo(String id, AbilityAvailabilityRule availability, AbilityEffect effect) {
        register(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE, ResolutionStep.INFORMATION, DeliveryTiming.NEXT_MORNING, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.EACH_NIGHT, OwnerLifePolicy.ALIVE_ONLY, TargetRules.NONE, availability, TargetSpec.none(), TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, null);
    }

    /**
     * Variant of the nightly information helper that passes a caller-chosen dysfunction policy
     * instead of NO_EFFECT. All other settings match the three-argument form.
     */
    public static void nightlyInfo(String id, AbilityAvailabilityRule availability, DysfunctionPolicy policy, AbilityEffect effect) {
        register(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE, ResolutionTiming.IMMEDIATE, ResolutionStep.INFORMATION, DeliveryTiming.NEXT_MORNING, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.EACH_NIGHT, OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetRules.NONE, availability, TargetSpec.none(), null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, null, policy);
    }

    /**
     * Differs from nightlyInfo only in DeliveryTiming.IMMEDIATE, so the result reaches the owner
     * during the night instead of the next morning.
     */
    public static void nightlyImmediateInfo(String id, AbilityAvailabilityRule availability, AbilityEffect effect) {
        register(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE, ResolutionStep.INFORMATION, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.EACH_NIGHT, OwnerLifePolicy.ALIVE_ONLY, TargetRules.NONE, availability, TargetSpec.none(), TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, null);
    }

    /**
     * Immediate nightly information with an explicit dysfunction policy. It otherwise matches the
     * three-argument nightlyImmediateInfo.
     */
    public static void nightlyImmediateInfo(String id, AbilityAvailabilityRule availability, DysfunctionPolicy policy, AbilityEffect effect) {
        register(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE, ResolutionTiming.IMMEDIATE, ResolutionStep.INFORMATION, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.EACH_NIGHT, OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetRules.NONE, availability, TargetSpec.none(), null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, null, policy);
    }

    /**
     * Supplies AbilityAvailability.ALWAYS as the availability, so the ability is limited only by
     * its event rule and its owner-life policy.
     */
    public static void nightlyEvent(String id, EventRule eventRule, ResolutionStep step, OwnerLifePolicy life, AbilityEffect effect) {
        nightlyEvent(id, eventRule, step, life, AbilityAvailability.ALWAYS, effect);
    }

    /**
     * Nightly ability tied to an event rule. The caller picks the resolution step and whether a
     * dead owner still counts, while target rules stay NONE and the single use resets each night.
     */
    public static void nightlyEvent(String id, EventRule eventRule, ResolutionStep step, OwnerLifePolicy life, AbilityAvailabilityRule availability, AbilityEffect effect) {
        register(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE, step, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.EACH_NIGHT, life, TargetRules.NONE, availability, TargetSpec.none(), TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, 1, effect, eventRule);
    }

    /**
     * Turns the resolution step into an ActionPolicy: INFORMATION maps to
     * ActionPolicy.information() and any other step to ActionPolicy.deferred(step). The
     * ActionPolicy overload then adds NO_EFFECT dysfunction, an OPTIONAL choice and a SKIP
     * timeout.
     */
    public static void nightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ResolutionStep step, AbilityEffect effect) {
        nightAction(id, targetRule, targetSpec, availability, uses, reset, step == ResolutionStep.INFORMATION ? ActionPolicy.information() : ActionPolicy.deferred(step), effect);
    }

    /**
     * Required counterpart of the step-based nightAction. It defaults dysfunction to NO_EFFECT.
     */
    public static void requiredNightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ResolutionStep step, AbilityEffect effect) {
        requiredNightAction(id, targetRule, targetSpec, availability, uses, reset, step, DysfunctionPolicy.NO_EFFECT, effect);
    }

    /**
     * Derives the policy the same way as nightAction, but fixes owner life at ALIVE_ONLY and marks
     * the choice REQUIRED. No timeout is passed, so defaultPromptTimeout runs with AUTOMATIC and
     * REQUIRED and returns SKIP. Target validation takes the chain default,
     * SELECTION_AND_RESOLUTION.
     */
    public static void requiredNightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ResolutionStep step, DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        ActionPolicy action = step == ResolutionStep.INFORMATION ? ActionPolicy.information() : ActionPolicy.deferred(step);
        register(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, action.resolutionTiming(), action.resolutionStep(), action.deliveryTiming(), action.consumptionTiming(), reset, OwnerLifePolicy.ALIVE_ONLY, action.pendingDeathPolicy(), targetRule, availability, targetSpec, null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, null, dysfunctionPolicy, ChoiceRequirement.REQUIRED);
    }

    /**
     * Required action with a target spec resolver. The step is mapped to an ActionPolicy here, and
     * the work passes to the ActionPolicy overload below.
     */
    public static void requiredNightAction(String id, TargetRule targetRule, TargetSpec targetSpec, TargetSpecResolver targetSpecResolver, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ResolutionStep step, AbilityEffect effect) {
        ActionPolicy action = step == ResolutionStep.INFORMATION ? ActionPolicy.information() : ActionPolicy.deferred(step);
        requiredNightAction(id, targetRule, targetSpec, targetSpecResolver, availability, uses, reset, action, effect);
    }

    /**
     * Unlike the required form without a resolver, this one sets the timeout to WAIT explicitly
     * and takes target validation from the policy. Owner life is still fixed at ALIVE_ONLY and
     * dysfunction at NO_EFFECT. The resolver is stored on the definition next to the static
     * targetSpec.
     */
    public static void requiredNightAction(String id, TargetRule targetRule, TargetSpec targetSpec, TargetSpecResolver targetSpecResolver, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionPolicy action, AbilityEffect effect) {
        register(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, action.resolutionTiming(), action.resolutionStep(), action.deliveryTiming(), action.consumptionTiming(), reset, OwnerLifePolicy.ALIVE_ONLY, action.pendingDeathPolicy(), targetRule, availability, targetSpec, targetSpecResolver, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, null, DysfunctionPolicy.NO_EFFECT, ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.WAIT, action.targetValidationPolicy());
    }

    /**
     * Optional night action with a dysfunction policy. Owner life comes from the derived
     * ActionPolicy. No timeout is given, so defaultPromptTimeout yields SKIP for the AUTOMATIC,
     * OPTIONAL pair, and validation falls back to SELECTION_AND_RESOLUTION.
     */
    public static void nightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ResolutionStep step, DysfunctionPolicy policy, AbilityEffect effect) {
        ActionPolicy action = step == ResolutionStep.INFORMATION ? ActionPolicy.information() : ActionPolicy.deferred(step);
        register(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, action.resolutionTiming(), action.resolutionStep(), action.deliveryTiming(), action.consumptionTiming(), reset, action.ownerLifePolicy(), action.pendingDeathPolicy(), targetRule, availability, targetSpec, null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, null, policy, ChoiceRequirement.OPTIONAL);
    }

    /**
     * Shortcut that supplies NO_EFFECT as the dysfunction policy.
     */
    public static void nightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionPolicy policy, AbilityEffect effect) {
        nightAction(id, targetRule, targetSpec, availability, uses, reset, policy, DysfunctionPolicy.NO_EFFECT, effect);
    }

    /**
     * Main optional night-action path. Every timing value, the owner-life, pending-death and
     * validation policies all come from the ActionPolicy. The choice is OPTIONAL, and an
     * unanswered prompt is skipped.
     */
    public static void nightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionPolicy policy, DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        register(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, policy.resolutionTiming(), policy.resolutionStep(), policy.deliveryTiming(), policy.consumptionTiming(), reset, policy.ownerLifePolicy(), policy.pendingDeathPolicy(), targetRule, availability, targetSpec, null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, null, dysfunctionPolicy, ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP, policy.targetValidationPolicy());
    }

    /**
     * Required counterpart of the overload above. It is identical except for
     * ChoiceRequirement.REQUIRED and a WAIT timeout, so the owner's choice is awaited instead of
     * skipped.
     */
    public static void requiredNightAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionPolicy policy, DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        register(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, policy.resolutionTiming(), policy.resolutionStep(), policy.deliveryTiming(), policy.consumptionTiming(), reset, policy.ownerLifePolicy(), policy.pendingDeathPolicy(), targetRule, availability, targetSpec, null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, null, dysfunctionPolicy, ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.WAIT, policy.targetValidationPolicy());
    }

    /**
     * Step-based entry for a night action with a target spec resolver. It maps the step the same
     * way as the other step-based overloads.
     */
    public static void nightAction(String id, TargetRule targetRule, TargetSpec targetSpec, TargetSpecResolver targetSpecResolver, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ResolutionStep step, AbilityEffect effect) {
        nightAction(id, targetRule, targetSpec, targetSpecResolver, availability, uses, reset, step == ResolutionStep.INFORMATION ? ActionPolicy.information() : ActionPolicy.deferred(step), effect);
    }

    /**
     * Optional night action with a resolver. It has the same settings as the ActionPolicy form
     * without a resolver, with dysfunction fixed at NO_EFFECT.
     */
    public static void nightAction(String id, TargetRule targetRule, TargetSpec targetSpec, TargetSpecResolver targetSpecResolver, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionPolicy policy, AbilityEffect effect) {
        register(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, policy.resolutionTiming(), policy.resolutionStep(), policy.deliveryTiming(), policy.consumptionTiming(), reset, policy.ownerLifePolicy(), policy.pendingDeathPolicy(), targetRule, availability, targetSpec, targetSpecResolver, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, null, DysfunctionPolicy.NO_EFFECT, ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP, policy.targetValidationPolicy());
    }

    /**
     * Defaults the window to FREE_DAY.
     */
    public static void dayAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionVisibility visibility, AbilityEffect effect) {
        dayAction(id, ActionWindow.FREE_DAY, targetRule, targetSpec, availability, uses, reset, visibility, effect);
    }

    /**
     * Rejects any window that ActionWindowRules.isDaytime does not accept before anything is
     * registered. A bad window therefore fails while abilities are being set up, instead of
     * producing an ACTIVE_DAY ability that has a non-day window.
     */
    public static void dayAction(String id, ActionWindow actionWindow, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionVisibility visibility, AbilityEffect effect) {
        if (!ActionWindowRules.isDaytime(actionWindow)) {
            throw new IllegalArgumentException("dayAction requires FREE_DAY or OPEN_DAY");
        }
        // Day actions resolve in the CONTROL step, deliver immediately and need a living owner. Of
        // the visibility settings, only action visibility is chosen by the caller; the prompt
        // stays PRIVATE.
        register(id, AbilityTrigger.ACTIVE_DAY, actionWindow, ResolutionStep.CONTROL, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, reset, OwnerLifePolicy.ALIVE_ONLY, targetRule, availability, targetSpec, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, visibility, uses, effect, null);
    }

    /**
     * FREE_DAY shortcut for the form that takes a dysfunction policy.
     */
    public static void dayAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionVisibility visibility, DysfunctionPolicy policy, AbilityEffect effect) {
        dayAction(id, ActionWindow.FREE_DAY, targetRule, targetSpec, availability, uses, reset, visibility, policy, effect);
    }

    /**
     * Same window check and settings as the plain dayAction, with the caller's dysfunction policy
     * in place of NO_EFFECT.
     */
    public static void dayAction(String id, ActionWindow actionWindow, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionVisibility visibility, DysfunctionPolicy policy, AbilityEffect effect) {
        if (!ActionWindowRules.isDaytime(actionWindow)) {
            throw new IllegalArgumentException("dayAction requires FREE_DAY or OPEN_DAY");
        }
        register(id, AbilityTrigger.ACTIVE_DAY, actionWindow, ResolutionTiming.IMMEDIATE, ResolutionStep.CONTROL, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, reset, OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, targetRule, availability, targetSpec, null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, visibility, uses, effect, null, policy);
    }

    /**
     * FREE_DAY shortcut for the ActionPolicy form.
     */
    public static void dayAction(String id, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionVisibility visibility, ActionPolicy policy, DysfunctionPolicy dysfunction, AbilityEffect effect) {
        dayAction(id, ActionWindow.FREE_DAY, targetRule, targetSpec, availability, uses, reset, visibility, policy, dysfunction, effect);
    }

    /**
     * Day action whose timing, step, owner-life, pending-death and validation values come from the
     * ActionPolicy rather than the fixed CONTROL settings. The choice stays OPTIONAL, with a SKIP
     * timeout.
     */
    public static void dayAction(String id, ActionWindow actionWindow, TargetRule targetRule, TargetSpec targetSpec, AbilityAvailabilityRule availability, int uses, UseResetPolicy reset, ActionVisibility visibility, ActionPolicy policy, DysfunctionPolicy dysfunction, AbilityEffect effect) {
        if (!ActionWindowRules.isDaytime(actionWindow)) {
            throw new IllegalArgumentException("dayAction requires FREE_DAY or OPEN_DAY");
        }
        register(id, AbilityTrigger.ACTIVE_DAY, actionWindow, policy.resolutionTiming(), policy.resolutionStep(), policy.deliveryTiming(), policy.consumptionTiming(), reset, policy.ownerLifePolicy(), policy.pendingDeathPolicy(), targetRule, availability, targetSpec, null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, visibility, uses, effect, null, dysfunction, ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP, policy.targetValidationPolicy());
    }

    /**
     * Defaults action visibility to PRIVATE. The type of the ninth argument picks the
     * ActionVisibility overload, not the one that takes a DysfunctionPolicy.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, OwnerLifePolicy life, TriggerInteraction interaction, PromptVisibility promptVisibility, AbilityEffect effect) {
        eventTrigger(id, trigger, eventRule, targetRule, targetSpec, life, interaction, promptVisibility, ActionVisibility.PRIVATE, effect);
    }

    /**
     * Event-triggered ability set up from an ActionPolicy. The caller supplies the trigger,
     * interaction, both visibilities, the choice requirement and the timeout, while the window is
     * NONE, availability is ALWAYS and the single use never resets.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, ActionPolicy policy, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility actionVisibility, ChoiceRequirement choiceRequirement, PromptTimeoutPolicy timeoutPolicy, DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        register(id, trigger, ActionWindow.NONE, policy.resolutionTiming(), policy.resolutionStep(), policy.deliveryTiming(), policy.consumptionTiming(), UseResetPolicy.NEVER, policy.ownerLifePolicy(), policy.pendingDeathPolicy(), targetRule, AbilityAvailability.ALWAYS, targetSpec, null, interaction, promptVisibility, actionVisibility, 1, effect, eventRule, dysfunctionPolicy, choiceRequirement, timeoutPolicy, policy.targetValidationPolicy());
    }

    /**
     * Event trigger with a dysfunction policy, resolved in the DEATH_EFFECTS step. The chain fills
     * in an OPTIONAL choice, so defaultPromptTimeout returns SKIP even for a PROMPTED interaction.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, OwnerLifePolicy life, TriggerInteraction interaction, PromptVisibility promptVisibility, DysfunctionPolicy policy, AbilityEffect effect) {
        register(id, trigger, ActionWindow.NONE, ResolutionTiming.IMMEDIATE, ResolutionStep.DEATH_EFFECTS, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.NEVER, life, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, targetRule, AbilityAvailability.ALWAYS, targetSpec, null, interaction, promptVisibility, ActionVisibility.PRIVATE, 1, effect, eventRule, policy);
    }

    /**
     * Fills in an OPTIONAL choice and NO_EFFECT dysfunction.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, OwnerLifePolicy life, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility actionVisibility, AbilityEffect effect) {
        eventTrigger(id, trigger, eventRule, targetRule, targetSpec, life, interaction, promptVisibility, actionVisibility, ChoiceRequirement.OPTIONAL, DysfunctionPolicy.NO_EFFECT, effect);
    }

    /**
     * Derives the timeout from the interaction and the choice requirement. A PROMPTED, REQUIRED
     * pair throws IllegalArgumentException here, so callers that need that pair must use the
     * overload that takes a PromptTimeoutPolicy.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, OwnerLifePolicy life, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility actionVisibility, ChoiceRequirement choiceRequirement, DysfunctionPolicy policy, AbilityEffect effect) {
        eventTrigger(id, trigger, eventRule, targetRule, targetSpec, life, interaction, promptVisibility, actionVisibility, choiceRequirement, defaultPromptTimeout(interaction, choiceRequirement), policy, effect);
    }

    /**
     * Defaults target validation to SELECTION_AND_RESOLUTION.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, OwnerLifePolicy life, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility actionVisibility, ChoiceRequirement choiceRequirement, PromptTimeoutPolicy timeoutPolicy, DysfunctionPolicy policy, AbilityEffect effect) {
        eventTrigger(id, trigger, eventRule, targetRule, targetSpec, life, interaction, promptVisibility, actionVisibility, choiceRequirement, timeoutPolicy, TargetValidationPolicy.SELECTION_AND_RESOLUTION, policy, effect);
    }

    /**
     * Builds the definition directly instead of going through register, with the event-trigger
     * constants fixed: NONE window, IMMEDIATE timing, the DEATH_EFFECTS step, one use that never
     * resets, ALWAYS availability and no resolver.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, TargetRule targetRule, TargetSpec targetSpec, OwnerLifePolicy life, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility actionVisibility, ChoiceRequirement choiceRequirement, PromptTimeoutPolicy timeoutPolicy, TargetValidationPolicy validationPolicy, DysfunctionPolicy policy, AbilityEffect effect) {
        // The name key goes through abilityNameTranslationKey, so the shared kill names also apply
        // to event triggers; the description key is always built from the id.
        AbilityRegistry.register(new AbilityDefinition(
                id,
                abilityNameTranslationKey(id),
                "ability.veiled." + id + ".description",
                trigger,
                ActionWindow.NONE,
                ResolutionTiming.IMMEDIATE,
                ResolutionStep.DEATH_EFFECTS,
                DeliveryTiming.IMMEDIATE,
                ConsumptionTiming.ON_SUCCESS,
                UseResetPolicy.NEVER,
                life,
                PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                validationPolicy,
                1,
                targetRule,
                effect,
                AbilityAvailability.ALWAYS,
                targetSpec,
                null,
                interaction,
                promptVisibility,
                actionVisibility,
                eventRule,
                choiceRequirement,
                timeoutPolicy,
                policy
        ));
    }

    /**
     * Untargeted event ability with a use count and reset policy chosen by the caller. It resolves
     * in the CONTROL step and goes through the public register overload, so it gets NO_EFFECT
     * dysfunction.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, OwnerLifePolicy life, int uses, UseResetPolicy reset, AbilityEffect effect) {
        register(id, trigger, ActionWindow.NONE, ResolutionStep.CONTROL, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, reset, life, TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, eventRule);
    }

    /**
     * Same shape as the overload above, but it resolves in the DEATH_EFFECTS step rather than
     * CONTROL and takes a dysfunction policy. Switching between the two therefore also changes the
     * resolution step.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule eventRule, OwnerLifePolicy life, int uses, UseResetPolicy reset, DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        register(id, trigger, ActionWindow.NONE, ResolutionTiming.IMMEDIATE, ResolutionStep.DEATH_EFFECTS, DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, reset, life, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), null, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, uses, effect, eventRule, dysfunctionPolicy);
    }

    /**
     * Public entry for custom abilities that do not need the extended settings. It adds IMMEDIATE
     * timing, RESOLVE_AFTER_DEATH, no resolver and NO_EFFECT dysfunction, and the private chain
     * then adds the OPTIONAL choice and the default timeout.
     */
    public static void register(String id, AbilityTrigger trigger, ActionWindow window, ResolutionStep step, DeliveryTiming delivery, ConsumptionTiming consumption, UseResetPolicy reset, OwnerLifePolicy life, TargetRule rule, AbilityAvailabilityRule availability, TargetSpec spec, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility visibility, int uses, AbilityEffect effect, EventRule eventRule) {
        register(id, trigger, window, ResolutionTiming.IMMEDIATE, step, delivery, consumption, reset, life, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, rule, availability, spec, null, interaction, promptVisibility, visibility, uses, effect, eventRule, DysfunctionPolicy.NO_EFFECT);
    }

    /**
     * Adds ChoiceRequirement.OPTIONAL.
     */
    private static void register(String id, AbilityTrigger trigger, ActionWindow window, ResolutionTiming timing, ResolutionStep step, DeliveryTiming delivery, ConsumptionTiming consumption, UseResetPolicy reset, OwnerLifePolicy life, PendingActionDeathPolicy pendingDeath, TargetRule rule, AbilityAvailabilityRule availability, TargetSpec spec, TargetSpecResolver targetSpecResolver, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility visibility, int uses, AbilityEffect effect, EventRule eventRule, DysfunctionPolicy dysfunctionPolicy) {
        register(id, trigger, window, timing, step, delivery, consumption, reset, life, pendingDeath, rule, availability, spec, targetSpecResolver, interaction, promptVisibility, visibility, uses, effect, eventRule, dysfunctionPolicy, ChoiceRequirement.OPTIONAL);
    }

    /**
     * Computes the timeout from the interaction and the choice requirement; reaching this overload
     * with PROMPTED and REQUIRED throws IllegalArgumentException.
     */
    private static void register(String id, AbilityTrigger trigger, ActionWindow window, ResolutionTiming timing, ResolutionStep step, DeliveryTiming delivery, ConsumptionTiming consumption, UseResetPolicy reset, OwnerLifePolicy life, PendingActionDeathPolicy pendingDeath, TargetRule rule, AbilityAvailabilityRule availability, TargetSpec spec, TargetSpecResolver targetSpecResolver, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility visibility, int uses, AbilityEffect effect, EventRule eventRule, DysfunctionPolicy dysfunctionPolicy, ChoiceRequirement choiceRequirement) {
        register(id, trigger, window, timing, step, delivery, consumption, reset, life, pendingDeath, rule, availability, spec, targetSpecResolver, interaction, promptVisibility, visibility, uses, effect, eventRule, dysfunctionPolicy, choiceRequirement, defaultPromptTimeout(interaction, choiceRequirement));
    }

    /**
     * Last default in the chain: SELECTION_AND_RESOLUTION target validation.
     */
    private static void register(String id, AbilityTrigger trigger, ActionWindow window, ResolutionTiming timing, ResolutionStep step, DeliveryTiming delivery, ConsumptionTiming consumption, UseResetPolicy reset, OwnerLifePolicy life, PendingActionDeathPolicy pendingDeath, TargetRule rule, AbilityAvailabilityRule availability, TargetSpec spec, TargetSpecResolver targetSpecResolver, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility visibility, int uses, AbilityEffect effect, EventRule eventRule, DysfunctionPolicy dysfunctionPolicy, ChoiceRequirement choiceRequirement, PromptTimeoutPolicy timeoutPolicy) {
        register(id, trigger, window, timing, step, delivery, consumption, reset, life, pendingDeath, rule, availability, spec, targetSpecResolver, interaction, promptVisibility, visibility, uses, effect, eventRule, dysfunctionPolicy, choiceRequirement, timeoutPolicy, TargetValidationPolicy.SELECTION_AND_RESOLUTION);
    }

    /**
     * Besides the event-trigger overload above, this is the only place that constructs an
     * AbilityDefinition. The constructor's argument order differs from this method's parameter
     * order (validation comes after pending death, and uses comes before the target rule), so a
     * new field must be placed according to the constructor's order.
     */
    private static void register(String id, AbilityTrigger trigger, ActionWindow window, ResolutionTiming timing, ResolutionStep step, DeliveryTiming delivery, ConsumptionTiming consumption, UseResetPolicy reset, OwnerLifePolicy life, PendingActionDeathPolicy pendingDeath, TargetRule rule, AbilityAvailabilityRule availability, TargetSpec spec, TargetSpecResolver targetSpecResolver, TriggerInteraction interaction, PromptVisibility promptVisibility, ActionVisibility visibility, int uses, AbilityEffect effect, EventRule eventRule, DysfunctionPolicy dysfunctionPolicy, ChoiceRequirement choiceRequirement, PromptTimeoutPolicy timeoutPolicy, TargetValidationPolicy targetValidation) {
        // Example: id imp_kill gets the shared name key ability.veiled.common.kill.name but its
        // own description key, ability.veiled.imp_kill.description.
        AbilityRegistry.register(new AbilityDefinition(
                id,
                abilityNameTranslationKey(id),
                "ability.veiled." + id + ".description",
                trigger,
                window,
                timing,
                step,
                delivery,
                consumption,
                reset,
                life,
                pendingDeath,
                targetValidation,
                uses,
                rule,
                effect,
                availability,
                spec,
                targetSpecResolver,
                interaction,
                promptVisibility,
                visibility,
                eventRule,
                choiceRequirement,
                timeoutPolicy,
                dysfunctionPolicy
        ));
    }

    /**
     * Maps an id to its name translation key. Four ids share common keys, so different abilities
     * show the same name: godfather_kill and imp_kill give ability.veiled.common.kill.name. Any
     * other id, such as abc, gives ability.veiled.abc.name.
     */
    private static String abilityNameTranslationKey(String id) {
        return switch (id) {
            case "godfather_kill", "imp_kill" -> "ability.veiled.common.kill.name";
            case "shabaloth_kill", "greater_imp_kill" -> "ability.veiled.common.kill_two.name";
            default -> "ability.veiled." + id + ".name";
        };
    }

    /**
     * Default timeout rule. A PROMPTED, REQUIRED ability has no default and throws
     * IllegalArgumentException. Every other pair gets SKIP; for example, AUTOMATIC with REQUIRED
     * returns SKIP.
     */
    private static PromptTimeoutPolicy defaultPromptTimeout(TriggerInteraction interaction, ChoiceRequirement requirement) {
        if (interaction == TriggerInteraction.PROMPTED && requirement == ChoiceRequirement.REQUIRED) {
            throw new IllegalArgumentException("Required prompted abilities must specify an explicit PromptTimeoutPolicy");
        }
        return PromptTimeoutPolicies.SKIP;
    }
}
