package net.dornerex.veiled.game.history.outcome;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record WinSuppressionRecord(
        int round,
        UUID source,
        String roleId,
        String suppressionId,
        Set<String> suppressedRuleIds,
        State state,
        Long executionBatchId
) implements HistoryFact {
    public enum State {ACTIVATED, CLEARED}

    public WinSuppressionRecord {
        // Set.copyOf drops duplicates, keeps no order, and throws on a null set or element.
        suppressedRuleIds = Set.copyOf(suppressedRuleIds);
    }
}
