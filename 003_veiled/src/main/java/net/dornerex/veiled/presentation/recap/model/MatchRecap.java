/*
 * Full recap of one match: bounds, winning team, players, the victory story, rows, roles, settings
 * and the final public history. The shorter constructors fill in empty roles and settings and an
 * empty public history, then chain to the canonical form. The canonical form holds every
 * collection as an immutable copy.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;

public record MatchRecap(
        UUID matchId,
        long revision,
        RecapBounds bounds,
        Team winningTeam,
        boolean aborted,
        List<RecapPlayer> players,
        VictoryStory story,
        List<RecapRow> rows,
        List<RecapRole> roles,
        Map<String, String> settings,
        FinalPublicHistory publicHistory
) {
    /**
     * Fills roles and settings with empty values, then chains to the ten-argument form.
     */
    public MatchRecap(
            UUID matchId,
            long revision,
            RecapBounds bounds,
            Team winningTeam,
            boolean aborted,
            List<RecapPlayer> players,
            VictoryStory story,
            List<RecapRow> rows
    ) {
        this(matchId, revision, bounds, winningTeam, aborted, players, story, rows,
                List.of(), Map.of());
    }

    /**
     * Fills the public history with FinalPublicHistory.EMPTY.
     */
    public MatchRecap(
            UUID matchId,
            long revision,
            RecapBounds bounds,
            Team winningTeam,
            boolean aborted,
            List<RecapPlayer> players,
            VictoryStory story,
            List<RecapRow> rows,
            List<RecapRole> roles,
            Map<String, String> settings
    ) {
        this(matchId, revision, bounds, winningTeam, aborted, players, story,
                rows, roles, settings, FinalPublicHistory.EMPTY);
    }

    /**
     * A winning team is required even when the match is aborted; revision is not range-checked.
     */
    public MatchRecap {
        Objects.requireNonNull(matchId);
        Objects.requireNonNull(bounds);
        Objects.requireNonNull(winningTeam);
        Objects.requireNonNull(story);
        Objects.requireNonNull(publicHistory);
        players = List.copyOf(players);
        rows = List.copyOf(rows);
        roles = List.copyOf(roles);
        settings = Map.copyOf(settings);
    }

    /**
     * Returns a copy in which only the public history is replaced; this record is unchanged.
     */
    public MatchRecap withPublicHistory(FinalPublicHistory history) {
        return new MatchRecap(matchId, revision, bounds, winningTeam, aborted,
                players, story, rows, roles, settings, history);
    }
}
