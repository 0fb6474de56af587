/*
 * Records that a player belongs to the bad team and whether that player is an Accomplice or an
 * Instigator; the constructor rejects nulls and every other archetype.
 */
package net.dornerex.veiled.network.view;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.role.RoleArchetype;

/** Identity fact about one member of the bad team. */
public record BadTeamMemberView(UUID playerId, RoleArchetype archetype) {
    public BadTeamMemberView {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(archetype);
        if (archetype != RoleArchetype.ACCOMPLICE && archetype != RoleArchetype.INSTIGATOR) {
            throw new IllegalArgumentException("Bad-team member must be an Accomplice or Instigator");
        }
    }
}
