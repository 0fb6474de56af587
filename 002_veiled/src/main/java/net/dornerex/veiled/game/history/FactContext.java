/*
 * Round, phase and tick at which a ledger fact was recorded.
 */
package net.dornerex.veiled.game.history;

import net.dornerex.veiled.game.MatchPhase;

public record FactContext(int round, MatchPhase phase, long tick) {
}
