/*
 * Records one lethal attack attempted through an ability instance on a target, with its kind and
 * the source's team and archetype.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public record NightLethalAttemptRecord(int round, long tick, UUID actor,UUID abilityInstanceId, String abilityId,UUID target, AttackKind attackKind, Team sourceTeam, RoleArchetype sourceArchetype) { }
