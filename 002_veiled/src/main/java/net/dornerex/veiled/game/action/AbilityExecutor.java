/*
 * Runs an ability intent against the session and reports an AbilityResolution. execute and
 * executePending share one pipeline: owner and use checks, availability, suppression or
 * active-ability block, optional target re-check, use consumption, then dysfunction handling
 * before the definition's effect fills an accumulator. canTrigger runs the same early gates but
 * never consumes uses or writes an audit entry. Every returned resolution is audited except the
 * interfered path and the no-effect dud path.
 */
package net.dornerex.veiled.game.action;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityAvailabilityContext;
import net.dornerex.veiled.game.ability.AbilityDefinition;
import net.dornerex.veiled.game.ability.AbilityExecutionMode;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTargetValidator;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.ConsumptionTiming;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.PendingActionDeathPolicy;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetSpecContext;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.information.InformationModificationPolicy;
import net.dornerex.veiled.game.information.InformationUnreliabilityCause;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.status.StatusFlag;

public final class AbilityExecutor {
    private final GameSession session;

    public AbilityExecutor(GameSession session) {
        this.session = session;
    }

    public AbilityResolution execute(AbilityIntent intent, GameEvent event) {
        return executeInternal(intent, event, false);
    }

    /**
     * The event is null, so an ON_DEATH_ONLY ability whose owner is still alive always fails the
     * owner check here.
     */
    public AbilityResolution executePending(AbilityIntent intent) {
        return executeInternal(intent, null, true);
    }

    public boolean canTrigger(GamePlayer actor, AbilityInstance ability, GameEvent event) {
        AbilityDefinition definition = ability.definition();
        // Unlike executeInternal, this requires remaining uses even for selection-paid abilities
        // and ignores the pending-death rule.
        if (!ownerMayResolve(actor, definition, event, false) || !ability.hasUses()) {
            return false;
        }
        if (!definition.availabilityRule().available(new AbilityAvailabilityContext(session, actor, ability, event))) {
            return false;
        }
        // The status block only stops abilities that have an action window; an ability with a NONE
        // window still triggers under BLOCK_ACTIVE_ABILITIES.
        return !session.suppressions().blocked(actor, ability)
                && (!session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)
                || definition.actionWindow() == ActionWindow.NONE);
    }

    private AbilityResolution executeInternal(AbilityIntent intent, GameEvent event, boolean pending) {
        GamePlayer actor = session.player(intent.actorId());
        AbilityInstance ability = session.findAbility(actor, intent.abilityInstanceId());
        AbilityDefinition definition = ability.definition();
        // Abilities paid at selection or lock have already spent their use, so running out of uses
        // must not stop them here. An ON_SUCCESS ability with zero uses fails this check.
        boolean paidAtSelection = definition.consumptionTiming() == ConsumptionTiming.ON_SELECTION
                || definition.consumptionTiming() == ConsumptionTiming.ON_LOCK;
        if (!ownerMayResolve(actor, definition, event, pending) || (!paidAtSelection && !ability.hasUses())) {
            return failed(ability, intent);
        }
        if (!definition.availabilityRule().available(new AbilityAvailabilityContext(session, actor, ability, event))) {
            return failed(ability, intent);
        }
        // Interference counts as a resolution attempt and returns a notice with success false.
        // Unlike failed(), this path writes no audit entry.
        if (session.suppressions().blocked(actor, ability) || (session.statuses().hasFlag(actor, StatusFlag.BLOCK_ACTIVE_ABILITIES)
                && definition.actionWindow() != ActionWindow.NONE)) {
            consumeAttemptIfNeeded(ability);
            ResolutionAccumulator output = new ResolutionAccumulator();
            output.notice(new PlayerNoticeEffect(actor.id(), "feedback.veiled.action.interfered"));
            return new AbilityResolution(ability, intent, output, false);
        }
        // Only SELECTION_AND_RESOLUTION re-checks the target, rebuilding the spec through
        // effectiveTargetSpec for this actor and ability. An invalid target still costs an
        // ON_RESOLUTION_ATTEMPT use.
        if (definition.targetValidationPolicy() == TargetValidationPolicy.SELECTION_AND_RESOLUTION
                && !validTarget(actor, ability, intent.target())) {
            consumeAttemptIfNeeded(ability);
            return failed(ability, intent);
        }
        // Past this point the attempt is committed, so an attempt-timed use is spent exactly once
        // on every path.
        consumeAttemptIfNeeded(ability);
        // The DUD_ABILITIES status turns any ability into a dud and is also reported as the
        // DEVOURED cause.
        boolean devoured = session.statuses().hasFlag(actor, StatusFlag.DUD_ABILITIES);
        boolean dud = ability.executionMode() == AbilityExecutionMode.DUD || devoured;
        boolean poisoned = session.statuses().hasFlag(actor, StatusFlag.POISONED);
        // Poison only matters under UNRELIABLE_INFORMATION; under other policies a poisoned
        // actor's effect resolves as usual.
        boolean unreliableInformation = definition.dysfunctionPolicy() == DysfunctionPolicy.UNRELIABLE_INFORMATION
                && (dud || poisoned);
        if (dud && definition.dysfunctionPolicy() == DysfunctionPolicy.NO_EFFECT) {
            // A dud ability with no effect still counts as a successful resolution.
            if (definition.consumptionTiming() == ConsumptionTiming.ON_SUCCESS) {
                // Only ON_SUCCESS is paid here: attempt-timed uses were spent above, and
                // selection-paid uses were spent earlier.
                ability.consume();
            }
            return new AbilityResolution(ability, intent, new ResolutionAccumulator(), true);
        }
        ResolutionAccumulator output = new ResolutionAccumulator();
        if (unreliableInformation) {
            // Causes keep their insertion order. For example, a devoured and poisoned actor yields
            // DUD_ABILITY, POISONED, DEVOURED.
            Set<InformationUnreliabilityCause> causes = new LinkedHashSet<>();
            if (dud) {
                causes.add(InformationUnreliabilityCause.DUD_ABILITY);
            }
            if (poisoned) {
                causes.add(InformationUnreliabilityCause.POISONED);
            }
            if (devoured) {
                causes.add(InformationUnreliabilityCause.DEVOURED);
            }
            output.forceUnreliableInformation(causes);
        }
        ResolutionContext context = new ResolutionContext(
                session, ability, event, intent.actorId(), unreliableInformation
        );
        // A failed effect's output is still returned with success false. When that output holds
        // gameplay effects, an audit entry records it.
        boolean success = definition.effect().resolve(context, intent, output);
        output.registrationTrace(context.registration().trace());
        if (!success && output.hasGameplayEffects()) {
            session.audit("discarded_failed_ability_effects", definition.id() + ":" + ability.instanceId());
        }
        // For information abilities that succeed, with or without dysfunction, the output must
        // hold no unsafe mechanical effect and only MODIFIABLE observations. A violation throws
        // after any attempt-timed use was spent.
        if (success && definition.dysfunctionPolicy() == DysfunctionPolicy.UNRELIABLE_INFORMATION) {
            if (output.hasUnsafeMechanicalEffects()) {
                throw new IllegalStateException(
                        "Unreliable information ability " + definition.id() + " produced an unsafe mechanical effect"
                );
            }
            if (output.observations().stream()
                    .anyMatch(request -> request.modificationPolicy()
                            == InformationModificationPolicy.FIXED)) {
                throw new IllegalStateException(
                        "Unreliable information ability " + definition.id() + " produced a FIXED observation"
                );
            }
            for (ObservationRequest request : output.observations()) {
                if (request.modificationPolicy()
                        != InformationModificationPolicy.MODIFIABLE) {
                    throw new IllegalStateException(
                            "Unreliable information ability " + definition.id()
                                    + " produced a non-modifiable observation"
                    );
                }
                // Called for its checks only; the returned candidates are not used here.
                request.domain().validatedCandidates(session, request);
            }
        }
        // Because ON_SUCCESS is paid after the checks above, a throw leaves that use unspent.
        if (success && definition.consumptionTiming() == ConsumptionTiming.ON_SUCCESS) {
            ability.consume();
        }
        session.audit("ability_resolution", intent.abilityInstanceId() + ":" + success);
        return new AbilityResolution(ability, intent, output, success);
    }

    private boolean validTarget(GamePlayer actor, AbilityInstance ability, AbilityTarget target) {
        // The spec is rebuilt at resolution time, so it reflects the current session state rather
        // than the state when the target was selected.
        TargetSpec spec = ability.definition().effectiveTargetSpec(new TargetSpecContext(session, actor, ability));
        return AbilityTargetValidator.valid(session, actor, ability, spec, target);
    }

    private void consumeAttemptIfNeeded(AbilityInstance ability) {
        if (ability.definition().consumptionTiming() == ConsumptionTiming.ON_RESOLUTION_ATTEMPT) {
            ability.consume();
        }
    }

    private boolean ownerMayResolve(GamePlayer actor, AbilityDefinition definition, GameEvent event, boolean pending) {
        // For a pending action with a dead owner, only the pending-death policy decides. For
        // example, DEAD_ONLY with any pending-death policy other than RESOLVE_AFTER_DEATH fails.
        if (pending && !actor.alive()) {
            return definition.pendingDeathPolicy() == PendingActionDeathPolicy.RESOLVE_AFTER_DEATH;
        }
        return switch (definition.ownerLifePolicy()) {
            case ALIVE_ONLY -> actor.alive();
            case DEAD_ONLY -> !actor.alive();
            case ALIVE_OR_DEAD -> true;
            // Only an event about this actor's own death or execution matches; any other event, or
            // a null one, fails.
            case ON_DEATH_ONLY -> event instanceof GameEvent.PlayerDied died && died.player().equals(actor.id())
                    || event instanceof GameEvent.PlayerExecuted resolved && resolved.execution().player().equals(actor.id());
        };
    }

    private AbilityResolution failed(AbilityInstance ability, AbilityIntent intent) {
        // Failures carry an empty accumulator, so no effects from a failed path reach the caller.
        session.audit("ability_resolution", intent.abilityInstanceId() + ":false");
        return new AbilityResolution(ability, intent, new ResolutionAccumulator(), false);
    }
}
