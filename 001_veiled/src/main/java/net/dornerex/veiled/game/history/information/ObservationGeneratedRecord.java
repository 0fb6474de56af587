/*
 * Records an observation produced during one action execution, tied to it by the execution id.
 */
package net.dornerex.veiled.game.history.information;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;

public record ObservationGeneratedRecord(
	ActionExecutionId executionId,
	Observation observation) implements HistoryFact {}
