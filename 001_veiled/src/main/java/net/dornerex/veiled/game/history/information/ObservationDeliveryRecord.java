/*
 * Records an observation delivered for an execution, with the id of its generation fact and a
 * terminal flag.
 */
package net.dornerex.veiled.game.history.information;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;

public record ObservationDeliveryRecord(
	ActionExecutionId executionId,
	long generationFactId,
	Observation observation,
	boolean terminal) implements HistoryFact {}
