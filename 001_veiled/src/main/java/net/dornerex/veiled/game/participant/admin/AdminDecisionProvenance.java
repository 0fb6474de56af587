/*
 * Records admin-accepted decisions as ledger facts and remembers, per decision reference, the id
 * of the acceptance fact. accepted writes the fact and stores its id, and factId reads it back.
 * playerEdited and beginNight drop entries whose acceptance no longer applies. execution finds a
 * live entry for the same owner and input and records a causal fact linking the execution to that
 * acceptance. Only acceptances made through this instance and not yet dropped from its map can be
 * linked.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.AdminDecisionAccepted;
import net.dornerex.veiled.game.history.action.AdminDecisionExecution;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.session.state.GameSession;

public final class AdminDecisionProvenance {

    private final GameSession session;
    /**
     * Accepting the same reference again overwrites the earlier fact id.
     */
    private final Map<AdminDecisionRef, Long> active = new HashMap<>();

    public AdminDecisionProvenance(GameSession session) {
        this.session = session;
    }

    /**
     * passed picks the PASSED kind, otherwise SELECTED; target is stored as given and may be null.
     */
    public long accepted(AdminActor actor, AdminDecisionRef reference, AbilityTarget target, boolean passed) {
        RecordedFact<AdminDecisionAccepted> fact = session.ledger().recordFact(session.factContext(),
                new AdminDecisionAccepted(actor, reference, passed ? AbilityDecisionRecord.DecisionKind.PASSED
                        : AbilityDecisionRecord.DecisionKind.SELECTED, target));
        active.put(reference, fact.id());
        return fact.id();
    }

    public OptionalLong factId(AdminDecisionRef reference) {
        Long value = active.get(reference);
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    public void playerEdited(UUID owner, UUID id) {
        // Matches on owner plus the kind-specific input id, so a later execution for that input is
        // no longer linked to the admin acceptance.
        active.keySet().removeIf(ref -> ref.owner().equals(owner) && inputId(ref).equals(id));
    }

    public void beginNight() {
        // Only Night references are cleared; prompt and deferred entries are kept.
        active.keySet().removeIf(AdminDecisionRef.Night.class::isInstance);
    }

    public void execution(UUID owner, UUID input, ActionExecutionId execution) {
        // If several entries match, only the first in HashMap iteration order is used; if none
        // matches, no fact is recorded.
        active.entrySet().stream()
                .filter(entry -> entry.getKey().owner().equals(owner) && inputId(entry.getKey()).equals(input))
                .findFirst()
                .ifPresent(entry -> session.ledger().causalFact(session.factContext(),
                        new AdminDecisionExecution(execution, entry.getValue())));
    }

    private static UUID inputId(AdminDecisionRef reference) {
        // The switch is exhaustive over the sealed interface, so a new reference kind must be
        // added here.
        return switch (reference) {
            case AdminDecisionRef.Night input -> input.instanceId();
            case AdminDecisionRef.Prompt input -> input.promptId();
            case AdminDecisionRef.Deferred input -> input.choiceId();
        };
    }
}
