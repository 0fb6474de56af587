/*
 * Runs an immediate ability: it starts the executor's work for the intent, queues that work on the
 * session's resolution queue together with a completion callback, and pumps the queue, all inside
 * a views mutation. The callback records the resolution in the journal, records a public action
 * when one is visible, and handles the apparent hostage order. It also sets the outcome that is
 * returned, so the result shows what the callback did by the time the pump returned.
 */
package net.dornerex.veiled.game.mechanics.action;

import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.knowledge.information.lunatic.DecisionOrigin;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.intent.ActionOutcome;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Executes immediate abilities through the session's resolution queue. */
public final class ActionSubmissionService {
    private final GameSession session;

    private final AbilityExecutor executor;

    public ActionSubmissionService(GameSession session, AbilityExecutor executor) {
        this.session = session;
        this.executor = executor;
    }

    public ActionOutcome executeImmediate(
        GamePlayer player,
        AbilityInstance ability,
        AbilityTarget target,
        DecisionOrigin origin
    ) {
        ActionExecutionId executionId = ActionExecutionId.create();
        // Charges that are consumed on selection are used up before the executor starts, whatever
        // the later result.
        if (ability.definition().consumptionTiming() ==
            net.dornerex.veiled.game.mechanics.ability.policy.ConsumptionTiming.ON_SELECTION)
            ability.consume();
        // Round and tick are read before queueing, so the public record carries the values from
        // submission time even if the callback runs later.
        int round = session.round();
        long tick = session.currentTick();
        ExactWork<net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution> evaluation =
            executor.begin(
                new net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent(
                    player.id(), ability.instanceId(), target
                ), null, executionId);
        // A one-element array lets the callback set the result; it stays PENDING if the callback
        // has not run when the pump returns.
        ActionOutcome[] outcome = new ActionOutcome[]{ActionOutcome.PENDING};
        session.views().mutate(() -> {
            session.resolution().enqueueChoiceEvaluation(evaluation.map(java.util.List::of), () -> {
                var result = evaluation.completedValue();
                // The journal is optional; without one, the resolution is simply not recorded
                // there.
                if (session.journal() != null) {
                    session.journal().committed(CommittedHistoryBatch.single(
                        new CommittedHistoryBatch.AbilityResolved(
                            player.id(),
                            ability.definition().id(),
                            target,
                            result.successful()
                        )
                    ));
                }
                // An ability that fails, or one whose visibility is not PUBLIC, gives ACTOR_ONLY
                // and adds no public record.
                boolean visible = result.successful() &&
                    ability.definition().actionVisibility() ==
                        net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility.PUBLIC;
                if (visible) {
                    session.ledger().publicAction(session.factContext(), new PublicActionRecord(
                        round,
                        tick,
                        player.id(),
                        ability.definition().id(),
                        target
                    ));
                }
                // An apparent hostage_kill stores the order round in the actor's apparent-role
                // state and is reported to the lunatic observations as a SELECTED decision with
                // the given origin.
                if (ability.nature() ==
                    net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature.APPARENT &&
                    ability.definition().id().equals("hostage_kill")) {
                    session.apparentRoles().state(player.id()).hostageOrderRound = round;
                    session.lunaticObservations().accepted(
                        player,
                        ability,
                        net.dornerex.veiled.game.mechanics.action.night.NightDecisionState.SELECTED,
                        target,
                        false,
                        origin
                    );
                }
                outcome[0] = visible ?
                    ActionOutcome.PUBLIC : ActionOutcome.ACTOR_ONLY;
            });
            // Pumping happens inside the same mutation that queued the work, and the outcome is
            // read only after this block returns.
            session.resolution().pump();
        });
        return outcome[0];
    }

}
