package net.dornerex.veiled.presentation.journal.model;

/**
 * One rendered recorded-history event. The identifier makes every interpretation traceable.
 */
public record NarrativeFact(long factId,
                            int round,
                            String phase,
                            String description) {
}
