/*
 * Ledger fact for one role succession, holding the predecessor's identity, the successor's
 * identity before and after, the triggering death or execution, and the ids of supporting facts.
 */
package net.dornerex.veiled.game.history.role;

import java.util.List;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;

/**
 * One role succession from a predecessor to a successor, with its triggering death or execution.
 */
public record SuccessionRecord(
        Source source,
        HistoricalIdentity predecessor,
        HistoricalIdentity successorBefore,
        HistoricalIdentity successorAfter,
        DeathRecord triggeringDeath,
        ExecutionRecord triggeringExecution,
        List<Long> evidenceFactIds) implements HistoryFact {
    /**
     * A succession comes either from a named ability or from a redirection, which keeps the
     * redirected player's identity and the ledger id of the redirect fact.
     */
    public sealed interface Source permits Ability, PotentialManRedirection {}

    public record Ability(String id) implements Source {}

    public record PotentialManRedirection(
            HistoricalIdentity redirectedPlayer,
            long redirectFactId) implements Source {}

    public SuccessionRecord {
        // Copied into an unmodifiable list; null ids are rejected.
        evidenceFactIds = List.copyOf(evidenceFactIds);
    }
}
