/*
 * Records a cancellation for one observer, keyed by an execution id and a generation fact id.
 */
package net.dornerex.veiled.game.history.information;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;

public record ObservationCancellationRecord(
	ActionExecutionId executionId,
	long generationFactId,
	UUID observer) implements HistoryFact {}
