/*
 * Fact-id limits of a recap: where the outcome was evaluated and how far history runs.
 */
package net.dornerex.veiled.presentation.recap.model;

public record RecapBounds(
        long outcomeEvaluatedAfterFactId,
        long historyThroughFactId
) {
    /**
     * The outcome id must be non-negative, and history may end at that id but not before it.
     */
    public RecapBounds {
        if (outcomeEvaluatedAfterFactId < 0
                || historyThroughFactId < outcomeEvaluatedAfterFactId) {
            throw new IllegalArgumentException("Invalid recap fact boundaries");
        }
    }
}
