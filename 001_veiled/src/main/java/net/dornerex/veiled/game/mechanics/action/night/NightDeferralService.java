/*
 * Holds night actions that must resolve in the next round and tracks which rounds were deferred,
 * using NightDeferred facts in the session ledger as the record. hold copies the chosen night-end
 * actions and the matching each-night automatic actions into pending, with resolveRound set to the
 * next round. It links each one to that round's deferral fact when one exists. On the following
 * round, takeDue returns the valid actions due now, logs the rest as invalidated and drops them;
 * valid decides whether a held action still applies to its actor.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.intent.LockedNightAction;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class NightDeferralService {

    /**
     * Ledger fact marking that the night of round was deferred, with source as the player
     * responsible.
     */
    public record NightDeferred(int round, UUID source) implements HistoryFact {
    }

    /**
     * Causal fact tying a held action's execution id to the NightDeferred fact that caused the
     * hold, referenced by that fact's ledger id.
     */
    public record DeferredAction(long deferralFactId, HistoricalIdentity source, ActionExecutionId executionId) implements HistoryFact {
    }

    private final GameSession session;
    private final List<LockedNightAction> pending = new ArrayList<>();

    public NightDeferralService(GameSession session) {
        this.session = session;
    }

    /**
     * True in the round after a deferral, or when any held action resolves in the current round.
     */
    public boolean receivingDeferredNight() {
        return wasDeferred(session.round() - 1) || pending.stream().anyMatch(action -> action.resolveRound() == session.round());
    }

    public boolean wasDeferred(int round) {
        // Scans the whole ledger timeline on every call.
        return session.ledger().timeline().stream().anyMatch(f -> f.value() instanceof NightDeferred n && n.round() == round);
    }

    public boolean active() {
        return wasDeferred(session.round());
    }

    public void hold(List<LockedNightAction> selected, AbilityExecutor executor) {
        var actions = new ArrayList<>(selected.stream()
                .filter(a -> a.ability().definition().resolutionTiming() == ResolutionTiming.NIGHT_END)
                .toList());
        actions.addAll(automaticActions(executor));
        for (var action : actions) {
            // The pending action holds a locked copy of the ability, so later changes to the live
            // ability do not reach it; for hydra_resolve, the currently locked Hydra decision, if
            // any, is written into the copy's memory.
            var locked = action.ability().lockedCopy();
            if (locked.definition().id().equals("hydra_resolve")) {
                session.collectiveNightActions().lockedHydra().ifPresent(decision ->
                        locked.memory().set(CoreMemoryKeys.HYDRA_LOCKED_DECISION, decision));
            }
            // resolveRound is the next round: for example, actions held in round 3 become due in
            // takeDue during round 4.
            pending.add(new LockedNightAction(action.actor(), locked,
                    action.intent(), action.event(), action.selectedRound(), session.round() + 1, action.ownerRoleGeneration(),
                    action.selectionSequence(), action.selectionSpec(), null,
                    action.executionId(),
                    action.ownerLife()));
            // Takes the last NightDeferred fact recorded for this round; without one, no
            // DeferredAction fact is written.
            var source = session.ledger().timeline().stream()
                    .filter(f -> f.value() instanceof NightDeferred n && n.round() == session.round())
                    .reduce((first, second) -> second).orElse(null);
            if (source != null) {
                var deferred = (NightDeferred) source.value();
                session.ledger().causalFact(session.factContext(), new DeferredAction(source.id(),
                        HistoricalIdentity.from(session.player(deferred.source())), action.executionId()));
            }
            // Uses are consumed on the live ability, not the locked copy, and only for actions
            // that carry an event and whose reset policy is NEVER.
            if (action.event() != null && (action.ability().definition().resetPolicy() == UseResetPolicy.NEVER)) {
                action.ability().consume();
            }
        }
    }

    /**
     * Builds, seat by seat, one untargeted action for each EACH_NIGHT ability that the executor
     * can trigger and whose event rule matches a NightStep for the current round and that
     * ability's resolution step. The selected and resolve rounds are both the current round, and
     * the ledger's latest fact id serves as the selection sequence.
     */
    public List<LockedNightAction> automaticActions(AbilityExecutor executor) {
        var actions = new ArrayList<LockedNightAction>();
        for (var player : session.playersBySeat()) {
            for (var ability : player.abilities()) {
                if (ability.definition().trigger() == AbilityTrigger.EACH_NIGHT) {
                    var event = new GameEvent.NightStep(session.round(), ability.definition().resolutionStep());
                    if (ability.definition().eventRule().matches(session, player, ability, event)
                            && executor.canTrigger(player, ability, event)) {
                        actions.add(new LockedNightAction(player.id(), ability,
                                new AbilityIntent(player.id(), ability.instanceId(), new AbilityTarget.NoTarget()),
                                event, session.round(), session.round(), player.roleGeneration(), session.ledger().latestFactId(),
                                ability.definition().effectiveTargetSpec(new TargetSpecContext(session, player, ability)), null,
                                LifeBoundary.capture(player)));
                    }
                }
            }
        }
        return List.copyOf(actions);
    }

    public List<LockedNightAction> takeDue() {
        // Overdue actions and invalid actions due this round are recorded as invalidated
        for (var action : pending) {
            if (action.resolveRound() < session.round()
                    || (action.resolveRound() == session.round() && !valid(action))) {
                session.ledger().actionResolution(session.factContext(), new ActionResolutionRecord(
                        action.executionId(), action.actor(), action.ability().instanceId(),
                        action.ability().definition().id(), action.selectedRound(), MatchPhase.NIGHT_SELECTION,
                        ActionResolutionStatus.INVALIDATED, List.of()));
            }
        }
        // For example, in round 5 an action due in round 4 is logged above and removed, one due in
        // round 5 is returned if still valid, and one due in round 6 stays pending.
        var due = pending.stream().filter(a -> a.resolveRound() == session.round()).filter(this::valid).toList();
        pending.removeIf(a -> a.resolveRound() <= session.round());
        return due;
    }

    /**
     * An action survives only if its grant is still available for the round it was selected in and
     * the actor's role generation is unchanged. If the ability is cancelled on death, the actor
     * must also still be in the same life captured at selection.
     */
    public boolean valid(LockedNightAction action) {
        if (!session.selectedRoles().grantAvailable(action.ability(), action.selectedRound())) return false;
        var actor = session.player(action.actor());
        if (actor.roleGeneration() != action.ownerRoleGeneration()) return false;
        if (action.ability().definition().pendingDeathPolicy() != PendingActionDeathPolicy.CANCEL_ON_DEATH) return true;
        return action.ownerLife().sameLivingLife(actor);
    }

    public List<LockedNightAction> pending() {
        return List.copyOf(pending);
    }

    public void clear() {
        pending.clear();
    }
}
