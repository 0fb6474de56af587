/*
 * A ledger fact that delays observations for recipient made in sourceRound by one extra morning.
 */
package net.dornerex.veiled.game.mechanics.schedule;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record ObservationDelay(UUID source, UUID recipient, int sourceRound) implements HistoryFact {
}
