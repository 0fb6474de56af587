/*
 * Registers the next-role Evil roles in RoleRegistry: five instigators through
 * CoreRoles.instigator and six accomplices through the local accomplice helpers. Each role gets
 * scores, ability ids, win rules and an optional setup hook. Every win rule built here goes
 * through win(), so all of them share ROLE_OVERRIDE priority and the BAD recipient. Their
 * predicates read CoreMemoryKeys values that the setup hooks here write, such as trophies, the
 * plague start round and the Prosecutor target, or that abilities write later. The roles can only
 * be looked up after initialize has run.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleEffectDudPolicy;
import net.dornerex.veiled.game.role.RoleInstance;
import net.dornerex.veiled.game.role.RoleRegistry;
import net.dornerex.veiled.game.role.RoleScores;
import net.dornerex.veiled.game.role.RoleSetupConstraint;
import net.dornerex.veiled.game.role.RoleSetupConstraints;
import net.dornerex.veiled.game.role.RoleSetupHook;
import net.dornerex.veiled.game.role.RoleSetupHooks;
import net.dornerex.veiled.game.role.RosterModifiers;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.win.RoleWinRule;
import net.dornerex.veiled.game.win.WinPriority;
import net.dornerex.veiled.game.win.WinRecipient;
import net.dornerex.veiled.game.win.WinRulePredicate;

public final class CoreNextRoleRules {
    private CoreNextRoleRules() {
    }

    public static void initialize() {
        CoreRoles.instigator("hitman", new RoleScores(3, 2, -1), RosterModifiers.NONE, List.of(), List.of(hitmanWin()), List.of(), RoleSetupHooks.NONE, "hitman_kill", "hitman_progress");
        CoreRoles.instigator("hunter", new RoleScores(4, 3, -1), RosterModifiers.NONE, List.of(), List.of(hunterWin()), List.of(), hunterSetup(), "hunter_guess");
        CoreRoles.instigator("devourer", new RoleScores(2, 1, -1), RosterModifiers.NONE, List.of(), List.of(devourerWin()), List.of(), RoleSetupHooks.NONE, "devourer_devour");
        // This shorter overload is given no win rules or setup hook here.
        CoreRoles.instigator("scythe", new RoleScores(4, 1, -1), "scythe_anchor", "scythe_step");
        CoreRoles.instigator("plaguebearer", new RoleScores(3, 2, -1), RosterModifiers.NONE, List.of(), List.of(plagueWin()), List.of(), plagueSetup(), "plaguebearer_infect", "plaguebearer_spread");

        // The Martyr wins only once its own role memory flag is true. Unlike the instigator wins,
        // this rule uses the UNAFFECTED dud policy.
        accomplice("martyr", new RoleScores(2, 4, -1), List.of("martyr_execution_qualify"), List.of(win("martyr_executed", "martyr", context -> context.owner().role().memory().getOrDefault(CoreMemoryKeys.MARTYR_EXECUTION_QUALIFIED, false), RoleEffectDudPolicy.UNAFFECTED)), RoleSetupHooks.NONE);
        // Example: with a threshold of 3, recorded progress of 3 executions satisfies the rule and
        // 2 does not.
        accomplice("demagogue", new RoleScores(2, 4, -1), List.of("demagogue_execution_qualify"), List.of(win("demagogue_executions", "demagogue", context -> context.owner().role().memory().getOrDefault(CoreMemoryKeys.DEMAGOGUE_PROGRESS, DemagogueProgress.empty()).count() >= context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.DEMAGOGUE_EXECUTION_THRESHOLD), RoleEffectDudPolicy.UNAFFECTED)), RoleSetupHooks.NONE);
        accomplice("provocateur", new RoleScores(3, 3, -1), List.of("provocateur_registration_report", "provocateur_copy_report"), List.of(), RoleSetupHooks.NONE);
        // The setup constraint requires another starting player whose role is not on the BAD team,
        // and the setup hook then picks its target from living players of that kind.
        accomplice("prosecutor", new RoleScores(2, 4, -1), List.of("prosecutor_target", "prosecutor_bind_nomination"), List.of(), prosecutorSetup(), RoleSetupConstraints.otherRole("another non-Evil starting player", role -> role.team() != Team.BAD));
        accomplice("turncoat", new RoleScores(3, 3, -1), List.of("turncoat_choose", "turncoat_arm", "turncoat_execution_qualify"), List.of(turncoatWin()), RoleSetupHooks.NONE);
        accomplice("heretic", new RoleScores(3, 3, -1), List.of("heretic_name_role"), List.of(), RoleSetupHooks.NONE);
    }

    private static RoleWinRule hitmanWin() {
        // If no contract has been stored in session memory, the rule yields false. Otherwise it
        // wins when every target role id is in the completed set.
        return win("hitman_contract_complete", "hitman", context -> context.session().memory().get(CoreMemoryKeys.HITMAN_CONTRACT).map(contract -> contract.completedRoleIds().containsAll(contract.targetRoleIds())).orElse(false), RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    private static RoleWinRule hunterWin() {
        // Example: with a trophy threshold of 2, the rule holds as soon as the shared counter
        // reaches 2.
        return win("hunter_trophies", "hunter", context -> context.session().memory().getOrDefault(CoreMemoryKeys.HUNTER_TROPHIES, 0) >= context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.HUNTER_TROPHY_THRESHOLD), RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    private static RoleWinRule devourerWin() {
        // The owner must be alive, and only living players devoured by this owner count toward the
        // threshold.
        return win("devourer_threshold", "devourer", context -> context.owner().alive() && CoreNextRoleParameters.livingDevouredBy(context.session(), context.owner()) >= context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.DEVOURER_WIN_THRESHOLD), RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    private static RoleWinRule plagueWin() {
        return win("plaguebearer_infection", "plaguebearer", context -> {
            if (!context.owner().alive()) {
                return false;
            }
            List<GamePlayer> livingNonEvil = context.session().players().stream().filter(GamePlayer::alive).filter(player -> player.role().definition().team() != Team.BAD).toList();
            // The emptiness check is needed because allMatch on an empty stream returns true,
            // which would otherwise grant a win when no non-Evil players are alive.
            return !livingNonEvil.isEmpty() && livingNonEvil.stream().allMatch(player -> context.session().statuses().find(player, CoreStatuses.PLAGUE_INFECTED, context.owner().id()).isPresent());
        }, RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }

    private static RoleWinRule turncoatWin() {
        return win("turncoat_execution", "turncoat", context -> context.owner().role().memory().getOrDefault(CoreMemoryKeys.TURNCOAT_EXECUTION_QUALIFIED, false), RoleEffectDudPolicy.UNAFFECTED);
    }

    private static RoleWinRule win(String ruleId, String roleId, WinRulePredicate predicate, RoleEffectDudPolicy dudPolicy) {
        // The message key is derived from both ids, for example
        // "win.veiled.hitman.hitman_contract_complete".
        return new RoleWinRule(ruleId, "win.veiled." + roleId + "." + ruleId, WinPriority.ROLE_OVERRIDE, WinRecipient.BAD, predicate, dudPolicy);
    }

    private static void accomplice(String id, RoleScores scores, List<String> abilities, List<RoleWinRule> wins, RoleSetupHook setup) {
        RoleRegistry.register(new RoleDefinition(id, CoreRoles.text(id), Team.BAD, RoleArchetype.ACCOMPLICE, abilities, RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), scores, setup, wins, List.of()));
    }

    /**
     * Same as the overload above, except that the given setup constraints are attached to the
     * definition.
     */
    private static void accomplice(String id, RoleScores scores, List<String> abilities, List<RoleWinRule> wins, RoleSetupHook setup, RoleSetupConstraint... constraints) {
        RoleRegistry.register(new RoleDefinition(id, CoreRoles.text(id), Team.BAD, RoleArchetype.ACCOMPLICE, abilities, RosterModifiers.NONE, List.of(), List.of(), List.of(), List.of(), scores, setup, wins, List.of()).withSetupConstraints(constraints));
    }

    private static RoleSetupHook hunterSetup() {
        return (session, player, role) -> {
            // Initializes only when the key is absent, so the counter shared by all Hunters is
            // never reset.
            if (session.memory().get(CoreMemoryKeys.HUNTER_TROPHIES).isEmpty()) {
                session.memory().set(CoreMemoryKeys.HUNTER_TROPHIES, 0);
            }
        };
    }

    private static RoleSetupHook plagueSetup() {
        return new RoleSetupHook() {
            @Override
            public void initialSetup(GameSession session, GamePlayer player, RoleInstance role) {
                // A starting Plaguebearer counts intervals from round 0.
                role.memory().set(CoreMemoryKeys.PLAGUE_START_ROUND, 0);
            }

            @Override
            public void onTransformInto(GameSession session, GamePlayer player, RoleInstance role) {
                // A role gained mid-match starts counting from its first usable night, so that
                // round is its first infection night.
                int start = CoreNextRoleParameters.firstAvailableNightRound(session);
                role.memory().set(CoreMemoryKeys.PLAGUE_START_ROUND, start);
            }
        };
    }

    private static RoleSetupHook prosecutorSetup() {
        return (session, player, role) -> {
            // Candidates are living players whose role is not on the BAD team. Setup fails
            // outright when there are none, rather than leaving the target unset.
            List<UUID> eligible = session.players().stream().filter(GamePlayer::alive).filter(candidate -> candidate.role().definition().team() != Team.BAD).map(GamePlayer::id).toList();
            if (eligible.isEmpty()) {
                throw new IllegalStateException("Prosecutor has no eligible target");
            }
            session.memory().set(CoreMemoryKeys.PROSECUTOR_TARGET, session.random(RandomDomain.SETUP_INFORMATION).choose(eligible));
        };
    }
}
