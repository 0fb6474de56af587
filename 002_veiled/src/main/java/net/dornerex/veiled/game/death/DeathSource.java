/*
 * One contributor to a death: actor, ability id, attack kind, and the actor's team and archetype.
 */
package net.dornerex.veiled.game.death;

import java.util.UUID;

import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public record DeathSource(
        UUID actor,
        String abilityId,
        AttackKind attackKind,
        Team actorTeam,
        RoleArchetype actorArchetype
) {
}
