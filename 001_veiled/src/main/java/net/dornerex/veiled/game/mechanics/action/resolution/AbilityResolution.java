/*
 * Holds the outcome of one ability resolution: the ability and intent that ran, the collected
 * effects, the success flag and the selection context (round, phase, execution id and the ability
 * originally chosen). The shorter constructors default the chosen ability to the one that ran,
 * leave round and phase null and create a fresh execution id. history turns the result into a
 * persisted resolution record, filling a missing round or phase from the session at that moment.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.UUID;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.session.state.MatchPhase;

public record AbilityResolution(
        AbilityInstance ability,
        AbilityIntent intent,
        ResolutionAccumulator effects,
        boolean successful,
        Integer selectedRound,
        MatchPhase selectedPhase,
        ActionExecutionId executionId,
        UUID selectedAbilityInstanceId,
        String selectedAbilityId
) {
    /**
     * Names the ability that ran as the selected one, which is only right when no mutation
     * replaced it.
     */
    public AbilityResolution(
            final AbilityInstance ability, final AbilityIntent intent,
            final ResolutionAccumulator effects, final boolean successful,
            final Integer selectedRound, final MatchPhase selectedPhase,
            final ActionExecutionId executionId
    ) {
        this(ability, intent, effects, successful, selectedRound, selectedPhase, executionId,
                ability.instanceId(), ability.definition().id());
    }

    public AbilityResolution(
            AbilityInstance ability,
            AbilityIntent intent,
            ResolutionAccumulator effects,
            boolean successful,
            Integer selectedRound
    ) {
        // Leaves the phase null and creates a fresh execution id.
        this(ability, intent, effects, successful, selectedRound, null, ActionExecutionId.create());
    }

    public AbilityResolution(
            AbilityInstance ability,
            AbilityIntent intent,
            ResolutionAccumulator effects,
            boolean successful
    ) {
        this(ability, intent, effects, successful, null);
    }

    public ActionResolutionRecord history(
            final net.dornerex.veiled.game.session.state.GameSession session,
            final ActionResolutionStatus status,
            final java.util.List<Long> committedFactIds
    ) {
        // A null round or phase is replaced by the session's current value when the record is
        // made, not when the ability was selected.
        return new ActionResolutionRecord(
                executionId,
                intent.actorId(), selectedAbilityInstanceId, selectedAbilityId,
                selectedRound == null ? session.round() : selectedRound,
                selectedPhase == null ? session.phase() : selectedPhase,
                status,
                committedFactIds
        );
    }
}
