/*
 * Links an action execution id to an accepted fact's numeric id.
 */
package net.dornerex.veiled.game.history.action;

import net.dornerex.veiled.game.history.HistoryFact;

public record AdminDecisionExecution(
    ActionExecutionId executionId,
    long acceptedFactId) implements HistoryFact {}
