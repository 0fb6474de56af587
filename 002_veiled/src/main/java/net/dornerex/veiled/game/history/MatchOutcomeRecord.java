/*
 * Records the result of a match, the fact id it was evaluated after, and each player's end state.
 */
package net.dornerex.veiled.game.history;

import java.util.List;

import net.dornerex.veiled.game.GameOutcome;

public record MatchOutcomeRecord(GameOutcome outcome,
                                 long evaluatedAfterFactId,
                                 List<PlayerFinalState> players) {
    public MatchOutcomeRecord {
        // An unmodifiable copy of the player list.
        players = List.copyOf(players);
    }
}
