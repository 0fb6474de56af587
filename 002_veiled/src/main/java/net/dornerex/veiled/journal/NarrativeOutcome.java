/*
 * Match result for the dossier; the constructor copies players into an unmodifiable list.
 */
package net.dornerex.veiled.journal;

import java.util.List;

public record NarrativeOutcome(
        String winningTeam,
        String reason,
        List<NarrativeFinalPlayer> players
) {
    public NarrativeOutcome {
        players = List.copyOf(players);
    }
}
