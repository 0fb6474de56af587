package net.dornerex.veiled.game.content.role.definition;

import java.util.List;

/** Shorthands for role definitions. */
public final class RoleDefinitions {
    private RoleDefinitions() {}

    /** A role with its identity and abilities only: no roster modifier, setup hook, constraint, modifier or victory rule. */
    public static RoleDefinition unmodified(String id, RoleTextKeys text, Team team, RoleArchetype archetype,
                                            List<String> abilityIds, RoleScores scores) {
        return RoleDefinition.builder(id)
                .identity(new RoleIdentitySpec(text, team, archetype, scores))
                .abilities(abilityIds)
                .build();
    }
}
