/*
 * History entry recording that a source's role activated or cleared suppression of named win rules
 * in a round.
 */
package net.dornerex.veiled.game.history;

import java.util.Set;
import java.util.UUID;

public record WinSuppressionRecord(
        int round,
        UUID source,
        String roleId,
        String suppressionId,
        Set<String> suppressedRuleIds,
        WinSuppressionRecord.State state,
        Long executionBatchId) {
    public enum State {
        ACTIVATED,
        CLEARED
    }

    /**
     * Set.copyOf makes the rule ids unmodifiable; a null set or element throws.
     */
    public WinSuppressionRecord {
        suppressedRuleIds = Set.copyOf(suppressedRuleIds);
    }
}
