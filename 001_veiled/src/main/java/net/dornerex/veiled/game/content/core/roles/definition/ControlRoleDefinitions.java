/*
 * Registers four bad-team accomplice roles with the role registry. Three go through
 * SimpleRoleDefinition, which derives the timing text key from the id. The ballot thief is built
 * directly so it can carry a rule concept.
 */
package net.dornerex.veiled.game.content.core.roles.definition;

import java.util.List;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinitions;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;

public final class ControlRoleDefinitions {
    private ControlRoleDefinitions() {
    }

    /**
     * Same id, timing key, team, archetype and score that SimpleRoleDefinition.register would
     * produce; the only addition is withConcepts tagging the vote-count modifier concept, which
     * the simple helper has no way to attach.
     */
    public static void registerBallotThief() {
        RoleRegistry.register(RoleDefinitions.unmodified(
                "ballot_thief",
                RoleTextKeys.veiled("ballot_thief", "role.veiled.ballot_thief.timing"),
                Team.BAD,
                RoleArchetype.ACCOMPLICE,
                List.of("ballot_thief_choose"),
                RoleScores.UNSCORED).withConcepts(RuleConcept.VOTE_COUNT_MODIFIER));
    }

    public static void registerForger() {
        SimpleRoleDefinition.register("forger", Team.BAD, RoleArchetype.ACCOMPLICE, "forger_choose");
    }

    public static void registerCensor() {
        SimpleRoleDefinition.register("censor", Team.BAD, RoleArchetype.ACCOMPLICE, "censor_choose");
    }

    /**
     * The single ability id is passed through unchanged, so the registered ability list holds
     * exactly ice_witch_defer.
     */
    public static void registerIceWitch() {
        SimpleRoleDefinition.register("ice_witch", Team.BAD, RoleArchetype.ACCOMPLICE, "ice_witch_defer");
    }
}
