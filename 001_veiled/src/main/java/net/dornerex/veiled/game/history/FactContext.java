/*
 * Holds the round, match phase and tick at which something occurred.
 */
package net.dornerex.veiled.game.history;

import net.dornerex.veiled.game.session.state.MatchPhase;

public record FactContext(int round, MatchPhase phase, long tick) {}
