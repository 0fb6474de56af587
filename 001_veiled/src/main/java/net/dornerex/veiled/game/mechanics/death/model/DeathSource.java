/*
 * Who caused a death and how: actor, ability id, attack kind, and the actor's team and archetype.
 */
package net.dornerex.veiled.game.mechanics.death.model;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;

public record DeathSource(UUID actor, String abilityId, AttackKind attackKind, Team actorTeam, RoleArchetype actorArchetype) {}
