package net.dornerex.veiled.game.history.outcome;

import java.util.List;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.role.PlayerFinalState;
import net.dornerex.veiled.game.session.state.GameOutcome;

public record MatchOutcomeRecord(GameOutcome outcome, long evaluatedAfterFactId, List<PlayerFinalState> players) implements HistoryFact {
    /**
     * players is copied, so neither the list nor any entry may be null.
     */
    public MatchOutcomeRecord {
        players = List.copyOf(players);
    }
}
