/*
 * Holds the inputs to a pre-game readiness check as unmodifiable copies taken at construction, and
 * decides readiness from the validation issues alone.
 */
package net.dornerex.veiled.server.setup;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;

public record GameStartCheck(
        List<UUID> players,
        Set<UUID> connectedPlayers,
        Map<UUID, String> playerNames,
        List<ValidationIssue> issues) {
    public GameStartCheck {
        players = List.copyOf(players);
        connectedPlayers = Set.copyOf(connectedPlayers);
        playerNames = Map.copyOf(playerNames);
        issues = List.copyOf(issues);
    }

    public boolean ready() {
        // Only ERROR severity blocks the start, so an empty issue list or a list of warnings still
        // counts as ready.
        return issues.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR);
    }
}
