/*
 * Records a night lethal attempt by an actor's ability instance on a target, with the attack kind
 * and the source's team and archetype.
 */
package net.dornerex.veiled.game.history.life;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

public record NightLethalAttemptRecord(
    int round,
    long tick,
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    UUID target,
    AttackKind attackKind,
    Team sourceTeam,
    RoleArchetype sourceArchetype) implements HistoryFact {}
