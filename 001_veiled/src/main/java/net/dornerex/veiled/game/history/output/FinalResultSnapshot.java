package net.dornerex.veiled.game.history.output;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;

/**
 * The three fact ids are not checked here; FinalHistorySnapshot checks them against its fact list.
 */
public record FinalResultSnapshot(
        UUID matchId,
        long evaluatedAfterFactId,
        long throughFactId,
        long outcomeFactId,
        WinDecision decision,
        List<Player> players,
        List<Role> roles,
        Map<String, String> settings,
        RosterCounts publicRosterCounts
) {
    /**
     * Copies make the snapshot unmodifiable; Map.copyOf rejects null keys and values, so every
     * setting needs a non-null string.
     */
    public FinalResultSnapshot {
        players = List.copyOf(players);
        roles = List.copyOf(roles);
        settings = Map.copyOf(settings);
    }

    public record Player(
            UUID id,
            String name,
            int seat,
            String startingRole,
            String finalRole,
            Team team,
            boolean alive,
            RoleSnapshot startingIdentity,
            RoleSnapshot apparentIdentity,
            RoleSnapshot finalIdentity
    ) {
    }

    public record Role(
            String id,
            String nameKey,
            String timingKey,
            String abilityKey,
            String afterDeathKey,
            Team team,
            RoleArchetype archetype,
            String displayedArchetype
    ) {
    }
}
