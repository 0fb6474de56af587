package net.dornerex.veiled.game.content.role.definition;

/** Text, team, archetype and scores of a role; missing scores default to UNSCORED. */
public record RoleIdentitySpec(RoleTextKeys text, Team team, RoleArchetype archetype, RoleScores scores) {
    public RoleIdentitySpec {
        // Only scores gets a default; text, team and archetype may stay null.
        if (scores == null) scores = RoleScores.UNSCORED;
    }
}
