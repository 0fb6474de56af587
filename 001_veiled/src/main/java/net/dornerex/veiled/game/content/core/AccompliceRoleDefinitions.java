/*
 * Registers six accomplice roles on the Evil team in the shared role registry. Two accomplice
 * helpers fix the team to BAD and the archetype to ACCOMPLICE, and leave roster modifiers and the
 * spare list slots empty. Each role gets its ability ids, a score triple, a setup hook and any
 * special win rules; only the prosecutor also gets setup constraints. Martyr and demagogue wins
 * read values from the owner's role memory, while the prosecutor hook writes its target into
 * session memory.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.DemagogueProgress;
import net.dornerex.veiled.game.content.core.rules.SourceLifeWins;
import net.dornerex.veiled.game.content.core.rules.SpecialRoleWinDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraints;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;

final class AccompliceRoleDefinitions {
    private AccompliceRoleDefinitions() {}

    static void register() {
        // Martyr wins only once its role memory holds the execution-qualified flag; an absent flag
        // reads as false, so no win.
        accomplice("martyr",new RoleScores(2,4,-1),List.of("martyr_execution_qualify"),List.of(SpecialRoleWinDefinition.win("martyr_executed","martyr",context->context.owner().role().memory().getOrDefault(CoreMemoryKeys.MARTYR_EXECUTION_QUALIFIED,false),RoleEffectDudPolicy.UNAFFECTED)),RoleSetupHooks.NONE);
        // The stored execution count defaults to an empty progress and is compared with the
        // match's configured threshold; with a threshold of 3, counts 0 to 2 do not win and 3 or
        // more do.
        accomplice("demagogue",new RoleScores(2,4,-1),List.of("demagogue_execution_qualify"),List.of(SpecialRoleWinDefinition.win("demagogue_executions","demagogue",context->context.owner().role().memory().getOrDefault(CoreMemoryKeys.DEMAGOGUE_PROGRESS,DemagogueProgress.empty()).count()>=context.session().matchParameters().roleRules().<Integer>get(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD),RoleEffectDudPolicy.UNAFFECTED)),RoleSetupHooks.NONE);
        accomplice("provocateur",new RoleScores(3,3,-1),List.of("provocateur_registration_report","provocateur_copy_report"),List.of(),RoleSetupHooks.NONE);
        // The constraint looks at other roles by their own team and needs one not on BAD, while
        // the hook below filters living players by their effective team.
        accomplice("prosecutor",new RoleScores(2,4,-1),List.of("prosecutor_target","prosecutor_bind_nomination"),List.of(),prosecutorSetup(),RoleSetupConstraints.otherRole("another non-Evil starting player",role->role.team()!=Team.BAD));
        accomplice("turncoat",new RoleScores(3,3,-1),List.of("turncoat_choose","turncoat_arm","turncoat_execution_qualify"),List.of(SourceLifeWins.turncoatWin()),RoleSetupHooks.NONE);
        accomplice("heretic",new RoleScores(3,3,-1),List.of("heretic_name_role"),List.of(),RoleSetupHooks.NONE);
    }

    private static RoleSetupHook prosecutorSetup() {
        return (session,player,role)->{
            // Candidates keep session player order and must be alive and not on BAD by effective
            // team.
            List<UUID> eligible=session.players().stream().filter(GamePlayer::alive).filter(candidate->candidate.effectiveTeam()!=Team.BAD).map(GamePlayer::id).toList();
            // An empty pool aborts setup with an exception rather than leaving PROSECUTOR_TARGET
            // unset.
            if(eligible.isEmpty()) throw new IllegalStateException("Prosecutor has no eligible target");
            // The choice uses the SETUP_INFORMATION random domain and is stored under one
            // session-wide key, so a later run of this hook replaces the earlier target.
            session.memory().set(CoreMemoryKeys.PROSECUTOR_TARGET,session.random(RandomDomain.SETUP_INFORMATION).choose(eligible));
        };
    }

    private static void accomplice(String id,RoleScores scores,List<String> abilities,List<RoleWinRule> wins,RoleSetupHook setup){
        RoleRegistry.register(new RoleDefinition(id,CoreRoles.text(id),Team.BAD,RoleArchetype.ACCOMPLICE,abilities,RosterModifiers.NONE,List.of(),List.of(),List.of(),List.of(),scores,setup,wins,List.of()));
    }

    /**
     * Same construction as the overload above, with the given constraints attached afterwards
     * through withSetupConstraints.
     */
    private static void accomplice(String id,RoleScores scores,List<String> abilities,List<RoleWinRule> wins,RoleSetupHook setup,RoleSetupConstraint... constraints){
        RoleRegistry.register(new RoleDefinition(id,CoreRoles.text(id),Team.BAD,RoleArchetype.ACCOMPLICE,abilities,RosterModifiers.NONE,List.of(),List.of(),List.of(),List.of(),scores,setup,wins,List.of()).withSetupConstraints(constraints));
    }
}
