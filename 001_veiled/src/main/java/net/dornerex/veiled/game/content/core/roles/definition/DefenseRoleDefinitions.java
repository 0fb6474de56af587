/*
 * Registers three good-team roles whose effects come from modifier bindings rather than abilities.
 * Each passes an empty ability list and the shared passive timing key instead of a per-role key.
 * They use the full RoleDefinition constructor because the unmodified factory calls elsewhere take
 * no binding lists.
 */
package net.dornerex.veiled.game.content.core.roles.definition;

import java.util.List;

import net.dornerex.veiled.game.content.core.roles.policies.DoubterVote;
import net.dornerex.veiled.game.content.core.roles.policies.FoolInterception;
import net.dornerex.veiled.game.content.core.roles.policies.ForgetfulInterception;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;

public final class DefenseRoleDefinitions {
    private DefenseRoleDefinitions() {
    }

    /**
     * The doubter's binding goes in the seventh argument, the list the fool and forgetful leave
     * empty, and is built with persistsAfterDeath rather than aliveOnly. withConcepts then tags
     * the vote-count concept, as the ballot thief does.
     */
    public static void registerDoubter() {
        RoleRegistry.register(new RoleDefinition(
                "doubter",
                RoleTextKeys.veiled("doubter", "timing.veiled.passive"),
                Team.GOOD,
                RoleArchetype.BURDENER,
                List.of(),
                RosterModifiers.NONE,
                List.of(RoleModifierBinding.persistsAfterDeath("doubter_vote", DoubterVote.doubterVote())),
                List.of(), List.of(), List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of()).withConcepts(RuleConcept.VOTE_COUNT_MODIFIER));
    }

    /**
     * The fool_save binding sits in the eighth argument and is built with aliveOnly; every other
     * list is empty and the setup hooks are NONE.
     */
    public static void registerFool() {
        RoleRegistry.register(new RoleDefinition(
                "fool",
                RoleTextKeys.veiled("fool", "timing.veiled.passive"),
                Team.GOOD,
                RoleArchetype.VILLAGER,
                List.of(),
                RosterModifiers.NONE,
                List.of(),
                List.of(RoleModifierBinding.aliveOnly("fool_save", FoolInterception.foolInterception())),
                List.of(), List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of()));
    }

    /**
     * Same shape as the fool: the forgetful_delay binding goes in the same eighth slot, also
     * through aliveOnly, and only the id and binding differ.
     */
    public static void registerForgetful() {
        RoleRegistry.register(new RoleDefinition(
                "forgetful",
                RoleTextKeys.veiled("forgetful", "timing.veiled.passive"),
                Team.GOOD,
                RoleArchetype.VILLAGER,
                List.of(),
                RosterModifiers.NONE,
                List.of(),
                List.of(RoleModifierBinding.aliveOnly("forgetful_delay", ForgetfulInterception.forgetfulInterception())),
                List.of(), List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of()));
    }
}
