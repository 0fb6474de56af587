/*
 * Names a bad-team teammate by player and archetype. Construction rejects nulls, and rejects any
 * archetype other than ACCOMPLICE or INSTIGATOR with IllegalArgumentException.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;

public record BadTeamMemberView(UUID playerId, RoleArchetype archetype) {
    public BadTeamMemberView {
        Objects.requireNonNull(playerId);
        Objects.requireNonNull(archetype);
        if (archetype != RoleArchetype.ACCOMPLICE && archetype != RoleArchetype.INSTIGATOR) {
            throw new IllegalArgumentException("Bad-team member must be an Accomplice or Instigator");
        }
    }
}
