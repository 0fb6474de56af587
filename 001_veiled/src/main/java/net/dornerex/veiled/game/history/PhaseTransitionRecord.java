/*
 * History fact for a match moving between two phases.
 */
package net.dornerex.veiled.game.history;

import net.dornerex.veiled.game.session.state.MatchPhase;

public record PhaseTransitionRecord(MatchPhase previous, MatchPhase next) implements HistoryFact {}
