/*
 * Immutable result of a pre-start check: the participating players, which of them are connected,
 * their names, and any validation issues.
 */
package net.dornerex.veiled.server;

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
    List<ValidationIssue> issues
) {
    public GameStartCheck {
        // Copying makes the record immutable; copyOf rejects null elements, keys or values.
        players = List.copyOf(players);
        connectedPlayers = Set.copyOf(connectedPlayers);
        playerNames = Map.copyOf(playerNames);
        issues = List.copyOf(issues);
    }

    /**
     * Only ERROR issues block a start, so warnings alone or an empty issue list count as ready.
     */
    public boolean ready() {
        return issues.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR);
    }
}
