/*
 * How the match ended: the winning team, the reason, and each player's final state. The player
 * list is copied unmodifiable and rejects nulls.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.List;

public record NarrativeOutcome(String winningTeam,
                               String reason,
                               List<NarrativeFinalPlayer> players) {
    public NarrativeOutcome {
        players = List.copyOf(players);
    }
}
