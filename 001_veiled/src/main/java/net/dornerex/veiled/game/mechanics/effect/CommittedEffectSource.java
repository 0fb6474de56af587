/*
 * Record of who committed an effect: actor, role generation, ability instance and ability id, role
 * id, effective team and role archetype.
 */
package net.dornerex.veiled.game.mechanics.effect;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.session.state.GameSession;

public record CommittedEffectSource(UUID actor, int roleGeneration, UUID abilityInstanceId, String roleId, String abilityId, Team team, RoleArchetype archetype) {
    /**
     * Role id, archetype and effective team are read from the actor's current player state at call
     * time; generation and ability ids come from the resolved ability.
     */
    public static CommittedEffectSource from(GameSession session, AbilityResolution result) {
        RoleDefinition role = session.player(result.intent().actorId()).role().definition();
        return new CommittedEffectSource(result.intent().actorId(), result.ability().roleGeneration(),
            result.ability().instanceId(), role.id(), result.ability().definition().id(),
            session.player(result.intent().actorId()).effectiveTeam(), role.archetype());
    }
}
