/*
 * Identifies who committed an effect: the acting player, their role, team and archetype, and the
 * ability instance and generation behind it.
 */
package net.dornerex.veiled.game.effect;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;

public record CommittedEffectSource(
        UUID actor,
        int roleGeneration,
        UUID abilityInstanceId,
        String roleId,
        String abilityId,
        net.dornerex.veiled.game.role.Team team,
        net.dornerex.veiled.game.role.RoleArchetype archetype
) {
    /**
     * Role id, team and archetype come from the actor's current role in the session when this
     * runs, and the ability details come from the resolution.
     */
    public static CommittedEffectSource from(GameSession session, net.dornerex.veiled.game.action.AbilityResolution result) {
        net.dornerex.veiled.game.role.RoleDefinition role = session.player(result.intent().actorId()).role().definition();
        return new CommittedEffectSource(result.intent().actorId(), result.ability().roleGeneration(),
                result.ability().instanceId(), role.id(), result.ability().definition().id(),
                role.team(), role.archetype());
    }
}
