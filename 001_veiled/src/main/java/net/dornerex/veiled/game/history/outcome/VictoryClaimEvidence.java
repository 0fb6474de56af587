package net.dornerex.veiled.game.history.outcome;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record VictoryClaimEvidence(
        String ruleId,
        UUID owner,
        int ownerGeneration,
        UUID target,
        String namedRoleId,
        Long quantity,
        List<Long> supportingFactIds
) implements HistoryFact {
    /**
     * supportingFactIds is copied unmodifiable; a null list or id throws, while the boxed quantity
     * may be null.
     */
    public VictoryClaimEvidence {
        supportingFactIds = List.copyOf(supportingFactIds);
    }
}
