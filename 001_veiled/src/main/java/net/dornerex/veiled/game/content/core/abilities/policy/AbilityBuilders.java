/*
 * Builds ability definitions from a handful of common shapes (night kills, start-of-game and
 * nightly information, nightly and event-driven triggers, optional or required night actions, day
 * actions) and registers each one with AbilityRegistry as a side effect. Public overloads fill in
 * defaults and chain down to fuller overloads. Most end in the first private registerPolicy, which
 * packs the window, targets, choice requirement and timeout into an AbilityInputSpec. It then
 * passes that spec to the second registerPolicy, which unpacks the ActionPolicy into an
 * AbilityLifecycleSpec and builds the definition. The fullest eventTrigger overload calls the
 * AbilityDefinition constructor directly so it can choose its own DeferredCheckpointPolicy. No
 * state is held between calls; every call registers one definition under the given id.
 */
package net.dornerex.veiled.game.content.core.abilities.policy;

import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityRule;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityEffect;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInputSpec;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityLifecycleSpec;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityRegistry;
import net.dornerex.veiled.game.mechanics.ability.definition.AutomaticPassPolicy;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRule;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindowRules;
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
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRule;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecResolver;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicies;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicy;

/** Compact builders that register common ability shapes. */
public final class AbilityBuilders {
    /**
     * Only static registration helpers exist here, so instances are blocked.
     */
    private AbilityBuilders() {}

    /**
     * Registers a required, private night action against a living player, unavailable on the first
     * night, with one use that resets each night. Because the step is not INFORMATION, the chain
     * through the varargs requiredNightAction picks ActionPolicy.deferred(PROTECTION_AND_LETHAL)
     * and forces ALIVE_ONLY owner life.
     */
    public static void standardNightLethal(String id) {
        requiredNightAction(id, TargetRules.LIVING_PLAYER, TargetSpec.player(true, true),
                AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
                ResolutionStep.PROTECTION_AND_LETHAL,
                (context, intent, effects) -> {
                    // The cast relies on TargetSpec.player making the intent's target a
                    // PlayerTarget; any other target type would throw ClassCastException. The
                    // ability id becomes the source of the attempt, tagged as a demon night kill
                    // with the normal lethal policy.
                    effects.lethal(new LethalAttempt(intent.actorId(),
                            ((AbilityTarget.PlayerTarget) intent.target()).playerId(), id,
                            AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    // True is returned without looking at any outcome of the lethal attempt,
                    // because the attempt is only handed to the effects sink here.
                    return true;
                });
    }

    /**
     * Same as the fuller startInfo with dysfunction fixed to NO_EFFECT.
     */
    public static void startInfo(String id, AbilityEffect effect) { startInfo(id, DysfunctionPolicy.NO_EFFECT, effect); }

    /**
     * Fires once at the start of the game, with no action window, no targets, an optional choice
     * and a reset policy of NEVER with one use. Information resolves and is delivered immediately.
     * The timeout helper returns SKIP for AUTOMATIC with OPTIONAL. The optional requirement also
     * makes the input spec use AFTER_400_TICKS for automatic passing.
     */
    public static void startInfo(String id, DysfunctionPolicy poison, AbilityEffect effect) {
        registerPolicy(id, AbilityTrigger.START_OF_GAME, ActionWindow.NONE,
                new ActionPolicy(ResolutionTiming.IMMEDIATE, ResolutionStep.INFORMATION,
                        DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                        OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                        TargetValidationPolicy.SELECTION_AND_RESOLUTION),
                UseResetPolicy.NEVER, 1, ChoiceRequirement.OPTIONAL,
                defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.OPTIONAL), poison,
                TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                effect, null);
    }

    /**
     * Nightly information delivered the next morning rather than at resolution.
     */
    public static void nightlyInfo(String id, AbilityAvailabilityRule availability,
                                   DysfunctionPolicy poison, AbilityEffect effect) {
        nightlyInfo(id, availability, poison, effect, DeliveryTiming.NEXT_MORNING);
    }

    /**
     * Nightly information delivered as soon as it resolves.
     */
    public static void nightlyImmediateInfo(String id, AbilityAvailabilityRule availability,
                                            DysfunctionPolicy poison, AbilityEffect effect) {
        nightlyInfo(id, availability, poison, effect, DeliveryTiming.IMMEDIATE);
    }

    /**
     * Same shape as startInfo, except that it triggers and resets each night, and availability and
     * delivery timing come from the caller. For example, nightlyInfo passes NEXT_MORNING, so the
     * result is computed immediately but delivered later.
     */
    private static void nightlyInfo(String id, AbilityAvailabilityRule availability,
                                    DysfunctionPolicy poison, AbilityEffect effect,
                                    DeliveryTiming delivery) {
        registerPolicy(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE,
                new ActionPolicy(ResolutionTiming.IMMEDIATE, ResolutionStep.INFORMATION,
                        delivery, ConsumptionTiming.ON_SUCCESS,
                        OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                        TargetValidationPolicy.SELECTION_AND_RESOLUTION),
                UseResetPolicy.EACH_NIGHT, 1, ChoiceRequirement.OPTIONAL,
                defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.OPTIONAL), poison,
                TargetRules.NONE, availability, TargetSpec.none(), null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                effect, null);
    }

    /**
     * Defaults availability to ALWAYS.
     */
    public static void nightlyEvent(String id, EventRule rule, ResolutionStep step,
                                    OwnerLifePolicy ownerLife, AbilityEffect effect) {
        nightlyEvent(id, rule, step, ownerLife, AbilityAvailability.ALWAYS, effect);
    }

    /**
     * Each-night trigger gated by an EventRule, which is passed as the last argument so the
     * definition carries it. The caller chooses the resolution step and owner-life policy.
     * Dysfunction is fixed to NO_EFFECT and there are no targets.
     */
    public static void nightlyEvent(String id, EventRule rule, ResolutionStep step,
                                    OwnerLifePolicy ownerLife, AbilityAvailabilityRule availability,
                                    AbilityEffect effect) {
        registerPolicy(id, AbilityTrigger.EACH_NIGHT, ActionWindow.NONE,
                new ActionPolicy(ResolutionTiming.IMMEDIATE, step,
                        DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                        ownerLife, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                        TargetValidationPolicy.SELECTION_AND_RESOLUTION),
                UseResetPolicy.EACH_NIGHT, 1, ChoiceRequirement.OPTIONAL,
                defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.OPTIONAL),
                DysfunctionPolicy.NO_EFFECT, TargetRules.NONE, availability, TargetSpec.none(), null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                effect, rule);
    }

    /**
     * Takes a prebuilt AbilityInputSpec, so it skips the first registerPolicy step. The window,
     * targets, requirement, timeout and automatic-pass settings all come from the caller's spec,
     * and the ActionPolicy is used unchanged, including its owner-life policy.
     */
    public static void requiredNightAction(String id, AbilityInputSpec input,
                                           AbilityAvailabilityRule availability,
                                           int usesPerGame, UseResetPolicy reset,
                                           ActionPolicy policy, AbilityEffect effect) {
        registerPolicy(id, AbilityTrigger.ACTIVE_NIGHT, policy, reset, usesPerGame,
                DysfunctionPolicy.NO_EFFECT, input, availability,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                ActionVisibility.PRIVATE, effect, null);
    }

    /**
     * INFORMATION maps to ActionPolicy.information() and any other step to
     * ActionPolicy.deferred(step). The call then goes through the ActionPolicy overloads, which
     * add NO_EFFECT dysfunction and PRIVATE visibility, and ends as an optional night action.
     */
    public static void nightAction(String id, TargetRule rule, TargetSpec spec,
                                   AbilityAvailabilityRule availability, int uses,
                                   UseResetPolicy reset, ResolutionStep step,
                                   AbilityEffect effect) {
        nightAction(id, rule, spec, availability, uses, reset,
                step == ResolutionStep.INFORMATION ? ActionPolicy.information() : ActionPolicy.deferred(step), effect);
    }

    /**
     * Adds NO_EFFECT dysfunction and keeps the optional rule concepts.
     */
    public static void requiredNightAction(String id, TargetRule rule, TargetSpec spec,
                                           AbilityAvailabilityRule availability, int uses,
                                           UseResetPolicy reset, ResolutionStep step,
                                           AbilityEffect effect, RuleConcept... concepts) {
        requiredNightAction(id, rule, spec, availability, uses, reset, step,
                DysfunctionPolicy.NO_EFFECT, effect, concepts);
    }

    /**
     * The only public path that forwards RuleConcepts to the builder.
     */
    public static void requiredNightAction(String id, TargetRule rule, TargetSpec spec,
                                           AbilityAvailabilityRule availability, int uses,
                                           UseResetPolicy reset, ResolutionStep step,
                                           DysfunctionPolicy poison, AbilityEffect effect,
                                           RuleConcept... concepts) {
        // The base policy supplies the timing, step, delivery, consumption and pending-death
        // settings. Owner life is then overridden to ALIVE_ONLY and target validation to
        // SELECTION_AND_RESOLUTION, whatever the base held.
        ActionPolicy base = step == ResolutionStep.INFORMATION ? ActionPolicy.information()
                : ActionPolicy.deferred(step);
        // Requires a choice, but the timeout comes from defaultPromptTimeout(AUTOMATIC, REQUIRED),
        // which yields SKIP. The ActionPolicy overloads that require a choice pass WAIT instead.
        registerPolicy(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, new ActionPolicy(
                base.resolutionTiming(), base.resolutionStep(), base.deliveryTiming(), base.consumptionTiming(),
                OwnerLifePolicy.ALIVE_ONLY, base.pendingDeathPolicy(), TargetValidationPolicy.SELECTION_AND_RESOLUTION),
                reset, uses, ChoiceRequirement.REQUIRED,
                defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.REQUIRED), poison,
                rule, availability, spec, null, TriggerInteraction.AUTOMATIC,
                PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, effect, null, concepts);
    }

    /**
     * Adds a TargetSpecResolver to the required night action. The ActionPolicy is picked from the
     * step in the same way as the other overloads.
     */
    public static void requiredNightAction(String id, TargetRule rule, TargetSpec spec,
                                           TargetSpecResolver resolver,
                                           AbilityAvailabilityRule availability, int uses,
                                           UseResetPolicy reset, ResolutionStep step,
                                           AbilityEffect effect) {
        // INFORMATION gives an immediate information policy; any other step gives a deferred
        // policy for that step.
        ActionPolicy base = step == ResolutionStep.INFORMATION ? ActionPolicy.information()
                : ActionPolicy.deferred(step);
        // Unlike the varargs overload, this path does not force ALIVE_ONLY owner life; the base
        // policy passes through as is.
        requiredNightAction(id, rule, spec, resolver, availability, uses, reset, base, effect);
    }

    /**
     * Uses the caller's ActionPolicy unchanged with an explicit WAIT timeout. REQUIRED makes the
     * input spec disable automatic passing.
     */
    public static void requiredNightAction(String id, TargetRule rule, TargetSpec spec,
                                           TargetSpecResolver resolver,
                                           AbilityAvailabilityRule availability, int uses,
                                           UseResetPolicy reset, ActionPolicy action,
                                           AbilityEffect effect) {
        registerPolicy(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, action,
                reset, uses, ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.WAIT,
                DysfunctionPolicy.NO_EFFECT, rule, availability, spec,
                resolver, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                ActionVisibility.PRIVATE, effect, null);
    }

    /**
     * Defaults dysfunction to NO_EFFECT.
     */
    public static void nightAction(String id, TargetRule rule, TargetSpec spec,
                                   AbilityAvailabilityRule availability, int uses,
                                   UseResetPolicy reset, ActionPolicy policy,
                                   AbilityEffect effect) {
        nightAction(id, rule, spec, availability, uses, reset, policy, DysfunctionPolicy.NO_EFFECT,
                effect);
    }

    /**
     * Defaults action visibility to PRIVATE.
     */
    public static void nightAction(String id, TargetRule rule, TargetSpec spec,
                                   AbilityAvailabilityRule availability, int uses,
                                   UseResetPolicy reset, ActionPolicy policy,
                                   DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        nightAction(id, rule, spec, availability, uses, reset, policy, dysfunctionPolicy,
                ActionVisibility.PRIVATE, effect);
    }

    /**
     * An optional night action with the SKIP timeout. The first registerPolicy turns OPTIONAL into
     * AFTER_400_TICKS automatic passing, so an unanswered prompt can pass on its own.
     */
    public static void nightAction(String id, TargetRule rule, TargetSpec spec,
                                   AbilityAvailabilityRule availability, int uses,
                                   UseResetPolicy reset, ActionPolicy policy,
                                   DysfunctionPolicy dysfunctionPolicy,
                                   ActionVisibility visibility, AbilityEffect effect) {
        registerPolicy(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, policy,
                reset, uses, ChoiceRequirement.OPTIONAL, PromptTimeoutPolicies.SKIP,
                dysfunctionPolicy, rule, availability, spec, null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                visibility, effect, null);
    }

    /**
     * The required counterpart of the full nightAction overload. It uses WAIT instead of SKIP, its
     * visibility is fixed to PRIVATE, and REQUIRED leads to DISABLED automatic passing.
     */
    public static void requiredNightAction(String id, TargetRule rule, TargetSpec spec,
                                           AbilityAvailabilityRule availability, int uses,
                                           UseResetPolicy reset, ActionPolicy policy,
                                           DysfunctionPolicy dysfunctionPolicy, AbilityEffect effect) {
        registerPolicy(id, AbilityTrigger.ACTIVE_NIGHT, ActionWindow.NIGHT, policy,
                reset, uses, ChoiceRequirement.REQUIRED, PromptTimeoutPolicies.WAIT,
                dysfunctionPolicy, rule, availability, spec, null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE,
                ActionVisibility.PRIVATE, effect, null);
    }

    /**
     * Defaults the window to FREE_DAY.
     */
    public static void dayAction(String id, TargetRule rule, TargetSpec spec,
                                 AbilityAvailabilityRule availability, int uses,
                                 UseResetPolicy reset, ActionVisibility visibility, AbilityEffect effect) {
        dayAction(id, ActionWindow.FREE_DAY, rule, spec, availability, uses, reset, visibility,
                effect);
    }

    /**
     * Defaults dysfunction to NO_EFFECT.
     */
    public static void dayAction(String id, ActionWindow window, TargetRule rule, TargetSpec spec,
                                 AbilityAvailabilityRule availability, int uses,
                                 UseResetPolicy reset, ActionVisibility visibility,
                                 AbilityEffect effect) {
        dayAction(id, window, rule, spec, availability, uses, reset, visibility,
                DysfunctionPolicy.NO_EFFECT, effect);
    }

    /**
     * Defaults the window to FREE_DAY while keeping the caller's dysfunction policy.
     */
    public static void dayAction(String id, TargetRule rule, TargetSpec spec,
                                 AbilityAvailabilityRule availability, int uses,
                                 UseResetPolicy reset, ActionVisibility visibility,
                                 DysfunctionPolicy poison, AbilityEffect effect) {
        dayAction(id, ActionWindow.FREE_DAY, rule, spec, availability, uses, reset, visibility,
                poison, effect);
    }

    /**
     * Every dayAction overload ends here, so the window check below guards them all.
     */
    public static void dayAction(String id, ActionWindow window, TargetRule rule, TargetSpec spec,
                                 AbilityAvailabilityRule availability, int uses,
                                 UseResetPolicy reset, ActionVisibility visibility,
                                 DysfunctionPolicy poison, AbilityEffect effect) {
        // A window that ActionWindowRules does not treat as daytime is rejected before anything is
        // registered, so a bad window never leaves a partial definition in the registry.
        if (!ActionWindowRules.isDaytime(window)) {
            throw new IllegalArgumentException("dayAction requires FREE_DAY or OPEN_DAY");
        }
        // Day actions trigger on ACTIVE_DAY and resolve immediately at the CONTROL step. They are
        // delivered at once and consumed only on success, with an optional choice and the SKIP
        // timeout.
        registerPolicy(id, AbilityTrigger.ACTIVE_DAY, window, new ActionPolicy(
                ResolutionTiming.IMMEDIATE, ResolutionStep.CONTROL,
                DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                OwnerLifePolicy.ALIVE_ONLY, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION), reset, uses,
                ChoiceRequirement.OPTIONAL,
                defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.OPTIONAL), poison,
                rule, availability, spec, null, TriggerInteraction.AUTOMATIC,
                PromptVisibility.PRIVATE, visibility, effect, null);
    }

    /**
     * Defaults action visibility to PRIVATE and goes on through the overload that takes
     * ActionVisibility.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    AbilityEffect effect) {
        eventTrigger(id, trigger, rule, targets, targetSpec, ownerLife, interaction,
                promptVisibility, ActionVisibility.PRIVATE, effect);
    }

    /**
     * The caller supplies the whole ActionPolicy, requirement and timeout. Uses are fixed to one
     * with NEVER reset and ALWAYS availability, and there is no target resolver.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    ActionPolicy policy, TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility,
                                    ChoiceRequirement requirement,
                                    PromptTimeoutPolicy timeoutPolicy,
                                    DysfunctionPolicy poison, AbilityEffect effect) {
        registerPolicy(id, trigger, ActionWindow.NONE, policy,
                UseResetPolicy.NEVER, 1, requirement, timeoutPolicy, poison,
                targets, AbilityAvailability.ALWAYS,
                targetSpec, null, interaction, promptVisibility, actionVisibility, effect, rule);
    }

    /**
     * Fixed to the DEATH_EFFECTS step with one use and never reset. Because the requirement is
     * OPTIONAL, defaultPromptTimeout cannot throw here, even for PROMPTED interaction.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    DysfunctionPolicy poison, AbilityEffect effect) {
        registerPolicy(id, trigger, ActionWindow.NONE, new ActionPolicy(
                ResolutionTiming.IMMEDIATE, ResolutionStep.DEATH_EFFECTS,
                DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                ownerLife, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION), UseResetPolicy.NEVER, 1,
                ChoiceRequirement.OPTIONAL, defaultPromptTimeout(interaction, ChoiceRequirement.OPTIONAL),
                poison, targets, AbilityAvailability.ALWAYS, targetSpec, null,
                interaction, promptVisibility, ActionVisibility.PRIVATE, effect, rule);
    }

    /**
     * Defaults to an optional choice with NO_EFFECT dysfunction, and ends in the
     * direct-constructor overload with the CASCADE checkpoint.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility, AbilityEffect effect) {
        eventTrigger(id, trigger, rule, targets, targetSpec, ownerLife, interaction,
                promptVisibility, actionVisibility, ChoiceRequirement.OPTIONAL, DysfunctionPolicy.NO_EFFECT, effect);
    }

    /**
     * Same fixed DEATH_EFFECTS shape as the ownerLife overload, plus a TargetSpecResolver, with
     * NO_EFFECT dysfunction.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    TargetSpecResolver resolver,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility, AbilityEffect effect) {
        registerPolicy(id, trigger, ActionWindow.NONE, new ActionPolicy(
                ResolutionTiming.IMMEDIATE, ResolutionStep.DEATH_EFFECTS,
                DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                ownerLife, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION), UseResetPolicy.NEVER, 1,
                ChoiceRequirement.OPTIONAL, defaultPromptTimeout(interaction, ChoiceRequirement.OPTIONAL),
                DysfunctionPolicy.NO_EFFECT, targets, AbilityAvailability.ALWAYS, targetSpec, resolver,
                interaction, promptVisibility, actionVisibility, effect, rule);
    }

    /**
     * Derives the timeout from the interaction and requirement. For example, PROMPTED with
     * REQUIRED throws IllegalArgumentException, so such abilities must call the overload that
     * takes an explicit PromptTimeoutPolicy.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility,
                                    ChoiceRequirement requirement,
                                    DysfunctionPolicy poison, AbilityEffect effect) {
        eventTrigger(id, trigger, rule, targets, targetSpec, ownerLife, interaction,
                promptVisibility, actionVisibility, requirement,
                defaultPromptTimeout(interaction, requirement), poison, effect);
    }

    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility,
                                    ChoiceRequirement requirement,
                                    PromptTimeoutPolicy timeoutPolicy,
                                    DysfunctionPolicy poison, AbilityEffect effect) {
        // Defaults validation to SELECTION_AND_RESOLUTION.
        eventTrigger(id, trigger, rule, targets, targetSpec, ownerLife, interaction,
                promptVisibility, actionVisibility, requirement, timeoutPolicy,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION, poison, effect);
    }

    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility,
                                    ChoiceRequirement requirement,
                                    PromptTimeoutPolicy timeoutPolicy,
                                    TargetValidationPolicy validation,
                                    DysfunctionPolicy poison, AbilityEffect effect) {
        // Defaults the deferred checkpoint to CASCADE, the same value that registerPolicy always
        // uses.
        eventTrigger(id, trigger, rule, targets, targetSpec, ownerLife, interaction,
                promptVisibility, actionVisibility, requirement, timeoutPolicy,
                validation, poison, DeferredCheckpointPolicy.CASCADE, effect);
    }

    /**
     * The only builder that lets the caller pick the DeferredCheckpointPolicy, because
     * registerPolicy hardcodes CASCADE.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    TargetRule targets, TargetSpec targetSpec,
                                    OwnerLifePolicy ownerLife,
                                    TriggerInteraction interaction,
                                    PromptVisibility promptVisibility,
                                    ActionVisibility actionVisibility,
                                    ChoiceRequirement requirement,
                                    PromptTimeoutPolicy timeoutPolicy,
                                    TargetValidationPolicy validation,
                                    DysfunctionPolicy poison,
                                    DeferredCheckpointPolicy deferredCheckpoint,
                                    AbilityEffect effect) {
        // Builds the definition through the constructor rather than the builder, so no
        // RuleConcepts are attached. Lifecycle fields are fixed to an immediate DEATH_EFFECTS
        // resolution with one use and never reset. The automatic-pass choice repeats the
        // registerPolicy rule, so a change to one should be mirrored in the other.
        AbilityRegistry.register(new AbilityDefinition(
                id, abilityNameTranslationKey(id), "ability.veiled." + id + ".description",
                trigger, ActionWindow.NONE, ResolutionTiming.IMMEDIATE, ResolutionStep.DEATH_EFFECTS,
                DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS, UseResetPolicy.NEVER, ownerLife,
                PendingActionDeathPolicy.RESOLVE_AFTER_DEATH, validation, 1, targets, effect,
                AbilityAvailability.ALWAYS, targetSpec, null, interaction,
                promptVisibility, actionVisibility, rule, requirement, timeoutPolicy, poison,
                deferredCheckpoint,
                requirement == ChoiceRequirement.OPTIONAL
                        ? AutomaticPassPolicy.AFTER_400_TICKS
                        : AutomaticPassPolicy.DISABLED));
    }

    /**
     * A single-purpose event trigger with caller-chosen uses and reset. It resolves at the CONTROL
     * step, unlike the otherwise matching poison overload below, which uses DEATH_EFFECTS.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    OwnerLifePolicy ownerLife, int uses,
                                    UseResetPolicy reset, AbilityEffect effect) {
        registerPolicy(id, trigger, ActionWindow.NONE, new ActionPolicy(
                ResolutionTiming.IMMEDIATE, ResolutionStep.CONTROL,
                DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                ownerLife, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION), reset, uses,
                ChoiceRequirement.OPTIONAL, defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.OPTIONAL),
                DysfunctionPolicy.NO_EFFECT,
                TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                effect, rule);
    }

    /**
     * Same as the previous overload but resolves at DEATH_EFFECTS and takes a dysfunction policy,
     * so picking between them changes the resolution step as well as the poison handling.
     */
    public static void eventTrigger(String id, AbilityTrigger trigger, EventRule rule,
                                    OwnerLifePolicy ownerLife, int uses,
                                    UseResetPolicy reset,
                                    DysfunctionPolicy poison, AbilityEffect effect) {
        registerPolicy(id, trigger, ActionWindow.NONE, new ActionPolicy(
                ResolutionTiming.IMMEDIATE, ResolutionStep.DEATH_EFFECTS,
                DeliveryTiming.IMMEDIATE, ConsumptionTiming.ON_SUCCESS,
                ownerLife, PendingActionDeathPolicy.RESOLVE_AFTER_DEATH,
                TargetValidationPolicy.SELECTION_AND_RESOLUTION), reset, uses,
                ChoiceRequirement.OPTIONAL, defaultPromptTimeout(TriggerInteraction.AUTOMATIC, ChoiceRequirement.OPTIONAL), poison,
                TargetRules.NONE, AbilityAvailability.ALWAYS, TargetSpec.none(), null,
                TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE,
                effect, rule);
    }

    /**
     * Turns loose input settings into an AbilityInputSpec and defers the rest to the second
     * registerPolicy.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    private static void registerPolicy(String id, AbilityTrigger trigger, ActionWindow window,
                                       ActionPolicy policy, UseResetPolicy reset, int uses,
                                       ChoiceRequirement requirement,
                                       PromptTimeoutPolicy timeoutPolicy,
                                       DysfunctionPolicy poison,
                                       TargetRule targets, AbilityAvailabilityRule availability,
                                       TargetSpec targetSpec,
                                       TargetSpecResolver targetSpecResolver,
                                       TriggerInteraction interaction,
                                       PromptVisibility promptVisibility,
                                       ActionVisibility actionVisibility,
                                       AbilityEffect effect, EventRule rule,
                                       RuleConcept... concepts) {
        // Optional choices get AFTER_400_TICKS automatic passing; REQUIRED, or any other
        // requirement, gets DISABLED.
        AbilityInputSpec input = new AbilityInputSpec(window, targets, targetSpec,
                targetSpecResolver, requirement, timeoutPolicy,
                requirement == ChoiceRequirement.OPTIONAL ? AutomaticPassPolicy.AFTER_400_TICKS : AutomaticPassPolicy.DISABLED);
        // Passes the varargs concepts through unchanged; most callers supply none, so an empty
        // array reaches the builder.
        registerPolicy(id, trigger, policy, reset, uses, poison, input, availability,
                interaction, promptVisibility, actionVisibility, effect, rule, concepts);
    }

    /**
     * Final registration step shared by every builder except the direct-constructor eventTrigger
     * overload.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    private static void registerPolicy(String id, AbilityTrigger trigger, ActionPolicy policy,
                                       UseResetPolicy reset, int uses,
                                       DysfunctionPolicy poison, AbilityInputSpec input,
                                       AbilityAvailabilityRule availability,
                                       TriggerInteraction interaction,
                                       PromptVisibility promptVisibility,
                                       ActionVisibility actionVisibility,
                                       AbilityEffect effect, EventRule rule,
                                       RuleConcept... concepts) {
        // Splits the ActionPolicy into lifecycle fields and adds the reset policy and use count.
        // The deferred checkpoint is always CASCADE on this path.
        AbilityLifecycleSpec lifecycle = new AbilityLifecycleSpec(
                policy.resolutionTiming(),
                policy.resolutionStep(),
                policy.deliveryTiming(),
                policy.consumptionTiming(),
                reset,
                uses,
                policy.ownerLifePolicy(),
                policy.pendingDeathPolicy(),
                policy.targetValidationPolicy(),
                DeferredCheckpointPolicy.CASCADE);
        // The description key is always built from the id. For example, "imp_kill" gets
        // "ability.veiled.imp_kill.description" while its name key is shared. Registering the same
        // id twice is left to AbilityRegistry.
        AbilityRegistry.register(AbilityDefinition.builder(id)
                .text(abilityNameTranslationKey(id), "ability.veiled." + id + ".description")
                .trigger(trigger, rule)
                .input(input)
                .lifecycle(lifecycle)
                .interaction(interaction, promptVisibility)
                .visibility(actionVisibility)
                .dysfunction(poison)
                .availability(availability)
                .effect(effect)
                .concepts(concepts)
                .build());
    }

    /**
     * A few kill ids share a common name key. For example, "godfather_kill" gives
     * "ability.veiled.common.kill.name" and "greater_imp_kill" gives
     * "ability.veiled.common.kill_two.name". Any other id such as "x" gives
     * "ability.veiled.x.name".
     */
    private static String abilityNameTranslationKey(String id) {
        return switch (id) {
            case "imp_kill", "godfather_kill" -> "ability.veiled.common.kill.name";
            case "shabaloth_kill", "greater_imp_kill" -> "ability.veiled.common.kill_two.name";
            default -> "ability.veiled." + id + ".name";
        };
    }

    /**
     * Called while content is registered, so a misconfigured ability fails at that point rather
     * than when a prompt is shown.
     */
    private static PromptTimeoutPolicy defaultPromptTimeout(TriggerInteraction interaction,
                                                            ChoiceRequirement requirement) {
        // Only the PROMPTED and REQUIRED pair is rejected, because a required player prompt needs
        // a deliberate timeout choice. Every other combination falls through to SKIP.
        if (interaction == TriggerInteraction.PROMPTED && requirement == ChoiceRequirement.REQUIRED) {
            throw new IllegalArgumentException(
                    "Required prompted abilities must specify an explicit PromptTimeoutPolicy");
        }
        return PromptTimeoutPolicies.SKIP;
    }
}
