/*
 * Wraps an observation as the ledger's typed observation entry.
 */
package net.dornerex.veiled.game.history;

import net.dornerex.veiled.game.information.Observation;

public record ObservationLedgerRecord(Observation observation) {
}
