/*
 * Registers five instigator roles through the CoreRoles helpers, each with its scores, win rules,
 * setup hook and ability ids. The hitman and hunter win conditions are built here from session
 * memory, while devourer and plaguebearer reuse rules from SourceLifeWins. The hunter setup seeds
 * a trophy counter shared through session memory, and the plague setup stores a start round in the
 * role's own memory.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.abilities.policy.PlagueSchedule;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.rules.SourceLifeWins;
import net.dornerex.veiled.game.content.core.rules.SpecialRoleWinDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

final class InstigatorRoleDefinitions {
    private InstigatorRoleDefinitions() {
    }

    /**
     * Hitman uses the instigatorWithoutStandardFinalThree variant, and scythe uses the short
     * overload that takes only scores and ability ids.
     */
    static void register() {
        CoreRoles.instigatorWithoutStandardFinalThree(
                "hitman",
                new RoleScores(3, 2, -1),
                List.of(hitmanWin()),
                "hitman_kill",
                "hitman_progress"
        );
        CoreRoles.instigator(
                "hunter",
                new RoleScores(4, 3, -1),
                RosterModifiers.NONE,
                List.of(),
                List.of(hunterWin()),
                List.of(),
                hunterSetup(),
                "hunter_guess"
        );
        CoreRoles.instigator(
                "devourer",
                new RoleScores(2, 1, -1),
                RosterModifiers.NONE,
                List.of(),
                List.of(SourceLifeWins.devourerWin()),
                List.of(),
                RoleSetupHooks.NONE,
                "devourer_devour"
        );
        CoreRoles.instigator("scythe", new RoleScores(4, 1, -1), "scythe_anchor", "scythe_step");
        CoreRoles.instigator(
                "plaguebearer",
                new RoleScores(3, 2, -1),
                RosterModifiers.NONE,
                List.of(),
                List.of(SourceLifeWins.plagueWin()),
                List.of(),
                plagueSetup(),
                "plaguebearer_infect",
                "plaguebearer_spread"
        );
    }

    /**
     * Wins when session memory holds a contract whose completed role ids include every target role
     * id; with no contract stored, the result is false. Because containsAll is used, a contract
     * with an empty target list counts as complete.
     */
    private static RoleWinRule hitmanWin() {
        return SpecialRoleWinDefinition.win(
                "hitman_contract_complete",
                "hitman",
                context -> context.session().memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                        .map(contract -> contract.completedRoleIds().containsAll(contract.targetRoleIds()))
                        .orElse(false),
                RoleEffectDudPolicy.AFFECTED_BY_DUD
        );
    }

    /**
     * Compares the shared trophy count, treated as 0 when unset, against the configured threshold;
     * for example, 3 trophies against a threshold of 3 wins.
     */
    private static RoleWinRule hunterWin() {
        return SpecialRoleWinDefinition.win(
                "hunter_trophies",
                "hunter",
                context -> context.session().memory().getOrDefault(CoreMemoryKeys.HUNTER_TROPHIES, 0)
                        >= context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD),
                RoleEffectDudPolicy.AFFECTED_BY_DUD
        );
    }

    /**
     * The counter is initialised only when absent, so a second hunter or a repeated setup call
     * leaves trophies already collected intact.
     */
    private static RoleSetupHook hunterSetup() {
        return (session, player, role) -> {
            if (session.memory().get(CoreMemoryKeys.HUNTER_TROPHIES).isEmpty()) {
                session.memory().set(CoreMemoryKeys.HUNTER_TROPHIES, 0);
            }
        };
    }

    private static RoleSetupHook plagueSetup() {
        return new RoleSetupHook() {
            @Override
            public void initialSetup(GameSession session, GamePlayer player, RoleInstance role) {
                // A starting plaguebearer records round 0, while a player transformed into one
                // mid-game records the first available night round from PlagueSchedule.
                role.memory().set(CoreMemoryKeys.PLAGUE_START_ROUND, 0);
            }

            @Override
            public void onTransformInto(GameSession session, GamePlayer player, RoleInstance role) {
                int start = PlagueSchedule.firstAvailableNightRound(session);
                role.memory().set(CoreMemoryKeys.PLAGUE_START_ROUND, start);
            }
        };
    }
}
