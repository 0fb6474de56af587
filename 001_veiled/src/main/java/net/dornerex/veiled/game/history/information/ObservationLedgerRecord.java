/*
 * Stores a single observation as a history fact, with no execution id attached.
 */
package net.dornerex.veiled.game.history.information;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;

public record ObservationLedgerRecord(Observation observation) implements HistoryFact {}
