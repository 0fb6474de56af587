/*
 * Ledger fact holding the living players in seat order at the opening of a round's night.
 */
package net.dornerex.veiled.game.history.role;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record NightOpeningSeatsRecord(int round, List<UUID> livingInSeatOrder) implements HistoryFact {
    public NightOpeningSeatsRecord {
        // Copied so the caller's list cannot alter the snapshot; null entries are rejected.
        livingInSeatOrder = List.copyOf(livingInSeatOrder);
    }
}
