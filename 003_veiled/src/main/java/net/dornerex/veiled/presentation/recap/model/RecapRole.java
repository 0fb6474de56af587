/*
 * Role description shown in the recap, given by translation keys, a default team and an archetype.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.Objects;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;

public record RecapRole(
        String id,
        String nameKey,
        String timingKey,
        String descriptionKey,
        String afterDeathKey,
        Team defaultTeam,
        RoleArchetype archetype,
        String displayArchetype
) {
    public RecapRole {
        Objects.requireNonNull(id);
        Objects.requireNonNull(nameKey);
        Objects.requireNonNull(timingKey);
        Objects.requireNonNull(descriptionKey);
        Objects.requireNonNull(defaultTeam);
        Objects.requireNonNull(archetype);
        Objects.requireNonNull(displayArchetype);
        // Ids are 1 to 128 lowercase letters, digits or underscores.
        if (!id.matches("[a-z0-9_]{1,128}")) {
            throw new IllegalArgumentException("Invalid role ID");
        }
        // displayArchetype must be the name of a RoleArchetype constant; valueOf throws otherwise,
        // and its result is discarded.
        RoleArchetype.valueOf(displayArchetype);
        // afterDeathKey is the only optional key; null becomes an empty string.
        afterDeathKey = afterDeathKey == null ? "" : afterDeathKey;
    }
}
