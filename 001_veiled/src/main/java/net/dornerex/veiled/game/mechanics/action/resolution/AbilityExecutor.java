/*
 * Resolves a player's ability intent against the game session and reports the result as an
 * AbilityResolution. The execute and begin entry points for direct, pending, locked night and
 * acquired actions lead into beginWithId, except where executePending or beginLocked fail early.
 * beginWithId stamps the selected round, phase, execution id and originally selected ability onto
 * what beginEffect produces. beginEffect runs the gating checks, pays attempt costs, applies
 * mutations and dysfunction, then starts the ability's effect as ExactWork and chains
 * completeEffect. completeEffect validates declared lethals, applies staged memory writes,
 * enforces the unreliable-information rules and pays on-success costs. Staged memory is instance
 * state set by inStage or beginStage and read whenever a resolution context is built, so stages
 * must not overlap.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.core.roles.state.HarbingerCommitments;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationModificationPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationUnreliabilityCause;
import net.dornerex.veiled.game.knowledge.information.publicmodel.LethalDeclaration;
import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.policy.AbilityExecutionMode;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.ActionMutationCatalogue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.PlayerNoticeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class AbilityExecutor {
    private final GameSession session;
    /**
     * Non-null only while a stage is open; beginEffect hands it to each ResolutionContext and
     * records whether it was set, which decides whether role memory effects are written back on
     * success.
     */
    private java.util.Map<UUID, RuntimeMemory> stageMemory;

    /**
     * Owns a memory map that survives across several inStage calls with the same stage, so staged
     * role memory written by one operation is visible to the next one in that stage.
     */
    public static final class EvaluationStage {
        private final java.util.Map<UUID, RuntimeMemory> memory = new java.util.HashMap<>();
    }

    public EvaluationStage newEvaluationStage() {
        return new EvaluationStage();
    }

    /**
     * Installs the stage's map only while the operation runs and clears it in finally, even if the
     * operation throws. Work started here but finished later keeps the staged flag captured when
     * its effect began.
     */
    public <T> T inStage(final EvaluationStage stage, final java.util.function.Supplier<T> operation) {
        // Also throws when a stage opened by beginStage has not yet been closed with endStage.
        if (stageMemory != null) throw new IllegalStateException("Nested evaluation stage");
        stageMemory = stage.memory;
        try {
            return operation.get();
        } finally {
            stageMemory = null;
        }
    }

    /**
     * Opens an evaluation stage with fresh staged memory; close it with
     * {@link #endStage()}.
     */
    public void beginStage() {
        // Unlike inStage there is no nesting check: any open stage map is replaced, and its staged
        // memory is dropped.
        stageMemory = new java.util.HashMap<>();
    }

    public void endStage() {
        stageMemory = null;
    }

    public AbilityExecutor(GameSession session) {
        this.session = session;
    }

    /**
     * Runs the whole resolution synchronously by finishing the work returned from begin.
     */
    public AbilityResolution execute(AbilityIntent intent, GameEvent event) {
        return begin(intent, event).finish();
    }

    /**
     * Uses a fresh execution id, the session's current phase and the actor's life boundary
     * captured at this moment.
     */
    public ExactWork<AbilityResolution> begin(final AbilityIntent intent, final GameEvent event) {
        return beginWithId(intent, event, false, null, null, null, false, ActionExecutionId.create(), session.phase(), LifeBoundary.capture(session.player(intent.actorId())));
    }

    public AbilityResolution execute(AbilityIntent intent, GameEvent event, ActionExecutionId executionId) {
        return begin(intent, event, executionId).finish();
    }

    /**
     * Same as the two-argument begin, but the caller supplies the execution id so the result can
     * be tied to an id recorded elsewhere.
     */
    public ExactWork<AbilityResolution> begin(final AbilityIntent intent, final GameEvent event, final ActionExecutionId executionId) {
        return beginWithId(intent, event, false, null, null, null, false, executionId, session.phase(), LifeBoundary.capture(session.player(intent.actorId())));
    }

    /**
     * Night-window abilities are routed through the session's admission and captured locked
     * action; any other window resolves directly with pending set, which lets a dead owner resolve
     * if the pending death policy allows it.
     */
    public AbilityResolution executePending(AbilityIntent intent) {
        AbilityInstance ability = session.findAbility(session.player(intent.actorId()), intent.abilityInstanceId());
        if (ability.definition().actionWindow() == ActionWindow.NIGHT) {
            if (!session.actions().admitted(intent)) return failed(ability, intent);
            return executeLocked(session.actions().captured(intent));
        }
        return executeInternal(intent, null, true);
    }

    public AbilityResolution executeLocked(final LockedNightAction action) {
        return beginLocked(action).finish();
    }

    /**
     * Fails without running the effect when the deferral is no longer valid or the action is due
     * in a later round than the current one.
     */
    public ExactWork<AbilityResolution> beginLocked(final LockedNightAction action) {
        if (!session.nightDeferrals().valid(action) || action.resolveRound() > session.round())
            return ExactWork.completed(lockedFailure(action));
        // A night action without a captured selection or event fails in the round it was selected.
        if (action.selection() == null && action.event() == null
                && action.selectedRound() == session.round()
                && action.ability().definition().actionWindow() == ActionWindow.NIGHT)
            return ExactWork.completed(lockedFailure(action));
        // A captured selection must still be admitted by the session's action registry at
        // resolution time.
        if (action.selection() != null && !session.actions().admitted(action))
            return ExactWork.completed(lockedFailure(action));
        // The life boundary comes from the locked action instead of being recaptured, and passing
        // the selected round skips the availability recheck. The phase is NIGHT_SELECTION when no
        // event was captured and NIGHT_RESOLUTION otherwise.
        return beginWithId(action.intent(), action.event(), true, action.ability(), action.selectedRound(), action.selectionSpec(), false, action.executionId(), action.event() == null ? MatchPhase.NIGHT_SELECTION : MatchPhase.NIGHT_RESOLUTION, action.ownerLife());
    }

    /**
     * Rebuilds the failed result so it carries the locked action's round, phase and execution id
     * instead of the fresh id and null round that failed gives.
     */
    private AbilityResolution lockedFailure(final LockedNightAction action) {
        AbilityResolution result = failed(action.ability(), action.intent());
        return new AbilityResolution(result.ability(), result.intent(), result.effects(), false, action.selectedRound(), action.event() == null ? MatchPhase.NIGHT_SELECTION : MatchPhase.NIGHT_RESOLUTION, action.executionId());
    }

    /**
     * acquired is set, so the team, owner life, uses, availability, suppression and target checks
     * and the mutation catalogue are skipped; a fresh execution id is created.
     */
    public AbilityResolution executeAcquired(UUID owner, AbilityInstance capability, AbilityTarget target, GameEvent event) {
        return executeInternal(new AbilityIntent(owner, capability.instanceId(), target), event, false, capability, null, null, true);
    }

    public AbilityResolution executeAcquired(UUID owner, AbilityInstance capability, AbilityTarget target, GameEvent event, ActionExecutionId execution) {
        return beginAcquired(owner, capability, target, event, execution).finish();
    }

    public ExactWork<AbilityResolution> beginAcquired(UUID owner, AbilityInstance capability, AbilityTarget target, GameEvent event, ActionExecutionId execution) {
        return beginWithId(new AbilityIntent(owner, capability.instanceId(), target), event, false, capability, null, null, true, execution, session.phase(), LifeBoundary.capture(session.player(owner)));
    }

    /**
     * Checks the triggering gates without running or paying for anything. Apparent abilities
     * return false here, while beginEffect treats them as a successful no-op. Unlike beginEffect,
     * this also rejects abilities whose night attack is replaced by harbinger commitments. It
     * always evaluates the owner life policy as not pending.
     */
    public boolean canTrigger(GamePlayer actor, AbilityInstance ability, GameEvent event) {
        if (ability.nature() == net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature.APPARENT) {
            return false;
        }
        if (!RoleCapabilities.teamAllows(actor, ability)) return false;
        if (HarbingerCommitments.replacedNightAttack(session, actor, ability)) return false;
        AbilityDefinition definition = ability.definition();
        if (!ownerMayResolve(actor, definition, event, false) || !ability.hasUses()) {
            return false;
        }
        if (!definition.availabilityRule().available(
                new AbilityAvailabilityContext(session, actor, ability, event))) {
            return false;
        }
        // The active-ability block only stops abilities whose action window is not NONE, so
        // passive abilities still trigger under it.
        return !session.suppressions().blocked(actor, ability) && (
                !session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)
                        || definition.actionWindow() == ActionWindow.NONE);
    }

    /**
     * Carries what completeEffect needs across the ExactWork boundary; staged is fixed when the
     * effect begins, not when it completes.
     */
    private record EvaluationCompletion(
            AbilityInstance originalAbility,
            AbilityInstance ability,
            AbilityIntent intent,
            boolean acquired,
            ResolutionContext context,
            ResolutionAccumulator output,
            boolean staged
    ) {}

    private AbilityResolution executeInternal(AbilityIntent intent, GameEvent event, boolean pending) {
        return executeInternal(intent, event, pending, null, null, null);
    }

    private AbilityResolution executeInternal(AbilityIntent intent, GameEvent event, boolean pending, AbilityInstance lockedAbility, Integer selectedRound, TargetSpec selectionSpec) {
        return executeInternal(intent, event, pending, lockedAbility, selectedRound, selectionSpec, false);
    }

    /**
     * Fills in a fresh execution id, the current phase and the actor's life boundary as captured
     * now.
     */
    private AbilityResolution executeInternal(AbilityIntent intent, GameEvent event, boolean pending, AbilityInstance lockedAbility, Integer selectedRound, TargetSpec selectionSpec, boolean acquired) {
        return executeWithId(intent, event, pending, lockedAbility, selectedRound, selectionSpec, acquired, ActionExecutionId.create(), session.phase(), LifeBoundary.capture(session.player(intent.actorId())));
    }

    private AbilityResolution executeWithId(final AbilityIntent intent, final GameEvent event, final boolean pending, final AbilityInstance lockedAbility, final Integer selectedRound, final TargetSpec selectionSpec, final boolean acquired, final ActionExecutionId executionId, final MatchPhase selectedPhase, final LifeBoundary ownerLife) {
        return beginWithId(intent, event, pending, lockedAbility, selectedRound, selectionSpec, acquired, executionId, selectedPhase, ownerLife).finish();
    }

    /**
     * selectedAbility is looked up before any mutation, so the result names the ability the player
     * chose even when a mutation ran a different one. For example, if A is mutated into B,
     * result.ability() is B but selectedAbilityId is A's definition id. round falls back to the
     * current round when none was locked.
     */
    private ExactWork<AbilityResolution> beginWithId(final AbilityIntent intent, final GameEvent event, final boolean pending, final AbilityInstance lockedAbility, final Integer selectedRound, final TargetSpec selectionSpec, final boolean acquired, final ActionExecutionId executionId, final MatchPhase selectedPhase, final LifeBoundary ownerLife) {
        AbilityInstance selectedAbility = lockedAbility == null ? session.findAbility(session.player(intent.actorId()), intent.abilityInstanceId()) : lockedAbility;
        int round = selectedRound == null ? session.round() : selectedRound;
        return beginEffect(intent, event, pending, lockedAbility, selectedRound, selectionSpec, acquired, executionId, ownerLife).map(result -> new AbilityResolution(result.ability(), result.intent(), result.effects(), result.successful(), round, selectedPhase, executionId, selectedAbility.instanceId(), selectedAbility.definition().id()));
    }

    private ExactWork<AbilityResolution> beginEffect(AbilityIntent intent, GameEvent event, final boolean pending, final AbilityInstance lockedAbility, final Integer selectedRound, final TargetSpec selectionSpec, final boolean acquired, final ActionExecutionId executionId, final LifeBoundary ownerLife) {
        GamePlayer actor = session.player(intent.actorId());
        AbilityInstance ability = lockedAbility == null
                ? session.findAbility(actor, intent.abilityInstanceId()) : lockedAbility;
        // Apparent abilities succeed with an empty output and pay nothing.
        if (ability.nature() == net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature.APPARENT) {
            return ExactWork.completed(new AbilityResolution(ability, intent, new ResolutionAccumulator(), true));
        }
        AbilityDefinition definition = ability.definition();
        // Costs paid on selection or lock were already taken, so the uses check below is skipped
        // for them. A single-use ability paid at selection has no uses left but still resolves.
        boolean paidAtSelection = definition.consumptionTiming() == ConsumptionTiming.ON_SELECTION
                || definition.consumptionTiming() == ConsumptionTiming.ON_LOCK;
        // None of the early failures up to the interference check consume an attempt.
        if (!acquired && !RoleCapabilities.teamAllows(actor, ability))
            return ExactWork.completed(failed(ability, intent));
        if (!acquired && (
                !ownerMayResolve(actor, definition, event, pending)
                        || !paidAtSelection && !ability.hasUses())) {
            return ExactWork.completed(failed(ability, intent));
        }
        // Availability is only rechecked for actions not locked at selection.
        if (!acquired && selectedRound == null && !definition.availabilityRule()
                .available(new AbilityAvailabilityContext(session, actor, ability, event)))
            return ExactWork.completed(failed(ability, intent));
        // Interference pays an attempt cost and notifies the actor, but unlike failed it neither
        // invalidates the output nor writes an audit entry.
        if (!acquired && (session.selectedRoles().suppress(actor, ability)
                || session.suppressions().blocked(actor, ability) || (
                session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)
                        && definition.actionWindow() != ActionWindow.NONE))) {
            consumeAttemptIfNeeded(ability);
            var output = new ResolutionAccumulator();
            output.notice(new PlayerNoticeEffect(actor.id(), "feedback.veiled.action.interfered"));
            return ExactWork.completed(new AbilityResolution(ability, intent, output, false));
        }
        // Targets are rechecked only under SELECTION_AND_RESOLUTION. A locked selection is
        // validated against its own spec and selected round; otherwise the effective spec is
        // recomputed from the current state.
        if (!acquired && (definition.targetValidationPolicy()
                == TargetValidationPolicy.SELECTION_AND_RESOLUTION
                && (selectionSpec == null
                ? !validTarget(actor, ability, intent.target())
                : !AbilityTargetValidator.validAtResolution(
                session, actor, ability, selectionSpec, intent.target(),
                selectedRound == null ? session.round() : selectedRound)))) {
            consumeAttemptIfNeeded(ability);
            return ExactWork.completed(failed(ability, intent));
        }
        // Kept before mutation and rewrite so the context still sees what the player originally
        // targeted.
        AbilityTarget originalSelection = intent.target();
        // The attempt is paid on the original ability, before any mutation can swap it.
        consumeAttemptIfNeeded(ability);

        AbilityInstance originalAbility = ability;
        AbilityIntent originalIntent = intent;
        // Acquired abilities keep their ability, target and event; otherwise the catalogue may
        // return a different ability for the selected or current round.
        ActionMutationCatalogue.Mutation mutation = acquired
                ? new ActionMutationCatalogue.Mutation(ability, intent.target(), event)
                : ActionMutationCatalogue.mutate(
                session, actor, ability, intent.target(), event,
                selectedRound == null ? session.round() : selectedRound);
        // Compared by identity: a mutation that keeps the same instance leaves intent and event
        // unchanged.
        if (mutation.ability() != ability) {
            ability = mutation.ability();
            definition = ability.definition();
            intent = new AbilityIntent(intent.actorId(), ability.instanceId(), mutation.target());
            event = mutation.event();
        }
        // A devoured actor counts as dud. Information becomes unreliable only under the
        // UNRELIABLE_INFORMATION policy. For example, a poisoned actor whose ability uses
        // NO_EFFECT is neither dud nor unreliable, so the effect runs normally.
        boolean devoured = session.statuses().hasFlag(actor, StatusFlag.DUD_ABILITIES);
        boolean dud = ability.executionMode() == AbilityExecutionMode.DUD || devoured;
        boolean poisoned = session.statuses().hasFlag(actor, StatusFlag.POISONED);
        boolean unreliableInformation = definition.dysfunctionPolicy()
                == DysfunctionPolicy.UNRELIABLE_INFORMATION && (dud || poisoned);
        // Completes as a successful empty result without reaching completeEffect, so the
        // on-success cost is paid here on the original ability, and no audit or rewrite finish
        // happens.
        if (dud && definition.dysfunctionPolicy() == DysfunctionPolicy.NO_EFFECT) {
            if (originalAbility.definition().consumptionTiming()
                    == ConsumptionTiming.ON_SUCCESS) {
                originalAbility.consume();
            }
            return ExactWork.completed(new AbilityResolution(ability, intent, new ResolutionAccumulator(), true));
        }

        // Selected-role rewrites apply only to abilities that were not mutated.
        if (!acquired && ability == originalAbility) {
            intent = session.selectedRoles().rewrite(intent, ability,
                    selectedRound == null ? session.round() : selectedRound,
                    selectionSpec);
        }

        // A mutated ability records a fact linking the original definition and target to the ones
        // that actually run.
        ResolutionAccumulator output = new ResolutionAccumulator();
        if (ability != originalAbility) {
            output.causalFact(new ActionMutationCatalogue.MutationFact(
                    actor.id(), originalAbility.definition().id(),
                    originalIntent.target(), definition.id(), intent.target()));
        }
        // Causes keep insertion order; a devoured actor adds both DUD_ABILITY and DEVOURED because
        // devoured already implies dud.
        if (unreliableInformation) {
            var causes = new java.util.LinkedHashSet<InformationUnreliabilityCause>();
            if (dud) causes.add(InformationUnreliabilityCause.DUD_ABILITY);
            if (poisoned) causes.add(InformationUnreliabilityCause.POISONED);
            if (devoured) causes.add(InformationUnreliabilityCause.DEVOURED);
            output.forceUnreliableInformation(causes);
        }
        // The context gets the life boundary captured by the caller, not one taken now, and the
        // original target selection.
        ResolutionContext context = new ResolutionContext(session, ability, event, intent.actorId(), unreliableInformation, selectedRound == null ? session.round() : selectedRound, originalSelection, executionId, ownerLife);
        context.setStageMemory(stageMemory);
        final var completion = new EvaluationCompletion(
                originalAbility, ability, intent, acquired, context, output, stageMemory != null);
        // completeEffect runs only after the effect's work reports success or failure.
        return definition.effect().begin(context, intent, output)
                .then(success -> completeEffect(completion, success));
    }

    private ExactWork<AbilityResolution> completeEffect(
            final EvaluationCompletion evaluation, final boolean success) {
        var ability = evaluation.ability();
        var definition = ability.definition();
        var intent = evaluation.intent();
        var output = evaluation.output();
        AbilityInstance originalAbility = evaluation.originalAbility();
        var context = evaluation.context();
        // Lethal declarations are checked only for successful effects.
        if (success) validateProducedLethals(definition, output);
        // Staged role memory effects are applied only when the effect succeeded inside a stage; a
        // set writes its value and a remove deletes its key.
        if (success && evaluation.staged()) {
            for (final RoleMemoryEffect effect : output.roleMemoryEffects()) {
                final RuntimeMemory memory = context.roleMemory(effect.target());
                switch (effect) {
                    case RoleMemoryEffect.Set<?> set -> advanceMemory(memory, set);
                    case RoleMemoryEffect.Remove remove -> memory.remove(remove.key());
                }
            }
        }
        // Selected-role rewrites are finished for both outcomes, keyed by the original ability's
        // instance id.
        if (!evaluation.acquired()) {
            session.selectedRoles().finishRewrite(
                    originalAbility.instanceId(), success, output);
        }
        // Merge the context's registration trace into the output, without duplicates.
        output.registrationTrace(java.util.stream.Stream.concat(
                        output.registrationTrace().stream(),
                        context.registration().trace().stream())
                .distinct()
                .toList());
        // Failed results keep their output here; the audit entry only records that gameplay
        // effects came from a failed resolution.
        if (!success && output.hasGameplayEffects()) {
            session.audit("discarded_failed_ability_effects",
                    definition.id() + ":" + ability.instanceId());
        }

        ExactWork<Void> domains = ExactWork.completed(null);
        // A successful unreliable-information ability must produce no unsafe mechanical effects,
        // and every observation must be MODIFIABLE. FIXED is reported first with its own message;
        // the loop rejects any other non-modifiable policy.
        if (success
                && definition.dysfunctionPolicy()
                == DysfunctionPolicy.UNRELIABLE_INFORMATION) {
            if (output.hasUnsafeMechanicalEffects())
                throw new IllegalStateException("Unreliable information ability "
                        + definition.id() + " produced an unsafe mechanical effect");
            if (output.observations().stream().anyMatch(request
                    -> request.modificationPolicy()
                    == InformationModificationPolicy.FIXED)) {
                throw new IllegalStateException("Unreliable information ability "
                        + definition.id() + " produced a FIXED observation");
            }
            for (final var request : output.observations()) {
                if (request.modificationPolicy()
                        != InformationModificationPolicy.MODIFIABLE)
                    throw new IllegalStateException("Unreliable information ability "
                            + definition.id()
                            + " produced a non-modifiable observation");
            }
            // Observation domains are started as work, and the cost and audit below wait for it to
            // complete.
            domains = output.beginObservationDomains(session);
        }
        // Only the original ability pays the on-success cost; a mutated replacement is not
        // consumed.
        return domains.map(ignored -> {
            if (success && originalAbility.definition().consumptionTiming()
                    == ConsumptionTiming.ON_SUCCESS) {
                originalAbility.consume();
            }

            session.audit("ability_resolution", intent.abilityInstanceId() + ":" + success);
            return new AbilityResolution(ability, intent, output, success);
        });
    }

    /**
     * Runs only when the catalogue has an ability keyed coroner_info and this definition is the
     * catalogue's own instance for its id, compared by identity. A missing declaration counts as
     * NONE, so an undeclared ability producing any lethal attempt throws.
     */
    private void validateProducedLethals(
            final AbilityDefinition definition,
            final ResolutionAccumulator effects) {
        ContentCatalog content = session.content();
        if (!content.abilities().containsKey("coroner_info")
                || content.abilities().get(definition.id()) != definition) return;
        LethalDeclaration declaration = content.publicLethalDeclarations().get(definition.id());
        java.util.Set<LethalDeclaration.Production> productions = declaration == null
                ? java.util.Set.of(LethalDeclaration.Production.NONE) : declaration.productions();
        if (!effects.lethalAttempts().isEmpty()
                && !productions.contains(LethalDeclaration.Production.DIRECT))
            throw new IllegalStateException(
                    "Undeclared direct lethal effect: " + definition.id());
        // Scheduled production covers scheduled lethals as well as hostage order and retaliation
        // causal facts.
        if (!productions.contains(LethalDeclaration.Production.SCHEDULED)
                && (!effects.scheduledLethals().isEmpty()
                || effects.causalFacts().stream().anyMatch(fact ->
                fact instanceof net.dornerex.veiled.game.content.core.roles.state
                        .HostageOrders.HostageOrder
                        || fact instanceof net.dornerex.veiled.game.content
                        .core.roles.state.SelectedRoleState.Retaliation)))
            throw new IllegalStateException(
                    "Undeclared scheduled lethal effect: " + definition.id());
        if (!effects.executions().isEmpty()
                && !productions.contains(LethalDeclaration.Production.EXECUTION))
            throw new IllegalStateException(
                    "Undeclared execution effect: " + definition.id());
    }

    /**
     * The effective target spec is computed from the current session state for this actor and
     * ability.
     */
    private boolean validTarget(GamePlayer actor, AbilityInstance ability, AbilityTarget target) {
        TargetSpec spec = ability.definition().effectiveTargetSpec(
                new net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext(
                        session, actor, ability));
        return AbilityTargetValidator.valid(session, actor, ability, spec, target);
    }

    /**
     * Writes the value of a role memory set effect into the given memory.
     */
    private <T> void advanceMemory(RuntimeMemory memory, final RoleMemoryEffect.Set<T> effect) {
        memory.set(effect.key(), effect.value());
    }

    /**
     * Only abilities charged on each resolution attempt are consumed here; other timings are paid
     * at selection, lock or success.
     */
    private void consumeAttemptIfNeeded(AbilityInstance ability) {
        if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_RESOLUTION_ATTEMPT) {
            ability.consume();
        }
    }

    private boolean ownerMayResolve(
            GamePlayer actor,
            AbilityDefinition definition,
            GameEvent event,
            boolean pending
    ) {
        // A dead owner of a pending action is governed only by the pending death policy, bypassing
        // the owner life policy; a living owner falls through to the owner life policy.
        if (pending && !actor.alive()) {
            return definition.pendingDeathPolicy() == PendingActionDeathPolicy.RESOLVE_AFTER_DEATH;
        }
        return switch (definition.ownerLifePolicy()) {
            case ALIVE_ONLY -> actor.alive();
            case DEAD_ONLY -> !actor.alive();
            case ALIVE_OR_DEAD -> true;
            // && binds tighter than ||, so either the actor's own death event or the actor's own
            // execution event qualifies.
            case ON_DEATH_ONLY -> event instanceof GameEvent.PlayerDied died
                    && died.player().equals(actor.id())
                    || event instanceof GameEvent.PlayerExecuted executed
                    && executed.execution().player().equals(actor.id());
        };
    }

    /**
     * Audits a false resolution and invalidates an empty output; it pays no cost.
     */
    private AbilityResolution failed(AbilityInstance ability, AbilityIntent intent) {
        session.audit("ability_resolution", intent.abilityInstanceId() + ":false");
        var effects = new ResolutionAccumulator();
        effects.invalidate();
        return new AbilityResolution(ability, intent, effects, false);
    }
}
